/*
 * Activity that shows a donation page and lets the user unlock the app by entering a code.
 * Entering the code from the "Code" menu item needs the phone-state permission. Once it is
 * granted, a worker thread posts the code and a device id to a license server address read from
 * preferences. The first reply line becomes a message for DonateHandler, which on the main thread
 * finishes with a result on success or shows a snackbar for a failure, then dismisses the progress
 * dialog. The donate button swaps in the options fragment on the back stack, and the up action
 * pops it before finishing.
 */
package com.obvero.reminder;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.LayoutInflaterCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;

import app.dialogs.EnterPayPalDialog;
import app.dialogs.YesNoDialog;
import app.backup.ui.DonateFragment;
import app.backup.ui.DonateOptionsFragment;
import app.contacts.ReminderTools;
import app.common.ReminderPreferences;

import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.mikepenz.iconics.context.IconicsLayoutInflater2;

import logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class Donate extends AppCompatActivitySplit implements EnterPayPalDialog.PayPalListener, YesNoDialog.YesNoActivityListener {

	private final String paypalKey = "Donate";
	private ProgressDialog progressDialog;
	/**
	 * Holds the code entered in the dialog while the permission prompt is open, so
	 * onRequestPermissionsResult can start the check with it.
	 */
	private String imei;
	private Toolbar toolbar;
	/**
	 * Set in setupActionBar; the donate button and the up action both use it.
	 */
	private FragmentManager fragmentManager;

	// Shows the result of the license check on the UI thread
	private static class DonateHandler extends Handler {
		/**
		 * Weak reference, so a reply that arrives after the activity is gone is dropped instead of
		 * touching it.
		 */
		private final WeakReference<Donate> activityRef;

		/**
		 * The no-argument super() binds the handler to the creating thread's looper, which is the
		 * main thread because checkLicense2 creates it before starting the worker.
		 */
		private DonateHandler(Donate activity) {
			super();
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Donate activity = this.activityRef.get();
			if (activity == null) {
				return;
			}
			Dialog progressDialog = activity.progressDialog;
			// Codes come from checkLicense2: 0 means licensed, 96 an exception with its text under
			// "ERROR", 97 an empty reply, 98 the "IME_USED" reply and 99 the "NO_RECORD" reply.
			switch (msg.what) {
				case 0:
					// -1 is the value of RESULT_OK, so the caller sees success.
					activity.setResult(-1);
					activity.finish();
					break;
				case 96:
					// The exception text can be null; then no snackbar appears, but the dialog is
					// still dismissed below.
					if (msg.getData() != null && msg.getData().containsKey("ERROR")) {
						String errorMessage = msg.getData().getString("ERROR");
						if (errorMessage != null) {
							Snackbar.make(activity.toolbar, errorMessage, Snackbar.LENGTH_LONG).show();
						}
					}
					break;
				case 97:
					Snackbar.make(activity.toolbar, R.string.errorcomunication, Snackbar.LENGTH_LONG).show();
					break;
				case 98:
					Snackbar.make(activity.toolbar, R.string.imefailure, Snackbar.LENGTH_LONG).show();
					break;
				case 99:
					Snackbar.make(activity.toolbar, R.string.norecordfailure, Snackbar.LENGTH_LONG).show();
					break;
			}
			// Every handled message ends here; dismiss can throw if the dialog's window is already
			// detached, so that case is only logged.
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {
				Logger.warn("Donate", "Handler - progressDialog error View was not attached", ex);
			}
		}
	}
	private void checkLicense2(String paypal) {
		// Non-cancelable progress dialog stored in the field the handler dismisses once a message
		// arrives.
		this.progressDialog = ProgressDialog.show(this, "", "Checking AcmeLicense. Please wait...", false);
		final DonateHandler handler = new DonateHandler(this);
		final String content = paypal;
		// Network I/O runs on a plain thread; results reach the UI only as handler messages.
		new Thread() {
			public void run() {
				ReminderTools themeHelper = new ReminderTools(Donate.this);
				ReminderPreferences settingsHelper = new ReminderPreferences(Donate.this);
				try {
					TelephonyManager tm = (TelephonyManager) Donate.this.getSystemService(TELEPHONY_SERVICE);
					String imei = "";
					// Without a telephony service the device id stays an empty string and is still
					// sent.
					if (tm != null) {
						imei = themeHelper.getDeviceId();
					}
					// Construct data
					String data = URLEncoder.encode("paypal", "UTF-8") + "=" + URLEncoder.encode(content, "UTF-8");
					// Form-encoded body with each key and value UTF-8 URL-encoded, e.g. a code "a
					// b" gives paypal=a+b&ime= followed by the device id.
					data += "&" + URLEncoder.encode("ime", "UTF-8") + "=" + URLEncoder.encode(imei, "UTF-8");
					// Create a new URL: the licence server that the settings name (on this machine)
					URL url = new URL(PreferenceManager.getDefaultSharedPreferences(Donate.this)
							.getString(getString(R.string.P_LICENSE_SERVER), getString(R.string.license_server_url)));

					// Send the post to the server
					URLConnection conn = url.openConnection();
					// setDoOutput must come before getOutputStream; it makes the connection send
					// the body as a POST.
					conn.setDoOutput(true);
					OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
					wr.write(data);
					// Flushing sends the whole body before the reply is read.
					wr.flush();
					// Get the response
					BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;
					// Get the answer from the server
					line = rd.readLine();
					// Only the first reply line is read, trimmed and compared against the three
					// known words.
					if (line != null) {
						if (line.trim().equals("LICENSED")) {
							Logger.info("Donate", "checkLicense is called and PAYPAL TRUE");
							// On success, the license state is stored, widgets are told to refresh
							// and the priority setting is switched on, all before the finish
							// message is sent.
							themeHelper.updateLicenseState(true);
							themeHelper.sendWidgetUpdate(Donate.this);
							settingsHelper.setPrioActive(true);
							handler.sendEmptyMessage(0);
						} else if (line.trim().equals("IME_USED")) {
							Logger.info("Donate", "checkLicense is called and PAYPAL FALSE");
							themeHelper.updateLicenseState(false);
							handler.sendEmptyMessage(98);
						} else if (line.trim().equals("NO_RECORD")) {
							Logger.info("Donate", "checkLicense is called and PAYPAL FALSE");
							themeHelper.updateLicenseState(false);
							handler.sendEmptyMessage(99);
						}

					} else
						handler.sendEmptyMessage(97);
					// Close the connection to the server
					wr.close();
					rd.close();
				} catch (UnsupportedEncodingException e) {
					Logger.error("Donate", "UnsupportedEncodingException in checkLicense()", e);
					Message msg = Message.obtain();
					msg.what = 96;
					Bundle data = new Bundle();
					data.putString("ERROR", e.getMessage());
					msg.setData(data);
					handler.sendMessage(msg);
				} catch (IOException e) {
					Logger.error("Donate", "IOException in checkLicense()", e);
					Message msg = Message.obtain();
					msg.what = 96;
					Bundle data = new Bundle();
					data.putString("ERROR", e.getMessage());
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Also installs DonateFragment as the first page; replace is done without a back stack entry,
	 * so up finishes the activity while this page is showing.
	 */
	private void setupActionBar() {
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Edge-to-edge handling: the toolbar takes the top and side system bar insets and keeps
		// its bottom padding.
		ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(insets.left, insets.top, insets.right, v.getPaddingBottom());
			return WindowInsetsCompat.CONSUMED;
		});

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.donate);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		DonateFragment fragment = new DonateFragment();
		fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.fragmentContainer, fragment, "DonateFragment")
				.commit();
	}

	@Override
	public void onDialogResult(String dialogTag, int result) {
		// Only a positive answer on the permission explanation dialog leads to the request, using
		// request code 1, which onRequestPermissionsResult checks.
		if (result == DialogInterface.BUTTON_POSITIVE) {
			switch (dialogTag) {
				case "dlgPermissionInfoReadCallStateUnlock":
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
			}
		}
	}
	public void btnDonateOnClick(View view) {
		// Added to the back stack so the up item pops back to DonateFragment instead of finishing.
		fragmentManager.beginTransaction()
				.replace(R.id.fragmentContainer, new DonateOptionsFragment(), "DonateOptionsFragment")
				.addToBackStack(null)
				.commit();
	}

	public void btnPurchaseOnClick(View view) {
		// Finds the options fragment by the tag used in btnDonateOnClick and does nothing if no
		// fragment with that tag is found.
		DonateOptionsFragment fragment = (DonateOptionsFragment) getSupportFragmentManager().findFragmentByTag("DonateOptionsFragment");
		if (fragment != null) {
			fragment.btnPurchaseOnClick(view);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ReminderTools themeHelper = new ReminderTools(this);
		themeHelper.applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
		// Register the icon font and the icon layout inflater factory
		Iconics.init(this);
		// The font is registered and the inflater factory installed before super.onCreate, because
		// a layout inflater accepts only one factory; wrapping getDelegate() keeps AppCompat's own
		// view creation.
		Iconics.registerFont(new CommunityMaterial());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LayoutInflaterCompat.setFactory2(getLayoutInflater(), new IconicsLayoutInflater2(getDelegate()));
		} else {
			LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
		}

		super.onCreate(savedInstanceState);
		WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
		// Show the activity
		setContentView(R.layout.donate);
		// Setup the actionBar
		setupActionBar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item is added without an id, so its id is 0, the case onOptionsItemSelected matches
		// to open the code dialog.
		menu.add("Code");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				EnterPayPalDialog dialog = new EnterPayPalDialog();
				dialog.show(getSupportFragmentManager(), "enter_paypal_dialog");
				return true;
			case android.R.id.home:
				if (fragmentManager.getBackStackEntryCount() > 0) {
					fragmentManager.popBackStack();
				} else {
					finish();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 1:
				// grantResults can be empty if the request was interrupted, so its length is
				// checked before the first entry is read.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					checkLicense2(this.imei);
				} else {
					Snackbar.make(toolbar, R.string.no_permission_given_phone_part_unlock, Snackbar.LENGTH_LONG).show();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onPayPalEntered(String paypal) {
		// Kept because the permission request is asynchronous and its result callback has no other
		// way to get the code.
		this.imei = paypal;
		final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		switch (permissionCheck) {
			case PackageManager.PERMISSION_DENIED:
				YesNoDialog dialog = YesNoDialog.newInstance();
				dialog.show(getSupportFragmentManager(), "dlgPermissionInfoReadCallStateUnlock");
				break;
			case PackageManager.PERMISSION_GRANTED:
				checkLicense2(paypal);
				break;
		}
	}
}
