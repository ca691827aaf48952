/*
 * Declares an activity's view fields (containers, cancel, checkmark and two retry buttons, a logo,
 * two text views) and one shared click listener, with no behavior.
 */
package com.bravedex.lyrix;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MusicIdActivity extends Activity {
    RelativeLayout buttonsContainer;
    LinearLayout songInfoContainer;
    Button cancelButton;
    ImageView logoMusicId;
    ImageButton checkmark;
    ImageButton retryButton, retryButtonNotFound;
    TextView textResponse, textInfo;
    View.OnClickListener listener;
}
