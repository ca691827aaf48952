/*
 * Checks song identification. With the songId preference on, a metachanged broadcast carrying
 * track and artist must lead to notification 1, whose text is the songIdNotif string and whose tap
 * intent carries the song link and the type song_id.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

public class SongIdTest extends LyrixTestBase {
    @Test
    public void trackBroadcastGivesNotificationForMatchingSong() {
        Utils.getPrefs(context).edit().putBoolean("songId", true).apply();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String found = context.getString(R.string.songIdNotif, "Quiet Pier", "Velvet Harbor");

        context.sendBroadcast(new Intent("com.android.music.metachanged")
                .putExtra("track", "Quiet Pier").putExtra("artist", "Velvet Harbor"));
        assertTrue(waitFor(() -> shadowOf(nm).getNotification(1) != null
                && found.equals(shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString())));
        Intent tap = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        // The link is the artist then the track, lowercased and joined with hyphens: Velvet Harbor
        // and Quiet Pier give velvet-harbor-quiet-pier.
        assertEquals("velvet-harbor-quiet-pier", tap.getStringExtra("link"));
        assertEquals("song_id", tap.getStringExtra("type"));
    }
}
