/*
 * Robolectric tests of how Lyrix starts when a sign-in token is already stored. A token from a
 * real login leads to the five-page layout with the profile page, with no LyrixL started. An
 * expired token leads to a single sign-out toast and the four-page layout. A start run inside
 * offline(...) keeps the stored token and the signed-in layout. The tests read state through
 * Lyrix's static fields (mPager, mAdapter, signInBtn, userIcons) and the prefs that Utils reads.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SignedInStartTest extends LyrixTestBase {
    /**
     * Returns the text of the newest toast, or null when none was shown. It reads the app's own
     * toast layout rather than ShadowToast's text, so the toast must have a view holding
     * R.id.toastText.
     */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : text(t);
    }

    private static String text(Toast t) {
        return ((TextView) t.getView().findViewById(R.id.toastText)).getText().toString();
    }

    @Test
    public void storedLoginIsCheckedAndShowsProfile() throws Exception {
        String user = newUser();
        JSONObject login = post("/login", "username", user, "password", "secret-pass");
        Utils.addAccessToken(context, login.getString("access_token"));
        Lyrix lyrix = Robolectric.buildActivity(Lyrix.class).setup().get();

        // The user id stored after start must match the id the login answered;
        // opt("id").toString() compares it as text whatever JSON type it came as.
        assertTrue("user id from check_login", waitFor(() -> login.opt("id").toString().equals(Utils.getUserID(context))));
        assertEquals(5, Lyrix.mPager.getAdapter().getCount());
        // Page index 4 is the fifth page, present only when signed in, and its icon is the login
        // drawable.
        assertEquals(R.drawable.action_login, Lyrix.mAdapter.getIconResId(4));
        assertEquals(View.GONE, Lyrix.signInBtn.getVisibility());
        assertEquals(View.VISIBLE, Lyrix.userIcons.getVisibility());
        ProfileActivity profile = (ProfileActivity) Lyrix.mAdapter.getItem(4);
        assertTrue(waitFor(() -> profile.usernameText != null && user.equals(profile.usernameText.getText().toString())));
        // Drains every activity started from this Lyrix and fails if any is LyrixL, which a start
        // with no sign-in does launch (see StartTest).
        for (Intent i; (i = shadowOf(lyrix).getNextStartedActivity()) != null; )
            assertNotEquals(LyrixL.class.getName(), String.valueOf(i.getComponent() == null ? null : i.getComponent().getClassName()));
    }

    @Test
    public void expiredTokenAsksToSignInAgainOnce() {
        Utils.addAccessToken(context, "expired-token");
        // a request sent with the same token whose 401 arrives after the sign-out
        JSONRequestTest.Probe late = new JSONRequestTest.Probe(context);
        // doInBackground runs on the test thread, so this request goes out with the expired token
        // before Lyrix starts; its onPostExecute is held back until after the sign-out.
        late.doInBackground("/get/user_info");
        ActivityController<Lyrix> ctl = Robolectric.buildActivity(Lyrix.class).setup();
        assertTrue(waitFor(() -> Lyrix.shouldPromptExpiration));
        // Restart intents from the first 401 are handled before the late response is delivered and
        // again after it, so a second prompt would appear as a second toast.
        deliverRestarts(ctl);
        late.onPostExecute(null);
        deliverRestarts(ctl);

        assertEquals("Your session expired, please log in.", toast());
        // Exactly one toast shows the late 401 did not prompt again.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(Utils.hasAccessToken(context));
        assertEquals(View.VISIBLE, Lyrix.signInBtn.getVisibility());
        assertEquals(View.GONE, Lyrix.userIcons.getVisibility());
        assertEquals(4, Lyrix.mPager.getAdapter().getCount());
    }

    @Test
    public void offlineStartKeepsTheStoredSignIn() throws Exception {
        storeLogin(newUser(), "secret-pass");
        String token = Utils.getAccessToken(context);
        offline(() -> {
            Robolectric.buildActivity(Lyrix.class).setup();
            // Every shown toast is scanned for the login error, so the check does not depend on
            // which toast came last.
            assertTrue(waitFor(() -> shadowOf((Application) context).getShownToasts().stream()
                    .anyMatch(t -> context.getString(R.string.loginError).equals(text(t)))));
        });
        // The token stored before the offline start is still there, along with the signed-in
        // layout.
        assertEquals(token, Utils.getAccessToken(context));
        assertEquals(5, Lyrix.mPager.getAdapter().getCount());
        assertEquals(View.VISIBLE, Lyrix.userIcons.getVisibility());
    }

    /** Lyrix is singleTop: the running one gets each restart intent. */
    private static void deliverRestarts(ActivityController<Lyrix> ctl) {
        // Feeds each started Lyrix intent through pause, newIntent and resume until started(...)
        // returns null.
        for (Intent i; (i = started(ctl.get(), Lyrix.class)) != null; ) ctl.pause().newIntent(i).resume();
    }
}
