/*
 * Supplies the two pages of the history screen: the history list at position 0 and the favorites
 * list at position 1, with titles read from the string resources in CONTENT.
 */
package com.bravedex.lyrix;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class HistoryPagerAdapter extends FragmentPagerAdapter
{
    protected static int[] CONTENT = new int[] { R.string.recentLyrics, R.string.downloaded };

    Context c;

    public HistoryPagerAdapter(FragmentManager fm, Context c)
    {
        super(fm);
        this.c = c;
    }

    @Override
    public Fragment getItem(int position)
    {
        switch (position) {
            case 0: {
                return new HistoryActivity();
            }
            case 1: {
                return new FavoriteActivity();
            }
        }
        // getCount is CONTENT.length, two, so the pager asks only for positions 0 and 1.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // The modulo keeps the index in range; position 3 gives CONTENT[1].
        return c.getString(CONTENT[position % CONTENT.length]);
    }

    @Override
    public int getCount()
    {
        return CONTENT.length;
    }
}
