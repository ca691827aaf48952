/*
 * Builds the search page: inflates the layout, applies the app font, shows a random greeting from
 * Lyrix.greetings, and routes both the search button and the keyboard's search action to one
 * search() routine. search() starts a SearchAsync request and, unless the directSearch preference
 * is on, moves the pager to the results page.
 */
package com.bravedex.lyrix;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * First page of the main pager: a greeting and the search field.
 */
public class SearchActivity extends Fragment {
    EditText searchField;
    Button searchBtn;
    TextView greeting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.search, container, false);
        greeting = (TextView) view.findViewById(R.id.greeting);
        searchField = (EditText) view.findViewById(R.id.searchField);
        searchBtn = (Button) view.findViewById(R.id.searchBtn);
        Utils.setFont(getActivity(), greeting);
        Utils.setFont(getActivity(), searchField);
        Utils.setFont(getActivity(), searchBtn);

        // nextInt(length) gives an index from 0 to length - 1, so any greeting can be picked; an
        // empty greetings array would make nextInt throw.
        greeting.setText(Lyrix.greetings[Lyrix.rand.nextInt(Lyrix.greetings.length)]);

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false for any other action lets
                // the field handle it as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Runs the search and shows the results page, unless a direct search will open the song.
     */
    private void search() {
        String query = searchField.getText().toString().trim();
        // A query that is empty after trimming, such as only spaces, starts no request.
        if (query.length() == 0) {
            return;
        }
        Utils.hideSoftKeyboard(getActivity());
        boolean direct = Utils.getPrefs(getActivity()).getBoolean("directSearch", false);
        new SearchAsync(query, true, direct, getActivity()).execute("/get/search");
        // With direct search the pager stays where it is, and SearchAsync either opens the first
        // song or switches to page 1 itself when no song came back.
        if (!direct) {
            Lyrix.mPager.setCurrentItem(1, true);
        }
    }
}
