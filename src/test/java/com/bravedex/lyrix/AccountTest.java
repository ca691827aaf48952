/*
 * Runs the account flows end to end against the API at BuildConfig.API_BASEURL: signing up and
 * then being signed in on return to the sign-in screen, a wrong password followed by the right
 * one, the forgotten-password reset, and signing out. It relies on inherited helpers such as
 * launchNext, waitFor, newUser, storeLogin and post. assertSignedInAs checks both the stored
 * session and the main screen: sign-in button hidden, user icons shown and five pager pages.
 * Signing out must reverse these, leaving four pages.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends LyrixTestBase {
    /**
     * Returns the text of the latest toast from its toastText view, or null when no toast has been
     * shown.
     */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toastText)).getText().toString();
    }

    /** Lyrix started signed out, then the choice screen's "Sign in" link. */
    private SignInActivity openSignIn() {
        LyrixL choice = launchNext(Robolectric.buildActivity(Lyrix.class).setup().get(), LyrixL.class);
        choice.loginText.performClick();
        return launchNext(choice, SignInActivity.class);
    }

    private void assertSignedInAs(String user, String password) throws Exception {
        assertTrue(Utils.hasAccessToken(context));
        // The stored user id must equal the id that a fresh login request with the same
        // credentials returns.
        assertEquals(post("/login", "username", user, "password", password).get("id").toString(), Utils.getUserID(context));
        assertEquals(View.GONE, Lyrix.signInBtn.getVisibility());
        assertEquals(View.VISIBLE, Lyrix.userIcons.getVisibility());
        assertEquals(5, Lyrix.mPager.getAdapter().getCount());
    }

    @Test
    public void signUpThenSignsInOnReturnToSignIn() throws Exception {
        LyrixL choice = launchNext(Robolectric.buildActivity(Lyrix.class).setup().get(), LyrixL.class);
        choice.loginText.performClick();
        // Sign-in is built with its own controller rather than launchNext, so the test can stop it
        // during sign-up and later restart it.
        Intent toSignIn = shadowOf(choice).getNextStartedActivity();
        ActivityController<SignInActivity> signInCtl = Robolectric.buildActivity(SignInActivity.class, toSignIn).setup();
        SignInActivity signIn = signInCtl.get();
        signIn.signUpBtn.performClick();
        SignUpActivity signUp = launchNext(signIn, SignUpActivity.class);
        // Stopping sign-in matches it being covered by sign-up; the restart and resume below are
        // what must complete the login.
        signInCtl.pause().stop();

        // The nanosecond remainder, at most five digits, gives a fresh username on each run, for
        // example joiner48213.
        String name = "joiner" + System.nanoTime() % 100000;
        signUp.username.setText(name);
        signUp.email.setText(name + "@example.com");
        signUp.password.setText("secret-pass");
        signUp.passwordConfirm.setText("secret-pass");
        signUp.checkAgree.setChecked(true);
        signUp.submit.performClick();
        assertTrue(waitFor(signUp::isFinishing));

        signInCtl.restart().resume();
        assertTrue(waitFor(signIn::isFinishing));
        assertSignedInAs(name, "secret-pass");
        boolean confirmationAsked = false;
        // Drains every service started so far and records whether any of them carried type 4,
        // which the assertion message names as the confirmation e-mail.
        for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            confirmationAsked |= s.getIntExtra("type", 0) == 4;
        assertTrue("confirmation e-mail asked", confirmationAsked);
    }

    @Test
    public void signInRejectsWrongPasswordThenSignsIn() throws Exception {
        String user = newUser();
        SignInActivity signIn = openSignIn();
        signIn.userF.setText(user);
        signIn.passF.setText("wrong-pass");
        signIn.loginBtn.performClick();
        assertTrue(waitFor(() -> toast() != null));
        assertEquals("Wrong username or password (L1)", toast());
        // A failed login leaves the screen open and stores no token, so the second attempt starts
        // from a clean state.
        assertFalse(signIn.isFinishing());
        assertFalse(Utils.hasAccessToken(context));

        signIn.passF.setText("secret-pass");
        signIn.loginBtn.performClick();
        assertTrue(waitFor(signIn::isFinishing));
        assertSignedInAs(user, "secret-pass");
    }

    @Test
    public void forgotPasswordSendsTheResetLink() throws Exception {
        String user = newUser();
        // Sign-in is launched on its own here; the reset flow needs no main screen.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.forgotPass).performClick();
        ForgotPassActivity forgot = launchNext(signIn, ForgotPassActivity.class);
        forgot.emailAd.setText("nobody@example.com");
        forgot.resetPwd.performClick();
        // An address with no account ends with the passNoUser error on the field.
        assertTrue(waitFor(() -> forgot.emailAd.getError() != null));
        assertEquals(context.getString(R.string.passNoUser), forgot.emailAd.getError().toString());

        forgot.emailAd.setText(user + "@example.com");
        forgot.resetPwd.performClick();
        assertTrue(waitFor(() -> forgot.successMsg.getVisibility() == View.VISIBLE));
        // On success the field is also cleared, not just the message shown.
        assertEquals("", forgot.emailAd.getText().toString());
    }

    @Test
    public void signOutEndsTheSession() throws Exception {
        String user = newUser();
        storeLogin(user, "secret-pass");
        String token = Utils.getAccessToken(context);
        Robolectric.buildActivity(Lyrix.class).setup();
        // Page 4 is the profile page, which exists only while signed in.
        ProfileActivity profile = (ProfileActivity) Lyrix.mAdapter.getItem(4);
        // The profile fills in its username asynchronously, so the test waits until it shows this
        // user before logging out.
        assertTrue(waitFor(() -> profile.usernameText != null && user.equals(profile.usernameText.getText().toString())));

        profile.logout.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !Utils.hasAccessToken(context)));
        assertEquals(View.VISIBLE, Lyrix.signInBtn.getVisibility());
        assertEquals(View.GONE, Lyrix.userIcons.getVisibility());
        assertEquals(4, Lyrix.mPager.getAdapter().getCount());
        // Also checks the server side: the old token, sent as a bearer header to /check_login,
        // must now get 401.
        okhttp3.Response check = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(BuildConfig.API_BASEURL + "/check_login").header("Authorization", "Bearer " + token).build()).execute();
        assertEquals("the token no longer works", 401, check.code());
    }
}
