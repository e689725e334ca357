package com.obvero.reminder.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import billing.BillingManager;
import app.common.SettingsState;
import app.contacts.DateHelper;
import app.contacts.ReminderTools;
import logging.Logger;
import settings.BaseSettingsActivity;
import settings.SettingsItems;
import settingsitems.SettingsHeader;
import settingsitems.SettingsItem;
import settingslists.SettingsScreen;
import settingslists.SettingsSections;

import com.android.billingclient.api.Purchase;
import com.obvero.reminder.Donate;
import com.obvero.reminder.R;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.List;
import java.util.Map;

/**
 * About screen built from settings items. It also receives billing callbacks, which fill in
 * donation and web-subscription status after the screen is shown.
 */
public class AboutActivity extends BaseSettingsActivity implements BillingManager.BillingCallback {

    private final String TAG = AboutActivity.class.getSimpleName();
    private BillingManager billingManager;
    private SettingsItem donateItem;
    /**
     * These items are kept as fields so the billing callbacks can change their subtext and redraw
     * after buildScreen has run.
     */
    private SettingsItem subscriptionItem;



    @Override
    protected CharSequence getScreenTitle() {
        return getString(R.string.about);
    }

    @Override
    protected SettingsScreen buildScreen(Context context) {
        SettingsSections.SettingsSectionsBuilder sectionGeneral = new SettingsSections.SettingsSectionsBuilder();
        sectionGeneral.addItem(new SettingsHeader.SettingsHeaderBuilder()
                .text(R.string.app_name)
                .icon(R.mipmap.ic_launcher_round)
                .build());

        fd.c_2 infoIcon = new fd.c_2(context).q(CommunityMaterial.a_2.cmd_information_outline).h(ContextCompat.getColor(context, R.color.app_color)).E(18);
        sectionGeneral.addItem(SettingsItems.createVersionItem(context, infoIcon, getString(R.string.version), true));

        fd.c_2 giftIcon = new fd.c_2(context).q(CommunityMaterial.b_2.cmd_gift).h(ContextCompat.getColor(context, R.color.app_color)).E(18);
        this.donateItem = new SettingsItem.SettingsItemBuilder()
                .text(getString(R.string.donate))
                .icon(giftIcon)
                .setOnClickAction(()-> {
                    // Request code 0 is the one onActivityResult checks before showing the
                    // thank-you message.
                    startActivityForResult(new Intent(context, Donate.class), 0);
                })
                .build();
        sectionGeneral.addItem(donateItem);


        fd.c_2 webIcon = new fd.c_2(context).q(CommunityMaterial.a_2.cmd_laptop_chromebook).h(ContextCompat.getColor(context, R.color.app_color)).E(18);
        this.subscriptionItem = new SettingsItem.SettingsItemBuilder()
                .text("Web Subscription Status")
                .subText("Not active")
                .icon(webIcon)
                .build();
        sectionGeneral.addItem(subscriptionItem);


        SettingsSections.SettingsSectionsBuilder sectionContact = new SettingsSections.SettingsSectionsBuilder();
        sectionContact.title(R.string.contact);

        fd.c_2 accountIcon = new fd.c_2(context).q(CommunityMaterial.b_2.cmd_account).h(ContextCompat.getColor(context, R.color.app_color)).E(18);
        SettingsItem company = new SettingsItem.SettingsItemBuilder()
                .text("Example Studio")
                .subText("Austria")
                .icon(accountIcon)
                .build();
        sectionContact.addItem(company);

        fd.c_2 twitterIcon = new fd.c_2(context).q(CommunityMaterial.a_2.cmd_twitter).h(ContextCompat.getColor(context, R.color.app_color)).E(18);
        SettingsItem twitter = new SettingsItem.SettingsItemBuilder()
                .text("Follow on Twitter")
                .subText("@examplestudio")
                .icon(twitterIcon)
                .setOnClickAction(SettingsItems.createOpenUriAction(context, Uri.parse("https://www.twitter.com/examplestudio")))
                .build();
        sectionContact.addItem(twitter);

        fd.c_2 fbIcon = new fd.c_2(context).q(CommunityMaterial.b_2.cmd_facebook).h(ContextCompat.getColor(context, R.color.app_color)).E(18);
        SettingsItem facebook = new SettingsItem.SettingsItemBuilder()
                .text("Follow on Facebook")
                .subText("Example Studio")
                .icon(fbIcon)
                .setOnClickAction(SettingsItems.createOpenUriAction(context, Uri.parse("https://www.facebook.com/examplestudio/")))
                .build();
        sectionContact.addItem(facebook);

        fd.c_2 webForumIcon = new fd.c_2(context).q(CommunityMaterial.a_2.cmd_web).h(ContextCompat.getColor(context, R.color.app_color)).E(18);
        SettingsItem forum = new SettingsItem.SettingsItemBuilder()
                .text("Join the Community")
                .subText("Community Forum")
                .icon(webForumIcon)
                .setOnClickAction(SettingsItems.createOpenUriAction(context, Uri.parse("https://community.app.example")))
                .build();
        sectionContact.addItem(forum);

        fd.c_2 websiteIcon = new fd.c_2(context).q(CommunityMaterial.a_2.cmd_web).h(ContextCompat.getColor(context, R.color.app_color)).E(18);
        SettingsItem website = new SettingsItem.SettingsItemBuilder()
                .text("Visit Website")
                .subText("Example Studio")
                .icon(websiteIcon)
                .setOnClickAction(SettingsItems.createOpenUriAction(context, Uri.parse("https://www.app.example/")))
                .build();
        sectionContact.addItem(website);

        fd.c_2 starIcon = new fd.c_2(context).q(CommunityMaterial.a_2.cmd_star).h(ContextCompat.getColor(context, R.color.app_color)).E(18);
        SettingsItem store = SettingsItems.createRateItem(context, starIcon, getString(R.string.rate_my_app), "PlayStore");
        sectionContact.addItem(store);


        fd.c_2 privacyIcon = new fd.c_2(context).q(CommunityMaterial.a_2.cmd_shield).h(ContextCompat.getColor(context, R.color.app_color)).E(18);
        SettingsItem policy = new SettingsItem.SettingsItemBuilder()
                .text("View Policy")
                .subText("Private Policy")
                .icon(privacyIcon)
                .setOnClickAction(SettingsItems.createOpenUriAction(context, Uri.parse("https://www.app.example/privacy_policy.html")))
                .build();
        sectionContact.addItem(policy);


        return new SettingsScreen(sectionGeneral.build(), sectionContact.build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the views the base class inflates use it.
        ReminderTools themeHelper = new ReminderTools(this);
        themeHelper.applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
        super.onCreate(savedInstanceState);
        // With the window drawn behind the system bars, the toolbar has to pad itself. The
        // listener below sets its left, top and right padding from the insets and keeps its own
        // bottom padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(com.obvero.reminder.R.id.mal_toolbar), (view, insets) -> {
            c0.b_2 systemInsets = insets.f(WindowInsetsCompat.l_2.e());
            view.setPadding(systemInsets.a, systemInsets.b, systemInsets.c, view.getPaddingBottom());
            // Returning CONSUMED stops these insets from being passed on to child views.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The thanks appear only when the donation screen started above returns RESULT_OK.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Snackbar.make((Toolbar) findViewById(com.obvero.reminder.R.id.mal_toolbar), com.obvero.reminder.R.string.thankyou, Snackbar.LENGTH_LONG).Z();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A connection is started on every resume, so the status items are refreshed each time the
        // screen comes back.
        this.billingManager = BillingManager.getInstance(getApplication());
        billingManager.startConnection(this);
    }

    @Override
    public void onPurchasesChanged(List purchases) {

    }

    @Override
    public void onInAppPurchasesLoaded(List purchases) {
        // A null or empty list sets the donate item to "No donation" and still redraws the screen.
        if (purchases == null || purchases.size() == 0) {
            Logger.info(TAG, "No purchases found");
            donateItem.setSubText("No donation");
            refreshScreen();
            return;
        }

        long purchaseDate = 0;
        String skuName = "";
        String skuPrice = "";
        // If there are several purchases, the last one with a product sets the date and name. The
        // price is replaced only when details for that product are loaded.
        for (Purchase purchase :
                (List<Purchase>) purchases) {
            // Purchases without product ids are skipped. If every purchase is skipped, the date
            // stays 0 and the subtext below is left unchanged.
            if (purchase.c().size() == 0) continue;
            purchaseDate = purchase.e();
            skuName = (String) purchase.c().get(0);
            com.android.billingclient.api.f_2 details =
                    (com.android.billingclient.api.f_2) billingManager.skuDetails.get(skuName);
            if (details != null && details.a() != null) {
                skuPrice = details.a().a();
            }
        }
        if (purchaseDate > 0) {
            String donationData = BillingManager.getDonationText(
                    this,
                    skuName,
                    skuPrice
            ).replace("\n", " ");
            donationData += " (" + DateHelper.formatDate(this, purchaseDate, 0) + ")";
            donateItem.setSubText(donationData);
        }
        refreshScreen();
    }

    @Override
    public void onBillingReady()
    {
        ReminderTools tools = new ReminderTools(this);
        boolean isExpired = false;
        // The flag is true only when the license app is missing and the app is either unlicensed
        // or has a license type other than 0. It is then passed to queryPurchases.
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
        // A null or empty list resets the subtext to "Not active", so an earlier "Active since"
        // does not remain.
        if (purchases == null || purchases.isEmpty()) {
            Logger.info(TAG, "No subscriptions found!");
            subscriptionItem.setSubText("Not active");
            refreshScreen();
            return;
        }

        long dateStart = 0;

        for (Purchase purchase :
                (List<Purchase>) purchases) {
            if (purchase.c().isEmpty()) continue;
            String skuProduct = (String) purchase.c().get(0);
            com.android.billingclient.api.f_2 skuDetails = (com.android.billingclient.api.f_2) billingManager.skuDetails.get(
                    skuProduct
            );

            // Purchases whose product has no loaded details, or whose details return null from
            // e(), are skipped and do not set the start date.
            if (skuDetails == null || skuDetails.e() == null) continue;
            dateStart = purchase.e();
        }

        // A start date of 0 means no purchase qualified, and the subtext stays as it was.
        if (dateStart > 0) {
            Logger.info(TAG, "Active Subscription, setting text.");
            subscriptionItem.setSubText("Active since " + DateHelper.formatDate(this, dateStart, 0));
        }

        refreshScreen();
    }
}
