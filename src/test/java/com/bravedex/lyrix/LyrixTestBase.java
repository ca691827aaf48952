package com.bravedex.lyrix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import apistub.ApiServer;
import com.cloudinary.android.MediaManager;
import hoststub.AndroidKeyStoreProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Does the host's part for each test: one stand-in API server for the whole run, the device keystore,
 * frames that advance with the clock, and the app's static state cleared as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LyrixTestBase {
    /** The running stand-in, kept where every sandbox of the run finds it. */
    private static final String SERVER = "lyrix.test.server";

    static {
        // This block runs once per sandbox class loader. System properties are shared by all of
        // them, so the check keeps it to one server per run.
        if (System.getProperty("lyrix.api") == null) {
            try {
                ApiServer server = ApiServer.start(0);
                System.setProperty("lyrix.api", server.baseUrl());
                System.setProperty("lyrix.upload", server.uploadPrefix());
                // Stored with put because the value is not a String.
                System.getProperties().put(SERVER, server);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected Context context;

    @Before
    public void setUpHost() {
        // Registered before any app code in the test reaches the keystore.
        AndroidKeyStoreProvider.register();
        // With the choreographer paused, frames run only as the looper clock is advanced, as in
        // waitFor.
        ShadowChoreographer.setPaused(true);
        context = RuntimeEnvironment.getApplication();
        // Static fields outlive a test within one class loader, so they are reset as a fresh
        // process would have them.
        Lyrix.hasAddedLoginFragment = false;
        Lyrix.hasRemovedAds = false;
        Lyrix.shouldQuit = false;
        Lyrix.shouldPromptExpiration = false;
        Lyrix.promptRemoveAds = false;
        Lyrix.shouldRunIntent = false;
        Lyrix.adsCount = 0;
        try { // a new process has no Cloudinary client yet, so Lyrix sets one up with its own context
            // Reaches the library's private singleton field by name. If that name changes, every
            // test fails here with IllegalStateException.
            Field media = MediaManager.class.getDeclaredField("_instance");
            media.setAccessible(true);
            media.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the running Lyrix, if any, and starts it again as a new process would. */
    protected static ActivityController<Lyrix> restartLyrix(ActivityController<Lyrix> running) {
        if (running != null) running.pause().stop().destroy();
        return Robolectric.buildActivity(Lyrix.class).setup();
    }

    /** Runs the main looper while the background requests finish, until cond holds (10 s at most). */
    protected static boolean waitFor(BooleanSupplier cond) {
        // 200 rounds of 50 ms of looper time come to 10 s. The sleeps add up to another 10 s of
        // real time.
        for (int i = 0; i < 200; i++) {
            // Runs main-looper work that is due. The sleep below lets real background threads
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
                // a finished background task may interrupt this thread: go on waiting
            }
        }
        return false;
    }

    /** Runs the step while the API can't be reached, as on a phone without a network, then brings it back. */
    protected static void offline(Runnable step) throws Exception {
        Object server = System.getProperties().get(SERVER); // may come from another sandbox's class loader
        // Called by reflection, because a cast fails when the server class came from another
        // loader.
        int port = (int) server.getClass().getMethod("port").invoke(server);
        server.getClass().getMethod("stop").invoke(server);
        try {
            step.run();
        } finally {
            // Restarted on the same port, since the lyrix.api property still holds the old URL.
            System.getProperties().put(SERVER, ApiServer.start(port));
        }
    }

    /** Re-creates the activity as the system does after a rotation: a new one started from the saved state. */
    protected static <T extends Activity> ActivityController<T> recreate(ActivityController<T> running, Class<T> cls) {
        Bundle state = new Bundle();
        // State is saved between pause and stop, the order in which the system does it.
        running.pause().saveInstanceState(state).stop().destroy();
        return Robolectric.buildActivity(cls).setup(state);
    }

    /** Lets requests and animations run for the given time. */
    protected static void settle(long millis) {
        // Returns once the end time has passed. The first check comes after a 50 ms idle, so even
        // settle(20) takes at least one round.
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    private static int users;

    /** Registers a new account through the API and returns its name; its password is "secret-pass". */
    protected static String newUser() throws Exception {
        // The nanoTime part keeps names distinct across runs. The counter breaks ties within one
        // run.
        String name = "tester" + System.nanoTime() % 100000 + (users++);
        post("/register", "username", name, "password", "secret-pass", "email", name + "@example.com", "new", "1");
        return name;
    }

    /** POSTs a form to the API and returns its answer. */
    protected static org.json.JSONObject post(String path, String... fields) throws Exception {
        okhttp3.MultipartBody.Builder form = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM);
        // Fields must come as name, value pairs.
        for (int i = 0; i < fields.length; i += 2) form.addFormDataPart(fields[i], fields[i + 1]);
        okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(BuildConfig.API_BASEURL + path).post(form.build()).build()).execute();
        // The reply must be a JSON object. Anything else throws here.
        return new org.json.JSONObject(r.body().string());
    }

    /** Signs in as the device would keep it: the token the API hands out, stored by the app's own helper. */
    protected void storeLogin(String user, String password) throws Exception {
        org.json.JSONObject o = post("/login", "username", user, "password", password);
        Utils.addAccessToken(context, o.getString("access_token"));
        // Uses toString so the id works whether the API sends a number or a string.
        Utils.setUserID(context, o.get("id").toString());
    }

    /** Types the query on the search page and taps its button. */
    protected static void search(String query) {
        SearchActivity page = (SearchActivity) Lyrix.mAdapter.getItem(0);
        page.searchField.setText(query);
        page.searchBtn.performClick();
    }

    /** The next started activity of the class, skipping others, or null. */
    protected static Intent started(Activity from, Class<?> cls) {
        // Drains the queue: skipped intents are used up and will not be returned later.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    /** The activity the last one started, launched as the device would. */
    protected static <T extends Activity> T launchNext(Activity from, Class<T> cls) {
        Intent next = started(from, cls);
        if (next == null) throw new AssertionError("not started: " + cls.getSimpleName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }
}
