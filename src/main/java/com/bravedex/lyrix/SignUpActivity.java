/*
 * Runs the account sign-up screen: it checks the form, then posts it to "/register" through
 * SendRegister and, when the reply names no clash, hands the username and password to
 * SignInActivity's static fields and closes. RequestActivation posts the same fields plus a random
 * number and a millisecond timestamp. On a reply that is not an error, it swaps the form for an
 * activation step. That step rebuilds a six-digit code from the static rand1 and timestamp and the
 * current username, and calls SendRegister only when the typed code matches.
 */
package com.bravedex.lyrix;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends AppLyrixActivity
{
	LinearLayout mainView;
	ImageView logoLyrix;
	ImageButton back;
	EditText username, email, password, passwordConfirm;
	CheckBox checkAgree;
	TextView signUpText;
	View registerStepOne, registerStepTwo, submit;
	ScrollView pageContent;

	/**
	 * Written in RequestActivation's onPreExecute and read later by the activation click handler,
	 * so both must refer to the same request.
	 */
	static int rand1;
	static String timestamp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sign_up);

		// Below Lollipop the window keeps its default bars and the padding view stays as laid out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			findViewById(R.id.paddingTrans).setVisibility(View.VISIBLE);

			getWindow().setNavigationBarColor(getResources().getColor(android.R.color.transparent));
			getWindow().setStatusBarColor(getResources().getColor(R.color.actionBarColorTrans));
			getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		}

		Utils.initAnims();

		mainView = (LinearLayout) findViewById(R.id.mainView);
		logoLyrix = (ImageView) findViewById(R.id.logoLyrix);
		
		pageContent = (ScrollView) findViewById(R.id.signUpContent);
		registerStepOne = findViewById(R.id.registerInputs);
		registerStepTwo = findViewById(R.id.registerActivation);
		signUpText = (TextView) findViewById(R.id.signUpText);
		back = (ImageButton) findViewById(R.id.btnBack2);
		submit = findViewById(R.id.registerBtn);
		username = (EditText) findViewById(R.id.sUsername);
		email = (EditText) findViewById(R.id.sEmail);
		password = (EditText) findViewById(R.id.sPassword);
		passwordConfirm = (EditText) findViewById(R.id.sPasswordConfirm);
		checkAgree = (CheckBox) findViewById(R.id.sAgree);

		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.hideSoftKeyboard(SignUpActivity.this);

				// Checks run in a fixed order and only the first failing field gets an error. The
				// username needs at least four characters, must start with a letter, underscore or
				// hyphen, and may contain only letters, digits, underscores and hyphens. The
				// password needs six or more characters and must equal the confirmation, and the
				// terms box must be checked.
				if (username.length() >= 4) {
					if (username.getText().toString().matches("^[a-zA-Z_-][a-zA-Z0-9_-]*$")) {
						if (email.length() > 0) {
							if (Utils.isEmailValid(email.getText().toString())) {
								if (password.length() > 5) {
									if (passwordConfirm.length() > 0) {
										if (passwordConfirm.getText().toString().equals(password.getText().toString())) {
											if (checkAgree.isChecked()) {
												new SendRegister().execute("/register");
											} else {
												checkAgree.setError(getString(R.string.agreeTermsError));
											}
										} else {
											passwordConfirm.setError(getString(R.string.passwordNoMatch));
										}
									} else {
										passwordConfirm.setError(getString(R.string.passwordNotConfirmed));
									}
								} else {
									password.setError(getString(R.string.passwordMinCharacters));
								}
							} else {
								email.setError(getString(R.string.emailNotValid));
							}
						} else {
							email.setError(getString(R.string.emailEmpty));
						}
					} else {
						username.setError(getString(R.string.usernameCharacters));
					}
				} else {
					username.setError(getString(R.string.usernameMinCharacters));
				}
			}
		});

		// Check for Firebase data
		if (Lyrix.firebaseRemoteConfig != null) {
			// Set logo style
			Utils.setLogoStyle(logoLyrix, Lyrix.firebaseRemoteConfig.getString(Lyrix.APP_LOGO_STYLE));
		}

		back.setVisibility(View.INVISIBLE);
		pageContent.setVisibility(View.INVISIBLE);
		logoLyrix.setVisibility(View.INVISIBLE);
		signUpText.setVisibility(View.INVISIBLE);

		back.startAnimation(Utils.iconsBarAnimation);
		logoLyrix.startAnimation(Utils.logoBarAnimation);
		signUpText.startAnimation(Utils.contentPageAnimation);

		// This is the same instance as Utils.iconsBarAnimation, so the new duration also applies
		// to the animation already started on the back button.
		AlphaAnimation iconsBarAnimation = Utils.iconsBarAnimation;
		iconsBarAnimation.setDuration(400);
		pageContent.startAnimation(iconsBarAnimation);
	}

	private class SendRegister extends JSONRequest
	{
		String result;
		ProgressDialog progress;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Prepare progress dialog
			progress = new ProgressDialog(SignUpActivity.this);
			progress.setMessage(getString(R.string.loading));
			progress.setCancelable(false);
			progress.show();

			// Params
			method = Method.POST;
			addToForm("username", username.getText().toString());
			addToForm("password", password.getText().toString());
			addToForm("email", email.getText().toString());
			addToForm("new", "");
		}

		@Override
		public void raiseError(String error)
		{
			// Marking the request FAILED makes onPostExecute skip result handling and only dismiss
			// the dialog.
			status = Status.FAILED;
			Utils.showMessage(SignUpActivity.this, error, true, Utils.LyrixToast.ERROR);
		}

		@Override
		public void doWithJSON(JSONObject json) throws JSONException
		{
			// getString throws JSONException when the reply has no "result" key.
			result = json.getString("result");
		}

		@Override
		protected void onPostExecute(Void v)
		{
			super.onPostExecute(v);

			progress.dismiss();

			if (status == Status.SUCCESS)
			{
				// Any result other than the two clash values counts as success.
				if (result.equals("username_exists"))
				{
					username.setError(getString(R.string.usernameExists));
				} else if (result.equals("email_exists"))
				{
					email.setError(getString(R.string.emailExists));
				} else {
					// Credentials are read from the fields at the time the reply arrives, not when
					// the request was sent.
					SignInActivity.hasRegistered = true;
					SignInActivity.username = username.getText().toString();
					SignInActivity.password = password.getText().toString();

					finish();
				}
			}
		}
	}

	private class RequestActivation extends JSONRequest
	{
		String result;
		ProgressDialog progress;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Prepare progress dialog
			progress = new ProgressDialog(SignUpActivity.this);
			progress.setMessage(getString(R.string.loading));
			progress.setCancelable(false);
			progress.show();

			// Params
			method = Method.POST;
			addToForm("username", username.getText().toString());
			addToForm("password", password.getText().toString());
			addToForm("email", email.getText().toString());
			// nextInt(30) gives 0 to 29, kept statically for the activation check.
			rand1 = new Random().nextInt(30);
			timestamp = Long.toString(System.currentTimeMillis());
			// The server receives the same rand and timestamp that the client later uses to
			// rebuild the code.
			addToForm("rand", Integer.toString(rand1));
			addToForm("timestamp", timestamp);
		}

		@Override
		public void raiseError(String error)
		{
			status = Status.FAILED;
			Utils.showMessage(SignUpActivity.this, error, true, Utils.LyrixToast.ERROR);
		}

		@Override
		public void doWithJSON(JSONObject json) throws JSONException
		{
			result = json.getString("result");
		}

		@Override
		protected void onPostExecute(Void v)
		{
			super.onPostExecute(v);

			progress.dismiss();

			// The "failed" result shows a general message and leaves the form on step one.
			if (status == Status.SUCCESS)
			{
				if (result.equals("username_exists"))
				{
					username.setError(getString(R.string.usernameExists));
				} else if (result.equals("email_exists"))
				{
					email.setError(getString(R.string.emailExists));
				} else if (result.equals("username_prohibited"))
				{
					username.setError(getString(R.string.usernameProhib));
				} else if (result.equals("failed"))
				{
					Utils.showMessage(SignUpActivity.this, getString(R.string.signUpFailed), true, Utils.LyrixToast.ERROR);
				} else {
					// Real sign-up has started
					Analytics.logEvent(getApplicationContext(), Analytics.Event.sign_up);

					// Workflow proceed to activation
					registerStepOne.setVisibility(View.GONE);
					// The activation layout is only wired up here, after the server accepted the
					// request.
					registerStepTwo.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.activationMsg)).setText(getString(R.string.activationMessage, email.getText().toString()));
					View activateBtn = findViewById(R.id.activateBtn);
					final EditText actEdit = (EditText) findViewById(R.id.activationInput);

					activateBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Analytics.logEvent(getApplicationContext(), Analytics.Event.sign_up_activation);

							actEdit.setError(null);

							if (actEdit.length() > 0) {
								// Expected code: timestamp digits followed by the last two digits of (lowest username char + rand1)
								String p1 = timestamp.substring(timestamp.length() - 2);
								String p2 = timestamp.substring(timestamp.length() - 4, timestamp.length() - 2);
								List<Integer> charCodes = new ArrayList<>();

								// The username is read again at click time, so editing it after
								// the request changes the expected code.
								for (int i = 0; i < username.length(); i++) {
									charCodes.add(Integer.valueOf(username.getText().toString().charAt(i)));
								}

								Collections.sort(charCodes);

								// The smallest character code of the username plus rand1 always
								// falls between 45 and 151. For "bob" the smallest code is 98, and
								// with rand1 of 7 this gives "105", trimmed below to "05". The
								// full code is then "785605".
								String p3 = Integer.toString(charCodes.get(0).intValue() + SignUpActivity.rand1);

								// Trimming a three-digit sum to its last two digits keeps p3 at
								// two characters, so the code always has six.
								if (p3.length() > 2) {
									p3 = p3.substring(p3.length() - 2);
								}

								String activationCode = p1+p2+p3;

								if (activationCode.equals(actEdit.getText().toString())) {
									// On a match the plain registration is sent, and its reply
									// closes the screen or flags a clash.
									new SendRegister().execute("/register");
								} else {
									actEdit.setError(getString(R.string.wrongActivation));
								}
							} else {
								actEdit.setError(getString(R.string.activationEmpty));
							}
						}
					});

					TextView cancelBtn = (TextView) findViewById(R.id.cancelBtn);

					cancelBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							finish();
						}
					});
				}
			}
		}
	}
}
