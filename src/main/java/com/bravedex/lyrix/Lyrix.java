/*
 * Lyrix is the app's main screen, a pager of fragments with a header for sign-in, notifications
 * and ad removal, plus the startup wiring for billing, remote config, ads, uploads and the rating
 * prompt. onCreate builds everything and publishes the views, pager, adapter, remote config and
 * preferences in static fields. Other screens talk back to it by setting static flags that
 * onResume reads and clears, and through the static processLogin, processLogOut and showAds. A
 * stored access token starts GetToken, which chains into CheckCredentials. GetPurchases syncs the
 * remove-ads purchase into stored state after each billing connection or resume.
 */
package com.bravedex.lyrix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.cloudinary.android.MediaManager;
import com.cloudinary.android.signed.Signature;
import com.cloudinary.android.signed.SignatureProvider;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.viewpagerindicator.PageIndicator;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many fields are static so that other screens can reach the header views, the pager and the flags
 * without holding this activity. They are only valid after onCreate has run.
 */
public class Lyrix extends AppLyrixActivity {

    public static ImageButton signInBtn;
    public static View notifBtn;
    public static View userIcons;
    public static ImageButton removeAdsBtn;
    public static boolean hasAddedLoginFragment = false;
    public static boolean hasShownNotifAnim = false;
    /**
     * Set elsewhere after a sign-in. onResume clears it and refreshes the notification count once.
     */
    public static boolean hasLoggedIn = false;
    public static boolean promptRemoveAds = false;
    /**
     * When set, onResume shows a session-expired message, logs out and returns to the home page,
     * then clears the flag.
     */
    public static boolean shouldPromptExpiration = false;
    public static boolean hasRemovedAds = false;
    /**
     * onResume finishes the activity while this is true. The flag is never reset here.
     */
    public static boolean shouldQuit = false;
    public static boolean shouldGetNotif = false;
    /**
     * Must be true for doIntent to act, and doIntent sets it back to false, so each notification
     * intent is handled at most once.
     */
    public static boolean shouldRunIntent;
    public static PageIndicator mIndicator;
    public static ViewPagerAdapter mAdapter;
    public static ViewPager mPager;
    public static FirebaseRemoteConfig firebaseRemoteConfig;
    /**
     * Asks onResume to jump to page 3, the settings page, on the next resume.
     */
    public static boolean isGoToSettings = false;
    public static Typeface font, fa;
    public static boolean lastAdShown = false;
    public static int adsCount = 0, percentage = 2;
    public static Activity activity;
    public static Random rand;
    public static int[] greetings = {R.string.greeting1, R.string.greeting2, R.string.greeting3, R.string.greeting4};
    static AdRequest adRequest;
    static InterstitialAd interstitial;
    static LinearLayout mainLayout;
    /**
     * These strings are Firebase Remote Config keys. onCreate registers a default for each, and
     * the rest of the code reads flags and values through them.
     */
    public static String AD_PROVIDER = "ad_provider";
    public static String APP_LOGO_STYLE = "app_logo_style";
    public static String DOWNLOAD_LABEL_ENABLED = "download_label_enabled";
    public static String SHARE_LYRICS_BTN_ENABLED = "share_lyrics_btn_enabled";
    public static String INTERSTITIAL_RAND_VAL = "interstitial_rand_val";
    public static String INTERSTITIAL_IS_RAND = "interstitial_is_rand";
    public static String INTERSTITIAL_DAY_1_RAND_VAL = "interstitial_day_1_rand_val";
    public static String INTERSTITIAL_IS_DAY_1_RAND = "interstitial_is_day_1_rand";
    public static String INTERSTITIAL_ENABLED = "interstitial_enabled";
    public static String BANNER_LYRICS_ENABLED = "banner_lyrics_enabled";
    public static String BANNER_PROFILE_ENABLED = "banner_profile_enabled";
    public static String BANNER_RESULTS_ENABLED = "banner_results_enabled";
    public static String BANNER_HOME_ENABLED = "banner_home_enabled";
    /**
     * Request code passed with the storage permission request.
     */
    private static final int REQUEST = 112;
    static SharedPreferences prefs;
    /**
     * Read by the Cloudinary signature provider each time it signs an upload, so it has to be set
     * before that upload starts.
     */
    public static String uploadType = "";
    public BillingClient billingClient;
    FragmentManager fm;
    DBHelper mDb;
    TextView notifCount;
    ImageView notifIcon;
    ImageButton myLyrixBtn;
    Toast toast;

