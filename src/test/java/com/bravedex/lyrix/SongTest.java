/*
 * One end-to-end test of the song page. It opens an album, taps its first song, and checks the
 * lyrics, the submitter, the header and the history row written to DBHelper. It then runs the
 * MiscBackground service the song page started and waits for user 1's view count on the API to
 * rise by one. views() reads that count straight from the API with OkHttp, outside the app.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SongTest extends LyrixTestBase {
    /**
     * Returns lyrics_views for the user from /get/user_info/<id> at BuildConfig.API_BASEURL; the
     * test reads it before and after to see it rise.
     */
    private static int views(String userId) throws Exception {
        okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(BuildConfig.API_BASEURL + "/get/user_info/" + userId).build()).execute();
        return new org.json.JSONObject(r.body().string()).getInt("lyrics_views");
    }

    @Test
    public void songShowsLyricsAndSubmitterCountsViewAndAddsHistory() throws Exception {
        Utils.initAnims(); // as Lyrix's start does
        int before = views("1");
        Intent albumIntent = new Intent(context, AlbumActivity.class).putExtra("artist", "Velvet Harbor")
                .putExtra("album", "Low Tide Lights").putExtra("artist_link", "velvet-harbor").putExtra("album_link", "low-tide-lights");
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, albumIntent).setup().get();
        ListView list = album.findViewById(R.id.listViewAlbum);
        // The album lists two songs; row 0 is the one opened below.
        assertTrue(waitFor(() -> list.getChildCount() == 2));
        list.getChildAt(0).performClick();
        assertTrue(waitFor(() -> shadowOf(album).peekNextStartedActivity() != null));

        SongActivity song = launchNext(album, SongActivity.class);
        TextView submitted = song.findViewById(R.id.submittedBy);
        assertTrue(waitFor(() -> submitted.getVisibility() == View.VISIBLE));
        assertEquals("Submitted by mira", submitted.getText().toString());
        String lyrics = ((TextView) song.findViewById(R.id.lyrics)).getText().toString();
        assertTrue(lyrics, lyrics.startsWith("Verse\nSalt on the window, lanterns in the bay\n"));
        // The header is the artist and title in capitals, joined by " - ".
        assertEquals("VELVET HARBOR - SALT AND LANTERNS", ((TextView) song.findViewById(R.id.headerTitle)).getText().toString());

        List<String> entry = new DBHelper(context).getAllHistory().get(0).get(0);
        // First five fields of the first entry of the first history group: title, artist, link,
        // then "0" and "1".
        assertEquals(List.of("Salt and Lanterns", "Velvet Harbor", "velvet-harbor-salt-and-lanterns", "0", "1"), entry.subList(0, 5));

        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MiscBackground.class.getName(), view.getComponent().getClassName());
        // Runs the service with the intent the song page started, since Robolectric records
        // started services without running them.
        Robolectric.buildService(MiscBackground.class, view).create().startCommand(0, 1);
        // Polls the API until the count is one above the earlier value; a failed request counts as
        // not yet.
        assertTrue(waitFor(() -> {
            try {
                return views("1") == before + 1;
            } catch (Exception e) {
                return false;
            }
        }));
    }
}
