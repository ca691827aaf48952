/*
 * Shows the launch sign-up screen with three ways out, each of which closes this activity: open
 * SignUpActivity, open SignInActivity, or continue, which first stores the sfCon preference as
 * true. On Lollipop and later the window draws under transparent system bars. Back must be pressed
 * twice: the first press shows a toast, and a second press while that toast is still shown sets
 * Lyrix.shouldQuit and finishes.
 */
package com.bravedex.lyrix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class LyrixL extends AppLyrixActivity {
    TextView loginText;
    View continueBtn, signUpBtn;
    SharedPreferences prefs;
    Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_signup);
        toast = Toast.makeText(getApplicationContext(), R.string.exitToast, Toast.LENGTH_SHORT);
        loginText = (TextView) findViewById(R.id.loginText);
        // The layout's text is parsed as HTML, so its markup shows as styled text.
        loginText.setText(Html.fromHtml(loginText.getText().toString()));
        signUpBtn = findViewById(R.id.signUpBtn);
        continueBtn = findViewById(R.id.continueBtn);
        prefs = Utils.getPrefs(this);

        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LyrixL.this, SignUpActivity.class));
                finish();
            }
        });

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putBoolean("sfCon", true).apply();
                finish();
            }
        });

        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LyrixL.this, SignInActivity.class));
                finish();
            }
        });

        // The layout flags let the content extend under the navigation and status bars.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(
                    getResources().getColor(android.R.color.transparent));
            getWindow()
                    .setStatusBarColor(
                            getResources().getColor(R.color.actionBarColorTrans));
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }


    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The toast stays on screen only for its short duration after the first press, so
                // only a quick second press quits.
                if (toast.getView().isShown()) {
                    Lyrix.shouldQuit = true;
                    finish();
                    toast.cancel();
                } else {
                    toast.show();
                }
                break;
        }

        // Returning true for every key, not only back, marks each key-up as handled.
        return true;
    }
}
