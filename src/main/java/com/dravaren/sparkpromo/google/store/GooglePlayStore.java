/*
 * Connects the Google Play Billing client to native code, which starts purchases, consumptions,
 * restores and queries and receives every outcome through the native notify methods at the end of
 * the class. Each public request first checks the client's connection and then whether a request
 * of the same kind is already running. If it can go ahead, it stores a token in that kind's
 * in-progress field, starts an asynchronous billing call and returns the token. Rejections are
 * posted to the UI thread so that they arrive the same way as results. Each handler that finishes
 * an operation clears its field before notifying native code. A map keyed by product id caches
 * purchase tokens, data and signatures; the query paths fill it, a successful consumption removes
 * entries, and consumption and purchase-detail lookups read it.
 */
package com.dravaren.sparkpromo.google.store;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dravaren.sparkpromo.IStoreEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * The four lifecycle overrides come from IStoreEventListener. PurchasesUpdatedListener supplies
 * onPurchasesUpdated, which the billing client calls with the outcome of a launched purchase flow
 * because the constructor registers this object as its listener.
 */
public class GooglePlayStore implements IStoreEventListener, PurchasesUpdatedListener {
    /**
     * Holds one cached purchase. productId and purchaseToken are parsed from the purchase JSON by
     * addPurchaseInfo, while purchaseData and purchaseSignature keep the raw JSON and signature
     * exactly as the library returned them. This is the pair that later goes to native code for
     * verification.
     */
    private static class PurchaseInfo {
        public String productId;
        public String purchaseToken;
        public String purchaseData;
        public String purchaseSignature;
    }

    @Override
    public void destroy() { }

    /**
     * Empty because purchase results reach this class through onPurchasesUpdated, not through
     * activity results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    @Override
    public void pause() {
        Log.d(TAG, "Pause");
        m_IsPaused = true;
    }

    @Override
    public void resume() {
        Log.d(TAG, "Resume");
        m_IsPaused = false;
    }

    /**
     * Builds the single billing client used by every request, with this object as its purchases
     * listener, and connects right away. A request made before setup finishes sees a state other
     * than CONNECTED and fails with "Billing service is not ready."
     */
    public GooglePlayStore(Activity activity) {
        m_Activity = activity;

        BillingClient.Builder clientBuilder = BillingClient.newBuilder(activity);
        // Pending purchases must be enabled on the builder. With it, the client can deliver
        // purchases that complete later, for example after a delayed payment.
        clientBuilder.enablePendingPurchases();
        clientBuilder.setListener(this);
        m_BillingClient = clientBuilder.build();

        startConnection();
    }

