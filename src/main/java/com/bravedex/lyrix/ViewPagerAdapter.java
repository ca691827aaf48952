/*
 * Feeds a swipe pager with fragments and a matching tab icon for each page, both held in static
 * lists that every adapter shares. The constructor empties and refills both lists with five
 * entries each, while getCount reports four pages. replaceFragment swaps the same two positions in
 * both lists so icons stay aligned with their pages, and instantiateItem writes restored fragments
 * back into the list.
 */
package com.bravedex.lyrix;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipe pager with one icon per page. ICONS and fragments are static, so all adapters share them;
 * each new adapter fills them afresh with its five entries.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {
    /**
     * Only positions 0 to 3 are paged, so the fifth entry shows only after replaceFragment swaps
     * it into one of those positions.
     */
    int PAGE_COUNT = 4;
    FragmentManager fm;

    protected static final List<Integer> ICONS = new ArrayList<Integer>();
    static List<Fragment> fragments = new ArrayList<Fragment>();

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fm = fm;

        // Clearing first keeps both lists at exactly five entries however many adapters are built.
        ICONS.clear();
        fragments.clear();
        ICONS.add(R.drawable.action_search);
        ICONS.add(R.drawable.action_results);
        ICONS.add(R.drawable.action_history);
        ICONS.add(R.drawable.action_settings);
        ICONS.add(R.drawable.action_login);

        fragments.add(new SearchActivity());
        fragments.add(new SearchResults());
        fragments.add(new HistoryFragment());
        fragments.add(new SettingsActivity());
        fragments.add(new ProfileActivity());
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * After a re-creation the manager hands back the pages it restored; the list keeps those, so
     * it holds the fragments that are shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment shown = (Fragment) super.instantiateItem(container, position);
        fragments.set(position, shown);
        return shown;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    /**
     * Swaps two pages and their icons together; both positions must be within the lists or get
     * throws.
     */
    public void replaceFragment(int posFrom, int posTo){
        Fragment prevFragment = fragments.get(posFrom), newFragment = fragments.get(posTo);
        //Replace fragments
        fragments.set(posFrom, newFragment);
        fragments.set(posTo, prevFragment);

        int from = ICONS.get(posFrom);
        int to = ICONS.get(posTo);
        //Same with the icons
        ICONS.set(posFrom, to);
        ICONS.set(posTo, from);
    }

    @Override
    public int getIconResId(int index) {
        return ICONS.get(index);
    }

    public void addIcon(int id){
        ICONS.add(id);
    }

    public void removeIcon(int position){
        ICONS.remove(position);
    }

    public void replaceIcon(int index, int iconId){
        ICONS.set(index, iconId);
        // Only icon replacement refreshes the pager here; replaceFragment, addIcon and removeIcon
        // leave that to the caller.
        ViewPagerAdapter.this.notifyDataSetChanged();
    }

    public Fragment getFragment(Class fragment){
        boolean hasFrag = false;
        int idx = 0;
        // The loop does not stop at a match, so with several fragments of the same class the last
        // one is returned; subclasses do not match.
        for(int i = 0; i < fragments.size(); i++){
            if(fragments.get(i).getClass() == fragment) {
                hasFrag = true;
                idx = i;
            }
        }

        return !hasFrag ? null : fragments.get(idx);
    }

    public FragmentManager getFragmentManager(){
        return fm;
    }

    /**
     * Reads the manager's own fragment list, whose order can differ from this adapter's list.
     */
    public Fragment getFragment(int index){
        return fm.getFragments().get(index);
    }

    public static String makeFragmentName(int viewId, long index) {
        // Builds a tag of the form "android:switcher:<viewId>:<index>", for example
        // "android:switcher:5:2" for view id 5 and page 2.
        return "android:switcher:" + viewId + ":" + index;
    }

    public void addFragment(Fragment frag){
        fragments.add(frag);
    }
}
