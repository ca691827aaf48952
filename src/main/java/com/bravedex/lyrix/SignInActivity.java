/*
 * Signs the user in with a username and password, checks both fields before sending, and plays
 * entrance animations on the form. GetLogin posts the credentials, shows a blocking progress
 * dialog, and reads the account fields from the reply. A suspended account gets a dialog that
 * closes the screen. Otherwise the access token is stored, login handling runs, the user id is
 * set, a sign-in event is logged and the activity finishes. When the static registration fields
 * are set, onResume logs in with them automatically and also requests a verification email.
 */
package com.bravedex.lyrix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends AppLyrixActivity {
    EditText userF, passF;
    ImageView logoLyrix;
    TextView titleText, signUpBtn;
    SharedPreferences prefs;
    View loginBtn,loginLayout,lineS;
    /**
     * Static hand-off for automatic login; onResume uses the values once and clears them.
     */
    public static boolean hasRegistered = false;
    public static String username = null, password = null;

    @Override
    protected void onResume(){
        super.onResume();
        // The flag is cleared before the request so a later resume does not log in again; the
        // credentials are nulled only after GetLogin has taken them.
        if(hasRegistered && username != null && password != null){
            hasRegistered = false;
            new GetLogin(username,password,true).execute("/login");
            username = null;
            password = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in);
        // Lay out behind transparent system bars
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(android.R.color.transparent));
            getWindow().setStatusBarColor(getResources().getColor(R.color.actionBarColorTrans));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Prepares the shared Utils animations before the fields read below use them.
        Utils.initAnims();


        ImageButton btn_back = (ImageButton) findViewById(R.id.btnBack);
        passF = (EditText) findViewById(R.id.passwordF);
        userF = (EditText) findViewById(R.id.usernameF);

        loginBtn = findViewById(R.id.loginBtn);

        loginLayout = findViewById(R.id.mainLayoutSignIn);

        logoLyrix = (ImageView) findViewById(R.id.logoLyrix);
        titleText = (TextView) findViewById(R.id.titleText);
        signUpBtn = (TextView) findViewById(R.id.signUpBtnLogin);
        // The sign-up label holds HTML markup, which is rendered here.
        signUpBtn.setText(Html.fromHtml(signUpBtn.getText().toString()));
        lineS = findViewById(R.id.lineS);

        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(),SignUpActivity.class));
            }
        });

        prefs = Utils.getPrefs(this);

        TextView forgotPassTxt = (TextView)findViewById(R.id.forgotPass);
        forgotPassTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(),ForgotPassActivity.class));
            }
        });
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Earlier errors are cleared first so that only the current problem shows.
                userF.setError(null);
                passF.setError(null);
                Utils.hideSoftKeyboard(SignInActivity.this);
                // The username is checked first, so at most one field error shows, and the
                // password is checked only when a username is present.
                if(userF.length() > 0){
                    if(passF.length() > 0){
                        new GetLogin(userF.getText().toString(),passF.getText().toString()).execute("/login");
                    }else{
                        passF.setError(getString(R.string.passwordEmpty));
                    }
                } else{
                    userF.setError(getString(R.string.usernameEmpty));
                }
            }
        });

        // The logo style comes from remote config only when the config object exists.
        if(Lyrix.firebaseRemoteConfig != null)
            Utils.setLogoStyle(logoLyrix, Lyrix.firebaseRemoteConfig.getString(Lyrix.APP_LOGO_STYLE));
        //@Apply Animations
        logoLyrix.setVisibility(View.INVISIBLE);
        btn_back.setVisibility(View.INVISIBLE);
        titleText.setVisibility(View.INVISIBLE);
        forgotPassTxt.setVisibility(View.INVISIBLE);
        loginBtn.setVisibility(View.INVISIBLE);
        lineS.setVisibility(View.INVISIBLE);
        signUpBtn.setVisibility(View.INVISIBLE);

        AlphaAnimation iconsBarAnim = Utils.iconsBarAnimation;
        // These animations are shared Utils objects, so setting duration and offset here changes
        // them for every other user too.
        iconsBarAnim.setDuration(400);

        logoLyrix.startAnimation(iconsBarAnim);
        userF.startAnimation(iconsBarAnim);
        passF.startAnimation(iconsBarAnim);
        forgotPassTxt.startAnimation(iconsBarAnim);
        loginBtn.startAnimation(iconsBarAnim);

        btn_back.startAnimation(Utils.logoBarAnimation);
        titleText.startAnimation(Utils.logoBarAnimation);

        ScaleAnimation lineSLoginAnim = Utils.lineContentAnimation;
        lineSLoginAnim.setDuration(400);
        lineSLoginAnim.setStartOffset(iconsBarAnim.getStartOffset());

        AlphaAnimation signUpLoginAnim = Utils.contentPageAnimation;
        // The sign-up link starts halfway through the line animation: with a line offset of 0 and
        // a duration of 400, its offset is 0 + 400 / 2 = 200.
        signUpLoginAnim.setStartOffset(lineSLoginAnim.getStartOffset() + lineSLoginAnim.getDuration() / 2);

        lineS.startAnimation(lineSLoginAnim);
        signUpBtn.startAnimation(signUpLoginAnim);
    }
    public class GetLogin extends JSONRequest{
        /**
         * Filled by doWithJSON and read in onPostExecute only when the status is SUCCESS.
         */
        String _id,_username,_email,_reg_date,_blocked,_accessToken;
        String username,password;
        ProgressDialog progress;
        AlertDialog blockedDialog;
        /**
         * True only on the automatic login after registration.
         */
        boolean sendConfirmationEmail = false;
        private GetLogin(String username,String password,boolean sendConfirmationEmail){
            this.username = username;
            this.password = password;
            this.sendConfirmationEmail = sendConfirmationEmail;
        }
        private GetLogin(String username,String password){
            this.username = username;
            this.password = password;
        }
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            progress = new ProgressDialog(SignInActivity.this);
            progress.setCancelable(false);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.loginInProgress));
            progress.show();
            method = Method.POST;
            addToForm("username", username);
            addToForm("password", password);
        }
        @Override
        public void raiseError(String error){
            // FAILED keeps onPostExecute from taking the success branch.
            status = Status.FAILED;
            // A login error is shown to the user as an error toast.
            Utils.showMessage(SignInActivity.this, error, true, Utils.LyrixToast.ERROR);
        }

        @Override
        public void doWithJSON(JSONObject json) throws JSONException{
            // The numeric id is turned into a string so it can be passed to setUserID.
            _id = Integer.toString(json.getInt("id"));
            _username = json.getString("username");
            _email = json.getString("email");
            _reg_date = json.getString("reg_timestamp");
            _blocked = json.getString("blocked");
            _accessToken= json.getString("access_token");
        }
        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            // Dismissed on both success and failure before the outcome is handled.
            progress.dismiss();
            if(status == Status.SUCCESS){
                // The server gives the blocked state as a string, and only "1" counts as
                // suspended.
                if(_blocked.equals("1")){
                    AlertDialog.Builder diBuilder = new AlertDialog.Builder(SignInActivity.this);
                    diBuilder.setCancelable(false);
                    diBuilder.setMessage(getString(R.string.suspendedAccount));
                    diBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With the dialog not cancellable, OK is the only way out, and it
                            // closes the sign-in screen.
                            blockedDialog.dismiss();
                            finish();
                        }
                    });
                    blockedDialog = diBuilder.create();
                    blockedDialog.show();
                } else{
                    if(sendConfirmationEmail){
                        Utils.doMiscBackground(SignInActivity.this,new Bundle(),MiscBackground.SEND_VERIFICATION_EMAIL);
                    }
                    // The token is stored before processLogin runs, so login handling can use it.
                    Utils.addAccessToken(getApplicationContext(), _accessToken);
                    Lyrix.hasLoggedIn = true;
                    Lyrix.processLogin(SignInActivity.this, false);
                    ((ProfileActivity)Lyrix.mAdapter.getFragment(4)).execInfo();
                    // An exception in this block skips setUserID, the analytics event and finish,
                    // and leaves the screen open.
                    try {
                        MessageDigest md = MessageDigest.getInstance("MD5");
                        md.update(password.getBytes());
                        byte byteData[] = md.digest();
                        StringBuffer sb = new StringBuffer();
                        for (byte aByteData : byteData) {
                            // Adding 256 gives each byte three hex digits, and dropping the first
                            // keeps two with a leading zero: byte 0x0a gives 266, which is "10a",
                            // which becomes "0a".
                            sb.append(Integer.toString((aByteData & 0xff) + 256, 16).substring(1));
                        }
                        Utils.setUserID(getApplicationContext(),_id);

                        // Log this event
                        Analytics.logEvent(getApplicationContext(), Analytics.Event.sign_in);

                        finish();
                    } catch (Exception ex) { }
                }
            }
        }
    }
}
