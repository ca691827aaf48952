package com.bravedex.lyrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends LyrixTestBase {
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toastText)).getText().toString();
    }

    /** The shown dialog with this message, if any (progress dialogs aside). */
    private static AlertDialog dialog(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())) ? (AlertDialog) d : null;
    }

    /** Lyrix started signed in; its profile page once loaded. */
    private ProfileActivity profileOf(String user, String password) throws Exception {
        storeLogin(user, password);
        Robolectric.buildActivity(Lyrix.class).setup();
        ProfileActivity p = (ProfileActivity) Lyrix.mAdapter.getItem(4);
        assertTrue(waitFor(() -> p.usernameText != null && user.equals(p.usernameText.getText().toString())));
        return p;
    }

    @Test
    public void showsDetailsAndScoreBadge() throws Exception {
        JSONObject info = post("/get/user_info/1", "id", "1"), score = info.getJSONObject("score_layout");
        ProfileActivity p = profileOf("mira", "mira-pass-1");
        assertEquals("mira@example.com", p.emailText.getText().toString());
        assertEquals("4", p.lyricsAdded.getText().toString());
        assertEquals(info.getString("followers"), p.followers.getText().toString());
        assertEquals(View.VISIBLE, p.verifiedB.getVisibility());
        assertEquals(View.GONE, p.emailBannerBtn.getVisibility());
        assertEquals(View.VISIBLE, p.scoreB.getVisibility());
        assertEquals(score.getString("ft"), p.scoreB.tFg.getText().toString());
        assertEquals(score.getString("bt"), p.scoreB.tBg.getText().toString());
        p.scoreB.performClick();
        assertEquals(View.VISIBLE, p.tooltip.getVisibility());
        assertEquals(score.getString("d"), p.tooltip.getText().toString());
    }

    @Test
    public void changePasswordNeedsTheOldOneThenLogsOut() throws Exception {
        String user = newUser();
        ProfileActivity p = profileOf(user, "secret-pass");
        p.changePassword.performClick();
        assertEquals(View.VISIBLE, p.changePasswordLayout.getVisibility());
        p.sOldPass.setText("not-my-pass");
        p.sNewPass.setText("fresh-pass-7");
        p.sNewPassConfirm.setText("fresh-pass-7");
        p.submitPassBtn.performClick();
        assertTrue(waitFor(() -> toast() != null));
        assertEquals("The current password is wrong (P1)", toast());
        assertTrue(Utils.hasAccessToken(context));

        p.sOldPass.setText("secret-pass");
        p.submitPassBtn.performClick();
        String done = context.getString(R.string.passwordChangeSuccess);
        assertTrue(waitFor(() -> dialog(done) != null));
        dialog(done).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !Utils.hasAccessToken(context)));
        assertEquals(View.VISIBLE, Lyrix.signInBtn.getVisibility());
        assertEquals(View.GONE, p.changePasswordLayout.getVisibility());
        assertTrue(post("/login", "username", user, "password", "fresh-pass-7").has("access_token"));
    }

    @Test
    public void verificationEmailIsSent() throws Exception {
        ProfileActivity p = profileOf(newUser(), "secret-pass");
        assertEquals(View.VISIBLE, p.emailBannerBtn.getVisibility());
        p.emailBannerBtn.performClick();
        assertTrue(waitFor(() -> dialog("An email with the instructions has been sent to your email address.") != null));
    }

    @Test
    public void removePictureDisablesItsButton() throws Exception {
        String user = newUser();
        storeLogin(user, "secret-pass");
        okhttp3.RequestBody form = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("img_url", BuildConfig.API_BASEURL + "/get/user_img/77").build();
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(BuildConfig.API_BASEURL + "/update/profile_pic")
                .header("Authorization", "Bearer " + Utils.getAccessToken(context)).post(form).build()).execute().close();
        ProfileActivity p = profileOf(user, "secret-pass");
        assertTrue(p.imgDeleteBtn.isClickable());

        p.editImgBtn.performClick();
        assertEquals(View.VISIBLE, p.imgTooltip.getVisibility());
        p.imgDeleteBtn.performClick();
        assertTrue(waitFor(() -> toast() != null));
        assertEquals(context.getString(R.string.profilePicRemoved), toast());
        assertEquals(View.GONE, p.imgTooltip.getVisibility());
        assertTrue(waitFor(() -> !p.imgDeleteBtn.isClickable()));
    }
}
