/*
 * Shows an about screen built from two cards, general info and contact links, and fills in
 * donation and web subscription status from billing callbacks. Each resume connects the billing
 * manager with this activity as its callback. The callback order is onBillingReady, which queries
 * purchases, then the in-app and subscription results arrive. Those results rewrite the subtexts
 * of the kept donate and subscription items and then refresh the list. The donate item opens the
 * donation screen, and a successful return shows a thank-you snackbar.
 */
package com.obvero.reminder.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import billing.BillingManager;
import app.common.SettingsState;
import app.contacts.DateHelper;
import app.contacts.ReminderTools;
import logging.Logger;
import com.danielstone.materialaboutlibrary.ConvenienceBuilder;
import com.danielstone.materialaboutlibrary.MaterialAboutActivity;
import com.danielstone.materialaboutlibrary.items.MaterialAboutActionItem;
import com.danielstone.materialaboutlibrary.items.MaterialAboutTitleItem;
import com.danielstone.materialaboutlibrary.model.MaterialAboutCard;
import com.danielstone.materialaboutlibrary.model.MaterialAboutList;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.obvero.reminder.Donate;
import com.obvero.reminder.R;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.List;
import java.util.Map;

public class AboutActivity extends MaterialAboutActivity implements BillingManager.BillingCallback {

    /**
     * Log tag used by the billing callbacks.
     */
    private final String TAG = AboutActivity.class.getSimpleName();
    /**
     * Set on every resume; the purchase callbacks read its skuDetails map to look up product
     * details.
     */
    private BillingManager billingManager;
    /**
     * Kept so onInAppPurchasesLoaded can change its subtext after the list has been built.
     */
    private MaterialAboutActionItem donateItem;
    /**
     * Kept so onSubsPurchasesLoaded can switch its subtext from "Not active" to the start date.
     */
    private MaterialAboutActionItem subscriptionItem;



    @Override
    protected CharSequence getActivityTitle() {
        return getString(R.string.about);
    }

