/*
 * Donation screen with seven one-time purchase buttons, driven through BillingManager with this
 * fragment as the callback. onResume starts the billing connection, and onBillingReady then
 * queries purchases and in-app product details. onSkuDetailsLoaded writes each product's localized
 * price label onto its button. A button click looks up the matching product and launches the
 * purchase flow. Any purchase change closes the activity with RESULT_OK. A product id string must
 * be identical in the label switch and in the click lookup for its button to both show a price and
 * buy.
 */
package app.backup.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.common.ReminderNotifier;
import app.common.SettingsState;
import app.contacts.ReminderTools;

import billing.BillingManager;

import com.google.common.collect.ImmutableList;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.obvero.reminder.R;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.List;
import java.util.Map;
import java.util.Set;

import logging.Logger;

public class DonateOptionsFragment extends Fragment implements BillingManager.BillingCallback
{
    /**
     * Captured in onCreate and used by the billing callbacks and the click handler.
     */
    private AppCompatActivity activity;
    /**
     * Used both to build button icons and to check for the separate license app in onBillingReady.
     */
    private ReminderTools iconHelper;
    /**
     * Assigned in onResume, not onCreate. btnPurchaseOnClick reads its skuDetails map to find the
     * tapped product.
     */
    private BillingManager billingManager;

    private Button btnVerySmall, btnSmall, btnNormal, btnSupport, btnSupportHigh, btnSupportVeryHigh, btnSupportAwesome;

    /**
     * Set true once any product with a one-time offer has been loaded, and never reset afterwards.
     * Until then btnPurchaseOnClick ignores taps; after it, every button is active even if its own
     * product had no price.
     */
    private boolean pricesLoaded = false;

    @Override
    public void onPurchasesChanged(List purchasesList) {
        Logger.info("DonateOptionsFragment", "onPurchaseUpdated was called.");
        activity.setResult(AppCompatActivity.RESULT_OK);
        activity.finish();
    }

    @Override
    public void onInAppPurchasesLoaded(List inAppPurchases)
    {
    }

    @Override
    public void onSubsPurchasesLoaded(List subsPurchases)
    {
    }

    @Override
    public void onBillingReady() {
        // inApp is true only when the license app is not installed and the user is either
        // unlicensed or has a license type other than 0. Example: license app missing, user
        // licensed with type 0 gives !false && (false || false), which is false.
        boolean inApp = !iconHelper.isLicenseAppInstalled(activity) && (!SettingsState.getInstance().isLicensed() || SettingsState.getInstance().getLicenseType() != 0);
        // Fetch purchases
        billingManager.queryPurchases(inApp, true);
        // Fetch sku details
        billingManager.querySkuDetails("inapp");
    }

