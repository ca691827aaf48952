/*
 * Hosts a ViewPager whose pages come from HistoryPagerAdapter. The adapter is built on the child
 * fragment manager, so the page fragments belong to this fragment, and the tab indicator is bound
 * to the pager after the adapter is set.
 */
package com.bravedex.lyrix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

public class HistoryFragment extends Fragment {
    /**
     * Static, so each newly created view replaces the adapter and pager that other code reads
     * through this class.
     */
    static HistoryPagerAdapter adapter;
    static ViewPager pager;
    CustomTabIndicator indicator;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mainView = inflater.inflate(R.layout.history_favorites, container, false);

        adapter = new HistoryPagerAdapter(getChildFragmentManager(), getActivity());

        pager = (ViewPager) mainView.findViewById(R.id.historyPager);
        pager.setAdapter(adapter);

        indicator = (CustomTabIndicator) mainView.findViewById(R.id.historyIndicator);

        indicator.setViewPager(pager);


        return mainView;
    }

}
