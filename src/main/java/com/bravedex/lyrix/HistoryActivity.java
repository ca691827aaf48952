/*
 * Shows the stored history of songs, albums and artists as one list, loading it from DBHelper on a
 * background task and handing it to SearchResultsAdapter. Each load builds a section tag per row
 * and sets a fresh adapter. checkClearButton then shows either the list or the empty message, and
 * enables the clear button only when rows exist. The clear button asks for confirmation, deletes
 * all history and reloads. A load runs when the view is created, with the progress animation, and
 * again on each resume without it, so returning to the screen refreshes the list in place.
 */
package com.bravedex.lyrix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends Fragment {
    ListView lvHistory;
    DBHelper mDb;
    TextView errorMsg;
    ProgressX progressX;
    Button clearHistory;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Passes true to the superclass whatever the argument, so the fragment is always reported
        // as visible to the user.
        super.setUserVisibleHint(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mainView = inflater.inflate(R.layout.history, container, false);
        lvHistory = (ListView) mainView.findViewById(R.id.listViewHistory);
        progressX = (ProgressX) mainView.findViewById(R.id.progressX);
        errorMsg = (TextView) mainView.findViewById(R.id.errorMsg);
        Utils.setFont(getActivity(), errorMsg);
        clearHistory = (Button) mainView.findViewById(R.id.clearHistory);
        Utils.setFont(getActivity(), clearHistory);
        clearHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                final AlertDialog alertDialog = dialogBuilder.create();
                dialogBuilder.setMessage(R.string.historyDialog);
                dialogBuilder
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Analytics.logEvent(getContext(), Analytics.Event.history_clear);
                                // mDb is set in the load task's onPreExecute, which execute runs
                                // at once on the calling thread, so the load started in
                                // onCreateView has set it before the button can be tapped.
                                mDb.deleteAllHistory();
                                new getHistory().execute();
                            }
                        });

                dialogBuilder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                dialogBuilder.show();
            }
        });
        // Stays off until the first load has filled the list; checkClearButton then sets it from
        // the row count.
        clearHistory.setEnabled(false);
        new getHistory().execute();

        return mainView;
    }

    private void checkClearButton() {
        // Reads the count from the adapter just set, so this must run after setAdapter.
        if (lvHistory.getCount() == 0) {
            clearHistory.setEnabled(false);
            errorMsg.setVisibility(View.VISIBLE);
            lvHistory.setVisibility(View.GONE);
        } else {
            clearHistory.setEnabled(true);
            errorMsg.setVisibility(View.GONE);
            lvHistory.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        new getHistory(true).execute();
    }


    /**
     * The result is a list of row lists, in which each row is a list of strings.
     */
    private class getHistory extends AsyncTask<Void, Void, List<List<List<String>>>> {
        /**
         * True for the no-argument constructor, which onCreateView and the clear action use. The
         * one-argument constructor sets it to false, so the resume refresh keeps the list visible
         * and shows no progress.
         */
        boolean animateProgress = true;

        public getHistory() {
        }

        public getHistory(boolean animateProgress) {
            this.animateProgress = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new helper is made on the main thread before every load.
            mDb = new DBHelper(getActivity());
            if (animateProgress) {
                errorMsg.setVisibility(View.GONE);
                progressX.showAndStartProgress();
                lvHistory.setVisibility(View.GONE);
            }
        }

        @Override
        protected List<List<List<String>>> doInBackground(Void... voids) {

            return mDb.getAllHistory();
        }

        @Override
        protected void onPostExecute(List<List<List<String>>> lists) {
            super.onPostExecute(lists);

            // One tag per row, in the order songs, albums, artists, matching the row order; 2
            // songs, 1 album and no artists give song_hist, song_hist, album_hist.
            List<String> sections = new ArrayList<>();
            // getAllHistory must return at least three lists: songs at index 0, albums at 1 and
            // artists at 2.
            List<List<String>> songs = lists.get(0);
            List<List<String>> albums = lists.get(1);
            List<List<String>> artists = lists.get(2);

            for (List l : songs) {
                sections.add("song_hist");
            }
            for (List l : albums) {
                sections.add("album_hist");
            }
            for (List l : artists) {
                sections.add("artist_hist");
            }

            // The task may finish after the fragment has left its activity; then getActivity is
            // null and the views are left as they are.
            if (getActivity() != null) {
                SearchResultsAdapter adapter =
                        new SearchResultsAdapter(getActivity(), R.layout.result_item, sections, songs, artists, albums);
                adapter.hasSection = false;
                lvHistory.setAdapter(adapter);
                if (animateProgress) {
                    lvHistory.setVisibility(View.VISIBLE);
                    progressX.dismissProgress();
                }
                checkClearButton();
            }
        }
    }

}
