/*
 * Works through notifications end to end with accounts made on the API: two users follow a new
 * one, the home badge shows the count, and the notification screen lists, marks read, opens and
 * returns. A second test shows the badge filled after signing in through the app's own screens.
 * Lifecycles are driven by hand, started intents are taken from the application's record, and read
 * updates queued for MiscBackground are run directly because Robolectric only records service
 * starts.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class NotificationsTest extends LyrixTestBase {
    @Test
    public void listMarkReadOpenAndHeaderCount() throws Exception {
        // Fresh accounts keep the counts independent of other tests; the id comes from a login
        // because newUser returns only the name.
        String me = newUser(), b = newUser(), c = newUser();
        String myId = post("/login", "username", me, "password", "secret-pass").get("id").toString();
        String bId = follow(b, myId);
        follow(c, myId);
        // Both follows exist before sign-in and before Lyrix is built, so the first badge fetch
        // already sees two.
        storeLogin(me, "secret-pass");

        ActivityController<Lyrix> home = Robolectric.buildActivity(Lyrix.class).setup();
        Lyrix lyrix = home.get();
        TextView count = lyrix.findViewById(R.id.notifCount);
        assertTrue(waitFor(() -> count.getVisibility() == View.VISIBLE && count.getText().toString().equals("2")));

        // Home is paused and stopped as when the notification screen covers it, and that screen is
        // built from the intent the tap started.
        Lyrix.notifBtn.performClick();
        home.pause().stop();
        ActivityController<NotificationActivity> page = Robolectric.buildActivity(NotificationActivity.class, started(NotificationActivity.class)).setup();
        ListView list = page.get().findViewById(R.id.notifList);
        assertTrue(waitFor(() -> list.getChildCount() == 2));
        // newest first, all unread: no section titles
        assertTrue(text(list, 0, R.id.notifText).startsWith(c + " started following you"));
        assertNull(section(list, 0));

        // a consumed long press: lifting the finger then opens nothing
        assertTrue(list.getChildAt(0).findViewById(R.id.notifView).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the long-press menu marks c's row read; b's still-unread row then leads under
        // the unread title, with c's below under the other title.
        menu.getListView().performItemClick(null, 0, 0);
        // the read one moves below the unread one, under its own title
        assertTrue(waitFor(() -> text(list, 0, R.id.notifText).startsWith(b)));
        assertEquals(context.getString(R.string.notificationsUnread), section(list, 0));
        assertEquals(context.getString(R.string.notificationsOther), section(list, 1));

        // Tapping b's row starts the profile screen with b's id as idUser, and the read updates it
        // queued are then run.
        list.getChildAt(0).findViewById(R.id.notifView).performClick();
        Intent profile = started(UserProfileActivity.class);
        assertEquals(bId, profile.getStringExtra("idUser"));
        runReadUpdates();

        // back home, which resumes before the closed screen is destroyed: the header count is fetched again
        page.get().findViewById(R.id.btnBack).performClick();
        page.pause();
        home.restart().start().resume();
        page.stop().destroy();
        // With both notifications read, the count is expected to reach zero and the badge to be
        // hidden.
        assertTrue(waitFor(() -> count.getVisibility() == View.GONE));
    }

    @Test
    public void signInShowsTheUnreadCount() throws Exception {
        String me = newUser();
        follow(newUser(), post("/login", "username", me, "password", "secret-pass").get("id").toString());
        ActivityController<Lyrix> home = Robolectric.buildActivity(Lyrix.class).setup();
        // No login is stored in this test, so Lyrix is expected to start LyrixL, whose sign-in
        // text leads to SignInActivity.
        LyrixL choice = launchNext(home.get(), LyrixL.class);
        home.pause().stop();
        choice.loginText.performClick();
        SignInActivity signIn = launchNext(choice, SignInActivity.class);
        signIn.userF.setText(me);
        signIn.passF.setText("secret-pass");
        signIn.loginBtn.performClick();
        // The sign-in screen finishes once the login succeeds; home is then restarted and resumed
        // to fetch the badge, which shows the single follow.
        assertTrue(waitFor(signIn::isFinishing));

        home.restart().start().resume();
        TextView count = home.get().findViewById(R.id.notifCount);
        assertTrue(waitFor(() -> count.getVisibility() == View.VISIBLE && count.getText().toString().equals("1")));
    }

    /** Follows the user as another account would, which gives them a "profile" notification; returns the follower's id. */
    private static String follow(String follower, String followedId) throws Exception {
        // Logs the follower in for a bearer token, then posts an empty body to the follow endpoint
        // and closes the response unread.
        org.json.JSONObject login = post("/login", "username", follower, "password", "secret-pass");
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(BuildConfig.API_BASEURL + "/add/follow/" + followedId)
                .header("Authorization", "Bearer " + login.getString("access_token"))
                .post(okhttp3.RequestBody.create(null, new byte[0])).build()).execute().close();
        return login.get("id").toString();
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static String section(ListView list, int row) {
        // Returns null when the header is hidden, so callers can tell rows without a section
        // title.
        return list.getChildAt(row).findViewById(R.id.section).getVisibility() == View.VISIBLE ? text(list, row, R.id.sectionTitle) : null;
    }

    private Intent nextStarted() {
        // Each call takes the next intent from the application's record, so every intent is seen
        // only once.
        return shadowOf((Application) context).getNextStartedActivity();
    }

    private Intent started(Class<?> cls) {
        // Skips intents for other classes; unlike the base class's started it reads the
        // application's record and throws when none match.
        for (Intent i; (i = nextStarted()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    /** Runs the read-state updates the screen handed to MiscBackground, as the device would. */
    private void runReadUpdates() {
        // The service is created by hand and each queued UPDATE_READ intent is passed to
        // onHandleIntent; other intents are taken off the queue and dropped, and an intent with no
        // type reads as 0.
        MiscBackground service = Robolectric.buildService(MiscBackground.class).create().get();
        for (Intent i; (i = shadowOf((Application) context).getNextStartedService()) != null; )
            if (i.getIntExtra("type", 0) == MiscBackground.UPDATE_READ) service.onHandleIntent(i);
    }
}
