/*
 * Bottom sheet that sells a one-time remove_ads in-app product through Google Play Billing.
 * onCreateView shows a spinner and calls initBilling, which builds the client and connects; once
 * connected it looks up the product, then hides the spinner and shows a purchase button labelled
 * with the price. Tapping the button launches the billing flow, and the result comes back to the
 * client's purchase listener, which acknowledges the purchase, records that ads are removed,
 * refreshes a SongActivity host and closes the sheet. Setup, lookup and purchase failures show an
 * error message, and setup or lookup failures also close the sheet.
 */
package com.bravedex.lyrix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class RemoveAdsModal extends BottomSheetDialogFragment {

    ImageView closeModal;
    Button purchaseBtn;
    ProgressX progressX;
    BillingClient billingClient;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs whenever the sheet is destroyed, so the dismiss event is logged after a completed
        // purchase as well as after a plain close.
        Analytics.logEvent(getContext(), Analytics.Event.dismiss_ads_modal);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the theme is in place before the dialog for this fragment is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.remove_ads_modal, container, false);
        closeModal = view.findViewById(R.id.modalCloseBtn);
        purchaseBtn = view.findViewById(R.id.removeAdsDialogBtn);
        progressX = view.findViewById(R.id.progressX);
        // The spinner runs until the product details arrive; the purchase button is shown only
        // then.
        progressX.showAndStartProgress();
        initBilling();
        closeModal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing needs an attached fragment, so a tap on a detached sheet does
                // nothing.
                if (getActivity() != null) {
                    dismiss();
                }
            }
        });
        return view;
    }

    private void initBilling() {
        // The client is built from the host activity, so initBilling must run while the fragment
        // is attached; the billing library needs pending purchases enabled before build().
        billingClient = BillingClient
                .newBuilder(getActivity())
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        // Any result other than OK, a cancelled flow included, ends in the same
                        // error message.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (list != null && list.size() > 0) {// Handle purchases
                                boolean expectedPurchase = false;
                                String token = "";
                                for (Purchase purchase : list) {
                                    // Only a remove_ads purchase in the PURCHASED state counts; a
                                    // pending one leaves expectedPurchase false and leads to the
                                    // error message. If several match, the last token in the list
                                    // is the one acknowledged.
                                    if (purchase.getSku().equals("remove_ads") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        token = purchase.getPurchaseToken();
                                        expectedPurchase = true;
                                    }
                                }
                                if (expectedPurchase) {
                                    // Ads are removed only after the acknowledgement succeeds; a
                                    // failed acknowledgement shows the error and leaves the sheet
                                    // open.
                                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(), new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                                Utils.showMessage(getActivity(), "Couldn't complete the purchase, please try again later.", true, Utils.LyrixToast.ERROR);
                                                return;
                                            }
                                            Bundle analyticsBundle = new Bundle();
                                            analyticsBundle.putString(Analytics.Parameter.origin.name(), "modal");
                                            Analytics.logEvent(getContext(), Analytics.Event.purchase_remove_ads, analyticsBundle);
                                            Utils.setRemoveAds(getContext());
                                            Utils.showMessage(getActivity(), "Thanks for your purchase, you have permanently disabled ads.", true, Utils.LyrixToast.SUCCESS);
                                            // Only a SongActivity host is told to re-check its ads
                                            // here; other hosts get no call.
                                            if (getActivity() instanceof SongActivity) {
                                                ((SongActivity) getActivity()).checkAds();
                                            }
                                            dismiss();
                                        }
                                    });
                                } else {
                                    Utils.showMessage(getActivity(), "Couldn't complete the purchase, please try again later.", true, Utils.LyrixToast.ERROR);
                                }
                            } else {
                                Utils.showMessage(getActivity(), "Couldn't complete the purchase, please try again later.", true, Utils.LyrixToast.ERROR);
                            }
                        } else {
                            Utils.showMessage(getActivity(), "Couldn't complete the purchase, please try again later.", true, Utils.LyrixToast.ERROR);
                        }
                    }
                }).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Product lookup starts only once the connection is ready; a failed setup shows an
                // error and closes the sheet.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready; look up the product.
                    List<String> skuList = new ArrayList<>();
                    skuList.add("remove_ads");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                                List<SkuDetails> skuDetailsList) {
                                    // A single product is requested, so the first entry is taken
                                    // as remove_ads; an OK result with an empty list is treated as
                                    // a failure.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList.size() > 0) {
                                        // Copied into a final local so the click listener below
                                        // can keep the details for launching the flow.
                                        final List<SkuDetails> list = skuDetailsList;
                                        progressX.dismissProgress();
                                        // getPrice gives the store's formatted price with its
                                        // currency, which is placed inside the button label.
                                        purchaseBtn.setText("Remove Ads (" + skuDetailsList.get(0).getPrice() + ")");
                                        purchaseBtn.setVisibility(View.VISIBLE);
                                        purchaseBtn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Bundle analyticsBundle = new Bundle();
                                                analyticsBundle.putString(Analytics.Parameter.origin.name(), "modal");
                                                Analytics.logEvent(getContext(), Analytics.Event.request_remove_ads, analyticsBundle);
                                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                        .setSkuDetails(list.get(0))
                                                        .build();
                                                // The outcome of the flow does not come back here
                                                // but to the PurchasesUpdatedListener set on the
                                                // client in initBilling.
                                                billingClient.launchBillingFlow(getActivity(), billingFlowParams);
                                            }
                                        });
                                    } else {
                                        // The response can arrive after the sheet has been
                                        // detached; in that case nothing is shown or dismissed.
                                        if (getActivity() != null) {
                                            Utils.showMessage(getActivity(), "There was an error retrieving the product, please try again.", true, Utils.LyrixToast.ERROR);
                                            dismiss();
                                        }
                                    }
                                }
                            });
                } else {
                    if (getActivity() != null) {
                        Utils.showMessage(getActivity(), "There was an error retrieving the product, please try again.", true, Utils.LyrixToast.ERROR);
                        dismiss();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }
}