    /**
     * When the activity resumes
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Index 3 is the settings page, as the remove-ads handler confirms by checking
        // getFragment(3) for a SettingsActivity.
        if (isGoToSettings) {
            isGoToSettings = false;
            if (mPager != null) {
                mPager.setCurrentItem(3);
            }
        }

        if (hasLoggedIn) {
            hasLoggedIn = false;
            new GetNotifCount().execute("/get/notif_count");
        }

        // Purchases are only queried once the billing connection from onCreate is ready. Before
        // that, only the stored remove-ads state is refreshed.
        if (billingClient != null && billingClient.isReady()) {
            Utils.checkIfRemoveAds(getApplicationContext());
            new GetPurchases(billingClient, getApplicationContext()).execute();
        }

        if (firebaseRemoteConfig != null) {
            // Fetches in the background; values activated by an earlier fetch are already
            // readable, so the logo style below can change on a later resume.
            firebaseRemoteConfig.fetchAndActivate();
            try {
                ImageView logoLyrix = findViewById(R.id.logoLyrix);
                Utils.setLogoStyle(logoLyrix, firebaseRemoteConfig.getString(APP_LOGO_STYLE));
            } catch (Exception e) {
            }
        }

        if (shouldPromptExpiration) {
            Utils.showMessage(this, "Your session expired, please log in.", false, Utils.LyrixToast.INFO);
            // Logging out moves to page 0 and shows the sign-in button again, so the expired
            // session cannot keep the profile page open.
            processLogOut(getApplicationContext(), true);
            shouldPromptExpiration = false;
        }

        if (shouldQuit) {
            finish();
        }

        if (shouldGetNotif) {
            shouldGetNotif = false;
            new GetNotifCount().execute("/get/notif_count");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void doIntent(Intent i) {
        // The intent is only handled when the flag is set and it carries all three extras,
        // idNotif, type and link.
        if (i != null && Lyrix.shouldRunIntent) {
            Bundle b = i.getExtras();
            if (b != null && b.containsKey("idNotif") && b.containsKey("type") && b.containsKey("link")) {
                Lyrix.shouldRunIntent = false;
                String idNotif = b.getString("idNotif");
                String type = b.getString("type");
                String link = b.getString("link");

                // all_notif shows the link in a cancelable dialog with a WebView. Every other type
                // first marks the notification read, then opens a song or some other link.
                if (type.equals("all_notif")) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    WebView webView = new WebView(getApplicationContext());
                    webView.loadUrl(link);
                    dialog.setView(webView);
                    dialog.setCancelable(true);
                    dialog.create().show();
                } else {
                    Bundle args = new Bundle();
                    args.putString("idNotif", idNotif);
                    args.putBoolean("read", true);

                    // Notification with id "1" is not marked as read on the server
                    if (!idNotif.equals("1")) {
                        Utils.doMiscBackground(getApplicationContext(), args, MiscBackground.UPDATE_READ);
                    }

                    // song and song_id both open the song through Utils.GoToSong. They differ only
                    // in the origin sent to analytics: push_notif or song_id.
                    if (type.equals("song")) {
                        Bundle b2 = new Bundle();
                        b2.putString(Analytics.Parameter.origin.name(), "push_notif");
                        b2.putString(Analytics.Parameter.song_link.name(), link);
                        Analytics.logEvent(getApplicationContext(), Analytics.Event.song_open, b2);
                        new Utils.GoToSong(this, link);
                    } else if (type.equals("song_id")) {
                        Bundle b2 = new Bundle();
                        b2.putString(Analytics.Parameter.origin.name(), "song_id");
                        b2.putString(Analytics.Parameter.song_link.name(), link);
                        Analytics.logEvent(getApplicationContext(), Analytics.Event.song_open, b2);
                        new Utils.GoToSong(this, link);
                    } else {
                        Bundle b2 = new Bundle();
                        b2.putString(Analytics.Parameter.link.name(), link);
                        Analytics.logEvent(getApplicationContext(), Analytics.Event.open_link, b2);
                        // For any other type, Utils builds the intent to start from the type and
                        // the link.
                        startActivity(Utils.getNotificationIntent(this, type, link));
                    }
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        doIntent(intent);
        // Clearing the intent stops a later getIntent from returning this notification again.
        setIntent(null);
    }

    private void animateNotif() {
        if (notifIcon != null) {
            long animDuration = 200;
            // rotate1 tilts the bell to -7 degrees and back over 2 × 200 ms, pivoting at its
            // horizontal centre and top edge, so it swings like a hanging bell.
            RotateAnimation rotate1 = new RotateAnimation(0, -7,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
            rotate1.setDuration(animDuration);
            rotate1.setRepeatMode(Animation.REVERSE);
            rotate1.setRepeatCount(1);

            RotateAnimation rotate2 = new RotateAnimation(0, 7,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
            rotate2.setDuration(animDuration);
            // rotate2 starts 200 ms later and tilts to +7 degrees and back, so the whole wobble
            // runs until 600 ms.
            rotate2.setStartOffset(animDuration);
            rotate2.setRepeatMode(Animation.REVERSE);
            rotate2.setRepeatCount(1);

            // Passing true makes the set's LinearOutSlowIn interpolator apply to both rotations.
            AnimationSet set = new AnimationSet(true);
            set.setInterpolator(new LinearOutSlowInInterpolator());
            set.addAnimation(rotate2);
            set.addAnimation(rotate1);

            notifIcon.startAnimation(set);
        }
    }

    private void initializeAds() {
        adRequest = new AdRequest.Builder().build();
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Ad loading is only ever triggered by showAds. This listener shows the interstitial as
        // soon as it loads, so a successful load means it is displayed right away.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitial.show();
            }
        });
    }

    /**
     * Returns false at the first permission that is not granted. It returns true below API 23,
     * when context or permissions is null, or when none are passed.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * When the activity is created
     *
     * @param savedInstanceState=a reference to the bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (!hasPermissions(getApplicationContext(), permissions)) {
                // Only write access to external storage is requested. The result comes back to the
                // activity with request code 112.
                ActivityCompat.requestPermissions(this, permissions, REQUEST);
            }
        }

        removeAdsBtn = findViewById(R.id.removeAdsB);

        // The purchase-update listener is empty, so purchase state is only read through
        // GetPurchases.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            }
        }).build();

        // Applies the stored remove-ads state right away, before the asynchronous billing
        // connection can confirm it.
        Utils.checkIfRemoveAds(getApplicationContext());

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Purchases are only queried when setup returns OK. A failed or dropped connection
                // leaves the stored state as it is.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    GetPurchases getPurchases = new GetPurchases(billingClient, Lyrix.this.getApplicationContext());
                    getPurchases.execute();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

        activity = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setNavigationBarColor(getResources().getColor(android.R.color.transparent));
            window.setStatusBarColor(getResources().getColor(R.color.actionBarColorTrans));
            // Drawing under the status and navigation bars, with a transparent navigation bar,
            // makes the layout fill the whole screen.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        FirebaseApp.initializeApp(this);

        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3000)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // These defaults apply until fetched values are activated. With the defaults,
        // interstitials are enabled and pass a 0.85 random chance.
        Map<String, Object> defaultRemoteConfig = new HashMap<>();
        defaultRemoteConfig.put(INTERSTITIAL_RAND_VAL, 0.85);
        defaultRemoteConfig.put(INTERSTITIAL_DAY_1_RAND_VAL, 0.85);
        defaultRemoteConfig.put(INTERSTITIAL_ENABLED, true);
        defaultRemoteConfig.put(INTERSTITIAL_IS_RAND, true);
        defaultRemoteConfig.put(INTERSTITIAL_IS_DAY_1_RAND, true);
        defaultRemoteConfig.put(BANNER_LYRICS_ENABLED, true);
        defaultRemoteConfig.put(BANNER_PROFILE_ENABLED, true);
        defaultRemoteConfig.put(BANNER_RESULTS_ENABLED, true);
        defaultRemoteConfig.put(BANNER_HOME_ENABLED, true);
        defaultRemoteConfig.put(AD_PROVIDER, "default");
        defaultRemoteConfig.put(APP_LOGO_STYLE, "normal");
        defaultRemoteConfig.put(DOWNLOAD_LABEL_ENABLED, true);
        defaultRemoteConfig.put(SHARE_LYRICS_BTN_ENABLED, false);
        firebaseRemoteConfig.setDefaultsAsync(defaultRemoteConfig);

        firebaseRemoteConfig.fetchAndActivate();

        initializeAds();

        prefs = Utils.getPrefs(this);
        if (!prefs.getBoolean("has_onboarded_v2", false)) {
            startActivity(new Intent(getApplicationContext(), OnBoardingActivity.class));
            // The flag is written right after the onboarding screen is started, so it is shown
            // once even if the user leaves it early.
            prefs.edit().putBoolean("has_onboarded_v2", true).apply();
        }

        rand = new Random();

        Map config = new HashMap();
        config.put("cloud_name", "your_cloud_name");
        // The upload prefix can be overridden with the lyrix.upload system property. Without it,
        // the public Cloudinary API host is used.
        config.put("upload_prefix", System.getProperty("lyrix.upload", "https://api.cloudinary.com"));
        try {
            MediaManager.init(this, new SignatureProvider() {
                @Override
                public Signature provideSignature(Map map) {
                    Signature result = null;
                    long expiry = System.currentTimeMillis();
                    try {
                        Utils.GetUploadSignature getSignature = new Utils.GetUploadSignature(getApplicationContext(), expiry, uploadType);
                        result = (Signature) getSignature.execute("/get/upload_signature").get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return result;
                }

                @Override
                public String getName() {
                    return "Lyrix";
                }
            }, config);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With zero install days, the rating prompt only depends on reaching 10 launches. After
        // "later" it reminds at the interval of 4.
        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(10)
                .setMessage(getString(R.string.rateMessage))
                .setRemindInterval(4)
                .setShowLaterButton(true)
                .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                    @Override
                    public void onClickButton(int which) {
                        Analytics.logEvent(getApplicationContext(), Analytics.Event.app_rate);
                    }
                })
                .monitor();

        AppRate.showRateDialogIfMeetsConditions(this);

        // JSONRequest keeps these messages in static fields, so they are filled in here, before
        // the first request, from the localized resources.
        JSONRequest.connectionError = getString(R.string.connectionError);
        JSONRequest.jsonError = getString(R.string.errorText);

        font = Typeface.createFromAsset(getAssets(),
                "SERTIG.OTF");
        fa = Typeface.createFromAsset(getAssets(),
                "fontawesome-webfont.ttf");

        // Bumping this number wipes local history and favorites and deletes Lyrix.db once on the
        // next launch. A fresh install, whose stored value defaults to 0, also takes this path.
        int appV = 6;
        // Database stuff
        if (prefs.getInt("appV", 0) < appV) {
            mDb = new DBHelper(getApplicationContext());
            mDb.deleteAllHistory();
            mDb.deleteAllFavorites();
            getApplicationContext().deleteDatabase("Lyrix.db");
            prefs.edit().putInt("appV", appV).apply();
        }

        // ViewPager stuff
        fm = getSupportFragmentManager();
        mAdapter = new ViewPagerAdapter(fm);
        mainLayout = findViewById(R.id.mainLayoutFuck);

        mPager = findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // Keeping up to four pages alive on each side means no fragment is destroyed, so
        // mAdapter.getFragment can reach any page.
        mPager.setOffscreenPageLimit(4);

        mIndicator = (IconPageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);

        // A single toast is created and reused so that onKeyUp can tell whether it is still on
        // screen.
        toast = Toast.makeText(getApplicationContext(), R.string.exitToast,
                Toast.LENGTH_SHORT);

        signInBtn = findViewById(R.id.signInBtn);
        notifBtn = findViewById(R.id.notifBtn);
        userIcons = findViewById(R.id.userIcons);
        notifCount = findViewById(R.id.notifCount);
        notifIcon = findViewById(R.id.notifIcon);
        myLyrixBtn = findViewById(R.id.myLyrixBtn);

        removeAdsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString(Analytics.Parameter.origin.name(), "head");
                Analytics.logEvent(getApplicationContext(), Analytics.Event.request_remove_ads, b);

                // On the settings page, the click is passed straight to that fragment's own
                // remove-ads button. From any other page, promptRemoveAds is set and the pager
                // scrolls smoothly to page 3.
                if (mPager.getCurrentItem() == 3) {
                    if (mAdapter.getFragment(3) instanceof SettingsActivity) {
                        SettingsActivity act = (SettingsActivity) mAdapter.getFragment(3);
                        act.removeAdsBtn.performClick();
                    }
                } else {
                    promptRemoveAds = true;
                    mPager.setCurrentItem(3, true);
                }
            }
        });

        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button grows to 110% and back, 150 ms each way, around its centre. Sign-in
                // only opens when the animation ends.
                ScaleAnimation anim = new ScaleAnimation(1, 1.1f, 1, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setInterpolator(new FastOutSlowInInterpolator());
                anim.setRepeatCount(1);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setDuration(150);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        startActivity(new Intent(getApplicationContext(), SignInActivity.class));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                signInBtn.startAnimation(anim);
            }
        });

        notifBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), NotificationActivity.class));
            }
        });

        myLyrixBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), MyLyricsActivity.class));
            }
        });

        // Shows the last cached count until the server sends a fresh one. It falls back to "0",
        // which hides the badge.
        setNotifCount(prefs.getString("lsNot", "0"), false);

        // A stored token restores the logged-in layout at once, without moving the pager. The
        // token is then checked on the server through GetToken and CheckCredentials.
        if (Utils.getAccessToken(getApplicationContext()).length() > 0) {
            processLogin(getApplicationContext(), false);
            ProfileActivity p = (ProfileActivity) mAdapter.getFragment(ProfileActivity.class);
            p.atStartExec = true;
            new GetToken().execute();
        } else {
            // Without a token, any leftover token and cached notification count are cleared. The
            // LyrixL screen is shown unless the user chose to continue without an account.
            Utils.deleteAccessToken(getApplicationContext());
            prefs.edit().remove("lsNot").apply();
            if (!prefs.getBoolean(Utils.strContinue, false)) {
                startActivity(new Intent(getApplicationContext(), LyrixL.class));
            }
        }

        if (getIntent() != null) {
            doIntent(getIntent());
            setIntent(null);
        }

        // Runs the subscription in the background whenever isSub is false. Nothing here sets that
        // flag.
        if (!prefs.getBoolean("isSub", false)) {
            new SubscribeToAll().execute();
        }

        Utils.initAnims();
        if (firebaseRemoteConfig != null) {
            Utils.setLogoStyle((ImageView) findViewById(R.id.logoLyrix),
                    firebaseRemoteConfig.getString(APP_LOGO_STYLE));
        }
    }

    /**
     * prefs is set in onCreate after the remote config and the interstitial, so checking it makes
     * sure all three exist before they are used.
     */
    public static void showAds() {
        if (prefs != null) {
            // daysInstalled is 1 only when the day-1 rule is on and less than 86,400,000 ms (24
            // hours) have passed since the first install.
            int daysInstalled = (firebaseRemoteConfig.getBoolean(INTERSTITIAL_IS_DAY_1_RAND) &&
                    System.currentTimeMillis() <= LyrixApp.firstInstallTime + (24 * 60) * 60 * 1000) ? 1 : 0;
            // Passes when randomness is off, or when either of two separate random draws passes.
            // With both defaults at 0.85, the first day fails only 0.15 × 0.15 = 2.25% of the
            // time, later days 15%.
            boolean passesChance = !firebaseRemoteConfig.getBoolean(INTERSTITIAL_IS_RAND) ||
                    (daysInstalled > 0 && Math.random() <= firebaseRemoteConfig.getDouble(INTERSTITIAL_DAY_1_RAND_VAL)) ||
                    Math.random() <= firebaseRemoteConfig.getDouble(INTERSTITIAL_RAND_VAL);

            if (!hasRemovedAds && firebaseRemoteConfig.getBoolean(INTERSTITIAL_ENABLED) && passesChance) {
                adsCount++;
                // The interstitial is only requested here. The listener from initializeAds shows
                // it once it loads.
                interstitial.loadAd(adRequest);
            }
        }
    }

