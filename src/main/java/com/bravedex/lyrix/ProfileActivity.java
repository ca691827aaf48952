/*
 * Shows the signed-in user's profile tab and runs every profile action as a server request.
 * GetInfo fetches the user info and fills in the name, counts, email banner, badges and photo. The
 * other inner requests change the password, send a verification email, remove or set the photo,
 * and log out; each shows an error toast from raiseError, which marks it FAILED, and checks status
 * in onPostExecute. A new photo goes from the gallery (EasyImage) through onActivityResult to a
 * Cloudinary upload, then to AddProfilePicture with the hosted URL, then to a GetInfo refresh.
 * Tooltip visibility is shared through two flags and two CountDownTimers.
 */
package com.bravedex.lyrix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cloudinary.android.MediaManager;
import com.cloudinary.android.callback.ErrorInfo;
import com.cloudinary.android.callback.UploadCallback;
import com.cloudinary.android.policy.UploadPolicy;
import com.cloudinary.android.preprocess.BitmapEncoder;
import com.cloudinary.android.preprocess.ImagePreprocessChain;
import com.cloudinary.android.preprocess.Limit;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * A Fragment, despite its name, so it is hosted by a pager rather than launched as an activity.
 */
public class ProfileActivity extends Fragment {

    View rootView;

    // For change password view
    View changePassword, changePasswordLayout, emailBannerBtn;
    Button cancelPassBtn;
    EditText sOldPass, sNewPass, sNewPassConfirm;
    Button submitPassBtn;

    /**
     * Public and static so other classes can raise these; onResume reads them and resets them to
     * false.
     */
    public static boolean hasLoggedIn = false;
    public static boolean hasSubmittedLyrics = false;

    AlertDialog dialogLogOut;

    /**
     * When true as the view is created, onCreateView fetches the user info once and clears it.
     */
    boolean atStartExec;

    /**
     * These mirror whether the badge tooltip and the picture tooltip are showing, so the toggle
     * methods and the timers' onFinish stay in step.
     */
    boolean isTooltipVis, isImgTooltipVis;

    SwipeRefreshLayout swipeRefreshLayout;
    TextView tooltip, usernameText, lyricsAdded, fullNameText, emailText, lyricsViewed, followers;
    BadgeView verifiedB, scoreB;
    ImageView profilePic, imgDeleteIcon;
    ImageLoader imgLoader;
    View logout, imgEditBtn, imgDeleteBtn;

