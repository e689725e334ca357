/*
 * Connects to Play Billing, loads product details and purchases, and turns each bought purchase
 * into the app's unlocked state. A screen calls startConnection with its callback and waits for
 * onBillingReady. It then calls queryPurchases, querySkuDetails or launchBillingFlow, and every
 * result goes to the callback handed in most recently. handlePurchases writes the licence and the
 * subscription flag and acknowledges purchases, for queried and newly bought ones alike.
 */
package billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.obvero.reminder.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.common.ReminderPreferences;
import app.common.SettingsState;
import logging.Logger;

/**
 * The app's one connection to Play Billing: the donations (in-app products) and the web interface
 * subscription. Results go to the BillingCallback of the screen that started the connection. A
 * bought donation unlocks the app (licence type 1), a bought subscription turns the web feature on.
 */
public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener
{
    public interface BillingCallback
    {
        void onInAppPurchasesLoaded(List<Purchase> purchases);

        void onSubsPurchasesLoaded(List<Purchase> purchases);

        void onPurchasesChanged(List<Purchase> purchases);

        void onBillingReady();

        void onSkuDetailsLoaded(Map<String, ProductDetails> skuDetails);
    }

    private static final List<String> IN_APP_PRODUCTS = Arrays.asList("very_small", "small", "normal", "support",
            "support_high", "support_very_high", "suppport_awesome");
    private static final List<String> SUBS_PRODUCTS = Arrays.asList("webinterface", "webinterface_yearly");

    /**
     * There is one instance per Application; getInstance replaces it when called with another
     * application object.
     */
    private static BillingManager instance;

    private final Application application;
    private final BillingClient billingClient;
    /**
     * This is set by startConnection and replaced by each later call, so results reach the screen
     * that connected last; queries and flows need it to be set first.
     */
    private BillingCallback callback;

    /** The loaded product details by product id. */
    public final Map<String, ProductDetails> skuDetails = new HashMap<>();

    private BillingManager(Application application)
    {
        this.application = application;
        // The manager itself receives the purchase updates and the setup result. Pending purchases
        // are allowed, and handlePurchases skips them until they are PURCHASED.
        billingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
    }

    public static synchronized BillingManager getInstance(Application application)
    {
        // A different Application object gets a new manager with a new billing client, instead of
        // reusing one bound to the old context.
        if (instance == null || instance.application != application)
        {
            instance = new BillingManager(application);
        }
        return instance;
    }

    /** The donation's name and price as a button shows them. */
    public static String getDonationText(Context context, String name, String price)
    {
        return context.getString(R.string.donation_text, name, price);
    }

    /** Reports onBillingReady to the callback once the store is connected. */
    public void startConnection(BillingCallback callback)
    {
        this.callback = callback;
        // An already connected client answers at once, without a second setup round trip.
        if (billingClient.isReady())
        {
            callback.onBillingReady();
        } else
        {
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            // On failure the result is only logged, so the callback never hears onBillingReady.
            callback.onBillingReady();
        } else
        {
            Logger.warn("BillingManager", "Billing not available: " + billingResult.getDebugMessage());
        }
    }

    @Override
    public void onBillingServiceDisconnected()
    {
        // This is only logged; the next startConnection call sees isReady false and connects
        // again.
        Logger.warn("BillingManager", "Billing service disconnected.");
    }

    public void queryPurchases(boolean inApp, boolean subs)
    {
        if (inApp)
        {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    (billingResult, purchases) -> {
                        // A failed query is dropped without a callback.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                        handlePurchases(purchases);
                        callback.onInAppPurchasesLoaded(purchases);
                    });
        }
        if (subs)
        {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                    (billingResult, purchases) -> {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                        // A subscription that is no longer returned has ended.
                        new ReminderPreferences(application).setSubscription(false);
                        handlePurchases(purchases);
                        callback.onSubsPurchasesLoaded(purchases);
                    });
        }
    }

    /** Loads the details of the app's products of the given type ("inapp" or "subs"). */
    public void querySkuDetails(String type)
    {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Any type other than "subs" gets the in-app product list; for example,
        // querySkuDetails("subs") asks for the two web interface products.
        for (String productId : BillingClient.ProductType.SUBS.equals(type) ? SUBS_PRODUCTS : IN_APP_PRODUCTS)
        {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(type).build());
        }
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (billingResult, productDetailsList) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                    for (ProductDetails productDetails : productDetailsList)
                    {
                        // Entries accumulate across calls. After both types are loaded, the map
                        // holds in-app and subscription details together, and the callback
                        // receives the whole map each time.
                        skuDetails.put(productDetails.getProductId(), productDetails);
                    }
                    callback.onSkuDetailsLoaded(skuDetails);
                });
    }

    public void launchBillingFlow(Activity activity, BillingFlowParams billingFlowParams)
    {
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            Logger.warn("BillingManager", "Billing flow not started: " + billingResult.getDebugMessage());
        }
    }

    /** The store's answer to a billing flow. */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // A cancelled or failed flow, or an OK result without a list, ends here without reaching
        // the callback.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
        {
            Logger.info("BillingManager", "Nothing bought: " + billingResult.getResponseCode());
            return;
        }
        handlePurchases(purchases);
        callback.onPurchasesChanged(purchases);
    }

    /** Unlocks what the bought purchases pay for and acknowledges them to the store. */
    private void handlePurchases(List<Purchase> purchases)
    {
        for (Purchase purchase : purchases)
        {
            // Pending and other non-purchased states unlock nothing and are not acknowledged.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            // A purchase counts as a subscription only when every one of its products is in
            // SUBS_PRODUCTS; anything else, including a mixed purchase, sets licence type 1.
            if (SUBS_PRODUCTS.containsAll(purchase.getProducts()))
            {
                new ReminderPreferences(application).setSubscription(true);
            } else
            {
                SettingsState.getInstance().setLicense(true, 1);
            }
            // Unacknowledged purchases are acknowledged by their token, and the result is only
            // logged.
            if (!purchase.isAcknowledged())
            {
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                        result -> Logger.info("BillingManager", "Purchase acknowledged: " + result.getResponseCode()));
            }
        }
    }
}
