/*
 * Walks the remove-ads purchase from the main screen's button through its bottom sheet. The
 * billing attempt first fails, then succeeds once a test purchase is set on BillingClient. Each
 * time the test checks the toast, the static hasRemovedAds flag and the button's visibility. It
 * then starts the activity again after resetting the host, to show that the purchase survives a
 * restart.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RemoveAdsTest extends LyrixTestBase {
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toastText)).getText().toString();
    }

    /**
     * Null until the sheet is added under this tag, and null again once it has been dismissed.
     */
    private static RemoveAdsModal sheet(Lyrix lyrix) {
        return (RemoveAdsModal) lyrix.getSupportFragmentManager().findFragmentByTag("remove_ads_modal");
    }

    @Test
    public void purchaseRemovesAdsForGood() {
        ActivityController<Lyrix> ctl = Robolectric.buildActivity(Lyrix.class).setup();
        Lyrix lyrix = ctl.get();
        settle(300);
        Lyrix.removeAdsBtn.performClick();
        // Waits until the sheet exists and its purchase button is visible, since the button's
        // price text is read next.
        assertTrue(waitFor(() -> sheet(lyrix) != null && sheet(lyrix).purchaseBtn != null
                && sheet(lyrix).purchaseBtn.getVisibility() == View.VISIBLE));
        RemoveAdsModal sheet = sheet(lyrix);
        assertEquals("Remove Ads ($1.99)", sheet.purchaseBtn.getText().toString());

        sheet.purchaseBtn.performClick();
        assertTrue(waitFor(() -> toast() != null));
        // Without a test purchase the attempt fails, and neither the flag nor the button changes.
        assertEquals("Couldn't complete the purchase, please try again later.", toast());
        assertFalse(Lyrix.hasRemovedAds);
        assertEquals(View.VISIBLE, Lyrix.removeAdsBtn.getVisibility());

        // The test purchase is cleared in finally, so it cannot leak into later tests even when an
        // assertion fails.
        try {
            BillingClient.setTestPurchase(new Purchase("remove_ads", "order-1", Purchase.PurchaseState.PURCHASED, false));
            sheet.purchaseBtn.performClick();
            assertTrue(waitFor(() -> sheet(lyrix) == null));
        } finally {
            BillingClient.setTestPurchase(null);
        }
        assertEquals("Thanks for your purchase, you have permanently disabled ads.", toast());
        assertTrue(Lyrix.hasRemovedAds);
        assertEquals(View.GONE, Lyrix.removeAdsBtn.getVisibility());

        ctl.pause().stop().destroy();
        setUpHost(); // a new process: the app's static state is gone
        Robolectric.buildActivity(Lyrix.class).setup();
        settle(300);
        // The flag and the hidden button must come back from stored state, not from the previous
        // activity.
        assertTrue(Lyrix.hasRemovedAds);
        assertEquals(View.GONE, Lyrix.removeAdsBtn.getVisibility());
        // Position 3 of the main pager holds settings, whose own remove-ads button must also be
        // hidden.
        assertEquals(View.GONE, ((SettingsActivity) Lyrix.mAdapter.getItem(3)).removeAdsBtn.getVisibility());
    }
}
