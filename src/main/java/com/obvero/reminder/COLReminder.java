package com.obvero.reminder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obvero.reminder.dialogs.AboutDialog;
import com.obvero.reminder.dialogs.AmazonDialog;
import com.obvero.reminder.dialogs.BackupRestoreCallback;
import com.obvero.reminder.dialogs.BackupRestoreDialog;
import com.obvero.reminder.dialogs.OptionsDialog;
import com.obvero.reminder.dialogs.OptionsListener;
import com.obvero.reminder.dialogs.StandardDialog;
import com.obvero.reminder.dialogs.StandardDialogListener;
import com.obvero.reminder.dialogs.SupportDialog;
import com.obvero.reminder.helper.LicenseConstants;
import com.obvero.reminder.helper.ReminderUtils;
import com.obvero.reminder.preferences.Preferences;
import com.obvero.reminder.utilities.AppSettings;
import com.obvero.reminder.utilities.BackupManager;
import com.obvero.reminder.utilities.MessageHelper;
import com.obvero.reminder.utilities.ReminderDatabase;
import com.obvero.reminder.utilities.ReminderScheduler;
import com.thirdparty.library.ActivityInitializer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

/**
 * COLReminder - MainActivity.
 * Shows different reminder lists and handles all dialogs, user-inputs, ...
 *
 */
