/*
 * Builds the settings page and ties each control to a SharedPreferences key: four switches through
 * setSwitch, the fontSize seek bar with its reset button, and the dark_mode radio group. Each
 * change is saved with apply and logged as an analytics event. The remove-ads button opens
 * RemoveAdsModal and is hidden in onResume once Lyrix.hasRemovedAds is set. When this page becomes
 * visible with Lyrix.promptRemoveAds set, setUserVisibleHint clears the flag and clicks the
 * button.
 */
package com.bravedex.lyrix;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

/**
 * Settings page of the main pager: remove ads, the preferences other screens read, the lyrics
 * font size and dark mode.
 */
public class SettingsActivity extends Fragment {
    /**
     * Null until onCreateView. setUserVisibleHint checks for null because a pager can deliver the
     * hint before the fragment's view exists.
     */
    public Button removeAdsBtn;
    SharedPreferences prefs;
    TextView fontSizeText;
    SeekBar fontSizeBar;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Lyrix's header button asks for the modal while another page is shown.
        if (isVisibleToUser && Lyrix.promptRemoveAds && removeAdsBtn != null) {
            // The flag is cleared before the click, so each prompt opens the modal once.
            Lyrix.promptRemoveAds = false;
            removeAdsBtn.performClick();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.settings, container, false);
        // Every listener below reads prefs, so it must be set before any of them is attached.
        prefs = Utils.getPrefs(getActivity());

        removeAdsBtn = (Button) view.findViewById(R.id.removeAdsBtn);
        removeAdsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getContext(), Analytics.Event.show_ads_modal);
                new RemoveAdsModal().show(getParentFragmentManager(), "remove_ads_modal");
            }
        });

        // These defaults match what the readers use: SearchActivity reads directSearch with false,
        // and SearchAsync reads toggleHistory with true.
        setSwitch(view, R.id.toggleHistory, "toggleHistory", true, Analytics.Event.settings_save_history);
        setSwitch(view, R.id.directSearch, "directSearch", false, Analytics.Event.settings_direct_search);
        setSwitch(view, R.id.songId, "songId", false, Analytics.Event.settings_song_id);
        setSwitch(view, R.id.pushToggle, "pushToggle", true, Analytics.Event.settings_push_notifications);

        // fontSize is a percentage added to 18 sp; 0 keeps the lyrics layout's own size.
        fontSizeText = (TextView) view.findViewById(R.id.fontSizeText);
        fontSizeBar = (SeekBar) view.findViewById(R.id.fontSizeBar);
        fontSizeBar.setProgress(prefs.getInt("fontSize", 0));
        // The listener is attached only below, so the preview is sized once by hand for the
        // restored value.
        showFontSize(fontSizeBar.getProgress());
        fontSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showFontSize(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is saved and logged only when the drag ends, while onProgressChanged
                // only resizes the preview, so one drag writes one value.
                prefs.edit().putInt("fontSize", seekBar.getProgress()).apply();
                Bundle b = new Bundle();
                b.putString(Analytics.Parameter.value.name(), Integer.toString(seekBar.getProgress()));
                Analytics.logEvent(getContext(), Analytics.Event.settings_font_size, b);
            }
        });
        view.findViewById(R.id.fontResetBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is written here because onStopTrackingTouch does not run for a
                // programmatic setProgress. The onProgressChanged that setProgress(0) fires still
                // resizes the preview.
                prefs.edit().putInt("fontSize", 0).apply();
                fontSizeBar.setProgress(0);
                Analytics.logEvent(getContext(), Analytics.Event.settings_font_reset);
            }
        });

        RadioGroup darkMode = (RadioGroup) view.findViewById(R.id.darkMode);
        String mode = prefs.getString("dark_mode", "off");
        // Any stored value other than on or system, including the default off, checks the Off
        // button.
        darkMode.check(mode.equals("on") ? R.id.darkModeOn : mode.equals("system") ? R.id.darkModeSystem : R.id.darkModeOff);
        // check runs before the listener is set, so showing the stored mode does not save it again
        // or change the night mode.
        darkMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.darkModeOn) {
                    setDarkMode("on", AppCompatDelegate.MODE_NIGHT_YES, Analytics.Event.dark_mode_on);
                } else if (checkedId == R.id.darkModeSystem) {
                    setDarkMode("system", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, Analytics.Event.dark_mode_default);
                } else {
                    setDarkMode("off", AppCompatDelegate.MODE_NIGHT_NO, Analytics.Event.dark_mode_off);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the button hides as soon as hasRemovedAds is true, without
        // rebuilding the page.
        removeAdsBtn.setVisibility(Lyrix.hasRemovedAds ? View.GONE : View.VISIBLE);
    }

    /**
     * Binds a switch to a boolean preference; each change is saved and logged.
     */
    private void setSwitch(View view, int id, final String key, boolean def, final Analytics.Event event) {
        // The found view is cast, so each id passed in must name a SwitchCompat in the settings
        // layout.
        SwitchCompat s = (SwitchCompat) view.findViewById(id);
        Utils.setFont(getActivity(), s);
        // The saved state is applied before the listener is attached, so it is neither saved back
        // nor logged.
        s.setChecked(prefs.getBoolean(key, def));
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean(key, isChecked).apply();
                Bundle b = new Bundle();
                b.putString(Analytics.Parameter.enabled.name(), Boolean.toString(isChecked));
                Analytics.logEvent(getContext(), event, b);
            }
        });
    }

    private void showFontSize(int percent) {
        // The preview grows linearly from 18 sp: percent 0 gives 18 sp, 50 gives 27 sp and 100
        // gives 36 sp.
        fontSizeText.setTextSize(18 + (percent * 18) / 100.0f);
    }

    /**
     * The choice is saved before setDefaultNightMode, since changing the night mode can recreate
     * running activities and a recreated page reads the saved value.
     */
    private void setDarkMode(String value, int nightMode, Analytics.Event event) {
        prefs.edit().putString("dark_mode", value).apply();
        Analytics.logEvent(getContext(), event);
        AppCompatDelegate.setDefaultNightMode(nightMode);
    }
}