    View picOverlay, imgTooltip;
    ProgressX picProgress;
    ImageButton editImgBtn;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // super receives true whatever the argument is; the fetch below depends only on the
        // visibility and page checks.
        super.setUserVisibleHint(true);
        // Page 4 of the pager is the profile
        if (this.isVisible() && (Lyrix.mPager.getCurrentItem()) == 4) {
            final GetInfo getInfo = new GetInfo();
            getInfo.execute("/get/user_info");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This flag is only cleared here; nothing else in onResume depends on it.
        if (hasLoggedIn) {
            hasLoggedIn = false;
        }
        // Both flags are cleared before the dialog is built, so the success message appears once
        // and not again on the next resume; being non-cancelable, it closes only through OK.
        if (hasSubmittedLyrics) {
            hasSubmittedLyrics = false;
            MyLyricsActivity.lyricsSubmitted = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.lyricsSuccessTitle));
            builder.setMessage(getString(R.string.lyricsSuccessMsg));
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery is opened from imgEditBtn with this fragment as the target, so its result
        // arrives here and EasyImage turns it into a picked file.
        EasyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback(){
            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                // With no file there is no upload, and the progress overlay is never shown.
                if (imageFile != null) {
                    // This hides the edit button, so no second pick can start while the upload
                    // runs.
                    showPictureProgress();
                    String filePath = imageFile.getAbsolutePath();
                    Lyrix.uploadType = "user_pic";
                    // The public_id is built from the user ID, so every upload for a user goes to
                    // the same path. Before sending, the image is limited to 500 by 500 and
                    // re-encoded as JPEG at quality 100. Retries follow the exponential backoff
                    // policy, starting from 120000 ms.
                    MediaManager.get().upload(filePath)
                            .option("public_id", "lyrix/user/"+Utils.getUserID(getContext()))
                            .preprocess(new ImagePreprocessChain()
                                    .addStep(new Limit(500, 500))
                                    .saveWith(new BitmapEncoder(BitmapEncoder.Format.JPEG, 100)))
                            .callback(new UploadCallback() {
                                @Override
                                public void onStart(String requestId) {}
                                @Override
                                public void onProgress(String requestId, long bytes, long totalBytes) {}
                                @Override
                                public void onSuccess(String requestId, Map resultData) {
                                    if(resultData != null) {
                                        // The HTTPS URL from the upload result is what
                                        // AddProfilePicture posts to the server; its onPostExecute
                                        // hides the progress overlay.
                                        String pic_url = (String) resultData.get("secure_url");
                                        new AddProfilePicture(pic_url).execute("/update/profile_pic");
                                    }
                                }
                                @Override
                                public void onError(String requestId, ErrorInfo error) {
                                    // Passing true brings the edit button back, so the user can
                                    // try again.
                                    hidePictureProgress(true);
                                    Utils.showMessage(getActivity(), "Failed to update your profile picture, please try later.",
                                            true, Utils.LyrixToast.ERROR);
                                }
                                @Override
                                public void onReschedule(String requestId, ErrorInfo error) {}
                            })
                            .policy(new UploadPolicy.Builder().backoffCriteria(120000L, UploadPolicy.BackoffPolicy.EXPONENTIAL).build())
                            .dispatch(getContext());
                }
            }
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {}
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {


        // Binds every view once per view creation and wires the listeners. The change-password
        // listener is attached later, by GetInfo, after a successful load.
        rootView = inflater.inflate(R.layout.profile, container, false);



        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshProfile);


        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.lyrixPink));
        // The pull-to-refresh spinner is switched on and off by GetInfo's onPreExecute and
        // onPostExecute, not here.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                GetInfo getInfo = new GetInfo();
                getInfo.execute("/get/user_info");
            }
        });

        usernameText = (TextView) rootView.findViewById(R.id.usernameP);

        fullNameText = (TextView) rootView.findViewById(R.id.profileFullName);

        emailText = (TextView) rootView.findViewById(R.id.profileEmail);

        lyricsAdded = (TextView) rootView.findViewById(R.id.lyricsAdded);

        lyricsViewed = (TextView) rootView.findViewById(R.id.lyricsViews);

        followers = (TextView) rootView.findViewById(R.id.followers);

        verifiedB = (BadgeView) rootView.findViewById(R.id.verifiedBadge);

        scoreB = (BadgeView) rootView.findViewById(R.id.scoreBadge);

        tooltip = (TextView) rootView.findViewById(R.id.badgeTooltip);

        profilePic = (ImageView) rootView.findViewById(R.id.profilePic);
        imgLoader = ImageLoader.getInstance();

        logout = rootView.findViewById(R.id.logOut);

        cancelPassBtn = (Button) rootView.findViewById(R.id.cancelPassword);

        changePassword = rootView.findViewById(R.id.changePassword);
        changePasswordLayout = rootView.findViewById(R.id.changePasswordLayout);
        sOldPass = (EditText) rootView.findViewById(R.id.sOldPassword);
        sNewPass = (EditText) rootView.findViewById(R.id.sNewPassword);
        // The edit button over the photo stays hidden until GetInfo's image listener reports that
        // the photo has loaded.
        editImgBtn = rootView.findViewById(R.id.editPhotoBtn);
        sNewPassConfirm = (EditText) rootView.findViewById(R.id.sNewPasswordConfirm);
        submitPassBtn = (Button) rootView.findViewById(R.id.submitPassBtn);
        emailBannerBtn = rootView.findViewById(R.id.verifyEmailBtn);
        emailBannerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getActivity(), Analytics.Event.request_email_verification);
                new SendVerificationEmail().execute("/get/verify_email");
            }
        });

        // The profile picture tooltip with its edit and delete buttons
        imgTooltip = rootView.findViewById(R.id.imgTooltip);
        imgEditBtn = rootView.findViewById(R.id.changeImgBtn);
        imgDeleteBtn = rootView.findViewById(R.id.deleteImgBtn);
        imgDeleteIcon = rootView.findViewById(R.id.deleteImgIcon);

        picProgress = rootView.findViewById(R.id.profilePicProgress);
        picOverlay = rootView.findViewById(R.id.profileOverlay);

        // Tapping the photo's edit button only reveals the tooltip; the gallery and the delete
        // request start from the tooltip's own buttons.
        editImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleImgTooltip();
            }
        });

        cancelPassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the form; any typed passwords and field errors stay in place for the
                // next opening.
                changePasswordLayout.setVisibility(View.GONE);
            }
        });

        /* When user click on Verification badge */
        verifiedB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTooltip("Verified User");

                Bundle params = new Bundle();
                params.putString(Analytics.Parameter.name.name(), "Verified");
                Analytics.logEvent(getContext(), Analytics.Event.user_badge_click, params);
            }
        });

        // Whether this button is clickable is set by GetInfo from has_cust_profile_pic, so removal
        // is offered only when a custom picture exists.
        imgDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getContext(), Analytics.Event.user_remove_photo);
                DeleteProfilePicture delete = new DeleteProfilePicture();
                delete.execute("/remove/profile_pic");
            }
        });

        imgEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getContext(), Analytics.Event.user_edit_photo);
                // The request code 7458 goes to EasyImage along with this fragment, so the picked
                // image comes back through onActivityResult above.
                EasyImage.openGallery(ProfileActivity.this, 7458);
            }
        });

        /* When the user click on Log out */
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is kept in dialogLogOut because both button listeners dismiss it
                // through that field. Yes starts the LogOut request.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.logOutConfirmation));
                builder.setPositiveButton(R.string.logOutYes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Analytics.logEvent(getContext(), Analytics.Event.log_out);
                                dialogLogOut.dismiss();
                                LogOut logout = new LogOut();
                                logout.execute("/logout");
                            }
                        });
                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialogLogOut.dismiss();
                            }
                        });

                dialogLogOut = builder.create();
                dialogLogOut.show();
            }
        });

        /* If no info */
        if (atStartExec) {
            GetInfo getInfo = new GetInfo();
            getInfo.execute("/get/user_info");
            atStartExec = false;
        }

        return rootView;
    }

    /**
     * Shows the spinner and dim overlay on the photo and hides the edit button for the whole time
     * of an upload.
     */
    private void showPictureProgress() {
        picProgress.showAndStartProgress();
        picOverlay.setVisibility(View.VISIBLE);
        editImgBtn.setVisibility(View.GONE);
    }

    /**
     * AddProfilePicture passes false on success, so the edit button stays hidden until GetInfo's
     * image listener sees the new photo load. The upload error path and a failed server update
     * pass true.
     */
    private void hidePictureProgress(boolean showEditButton) {
        picProgress.dismissProgress();
        picOverlay.setVisibility(View.GONE);
        if(showEditButton) {
            editImgBtn.setVisibility(View.VISIBLE);
        }
    }

    // The timer used to show the badge tool tip
    CountDownTimer timerTooltip = new CountDownTimer(2200L, 800L) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            isTooltipVis = false;
            tooltip.setVisibility(View.GONE);
        }
    };
    // The timer used to show the image tool tip
    CountDownTimer timerImgTooltip = new CountDownTimer(3000L, 1000L) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            isImgTooltipVis = false;
            imgTooltip.setVisibility(View.GONE);
        }
    };


    /**
     * Only ever shows the tooltip. A tap while it is already visible is ignored and does not
     * restart the timer. The tooltip is hidden by the timer or by DeleteProfilePicture.
     */
    public void toggleImgTooltip() {
        if (!isImgTooltipVis) {
            imgTooltip.setVisibility(View.VISIBLE);
            isImgTooltipVis = true;
            timerImgTooltip.start();
        }
    }
    
    
    /**
     * If a tooltip is already showing, it is hidden, its timer is cancelled and the flag is
     * cleared, so the recursive call always takes the else branch. That call sets the new text and
     * restarts the full 2200 ms. For example, tapping the score badge 1 s after the verified badge
     * swaps the text and hides it 2.2 s after the second tap.
     */
    public void toggleTooltip(String desc){
        if (isTooltipVis) {
            tooltip.setVisibility(View.GONE);
            isTooltipVis = false;
            timerTooltip.cancel();
            toggleTooltip(desc);
        } else {
            tooltip.setText(desc);
            tooltip.setVisibility(View.VISIBLE);
            isTooltipVis = true;
            timerTooltip.start();
        }
    }

    /**
     * Public entry point that starts the same user-info fetch used by refresh and page visibility.
     */
    public void execInfo() {
        GetInfo getInfo = new GetInfo();
        getInfo.execute("/get/user_info");
    }

    /**
     * Both passwords are read in the constructor, so the request carries the field text at the
     * moment the submit handler creates it, which is only after validation passes.
     */
    private class ChangePass extends JSONRequest {
        ProgressDialog progressDialog;
        AlertDialog passSuccess;

        public ChangePass() {
            super(getActivity());
            method = Method.POST;
            addToForm("oldPassword", sOldPass.getText().toString());
            addToForm("newPassword", sNewPass.getText().toString());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void doWithJSON(JSONObject responseObj) throws JSONException {

        }

        @Override
        public void raiseError(String errorMessage) {
            // Setting FAILED makes onPostExecute skip the success dialog after the loading dialog
            // closes.
            status = Status.FAILED;
            Utils.showMessage(getActivity(), errorMessage, true, Utils.LyrixToast.ERROR);
        }

        @Override
        protected void onPostExecute(Void response) {
            super.onPostExecute(response);
            progressDialog.dismiss();
            // The confirmation is non-cancelable. Its OK button closes the form and calls
            // Lyrix.processLogOut, so a changed password is always followed by that logout step.
            if(status == Status.SUCCESS) {
                Analytics.logEvent(getContext(), Analytics.Event.change_password);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.passwordChangeSuccess));
                builder.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                passSuccess.dismiss();
                                changePasswordLayout.setVisibility(View.GONE);

                                Lyrix.processLogOut(getActivity(), true);
                            }
                        });
                passSuccess = builder.create();
                passSuccess.show();
            }
        }
    }

    // Get the data that is displayed on the profile tab
    public class GetInfo extends JSONRequest {

        String _id, _email, _verified, _username, _points, _lyrics_added, _lyrics_viewed;
        String _followers, _profile_link;
        JSONObject _score_layout;
        boolean _hasCustImg, _isEmailVerified;

        public GetInfo() {
            // The application context is used here, unlike the other requests, which pass the
            // activity.
            super(getActivity().getApplicationContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        public void raiseError(String errorMessage) {
            status = Status.FAILED;
            Utils.showMessage(getActivity(), errorMessage, true, Utils.LyrixToast.ERROR);
        }

        @Override
        public void doWithJSON(JSONObject responseObj) throws JSONException {
            // JSONObject.getString throws JSONException if any of these keys is missing, so all of
            // them must be present in the response.
            _id = responseObj.getString("id");
            _username = responseObj.getString("username");
            _email = responseObj.getString("email");
            _points = responseObj.getString("score");
            _lyrics_added = responseObj.getString("lyrics_added");
            _lyrics_viewed = responseObj.getString("lyrics_views");
            _followers = responseObj.getString("followers");
            _profile_link = responseObj.getString("profile_pic");
            _verified = responseObj.getString("verified");
            _score_layout = responseObj.getJSONObject("score_layout");
            // The two flags count as true only when the string is exactly "1"; any other value,
            // such as "0" or "true", counts as false.
            _hasCustImg = responseObj.getString("has_cust_profile_pic").equals("1");
            _isEmailVerified = responseObj.getString("email_verified").equals("1");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The spinner is stopped whatever the outcome, so a failed load does not leave the
            // refresh indicator spinning.
            swipeRefreshLayout.setRefreshing(false);
            if(status == Status.SUCCESS) {
                usernameText.setText(_username);
                lyricsAdded.setText(_lyrics_added);
                lyricsViewed.setText(_lyrics_viewed);
                emailText.setText(_email);
                followers.setText(_followers);
                // Without a custom picture there is nothing to remove, so the delete button is
                // disabled and its icon swapped to the greyed variant.
                if(_hasCustImg) {
                    imgDeleteBtn.setClickable(true);
                    imgDeleteIcon.setImageResource(R.drawable.image_tooltip_delete);
                } else {
                    imgDeleteBtn.setClickable(false);
                    imgDeleteIcon.setImageResource(R.drawable.image_tooltip_delete_disabled);
                }

                if (_isEmailVerified) {
                    emailBannerBtn.setVisibility(View.GONE);
                } else {
                    emailBannerBtn.setVisibility(View.VISIBLE);
                }

                // The verified badge is shown only when the verified field is exactly "1".
                if(_verified.equals("1"))
                    verifiedB.setVisibility(View.VISIBLE);
                else
                    verifiedB.setVisibility(View.GONE);

                // Only onLoadingComplete reveals the edit button. If the image fails or is
                // cancelled, the button stays hidden, including after an upload, when
                // hidePictureProgress(false) left it hidden.
                imgLoader.displayImage(_profile_link, profilePic, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        editImgBtn.setVisibility(View.VISIBLE); //If image loads
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });

                // The listener is set again on every successful load and replaces the previous
                // one. The password form can be opened only after the info has loaded at least
                // once.
                changePassword.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!changePasswordLayout.isShown()) {
                            changePasswordLayout.setVisibility(View.VISIBLE);


                            // Checks run in order and stop at the first failure. The old password
                            // must not be empty, and the new one must have more than 5 characters,
                            // so at least 6: "abc12" fails with the minimum-length error. The
                            // confirmation must not be empty and must match the new password
                            // exactly.
                            submitPassBtn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (!(sOldPass.length() > 0)) {
                                        sOldPass.setError(getString(R.string.fieldRequired));
                                    } else {
                                        if (sNewPass.length() > 5) {
                                            if (sNewPassConfirm.length() > 0) {
                                                if (!sNewPass.getText().toString().equals(sNewPassConfirm.getText().toString())) {
                                                    sNewPassConfirm.setError(getString(R.string.newPasswordNotMatch));
                                                } else {
                                                    ChangePass updatePass = new ChangePass();
                                                    updatePass.execute("/update/password");
                                                }
                                            } else {
                                                sNewPassConfirm.setError(getString(R.string.fieldRequired));
                                            }
                                        } else {
                                            sNewPass.setError(getString(R.string.passwordMinCharacters));
                                        }
                                    }
                                }
                            });
                        }
                    }
                });

                // The score badge's texts, sizes and colours all come from score_layout. If any
                // key is missing, the catch hides the whole badge, even though setters called
                // earlier may already have run.
                try {
                    scoreB.setVisibility(View.VISIBLE);
                    scoreB.setForegroundText(_score_layout.getString("ft"));
                    scoreB.setBackgroundText(_score_layout.getString("bt"));
                    // The sizes arrive as strings and are parsed to float, so "12" becomes 12.0f.
                    scoreB.setForegroundSize(Float.parseFloat(_score_layout.getString("fs")));
                    scoreB.setBackgroundSize(Float.parseFloat(_score_layout.getString("bs")));
                    scoreB.setForegroundColor(_score_layout.getString("fc"));
                    scoreB.setBackgroundColor(_score_layout.getString("bc"));
                    scoreB.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The "d" text serves both as the tooltip and as the logged badge
                                // name. If it is missing, the empty catch leaves the click with no
                                // effect.
                                toggleTooltip(_score_layout.getString("d"));

                                Bundle params = new Bundle();
                                params.putString(Analytics.Parameter.name.name(),
                                        _score_layout.getString("d"));
                                Analytics.logEvent(getContext(), Analytics.Event.user_badge_click, params);
                            } catch (JSONException e) {}
                        }
                    });
                } catch (JSONException e) {
                    scoreB.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Asks the server to email verification instructions. The "result" field is read from the
     * response, but the dialog shown on success is fixed text.
     */
    public class SendVerificationEmail extends JSONRequest {

        ProgressDialog progressDialog;
        AlertDialog alertDialog;
        String result;

        public SendVerificationEmail() {
            super(getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


        @Override
        public void doWithJSON(JSONObject responseObj) throws JSONException {
            result = responseObj.getString("result");
        }

        @Override
        public void raiseError(String errorMessage) {
            status = Status.FAILED;
            Utils.showMessage(getActivity(), errorMessage, true, Utils.LyrixToast.ERROR);
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            progressDialog.dismiss();

            if (status == Status.SUCCESS) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("An email with the instructions has been sent to your email address.");
                builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The null check covers a tap that could arrive before create() has
                        // assigned alertDialog.
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    public class DeleteProfilePicture extends JSONRequest {

        public DeleteProfilePicture() {
            super(getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelling the timer and clearing the flag here keeps toggleImgTooltip in step, so
            // the next edit tap can show the tooltip again.
            timerImgTooltip.cancel();
            imgTooltip.setVisibility(View.GONE);
            isImgTooltipVis = false;
            // The HTTP method is chosen here, in onPreExecute, rather than in the constructor as
            // ChangePass does.
            method = Method.DELETE;
        }

        @Override
        public void doWithJSON(JSONObject responseObj) {
        }


        @Override
        public void raiseError(String errorMessage) {
            status = Status.FAILED;
            Utils.showMessage(getActivity(), errorMessage, true, Utils.LyrixToast.ERROR);
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if (status == Status.SUCCESS) {
                Utils.showMessage(getActivity(), getString(R.string.profilePicRemoved), false, Utils.LyrixToast.SUCCESS);
            }
            // Info is refetched whether or not the delete succeeded, so the photo and the delete
            // button's enabled state follow what the server reports.
            new GetInfo().execute("/get/user_info");
        }
    }

    private class AddProfilePicture extends JSONRequest {

        /**
         * The URL comes from the Cloudinary upload result and is sent as the img_url form field.
         */
        String imgUrl;
        boolean error;

        private AddProfilePicture (String pic_url) {
            super(getActivity());
            imgUrl = pic_url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Method and form data are set in onPreExecute, so they are in place when the request
            // runs after execute.
            method = Method.POST;
            addToForm("img_url", imgUrl);
        }

        @Override
        public void doWithJSON(JSONObject responseObj) throws JSONException {}


        @Override
        public void raiseError(String errorMessage) {
            status = Status.FAILED;
            Utils.showMessage(getActivity(), errorMessage, true, Utils.LyrixToast.ERROR);
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if (status == Status.SUCCESS) {
                // On success, the placeholder image is shown while GetInfo reloads, and the new
                // photo appears once its image load completes. On failure, the edit button is
                // restored so the user can retry.
                hidePictureProgress(false);
                Utils.showMessage(getActivity(), "Profile picture changed successfully", false, Utils.LyrixToast.SUCCESS);
                profilePic.setImageResource(R.drawable.ic_user_default);
                new GetInfo().execute("/get/user_info");
            } else {
                hidePictureProgress(true);
            }
        }
    }

    private class LogOut extends JSONRequest {

        ProgressDialog progress;

        private LogOut() {
            super(getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A non-cancelable loading dialog blocks the screen until the logout request finishes.
            progress = new ProgressDialog(getActivity());
            progress.setMessage(getString(R.string.loading));
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        public void doWithJSON(JSONObject responseObj) throws JSONException {

        }

        @Override
        public void raiseError(String errorMessage) {
            status = Status.FAILED;
            Utils.showMessage(getActivity(), errorMessage, true, Utils.LyrixToast.ERROR);
        }

        @Override
        protected void onPostExecute(Void response) {
            super.onPostExecute(response);

            progress.dismiss();

            // Only a successful server logout triggers Lyrix.processLogOut; on failure, the dialog
            // closes and raiseError has already shown the error.
            if(status == Status.SUCCESS) {
                Lyrix.processLogOut(getActivity(), true);
            }
        }
    }
}
