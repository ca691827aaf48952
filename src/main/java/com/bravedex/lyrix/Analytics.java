/*
 * Thin wrapper over Firebase Analytics. Each call fetches the FirebaseAnalytics instance for the
 * given context and logs an event named after the Event constant, so Event.song_open is logged as
 * "song_open". The Parameter constants name keys for the parameter bundles, and the methods here
 * pass whatever bundle they receive unchanged.
 */
package com.bravedex.lyrix;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {
    /**
     * The parameters bundle is passed through as is, and the instance is looked up again on every
     * call.
     */
    public static void logEvent(Context context, Event event, Bundle parameters) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(event.name(), parameters);
    }

    /**
     * The variant without parameters logs the event with an empty Bundle.
     */
    public static void logEvent(Context context, Event event) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(event.name(), new Bundle());
    }

    /**
     * Bundle key names; name() yields the string, e.g. Parameter.song_link.name() is "song_link".
     */
    enum Parameter {
        origin,
        song_link,
        id,
        artist,
        album,
        song_title,
        link,
        user_id,
        type,
        name,
        query,
        content,
        value,
        enabled
    }

    /**
     * Since name() is what gets logged, renaming a constant changes the event name recorded in
     * analytics.
     */
    enum Event {
        sign_in,
        sign_up,
        forgot_password,
        history_clear,
        history_remove,
        search,
        watch_ads_video,
        settings_search_filter,
        settings_direct_search,
        settings_song_id,
        settings_save_history,
        settings_push_notifications,
        settings_font_size,
        settings_font_reset,
        social_facebook,
        social_twitter,
        social_instagram,
        contact_us,
        privacy_policy,
        visit_website,
        open_story,
        close_story,
        song_favorite,
        visit_profile,
        profile_follow,
        profile_report,
        profile_badge_click,
        notif_mark_as_read,
        app_rate,
        user_edit_photo,
        user_badge_click,
        user_remove_photo,
        log_out,
        change_password,
        song_submit,
        song_open,
        open_link,
        song_id_notif,
        onboarding_dismiss,
        onboarding_next,
        artist_open,
        album_open,
        favorite_remove,
        sign_up_activation,
        request_remove_ads,
        purchase_remove_ads,
        show_ads_modal,
        dismiss_ads_modal,
        skip_ads_modal,
        request_email_verification,
        onboarding_go_to_settings,
        onboarding_enable_song_id,
        onboarding_disable_song_id,
        song_share,
        dark_mode_off,
        dark_mode_on,
        dark_mode_default
    }
}
