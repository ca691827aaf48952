package com.bravedex.lyrix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.PageIndicator;

/**
 * One tab per pager page showing the adapter's icon; the current page is marked and a tap opens
 * its page. notifyDataSetChanged rebuilds the tabs when the page count changes.
 */
public class IconPageIndicator extends LinearLayout implements PageIndicator, ViewPager.OnPageChangeListener {
    ViewPager pager;

    public IconPageIndicator(Context context) {
        this(context, null);
    }

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // An earlier pager is unhooked so it no longer moves the selection.
        if (pager != null) {
            pager.removeOnPageChangeListener(this);
        }
        // view must not be null: the listener and notifyDataSetChanged both use it.
        pager = view;
        pager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        removeAllViews();
        // Needs a pager with an adapter. All tabs are rebuilt, so call this again whenever the
        // page count changes.
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View tab = createTab(adapter, i);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the row equally among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // New tabs start unselected and opaque, so the current page is marked again.
        onPageSelected(pager.getCurrentItem());
    }

    /**
     * The view of one page: here its icon from the IconPagerAdapter.
     */
    protected View createTab(PagerAdapter adapter, int position) {
        ImageView icon = new ImageView(getContext());
        // The adapter must implement IconPagerAdapter or this cast throws. CustomTabIndicator
        // overrides this to show titles instead.
        icon.setImageResource(((IconPagerAdapter) adapter).getIconResId(position));
        return icon;
    }

    @Override
    public void onPageSelected(int position) {
        // The current tab is selected and fully opaque, the others are dimmed.
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : 0.5f);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
