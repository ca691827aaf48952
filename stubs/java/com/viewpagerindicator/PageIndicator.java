// Stand-in for ViewPagerIndicator's PageIndicator, on androidx's ViewPager.
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator {
    void setViewPager(ViewPager view);

    void notifyDataSetChanged();
}