    @Override
    protected MaterialAboutList getMaterialAboutList(Context context) {
        // The first card holds the title, version, donate and subscription rows; the second card
        // holds contact and policy links.
        MaterialAboutCard.Builder sectionGeneral = new MaterialAboutCard.Builder();
        sectionGeneral.addItem(new MaterialAboutTitleItem.Builder()
                .text(R.string.app_name)
                .icon(R.mipmap.ic_launcher_round)
                .build());

        IconicsDrawable infoIcon = new IconicsDrawable(context).icon(CommunityMaterial.Icon2.cmd_information_outline).color(ContextCompat.getColor(context, R.color.app_color)).sizeDp(18);
        sectionGeneral.addItem(ConvenienceBuilder.createVersionActionItem(context, infoIcon, getString(R.string.version), true));

        IconicsDrawable giftIcon = new IconicsDrawable(context).icon(CommunityMaterial.Icon.cmd_gift).color(ContextCompat.getColor(context, R.color.app_color)).sizeDp(18);
        // Request code 0 here must match the check in onActivityResult, or the thank-you snackbar
        // will not appear.
        this.donateItem = new MaterialAboutActionItem.Builder()
                .text(getString(R.string.donate))
                .icon(giftIcon)
                .setOnClickAction(()-> {
                    startActivityForResult(new Intent(context, Donate.class), 0);
                })
                .build();
        sectionGeneral.addItem(donateItem);


        IconicsDrawable webIcon = new IconicsDrawable(context).icon(CommunityMaterial.Icon2.cmd_laptop_chromebook).color(ContextCompat.getColor(context, R.color.app_color)).sizeDp(18);
        // The "Not active" subtext stays until onSubsPurchasesLoaded finds a subscription purchase
        // with known offer details.
        this.subscriptionItem = new MaterialAboutActionItem.Builder()
                .text("Web Subscription Status")
                .subText("Not active")
                .icon(webIcon)
                .build();
        sectionGeneral.addItem(subscriptionItem);


        MaterialAboutCard.Builder sectionContact = new MaterialAboutCard.Builder();
        sectionContact.title(R.string.contact);

        IconicsDrawable accountIcon = new IconicsDrawable(context).icon(CommunityMaterial.Icon.cmd_account).color(ContextCompat.getColor(context, R.color.app_color)).sizeDp(18);
        MaterialAboutActionItem company = new MaterialAboutActionItem.Builder()
                .text("Example Studio")
                .subText("Austria")
                .icon(accountIcon)
                .build();
        sectionContact.addItem(company);

        IconicsDrawable twitterIcon = new IconicsDrawable(context).icon(CommunityMaterial.Icon2.cmd_twitter).color(ContextCompat.getColor(context, R.color.app_color)).sizeDp(18);
        MaterialAboutActionItem twitter = new MaterialAboutActionItem.Builder()
                .text("Follow on Twitter")
                .subText("@examplestudio")
                .icon(twitterIcon)
                .setOnClickAction(ConvenienceBuilder.createWebsiteOnClickAction(context, Uri.parse("https://www.twitter.com/examplestudio")))
                .build();
        sectionContact.addItem(twitter);

        IconicsDrawable fbIcon = new IconicsDrawable(context).icon(CommunityMaterial.Icon.cmd_facebook).color(ContextCompat.getColor(context, R.color.app_color)).sizeDp(18);
        MaterialAboutActionItem facebook = new MaterialAboutActionItem.Builder()
                .text("Follow on Facebook")
                .subText("Example Studio")
                .icon(fbIcon)
                .setOnClickAction(ConvenienceBuilder.createWebsiteOnClickAction(context, Uri.parse("https://www.facebook.com/examplestudio/")))
                .build();
        sectionContact.addItem(facebook);

        IconicsDrawable webForumIcon = new IconicsDrawable(context).icon(CommunityMaterial.Icon2.cmd_web).color(ContextCompat.getColor(context, R.color.app_color)).sizeDp(18);
        MaterialAboutActionItem forum = new MaterialAboutActionItem.Builder()
                .text("Join the Community")
                .subText("Community Forum")
                .icon(webForumIcon)
                .setOnClickAction(ConvenienceBuilder.createWebsiteOnClickAction(context, Uri.parse("https://community.app.example")))
                .build();
        sectionContact.addItem(forum);

        IconicsDrawable websiteIcon = new IconicsDrawable(context).icon(CommunityMaterial.Icon2.cmd_web).color(ContextCompat.getColor(context, R.color.app_color)).sizeDp(18);
        MaterialAboutActionItem website = new MaterialAboutActionItem.Builder()
                .text("Visit Website")
                .subText("Example Studio")
                .icon(websiteIcon)
                .setOnClickAction(ConvenienceBuilder.createWebsiteOnClickAction(context, Uri.parse("https://www.app.example/")))
                .build();
        sectionContact.addItem(website);

        IconicsDrawable starIcon = new IconicsDrawable(context).icon(CommunityMaterial.Icon2.cmd_star).color(ContextCompat.getColor(context, R.color.app_color)).sizeDp(18);
        // The rate item comes from the about library's helper rather than a hand-built link.
        MaterialAboutActionItem store = ConvenienceBuilder.createRateActionItem(context, starIcon, getString(R.string.rate_my_app), "PlayStore");
        sectionContact.addItem(store);


        IconicsDrawable privacyIcon = new IconicsDrawable(context).icon(CommunityMaterial.Icon2.cmd_shield).color(ContextCompat.getColor(context, R.color.app_color)).sizeDp(18);
        MaterialAboutActionItem policy = new MaterialAboutActionItem.Builder()
                .text("View Policy")
                .subText("Private Policy")
                .icon(privacyIcon)
                .setOnClickAction(ConvenienceBuilder.createWebsiteOnClickAction(context, Uri.parse("https://www.app.example/privacy_policy.html")))
                .build();
        sectionContact.addItem(policy);


        // The card order in this constructor is the order shown on screen.
        return new MaterialAboutList(sectionGeneral.build(), sectionContact.build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the activity's views are created with it.
        ReminderTools themeHelper = new ReminderTools(this);
        themeHelper.applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
        super.onCreate(savedInstanceState);
        // Content is drawn behind the system bars, so the toolbar has to pad itself by their
        // insets.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(com.obvero.reminder.R.id.mal_toolbar), (view, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Left, top and right padding follow the system bar insets, while the toolbar's own
            // bottom padding is kept.
            view.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, view.getPaddingBottom());
            // Returning CONSUMED stops these insets from being passed further down to child views.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to the donation screen, which is started with request code 0, and only when
        // it reports RESULT_OK.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Snackbar.make((Toolbar) findViewById(com.obvero.reminder.R.id.mal_toolbar), com.obvero.reminder.R.string.thankyou, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connecting on every resume means the purchase status is queried again after coming back
        // from the donation screen.
        this.billingManager = BillingManager.getInstance(getApplication());
        billingManager.startConnection(this);
    }

