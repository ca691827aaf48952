/*
 * Shows the songs of one album. onCreate reads the artist name, album title and two link segments
 * from the launching intent, fills the header and starts the entry animations, then runs an
 * AlbumAsync request whose path is built from the two link segments. The request posts the album
 * and artist names as form fields and turns each entry of data.songs into a five-string row. When
 * it finishes, the rows go to a SearchResultsAdapter with every entry typed "song". The title sits
 * in the activity field alTitle, which the inner task reads while building its form, so it must be
 * set before execute.
 */
package com.bravedex.lyrix;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumActivity extends AppLyrixActivity {
    ListView lv;
    TextView errorText;
    TextView albumTitle;
    ProgressX progressX;
    ImageButton backButton;
    ImageView logoLyrix;
    View albumHeader;
    /**
     * Album title taken from the intent extras; it is assigned in onCreate before AlbumAsync
     * starts, because onPreExecute sends it as the albumName form field.
     */
    String alTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album);

        // make actionBar transparent (just for LOLLIPOP Devices)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.paddingTrans).setVisibility(View.VISIBLE);
            getWindow().setNavigationBarColor(getResources().getColor(android.R.color.transparent));
            getWindow().setStatusBarColor(getResources().getColor(R.color.actionBarColorTrans));
            // Fullscreen and stable layout flags let the content extend under the system bars that
            // were just recolored.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        progressX = (ProgressX) findViewById(R.id.progressX);
        lv = (ListView) findViewById(R.id.listViewAlbum);
        errorText = (TextView) findViewById(R.id.errorText1);
        albumTitle = (TextView) findViewById(R.id.albumTitle);
        backButton = (ImageButton) findViewById(R.id.btnBack2);
        logoLyrix = (ImageView) findViewById(R.id.logoLyrix);
        albumHeader = findViewById(R.id.albumHeader);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlbumActivity.this.finish();
            }
        });

        Utils.setFont(getApplicationContext(), errorText);
        // A TextView only runs a marquee while selected, so this lets a long title scroll if the
        // layout gives it marquee ellipsizing.
        albumTitle.setSelected(true);
        Utils.setFont(getApplicationContext(), albumTitle);

        // Set visibility of (Header, Logo, ...) View to INVISIBLE
        // And then make animation to show all views
        albumTitle.setVisibility(View.INVISIBLE);
        albumHeader.setVisibility(View.INVISIBLE);
        logoLyrix.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.INVISIBLE);
        // Only the logo and back button animate here; the header and title start their animations
        // once the intent extras have been applied.
        logoLyrix.startAnimation(Utils.logoBarAnimation);
        backButton.startAnimation(Utils.iconsBarAnimation);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extra = intent.getExtras();
            String artist_link = extra.getString("artist_link");
            String album_link = extra.getString("album_link");
            String artist = extra.getString("artist");
            alTitle = extra.getString("album");
            // Example: artist "abba" and album "gold" give "<b>ABBA</b> - GOLD", so the artist
            // part renders bold.
            String albumStr = "<b>" + artist.toUpperCase() + "</b> - " + alTitle.toUpperCase();
            albumTitle.setText(Html.fromHtml(albumStr));
            albumHeader.startAnimation(Utils.headerBarAnimation);
            albumTitle.startAnimation(Utils.titleBarAnimation);
            // The path joins both link segments; artist_link "abba" and album_link "gold" give
            // "/get/album/abba/gold".
            new AlbumAsync(artist).execute("/get/album/" + artist_link + "/" + album_link);
        } else {
            errorText.setText(R.string.errorText);
            errorText.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
        }

        // The logo style is applied only when the remote config object exists; otherwise the logo
        // keeps its look from the layout.
        if (Lyrix.firebaseRemoteConfig != null) {
            Utils.setLogoStyle(logoLyrix, Lyrix.firebaseRemoteConfig.getString(Lyrix.APP_LOGO_STYLE));
        }
    }

    /**
     * Inner task that reads the activity's alTitle, progressX and lv, so it only works while bound
     * to its AlbumActivity.
     */
    public class AlbumAsync extends JSONRequest {
        /**
         * Each row holds, in order, title, artist, link, submitted and approved.
         */
        List<List<String>> Songs = new ArrayList<>();
        String artist;

        private AlbumAsync(String artist) {
            this.artist = artist;
        }

        @Override
        protected void onPreExecute() {
            // POST request whose form carries the album title from the activity and the artist
            // passed to the constructor.
            this.method = JSONRequest.Method.POST;
            this.addToForm("albumName", alTitle);
            this.addToForm("artistName", artist);
            progressX.showAndStartProgress();
        }

        @Override
        public void doWithJSON(JSONObject object) throws JSONException {
            // Throws JSONException if data or songs is missing or a song lacks any of the four
            // keys; rows added before the failing entry stay in Songs.
            JSONArray songsJson = object.getJSONObject("data").getJSONArray("songs");
            for (int i = 0; i < songsJson.length(); i++) {
                JSONObject songJson = (JSONObject) songsJson.get(i);
                List<String> row = new ArrayList<>();
                row.add(songJson.getString("title"));
                // The artist comes from the constructor, not from the song JSON, so every row
                // carries the same artist.
                row.add(artist);
                row.add(songJson.getString("link"));
                row.add(songJson.getString("submitted"));
                row.add(songJson.getString("approved"));
                Songs.add(row);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressX.dismissProgress();
            List<String> types = new ArrayList<>();
            // One "song" marker per song keeps types the same length as Songs; 3 songs
            // give three "song" entries.
            for (List song : Songs) types.add("song");
            // Songs fill the song slot and the other two category lists are empty, so the list
            // shows songs only; hasSection is turned off on the next line.
            SearchResultsAdapter adapter = new SearchResultsAdapter(AlbumActivity.this, R.layout.result_item,
                    types, Songs, new ArrayList<List<String>>(), new ArrayList<List<String>>());
            adapter.hasSection = false;
            lv.setAdapter(adapter);
            // Like the header views, the list is hidden and left to contentPageAnimation to
            // reveal.
            lv.setVisibility(View.INVISIBLE);
            lv.startAnimation(Utils.contentPageAnimation);
        }

        /**
         * Returns the live list the task fills, not a copy.
         */
        public List<List<String>> getSongs() {
            return Songs;
        }

        @Override
        public void raiseError(String errorMessage) {
            // The status is marked FAILED before the error toast is shown.
            this.status = JSONRequest.Status.FAILED;
            Utils.showMessage(AlbumActivity.this, errorMessage, true, Utils.LyrixToast.ERROR);
        }
    }
}
