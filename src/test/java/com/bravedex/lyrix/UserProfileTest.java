/*
 * Tests of another user's profile page. The first test checks the details and latest contributions
 * for user 1. The second follows and then unfollows a new user, reading the count from a freshly
 * opened page. The third reports a user and checks that the flag is not animated on reopening.
 * open() builds the page for an id and waits for its username, and idOf() logs in through the API
 * to learn a user's id.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UserProfileTest extends LyrixTestBase {
    /**
     * Reads the text from the app's own toast layout, so the toast must have a view holding
     * R.id.toastText.
     */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toastText)).getText().toString();
    }

    private Lyrix lyrix;

    private UserProfileActivity open(String id) {
        // One Lyrix is started per test and kept, ahead of any profile page.
        if (lyrix == null) lyrix = Robolectric.buildActivity(Lyrix.class).setup().get(); // the app opens profiles from Lyrix
        UserProfileActivity a = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(context, UserProfileActivity.class).putExtra("idUser", id)).setup().get();
        // A non-empty username shows the profile has loaded.
        assertTrue(waitFor(() -> a.username.getText().length() > 0));
        return a;
    }

    private static String idOf(String user) throws Exception {
        return post("/login", "username", user, "password", "secret-pass").get("id").toString();
    }

    @Test
    public void showsDetailsAndLatestContributions() throws Exception {
        // The expected score comes from the API itself, so the test does not fix its value.
        String score = post("/get/user_info/1", "id", "1").getJSONObject("score_layout").getString("ft");
        UserProfileActivity a = open("1");
        assertEquals("mira", a.username.getText().toString());
        assertEquals("4", a.contributions.getText().toString());
        assertEquals(View.VISIBLE, a.verifiedB.getVisibility());
        assertEquals(score, a.scoreB.tFg.getText().toString());
        assertEquals("Follow", a.followBtn.getText().toString());

        assertTrue(waitFor(() -> a.contribList.getAdapter() != null));
        ListAdapter list = a.contribList.getAdapter();
        assertEquals(4, list.getCount());
        // Row 0 shows the artist and title in capitals, joined by " - ".
        TextView first = list.getView(0, null, a.contribList).findViewById(R.id.textView1);
        assertEquals("THE PAPER COMETS - SATELLITE POSTCARDS", first.getText().toString());
        assertEquals(View.GONE, a.emptyContrib.getVisibility());
    }

    @Test
    public void followThenUnfollowMovesTheFollowerCount() throws Exception {
        String starId = idOf(newUser());
        storeLogin(newUser(), "secret-pass");
        UserProfileActivity a = open(starId);
        assertEquals("0", a.followers.getText().toString());

        a.followBtn.performClick();
        // Waits until the button has a click listener again before reading its label.
        assertTrue(waitFor(a.followBtn::hasOnClickListeners));
        assertEquals("Following", a.followBtn.getText().toString());
        // A second page opened for the same user must show 1 follower, which the first page's
        // label alone would not prove.
        assertEquals("1", open(starId).followers.getText().toString());

        a.followBtn.performClick();
        assertTrue(waitFor(a.followBtn::hasOnClickListeners));
        assertEquals("Follow", a.followBtn.getText().toString());
        assertEquals("0", open(starId).followers.getText().toString());
    }

    @Test
    public void reportHidesTheFlagAfterwards() throws Exception {
        String targetId = idOf(newUser());
        storeLogin(newUser(), "secret-pass");
        UserProfileActivity a = open(targetId);
        // The flag is offered with an animation, so a non-null animation means the flag shows.
        assertNotNull("flag shown", a.btnFlag.getAnimation());
        a.btnFlag.performClick();
        assertTrue(waitFor(() -> toast() != null));
        assertEquals(context.getString(R.string.reportUserSuccess), toast());
        // A new page for the same user no longer animates the flag once a report was sent.
        assertNull("flag not shown again", open(targetId).btnFlag.getAnimation());
    }
}
