/*
 * Lets a user request a password reset by email. The reset button checks the field locally, first
 * for emptiness and then with Utils.isEmailValid, and sets an error on the field for either
 * failure. Only a valid address starts SendPassRequest, which posts it as userEmail to
 * "/forgot_pwd" behind a non-cancelable progress dialog. The reply's result string decides the
 * outcome: "success" clears the field and shows the success message, and "no_email" marks the
 * field. Both back controls just finish the activity.
 */
package com.bravedex.lyrix;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassActivity extends AppLyrixActivity {
    EditText emailAd;
    ImageButton btnBack;
    TextView backLogin;
    View successMsg;
    View resetPwd;
    ImageView logoLyrix;
    View headerTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Lollipop and later the bars become see-through and the layout extends beneath them;
        // older versions keep the default bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(android.R.color.transparent));
            getWindow().setStatusBarColor(getResources().getColor(R.color.actionBarColorTrans));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.forgot_password);
        emailAd = findViewById(R.id.emailF);
        btnBack = findViewById(R.id.btnBack);
        backLogin = findViewById(R.id.backLoginBtn);
        successMsg = findViewById(R.id.successMsg);
        resetPwd = findViewById(R.id.resetBtn);
        logoLyrix = findViewById(R.id.logoLyrix);
        headerTitle = findViewById(R.id.headerTitle);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        backLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }

        });
        resetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the last error and hides any earlier success message before each new
                // attempt.
                emailAd.setError(null);
                successMsg.setVisibility(View.INVISIBLE);
                if (emailAd.length() > 0) {
                    if (Utils.isEmailValid(emailAd.getText().toString())) {
                        new SendPassRequest().execute("/forgot_pwd");
                    } else {
                        emailAd.setError(getString(R.string.emailNotValid));
                    }
                } else {
                    emailAd.setError(getString(R.string.emailEmpty));

                }
            }
        });

        // logo style
        if (Lyrix.firebaseRemoteConfig != null) {
            String style = Lyrix.firebaseRemoteConfig.getString(Lyrix.APP_LOGO_STYLE);
            Utils.setLogoStyle(logoLyrix, style);
        }

        // animations
        btnBack.setVisibility(View.INVISIBLE);
        headerTitle.setVisibility(View.INVISIBLE);
        logoLyrix.setVisibility(View.INVISIBLE);
        resetPwd.setVisibility(View.INVISIBLE);
        // iconsBarAnimation is one object held by Utils, so the fill and duration set here stay on
        // it for any other view that uses it.
        AlphaAnimation iconsBarAnimation = Utils.iconsBarAnimation;
        iconsBarAnimation.setFillBefore(true);
        iconsBarAnimation.setDuration(400);
        btnBack.startAnimation(Utils.logoBarAnimation);
        headerTitle.startAnimation(Utils.logoBarAnimation);
        logoLyrix.startAnimation(iconsBarAnimation);
        emailAd.startAnimation(iconsBarAnimation);
        resetPwd.startAnimation(iconsBarAnimation);


    }

    private class SendPassRequest extends JSONRequest {

        ProgressDialog progress;
        String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(ForgotPassActivity.this);
            progress.setMessage(getString(R.string.loading));
            // Not cancelable, so the user cannot dismiss it and resend while a request is running;
            // onPostExecute dismisses it.
            progress.setCancelable(false);
            progress.show();
            // Set before the request runs so the method and the form field are in place; the email
            // is read here on the main thread.
            this.method = JSONRequest.Method.POST;
            addToForm("userEmail", emailAd.getText().toString());
        }

        @Override
        public void raiseError(String msg) {
            // Marking FAILED keeps onPostExecute from reading result, which stays null when no
            // JSON was handled.
            status = JSONRequest.Status.FAILED;
            Utils.showMessage(ForgotPassActivity.this, msg, true, Utils.LyrixToast.ERROR);

        }

        @Override
        public void doWithJSON(JSONObject jsonObject) throws JSONException {
            // getString throws JSONException when the reply has no result field.
            result = jsonObject.getString("result");

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progress.dismiss();
            // result is read only on SUCCESS; any value other than the two handled ones leaves the
            // screen unchanged.
            if (status == JSONRequest.Status.SUCCESS)
                if (result.equals("success")) {
                    Analytics.logEvent(getApplicationContext(), Analytics.Event.forgot_password);
                    emailAd.setText("");
                    successMsg.setVisibility(View.VISIBLE);
                } else if (result.equals("no_email")) {
                    emailAd.setError(getString(R.string.passNoUser));
                }

        }

    }

}
