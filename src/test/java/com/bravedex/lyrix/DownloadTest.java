/*
 * Follows one song from the online screen into the downloads and back out. The download button
 * saves it as a favourite; a second SongActivity opened with that favourite's id shows the stored
 * lyrics, hides the submitter line and starts no service; its button then removes the download.
 * Icons are compared by the drawable resource each came from, toasts by their custom text view.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends LyrixTestBase {
    private static final String LINK = "velvet-harbor-quiet-pier";

    /**
     * With no id the screen works from the song extras alone; the test passes the favourite id to
     * open the saved copy.
     */
    private SongActivity open(String favoriteId) {
        Intent i = new Intent(context, SongActivity.class).putExtra("artist", "Velvet Harbor").putExtra("title", "Quiet Pier")
                .putExtra("link", LINK).putExtra("submitted", "0").putExtra("approved", "1");
        if (favoriteId != null) i.putExtra("id", favoriteId);
        return Robolectric.buildActivity(SongActivity.class, i).setup().get();
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
    }

    /**
     * The shadow reports the resource the drawable was created from, so icon swaps are checked
     * without comparing images.
     */
    private static int icon(ImageButton b) {
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void downloadThenOpenFromDatabaseAndRemove() {
        Utils.initAnims(); // as Lyrix's start does
        DBHelper db = new DBHelper(context);
        SongActivity online = open(null);
        ImageButton download = online.findViewById(R.id.btnFavorite);
        // The button may be disabled until the song has loaded, so the test waits for it before
        // reading the icon or clicking.
        assertTrue(waitFor(download::isEnabled));
        assertEquals(R.drawable.ic_download, icon(download));
        download.performClick();
        assertEquals(context.getString(R.string.addDownloadedToast), toastText());
        assertTrue(db.isFavorite(LINK));
        // The favourite row exists as soon as the click returns, while the icon swap lands on a
        // later looper pass and is waited for.
        assertTrue(waitFor(() -> icon(download) == R.drawable.ic_downloaded));

        // Drops services recorded by the online screen so the null check below sees only what the
        // offline screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        SongActivity offline = open(db.getFavoriteId(LINK));
        String lyrics = ((TextView) offline.findViewById(R.id.lyrics)).getText().toString();
        assertEquals("The pier is humming an old wooden tune\nGulls write their names across the moon", lyrics.trim());
        assertEquals(View.GONE, offline.findViewById(R.id.submittedBy).getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        ImageButton remove = offline.findViewById(R.id.btnFavorite);
        assertEquals(R.drawable.ic_downloaded, icon(remove));
        remove.performClick();
        assertEquals(context.getString(R.string.rmvDownloadedToast), toastText());
        // The only download is gone from the table at once; the icon and enabled state come back
        // asynchronously.
        assertEquals(0, db.favoritesCount());
        assertTrue(waitFor(() -> icon(remove) == R.drawable.ic_download && remove.isEnabled()));
    }
}