    @Override
    public void onPurchasesChanged(List purchases) {

    }

    @Override
    public void onInAppPurchasesLoaded(List purchases) {
        // With no in-app purchases, the donate row reads "No donation" and the list is redrawn so
        // the change shows.
        if (purchases == null || purchases.size() == 0) {
            Logger.info(TAG, "No purchases found");
            donateItem.setSubText("No donation");
            refreshMaterialAboutList();
            return;
        }

        long purchaseDate = 0;
        String skuName = "";
        String skuPrice = "";
        // When several purchases qualify, the last one in the list sets the date and name. The
        // price changes only when that product has one-time offer details.
        for (Purchase purchase :
                (List<Purchase>) purchases) {
            // Purchases without any product id are skipped, because the name comes from the first
            // product.
            if (purchase.getProducts().size() == 0) continue;
            purchaseDate = purchase.getPurchaseTime();
            skuName = (String) purchase.getProducts().get(0);
            ProductDetails details =
                    (ProductDetails) billingManager.skuDetails.get(skuName);
            if (details != null && details.getOneTimePurchaseOfferDetails() != null) {
                skuPrice = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
            }
        }
        // A purchase date of 0 means no purchase had a product id, so the subtext stays as it was.
        if (purchaseDate > 0) {
            String donationData = BillingManager.getDonationText(
                    this,
                    skuName,
                    skuPrice
            ).replace("\n", " ");
            donationData += " (" + DateHelper.formatDate(this, purchaseDate, 0) + ")";
            donateItem.setSubText(donationData);
        }
        refreshMaterialAboutList();
    }

    @Override
    public void onBillingReady()
    {
        ReminderTools tools = new ReminderTools(this);
        boolean isExpired = false;
        // The purchase query is marked expired only when the license app is missing and the stored
        // license is absent or its type is not 0.
        if (!tools.isLicenseAppInstalled(this)) {
            if (!SettingsState.getInstance().isLicensed() || SettingsState.getInstance().getLicenseType() != 0) {
                isExpired = true;
            }
        }

        billingManager.queryPurchases(isExpired, true);
    }

    @Override
    public void onSkuDetailsLoaded(Map map) {

    }

    @Override
    public void onSubsPurchasesLoaded(List purchases) {
        // With no subscriptions, the row is reset to "Not active" and redrawn.
        if (purchases == null || purchases.isEmpty()) {
            Logger.info(TAG, "No subscriptions found!");
            subscriptionItem.setSubText("Not active");
            refreshMaterialAboutList();
            return;
        }

        long dateStart = 0;

        for (Purchase purchase :
                (List<Purchase>) purchases) {
            if (purchase.getProducts().isEmpty()) continue;
            String skuProduct = (String) purchase.getProducts().get(0);
            ProductDetails skuDetails = (ProductDetails) billingManager.skuDetails.get(
                    skuProduct
            );

            // Only products whose details have subscription offers count; the last such purchase
            // provides the start date.
            if (skuDetails == null || skuDetails.getSubscriptionOfferDetails() == null) continue;
            dateStart = purchase.getPurchaseTime();
        }

        // If no purchase qualified, the subtext keeps whatever it showed before.
        if (dateStart > 0) {
            Logger.info(TAG, "Active Subscription, setting text.");
            subscriptionItem.setSubText("Active since " + DateHelper.formatDate(this, dateStart, 0));
        }

        refreshMaterialAboutList();
    }
}
