/*
 * Replaces the image tab that IconPageIndicator builds for each pager page with a centered text
 * label holding the adapter's page title, in the app font. The base class still adds the tabs,
 * wires their clicks and marks the selected one.
 */
package com.bravedex.lyrix;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

/**
 * The icon indicator's tabs, showing the adapter's page titles as text instead of icons.
 */
public class CustomTabIndicator extends IconPageIndicator {

    public CustomTabIndicator(Context context) {
        super(context);
    }

    public CustomTabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View createTab(PagerAdapter adapter, int position) {
        TextView tab = new TextView(getContext());
        // 12 dp converted to pixels for the screen's density, for example 24 px at density 2, used
        // as the top and bottom padding.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        tab.setPadding(0, padding, 0, padding);
        tab.setGravity(Gravity.CENTER);
        tab.setText(adapter.getPageTitle(position));
        Utils.setFont(getContext(), tab);
        return tab;
    }
}
