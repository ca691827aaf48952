// Stand-in for Play Billing's client and the store behind it: connects, prices "remove_ads", and nothing is bought.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private static volatile Purchase testPurchase;

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: the purchase the store owns and the next purchase flow returns (null: none). */
    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    /**
     * The context is ignored here; Play Billing's client uses it to reach the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Ready at once, and setup always reports OK on the main looper; Play Billing's client
        // becomes ready only after its service connects, and setup can fail or disconnect.
        ready = true;
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The skuType is ignored, and the test purchase, if any, is returned for every type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        Purchase p = testPurchase;
        return new Purchase.PurchasesResult(p == null ? new ArrayList<Purchase>() : Collections.singletonList(p));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        if (SkuType.INAPP.equals(params.type) && params.skus.contains("remove_ads"))
            details.add(new SkuDetails("remove_ads", "$1.99"));
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase p = testPurchase;
        post(new Runnable() {
            @Override
            public void run() {
                if (p == null)
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                else
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(p));
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        Purchase p = testPurchase;
        final boolean owned = p != null && p.getPurchaseToken().equals(params.purchaseToken);
        if (owned)
            p.acknowledged = true;
        post(new Runnable() {
            @Override
            public void run() {
                ackListener.onAcknowledgePurchaseResponse(new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ERROR));
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Accepted and ignored here; Play Billing uses it to turn on pending purchase support.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
