/*
 * Checks that the sign-up, sign-in and forgot-password screens validate fields one at a time on
 * submit: each press puts an error on the first failing field, the test fixes that field and
 * presses again. The final assertion that no dialog was shown stands for no request having been
 * sent.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FieldChecksTest extends LyrixTestBase {
    private void assertError(View submit, TextView field, int message) {
        submit.performClick();
        // String.valueOf turns a missing error into the text null, so the comparison fails with a
        // message instead of throwing.
        assertEquals(context.getString(message), String.valueOf(field.getError()));
    }

    @Test
    public void signUpChecksEachFieldInTurn() {
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        assertError(a.submit, a.username, R.string.usernameMinCharacters);
        // Fixing one field moves the error on: 9lives clears the length error but fails the
        // character rule, while lives_9 passes both.
        a.username.setText("9lives");
        assertError(a.submit, a.username, R.string.usernameCharacters);
        a.username.setText("lives_9");
        assertError(a.submit, a.email, R.string.emailEmpty);
        a.email.setText("lives@");
        assertError(a.submit, a.email, R.string.emailNotValid);
        a.email.setText("lives@example.com");
        // Five characters trip the password minimum and six pass; an empty confirmation and a
        // mismatched one then give two distinct errors.
        a.password.setText("12345");
        assertError(a.submit, a.password, R.string.passwordMinCharacters);
        a.password.setText("123456");
        assertError(a.submit, a.passwordConfirm, R.string.passwordNotConfirmed);
        a.passwordConfirm.setText("123465");
        assertError(a.submit, a.passwordConfirm, R.string.passwordNoMatch);
        a.passwordConfirm.setText("123456");
        // With every text field valid, the only remaining error sits on the agreement checkbox.
        assertError(a.submit, a.checkAgree, R.string.agreeTermsError);
        assertNull("no request sent", ShadowDialog.getLatestDialog());
    }

    @Test
    public void signInNeedsUsernameThenPassword() {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertError(a.loginBtn, a.userF, R.string.usernameEmpty);
        // The password keeps no error while the username fails, so only the first failing field is
        // marked, and fixing the username clears its own error.
        assertNull(a.passF.getError());
        a.userF.setText("mira");
        assertError(a.loginBtn, a.passF, R.string.passwordEmpty);
        assertNull(a.userF.getError());
        assertNull("no request sent", ShadowDialog.getLatestDialog());
    }

    @Test
    public void forgotPassNeedsAValidEmail() {
        ForgotPassActivity a = Robolectric.buildActivity(ForgotPassActivity.class).setup().get();
        assertError(a.resetPwd, a.emailAd, R.string.emailEmpty);
        a.emailAd.setText("mira@example");
        assertError(a.resetPwd, a.emailAd, R.string.emailNotValid);
        // Rejected addresses leave the success message invisible.
        assertEquals(View.INVISIBLE, a.successMsg.getVisibility());
        assertNull("no request sent", ShadowDialog.getLatestDialog());
    }
}