    @Override
    public void onSkuDetailsLoaded(Map skuDetails) {
        // Buttons are relabelled inside runOnUiThread because Android views may only be changed on
        // the main thread.
        activity.runOnUiThread(() -> {
            // The raw Map is treated as String keys with ProductDetails values. An entry of any
            // other type would throw ClassCastException at the casts below.
            for (Map.Entry entry : (Set<Map.Entry>) skuDetails.entrySet()) {
                String productId = (String) entry.getKey();
                ProductDetails productDetail = (ProductDetails) entry.getValue();

                // Entries without a one-time offer are skipped. Their button keeps its layout text and
                // does not count toward pricesLoaded.
                if (productDetail.getOneTimePurchaseOfferDetails() == null) {
                    Logger.info("DonateOptionsFragment", "Skipping because it has no oneTimePurchaseOfferDetail");
                    continue;
                }

                pricesLoaded = true;
                // The label is built by BillingManager.getDonationText from the product's display
                // name and its formatted one-time price.
                String donationText = BillingManager.getDonationText(activity, productDetail.getName(), productDetail.getOneTimePurchaseOfferDetails().getFormattedPrice());

                // Ids that are not listed here change no button. Each key must match the string
                // used for the same button in btnPurchaseOnClick.
                switch (productId) {
                    case "support":
                        btnSupport.setText(donationText);
                        break;
                    case "support_high":
                        btnSupportHigh.setText(donationText);
                        break;
                    case "normal":
                        btnNormal.setText(donationText);
                        break;
                    case "suppport_awesome":
                        btnSupportAwesome.setText(donationText);
                        break;
                    case "very_small":
                        btnVerySmall.setText(donationText);
                        break;
                    case "small":
                        btnSmall.setText(donationText);
                        break;
                    case "support_very_high":
                        btnSupportVeryHigh.setText(donationText);
                        break;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Activity and ReminderTools are set before super.onCreate so that onCreateView and later
        // callbacks can use them.
        activity = (AppCompatActivity) getActivity();
        iconHelper = new ReminderTools(activity);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView  = inflater.inflate(R.layout.donation_options_fragment, container, false);

        btnVerySmall = rootView.findViewById(R.id.btnDonationVerySmall);
        // Each button gets a 24-unit icon in the left slot of setCompoundDrawables. The false flag
        // is passed to createIcon as is.
        btnVerySmall.setCompoundDrawables(iconHelper.createIcon(CommunityMaterial.Icon2.cmd_water, 24, false), null, null, null);

        btnSmall = rootView.findViewById(R.id.btnDonationSmall);
        btnSmall.setCompoundDrawables(iconHelper.createIcon(CommunityMaterial.Icon.cmd_candycane, 24, false), null, null, null);

        btnNormal = rootView.findViewById(R.id.btnDonationNormal);
        btnNormal.setCompoundDrawables(iconHelper.createIcon(CommunityMaterial.Icon.cmd_glass_mug, 24, false), null, null, null);

        btnSupport = rootView.findViewById(R.id.btnDonationSupport);
        btnSupport.setCompoundDrawables(iconHelper.createIcon(CommunityMaterial.Icon.cmd_glass_tulip, 24, false), null, null, null);

        btnSupportHigh = rootView.findViewById(R.id.btnDonationSupportHigh);
        btnSupportHigh.setCompoundDrawables(iconHelper.createIcon(CommunityMaterial.Icon2.cmd_hamburger, 24, false), null, null, null);

        btnSupportVeryHigh = rootView.findViewById(R.id.btnDonationSupportVeryHigh);
        btnSupportVeryHigh.setCompoundDrawables(iconHelper.createIcon(CommunityMaterial.Icon.cmd_food, 24, false), null, null, null);

        btnSupportAwesome = rootView.findViewById(R.id.btnDonationSupportAwesome);
        btnSupportAwesome.setCompoundDrawables(iconHelper.createIcon(CommunityMaterial.Icon.cmd_gift, 24, false), null, null, null);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the connection is started again each time the screen returns to
        // the foreground. The manager is obtained with the application context.
        billingManager = BillingManager.getInstance(activity.getApplication());
        billingManager.startConnection(this);
    }

    /**
     * Maps the tapped button to its product id, takes the cached ProductDetails from
     * billingManager.skuDetails and starts the purchase. It returns early when prices are not
     * loaded yet, when the view matches no button (after showing an error notification), or when
     * no details exist for that id.
     */
    public void btnPurchaseOnClick(View view)
    {
        ProductDetails skuDetails;

        if (!pricesLoaded)
        {
            Logger.warning("DonateOptionsFragment", "Purchase values are not yet retrieved. Button is disabled.");
            return;
        }

        if (view.equals(btnVerySmall))
        {
            skuDetails = (ProductDetails) billingManager.skuDetails.get("very_small");
        }
        else if (view.equals(btnSmall))
        {
            skuDetails = (ProductDetails) billingManager.skuDetails.get("small");
        }
        else if (view.equals(btnNormal))
        {
            skuDetails = (ProductDetails) billingManager.skuDetails.get("normal");
        }
        else if (view.equals(btnSupport))
        {
            skuDetails = (ProductDetails) billingManager.skuDetails.get("support");
        }
        else if (view.equals(btnSupportHigh))
        {
            skuDetails = (ProductDetails) billingManager.skuDetails.get("support_high");
        }
        else if (view.equals(btnSupportVeryHigh))
        {
            skuDetails = (ProductDetails) billingManager.skuDetails.get("support_very_high");
        }
        else if (view.equals(btnSupportAwesome))
        {
            skuDetails = (ProductDetails) billingManager.skuDetails.get("suppport_awesome");
        }
        else
        {
            // error this should never happen
            Logger.error("DonateOptionsFragment", "Can't set sku because no button mapping found.");
            // The trailing 1 is passed to showErrorNotification as given.
            new ReminderNotifier(activity).showErrorNotification("Error", "Problem occured, please try again. If it is not working again please contact me via support@app-homepage.example!", 1);
            return;
        }

        // An id missing from the loaded map gives null here, and the tap is silently ignored.
        if (skuDetails == null) return;

        // The list holds exactly one product, so each purchase flow covers one donation.
        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetails).build());

        // Launch the billing flow
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
        // The host activity is passed because the billing library shows its purchase UI on top of
        // an Activity.
        billingManager.launchBillingFlow(activity, billingFlowParams);
    }
}