    /**
     * count must parse as an integer, or parseInt throws. Zero shows the empty bell and hides the
     * badge, anything else shows the filled bell and the number. With setPrefs, count is also
     * cached under lsNot.
     */
    public void setNotifCount(String count, boolean setPrefs) {
        if (Integer.parseInt(count) == 0) {
            notifIcon.setImageResource(R.drawable.ic_notif_empty);
            notifCount.setVisibility(View.GONE);
            if (setPrefs) {
                prefs.edit().putString("lsNot", count).apply();
            }
        } else {
            notifIcon.setImageResource(R.drawable.ic_notif_fill);
            notifCount.setVisibility(View.VISIBLE);
            notifCount.setText(count);
            if (setPrefs) {
                prefs.edit().putString("lsNot", count).apply();
            }
        }
    }

    /**
     * Key up listener , when the user presses "Back"
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The first Back shows the exit toast. A second Back while it is still visible finishes
        // the activity. Returning true consumes every key-up, Back or not.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Check if the toast is being shown. If it is, stop the
            // application
            if (toast.getView().isShown()) {
                finish();
                toast.cancel();
            } else {
                toast.show();
            }
        }
        return true;
    }

    /**
     * Must be paired with processLogOut. It raises the adapter's PAGE_COUNT by one, adding the
     * page at index 4, and both the adapter and the indicator are refreshed so the new page
     * appears.
     */
    public static void processLogin(Context c, boolean goToProfile) {
        hasAddedLoginFragment = true;
        mAdapter.replaceIcon(0, R.drawable.action_search);
        mAdapter.PAGE_COUNT++;
        mAdapter.notifyDataSetChanged();
        mIndicator.notifyDataSetChanged();

        if (goToProfile) {
            ProfileActivity.hasLoggedIn = true;
            // Flags the profile fragment as freshly logged in and moves to index 4, the page that
            // was just added.
            mPager.setCurrentItem(4);
        }

        signInBtn.setVisibility(View.GONE);
        userIcons.setVisibility(View.VISIBLE);

        Bundle inParams = new Bundle();
        // Starts the UPDATE_TOKEN background job with an empty bundle.
        Utils.doMiscBackground(c, inParams, MiscBackground.UPDATE_TOKEN);
    }

