/*
 * Exercises the profile page inside the signed-in main screen against the test API: its details
 * and score badge, password change, verification email, and picture removal and upload. profileOf
 * stores a login and starts the main activity. It then takes the profile fragment at position 4 of
 * the main pager adapter and waits until the username shows. Uploads go through a queued job
 * tagged CLD, which the test runs itself on its own thread. myInfo reads the server's record of
 * the user to check what an upload or removal saved.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends LyrixTestBase {
    /**
     * Reads the latest toast's text from its custom toastText view, or returns null when no toast
     * has been shown.
     */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toastText)).getText().toString();
    }

    /** The shown dialog with this message, if any (progress dialogs aside). */
    private static AlertDialog dialog(String message) {
        // ProgressDialog is excluded because it is itself an AlertDialog subclass, so a spinner
        // would otherwise match; a dismissed dialog or one with another message also gives null.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())) ? (AlertDialog) d : null;
    }

    /** Lyrix started signed in; its profile page once loaded. */
    private ProfileActivity profileOf(String user, String password) throws Exception {
        storeLogin(user, password);
        Robolectric.buildActivity(Lyrix.class).setup();
        // Position 4 of the main pager holds the profile page; the wait covers its asynchronous
        // load of the user's details.
        ProfileActivity p = (ProfileActivity) Lyrix.mAdapter.getItem(4);
        assertTrue(waitFor(() -> p.usernameText != null && user.equals(p.usernameText.getText().toString())));
        return p;
    }

    @Test
    public void showsDetailsAndScoreBadge() throws Exception {
        // The follower count and badge texts are read from the server, so the page is checked
        // against live values rather than fixed ones.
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
        // Tapping the badge must show a tooltip holding the badge's description.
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
        // A wrong old password must leave the session intact: only a toast explains, and the
        // access token remains.
        assertTrue(waitFor(() -> toast() != null));
        assertEquals("The current password is wrong (P1)", toast());
        assertTrue(Utils.hasAccessToken(context));

        // The new-password fields keep their text, so only the old password is corrected before
        // the second submit.
        p.sOldPass.setText("secret-pass");
        p.submitPassBtn.performClick();
        String done = context.getString(R.string.passwordChangeSuccess);
        assertTrue(waitFor(() -> dialog(done) != null));
        dialog(done).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the success dialog signs the user out, so the token is cleared and the
        // sign-in button comes back.
        assertTrue(waitFor(() -> !Utils.hasAccessToken(context)));
        assertEquals(View.VISIBLE, Lyrix.signInBtn.getVisibility());
        assertEquals(View.GONE, p.changePasswordLayout.getVisibility());
        // The server must now accept the new password for a login.
        assertTrue(post("/login", "username", user, "password", "fresh-pass-7").has("access_token"));
    }

    @Test
    public void verificationEmailIsSent() throws Exception {
        // A freshly made user is unverified, so the email banner is shown.
        ProfileActivity p = profileOf(newUser(), "secret-pass");
        assertEquals(View.VISIBLE, p.emailBannerBtn.getVisibility());
        p.emailBannerBtn.performClick();
        assertTrue(waitFor(() -> dialog("An email with the instructions has been sent to your email address.") != null));
    }

    @Test
    public void removePictureDisablesItsButton() throws Exception {
        String user = newUser();
        storeLogin(user, "secret-pass");
        // Gives the new user a custom picture directly through the API before the page loads, so
        // the delete button starts out clickable.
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
        // The button becomes unclickable only after the removal has gone through, hence the wait.
        assertTrue(waitFor(() -> !p.imgDeleteBtn.isClickable()));
    }

    /** The signed-in user's own get/user_info. */
    private JSONObject myInfo() throws Exception {
        // Posts an empty body with the stored bearer token and parses the whole response body as
        // one JSON object.
        return new JSONObject(new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(BuildConfig.API_BASEURL + "/get/user_info").header("Authorization", "Bearer " + Utils.getAccessToken(context))
                .post(okhttp3.RequestBody.create(null, new byte[0])).build()).execute().body().string());
    }

    /** The host's part: runs the pending upload job (tag CLD) on a background thread, as the phone's scheduler would. */
    private FutureTask<Job.Result> runUploadJob() {
        // Takes the first request tagged CLD; pickAndUploadPicture has already waited for one to
        // exist, since next() would throw on an empty set.
        JobRequest job = JobManager.instance().getAllJobRequestsForTag("CLD").iterator().next();
        FutureTask<Job.Result> run = new FutureTask<>(() -> {
            // Runs the request through the job library's Common helper in three steps: fetch the
            // pending request, mark it starting, then execute it. The job's result becomes the
            // future's value.
            JobProxy.Common common = new JobProxy.Common(context, new JobCat("host"), job.getJobId());
            JobRequest pending = common.getPendingRequest(true, true);
            common.markStarting(pending);
            return common.executeJobRequest(pending, null);
        });
        // The upload runs off the test thread, so the test can keep polling the UI while it runs.
        new Thread(run).start();
        return run;
    }

    /** Picks a picture through the picker, as the user does, and runs its queued upload. */
    private FutureTask<Job.Result> pickAndUploadPicture(ProfileActivity p) throws Exception {
        // Tests share the job queue, so any CLD job left queued by an earlier test is cancelled
        // first.
        JobManager.instance().cancelAllForTag("CLD"); // what an earlier test left queued
        // An 800x600 PNG written to the cache directory is the file the picker hands back.
        File png = new File(context.getCacheDir(), "holiday.png");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", png);
        p.editImgBtn.performClick();
        p.imgEditBtn.performClick();
        Activity a = p.getActivity();
        // Answers the activity the page started for a result with the PNG's file URI, as if the
        // user had chosen it.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        // The overlay spinner must appear as soon as the picked result is handled.
        assertEquals(View.VISIBLE, p.picOverlay.getVisibility());
        assertTrue(waitFor(() -> !JobManager.instance().getAllJobRequestsForTag("CLD").isEmpty()));
        return runUploadJob();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureThatCannotBeSavedHidesTheSpinner() throws Exception {
        ProfileActivity p = profileOf(newUser(), "secret-pass");
        FutureTask<Job.Result> job = pickAndUploadPicture(p);
        assertEquals(Job.Result.SUCCESS, job.get(30, TimeUnit.SECONDS)); // uploaded; its address is not saved yet
        // With the network cut, the work that follows the upload cannot reach the server. The
        // overlay must still go away, and the edit button must return.
        offline(() -> assertTrue(waitFor(() -> p.picOverlay.getVisibility() == View.GONE)));
        assertEquals(View.VISIBLE, p.editImgBtn.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, as the phone decodes, limits and encodes the picture
    public void changePictureUploadsItThenRemoveRevertsIt() throws Exception {
        ProfileActivity p = profileOf(newUser(), "secret-pass");
        String id = Utils.getUserID(context), defaultPic = myInfo().getString("profile_pic");
        FutureTask<Job.Result> job = pickAndUploadPicture(p);
        // Waits for both the job and the UI, since the overlay hides only after the app's own
        // follow-up to the upload.
        assertTrue(waitFor(() -> job.isDone() && p.picOverlay.getVisibility() == View.GONE));
        assertEquals(Job.Result.SUCCESS, job.get());
        assertEquals("Profile picture changed successfully", toast());
        JSONObject info = myInfo();
        String url = info.getString("profile_pic");
        assertEquals("1", info.getString("has_cust_profile_pic"));
        // The stored URL must sit under the upload host given by the lyrix.upload system property
        // and contain the user's id.
        assertTrue(url, url.startsWith(System.getProperty("lyrix.upload") + "/") && url.contains("/lyrix/user/" + id + "."));
        BufferedImage stored = ImageIO.read(new URL(url));
        // 800x600 is stored as 500x375: scaling by 500/800 turns the height of 600 into 375, so
        // the aspect ratio is kept.
        assertEquals(500, stored.getWidth());
        assertEquals(375, stored.getHeight());
        // Done means the new image is in the loader's memory cache, the controls are back and the
        // picture view no longer shows the default drawable.
        assertTrue(waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty()
                && p.editImgBtn.getVisibility() == View.VISIBLE && p.imgDeleteBtn.isClickable()
                && shadowOf(p.profilePic.getDrawable()).getCreatedFromResId() != R.drawable.ic_user_default));

        p.editImgBtn.performClick();
        p.imgDeleteBtn.performClick();
        assertTrue(waitFor(() -> !p.imgDeleteBtn.isClickable()));
        // Removal must restore the default picture, which was recorded before the upload.
        assertEquals("0", myInfo().getString("has_cust_profile_pic"));
        assertEquals(defaultPic, myInfo().getString("profile_pic"));
    }
}
