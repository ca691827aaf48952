package com.bravedex.lyrix;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: finish() fades out, defaultFinish() is the plain finish.
 */
public class AppLyrixActivity extends AppCompatActivity {

    @Override
    public void finish() {
        super.finish();
        // The fade is set after super.finish(); defaultFinish keeps the system's own closing
        // animation.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    public void defaultFinish() {
        super.finish();
    }
}