    /**
     * Called from the constructor, and again by any request that finds the client disconnected.
     * Setup success leads to handleServiceReady. Any other setup code goes to native code as "not
     * supported" with the library's code and debug message. A later disconnect only notifies, and
     * nothing here reconnects until the next request does so.
     */
    private void startConnection() {
        m_BillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    handleServiceReady();
                } else {
                    handleServiceNotSupported(billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                handleServiceNotReady();
            }
        });
    }

    /**
     * m_IsFirstRun only chooses the log text, separating the first setup from a later
     * reconnection. Native code gets the same notifyServiceReady call both times.
     */
    private void handleServiceReady() {
        if (m_IsFirstRun) {
            Log.d(TAG, "Service ready.");
        } else {
            Log.d(TAG, "Service connected restored.");
        }
        m_IsFirstRun = false;

        notifyServiceReady();
    }

    private void handleServiceNotReady() {
        Log.d(TAG, "Service connection lost.");
        notifyServiceNotReady();
    }

    private void handleServiceNotSupported(int responseCode, String message) {
        Log.d(TAG, "Service not ready.");
        notifyServiceNotSupported(responseCode, message);
    }

    /**
     * Registers how a product is queried. purchase and getProductDetails send a product to the
     * SUBS query only when its stored type equals PRODUCT_TYPE_SUBSCRIPTION (2); any other value,
     * or no entry at all, is treated as in-app. Calling again for the same id replaces the earlier
     * type.
     */
    public synchronized void setProductType(String productId, int productType) {
        m_ProductTypes.put(productId, productType);
    }

    /**
     * Returns PRODUCT_TYPE_UNDEFINED (3) for ids never registered, so callers compare a plain int
     * without unboxing a null.
     */
    private Integer getProductType(String productId) {
        Integer productType = m_ProductTypes.get(productId);
        if (productType == null) productType = PRODUCT_TYPE_UNDEFINED;
        return productType;
    }

    /**
     * Orders ids first by the sequence of productTypes, then appends ids that have no registered
     * type. Example: ids [a, b, c] with a=1 and b=2, and productTypes [2, 1], gives b on the first
     * pass, a on the second, and c from the unregistered loop, so [b, a, c]. A type listed twice
     * adds its ids twice.
     */
    private ArrayList<String> selectProductsWithGivenTypes(String[] productIds, Integer[] productTypes) {
        ArrayList<String> result = new ArrayList<String>();
        for (Integer productType : productTypes)
            for (String productId : productIds) {
                Integer definedProductType = m_ProductTypes.get(productId);
                if ((definedProductType != null) && (definedProductType == productType)) {
                    result.add(productId);
                }
            }
        for (String productId : productIds)
            if (!m_ProductTypes.containsKey(productId)) {
                result.add(productId);
            }
        return result;
    }

    /**
     * Returns the product id as the token on every path, and native code matches the later notify
     * calls against it. The synchronized check-then-set on m_PurchaseToken lets only one purchase
     * start at a time.
     */
    public synchronized Object purchase(String productId) {
        final String productIdCopy = productId;

        int serviceState = m_BillingClient.getConnectionState();

        // The failure runs later on the UI thread, matching how results of started purchases
        // arrive. Reconnection is attempted only from the DISCONNECTED state, because CONNECTING
        // is already under way and a CLOSED client cannot connect again.
        if (serviceState != BillingClient.ConnectionState.CONNECTED) {
            final int connectionState = serviceState;
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handlePurchaseFailed(productIdCopy, productIdCopy, BillingClient.BillingResponseCode.ERROR, "Billing service is not ready.");
                    if ((connectionState != BillingClient.ConnectionState.CONNECTING) && (connectionState != BillingClient.ConnectionState.CLOSED))
                        startConnection();
                }
            });
        } else {
            // Any running purchase blocks a new one, whatever its product. A running consumption
            // blocks only a purchase of that same product.
            boolean isPurchaseInProgress = m_PurchaseToken != null;
            boolean isConsumptionInProgress = (m_ConsumeToken != null) && (m_ConsumeToken.equals(productId));

            if (isPurchaseInProgress || isConsumptionInProgress) {
                final boolean purchaseInProgress = isPurchaseInProgress;
                m_Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (purchaseInProgress)
                            handlePurchaseFailed(productIdCopy, productIdCopy, BillingClient.BillingResponseCode.ERROR, "Purchase already in progress.");
                        else
                            handlePurchaseFailed(productIdCopy, productIdCopy, BillingClient.BillingResponseCode.ERROR, "Consumption of this product is already in progress.");
                    }
                });

            } else {
                // The product id serves as the token of the pending purchase.
                m_PurchaseToken = productId;

                List<String> skuList = new ArrayList<> ();
                skuList.add(productId);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                // Products registered as subscriptions are queried as SUBS, and everything else as
                // INAPP. A subscription id that was never registered through setProductType is
                // therefore looked up as in-app.
                int productType = getProductType(productId);
                if (productType == PRODUCT_TYPE_SUBSCRIPTION)
                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                else
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                m_BillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(@NonNull @NotNull BillingResult billingResult, @Nullable @org.jetbrains.annotations.Nullable List<SkuDetails> list) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // The flow starts only when the first returned SKU is exactly
                                    // the requested id. An empty or null list, or a different SKU,
                                    // is reported as ITEM_UNAVAILABLE with the message "SKU not
                                    // available".
                                    if ((list != null) && (list.size() != 0) && (list.get(0).getSku().equals(productIdCopy))) {
                                        SkuDetails skuDetails = list.get(0);
                                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetails)
                                                .build();
                                        // This result covers only launching the flow. When the
                                        // launch succeeds, the purchase outcome comes later
                                        // through onPurchasesUpdated, and m_PurchaseToken stays
                                        // set until then. ITEM_ALREADY_OWNED at launch is reported
                                        // as a restored purchase, not a failure.
                                        BillingResult result = m_BillingClient.launchBillingFlow(m_Activity, flowParams);
                                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                            if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                                                handlePurchaseRestored(m_PurchaseToken, productIdCopy);
                                            else
                                                handlePurchaseFailed(m_PurchaseToken, productIdCopy, result.getResponseCode(), result.getDebugMessage());
                                        }
                                    } else
                                        handlePurchaseFailed(m_PurchaseToken, productIdCopy, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "SKU not available");
                                } else
                                    handlePurchaseFailed(m_PurchaseToken, productIdCopy, billingResult.getResponseCode(), billingResult.getDebugMessage());
                            }
                        });
                // Reads the field back instead of returning the argument. It still holds the
                // product id unless a completion handler has already cleared it.
                productId = m_PurchaseToken;
            }
        }
        return productId;
    }

    /**
     * Only the first purchase in the list is handled, and it is acknowledged before success is
     * reported, so a success callback means Play has recorded the acknowledgement. Play requires
     * each purchase to be acknowledged or consumed.
     */
    @Override
    public void onPurchasesUpdated(@NonNull @NotNull BillingResult billingResult, @Nullable @org.jetbrains.annotations.Nullable List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            Purchase purchase = list.get(0);
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            m_BillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull @NotNull BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // The product id sent to native code is the id this class
                                // requested, read from m_PurchaseToken when the acknowledgement
                                // returns, not the SKU in the purchase JSON.
                                handlePurchaseSucceeded(m_PurchaseToken, m_PurchaseToken, purchase.getOriginalJson(), purchase.getSignature());
                            } else {
                                handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, billingResult.getResponseCode(), billingResult.getDebugMessage());
                            }
                        }
                    });
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            handlePurchaseRestored(m_PurchaseToken, m_PurchaseToken);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            handlePurchaseCancelled(m_PurchaseToken, m_PurchaseToken);
        } else {
            handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }

    /**
     * Every purchase outcome handler clears m_PurchaseToken before notifying. As a result, native
     * code may start another purchase from inside the callback without getting "Purchase already
     * in progress."
     */
    private synchronized void handlePurchaseSucceeded(Object token, String productId, String purchaseData, String purchaseSignature) {
        Log.i(TAG, String.format("%s: Purchase succeeded.", productId));
        m_PurchaseToken = null;
        notifyPurchaseSucceeded(token, productId, purchaseData, purchaseSignature);
    }

    private synchronized void handlePurchaseRestored(Object token, String productId) {
        Log.i(TAG, String.format("%s: Purchase restored.", productId));
        m_PurchaseToken = null;
        notifyPurchaseRestored(token, productId);
    }

    private synchronized void handlePurchaseCancelled(Object token, String productId) {
        Log.i(TAG, String.format("%s: Purchase cancelled.", productId));
        m_PurchaseToken = null;
        notifyPurchaseCancelled(token, productId);
    }

    private synchronized void handlePurchaseFailed(Object token, String productId, int responseCode, String message) {
        // resultToString turns the numeric code into a readable name for the log only. Native code
        // still receives the raw integer.
        Log.e(TAG, String.format("%s: Purchase failed with code '%s'. Reason: %s", productId, resultToString(responseCode), message));
        m_PurchaseToken = null;
        notifyPurchaseFailed(token, productId, responseCode, message);
    }

    /**
     * Mirrors purchase: it returns the product id as the token, allows only one consumption at a
     * time for any product, and blocks consumption of a product whose purchase is still running.
     */
    public synchronized Object consume(String productId) {
        final String productIdCopy = productId;

        int serviceState = m_BillingClient.getConnectionState();

        if (serviceState != BillingClient.ConnectionState.CONNECTED) {
            final int connectionState = serviceState;
            // As in purchase, the rejection is posted to the UI thread, and reconnection is tried
            // only when the client is neither CONNECTING nor CLOSED.
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleConsumeFailed(productIdCopy, productIdCopy, BillingClient.BillingResponseCode.ERROR, "Billing service is not ready.");
                    if ((connectionState != BillingClient.ConnectionState.CONNECTING) && (connectionState != BillingClient.ConnectionState.CLOSED))
                        startConnection();
                }
            });
        } else {
            boolean isConsumptionInProgress = m_ConsumeToken != null;
            boolean isPurchaseInProgress = (m_PurchaseToken != null) && (m_PurchaseToken.equals(productId));
            if (isConsumptionInProgress || isPurchaseInProgress) {
                final boolean consumptionInProgress = isConsumptionInProgress;
                m_Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (consumptionInProgress)
                            handleConsumeFailed(productIdCopy, productIdCopy, BillingClient.BillingResponseCode.ERROR, "Consumption already in progress.");
                        else
                            handleConsumeFailed(productIdCopy, productIdCopy, BillingClient.BillingResponseCode.ERROR, "Purchase of this product is already in progress.");
                    }
                });
            } else {
                m_ConsumeToken = productId;

                // Consumption needs the purchase token from the cache. On a cache miss, the in-app
                // and subscription purchases are refreshed first and the lookup is repeated. A
                // product still missing after the refresh ends in "Product information is not
                // available."
                PurchaseInfo purchaseInfo = getPurchaseInfo(productId);
                if (purchaseInfo == null) {
                    final String productIdCopy2 = productId;
                    updatePurchaseInfoAsync(new IUpdatePurchaseInfoListener() {
                        @Override
                        public void onReady(BillingResult billingResult) {
                            PurchaseInfo purchaseInfo = getPurchaseInfo(productIdCopy2);
                            startConsume(productIdCopy2, purchaseInfo, true);
                        }
                    });
                } else startConsume(productId, purchaseInfo, true);
                // Same read-back as in purchase. It returns null only if a consume handler has
                // already cleared m_ConsumeToken.
                productId = m_ConsumeToken;
            }
        }
        return productId;
    }

    /**
     * allowRetry limits the ITEM_NOT_OWNED recovery to one cache refresh. The retry passes false,
     * so a second ITEM_NOT_OWNED falls to the explanatory failure branch and does not loop.
     */
    private void startConsume(final String productId, PurchaseInfo purchaseInfo, final boolean allowRetry) {
        if ((purchaseInfo != null) && (purchaseInfo.purchaseToken != null)) {
            ConsumeResponseListener consumeHandler = new ConsumeResponseListener() {
                private boolean m_ConsumeRetried = false;

                @Override
                public void onConsumeResponse(@NonNull @NotNull BillingResult billingResult, @NonNull @NotNull String purchaseToken) {
                    // A stale purchase cache may report ITEM_NOT_OWNED; refresh it and retry once.
                    if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) && allowRetry) {
                        updatePurchaseInfoAsync(new IUpdatePurchaseInfoListener() {
                            @Override
                            public void onReady(BillingResult billingResult) {
                                PurchaseInfo purchaseInfo = getPurchaseInfo(productId);
                                startConsume(productId, purchaseInfo, false);
                            }
                        });
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // m_ConsumeToken is read when the response arrives. It still holds the
                        // product id, because no second consumption can start while it is set.
                        handleConsumeSucceeded(m_ConsumeToken, productId);
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                        handleConsumeFailed(m_ConsumeToken, productId, billingResult.getResponseCode(), "Product was not purchased therefore cannot be consumed.");
                    } else {
                        handleConsumeFailed(m_ConsumeToken, productId, billingResult.getResponseCode(), billingResult.getDebugMessage());
                    }
                }
            };
            final ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseInfo.purchaseToken)
                            .build();
            m_BillingClient.consumeAsync(consumeParams, consumeHandler);
        } else {
            if ((purchaseInfo != null) && (purchaseInfo.purchaseToken == null)) {
                handleConsumeFailed(m_ConsumeToken, productId, BillingClient.BillingResponseCode.ERROR, "Product information does not contain purchase token.");
            } else {
                handleConsumeFailed(m_ConsumeToken, productId, BillingClient.BillingResponseCode.ERROR, "Product information is not available.");
            }
        }
    }

    /**
     * Removing the cached purchase after consumption makes a later consume of the same product
     * refresh the cache, so the spent token is not reused.
     */
    private synchronized void handleConsumeSucceeded(Object token, String productId) {
        Log.i(TAG, String.format("Consume succeeded: %s", productId));
        m_ConsumeToken = null;
        removePurchaseInfo(productId);
        notifyConsumeSucceeded(token, productId);
    }

    /**
     * A failed consumption leaves the cache entry in place, so a retry can use the same purchase
     * token without a query.
     */
    private synchronized void handleConsumeFailed(Object token, String productId, int responseCode, String message) {
        Log.e(TAG, String.format("%s: Consume failed with code '%s'. Reason: %s", productId, resultToString(responseCode), message));
        m_ConsumeToken = null;
        notifyConsumeFailed(token, productId, responseCode, message);
    }


    /**
     * The token is a new Object, so native code tells restores apart by identity. Only in-app
     * purchases are queried. Each one is cached and announced with notifyRestoreProduct, then
     * notifyRestoreSucceeded ends the restore. With no purchases, only the success call is made.
     */
    public Object restoreProducts() {
        Object restoreToken = new Object();

        int serviceState = m_BillingClient.getConnectionState();

        if (serviceState != BillingClient.ConnectionState.CONNECTED) {
            final int connectionState = serviceState;
            final Object token = restoreToken;
            // Rejections post to the UI thread with the fresh token, so each rejected call still
            // receives exactly one failure callback for its own token.
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleRestoreFailed(token, BillingClient.BillingResponseCode.ERROR, "Billing service is not ready.");
                    if ((connectionState != BillingClient.ConnectionState.CONNECTING) && (connectionState != BillingClient.ConnectionState.CLOSED))
                        startConnection();
                }
            });
        } else {
            if (m_RestoreToken != null) {
                final Object token = restoreToken;
                m_Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleRestoreFailed(token, BillingClient.BillingResponseCode.ERROR, "Restore already in progress.");
                    }
                });
            } else {
                m_RestoreToken = restoreToken;
                m_BillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                        new PurchasesResponseListener() {
                            public void onQueryPurchasesResponse(@NonNull @NotNull BillingResult queryBillingResult, @NonNull @NotNull List<Purchase> subsPurchasesList) {
                                if ((queryBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (subsPurchasesList != null)) {
                                    for (Purchase purchase : subsPurchasesList) {
                                        addPurchaseInfo(purchase.getOriginalJson(), purchase.getSignature());
                                        // Only the first SKU of each purchase is reported, so a
                                        // purchase that covers several SKUs is announced under one
                                        // id.
                                        handleRestoreProduct(m_RestoreToken, purchase.getSkus().get(0));
                                    }
                                    handleRestoreSucceeded(m_RestoreToken);
                                } else {
                                    handleRestoreFailed(m_RestoreToken, queryBillingResult.getResponseCode(), queryBillingResult.getDebugMessage());
                                }
                            }
                        });
                // Returns the stored token. It is the same object created above unless a restore
                // handler has already cleared the field.
                restoreToken = m_RestoreToken;
            }
        }
        return restoreToken;
    }

    /**
     * Does not clear m_RestoreToken, because more products may follow. Only handleRestoreSucceeded
     * or handleRestoreFailed ends the restore.
     */
    private synchronized void handleRestoreProduct(Object token, String productId) {
        Log.i(TAG, String.format("Product restored: %s", productId));
        notifyRestoreProduct(token, productId);
    }

    private synchronized void handleRestoreSucceeded(Object token) {
        Log.i(TAG, String.format("Restore succeded."));
        m_RestoreToken = null;
        notifyRestoreSucceeded(token);
    }

    private synchronized void handleRestoreFailed(Object token, int responseCode, String message) {
        Log.e(TAG, String.format("Restore failed with code '%s'. Reason: %s", resultToString(responseCode), message));
        m_RestoreToken = null;
        notifyRestoreFailed(token, responseCode, message);
    }

    /**
     * Queries in-app purchases, caches every one returned, and then looks the requested product up
     * in the cache. Because the lookup reads the cache, an entry stored by an earlier query also
     * counts. Success also requires an OK response, a non-null list and both data and signature on
     * the entry.
     */
    public synchronized Object getPurchaseDetails(String productId) {
        Object purchaseDetailsToken = new Object();

        int serviceState = m_BillingClient.getConnectionState();

        final String productIdCopy = productId;
        if (serviceState != BillingClient.ConnectionState.CONNECTED) {

            final int connectionState = serviceState;
            final Object token = purchaseDetailsToken;
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handlePurchaseDetailsFailed(token, productIdCopy, BillingClient.BillingResponseCode.ERROR, "Billing service is not ready.");
                    if ((connectionState != BillingClient.ConnectionState.CONNECTING) && (connectionState != BillingClient.ConnectionState.CLOSED))
                        startConnection();
                }
            });
        } else {
            if (m_PurchaseDetailsToken != null) {
                final Object token = purchaseDetailsToken;
                m_Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handlePurchaseDetailsFailed(token, productIdCopy, BillingClient.BillingResponseCode.ERROR, "Query already in progress.");
                    }
                });
            } else {
                m_PurchaseDetailsToken = purchaseDetailsToken;
                m_BillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                        new PurchasesResponseListener() {
                            public void onQueryPurchasesResponse(@NonNull @NotNull BillingResult queryBillingResult, @Nullable @org.jetbrains.annotations.Nullable List<Purchase> subsPurchasesList) {
                                // Caching runs before the response code is checked, so purchases
                                // in a list that arrives with a non-OK code are still stored.
                                if (subsPurchasesList != null) {
                                    for (Purchase purchase : subsPurchasesList) {
                                        addPurchaseInfo(purchase.getOriginalJson(), purchase.getSignature());
                                    }
                                }
                                PurchaseInfo purchaseInfo = getPurchaseInfo(productIdCopy);
                                if ((queryBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (subsPurchasesList != null) && (purchaseInfo != null) && (purchaseInfo.purchaseData != null) && (purchaseInfo.purchaseSignature != null)) {
                                    handlePurchaseDetailsSucceeded(m_PurchaseDetailsToken, productIdCopy, purchaseInfo.purchaseData, purchaseInfo.purchaseSignature);
                                } else {
                                    // When the product is simply not owned, the query's own code
                                    // is passed on. Example: an OK response that lacks the product
                                    // reports a failure with code OK.
                                    handlePurchaseDetailsFailed(m_PurchaseDetailsToken, productIdCopy, queryBillingResult.getResponseCode(), queryBillingResult.getDebugMessage());
                                }
                            }
                        }
                );

                purchaseDetailsToken = m_PurchaseDetailsToken;
            }
        }
        return purchaseDetailsToken;
    }

    private synchronized void handlePurchaseDetailsSucceeded(Object token, String productId, String purchaseData, String purchaseSignature) {
        Log.i(TAG, String.format("Purchase details query succeded."));
        m_PurchaseDetailsToken = null;
        notifyPurchaseDetailsSucceeded(token, productId, purchaseData, purchaseSignature);
    }

    private synchronized void handlePurchaseDetailsFailed(Object token, String productId, int responseCode, String message) {
        Log.e(TAG, String.format("Purchase details query failed with code '%s'. Reason: %s", resultToString(responseCode), message));
        m_PurchaseDetailsToken = null;
        notifyPurchaseDetailsFailed(token, productId, responseCode, message);
    }

    /**
     * Splits the ids into one INAPP and one SUBS query that share a single handler. The handler
     * counts the responses and reports once, after the expected number has arrived. A new Object
     * serves as the token, as in restoreProducts.
     */
    public synchronized Object getProductDetails(String[] productIds) {
        Object queryToken = new Object();
        int serviceState = m_BillingClient.getConnectionState();

        if (serviceState != BillingClient.ConnectionState.CONNECTED) {
            final int connectionState = serviceState;
            final Object token = queryToken;
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleQueryFailed(token, BillingClient.BillingResponseCode.ERROR, "Billing service is not ready.");
                    if ((connectionState != BillingClient.ConnectionState.CONNECTING) && (connectionState != BillingClient.ConnectionState.CLOSED))
                        startConnection();
                }
            });
        } else {
            if (m_QueryToken != null) {
                final Object token = queryToken;
                m_Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleQueryFailed(token, BillingClient.BillingResponseCode.ERROR, "Query already in progress.");
                    }
                });
            } else {
                m_QueryToken = queryToken;
                List<String> iapSkuList = new ArrayList<>();
                List<String> subsSkuList = new ArrayList<>();

                for (String productId : productIds)
                    if(getProductType(productId) == PRODUCT_TYPE_SUBSCRIPTION)
                        subsSkuList.add(productId);
                    else
                        iapSkuList.add(productId);

                // One response per non-empty query; the result is reported after the last one.
                final int expectedResponseCount = (iapSkuList.isEmpty() ? 0 : 1) + (subsSkuList.isEmpty() ? 0 : 1);
                // m_LastResult is assigned only from OK responses with a list, so at the end it is
                // either null or OK. Example: INAPP returns two SKUs and SUBS fails, so the query
                // succeeds with both JSON strings. If both fail, it reports the failure code of
                // whichever response arrived last.
                SkuDetailsResponseListener handler = new SkuDetailsResponseListener() {
                    private int m_ResponseCount = 0;
                    private Object m_SyncToken = new Object();
                    private BillingResult m_LastResult = null;
                    private List<String> m_Result = new ArrayList<String>();

                    @Override
                    public void onSkuDetailsResponse(@NonNull @NotNull BillingResult billingResult, @Nullable @org.jetbrains.annotations.Nullable List<SkuDetails> list) {
                        boolean lastResult = false;
                        // The count and the collected list are guarded, in case the two responses
                        // arrive on different threads. Only the response whose count reaches
                        // expectedResponseCount sets lastResult.
                        synchronized (m_SyncToken) {
                            m_ResponseCount++;
                            lastResult = m_ResponseCount == expectedResponseCount;
                            if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (list != null)) {
                                for (SkuDetails skuDetails : list) {
                                    m_Result.add(skuDetails.getOriginalJson());
                                }
                                if (m_LastResult == null || (m_LastResult.getResponseCode() == BillingClient.BillingResponseCode.OK))
                                    m_LastResult = billingResult;
                            }
                        }
                        if(lastResult) {
                            // Only the last response gets here, after every write to m_Result has
                            // happened under the lock, so the array holds the details from every
                            // successful response.
                            if ((m_LastResult != null) && (m_LastResult.getResponseCode() == BillingClient.BillingResponseCode.OK)) {
                                String[] resultArray = new String[m_Result.size()];
                                resultArray = m_Result.toArray(resultArray);
                                // The array order follows arrival order and then the order within
                                // each list. It is not the order of productIds.
                                handleQuerySucceeded(m_QueryToken, resultArray);
                            } else if (m_LastResult != null) {
                                handleQueryFailed(m_QueryToken, m_LastResult.getResponseCode(), m_LastResult.getDebugMessage());
                            } else
                                handleQueryFailed(m_QueryToken, billingResult.getResponseCode(), billingResult.getDebugMessage());
                        }
                    }
                };
                // Both queries pass the same handler instance. That is what lets m_ResponseCount
                // and m_Result combine the two responses.
                if(!iapSkuList.isEmpty()) {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(iapSkuList).setType(BillingClient.SkuType.INAPP);
                    m_BillingClient.querySkuDetailsAsync(params.build(), handler);
                }
                if(!subsSkuList.isEmpty()) {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(subsSkuList).setType(BillingClient.SkuType.SUBS);
                    m_BillingClient.querySkuDetailsAsync(params.build(), handler);
                }

                // Same read-back as in the other requests. It returns the new Object unless the
                // handler has already finished and cleared the field.
                queryToken = m_QueryToken;
            }
        }
        return queryToken;
    }

    /**
     * Clears the in-progress field first, so native code can issue another product query from
     * within the callback.
     */
    private synchronized void handleQuerySucceeded(Object token, String[] details) {
        Log.i(TAG, String.format("Query succeeded."));
        m_QueryToken = null;
        notifyQuerySucceeded(token, details);
    }

    private synchronized void handleQueryFailed(Object token, int responseCode, String message) {
        Log.e(TAG, String.format("Query failed with code '%s'. Reason: %s", resultToString(responseCode), message));
        m_QueryToken = null;
        notifyQueryFailed(token, responseCode, message);
    }

    /**
     * Used only to build log messages. Codes with no case are formatted with their number in the
     * default branch.
     */
    private String resultToString(int responseCode) {
        String result;
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                result = "OK";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                result = "USER_CANCELED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                result = "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                result = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                result = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                result = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                result = "ERROR";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                result = "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                result = "ITEM_NOT_OWNED";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                result = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                result = "SERVICE_DISCONNECTED";
                break;
            case -3:
                result = "SERVICE_TIMEOUT";
                break;
            default:
                result = String.format("Unknown result code %d.", responseCode);
                break;
        }
        return result;
    }

    /**
     * Called once when a cache refresh ends. It receives the result of the last query made, and
     * callers then read the cache instead of the result.
     */
    private interface IUpdatePurchaseInfoListener {
        void onReady(BillingResult result);
    }

    // Refreshes cached purchases: in-app products first, then subscriptions.
    private void updatePurchaseInfoAsync(IUpdatePurchaseInfoListener listener) {
        // The same listener is passed again for the SUBS query, and m_FirstPass separates the two
        // passes. A non-OK INAPP result reports straight away without querying subscriptions. Each
        // purchase is also announced through handleRestoreProduct with whatever m_RestoreToken
        // holds at that moment.
        PurchasesResponseListener purchaseResponseListener = new PurchasesResponseListener() {
            boolean m_FirstPass = true;

            @Override
            public void onQueryPurchasesResponse(@NonNull @NotNull BillingResult queryBillingResult, @NonNull @NotNull List<Purchase> list) {
                if (queryBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && (list != null)) {
                    for (Purchase purchase : list) {
                        addPurchaseInfo(purchase.getOriginalJson(), purchase.getSignature());
                        handleRestoreProduct(m_RestoreToken, purchase.getSkus().get(0));
                    }
                    if (m_FirstPass) {
                        m_FirstPass = false;
                        m_BillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, this);
                    } else
                        listener.onReady(queryBillingResult);
                }
                else {
                    listener.onReady(queryBillingResult);
                }
            }
        };
        m_BillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchaseResponseListener);
    }

    /**
     * Parses productId and purchaseToken from the purchase JSON and stores the entry under that
     * productId, replacing an older one. getString throws when a key is missing, and that
     * exception is caught, so JSON lacking either key leaves the cache unchanged and returns null.
     */
    private String addPurchaseInfo(String purchaseData, String purchaseSignature) {
        String result = null;
        try {
            PurchaseInfo purchaseInfo = new PurchaseInfo();
            JSONObject json = new JSONObject(purchaseData);
            purchaseInfo.productId = json.getString("productId");
            purchaseInfo.purchaseToken = json.getString("purchaseToken");
            purchaseInfo.purchaseData = purchaseData;
            purchaseInfo.purchaseSignature = purchaseSignature;
            // The map has its own monitor, separate from the lock on this object, because the
            // query callbacks call this without holding the object's lock.
            synchronized (m_PurchaseInfo) {
                if (m_PurchaseInfo.containsKey(purchaseInfo.productId))
                    m_PurchaseInfo.remove(purchaseInfo.productId);
                m_PurchaseInfo.put(purchaseInfo.productId, purchaseInfo);
            }
            result = purchaseInfo.productId;
        }
        catch (Exception e) { }

        return result;
    }

    /**
     * Removing an id that is not cached does nothing.
     */
    private void removePurchaseInfo(String productId) {
        synchronized (m_PurchaseInfo) {
            if(m_PurchaseInfo.containsKey(productId))
                m_PurchaseInfo.remove(productId);
        }
    }

    /**
     * Returns null when the product is not cached. consume and the refresh callbacks treat that as
     * "information not available".
     */
    private PurchaseInfo getPurchaseInfo(String productId) {
        PurchaseInfo result = null;
        synchronized (m_PurchaseInfo) {
            if(m_PurchaseInfo.containsKey(productId))
                result = m_PurchaseInfo.get(productId);
        }

        return result;
    }

    /**
     * The bodies of these methods live in a native library reached through JNI. The synchronized
     * handlers call them while holding this object's monitor. A call back into a public method on
     * the same thread therefore re-enters, but another thread waits until the notify call returns.
     */
    private native void notifyServiceReady();
    private native void notifyServiceNotReady();
    private native void notifyServiceNotSupported(int result, String message);

    /**
     * The token parameters tell native code which request a result belongs to. purchase and
     * consume use the product id string, while restore, purchase-details and product queries use a
     * new Object.
     */
    private native void notifyPurchaseSucceeded(Object token, String productId, String purchaseData, String signature);
    private native void notifyPurchaseFailed(Object token, String productId, int result, String message);
    private native void notifyPurchaseCancelled(Object token, String productId);
    private native void notifyPurchaseRestored(Object token, String productId);

    private native void notifyRestoreProduct(Object token, String productId);
    private native void notifyRestoreSucceeded(Object token);
    private native void notifyRestoreFailed(Object token, int result, String message);

    private native void notifyConsumeSucceeded(Object token, String productId);
    private native void notifyConsumeFailed(Object token, String productId, int result, String message);

    private native void notifyQuerySucceeded(Object token, String[] details);
    private native void notifyQueryFailed(Object token, int result, String message);

    private native void notifyPurchaseDetailsSucceeded(Object token, String productId, String purchaseData, String signature);
    private native void notifyPurchaseDetailsFailed(Object token, String productId, int result, String message);

    /**
     * Only the value 2 changes behaviour, by selecting SUBS queries. PRODUCT_TYPE_UNDEFINED is
     * what getProductType returns for unregistered ids.
     */
    private final int PRODUCT_TYPE_SUBSCRIPTION = 2;
    private final int PRODUCT_TYPE_UNDEFINED    = 3;
    private final String TAG = "GooglePlayStore";
    private final Activity m_Activity;
    private final BillingClient m_BillingClient;
    private boolean m_IsFirstRun = true;
    /**
     * Holds the product id of the running purchase, or null when none is running. The other token
     * fields below follow the same single-slot rule for their kind of request.
     */
    private String m_PurchaseToken = null;
    private String m_ConsumeToken = null;
    private Object m_RestoreToken = null;
    private Object m_PurchaseDetailsToken = null;
    private Object m_QueryToken = null;
    /**
     * Maps a product id to its last cached purchase. Every access goes through a synchronized
     * block on this map.
     */
    private final Map<String, PurchaseInfo> m_PurchaseInfo = new HashMap<String, PurchaseInfo>();
    /**
     * Product types registered by setProductType. Ids missing from this map are queried as in-app.
     */
    private final Map<String, Integer> m_ProductTypes = new HashMap<String, Integer>();
    private boolean m_IsPaused = false;
}
