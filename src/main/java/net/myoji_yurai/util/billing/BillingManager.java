/*
 * Connects to the billing service as soon as it is built, then lets a screen start purchases and
 * consume them by token, passing each outcome to one BillingUpdatesListener. The client field is
 * the state every method shares. destroy ends its connection and clears it, after which
 * initiatePurchaseFlow and consumeAsync return without doing anything. Purchase results come back
 * through onPurchasesUpdated, which this class receives because it registers itself as the
 * client's listener.
 */
package net.myoji_yurai.util.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Wraps the Play Billing client for a screen: connects, starts purchase flows, consumes, and
 * hands completed purchases to the screen's listener.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /**
     * Callbacks into the owning screen; all three are driven by the billing client's asynchronous
     * replies, not by the calls that started them.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingUpdatesListener updatesListener;
    /**
     * Null after destroy; the null checks in the public methods depend on this.
     */
    private BillingClient billingClient;

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        this.activity = activity;
        this.updatesListener = updatesListener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Setup is reported only on an OK code; any other code, and a later disconnect,
                // call nothing on the listener.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    BillingManager.this.updatesListener.onBillingClientSetupFinished();
                }
            }

            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void initiatePurchaseFlow(String skuId, String billingType) {
        if (billingClient == null) {
            return;
        }
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build());
    }

    public void consumeAsync(String purchaseToken) {
        if (billingClient == null) {
            return;
        }
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                new ConsumeResponseListener() {
                    public void onConsumeResponse(BillingResult billingResult, String token) {
                        // The response code is passed on as is, so the listener also hears of
                        // failed consumes and must check the code itself.
                        updatesListener.onConsumeFinished(token, billingResult.getResponseCode());
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK code with a list reaches the listener; a cancelled or failed flow is just
        // logged with its code.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            updatesListener.onPurchasesUpdated(purchases);
        } else {
            Log.i(TAG, "purchase flow ended with code " + billingResult.getResponseCode());
        }
    }

    public void destroy() {
        if (billingClient != null) {
            billingClient.endConnection();
            // Clearing the field turns a second destroy call into a no-op.
            billingClient = null;
        }
    }
}
