/*
 * Builds the form for submitting song lyrics. Artist and album are picked from server suggestions,
 * the song title is typed, and the lyrics are edited on AddLyricsPreviewActivity, which reads and
 * writes the static lyricsText field. Each change in the artist or album field cancels the
 * previous GetSuggest request and starts a new one against "/get/search". Choosing a row locks the
 * field and stores the picked link and name, and the clear buttons unlock it. Submit drops any
 * unpicked text, checks the required fields in order and sends everything through PostLyrics to
 * "/add/lyrics". Leaving a non-empty form asks before discarding it.
 */
package com.bravedex.lyrix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddLyricsActivity extends AppLyrixActivity {

    /**
     * Static so AddLyricsPreviewActivity can read the artist and song for its title and copy
     * lyrics in and out of lyricsText; after onCreate they point at this activity's views.
     */
    public static EditText artist, album, song, lyricsText;
    /**
     * Filled only from a chosen suggestion row in GetSuggest; PostLyrics sends them, and the album
     * search sends artistLink as ar_link.
     */
    String artistLink, artistName, albumLink, albumName;
    /**
     * Shared by both suggesters: the first request of this activity calls showAndStartProgress,
     * and every later one calls only showProgress.
     */
    boolean loadedFirst;
    /**
     * Current request for each field; each text change cancels it and replaces it with a fresh
     * instance.
     */
    GetSuggest suggestAsync, suggestAsyncAl;
    CheckBox agreeBox;
    Button submitLyricsBtn;

    View artistSuggest, albumSuggest, mainView;
    ImageButton clearArtist, clearAlbum;
    ImageView logoLyrix;
    TextView pageTitle;
    ScrollView pageContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_lyrics);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(android.R.color.transparent));
            getWindow().setStatusBarColor(getResources().getColor(R.color.actionBarColorTrans));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
        artistSuggest = findViewById(R.id.artistSuggest);
        albumSuggest = findViewById(R.id.albumSuggest);

        clearArtist = (ImageButton) findViewById(R.id.clearArtist);
        clearAlbum = (ImageButton) findViewById(R.id.clearAlbum);
        mainView = findViewById(android.R.id.content);

        logoLyrix = (ImageView) findViewById(R.id.logoLyrix);
        pageTitle = (TextView) findViewById(R.id.addLyricsText);
        pageContent = (ScrollView) findViewById(R.id.addLyricsForms);

        artist = (EditText) findViewById(R.id.aArtist);
        album = (EditText) findViewById(R.id.aAlbum);
        song = (EditText) findViewById(R.id.aTitle);
        agreeBox = (CheckBox) findViewById(R.id.aAgree);
        submitLyricsBtn = (Button) findViewById(R.id.submitLyricsBtn);

        clearArtist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlocking the artist leaves artistLink and artistName as they were until another
                // row is picked.
                artist.setEnabled(true);
                clearArtist.setVisibility(View.GONE);
                // The album was picked for the cleared artist, so it is cleared too.
                album.setEnabled(true);
                album.setText("");
                clearAlbum.setVisibility(View.GONE);
                artist.performClick();
            }
        });
        clearAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the album is unlocked; its text stays until it is wiped on focus loss or
                // submit, unless a new row is picked first.
                album.setEnabled(true);
                clearAlbum.setVisibility(View.GONE);
                album.performClick();
            }
        });

        // Unstarted instances, so the watchers below always have a request to cancel before the
        // first search has run.
        suggestAsync = new GetSuggest(artist, artistSuggest, "ar");
        suggestAsyncAl = new GetSuggest(album, albumSuggest, "al");

        artist.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text hides the list and stops any pending search. Otherwise a fresh search
                // runs with the current text on every change, so typing "abc" starts three
                // requests, each cancelling the one before.
                if (artist.length() == 0) {
                    artistSuggest.setVisibility(View.GONE);
                    if (suggestAsync != null)
                        suggestAsync.cancel(true);
                } else {
                    artistSuggest.setVisibility(View.VISIBLE);
                    suggestAsync.cancel(true);
                    suggestAsync = new GetSuggest(artist, artistSuggest, "ar");
                    suggestAsync.execute("/get/search");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        artist.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Text that was not locked by picking a suggestion is wiped when the field loses
                // focus, which fires the watcher above and hides the list.
                if (!hasFocus) {
                    if (artist.isEnabled())
                        artist.setText("");
                }
            }
        });

        album.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the error from a previous change before the check below decides again.
                album.setError(null);
                if (album.length() == 0) {
                    albumSuggest.setVisibility(View.GONE);
                    if (suggestAsyncAl != null)
                        suggestAsyncAl.cancel(true);
                } else {
                    // A disabled artist field means an artist was picked, so artistLink is set and
                    // can narrow the album search; without one, the album is flagged with an error
                    // and no search runs.
                    if (!artist.isEnabled()) {
                        albumSuggest.setVisibility(View.VISIBLE);
                        suggestAsyncAl.cancel(true);
                        suggestAsyncAl = new GetSuggest(album, albumSuggest, "al");
                        suggestAsyncAl.execute("/get/search");
                    } else {
                        album.setError(getString(R.string.noArtistError));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        album.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (album.isEnabled())
                        album.setText("");
                }
            }
        });

        lyricsText = (EditText) findViewById(R.id.aLyrics);
        lyricsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lyrics are edited on the preview screen, which writes its text back into
                // lyricsText through the static field.
                startActivity(new Intent(AddLyricsActivity.this, AddLyricsPreviewActivity.class));
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With all four fields empty the screen closes at once; any text asks first
                // through showDialogEnd.
                if (artist.length() <= 0 && song.length() <= 0 && album.length() <= 0 && lyricsText.length() <= 0)
                    finish();
                else
                    showDialogEnd();
            }
        });
        submitLyricsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                artist.setError(null);
                song.setError(null);
                lyricsText.setError(null);
                agreeBox.setError(null);

                // Unpicked artist or album text is dropped before checking, so only a picked
                // artist passes the artist check, while the album stays optional.
                if (artist.isEnabled())
                    artist.setText("");
                if (album.isEnabled())
                    album.setText("");

                // Checks run in order and stop at the first gap, so with artist and song both
                // empty only the artist shows an error.
                if (artist.length() > 0) {
                    if (song.length() > 0) {
                        if (lyricsText.length() > 0) {
                            if (agreeBox.isChecked()) {
                                new PostLyrics().execute("/add/lyrics");
                            } else
                                agreeBox.setError(getString(R.string.agreeTermsAddLyrics));
                        } else {
                            lyricsText.setError(getString(R.string.mandatoryField));
                        }
                    } else {
                        song.setError(getString(R.string.mandatoryField));
                    }
                } else {
                    artist.setError(getString(R.string.mandatoryField));
                }
            }
        });

        //Animation
        logoLyrix.setVisibility(View.INVISIBLE);
        btnBack.setVisibility(View.INVISIBLE);
        pageTitle.setVisibility(View.INVISIBLE);
        pageContent.setVisibility(View.INVISIBLE);

        logoLyrix.startAnimation(Utils.logoBarAnimation);
        btnBack.startAnimation(Utils.iconsBarAnimation);
        pageTitle.startAnimation(Utils.iconsBarAnimation);

        // This is the shared object from Utils, not a copy, so the 250 ms start offset stays set
        // on it for every later use.
        AlphaAnimation contentPageAnimation = Utils.contentPageAnimation;
        contentPageAnimation.setStartOffset(250);
        pageContent.startAnimation(contentPageAnimation);

        // Remote config may be missing; in that case the logo keeps its layout style.
        if (Lyrix.firebaseRemoteConfig != null) {
            Utils.setLogoStyle(logoLyrix, Lyrix.firebaseRemoteConfig.getString(Lyrix.APP_LOGO_STYLE));
        }
    }

    /**
     * Returns true for every key, so the event counts as handled. Only back acts: it passes to the
     * default handling when the form is empty and asks first otherwise.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (artist.length() <= 0 && song.length() <= 0 && album.length() <= 0 && lyricsText.length() <= 0)
                super.onKeyUp(keyCode, event);
            else
                showDialogEnd();
        }
        return true;
    }

    private void showDialogEnd() {
        // Not cancelable, so only Discard, which finishes the activity, or Cancel, which just
        // closes the dialog, can dismiss it.
        new AlertDialog.Builder(this).setCancelable(false).setMessage(getString(R.string.changeDiscardAlert)).setPositiveButton(getString(R.string.discardChanges), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }
        ).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Sends the filled form as a POST; it is started only after the submit checks pass.
     */
    private class PostLyrics extends JSONRequest {
        ProgressDialog dialog;

        private PostLyrics() {
            super(getApplicationContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(AddLyricsActivity.this);
            dialog.setMessage(getString(R.string.postingAlert));
            dialog.setCancelable(false);
            dialog.show();

            // Taken from the picked artist row, not from the field text.
            addToForm("aArtistLink", artistLink);
            addToForm("aArtistName", artistName);
            // Album text can only be non-empty here when a row was picked, since submit clears
            // unlocked album text, so albumName and albumLink come from that pick.
            if (album.length() > 0) {
                addToForm("aAlbumTitle", albumName);
                addToForm("aAlbumLink", albumLink);
            }
            addToForm("aLyrics", lyricsText.getText().toString());
            addToForm("aSongTitle", song.getText().toString());

            method = JSONRequest.Method.POST;
        }

        @Override
        public void raiseError(String message) {
            Utils.showMessage(AddLyricsActivity.this, message, true, Utils.LyrixToast.ERROR);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (status == JSONRequest.Status.SUCCESS) {
                Analytics.logEvent(getApplicationContext(), Analytics.Event.song_submit);
                ProfileActivity.hasSubmittedLyrics = true;
                MyLyricsActivity.lyricsSubmitted = true;
                finish();
            }
        }

        /**
         * The response body is not used; success is judged only from the status.
         */
        @Override
        public void doWithJSON(JSONObject jsonObject) {
        }
    }

    /**
     * Runs one suggestion search for a field: type "ar" searches artists and "al" searches albums,
     * and the results fill the ListView inside the given container.
     */
    private class GetSuggest extends JSONRequest {
        /**
         * One row per suggestion: artist rows hold name and link, while album rows hold title,
         * artist, artist link and album link.
         */
        private List<List<String>> results = new ArrayList<>();
        EditText edit;
        ProgressX progressX;
        ListView listView;
        String type;
        View view;

        public GetSuggest(EditText edit, View view, String type) {
            this.edit = edit;
            this.view = view;
            this.type = type;
            // The progress bar and list are looked up inside the container passed in, so each
            // field uses its own pair.
            progressX = (ProgressX) view.findViewById(R.id.progressX);
            listView = (ListView) view.findViewById(R.id.listSuggest);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!loadedFirst) {
                loadedFirst = true;
                progressX.showAndStartProgress();
            } else
                progressX.showProgress();
            listView.setVisibility(View.GONE);
            addToForm("query", edit.getText().toString());
            // Album searches add the artist filter only when an artist link is known; otherwise
            // only the query is sent.
            if (type.equals("ar")) {
                addToForm("ar", "lyrix");
            } else if (type.equals("al")) {
                if (artistLink != null) {
                    addToForm("al", "lyrix");
                    addToForm("ar_link", artistLink);
                }
            }
            method = JSONRequest.Method.POST;
        }

        /**
         * Empty, so failed suggestion searches show nothing to the user.
         */
        @Override
        public void raiseError(String message) {

        }

        @Override
        public void doWithJSON(JSONObject jsonObject) throws JSONException {
            // Only the first three entries are kept, so a reply with five artists yields three
            // rows. Missing keys throw JSONException.
            if (type.equals("ar")) {
                JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("artists");
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (i < 3) {
                        JSONObject jsonOne = (JSONObject) jsonArray.get(i);
                        List<String> resultOne = new ArrayList<>();
                        resultOne.add(jsonOne.getString("artist"));
                        resultOne.add(jsonOne.getString("link"));
                        results.add(resultOne);
                    }
                }
            } else if (type.equals("al")) {
                JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("albums");
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (i < 3) {
                        JSONObject jsonOne = (JSONObject) jsonArray.get(i);
                        List<String> resultOne = new ArrayList<>();
                        resultOne.add(jsonOne.getString("title"));
                        resultOne.add(jsonOne.getString("artist"));
                        resultOne.add(jsonOne.getString("artist_link"));
                        resultOne.add(jsonOne.getString("album_link"));
                        results.add(resultOne);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            listView.setVisibility(View.VISIBLE);
            progressX.dismissProgress();

            // One layout type per row, matching results in size and order.
            List<String> types = new ArrayList<>();
            if (type.equals("ar")) {
                for (List<String> s : results)
                    types.add("artist_suggest");
            } else if (type.equals("al")) {
                for (List<String> s : results)
                    types.add("album_suggest");
            }

            // The adapter gets an empty first list plus the rows, placed in the list that matches
            // this search type.
            List<List<String>> artistSearch = new ArrayList<>(), albumSearch = new ArrayList<>();
            if (type.equals("ar"))
                artistSearch = results;
            else if (type.equals("al"))
                albumSearch = results;
            SearchResultsAdapter adapter = new SearchResultsAdapter(AddLyricsActivity.this, R.layout.result_item, types, new ArrayList<List<String>>(), artistSearch, albumSearch);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a row locks the field, stores the row's link and name from the
                    // view's ResultHolder tag, hides the list and shows the clear button.
                    if (type.equals("ar")) {
                        TextView textView = (TextView) view.findViewById(R.id.textView1);
                        edit.setText(textView.getText().toString());
                        edit.setEnabled(false);

                        artistLink = ((SearchResultsAdapter.ResultHolder) view.getTag()).link;
                        artistName = ((SearchResultsAdapter.ResultHolder) view.getTag()).artistName;

                        artistSuggest.setVisibility(View.GONE);
                        clearArtist.setVisibility(View.VISIBLE);
                    } else if (type.equals("al")) {
                        edit.setText(((SearchResultsAdapter.ResultHolder) view.getTag()).albumTitle);
                        edit.setEnabled(false);

                        albumLink = ((SearchResultsAdapter.ResultHolder) view.getTag()).albumLink;
                        albumName = ((SearchResultsAdapter.ResultHolder) view.getTag()).albumTitle;

                        albumSuggest.setVisibility(View.GONE);
                        clearAlbum.setVisibility(View.VISIBLE);
                    }
                }
            });

            // The list height is fitted to its rows after the adapter is set.
            Utils.setListViewHeightBasedOnChildren(listView);
        }
    }
}
