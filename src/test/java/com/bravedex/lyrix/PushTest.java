/*
 * Checks how NotificationReceiver turns data messages into notifications and how tapping them
 * reaches the app. receive builds a new service for each message and passes it a RemoteMessage
 * made from a sender and flat key/value pairs. notifications reads the shadowed
 * NotificationManager to see what was posted. The tests cover personal and topic messages, the
 * app-version condition, the push switch and the critical flag, and a message with missing keys.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends LyrixTestBase {
    @Test
    public void topicAndPersonalMessagesShowAndOpenInLyrix() {
        // Lyrix is open (it sets up the image loader); a tap reaches it through onNewIntent (singleTop)
        ActivityController<Lyrix> app = Robolectric.buildActivity(Lyrix.class).setup();

        receive("sender", "type", "song", "notif_id", "41", "text", "tobias added lyrics",
                "link", "velvet-harbor-quiet-pier", "img", BuildConfig.API_BASEURL + "/get/user_img/2");
        Notification personal = notifications().getNotification(41);
        assertEquals("tobias added lyrics", personal.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's saved content intent is handed to the running activity as a new
        // intent, as a tap would deliver it.
        app.newIntent(shadowOf(personal.contentIntent).getSavedIntent());
        Intent[] song = new Intent[1];
        // Polls the started activities until a SongActivity appears; the array lets the lambda
        // hand the intent back out.
        assertTrue(waitFor(() -> (song[0] = song()) != null));
        // The message carried only a link, yet the opened song must have a title.
        assertEquals("Quiet Pier", song[0].getStringExtra("title"));

        receive("/topics/all", "id", "7", "title", "News", "text", "Stories are here", "link", "https://songtext.example/news",
                "showInApp", "yes", "isCritical", "no");
        Notification topic = notifications().getNotification(1007);
        assertEquals("News", topic.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        app.newIntent(shadowOf(topic.contentIntent).getSavedIntent());
        // A showInApp topic message opens inside the app as a dialog with a WebView, which find
        // locates in the dialog's window.
        WebView page = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertEquals("https://songtext.example/news", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void personalMessageShowsInAProcessWhereLyrixNeverRan() {
        ImageLoader.getInstance().destroy(); // a new process: nothing set up yet
        ((LyrixApp) context).onCreate(); // what every start of the process runs
        receive("sender", "type", "profile", "notif_id", "43", "text", "tobias started following you",
                "link", "2", "img", BuildConfig.API_BASEURL + "/get/user_img/2");
        // The personal message must show even though no activity was ever started in this process.
        assertNotNull(notifications().getNotification(43));
    }

    // Rules of NotificationReceiver

    @Test
    public void appCondShowsTopicMessagesOnlyToMatchingVersions() {
        // this build is version 47
        String[][] cases = {{"", "1"}, {">=47", "1"}, {">47", "0"}, {"<=47", "1"}, {"<48", "1"}, {"<47", "0"},
                {"=47", "1"}, {"=46", "0"}, {"!=46", "1"}, {"!=47", "0"}, {"47", "0"}, {"<", "0"}, {"<4x", "0"}};
        // Each case uses its index as the message id, so its notification is looked up under "100"
        // followed by the index, for example 10012 for case 12.
        for (int i = 0; i < cases.length; i++) {
            receive("/topics/all", "appCond", cases[i][0], "id", "" + i, "text", "t", "link", "https://songtext.example/",
                    "showInApp", "no", "isCritical", "no");
            // The condition string labels the assertion, so a failure names the case.
            assertEquals(cases[i][0], cases[i][1].equals("1"), notifications().getNotification(Integer.parseInt("100" + i)) != null);
        }
    }

    @Test
    public void pushToggleOffHidesAllButCriticalMessages() {
        Robolectric.buildActivity(Lyrix.class).setup(); // sets up the image loader
        // The switch's stored value is written to the preferences directly, without the settings
        // screen.
        Utils.getPrefs(context).edit().putBoolean("pushToggle", false).apply();
        receive("/topics/all", "id", "1", "text", "t", "link", "https://songtext.example/", "showInApp", "no", "isCritical", "no");
        receive("/topics/all", "id", "2", "text", "t", "link", "https://songtext.example/", "showInApp", "no", "isCritical", "yes");
        receive("sender", "type", "link", "notif_id", "3", "text", "t", "link", "https://songtext.example/",
                "img", BuildConfig.API_BASEURL + "/get/user_img/2");
        // Of the three messages only the critical topic one shows; with the switch off, the
        // personal one is hidden as well.
        assertEquals(1, notifications().size());
        assertNotNull(notifications().getNotification(102));
    }

    @Test
    public void topicMessageWithoutLinkOrCriticalFlagStillShows() {
        // The message has no link and no isCritical key, yet it must show, and tapping it must
        // open the main Lyrix activity.
        receive("/topics/all", "id", "8", "text", "Open Lyrix to see what is new", "showInApp", "yes");
        Notification shown = notifications().getNotification(1008);
        assertEquals("Open Lyrix to see what is new", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Lyrix.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** Delivers a data message as the messaging service does on the device. */
    private static void receive(String from, String... kv) {
        Map<String, String> data = new HashMap<>();
        // Reads the pairs two at a time, so kv needs an even length; a later duplicate key
        // replaces the earlier one.
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        Robolectric.buildService(NotificationReceiver.class).create().get().onMessageReceived(new RemoteMessage(from, data));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Intent song() {
        // Drains the started-activity queue and discards other activities, so each call consumes
        // what it has read.
        for (Intent i; (i = shadowOf((Application) context).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(SongActivity.class.getName())) return i;
        return null;
    }

    /**
     * Depth-first search of the view tree, returning the first WebView found or null.
     */
    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }
}
