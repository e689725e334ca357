/*
 * Shows a donation dialog whose seven buttons are priced and bought through the Play Billing
 * library, plus buttons to cancel or open EnterPayPalDialog. onCreateDialog inflates the layout,
 * binds the buttons and creates a COLBillingManager with this dialog as its listener. Setup
 * completion triggers a price query, and onSkuDetailsResponse writes each returned price onto its
 * button. onResume asks for owned purchases once billing reports OK, and onPurchasesUpdated
 * disables the buttons already bought. A button press maps to a product ID and starts the purchase
 * flow, and a successful result then closes the dialog and finishes the host activity with
 * RESULT_OK.
 */
package com.obvero.reminder.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obvero.reminder.R;
import com.obvero.reminder.billing.COLBillingManager;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLLog;

import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Acts as both the SKU-details receiver and the BillingUpdatesListener, so every billing callback
 * below lands in this one object.
 */
public class DonateDialog extends DialogFragment implements SkuDetailsResponseListener, COLBillingManager.BillingUpdatesListener {
    private final String TAG = "DonateDialog";
    private Activity activity;
    /**
     * Bound in onCreateDialog, so they are null until the dialog view exists; the price, purchase
     * and consume callbacks all write to them.
     */
    private FancyButton btnDonationVerySmall, btnDonationSmall, btnDonationNormal, btnDonationSupport, btnDonationSupportHigh, btnDonationSupportVeryHigh, btnDonationSupportAwesome;
    private COLBillingManager mBillingManager;
    private String debugPurchaseToken;
    private COLLog log;
    /**
     * Tells onPurchasesUpdated whether a result follows a button press (close and finish) or an
     * ownership query (disable owned buttons); nothing shown resets it to false.
     */
    private boolean btnPressed = false;

