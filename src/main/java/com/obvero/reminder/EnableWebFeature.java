/*
 * Activity that sells the web feature as a monthly or yearly subscription. onCreate connects the
 * shared BillingManager with this activity as callback, and once billing is ready it queries
 * subscription product details. onSkuDetailsLoaded then fills both buttons, on the UI thread, with
 * the price of the first pricing phase of each product's first offer. A button click builds a
 * billing flow for that product's first offer, and onPurchasesChanged finishes with RESULT_OK if
 * any purchase is reported, RESULT_CANCELED otherwise.
 */
package com.obvero.reminder;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;

import app.contacts.ReminderTools;

import billing.BillingManager;

import logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EnableWebFeature extends AppCompatActivity implements BillingManager.BillingCallback {

	private BillingManager billingManager;

	/**
	 * The click looks the product up in the manager's cached details at click time, so a tap
	 * before the details are cached only logs a warning.
	 */
	public void setupMonthlyButton(String price, String sku) {
		Button btn = findViewById(R.id.btnMonth);
		btn.setText(getString(R.string.per_month, price));
		btn.setOnClickListener(v -> {
			ProductDetails skuDetail = billingManager.skuDetails.get("webinterface");
			if(skuDetail == null) {
				Logger.warn("EnableWebFeatureFragment", "Product Detail in Enable Web Feature was null!");
				return;
			}
			List<BillingFlowParams.ProductDetailsParams> one = new ArrayList<>();
			List<ProductDetails.SubscriptionOfferDetails> offers = skuDetail.getSubscriptionOfferDetails();
			// A subscription purchase needs an offer token; the first offer is the one whose price
			// the button shows.
			String selectedOfferToken = offers.get(0).getOfferToken();
			one.add(BillingFlowParams.ProductDetailsParams.newBuilder()
					.setProductDetails(skuDetail)
					.setOfferToken(selectedOfferToken)
					.build());
			BillingFlowParams flow = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(one)
					.build();
			billingManager.launchBillingFlow(EnableWebFeature.this, flow);
		});
	}

	/**
	 * Same flow as the monthly button, but for the yearly product and the btnYear button.
	 */
	public void setupYearlyButton(String price, String sku) {
		Button btn = findViewById(R.id.btnYear);
		btn.setText(getString(R.string.per_year, price));
		btn.setOnClickListener(v -> {
			ProductDetails skuDetail = billingManager.skuDetails.get("webinterface_yearly");
			if(skuDetail == null) {
				Logger.warn("EnableWebFeatureFragment", "Product Detail in Enable Web Feature was null!");
				return;
			}
			List<BillingFlowParams.ProductDetailsParams> one = new ArrayList<>();
			List<ProductDetails.SubscriptionOfferDetails> offers = skuDetail.getSubscriptionOfferDetails();
			String selectedOfferToken = offers.get(0).getOfferToken();
			one.add(BillingFlowParams.ProductDetailsParams.newBuilder()
					.setProductDetails(skuDetail)
					.setOfferToken(selectedOfferToken)
					.build());
			BillingFlowParams flow = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(one)
					.build();
			billingManager.launchBillingFlow(EnableWebFeature.this, flow);
		});
	}

	@Override
	public void onInAppPurchasesLoaded(List purchases) {

	}

	@Override
	public void onSubsPurchasesLoaded(List purchases) {

	}

	@Override
	public void onPurchasesChanged(List purchases) {
		Logger.info("EnableWebFeatureFragment", "Subscription purchased.");
		Intent data = new Intent();
		if(purchases.size() > 0) {
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED, data);
		}
		finish();
	}

	@Override
	public void onBillingReady() {
		// Queries details for the "subs" product type once connected; the answer arrives in
		// onSkuDetailsLoaded.
		billingManager.querySkuDetails("subs");
	}

	@Override
	public void onSkuDetailsLoaded(Map<String, ProductDetails> skuDetailMap) {
		// The buttons are touched only through runOnUiThread, since this callback is not required
		// to arrive on the main thread.
		runOnUiThread(() -> {
			// A missing product, or one without offers, leaves its price as an empty string, but
			// the button is still wired up.
			String month = "";
			String year = "";
			ProductDetails webMonthDetail = skuDetailMap.get("webinterface");
			if(webMonthDetail != null && webMonthDetail.getSubscriptionOfferDetails() != null && !webMonthDetail.getSubscriptionOfferDetails().isEmpty()) {
				// Takes the first pricing phase of the first offer, the same offer whose token the
				// button later buys.
				month = webMonthDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
			}
			ProductDetails webYearDetail = skuDetailMap.get("webinterface_yearly");
			if(webYearDetail != null && webYearDetail.getSubscriptionOfferDetails() != null && !webYearDetail.getSubscriptionOfferDetails().isEmpty()) {
				year = webYearDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
			}
			this.setupMonthlyButton(month, "webinterface");
			this.setupYearlyButton(year, "webinterface_yearly");
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ReminderTools themeHelper = new ReminderTools(this);
		themeHelper.applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_reminder_from_pc);
		// The manager is a single shared instance built from the application, and this activity
		// becomes its callback when the connection starts.
		billingManager = BillingManager.getInstance(getApplication());
		billingManager.startConnection(this);
		TextView tvDiscount = findViewById(R.id.tvDiscount);
		int discount = 7;
		tvDiscount.setText(getString(R.string.discount, "20%", discount));
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle(R.string.enable_web_feature);
		// Finishing from the navigation icon sets no result, so the caller gets RESULT_CANCELED.
		toolbar.setNavigationOnClickListener(view -> EnableWebFeature.this.finish());

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.enable_web_feature);
		}
	}

}
