/*
 * Full-screen editor for the lyrics of the submit form. On open it copies the text from
 * AddLyricsActivity.lyricsText and titles itself with the artist and song from the same static
 * fields. Done writes the edited text back before closing, and back, by button or key, always asks
 * before discarding the edits.
 */
package com.bravedex.lyrix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class AddLyricsPreviewActivity extends AppLyrixActivity {

    EditText editLyrics;
    TextView title;
    ImageButton btnBack, btnDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_lyrics_lyrics);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(android.R.color.transparent));
            getWindow().setStatusBarColor(getResources().getColor(R.color.actionBarColorTrans));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        editLyrics = (EditText) findViewById(R.id.lyrics);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnDone = (ImageButton) findViewById(R.id.btnDone);
        title = (TextView) findViewById(R.id.headerTitle);

        Utils.setFont(this, editLyrics);
        Utils.setFont(this, title);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done is the only path that copies the edits back; every other exit leaves
                // lyricsText unchanged.
                if (AddLyricsActivity.lyricsText != null)
                    AddLyricsActivity.lyricsText.setText(editLyrics.getText().toString());
                finish();
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogEnd();
            }
        });
        // Null checks here and on Done cover opening this screen before AddLyricsActivity has set its views.
        if (AddLyricsActivity.lyricsText != null) {
            editLyrics.setText(AddLyricsActivity.lyricsText.getText().toString());
            // Places the cursor after the copied text.
            editLyrics.setSelection(editLyrics.length());
        }
        // The title is the upper-cased artist, plus " - " and the song when a song exists, so
        // "abba" and "waterloo" give "ABBA - WATERLOO". An empty artist leaves the layout's title.
        if (AddLyricsActivity.artist != null && AddLyricsActivity.song != null && AddLyricsActivity.artist.length() > 0) {
            title.setText(AddLyricsActivity.artist.getText().toString().toUpperCase());
            if (AddLyricsActivity.song.length() > 0)
                title.append(" - " + AddLyricsActivity.song.getText().toString().toUpperCase());
        }
    }

    /**
     * Consumes every key; back always asks, even when nothing was edited.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialogEnd();
        }
        return true;
    }

    private void showDialogEnd() {
        // Discard finishes without writing back, and Cancel keeps the editor open.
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
}