    public static DonateDialog newInstance() {
        return new DonateDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cached here because later callbacks use it for setResult and finish.
        activity = getActivity();
        log = new COLLog(activity);
        COLTools tools = new COLTools(activity);
        // Language and theme are applied to the host activity before the fragment's own creation
        // runs.
        tools.setLanguageAndTheme(activity.getBaseContext(), activity);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        //Check Status of Billing Module
        if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponse.OK) {
            mBillingManager.queryPurchases();
        }
    }

    @SuppressLint("InflateParams")
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null root is passed because the AlertDialog supplies the parent, and the lint warning
        // for that is suppressed above.
        View view = inflater.inflate(R.layout.donate_dialog, null);

        //Get Donation Buttons from Layout
        btnDonationVerySmall = view.findViewById(R.id.btnDonationVerySmall);
        btnDonationSmall = view.findViewById(R.id.btnDonationSmall);
        btnDonationNormal = view.findViewById(R.id.btnDonationNormal);
        btnDonationSupport = view.findViewById(R.id.btnDonationSupport);
        btnDonationSupportHigh = view.findViewById(R.id.btnDonationSupportHigh);
        btnDonationSupportVeryHigh = view.findViewById(R.id.btnDonationSupportVeryHigh);
        btnDonationSupportAwesome = view.findViewById(R.id.btnDonationSupportAwesome);

        //Initialize Billing Manager
        mBillingManager = new COLBillingManager(activity, this);

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.donate)
                .setNeutralButton(R.string.nothanks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        di.cancel();
                    }
                })
                .setNegativeButton(R.string.donateviapaypal, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        // Opens the ID entry dialog as a separate fragment under its own tag; this
                        // dialog is not dismissed first.
                        DialogFragment enterPayPalDialog = new EnterPayPalDialog();
                        enterPayPalDialog.show(getFragmentManager(), "enter_paypal_dialog");
                    }
                }).setIcon(R.mipmap.ic_launcher).create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.i(TAG, "Destroying helper.");
        // Guards the case where the dialog view was never created, so no manager exists.
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
    }

    /**
     * Compares the clicked view by equals against each bound button, and the matching button picks
     * the product ID. For example, btnDonationSupport gives "support".
     */
    public void btnPurchaseOnClick(View view) {
        String productID = "";

        if (view.equals(btnDonationVerySmall)) {
            //Very Small
            productID = "very_small";
        } else if (view.equals(btnDonationSmall)) {
            //Small
            productID = "small";
        } else if (view.equals(btnDonationNormal)) {
            //Normal
            productID = "normal";
        } else if (view.equals(btnDonationSupport)) {
            //Support
            productID = "support";
        } else if (view.equals(btnDonationSupportHigh)) {
            //Support High
            productID = "support_high";
        } else if (view.equals(btnDonationSupportVeryHigh)) {
            //Support Very High
            productID = "support_very_high";
        } else if (view.equals(btnDonationSupportAwesome)) {
            //Awesome
            productID = "suppport_awesome";
        }
        // Set before starting the flow so the purchase result that follows takes the
        // close-and-finish branch in onPurchasesUpdated.
        btnPressed = true;

        mBillingManager.initiatePurchaseFlow(productID, BillingClient.SkuType.INAPP);
    }

    @Override
    public void onBillingClientSetupFinished() {
        log.i(TAG, "onBillingClientSetupFinished");
        //Query the prices of the donation products
        mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, mBillingManager.getSKUList(), this);
    }

    // Handler to receive messages when the SKU Details are returned from BillingManager
    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        log.i(TAG, "onSkuDetailsResponse");
        // Each returned SKU's localized price string replaces the label of its button. SKUs not
        // named in the switch change no button and are only logged.
        for (SkuDetails skuDetails : skuDetailsList) {
            switch (skuDetails.getSku()) {
                case "very_small":
                    //Very Small
                    btnDonationVerySmall.setText(skuDetails.getPrice());
                    break;
                case "small":
                    //Small
                    btnDonationSmall.setText(skuDetails.getPrice());
                    break;
                case "normal":
                    //Normal
                    btnDonationNormal.setText(skuDetails.getPrice());
                    break;
                case "support":
                    //Support
                    btnDonationSupport.setText(skuDetails.getPrice());
                    break;
                case "support_high":
                    //Support High
                    btnDonationSupportHigh.setText(skuDetails.getPrice());
                    break;
                case "support_very_high":
                    //Support Very High
                    btnDonationSupportVeryHigh.setText(skuDetails.getPrice());
                    break;
                case "suppport_awesome":
                    //Awesome
                    btnDonationSupportAwesome.setText(skuDetails.getPrice());
                    break;
            }
            log.i(TAG, "SKU price for " + skuDetails.getSku() + " is " + skuDetails.getPrice());
        }
    }

    @Override
    public void onConsumeFinished(String token, int result) {
        log.i(TAG, "Consumption finished. Purchase token: " + token + ", result: " + result);

        if (result == BillingClient.BillingResponse.OK) {
            log.i(TAG, "Consumption successful.");
            // The Snackbar is anchored to the very-small button and re-enables it, so that item
            // can be bought again.
            Snackbar.make(btnDonationVerySmall, "Test Purchase consumed! Can again be purchased", Snackbar.LENGTH_SHORT).show();
            btnDonationVerySmall.setEnabled(true);
        } else {
            log.i(TAG, "Error on Consume with error code " + result);
            Snackbar.make(btnDonationVerySmall, "Error on Consume with error code " + result, Snackbar.LENGTH_SHORT).show();
        }
        log.i(TAG, "End consumption flow.");
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        log.i(TAG, "onPurchasesUpdated");

        // A null or empty list is only logged, whatever the response code, so neither the
        // ownership branch nor the close branch runs.
        if (purchases == null || purchases.size() == 0) {
            log.e(TAG, "onPurchasesUpdated() No purchases found!");
        } else {
            if (responseCode == BillingClient.BillingResponse.OK) {
                // Query path. If owned purchases are "small" and "support", exactly those two
                // buttons are disabled and the rest stay enabled.
                if (btnPressed == false) {
                    //onPurchasesUpdated() is called when queryPurchases() method is called during onResume()

                    //Disable the button which are already bought
                    for (Purchase purchase : purchases) {
                        switch (purchase.getSku()) {
                            case "very_small":
                            // The library's static test SKU is treated as the very-small item.
                            case "android.test.purchased":
                                btnDonationVerySmall.setEnabled(false);
                                break;
                            case "small":
                                btnDonationSmall.setEnabled(false);
                                break;
                            case "normal":
                                btnDonationNormal.setEnabled(false);
                                break;
                            case "support":
                                btnDonationSupport.setEnabled(false);
                                break;
                            case "support_high":
                                btnDonationSupportHigh.setEnabled(false);
                                break;
                            case "support_very_high":
                                btnDonationSupportVeryHigh.setEnabled(false);
                                break;
                            case "suppport_awesome":
                                btnDonationSupportAwesome.setEnabled(false);
                                break;
                        }
                    }
                } else {
                    //onPurchasesUpdated() is called when the button is pressed

                    //close the dialog
                    dismiss();
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                // A cancelled purchase only logs and leaves the dialog open.
                log.i(TAG, "onPurchasesUpdated() User has canceled the purchase!");
            } else {
                log.e(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
                // Any other code is shown to the user with its numeric value.
                Snackbar.make(btnDonationVerySmall, "Error on Purchase with error code " + responseCode, Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}
