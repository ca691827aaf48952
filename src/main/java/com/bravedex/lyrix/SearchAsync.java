/*
 * Sends a query as a POST form to the search endpoint, then flattens the reply's artists, albums
 * and songs into one row list per kind plus a types list that records each row's kind in display
 * order. Before the request it shows the query and a progress indicator in SearchResults' static
 * views. Afterwards, on success, it installs a SearchResultsAdapter over the lists and shows
 * either the list or the empty view. A direct search then opens the first song through the given
 * activity, or falls back to the results page.
 */
package com.bravedex.lyrix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches songs, artists and albums and lists them in SearchResults' static views. A direct
 * search opens the first song at once through the given activity.
 */
public class SearchAsync extends JSONRequest {
    /**
     * The last query, and whether the last search opened its song directly.
     */
    static String query;
    static boolean hasUsedDirect = false;
    /**
     * isNew decides whether the search event is logged; isDirect decides whether the first song is
     * opened at the end.
     */
    boolean isNew, isDirect;
    Activity activity;
    List<String> types = new ArrayList<>();
    /**
     * Each row's strings sit at fixed positions that openSong reads by index: an artist is name
     * and link; an album is title, artist, artist link and album link; a song is title, artist,
     * link, submitted and approved.
     */
    List<List<String>> songs = new ArrayList<>(), artists = new ArrayList<>(), albums = new ArrayList<>();

    public SearchAsync(String query, boolean isNew, boolean isDirect, Activity activity) {
        // query is static, so the newest SearchAsync's query is the one onPreExecute sends and
        // shows; hasUsedDirect is cleared for every new search.
        SearchAsync.query = query;
        hasUsedDirect = false;
        this.isNew = isNew;
        this.isDirect = isDirect;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // method and addToForm come from JSONRequest. The form carries the query plus the sg, ar
        // and al fields.
        method = Method.POST;
        addToForm("query", query);
        addToForm("sg", "lyrix");
        addToForm("ar", "lyrix");
        addToForm("al", "lyrix");
        if (isNew) {
            Bundle b = new Bundle();
            b.putString(Analytics.Parameter.query.name(), query);
            Analytics.logEvent(SearchResults.context, Analytics.Event.search, b);
        }
        SearchResults.txt.setText(query);
        SearchResults.searchTitleContainer.setVisibility(View.VISIBLE);
        // Every result view is hidden before the request, so results or an error from an earlier
        // search are not shown next to the progress.
        SearchResults.lv.setVisibility(View.GONE);
        SearchResults.emptyView.setVisibility(View.GONE);
        SearchResults.errorTxt.setVisibility(View.GONE);
        SearchResults.progress.showAndStartProgress();
    }

    @Override
    public void doWithJSON(JSONObject response) throws JSONException {
        // getJSONObject, getJSONArray and getString throw JSONException when a key is missing, so
        // a reply without any of the three arrays, or a row without one of its fields, fails the
        // whole parse.
        JSONObject data = response.getJSONObject("data");
        // Rows go artists, then albums, then songs: the order SearchResultsAdapter indexes.
        JSONArray ar = data.getJSONArray("artists");
        for (int i = 0; i < ar.length(); i++) {
            JSONObject o = ar.getJSONObject(i);
            List<String> row = new ArrayList<>();
            row.add(o.getString("artist"));
            row.add(o.getString("link"));
            artists.add(row);
            types.add("artist");
        }
        JSONArray al = data.getJSONArray("albums");
        for (int i = 0; i < al.length(); i++) {
            JSONObject o = al.getJSONObject(i);
            List<String> row = new ArrayList<>();
            row.add(o.getString("title"));
            row.add(o.getString("artist"));
            row.add(o.getString("artist_link"));
            row.add(o.getString("album_link"));
            albums.add(row);
            types.add("album");
        }
        // Example: a reply with 1 artist, 2 albums and 1 song gives types [artist, album, album,
        // song], and artists, albums and songs of sizes 1, 2 and 1.
        JSONArray sg = data.getJSONArray("songs");
        for (int i = 0; i < sg.length(); i++) {
            JSONObject o = sg.getJSONObject(i);
            List<String> row = new ArrayList<>();
            row.add(o.getString("title"));
            row.add(o.getString("artist"));
            row.add(o.getString("link"));
            row.add(o.getString("submitted"));
            row.add(o.getString("approved"));
            songs.add(row);
            types.add("song");
        }
    }

    @Override
    public void raiseError(String msg) {
        // Setting the status to FAILED keeps onPostExecute from building an adapter. The message
        // shows in the results page's error text.
        status = Status.FAILED;
        SearchResults.errorTxt.setText(msg);
        SearchResults.errorTxt.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The progress is dismissed in every outcome, before the success check.
        SearchResults.progress.dismissProgress();
        if (status == Status.SUCCESS) {
            SearchResultsAdapter adapter = new SearchResultsAdapter(SearchResults.context, R.layout.result_item,
                    types, songs, artists, albums);
            adapter.hasSection = true;
            SearchResults.lv.setAdapter(adapter);
            // types holds one entry per row across all kinds, so an empty types means the reply
            // had no artists, albums or songs.
            if (types.isEmpty()) {
                SearchResults.emptyView.setVisibility(View.VISIBLE);
            } else {
                SearchResults.lv.setVisibility(View.VISIBLE);
            }
        }
        // This branch runs even when the request failed. With no parsed songs it falls back to the
        // results page, where any error text from raiseError is visible.
        if (isDirect) {
            if (!songs.isEmpty() && activity != null) {
                openSong(songs.get(0));
                hasUsedDirect = true;
            } else {
                // Nothing to open: the results page shows what came back.
                Lyrix.mPager.setCurrentItem(1, true);
            }
        }
    }

    /**
     * Opens the song as a tap on its row does: same extras, history and event.
     */
    private void openSong(List<String> song) {
        String title = song.get(0), artist = song.get(1), link = song.get(2), submitted = song.get(3), approved = song.get(4);
        DBHelper mDb = new DBHelper(activity);
        Intent intent = new Intent(activity, SongActivity.class);
        // A song whose link is among the favorites also gets that favorite's id as the id extra;
        // other songs get no id extra.
        if (mDb.isFavorite(link)) {
            intent.putExtra("id", mDb.getFavoriteId(link));
        }
        intent.putExtra("artist", artist);
        intent.putExtra("title", title);
        intent.putExtra("link", link);
        intent.putExtra("submitted", submitted);
        intent.putExtra("approved", approved);

        Bundle b = new Bundle();
        b.putString(Analytics.Parameter.artist.name(), artist);
        b.putString(Analytics.Parameter.song_title.name(), title);
        b.putString(Analytics.Parameter.origin.name(), "direct_search");
        b.putString(Analytics.Parameter.song_link.name(), link);
        Analytics.logEvent(activity, Analytics.Event.song_open, b);

        // History is written when toggleHistory is on (default true), except for songs with
        // submitted "1" and approved "0", which are never added.
        if (Utils.getPrefs(activity).getBoolean("toggleHistory", true) && !(approved.equals("0") && submitted.equals("1"))) {
            mDb.addSongHistory(artist, title, link, submitted, approved);
        }
        activity.startActivity(intent);
        // Applies to this start the same fade pair that AppLyrixActivity applies on finish.
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
}
