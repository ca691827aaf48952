/*
 * Checks that ad placements follow the remove-ads state across restarts of Lyrix. With remote
 * config defaults enabling the interstitial and both banners, a search followed by opening the
 * first result must show the results banner, the song banner and one interstitial, counted by
 * InterstitialAd log entries. After Utils.setRemoveAds and a restart, both banners must be gone
 * and no new interstitial logged.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class AdsTest extends LyrixTestBase {
    private ActivityController<Lyrix> controller;

    /** Starts Lyrix as a new process would, the remote config asking for an interstitial at each chance. */
    private Lyrix start() {
        controller = restartLyrix(controller);
        Map<String, Object> config = new HashMap<>();
        for (String key : new String[]{Lyrix.INTERSTITIAL_ENABLED, Lyrix.BANNER_RESULTS_ENABLED, Lyrix.BANNER_LYRICS_ENABLED})
            config.put(key, true);
        config.put(Lyrix.INTERSTITIAL_IS_RAND, false);
        Lyrix.firebaseRemoteConfig.setDefaultsAsync(config);
        // The start counts as complete once the pager's fourth page has its view.
        assertTrue(waitFor(() -> Lyrix.mAdapter.getItem(3).getView() != null));
        return controller.get();
    }

    /** Taps the first result of a search and returns the song screen it starts, once its lyrics are shown. */
    private static SongActivity openFirstResult(Activity lyrix, String query) {
        SearchActivity page = (SearchActivity) Lyrix.mAdapter.getItem(0);
        page.searchField.setText(query);
        page.searchBtn.performClick();
        assertTrue(waitFor(() -> SearchResults.lv.getVisibility() == View.VISIBLE && SearchResults.lv.getChildCount() > 0));
        SearchResults.lv.getChildAt(0).performClick();
        Intent[] opened = new Intent[1];
        // The one-element array lets the lambda pass the started intent out.
        assertTrue(waitFor(() -> (opened[0] = started(lyrix, SongActivity.class)) != null));
        SongActivity song = Robolectric.buildActivity(SongActivity.class, opened[0]).setup().get();
        // A visible submittedBy marks the lyrics as loaded, which is when the banner is checked.
        assertTrue(waitFor(() -> song.submittedBy.getVisibility() == View.VISIBLE));
        return song;
    }

    private static int interstitialsShown() {
        // Log entries pile up across the run, so callers compare with a count taken beforehand.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    @Test
    public void bannersAndInterstitialsShowUntilAdsAreRemoved() {
        int before = interstitialsShown();
        Lyrix lyrix = start();
        SearchResults results = (SearchResults) Lyrix.mAdapter.getItem(1);
        assertTrue(waitFor(() -> results.adViewM.getVisibility() == View.VISIBLE));
        SongActivity song = openFirstResult(lyrix, "salt");
        assertEquals(View.VISIBLE, song.adView.getVisibility());
        assertEquals(before + 1, interstitialsShown());

        Utils.setRemoveAds(context);
        lyrix = start();
        assertTrue(Lyrix.hasRemovedAds);
        song = openFirstResult(lyrix, "salt");
        assertEquals(View.GONE, ((SearchResults) Lyrix.mAdapter.getItem(1)).adViewM.getVisibility());
        assertEquals(View.GONE, song.adView.getVisibility());
        // The count stays at before + 1, so the second song opening shows no interstitial.
        assertEquals(before + 1, interstitialsShown());
    }
}