    @Override
    public void finish() {
        // Every finish, including the double-Back exit and the shouldQuit path, goes through the
        // base class's defaultFinish.
        super.defaultFinish();
    }

    /**
     * Clears the stored token and user ID, then lowers PAGE_COUNT by one. Calling it when the
     * login page was never added would still lower the count.
     */
    public static void processLogOut(Context c, boolean goToHome) {
        Bundle inParams = new Bundle();
        Utils.deleteAccessToken(c);
        Utils.deleteUserID(c);

        hasAddedLoginFragment = false;
        mAdapter.PAGE_COUNT--;
        mAdapter.notifyDataSetChanged();
        mIndicator.notifyDataSetChanged();

        if (goToHome) {
            mPager.setCurrentItem(0);
        }

        signInBtn.setVisibility(View.VISIBLE);
        userIcons.setVisibility(View.GONE);
    }

    // Get registration token
    private class GetToken extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // The token stays null if fetching it throws. CheckCredentials still runs, just
            // without sending a token.
            String token = null;
            try {
                token = Utils.getRegistrationToken(Lyrix.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            super.onPostExecute(token);
            CheckCredentials check = new CheckCredentials(token);
            check.execute("/check_login");
        }
    }

    /**
     * Loads the unread count from the server. Errors are ignored without a message, so the badge
     * keeps its last value.
     */
    private class GetNotifCount extends JSONRequest {
        String count;

