package com.bravedex.lyrix;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Application entry point: it reads the install time and applies the saved night mode before any
 * activity starts.
 */
public class LyrixApp extends Application {
    public static long firstInstallTime;

    @Override
    public void onCreate() {
        super.onCreate();
        String darkMode = Utils.getPrefs(getApplicationContext()).getString("dark_mode", "off");
        try {
            firstInstallTime = getApplicationContext().getPackageManager()
                    .getPackageInfo(getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only "on" and "system" change the mode; "off" or any other value keeps the AppCompat
        // default.
        switch (darkMode) {
            case "on":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case "system":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }
}
