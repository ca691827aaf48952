/*
 * Shows one artist's albums and songs. onCreate reads the artist name and link from the intent
 * extras, shows the name in upper case, starts the entry animations and runs ArtistAsync on
 * "/get/artist/" plus the link. The task posts the artist name and parses data.songs and
 * data.albums into string rows. When it finishes, the list is filled with albums first and songs
 * after. If there is no intent, an error text replaces the list.
 */
package com.bravedex.lyrix;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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

public class ArtistActivity extends AppLyrixActivity {
    ListView lv;
    TextView errorText;
    TextView artistName;
    ProgressX progressX;
    ImageButton backButton;
    ImageView logoLyrix;
    /**
     * Header view kept invisible until headerBarAnimation runs after the extras are read.
     */
    View artistHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.artist);

        // make actionBar transparent (just for LOLLIPOP Devices)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.paddingTrans).setVisibility(View.VISIBLE);
            getWindow().setNavigationBarColor(getResources().getColor(android.R.color.transparent));
            getWindow().setStatusBarColor(getResources().getColor(R.color.actionBarColorTrans));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        logoLyrix = (ImageView) findViewById(R.id.logoLyrix);
        progressX = (ProgressX) findViewById(R.id.progressX);
        artistHeader = findViewById(R.id.artistHeader);
        lv = (ListView) findViewById(R.id.listViewArtist);
        errorText = (TextView) findViewById(R.id.errorText);
        artistName = (TextView) findViewById(R.id.artistName);
        backButton = (ImageButton) findViewById(R.id.btnBack1);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArtistActivity.this.finish();
            }
        });

        Utils.setFont(getApplicationContext(), errorText);
        Utils.setFont(getApplicationContext(), artistName);

        if (Lyrix.firebaseRemoteConfig != null) {
            Utils.setLogoStyle(logoLyrix, Lyrix.firebaseRemoteConfig.getString(Lyrix.APP_LOGO_STYLE));
        }

        // Set visibility of (Header, Logo, ...) View to INVISIBLE
        // And then make animation to show all views
        artistName.setVisibility(View.INVISIBLE);
        artistHeader.setVisibility(View.INVISIBLE);
        logoLyrix.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.INVISIBLE);
        logoLyrix.startAnimation(Utils.logoBarAnimation);
        backButton.startAnimation(Utils.iconsBarAnimation);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extra = intent.getExtras();
            String link = extra.getString("link");
            String artist = extra.getString("artist");
            // Example: artist "abba" is shown as "ABBA".
            artistName.setText(artist.toUpperCase());
            artistHeader.startAnimation(Utils.headerBarAnimation);
            artistName.startAnimation(Utils.titleBarAnimation);
            // Example: link "abba" gives the path "/get/artist/abba".
            new ArtistAsync(artist).execute("/get/artist/" + link);
        } else {
            errorText.setText(R.string.errorText);
            errorText.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
        }
    }

    /**
     * Inner task that gathers song rows and album rows in two lists, then uses the activity's
     * progressX and lv to show them.
     */
    public class ArtistAsync extends JSONRequest {
        String artist;
        /**
         * Song rows hold title, artist, link, submitted and approved, in that order.
         */
        List<List<String>> Songs = new ArrayList<>();
        /**
         * Album rows hold title, artist, artist_link and album_link; the last two carry the same
         * names AlbumActivity reads from its extras.
         */
        List<List<String>> Albums = new ArrayList<>();

        private ArtistAsync(String artist) {
            this.artist = artist;
        }

        @Override
        protected void onPreExecute() {
            // POST and the artistName field are set only when artist is non-null; otherwise the
            // method stays whatever JSONRequest starts with.
            if (artist != null) {
                this.method = JSONRequest.Method.POST;
                this.addToForm("artistName", artist);
            }
            progressX.showAndStartProgress();
        }

        @Override
        public void doWithJSON(JSONObject object) throws JSONException {
            // Songs are parsed before albums, so a JSONException among the songs means no albums
            // are read at all.
            JSONArray songsJson = object.getJSONObject("data").getJSONArray("songs");
            for (int i = 0; i < songsJson.length(); i++) {
                JSONObject songJson = (JSONObject) songsJson.get(i);
                List<String> row = new ArrayList<>();
                row.add(songJson.getString("title"));
                // Unlike AlbumAsync, each song's artist is read from the JSON.
                row.add(songJson.getString("artist"));
                row.add(songJson.getString("link"));
                row.add(songJson.getString("submitted"));
                row.add(songJson.getString("approved"));
                Songs.add(row);
            }
            JSONArray albums = object.getJSONObject("data").getJSONArray("albums");
            for (int i = 0; i < albums.length(); i++) {
                JSONObject albumJson = (JSONObject) albums.get(i);
                List<String> row = new ArrayList<>();
                row.add(albumJson.getString("title"));
                // The album's artist comes from the constructor rather than from the album JSON.
                row.add(artist);
                row.add(albumJson.getString("artist_link"));
                row.add(albumJson.getString("album_link"));
                Albums.add(row);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressX.dismissProgress();
            List<String> types = new ArrayList<>();
            // Album markers come first, then song markers; 2 albums and 3 songs give album, album,
            // song, song, song, one entry per row of both lists.
            for (List al : Albums) types.add("album");
            for (List song : Songs) types.add("song");
            SearchResultsAdapter adapter = new SearchResultsAdapter(ArtistActivity.this, R.layout.result_item,
                    types, Songs, new ArrayList<List<String>>(), Albums);
            lv.setAdapter(adapter);
            // The list is hidden and left to contentPageAnimation to reveal.
            lv.setVisibility(View.INVISIBLE);
            lv.startAnimation(Utils.contentPageAnimation);
        }

        @Override
        public void raiseError(String errorMessage) {
            // The status is marked FAILED before the error toast is shown.
            this.status = JSONRequest.Status.FAILED;
            Utils.showMessage(ArtistActivity.this, errorMessage, true, Utils.LyrixToast.ERROR);
        }
    }
}