        protected GetNotifCount() {
            super(Lyrix.this.getApplicationContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void raiseError(String error) {
            status = JSONRequest.Status.FAILED;
        }

        @Override
        public void doWithJSON(JSONObject _response) throws JSONException {
            count = _response.getString("notif_count");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (status == JSONRequest.Status.SUCCESS) {
                if (count != null) {
                    // The bell wobbles only when there is something unread. The new count is
                    // cached either way.
                    if (!count.equals("0")) {
                        animateNotif();
                    }
                    setNotifCount(count, true);
                }
            }
        }
    }

    // Checks the stored login with the server
    public class CheckCredentials extends JSONRequest {
        String _id, _email, _token, _username, _notifCount;
        AlertDialog blockedDialog;
        boolean isBlocked = false;

        private CheckCredentials(String token) {
            super(Lyrix.this.getApplicationContext());
            this._token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The token is only sent, in a POST form field, when it is non-null and non-empty.
            // Otherwise the request keeps JSONRequest's default method.
            if (_token != null && !_token.equals("")) {
                this.method = JSONRequest.Method.POST;
                addToForm("token", this._token);
            }
        }

        @Override
        public void raiseError(String error) {
            status = JSONRequest.Status.FAILED;
            Utils.showMessage(Lyrix.this, error, true, Utils.LyrixToast.ERROR);
        }

        @Override
        public void doWithJSON(JSONObject _response) throws JSONException {
            // id, email, username, notif_count and blocked are read with getString, which throws
            // JSONException when a key is missing.
            _id = _response.getString("id");
            _email = _response.getString("email");
            _username = _response.getString("username");
            _notifCount = _response.getString("notif_count");
            isBlocked = _response.getString("blocked").equals("1");

            if (_response.has("hideAds")) {
                _response.getString("hideAds").equals("1");
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (status == JSONRequest.Status.SUCCESS) {
                // A blocked account sees a dialog that cannot be cancelled and is logged out. The
                // pager stays on its current page.
                if (isBlocked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Lyrix.this);
                    builder.setCancelable(false);
                    builder.setMessage(getString(R.string.suspendedAccount));
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            blockedDialog.dismiss();
                        }
                    });
                    blockedDialog = builder.create();
                    blockedDialog.show();
                    processLogOut(getApplicationContext(), false);
                } else {
                    // A valid login refreshes and caches the notification count and stores the
                    // user ID from the server.
                    setNotifCount(_notifCount, true);
                    Utils.setUserID(getApplicationContext(), _id);
                }
            } else if (!isTokenExpired) {
                Utils.showMessage(Lyrix.this, getString(R.string.loginError), false, Utils.LyrixToast.ERROR);
                // With no answer (offline or a network error) the stored sign-in stays.
                if (jsonResponse != null) processLogOut(getApplicationContext(), false);
            }
        }
    }

    private class SubscribeToAll extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Utils.subscribeToAll(Lyrix.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Static so it holds no reference to the activity: it only keeps the billing client and a
     * context, which callers pass as the application context.
     */
    public static class GetPurchases extends AsyncTask<Void, Void, Void> {

        BillingClient billingClient;
        Context c;

        protected GetPurchases(BillingClient billingClient, Context c) {
            this.c = c;
            this.billingClient = billingClient;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Reads in-app purchases synchronously, which is why the work is in doInBackground and
            // not on the main thread.
            Purchase.PurchasesResult res = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            List<Purchase> purchases = res.getPurchasesList();
            if (purchases != null && purchases.size() > 0) {
                boolean hasFound = false;
                for (Purchase purchase : purchases) {
                    // Only a remove_ads purchase that is both purchased and acknowledged counts.
                    // Pending or unacknowledged purchases do not turn ads off.
                    if (purchase.getSku().equals("remove_ads") &&
                            purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                            purchase.isAcknowledged()) {
                        hasFound = true;
                    }
                }
                // When some purchases exist, the stored state is set or cleared to match them. A
                // null or empty list leaves it unchanged.
                if (hasFound) {
                    Utils.setRemoveAds(c);
                } else {
                    Utils.unsetRemoveAds(c);
                }
            }
            return null;
        }
    }
}
