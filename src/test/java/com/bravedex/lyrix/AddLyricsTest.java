/*
 * Drives the add-lyrics form: picking an artist and an album from their suggestion lists, writing
 * lyrics in the preview editor, submitting, then checking the success dialog on My Lyrics and the
 * stored lyrics fetched from the API. Two more cases cover submitting with an artist that was
 * typed but not picked, which must clear the field, flag it as mandatory and open no dialog, and
 * pressing Done in an editor opened while the static lyricsText is null.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AddLyricsTest extends LyrixTestBase {
    /** Types into the field and picks the first suggestion shown under it. */
    private static void pick(AddLyricsActivity add, int field, int suggest, String typed) {
        ((EditText) add.findViewById(field)).setText(typed);
        // The suggestion rows fill in only after the lookup for the typed text returns, hence the
        // wait before clicking the first one.
        ListView list = add.findViewById(suggest).findViewById(R.id.listSuggest);
        assertTrue(waitFor(() -> list.getChildCount() > 0));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Picking a suggestion locks its field, so a disabled field shows the pick took effect.
        assertFalse(add.findViewById(field).isEnabled());
    }

    @Test
    public void lyricsSubmittedWithPickedArtistAndAlbumShowSuccess() throws Exception {
        Utils.initAnims(); // as Lyrix's start does
        String user = newUser();
        storeLogin(user, "secret-pass");
        ActivityController<MyLyricsActivity> myCtrl = Robolectric.buildActivity(MyLyricsActivity.class).setup();
        MyLyricsActivity my = myCtrl.get();
        my.findViewById(R.id.btnAddLyrics).performClick();
        AddLyricsActivity add = launchNext(my, AddLyricsActivity.class);

        pick(add, R.id.aArtist, R.id.artistSuggest, "velvet");
        // The field now holds the suggestion's text, not what was typed.
        assertEquals("VELVET HARBOR", ((EditText) add.findViewById(R.id.aArtist)).getText().toString());
        pick(add, R.id.aAlbum, R.id.albumSuggest, "low");
        assertEquals("Low Tide Lights", ((EditText) add.findViewById(R.id.aAlbum)).getText().toString());
        ((EditText) add.findViewById(R.id.aTitle)).setText("Night Ferry " + user);

        add.findViewById(R.id.aLyrics).performClick();
        AddLyricsPreviewActivity editor = launchNext(add, AddLyricsPreviewActivity.class);
        // The editor's header joins artist and title with " - " in upper case, so the username at
        // the end of the title appears upper-cased.
        assertEquals("VELVET HARBOR - NIGHT FERRY " + user.toUpperCase(), ((TextView) editor.findViewById(R.id.headerTitle)).getText().toString());
        ((EditText) editor.findViewById(R.id.lyrics)).setText("Lights on the water\nA ferry at night");
        editor.findViewById(R.id.btnDone).performClick();
        assertTrue(editor.isFinishing());

        add.findViewById(R.id.aAgree).performClick();
        add.findViewById(R.id.submitLyricsBtn).performClick();
        // Submitting finishes the form; in this test, the pause and resume of My Lyrics is what
        // brings up the success dialog.
        assertTrue(waitFor(add::isFinishing));
        myCtrl.pause().resume();
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(done.isShowing());
        assertEquals(context.getString(R.string.lyricsSuccessMsg), shadowOf(done).getMessage().toString());

        okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(BuildConfig.API_BASEURL + "/get/lyrics_l/velvet-harbor-night-ferry-" + user).build()).execute();
        JSONObject sent = new JSONObject(r.body().string());
        assertEquals("Lights on the water\nA ferry at night", sent.getString("lyrics"));
        assertEquals(user, sent.getString("username"));
    }

    @Test
    public void artistTypedButNotPickedIsRequired() {
        Utils.initAnims(); // as Lyrix's start does
        AddLyricsActivity add = Robolectric.buildActivity(AddLyricsActivity.class).setup().get();
        EditText artist = add.findViewById(R.id.aArtist);
        artist.setText("Velvet Harbor");
        ((EditText) add.findViewById(R.id.aTitle)).setText("Night Ferry");
        add.findViewById(R.id.aAgree).performClick();
        add.findViewById(R.id.submitLyricsBtn).performClick();
        assertEquals("", artist.getText().toString());
        assertEquals(context.getString(R.string.mandatoryField), artist.getError().toString());
        // No dialog means the submit stopped at validation.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void doneInAnEditorOpenedBeforeTheFormCloses() {
        // Clearing the static lyricsText reproduces an editor opened before the form has set it;
        // Done must still finish.
        AddLyricsActivity.lyricsText = null;
        AddLyricsPreviewActivity editor = Robolectric.buildActivity(AddLyricsPreviewActivity.class).setup().get();
        editor.editLyrics.setText("First line");
        editor.btnDone.performClick();
        assertTrue(editor.isFinishing());
    }
}
