/*
 * Drives the controls on the settings page of the main screen and checks their effect elsewhere:
 * song history, direct search, song identification from music broadcasts, push messages, lyrics
 * font size and night mode. start builds the main activity and keeps its controller and the
 * settings view in fields; click and the dark-mode test depend on them, so start must run first.
 * Night mode is a process-wide AppCompat default, so resetNightMode restores it after each test.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends LyrixTestBase {
    private ActivityController<Lyrix> controller;
    private View settings;

    private Lyrix start() {
        controller = Robolectric.buildActivity(Lyrix.class).setup();
        assertTrue(waitFor(() -> Lyrix.mAdapter.getItem(3).getView() != null));
        // Kept in a field so click can find the page's controls by id.
        settings = Lyrix.mAdapter.getItem(3).getView();
        return controller.get();
    }

    private void click(int id) {
        settings.findViewById(id).performClick();
    }

    /** Searches, taps the first result and returns the song screen it starts. */
    private static Intent openFirstResult(Activity lyrix, String query) {
        search(query);
        // Waits until rows are laid out, since the first child row is clicked next.
        assertTrue(waitFor(() -> SearchResults.lv.getVisibility() == View.VISIBLE && SearchResults.lv.getChildCount() > 0));
        SearchResults.lv.getChildAt(0).performClick();
        Intent[] song = new Intent[1];
        assertTrue(waitFor(() -> (song[0] = started(lyrix, SongActivity.class)) != null));
        return song[0];
    }

    @After
    public void resetNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    @Test
    public void historySwitchDecidesWhetherOpenedSongsAreKept() {
        Lyrix lyrix = start();
        DBHelper db = new DBHelper(context);
        // The first click turns history off, so the song opened next is not stored; the second
        // click turns it back on.
        click(R.id.toggleHistory);
        assertEquals("velvet-harbor-salt-and-lanterns", openFirstResult(lyrix, "salt").getStringExtra("link"));
        assertEquals(0, db.historyCount());
        click(R.id.toggleHistory);
        openFirstResult(lyrix, "salt");
        assertEquals(1, db.getDataHistory("velvet-harbor-salt-and-lanterns").getCount());
    }

    @Test
    public void directSearchSwitchOpensTheSongAtOnce() {
        Lyrix lyrix = start();
        click(R.id.directSearch);
        search("salt");
        Intent[] song = new Intent[1];
        assertTrue(waitFor(() -> (song[0] = started(lyrix, SongActivity.class)) != null));
        assertEquals("velvet-harbor-salt-and-lanterns", song[0].getStringExtra("link"));
        assertEquals(0, Lyrix.mPager.getCurrentItem());
    }

    @Test
    public void songIdSwitchLetsPlayedTracksBeLookedUp() {
        start();
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // A music player's metachanged broadcast naming an artist and a track.
        Intent played = new Intent("com.android.music.metachanged").putExtra("artist", "Velvet Harbor").putExtra("track", "Quiet Pier");
        new MusicListener().onReceive(context, played);
        // With song ID still off, the broadcast must post no notification.
        assertEquals(0, shadowOf(nm).size());
        click(R.id.songId);
        new MusicListener().onReceive(context, played);
        String found = "Quiet Pier by Velvet Harbor: tap to read the lyrics.";
        // The notification may come only after the track is looked up, hence the wait for
        // notification 1 with the expected text.
        assertTrue(waitFor(() -> shadowOf(nm).getNotification(1) != null
                && found.equals(shadowOf(nm).getNotification(1).extras.getString("android.text"))));
    }

    @Test
    public void pushSwitchSilencesPushMessages() {
        start();
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        NotificationReceiver receiver = Robolectric.buildService(NotificationReceiver.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("id", "7");
        data.put("text", "A new feature is here");
        data.put("link", "https://songtext.example/news");
        data.put("showInApp", "no");
        data.put("isCritical", "no");
        // The first click silences the topic message; after the second click the same message
        // shows under 1007.
        click(R.id.pushToggle);
        receiver.onMessageReceived(new RemoteMessage("/topics/all", data));
        assertEquals(0, shadowOf(nm).size());
        click(R.id.pushToggle);
        receiver.onMessageReceived(new RemoteMessage("/topics/all", data));
        assertEquals("A new feature is here", shadowOf(nm).getNotification(1007).extras.getString("android.text"));
    }

    private float lyricsTextSize() {
        // Opens a known song directly and reads its lyrics text size once the submitter line is
        // visible, which shows the song has loaded.
        Intent i = new Intent(context, SongActivity.class).putExtra("artist", "Velvet Harbor").putExtra("title", "Quiet Pier")
                .putExtra("link", "velvet-harbor-quiet-pier").putExtra("submitted", "0").putExtra("approved", "1");
        SongActivity song = Robolectric.buildActivity(SongActivity.class, i).setup().get();
        assertTrue(waitFor(() -> song.submittedBy.getVisibility() == View.VISIBLE));
        return song.lyricsT.getTextSize();
    }

    private float sp(float size) {
        // Converts sp to pixels with the current display metrics, the unit TextView.getTextSize
        // reports in.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.getResources().getDisplayMetrics());
    }

    @Test
    public void fontSizeAndResetSetTheLyricsSize() {
        start();
        SeekBar bar = settings.findViewById(R.id.fontSizeBar);
        TextView sample = settings.findViewById(R.id.fontSizeText);
        // Setting progress in code does not call onStopTrackingTouch, so the test calls it to
        // apply the size.
        bar.setProgress(50);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(sp(27), sample.getTextSize(), 0.01);
        // Progress 50 must give 27sp both in the settings sample and in a newly opened song.
        assertEquals(sp(27), lyricsTextSize(), 0.01);
        click(R.id.fontResetBtn);
        // Reset must move the bar back to 0, and the size back to 18sp.
        assertEquals(0, bar.getProgress());
        assertEquals(sp(18), sample.getTextSize(), 0.01);
        assertEquals(sp(18), lyricsTextSize(), 0.01);
    }

    @Test
    public void darkModeChoiceAppliesNowAndAtTheNextStart() {
        start();
        click(R.id.darkModeSystem);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        click(R.id.darkModeOn);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The controller from start is torn down so the next check sees only stored state.
        controller.pause().stop().destroy();
        // Clearing the default and then rerunning the application's onCreate, as a new start
        // would, must reapply the stored dark-mode choice.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        ((LyrixApp) context).onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
