/*
 * Connects an activity to the Play Billing library, loads the monthly and yearly subscription
 * details into a map, checks owned purchases to unlock pro features or fall back to ads, and
 * launches purchase flows. Each resume calls initBillingClient, which connects when needed and
 * then runs loadSkuDetails and queryInventory. Both queries feed handlePurchases, and so does
 * onPurchasesUpdated after a flow. State lives partly in this instance (the details map, two load
 * flags, one pending purchase callback) and partly in static fields of ShareApp and its config.
 * Subclasses define what unlocking and ads mean through changeUIAfterPurchase and initAds.
 */
package com.elvaren.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.elvaren.R;
import com.elvaren.app.ShareApp;
import com.elvaren.request.StatRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity registers itself as the client's PurchasesUpdatedListener, so the result of every
 * billing flow it launches arrives in onPurchasesUpdated.
 */
public abstract class BillingActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    public static final String TAG = ShareApp.appName + "/" + BillingActivity.class.toString();

    /**
     * Country codes kept beside blockedCurrencies; the shown methods decide blocking from
     * currencies alone.
     */
    public static List<String> countriesWithBlockedBilling = Arrays.asList("BR");

    /**
     * A product priced in any of these currency codes sets ShareApp.billingBlocked in
     * loadSkuDetails, which then stops both buyProduct overloads before they launch a flow.
     */
    public static List<String> blockedCurrencies = Arrays.asList("BRL");

    protected BillingClient billingClient;
    /**
     * Compared against the lowercased order id, so the match ignores case.
     */
    private static final String GPA = "gpa";
    /**
     * Set once a qualifying purchase is seen and never cleared here, so after that later inventory
     * checks on this instance skip the not-found branch and initAds.
     */
    private boolean purchaseFound;
    /**
     * Keyed by product id and filled only by loadSkuDetails; entries are overwritten on each
     * successful load but never removed.
     */
    public Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    /**
     * This flag and subscriptionsLoaded are cleared before each inventory query and set in its
     * response, so handlePurchases reports "not found" only after both types have answered.
     */
    private boolean purchasesLoaded;
    private boolean subscriptionsLoaded;
    /**
     * Product id that purchaseCallback waits for; onPurchasesUpdated matches incoming purchases
     * against it.
     */
    private String callbackProductId;
    /**
     * Holds at most one pending callback; a second three-argument buyProduct overwrites it, and it
     * is cleared after its first onPurchased or onError.
     */
    private PurchaseCallback purchaseCallback;

    @Override
    public void onResume() {
        super.onResume();
        // If connecting or loading details fails, a single retry runs with a null callback, so a
        // second failure is not retried again.
        initBillingClient(new ConnectionCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                initBillingClient(null);
            }
        });
    }

    /**
     * Builds the client once per activity and reuses it; on every call it refreshes both product
     * details and owned purchases, connecting first when not already connected.
     */
    public void initBillingClient(@Nullable final ConnectionCallback callback) {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .enableAutoServiceReconnection()
                    .build();
        }
        if (billingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTED) {

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Runs for any setup result code, so a failed setup still reaches the queries
                    // and reports through their own results.
                    loadSkuDetails(callback);
                    queryInventory();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // The callback's onError may run here on a non-UI thread, which is why
                    // buyProduct's error handler posts its toast with runOnUiThread.
                    if (callback != null) {
                        callback.onError();
                    }
                }
            });
        }
        else {
            queryInventory();
            loadSkuDetails(callback);
        }
    }

    /**
     * Requests details for the two subscription ids and reports success only once both are in
     * productDetailsMap; the map persists between calls, so an earlier load can supply the other
     * half of the pair.
     */
    private void loadSkuDetails(@Nullable final ConnectionCallback callback) {

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder().setProductId("com.elvaren.month").setProductType(BillingClient.ProductType.SUBS).build());
        products.add(QueryProductDetailsParams.Product.newBuilder().setProductId("com.elvaren.year").setProductType(BillingClient.ProductType.SUBS).build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();

        billingClient.queryProductDetailsAsync(params,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                         @NonNull QueryProductDetailsResult productDetailsResult) {
                        List<ProductDetails> productDetails = productDetailsResult.getProductDetailsList();
                        // Switches to the UI thread because the map, the dialog and
                        // changeUIAfterPurchase are touched below.
                        BillingActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetails != null && productDetails.size() > 0) {

                                    for (ProductDetails details : productDetails) {
                                        if (details.getProductId().equals("com.elvaren.month")) {
                                            productDetailsMap.put("com.elvaren.month", details);
                                        }
                                        if (details.getProductId().equals("com.elvaren.year")) {
                                            productDetailsMap.put("com.elvaren.year", details);
                                        }

                                        // Reads the currency of the first pricing phase of the
                                        // first offer, so only that one price decides blocking for
                                        // the product.
                                        String currency = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                                        if (blockedCurrencies.contains(currency)) {
                                            ShareApp.billingBlocked = true;
                                        }
                                    }

                                    // With an OK result that lacks one of the two ids, the
                                    // callback gets neither onSuccess nor onError.
                                    if (productDetailsMap.get("com.elvaren.month") != null && productDetailsMap.get("com.elvaren.year") != null) {
                                        if (callback != null) {
                                            callback.onSuccess();
                                        }
                                    }
                                }
                                else {
                                    if (callback != null) {
                                        callback.onError();
                                    }
                                }

                                // Runs after success and failure alike, because billingBlocked is
                                // a static flag that an earlier load may already have set.
                                if (ShareApp.billingBlocked) {
                                    // The config flag limits the explanation dialog to one
                                    // showing, while changeUIAfterPurchase still runs on every
                                    // load while blocked.
                                    if (!ShareApp.config.isBillingBlockedDialogShown()) {
                                        ShareApp.config.setBillingBlockedDialogShown(true);
                                        showBillingBlockedDialog();
                                    }
                                    changeUIAfterPurchase();
                                }
                            }
                        });
                    }
                }
        );
    }

    public void showBillingBlockedDialog() {
        // The null listener lets the OK button only close the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setPositiveButton(R.string.ok, null);
        builder.setTitle(getString(R.string.billing_not_available_title));
        builder.setMessage(getString(R.string.billing_not_available));
        AlertDialog dialog = builder.create();
        dialog.setInverseBackgroundForced(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Queries owned subscriptions and one-time products in two independent async calls; each
     * answer goes to handlePurchases, and the tail of handlePurchases waits until both flags are
     * true.
     */
    private void queryInventory() {
        subscriptionsLoaded = false;
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                        subscriptionsLoaded = true;
                        handlePurchases(purchases);
                    }
                }
        );

        purchasesLoaded = false;
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                        purchasesLoaded = true;
                        handlePurchases(purchases);
                    }
                }
        );
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchaseCallback != null && purchase.getProducts().contains(callbackProductId) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchaseCallback.onPurchased(purchase);
                    purchaseCallback = null;
                }
            }
            handlePurchases(purchases);
        } else {
            billingResult.getResponseCode();
            if (purchaseCallback != null) {
                purchaseCallback.onError();
                purchaseCallback = null;
            }
        }
    }

    /**
     * Acknowledges each purchased item that has not been acknowledged yet, then unlocks on the
     * first pro product that qualifies and returns at once. Purchases that are still pending are
     * ignored.
     */
    private void handlePurchases(List<Purchase>  purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {

                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    // The acknowledge result is ignored; an item that stays unacknowledged is
                    // tried again on the next inventory query.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {});
                }
                List<String> currentSKUs = purchase.getProducts();
                for (String sku : currentSKUs) {
                    if (ShareApp.SKU_PRO_ARRAY.contains(sku)) {

                        boolean isSub = ShareApp.SKU_SUBS.contains(sku);
                        String orderId = purchase.getOrderId();
                        // Subscriptions count only with a Google Play order id
                        if (isSub && (orderId == null || (orderId != null && !orderId.toLowerCase().contains(GPA)))) {
                            continue;
                        }
                        // The unlock goes to shared static state, so every screen reading
                        // ShareApp.purchased sees it, not only this activity.
                        ShareApp.purchased = true;
                        purchaseFound = true;
                        ShareApp.activePurchaseIsSubscription = isSub;
                        ShareApp.config.setHelpDialogSnown(true);
                        changeUIAfterPurchase();
                        StatRequest.purchaseFound(this, purchase.getOriginalJson());
                        return;
                    }
                }
            }
        }
        // Reached when no product qualified in this batch. The help-dialog flag doubles as a
        // marker of an earlier unlock, so purchaseNotFound is sent only when a previously found
        // purchase has gone.
        if (!purchaseFound && purchasesLoaded && subscriptionsLoaded) {
            if (ShareApp.config.isHelpDialogShown()) {
                ShareApp.config.setHelpDialogSnown(false);
                StatRequest.purchaseNotFound(this);
            }
            initAds();
        }
    }

    /**
     * Launches the flow for a subscription already in productDetailsMap, using its first offer. If
     * the details are absent or the client is not connected, it reconnects and calls itself again
     * once the details have loaded.
     */
    public void buyProduct(String productId) {
        if (ShareApp.billingBlocked) {
            showBillingBlockedDialog();
            return;
        }
        ShareApp.logEvent(this, "BillingBuyProductBegin", new Bundle());
        final ProductDetails productDetails = productDetailsMap.get(productId);
        // The connection check comes before launchBillingFlow so that a dropped client goes
        // through the reconnect branch instead.
        if (productDetails != null && billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
            try {
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                                .build()
                );

                BillingFlowParams billingFlowParams =
                        BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                billingClient.launchBillingFlow(this, billingFlowParams);
                ShareApp.logEvent(this, "BillingBuyProductLaunchFlow", new Bundle());
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        else {
            ShareApp.logEvent(this, "BillingBuyProductInitClient", new Bundle());
            initBillingClient(new ConnectionCallback() {
                @Override
                public void onSuccess() {
                    ProductDetails details = productDetailsMap.get(productId);
                    // The map is checked again because onSuccess needs only the two subscription
                    // ids, while productId may be another key.
                    if (details != null) {
                        ShareApp.logEvent(BillingActivity.this, "BillingBuyProductInitClientSuccess", new Bundle());
                        buyProduct(productId);
                    }
                    else {
                        onError();
                    }
                }

                @Override
                public void onError() {
                    ShareApp.logEvent(BillingActivity.this, "BillingBuyProductInitClientError", new Bundle());
                    // Posted to the UI thread because onError can arrive from the
                    // service-disconnect callback off the main thread.
                    BillingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(BillingActivity.this, getString(R.string.billing_not_set_up), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, Gravity.CENTER, Gravity.CENTER);
                            toast.show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Buys one product (a one-off one unless isSubscription) and tells the callback of the
     * purchase or of its failure; the purchase is left for the caller to consume.
     */
    public void buyProduct(final String productId, final boolean isSubscription, final PurchaseCallback callback) {
        // callback.onError runs even when blocked, so a caller waiting on the callback always gets
        // an answer on this path.
        if (ShareApp.billingBlocked) {
            showBillingBlockedDialog();
            callback.onError();
            return;
        }
        // Looks the product up fresh instead of using productDetailsMap, so ids beyond the two
        // preloaded subscriptions work, in either product type.
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
                        .setProductType(isSubscription ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP).build())).build();
        billingClient.queryProductDetailsAsync(params, (billingResult, result) -> runOnUiThread(() -> {
            List<ProductDetails> details = result.getProductDetailsList();
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && details != null && details.size() > 0) {
                BillingFlowParams.ProductDetailsParams.Builder product = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get(0));
                // One-time products need no offer token; subscriptions take the first offer's
                // token.
                if (isSubscription) {
                    product.setOfferToken(details.get(0).getSubscriptionOfferDetails().get(0).getOfferToken());
                }
                // Both fields are set just before the flow launches so that onPurchasesUpdated can
                // route the result to this caller.
                callbackProductId = productId;
                purchaseCallback = callback;
                billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(product.build())).build());
            } else {
                Toast toast = Toast.makeText(this, getString(R.string.billing_not_set_up), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, Gravity.CENTER, Gravity.CENTER);
                toast.show();
                // A failed lookup reaches the caller without a flow ever being launched, and the
                // pending callback fields stay unchanged.
                callback.onError();
            }
        }));
    }

    /**
     * The listener runs on the UI thread.
     */
    public void consumePurchase(Purchase purchase, final ConsumeResponseListener listener) {
        // Consuming by token lets the same one-time product be bought again; the callback is
        // re-posted with runOnUiThread.
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                (billingResult, purchaseToken) -> runOnUiThread(() -> listener.onConsumeResponse(billingResult, purchaseToken)));
    }

    /**
     * Called when a pro purchase is found and also on every load while billing is blocked.
     */
    protected abstract void changeUIAfterPurchase();

    /**
     * Results of the three-argument buyProduct: onPurchased carries the matching purchase once it
     * is in PURCHASED state, and onError covers a blocked store, a failed lookup or a non-OK flow
     * result.
     */
    public interface PurchaseCallback {
        void onPurchased(Purchase purchase);

        void onError();
    }

    /**
     * Reports whether both subscription details finished loading, as used by onResume and by
     * buyProduct's retry.
     */
    public interface ConnectionCallback {
        void onSuccess();

        void onError();
    }

    /**
     * Called from handlePurchases once both inventory queries have answered without a qualifying
     * purchase.
     */
    public abstract void initAds();
}
