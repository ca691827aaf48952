/*
 * Shows the user's own submitted lyrics. onCreate sets up the screen and animates the top bar,
 * then starts GetLyrics. GetLyrics fetches the user's songs, turns each into a four-field row and
 * hands the rows to SearchResultsAdapter, falling back to an empty view with a message. While
 * building the list it tallies approved and not-yet-approved songs into static counters that
 * onCreate resets. onResume shows a one-time success dialog whenever the static lyricsSubmitted
 * flag is set, and both add buttons open AddLyricsActivity.
 */
package com.bravedex.lyrix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLyricsActivity extends AppLyrixActivity {
    /**
     * Public and static, so any class can raise it; onResume clears it the first time it sees it
     * set.
     */
    public static boolean lyricsSubmitted;
    /**
     * Static, so the values outlive a single instance of this activity.
     */
    static int approvedCount = 0, nonApprovedCount = 0;
    ImageButton btnBack, btnAdd;
    ListView lyricsList;
    View emptyV, logoLyrixComp;
    ProgressX progressX;
    
    @Override
    protected void onResume() {
        super.onResume();
        
        if(lyricsSubmitted) {
            // Both flags are cleared before the dialog is shown, so it appears once and not again
            // on the next resume.
            lyricsSubmitted = false;
            ProfileActivity.hasSubmittedLyrics = false;
            AlertDialog.Builder msgDialog = new AlertDialog.Builder(this);
            msgDialog.setTitle(getString(R.string.lyricsSuccessTitle));
            msgDialog.setMessage(getString(R.string.lyricsSuccessMsg));
            // Not cancelable: only the OK button closes it.
            msgDialog.setCancelable(false);
            msgDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            
            AlertDialog thisDialog = msgDialog.create();
            thisDialog.show();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_lyrics);
        
        // Lollipop and later: transparent navigation bar, tinted status bar and layout flags that
        // let content draw behind both bars.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(android.R.color.transparent));
            getWindow().setStatusBarColor(getResources().getColor(R.color.actionBarColorTrans));
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
        
        // Reset before the fetch adds to them; without this, counts from an earlier visit would
        // carry over into this one.
        approvedCount = 0;
        nonApprovedCount = 0;
        logoLyrixComp = findViewById(R.id.logoLyrixComp);
        progressX = (ProgressX) findViewById(R.id.progressX);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        lyricsList = (ListView) findViewById(R.id.listLyricsUsers);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnAdd = (ImageButton) findViewById(R.id.btnAddLyrics);
        // The empty view shows the my-lyrics message and icon; GetLyrics.onPostExecute attaches it
        // to the list.
        emptyV = Utils.getEmptyView(this, findViewById(R.id.mView), getString(R.string.myLyrixMsg), R.drawable.ic_mylyrix_empty);
        // dp values are turned into pixels for this screen; at a density of 2.0, 20 dp gives 40 px
        // and 150 dp gives 300 px, and the cast truncates any fraction.
        int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        int btnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
        Button btnSubmitEmpty = new Button(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, marginTop, 0, 0);
        // The fixed width replaces the WRAP_CONTENT width set in the constructor above.
        params.width = btnWidth;
        btnSubmitEmpty.setBackgroundResource(R.drawable.turq_btn);
        btnSubmitEmpty.setText(getString(R.string.submitLyrics));
        btnSubmitEmpty.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        btnSubmitEmpty.setTextColor(getResources().getColor(R.color.white));
        btnSubmitEmpty.setGravity(Gravity.CENTER);
        btnSubmitEmpty.setLayoutParams(params);
        // Opens the submission screen; unlike btnAdd, it logs no analytics event and keeps the
        // default transition.
        btnSubmitEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyLyricsActivity.this, AddLyricsActivity.class));
            }
        });
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getApplicationContext(), Analytics.Event.song_submit);
                startActivity(new Intent(MyLyricsActivity.this, AddLyricsActivity.class));
                // Zero for both animations switches to the submission screen with no transition.
                overridePendingTransition(0, 0);
            }
        });
        
        // The logo style is read from remote config only once that config exists; otherwise the
        // layout's own logo stays as it is.
        if(Lyrix.firebaseRemoteConfig != null) {
            String logoStyle = Lyrix.firebaseRemoteConfig.getString(Lyrix.APP_LOGO_STYLE);
            ImageView logoLyrix = (ImageView) findViewById(R.id.logoLyrix);
            Utils.setLogoStyle(logoLyrix, logoStyle);
        }
        
        // INVISIBLE rather than GONE keeps each bar item's space, so the layout does not shift
        // while the bar animations run.
        logoLyrixComp.setVisibility(View.INVISIBLE);
        btnBack.setVisibility(View.INVISIBLE);
        btnAdd.setVisibility(View.INVISIBLE);
        logoLyrixComp.startAnimation(Utils.logoBarAnimation);
        btnBack.startAnimation(Utils.iconsBarAnimation);
        btnAdd.startAnimation(Utils.iconsBarAnimation);
        new GetLyrics().execute("/get/lyrics_user");
    }
    
    /**
     * Loads the user's lyrics into lyricsRows, which onPostExecute then turns into the list
     * adapter.
     */
    private class GetLyrics extends JSONRequest {
        private List<List<String>> lyricsRows = new ArrayList<>();
        
        private GetLyrics() {
            super(getApplicationContext());
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list and the empty view are both hidden while loading, so only the progress
            // indicator shows.
            progressX.showAndStartProgress();
            emptyV.setVisibility(View.GONE);
            lyricsList.setVisibility(View.GONE);
        }
        
        @Override
        public void raiseError(String message) {
            status = Status.FAILED;
            // Errors mark the request FAILED and are shown to the user as an error message on this
            // activity.
            Utils.showMessage(MyLyricsActivity.this, message, true, Utils.LyrixToast.ERROR);
        }
        
        @Override
        public void doWithJSON(JSONObject response) throws JSONException {
            JSONObject data = response.getJSONObject("data");
            JSONArray songs = data.getJSONArray("songs");
            
            // Each row holds title, artist, link and approved at indexes 0 to 3; the count in
            // onPostExecute reads index 3, so the order matters.
            for (int i = 0; i < songs.length(); i++) {
                JSONObject jsonSong = (JSONObject) songs.get(i);
                List<String> lyricsRow = new ArrayList<>();
                lyricsRow.add(jsonSong.getString("title")); //0
                lyricsRow.add(jsonSong.getString("artist")); //1
                lyricsRow.add(jsonSong.getString("link")); //2
                lyricsRow.add(jsonSong.getString("approved")); //3
                lyricsRows.add(lyricsRow);
            }
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            lyricsList.setVisibility(View.VISIBLE);
            progressX.dismissProgress();
            List<String> resTypes = new ArrayList<>();
            
            // Only the exact string "1" counts as approved; for example, approved values "1", "0",
            // "1" give approvedCount 2 and nonApprovedCount 1.
            for (List<String> row : lyricsRows) {
                if(row.get(3).equals("1"))
                    approvedCount++;
                else
                    nonApprovedCount++;
                
                // resTypes runs parallel to lyricsRows: one "song_user" entry per row, in the same
                // order and of the same length.
                resTypes.add("song_user");
            }
            
            SearchResultsAdapter adapter = new SearchResultsAdapter(MyLyricsActivity.this, R.layout.result_item, resTypes, lyricsRows, new ArrayList<>(), new ArrayList<>());
            lyricsList.setAdapter(adapter);
            // With an empty view set, the ListView shows emptyV by itself whenever the adapter has
            // no rows, such as when no rows were collected.
            lyricsList.setEmptyView(emptyV);
            
            // With rows, the list is made INVISIBLE just before its entrance animation starts;
            // with none, the empty view is animated instead.
            if(adapter.getCount() > 0) {
                lyricsList.setVisibility(View.INVISIBLE);
                lyricsList.startAnimation(Utils.contentPageAnimation);
            } else
                emptyV.startAnimation(Utils.contentPageAnimation);
        }
    }
}