public class COLReminder extends SherlockFragmentActivity implements
		BackupRestoreCallback, OptionsListener, StandardDialogListener {

	// *** ATTRIBUTES ***

	/**
	 * AppSettings of the app
	 */
	AppSettings settings;

	// The AlarmScheduler instance for adding/updating/removing alarms
	private ReminderScheduler alarmScheduler;

	// All layout views

	/** MainList-view */
	private ListView remindersList;

	/** OptionsList-view which contains the list-items of the options list */
	private ListView optionsList;

	/** Counter-button */
	Button counterButton;

	/** Lists all active reminders in the drawer-view */
	ListView activeRemindersList;

	/** The whole content-view */
	private LinearLayout contentLayout;

	/** The drawer for the display of active reminders */
	private SlidingDrawer activeRemindersDrawer;

	/** Contains and controls the views on each row in the list */
	LinearLayout rowLayout;

	// adapters
	SimpleCursorAdapter remindersAdapter;

	// Cursor for list view
	Cursor cursor;

	// database where all reminders set
	ReminderDatabase database;

	// dialogs
	protected ProgressDialog progressDialog;
	private AboutDialog aboutDialog;
	ProgressDialog downloadProgressDialog;
	DownloadTask downloadTask;

	private BackupRestoreDialog backupRestoreDialog;

	// misc
	private FillDataTask fillDataTask;

	String[] menuEntries;
	String[] optionsMenuEntries;

	String pendingText;

	// The id for which the context menu is called
	private long reminderId;

	ReminderUtils licenseManager;

	private boolean isLicensed = false;

	private boolean activationPending = false;

	private Bundle intentExtras;

	private boolean openDrawerOnStart;

	Handler handler = new MainHandler(this);

	// *** METHODS ***

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Created before super.onCreate; onCreate later reads checkLicensed, getFlag and
		// isActivationPending from it.
		licenseManager = new ReminderUtils();
		licenseManager.init(getBaseContext(), this);
		super.onCreate(savedInstanceState);

		ActivityInitializer.init(this);

		alarmScheduler = new ReminderScheduler(this);

		// Open the database
		database = new ReminderDatabase(this);
		// A failed open only brings up the database-error dialog (id 7 in onCreateDialog);
		// onCreate carries on afterwards.
		try {
			database.open();
		} catch (SQLException ex) {
			// error while opening database
			showDialog(7);
		}

		// Receive intent action
		intentExtras = getIntent().getExtras();
		// Reset on every create, so the drawer opens only when this intent asks for it.
		openDrawerOnStart = false;

		// Bundle.getInt returns 0 for a missing "view" key, so an intent without it still goes
		// through the SMS-Responder check. That check runs before settings and the views exist, so
		// it may rely only on database and alarmScheduler, which are built above.
		if (intentExtras != null) {
			// Drawer requested by the intent
			if (intentExtras.getInt("view") == 3) {
				openDrawerOnStart = true;
			} else {
				// Only check if called from SMS-Responder if the drawer was
				// not requested
				checkSmsResponderCall();
			}
		}

		settings = new AppSettings(this);

		// enable indeterminate bar at title
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// requestWindowFeature must come before setContentView; Android rejects it once content is
		// set.
		setContentView(R.layout.main);

		// initViews reads settings.getThemeId and openDrawerOnStart, so it has to follow both
		// assignments.
		initViews();
		fillData();
		showFirstRestoreHint();

		// Call on first start of a new version,
		// reinitialize all reminders
		if (settings.getSavedVersion() != ReminderUtils.getAppVersionCode(this)) {
			// Runs once per new version code. The changelog opens only when the version name also
			// differs, e.g. code 41 to 42 with an unchanged name resets state without showing it.
			ReminderUtils.resetState(this);
			settings.setSavedVersion(ReminderUtils.getAppVersionCode(this));
			// only show Changelog on version-name (not code) changes
			if (!settings.getSavedVersionName().equals(ReminderUtils.getAppVersionName(this))) {
				showChangeLog();
				settings.setSavedVersionName(ReminderUtils.getAppVersionName(this));
			}
			ReminderUtils.storeSetting(this, settings.getStoredState());
		}

		// isLicensed is computed only here; onActivityResult restarts the activity so a new
		// license result is picked up.
		isLicensed = licenseManager.checkLicensed(this);

		boolean activationPrompt = licenseManager.getFlag(1);
		activationPending = licenseManager.isActivationPending(this);
		// The activation dialog (id 5) appears only while an activation is pending and no license
		// is present.
		if (activationPending && !isLicensed) {
			showDialog(5);
		}
		// With no activation pending, a set flag 1 is cleared.
		if (!activationPending && activationPrompt) {
			// reset the license flag
			licenseManager.setLicenseFlag(false);
		}

	}

	/**
	 * Create an automatic backup if one is due
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Automatic backups use source 0 and show no success toast; createBackup then clears the
		// backup status for source 0.
		if (settings.isAutoBackupEnabled()) {
			if (settings.isBackupDue(0)) {
				// auto backup needed
				createBackup(false, 0);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop async loading data task
		if (fillDataTask != null) {
			// Cancelled before the database below is closed.
			fillDataTask.cancel(true);
		}
		// Close the database
		if (database != null) {
			database.close();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refresh list
		fillData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Dropping the reference matters: fillData starts a new task only when the field is null
		// or FINISHED, and a cancelled task may not yet report FINISHED when onResume calls it.
		if (fillDataTask != null && fillDataTask.getStatus() != AsyncTask.Status.FINISHED) {
			// close pending task
			fillDataTask.cancel(true);
			fillDataTask = null;
		}
	}

	/**
	 * Checks if COLReminder was called from SMS-Responder. If was called, call
	 * addHiddenAlarm.
	 */
	private void checkSmsResponderCall() {
		if (intentExtras != null) {
			try {
				// Integer.parseInt(null) throws NumberFormatException, so a missing "type" extra
				// is logged and ignored.
				if (Integer.parseInt(intentExtras.getString("type")) == 2) {
					// Called from SMS-Responder
					// add hidden reminder
					addHiddenAlarm(intentExtras);
					// close activity
					finish();
				}
			} catch (NumberFormatException ex) {
				Log.e("COLReminder",
						"NumberFormatException in checkIfCalledFromSMSResponder",
						ex);
			}
		}
	}

	/**
	 * Add a reminder without any visibility (hidden). Called from SMS-Responder
	 * 
	 * @param b
	 *            Bundle with minutes, number, uri, message and contact-name
	 */
	private void addHiddenAlarm(Bundle b) {
		// Step 1: get values from bundle
		Uri contactUri = Uri.EMPTY;
		// A missing "uri" leaves the contact Uri as Uri.EMPTY.
		String contactUriString = b.getString("uri");
		if (contactUriString != null) {
			contactUri = Uri.parse(contactUriString);
		}
		String name = b.getString("contactname");
		if (name == null) {
			name = "";
		}
		String number = b.getString("contactnumber");
		// A number is mandatory; without it nothing is stored and the activity closes.
		if (number == null) {
			Log.e("COLReminder",
					"No number sent (null), i can't add reminder without number! (addHiddenAlarm)");
			finish();
			return;
		}
		String text = b.getString("contactnote");
		if (text == null) {
			text = "";
		}
		// getInt returns 0 when "minutes" is absent, which makes the reminder due immediately.
		// With 15 at 10:00 it is due at 10:15.
		int minutes = b.getInt("minutes");

		// Step 2: calculate alert-time
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, minutes);

		// Step 3: add reminder to database
		String title;
		// The contact name is used as the title; an empty name falls back to the number.
		if (!name.equals("")) {
			title = name;
		} else {
			title = number;
		}
		// add hidden reminder
		long id = database.addReminder(2, title, text, contactUri, number,
				calendar.getTimeInMillis(), 0, 0, "", 0, Uri.EMPTY);

		// Step 4: schedule alarm
		alarmScheduler.scheduleAlarm(id, calendar.getTimeInMillis(), 0);

	}

	// *** METHODS FOR INIT AND DISPLAY OF DATA ********************************

	/**
	 * Prepare the ListViews of the activity
	 */
	private void initViews() {
		
		// Initialize main reminders list
		remindersList = (ListView) findViewById(R.id.lvReminders);
		menuEntries = getResources().getStringArray(R.array.menu_entries);
		remindersList.setAdapter(new RemindersAdapter(this, this));
		remindersList.setOnItemClickListener(createRemindersClickListener());

		// Initialize reminders options list
		optionsList = (ListView) findViewById(R.id.lvOptions);
		optionsMenuEntries = getResources().getStringArray(
				R.array.menu_entries_options);
		optionsList.setAdapter(new OptionsAdapter(this, this));
		optionsList.setOnItemClickListener(createOptionsClickListener());

		// Initialize content layout, for selected theme, set background color
		contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		// The two dark themes get a black background; other themes keep the layout's own.
		if (settings.getThemeId() == R.style.Theme_COLDefault_Holo_Dark ||
				settings.getThemeId() == R.style.Theme_COLDefault) {
			contentLayout.setBackgroundColor(Color.BLACK);
		}

		// Initialize active (drawer) reminders list
		activeRemindersList = (ListView) findViewById(R.id.lvActiveReminders);
		// Shown in place of the list while there are no active reminders.
		activeRemindersList.setEmptyView(findViewById(R.id.tvEmptyListView));
		activeRemindersList
				.setOnItemClickListener(createActiveRemindersClickListener());

		// Initialize drawer
		activeRemindersDrawer = (SlidingDrawer) findViewById(R.id.sdActiveReminders);
		// if requested by the intent, open drawer
		if (this.openDrawerOnStart) {
			activeRemindersDrawer.open();
		}

		// Initialize counter button
		counterButton = (Button) findViewById(R.id.btnCounter);
	}

	/**
	 * Fill data into the list view
	 */
	private void fillData() {
		// make loading symbol visible
		setProgressBarIndeterminateVisibility(true);
		if (settings.isDebugMode()) {
			if (fillDataTask != null) {
				Log.i("COLReminder", "fillData AsyncTask Status Before: "
						+ fillDataTask.getStatus());
			} else {
				Log.i("COLReminder",
						"fillData AsyncTask Status Before: loadListView == null");
			}
		}
		// A call made while a load is still running is dropped, so onCreate followed quickly by
		// onResume starts only one task.
		if (fillDataTask == null || fillDataTask.getStatus() == AsyncTask.Status.FINISHED) {
			fillDataTask = new FillDataTask(this);
			fillDataTask.execute();
		}
		if (settings.isDebugMode()) {
			// fillDataTask is non-null here, because it was created above whenever it was null.
			Log.i("COLReminder",
					"fillData AsyncTask Status After: "
							+ fillDataTask.getStatus());
		}
	}

	// *** OTHER METHODS *******************************************************

	/**
	 * Display the ChangeLog when the version name has changed
	 */
	private void showChangeLog() {
		startActivity(new Intent(this, ChangeLog.class));
	}

	private void callNumber(String number) {
		// ACTION_CALL needs the call permission; without it the SecurityException text is shown in
		// a toast.
		Uri numberUri = Uri.parse("tel:" + number);
		try {
			startActivity(new Intent(Intent.ACTION_CALL, numberUri));
		} catch (SecurityException sex) {
			MessageHelper.makeText(
					this,
					getResources().getString(R.string.error_no_permission_dial)
							+ " [" + sex.getMessage() + "]", Toast.LENGTH_LONG)
					.show();
		} catch (ActivityNotFoundException ex) {
			MessageHelper.makeIconText(this, R.string.error_noactivity,
					R.drawable.ic_errormessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the separate key app by explicit component name; its answer comes back as request
	 * code 1 in onActivityResult.
	 */
	final void launchLicenseKey() {
		Intent checkIntent = new Intent();
		checkIntent.setComponent(new ComponentName(
				"com.obvero.reminder.license",
				"com.obvero.reminder.license.COLReminderKey"));
		checkIntent.putExtra("COLReminder", true);
		try {
			startActivityForResult(checkIntent, 1);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "COLReminder Key not found! Is it installed?",
					Toast.LENGTH_LONG).show();
			Log.e("COLReminder", "COLReminder is not installed!", e);
		}
	}

	/**
	 * overrideAvailable only decides whether a success toast appears; errors are always shown.
	 */
	private void createBackup(boolean overrideAvailable, int source) {
		BackupManager bm = new BackupManager(this);
		try {
			bm.createBackupFile(source);
			if (overrideAvailable) {
				MessageHelper.makeText(this, R.string.backup_successfully,
						Toast.LENGTH_LONG).show();
			}
		} catch (FileNotFoundException ex) {
			Log.e("COLReminder", "FileNotFoundExcepiton in createBackup", ex);
			MessageHelper.makeText(
					this,
					getResources().getString(R.string.error_backup) + " ["
							+ ex.getMessage() + "]", Toast.LENGTH_LONG).show();
		} catch (IOException ex) {
			Log.e("COLReminder", "IOException in createBackup", ex);
			MessageHelper.makeText(
					this,
					getResources().getString(R.string.error_backup) + " ["
							+ ex.getMessage() + "]", Toast.LENGTH_LONG).show();
		}
		// For source 0 the backup status is cleared whether or not the file was written.
		if (source == 0) {
			settings.setBackupStatus(false, 0);
		}
	}

	/**
	 * Each of the three failures shows the same error_backup toast; resetState and the success
	 * toast happen only after a complete restore.
	 */
	private void restoreBackup(int source) {
		BackupManager bm = new BackupManager(this);
		try {
			bm.restoreFromFile(source);
			// reopen the restored database
			ReminderDatabase db = new ReminderDatabase(this);
			db.open();
			db.close();
			ReminderUtils.resetState(this);
			MessageHelper.makeText(this, R.string.restore_successfully,
					Toast.LENGTH_LONG).show();
		} catch (FileNotFoundException ex) {
			MessageHelper.makeText(
					this,
					getResources().getString(R.string.error_backup) + " ["
							+ ex.getMessage() + "]", Toast.LENGTH_LONG).show();
		} catch (IOException ex) {
			MessageHelper.makeText(
					this,
					getResources().getString(R.string.error_backup) + " ["
							+ ex.getMessage() + "]", Toast.LENGTH_LONG).show();
		} catch (SQLiteException ex) {
			MessageHelper.makeText(
					this,
					getResources().getString(R.string.error_backup) + " ["
							+ ex.getMessage() + "]", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Show a progress dialog and check the license in a background thread.
	 */
	final void checkLicense() {
		// Kept in the progressDialog field rather than a local, so it can still be reached after
		// this method returns.
		progressDialog = ProgressDialog.show(this, "",
				"Checking License. Please wait...", false);
		LicenseCheckThread licenseThread = new LicenseCheckThread(this);
		licenseThread.start();
	}

	/**
	 * Display a hint, that user can restore an existing backup.
	 */
	private void showFirstRestoreHint() {
		if (settings.isRestorePending()) {
			// Cleared before looking for a file, so the hint is offered at most once, even when no
			// backup exists.
			settings.setRestorePending(false);
			BackupManager bm = new BackupManager(this);
			if (bm.hasBackupFile()) {
				showDialog(8);
			}
		}
	}

	/**
	 * Display a fragment dialog
	 * 
	 * @param dialogId
	 *            dialog-id to display
	 */
	final void showFragmentDialog(int dialogId) {
		// Types 0 and 2 become 1 and 3 when the current reminder already has linked reminders,
		// e.g. a type 2 reminder with two links opens dialog type 3. Uses this.reminderId, so
		// loadReminder must set it first.
		switch (dialogId) {
		case 0:
		case 2:
			// Reminder option dialog
			if (database.countLinked(this.reminderId) != 0) {
				// has already linked reminders
				// dialogType 2 -> dialogType 3
				if (dialogId == 2) {
					dialogId = 3;
				} else {
					// dialogType 0 -> dialogType 1
					dialogId = 1;
				}
			}
			Bundle b = new Bundle();
			// The same 0 to 3 values are handled by onOptionSelected.
			b.putInt("dialogType", dialogId);
			
			OptionsDialog d = OptionsDialog.newInstance();
			d.setArguments(b);
			d.show(getSupportFragmentManager(), "optionsDialog");
			break;
		case 6:
			// AMAZON DIALOG
			AmazonDialog amazonDialog = AmazonDialog.newInstance();
			amazonDialog.show(getSupportFragmentManager(), "amazon_dialog");
			break;
		case 7:
			// ERROR DATABASE
			StandardDialog dbErrorDialog = StandardDialog.newInstance();
			dbErrorDialog.show(getSupportFragmentManager(),
					"dialogDatabaseError");
			break;
		// The download itself starts only from onDownloadRequested.
		case 10:
			// DOWNLOAD DROPBOX DIALOG
			StandardDialog dropBoxDownloadDialog = StandardDialog.newInstance();
			dropBoxDownloadDialog.show(getSupportFragmentManager(),
					"dialogDropBoxDownload");
			break;
		}
	}

	/**
	 * Remember the given reminder and show the options dialog depending on the
	 * reminder-type (type 2 opens dialog type 2, all others dialog type 0).
	 * 
	 * @param id
	 *            Id of the selected reminder
	 */
	private void loadReminder(long id) {
		// Stored before the dialog opens because every option action works on this field.
		this.reminderId = id;
		// switch dialog type to display dialog with appropriate options
		if (database.getReminderType(id) == 2) {
			showFragmentDialog(2);
		} else {
			showFragmentDialog(0);
		}
	}

	/**
	 * Create a new ItemClickListener for the RemindersList
	 * 
	 * @return ListView .OnItemClickListener for the RemindersList
	 */
	private AdapterView.OnItemClickListener createRemindersClickListener() {
		return new RemindersItemClickListener(this);
	}

	/**
	 * Create a new ItemClickListener for the OptionsList
	 * 
	 * @return ListView .OnItemClickListener for the OptionsList
	 */
	private AdapterView.OnItemClickListener createOptionsClickListener() {
		return new OptionsItemClickListener(this);
	}

	/**
	 * Create a new ItemClickListener for the ActiveRemindersList
	 * 
	 * @return ListView .OnItemClickListener for the ActiveRemindersList
	 */
	private AdapterView.OnItemClickListener createActiveRemindersClickListener() {
		return new ActiveRemindersItemClickListener(this);
	}

	/**
	 * Create a new ClickListener for the Row-View (LinearLayout) to open the
	 * reminder via click on the row-layout
	 * 
	 * @return View.OnClickListener for the Row-View
	 */
	final View.OnClickListener createRowClickListener() {
		return new RowClickListener(this);
	}

	/**
	 * Create a new ClickListener for the Photo ImageView
	 * 
	 * @return View.OnClickListener for the Photo ImageView
	 */
	final View.OnClickListener createPhotoClickListener() {
		return new PhotoClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result;

		// Back closes an open drawer and is consumed; otherwise it takes the default handling.
		if (activeRemindersDrawer.isOpened() && keyCode == KeyEvent.KEYCODE_BACK) {
			activeRemindersDrawer.animateClose();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Control Dropbox backup/download menu-items
		MenuItem dropboxBackup = menu
				.findItem(R.id.menu_backup_dropbox);
		if (dropboxBackup != null) {
			// Both Dropbox items follow isDropboxEnabled; the license item is hidden once
			// isLicensed is true.
			dropboxBackup.setVisible(settings.isDropboxEnabled());
		}
		MenuItem dropboxDownload = menu.findItem(
				R.id.menu_download_dropbox);
		if (dropboxDownload != null) {
			dropboxDownload.setVisible(settings.isDropboxEnabled());
		}
		// Control License menu-items
		MenuItem license = menu.findItem(R.id.menu_check_license);
		if (license != null) {
			license.setVisible(!isLicensed);
		}
		return true;
	}

	// *** MENU-METHODS ********************************************************

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Define menu inflater
		MenuInflater inflater = getSupportMenuInflater();

		// Inflate the menu with items using xml-definition from menu folder
		inflater.inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Start new intent with selected class
		Intent intent;

		FragmentManager fm;

		// Handle selected menu item
		switch (item.getItemId()) {

		case R.id.menu_settings:
			// Open preferences activity
			intent = new Intent(this, Preferences.class);
			startActivity(intent);
			break;

		case R.id.menu_backup_create_backup:
			// create backup from database
			createBackup(true, 1);
			break;

		case R.id.menu_backup_restore_backup:
			// show backup restore dialog
			showBackupRestoreDialog();
			break;

		case R.id.menu_backup_dropbox:
			// Backup via Dropbox
			intent = new Intent(this, DropBox.class);
			// When linked, a local backup is written first and DropBox uploads it; when not, only
			// authentication starts and no backup is made.
			if (settings.isDropboxLinked()) {
				// already authenticated with account
				// create backup
				createBackup(false, 1);
				// start upload of backup to dropbox
				intent.putExtra("upload", true);
				startActivity(intent);
			} else {
				// not yet authenticated
				intent.putExtra("authentication", true);
				startActivity(intent);
			}
			break;

		case R.id.menu_download_dropbox:
			// download Dropbox-Backup
			showFragmentDialog(10);
			break;

		case R.id.menu_check_license:
			// A pending activation goes to the key app, license type 1 opens the dialog in case 6,
			// and all others get the confirmation-number dialog (id 4).
			if (licenseManager.isActivationPending(this)) {
				launchLicenseKey();
			} else if (LicenseConstants.licenseType == 1) {
				showFragmentDialog(6);
			} else {
				showDialog(4);
			}
			break;

		case R.id.menu_support:
			// Open support dialog
			fm = getSupportFragmentManager();
			SupportDialog supportDialog = SupportDialog.newInstance();
			supportDialog.show(fm, "suppport_dialog");
			break;

		case R.id.menu_about:
			// Open about dialog
			fm = getSupportFragmentManager();
			aboutDialog = AboutDialog.newInstance();
			aboutDialog.show(fm, "about_dialog");
			break;
		}
		// Returns true for every item, including ids not handled above.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Unknown ids fall through and return null.
		AlertDialog dialog = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {

		case 4:
			// ActivationKey Dialog
			builder.setTitle("Unlock Instructions Confirmation Nr.");
			builder.setMessage("Enter the confirmation nr. from your unlock instructions mail you've got about 10 minutes after your donation!");

			// Final so UnlockConfirmListener can read the entered text.
			final EditText input = new EditText(this);
			builder.setView(input);

			builder.setPositiveButton(android.R.string.ok,
					new UnlockConfirmListener(this, input));
			builder.setNeutralButton(R.string.help, new HelpClickListener(this));
			builder.setNegativeButton(android.R.string.cancel,
					new CancelClickListener(this));
			dialog = builder.create();
			break;

		// *** Activation needed Dialog
		case 5:
			builder.setTitle(R.string.activation_of_donation);
			builder.setMessage(R.string.activation_of_donation_summary);
			builder.setPositiveButton(R.string.yes, new ActivationYesListener(
					this));
			builder.setNeutralButton(R.string.help, new ActivationHelpListener(
					this));
			builder.setNegativeButton(R.string.no, new ActivationNoListener(
					this));
			dialog = builder.create();
			break;

		case 7:
			builder.setIcon(R.drawable.ic_errormessage);
			builder.setTitle(R.string.error_database);
			builder.setMessage(getText(R.string.error_database_detail)
					+ " support@reminders.example!");
			builder.setNegativeButton(android.R.string.ok,
					new DatabaseErrorListener(this));
			dialog = builder.create();
			break;

		// *** Restore hint
		case 8:
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(R.string.restore_backup);
			builder.setMessage(R.string.first_restore);
			builder.setPositiveButton(android.R.string.yes,
					new FirstRestoreListener(this));
			// A null listener makes "no" just dismiss; restore pending was already cleared, so the
			// hint does not come back.
			builder.setNegativeButton(android.R.string.no, null);
			dialog = builder.create();
			break;

		// *** BETA VERSION expired
		case 9:
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("BETA expired");
			builder.setMessage("Sorry, this beta is expired, please update!");
			// Not cancelable, so OK is the only way out of this dialog.
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok,
					new BetaExpiredListener(this));
			dialog = builder.create();
			break;
		}

		return dialog;
	}

	// *** DIALOG-LISTENER ************************************************
	/**
	 * On result from called activities (reminder activity, license key)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		case 0:
			// get back from reminder activity, reload to notice possible changes
			if (settings.hasPendingReload()) {
				// The reload flag is cleared after restartActivity because finish() does not stop
				// the rest of this method.
				restartActivity();
				settings.setPendingReload(false);
			}
			break;

		case 1:
			// --> called from COLReminderKey
			if (settings.isDebugMode()) {
				Log.i("COLReminder",
						"onActivityResult RC_CHECK_LICENSE resultCode: "
								+ resultCode);
			}
			// Only RESULT_OK sets the flag; any other result, including a cancel, clears it. Both
			// paths end in a restart.
			if (resultCode == Activity.RESULT_OK) {
				// Key returned RESULT_OK
				if (settings.isDebugMode()) {
					Log.i("COLReminder",
							"RESULT_OK is called and MARKET TRUE");
				}
				licenseManager.setLicenseFlag(true);
				// set license checked
				settings.setLicensed(true);
			} else {
				if (settings.isDebugMode()) {
					Log.i("COLReminder",
							"RESULT_OK FALSE is called and MARKET FALSE");
				}
				licenseManager.setLicenseFlag(false);
			}
			// refresh license-flag in COLReminder as well
			ReminderUtils reminderUtils = new ReminderUtils();
			reminderUtils.refreshLicense(this);
			// and restart activity
			restartActivity();
			break;
		}
	}

	/**
	 * Restart current activity
	 */
	@TargetApi(5)
	private void restartActivity() {
		// The restart finishes this instance and starts the same intent again with animations
		// suppressed.
		finish();
		getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// disable overrideTransition Animation (API Level 5 needed)
		final int SDK_INT = ReminderUtils.getSdkVersion();
		if (SDK_INT > 4) {
			try {
				// Looked up by reflection so the restart still works on SDK versions that lack the
				// method.
				overridePendingTransitionMethod = Activity.class.getMethod(
						"overridePendingTransition", new Class[] {
								Integer.TYPE, Integer.TYPE });
				// An Integer[] is passed as the Object... argument array itself, so this invokes
				// overridePendingTransition(0, 0), which disables the transition.
				Integer[] args = { Integer.valueOf(0), Integer.valueOf(0) };
				overridePendingTransitionMethod.invoke(this, args);
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		startActivity(getIntent());
	}

	private static Method overridePendingTransitionMethod;

	// *** BACKUP AND RESTORE DIALOGS ****************************

	/**
	 * If "restore"-button is pressed at backup dialog
	 * 
	 * @param source
	 *            source of the backup to restore
	 */
	@Override
	public void onRestoreSelected(int source) {
		restoreBackup(source);
	}

	final void showBackupRestoreDialog() {
		FragmentManager fm = getSupportFragmentManager();
		backupRestoreDialog = new BackupRestoreDialog();
		backupRestoreDialog.show(fm, "BackupRestoreDialog");
	}

	// *** DROPBOX BACKUP DIALOG ****************************

	/**
	 * If "download"-button is pressed, starts download task
	 */
	@Override
	public void onDownloadRequested() {
		// show downloading dialog
		downloadProgressDialog = ProgressDialog.show(this,
				getString(R.string.preparing_download),
				getString(R.string.please_wait), true, true,
				new DownloadCancelListener(this));
		// The cancel listener on the progress dialog gives the user a way to stop the download.
		downloadTask = new DownloadTask(this);
		downloadTask.execute();
	}

	// *** OPTIONS-DIALOG *****************************************

	@Override
	public void onOptionSelected(int dialogType, int entryId) {
		// Types 0 and 1 offer edit, delete and disable; types 2 and 3 offer edit, delete, reload,
		// delete and reload, and disable. Entry 2 therefore means disable in one group and reload
		// in the other.
		switch (dialogType) {
		case 0:
		case 1: // already linked warning
			switch (entryId) {
			case 0: // edit
				openReminderEditor();
				break;
			case 1: // delete
				deleteReminder();
				break;
			case 2: // disable
				disableReminder();
				break;
			}
			break;

		case 2:
		case 3: // already linked warning
			switch (entryId) {
			case 0: // edit
				openReminderEditor();
				break;
			case 1: // delete
				deleteReminder();
				break;
			case 2: // reload
				reloadReminder();
				break;
			case 3: // delete and reload
				deleteAndReload();
				break;
			case 4: // disable
				disableReminder();
				break;
			}
			break;
		}
	}

	private void openReminderEditor() {
		Intent i = new Intent(getApplicationContext(), ReminderActivity.class);
		// The editor receives the id as an int extra and answers on request code 0.
		i.putExtra("id", (int) reminderId);
		startActivityForResult(i, 0);
	}

	private void deleteReminder() {
		// cancel pending reminder
		alarmScheduler.cancelAlarm((int) reminderId);
		alarmScheduler.cancelAlarm((int) reminderId, database);

		// for reminder type 1 also cancel the linked reminders
		if (database.getReminderType(reminderId) == 1) {
			long first_linked_id = database.getLinkedId(reminderId, 3);
			// cancel first linked reminder
			alarmScheduler.cancelAlarm((int) first_linked_id);
			// cancel second linked reminder
			long second_linked_id = database.getLinkedId(reminderId, 4);
			alarmScheduler.cancelAlarm((int) second_linked_id, database);
		}

		// remove reminder from database
		database.removeReminder((int) reminderId);

		// Refreshes the list after the alarms are cancelled.
		fillData();

		MessageHelper.makeIconText(getApplicationContext(),
				R.string.reminder_deleted, R.drawable.ic_infomessage,
				Toast.LENGTH_LONG).show();
	}

	private void reloadReminder() {
		// Opens the options dialog again for the owning reminder, which also replaces reminderId
		// with the owner's id.
		long ownerId = database.getOwnerId(reminderId);
		loadReminder(ownerId);
	}

	private void deleteAndReload() {
		long ownerId = database.getOwnerId(reminderId);
		deleteReminder();
		loadReminder(ownerId);
	}

	private void disableReminder() {
		// The row is kept; only its alarm is switched off before the list is refreshed.
		alarmScheduler.setAlarmEnabled((int) reminderId, false);
		fillData();
	}

}
