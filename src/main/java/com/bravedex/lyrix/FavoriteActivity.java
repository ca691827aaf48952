/*
 * Shows the stored favorites as a filterable list inside a scroll view. Each onResume starts a
 * getFavorites task that reads all favorites through DBHelper off the main thread. It then builds
 * a SearchResultsAdapter that marks every item "song_fav", shows the filter box when there are
 * entries, and feeds text changes to the adapter's filter. The static isWrite flag is shared by
 * every instance: typing sets it and the fragment becoming visible clears it. When remote config
 * enables the download label, the same screen is relabelled for downloads.
 */
package com.bravedex.lyrix;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class FavoriteActivity extends Fragment {
    CustomListView lvFavorite;
    DBHelper mDb;
    TextView errorMsgF;
    EditText filterField;
    View filterView;
    ProgressX progressX;
    NestedScrollView scrollList;
    /**
     * Static, so its value outlives this fragment and is seen by every instance.
     */
    static boolean isWrite = false;
    boolean shouldShow = false;
    boolean isTouchedScroll = false;
    TextWatcher filterWatcher;


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Passes true to the superclass whatever the argument is; isWrite is reset only while the
        // fragment is visible.
        super.setUserVisibleHint(true);
        if (isVisible()) {
            isWrite = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.favorites, container, false);
        lvFavorite = view.findViewById(R.id.listViewFavorites);
        progressX = view.findViewById(R.id.progressX);
        errorMsgF = view.findViewById(R.id.errorMsgF);
        scrollList = view.findViewById(R.id.scrollList);
        filterView = view.findViewById(R.id.filterView);
        filterField = view.findViewById(R.id.filterEdit);
        Utils.setFont(getActivity(), filterField);
        Utils.setFont(getActivity(), errorMsgF);


        // check if downloaded activity
        if (Lyrix.firebaseRemoteConfig != null
                && Lyrix.firebaseRemoteConfig.getBoolean(Lyrix.DOWNLOAD_LABEL_ENABLED)) {
            view.findViewById(R.id.favoriteTitle).setVisibility(View.GONE);
            filterField.setHint(R.string.editDownloadedHint);
            errorMsgF.setText(R.string.noDownloads);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so favorites added or removed elsewhere show up on return.
        new getFavorites().execute();
    }

    public class getFavorites extends AsyncTask<Void, Void, List<List<String>>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new helper for each load; getAllFavorites opens the database itself and closes its
            // own cursor.
            mDb = new DBHelper(getActivity());
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setDuration(700);
            // Hides the message and the list so only the progress shows while the query runs.
            errorMsgF.setVisibility(View.GONE);
            progressX.showAndStartProgress();
            lvFavorite.setVisibility(View.GONE);
        }

        @Override
        protected List<List<String>> doInBackground(Void... voids) {
            return mDb.getAllFavorites();
        }

        @Override
        protected void onPostExecute(List<List<String>> favoritesItems) {
            super.onPostExecute(favoritesItems);
            progressX.dismissProgress();

            // The task can finish after the fragment is detached; with no activity there is no
            // context for the adapter or resources, so only the progress is dismissed.
            if (getActivity() != null) {
                // One type per item keeps the type list as long as the item list, so position n
                // reads type n; the two empty lists fill the adapter's other data slots.
                List<String> favoritesResultType = new ArrayList<>();
                for (List<String> ignored : favoritesItems) {
                    favoritesResultType.add("song_fav");
                }

                final SearchResultsAdapter adapter = new SearchResultsAdapter(getActivity(),
                        R.layout.result_item, favoritesResultType, favoritesItems, new ArrayList<List<String>>(),
                        new ArrayList<List<String>>()
                );
                adapter.hasSection = false;
                lvFavorite.setAdapter(adapter);
                lvFavorite.setVisibility(View.VISIBLE);
                if (lvFavorite.getCount() > 0) {
                    filterView.setVisibility(View.VISIBLE);
                    // Posted so it runs after layout, when filterView has a measured height;
                    // scrolling past that height plus 12dp starts the list with the filter just
                    // off screen. At density 2 with a 48px filter, padding is 24px and the target
                    // is 72.
                    scrollList.post(new Runnable() {
                        @Override
                        public void run() {
                            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
                            int toScroll = filterView.getMeasuredHeight() + padding;
                            scrollList.smoothScrollTo(0, toScroll);
                        }
                    });

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                            filterView.getLayoutParams();

                    // Each load replaces the previous load's listener, so only the shown adapter
                    // is filtered.
                    filterField.removeTextChangedListener(filterWatcher);
                    filterField.addTextChangedListener(filterWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                            // The lowercased text goes to the adapter's Filter, which updates the
                            // list asynchronously.
                            String filterString = charSequence.toString().toLowerCase();
                            adapter.getFilter().filter(filterString);
                            if (!isWrite)
                                isWrite = true;
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });
                }

                // Runs on every load, including an empty one, so the empty message follows the
                // count the new adapter reports.
                checkFavorites();
            }
        }
    }

    private void checkFavorites() {
        if (lvFavorite.getCount() == 0) {
            errorMsgF.setVisibility(View.VISIBLE);
            lvFavorite.setVisibility(View.GONE);
        } else {
            errorMsgF.setVisibility(View.GONE);
            lvFavorite.setVisibility(View.VISIBLE);
        }
    }

    private boolean listIsAtTop() {
        return scrollList.getChildAt(1).getTop() == 0;
    }
}
