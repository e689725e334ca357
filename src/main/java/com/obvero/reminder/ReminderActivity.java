/*
 * Runs the screen that creates or edits one reminder. The types are misc (0), parking (1), phone
 * (2) and birthday (5). An incoming intent picks the type, setupLayoutsForType inflates the
 * matching layout and wires its views, and loadReminder fills them when an existing id was passed.
 * Input collects in shared fields (reminderCalendar, repeatModel, the pre-alarm rows, pictureUri,
 * currentAddress and pendingContact) until saveReminder copies it into a ReminderModel, inserts or
 * updates it, and schedules an alarm or a geofence. Dialogs, pickers and other activities report
 * back through the listener methods and onActivityResult, each keyed by a tag or request code,
 * while two AsyncTasks load a photo and bulk-import birthdays off the main thread.
 */
package com.obvero.reminder;

import app.reminder.database.LabelDao;
import app.reminder.database.LastLocationDao;
import app.reminder.database.PreAlarmDao;
import app.reminder.database.ReminderDatabase;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.TextAppearanceSpan;
import android.util.Base64;
import android.util.Log;
import android.util.TimeFormatException;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;

import app.dialogs.DatePickerFragment;
import app.dialogs.ManualBirthdayDialog;
import app.dialogs.PermissionInfoDialog;
import app.dialogs.PhoneNumberPickerDialog;
import app.dialogs.RecurrencePickerDialog;
import app.dialogs.TextInputDialog;
import app.dialogs.TimePickerFragment;
import app.dialogs.YesNoDialog;

import app.contacts.ContactHelper;
import app.contacts.ContactInfo;
import app.contacts.DateHelper;
import app.contacts.FileUtils;
import app.contacts.ImageUtils;
import app.contacts.ReminderTools;

import app.model.LabelItem;
import app.model.Place;
import app.model.Reminder;
import app.model.ReminderModel;
import app.model.RepeatModel;

import app.common.CalendarReader;
import app.common.ContactSuggestionAdapter;
import app.common.GeocodeAddressTask;
import app.common.ReminderNotifier;
import app.common.ReminderPreferences;
import app.common.ReminderTextFormatter;

import app.backup.BackupTask;

import app.reminderlist.SmartDateItem;
import app.reminderlist.SmartTimeItem;

import app.smarttime.SmartTime;
import com.obvero.reminder.location.COLGeoFences;
import app.labelspans.SpanHolder;
import app.labelspans.SpanStyler;
import logging.Logger;
import app.adapters.LocationSpinnerAdapter;
import app.adapters.SmartSpinnerAdapter;
import com.obvero.reminder.firmware.HasCameraWrapper;
import app.datepicker.CalendarPickerDialog;
import app.datepicker.callbacks.OnDateSelectedListener;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.EventRecurrence;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.obvero.reminder.settings.SettingsActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.widget.PlaceAutocomplete;
import com.google.android.libraries.places.widget.PlaceAutocompleteActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.otaliastudios.autocomplete.Autocomplete;
import com.otaliastudios.autocomplete.AutocompleteCallback;
import com.otaliastudios.autocomplete.CharPolicy;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the callback interfaces of the dialogs and helpers it opens, so their results arrive
 * as method calls on this instance. Many of these callbacks read view fields that exist only after
 * setupLayoutsForType has inflated a layout.
 */
public class ReminderActivity extends AppCompatActivitySplit implements TimePickerFragment.TimeSetHost,
    OnDateSelectedListener, PhoneNumberPickerDialog.NumberSelectedListener, View.OnClickListener,
    YesNoDialog.YesNoActivityListener, ManualBirthdayDialog.OnContactSavedListener, OnMapReadyCallback,
    TextInputDialog.TextInputListener, BackupTask.BackupListener,
    RecurrencePickerDialog.RecurrenceListener, GeocodeAddressTask.AddressCallback, AutocompleteCallback,
    PermissionInfoDialog.PermissionDialogListener, OnMapsSdkInitializedCallback {

  private LinearLayout contactNameLayout;
  private BottomSheetBehavior calendarSheetBehavior;
  private GoogleApiAvailability googleApiAvailability;
  private TextView contactNameView;
  private TextView eventTime1View;
  private TextView contactNumberView;
  private TextView eventTitle1View;
  private TextView contactNumberTypeView;
  private TextView eventTime2View;
  /**
   * When true the radius seek bar counts kilometres (one step is 1000 m, text out of 40);
   * otherwise metres (one step is 50 m, text out of 2000).
   */
  private boolean radiusInKm;
  private TableRow imageArea;
  private TextView eventTitle2View;
  private ReminderTextFormatter reminderTextFormatter;
  private TableRow locationArea;
  private TextView eventTime3View;
  /**
   * Labels attached to the note; extractLabels rebuilds this list from the note's SpanStyler spans
   * at save time, and applyLabelSpans turns it back into spans.
   */
  private ArrayList linkedLabels;
  private TableRow mapArea;
  private TextView eventTitle3View;
  private TableRow saveLocationRow;
  private MaterialButton permissionButton;
  private GoogleMap googleMap;
  private MaterialButton dontShowAgainButton;
  private CompositeDisposable compositeDisposable;
  private TableRow preAlarmsAddTextRow;
  private ImageView requestPermissionIcon;
  private ActivityResultLauncher photoPickerLauncher;
  private ImageButton prio0Button;
  private ImageView dontShowAgainIcon;
  private ActivityResultLauncher placeLauncher;
  private ImageButton prio1Button;
  private TextView calendarHeaderView;
  private ImageButton prio2Button;
  private ImageView calendarIcon;
  private ImageButton prio3Button;
  /**
   * Birthday entered by hand rather than picked from contacts; kept so that the manual dialog
   * reopens with the values entered before.
   */
  private ContactInfo manualBirthdayContact;
  private TextView repeatTextView;
  /**
   * Set by initTimeSpinnerSelection to the hour of the first smart time later than now, at minute
   * 0.
   */
  private Calendar defaultTimeCalendar;
  private Button selectNumberButton;
  /**
   * Date and time the reminder fires. It is created in setupToolbar, so it is null until a layout
   * has been set up; pickers and spinners write single fields into it.
   */
  private Calendar reminderCalendar;
  private ShapeableImageView contactImageView;
  /**
   * Reminder kind: 0 misc, 1 parking, 2 phone, 5 birthday. It selects the layout, the menu items
   * and how fillReminderFromViews reads the views.
   */
  int reminderType;
  private ImageView photoView;
  private ReminderDatabase reminderStore;
  private View preAlarmDivider;
  private PreAlarmDao preAlarmStore;
  private View imageAreaDivider;
  private LastLocationDao locationStore;
  private TableRow preAlarmsArea;
  private ReminderPreferences settings;
  private TableRow preAlarmsCountRow;
  private Button preAlarmsCountButton;
  private ArrayAdapter minutesAdapter;
  private LinearLayout preAlarmsHolder;
  private ContactHelper contactHelper;
  private Button addPreAlarmButton;
  /**
   * Contact currently shown in the contact area; phone and birthday saves read its URI, lookup key
   * and name, and it is kept across recreation through the saved instance state.
   */
  private ContactInfo pendingContact;
  private TextView locationAddressView;
  private Spinner locationSpinner;
  private ReminderTools iconHelper;
  /**
   * True when the location comes from the "new location" entry or could not be matched to a saved
   * place; onAddressResolved then stores the address as a saved place and clears the flag.
   */
  private boolean useCurrentLocation;
  private ArrayAdapter locationAdapter;
  private ActionBar actionBar;
  /**
   * Places read from LastLocationDao; saveCurrentLocation treats a list of exactly six as full.
   */
  private ArrayList savedLocations;
  /**
   * Thumbnail width and height in pixels, computed once by computeImageSize; zero means not yet
   * computed.
   */
  private int targetWidth;
  private FloatingActionButton fab;
  private Place selectedLocation;
  private int targetHeight;
  private EditText noteView;
  private Spinner arriveLeaveSpinner;
  private Spinner smartDateSpinner;
  private Spinner smartTimeSpinner;
  private Resources resources;
  private TableRow radiusRow;
  private TypeSpinnerAdapter preAlarmTypeAdapter;
  private TableRow radiusTextRow;
  private SeekBar radiusSeekBar;
  /**
   * Default time of day for birthday reminders, read from the settings in setupBirthdayViews.
   */
  private Calendar birthdayTime;
  private Button radiusUnitButton;
  private TextView radiusView;
  private Drawable prio0Outline;
  private TextView dateView;
  private Drawable prio0Filled;
  private TextView timeView;
  private Drawable prio1Outline;
  public Toolbar toolbar;
  private Drawable prio1Filled;
  private Spinner minutesSpinner;
  private TextView betweenFromView;
  private Drawable prio2Outline;
  private TextView betweenToView;
  private Drawable prio2Filled;
  private TableRow repeatBetweenRow;
  private Drawable prio3Outline;
  private YesNoDialog permissionInfoDialog;
  private Drawable prio3Filled;
  private TableRow dateTimeRow;
  private AutoCompleteTextView contactsInput;
  /**
   * Smart times from the settings, plus one custom entry when the reminder time matches none of
   * them.
   */
  private List timeOptions;
  private TableRow timeRow;
  private TableRow contactEnterArea;
  private ProgressBar progressBar;
  private TableRow priorityArea;
  private TableRow contactPhotoArea;
  /**
   * Model that is saved; the priority buttons and clearLocation write into it at once, the rest is
   * copied in at save time.
   */
  private ReminderModel reminder;
  private TableRow repeatRow;
  private TextView birthdayDateView;
  /**
   * May be null until first needed; showSublimePicker creates it on demand.
   */
  private RepeatModel repeatModel;
  private TableRow birthdayContactArea;
  private TextView birthdayAgeView;
  /**
   * Pre-alarms in the same order as the rows in preAlarmsHolder; savePreAlarms pairs them by index
   * so that stored entries keep their row ids.
   */
  private ArrayList preAlarms;
  private TableRow noContactSelectedArea;
  private ConstraintLayout calendarSheet;
  /**
   * Resolved address of the chosen location; when it is non-null, fillReminderFromInputs turns the
   * reminder into a location reminder.
   */
  private Address currentAddress;
  /**
   * Fragment tags given to showTimePicker; onDateTimeSet switches on the same strings to decide
   * which time a picker has set.
   */
  private final String mainKey = "main";
  private final String betweenFromKey = "between_from";
  private final String betweenToKey = "between_to";
  /**
   * -1 while creating; any other value is the stored id being edited, and saveReminder chooses
   * between insert and update on it.
   */
  private long reminderId = -1L;
  /**
   * Seven day flags that are written to and read from the saved instance state.
   */
  private boolean[] checkedDays = {false, false, false, false, false, false, false};
  /**
   * License state from ReminderTools.checkLicense. When false, priorities 1 to 3, saved locations,
   * the address row and custom recurrences open the Donate screen instead.
   */
  private boolean isPro = false;
  private boolean cameraAvailable = true;
  /**
   * Uri.EMPTY means no picture; this value is what fillReminderFromInputs stores on the reminder.
   */
  private Uri pictureUri = Uri.EMPTY;
  /**
   * Counter for pre-alarm rows; the three views of one row share the same id, and it grows by one
   * per row.
   */
  private int preAlarmViewId = 0;
  /**
   * True while BirthdayImportTask runs; the save path then skips every view read and view update
   * and collects pre-alarms directly in preAlarms.
   */
  private boolean importingBirthdays = false;
  /**
   * Set when QuickMinutesEdit returns OK, so that the selection callback caused by reloading the
   * minute options does not reopen it.
   */
  private boolean returnedFromQuickEdit = false;
  /**
   * Stays false until the first touch or key event; until then the minutes spinner ignores the
   * selection callbacks fired during setup.
   */
  private boolean userInteracted = false;
  /**
   * Makes the next location spinner callback only store the selected place instead of geocoding it
   * again.
   */
  private boolean skipLocationSelection = false;
  /**
   * Last real entry chosen in the smart date spinner (and in the time spinner below); choosing the
   * trailing "select" entry snaps back to it before a picker opens.
   */
  private int lastDatePosition = 0;
  private int lastTimePosition = 0;

  /**
   * Returns true only when Google Play services report SUCCESS. A problem the user can resolve
   * shows the library's error dialog with request code 99999; any other problem shows a toast with
   * the error text.
   */
  private boolean checkPlayServices() {
    if (this.googleApiAvailability == null) {
      this.googleApiAvailability = GoogleApiAvailability.getInstance();
    }
    int status = this.googleApiAvailability.isGooglePlayServicesAvailable(this);
    if (status == ConnectionResult.SUCCESS) {
      return true;
    }
    if (this.googleApiAvailability.isUserResolvableError(status)) {
      this.googleApiAvailability.showErrorDialogFragment(this, status, 99999);
      return false;
    }
    Toast.makeText(this, GoogleApiAvailability.getInstance().getErrorString(status), Toast.LENGTH_LONG).show();
    return false;
  }

  /**
   * The settings pick the date picker, and the first enabled one wins: the old full-screen
   * calendar (result under request 7), the calendar picker dialog, the native DatePickerFragment,
   * and otherwise the Sublime picker.
   */
  private void showDatePicker() {
    if (this.settings.isShowOldCalendarPicker()) {
      this.showFullScreenDatePicker(7);
      return;
    }
    if (this.settings.isShowIranCalendarPicker()) {
      this.showCalendarPicker();
      return;
    }
    if (this.settings.isShowNativeCalendarPicker()) {
      DatePickerFragment datePicker = new DatePickerFragment();
      Bundle bundle = new Bundle();
      bundle.putLong("key_date", this.reminderCalendar.getTimeInMillis());
      datePicker.setArguments(bundle);
      datePicker.show(this.getSupportFragmentManager(), "dateDialog");
      return;
    }
    this.showSublimePicker(SublimeOptions.Picker.DATE_PICKER, true);
  }

  /**
   * Looks for a smart time with the calendar's hour and minute and returns that item's id, not its
   * list position. It returns -1 when none matches, e.g. 07:30 against options 08:00 and 12:00.
   */
  private int findSmartTimeIndex(List list, Calendar calendar) {
    for (SmartTime smartTime : (List<SmartTime>) list) {
      SmartTimeItem item = (SmartTimeItem) smartTime;
      if (item.getHour() == calendar.get(Calendar.HOUR_OF_DAY) && item.getMinute() == calendar.get(Calendar.MINUTE)) {
        return smartTime.getId();
      }
    }
    return -1;
  }

  /**
   * Opens the combined date, time and recurrence dialog preloaded from reminderCalendar and
   * repeatModel. Results come back through onRecurrenceSet or onRecurrenceCancelled.
   */
  private void showSublimePicker(SublimeOptions.Picker picker, boolean showPickerAfterRecurrence) {
    RecurrencePickerDialog pickerDialog = new RecurrencePickerDialog();
    pickerDialog.setListener(this);
    pickerDialog.setCalendar(this.reminderCalendar);
    SublimeOptions options = new SublimeOptions();
    options.setPickerToShow(picker);
    // Parking reminders (type 1) get no recurrence tab.
    if (this.reminderType == 1) {
      options.setDisplayOptions(SublimeOptions.ACTIVATE_DATE_PICKER | SublimeOptions.ACTIVATE_TIME_PICKER);
    } else {
      options.setDisplayOptions(SublimeOptions.ACTIVATE_DATE_PICKER | SublimeOptions.ACTIVATE_TIME_PICKER
          | SublimeOptions.ACTIVATE_RECURRENCE_PICKER);
    }

    options.setShowPickerAfterRecurrencePicker(showPickerAfterRecurrence);
    options.setFirstDayOfWeek(this.settings.getStartDayOfWeek());
    // getRecurrenceOption below reads repeatModel, so it must exist first.
    if (this.repeatModel == null) {
      this.repeatModel = new RepeatModel();
    }

    SublimeRecurrencePicker.RecurrenceOption option = this.getRecurrenceOption();
    // Only the CUSTOM option needs the full rule string; a simple option such as WEEKLY is fully
    // described by the enum value.
    options.setRecurrenceParams(option,
        option.ordinal() == SublimeRecurrencePicker.RecurrenceOption.CUSTOM.ordinal() ? this.buildRecurrenceRule() : "");
    options.setDateParams(this.reminderCalendar);
    options.setTimeParams(this.reminderCalendar.get(Calendar.HOUR_OF_DAY), this.reminderCalendar.get(Calendar.MINUTE), this.settings.isTimeFormat24h());
    Bundle bundle = new Bundle();
    bundle.putParcelable("SUBLIME_OPTIONS", options);
    pickerDialog.setArguments(bundle);
    pickerDialog.setStyle(RecurrencePickerDialog.STYLE_NO_TITLE, 0);

    // show throws IllegalStateException in states where fragment transactions are not allowed; the
    // error is shown and logged instead of ending the activity.
    try {
      pickerDialog.show(this.getSupportFragmentManager(), "SUBLIME_PICKER");
    } catch (IllegalStateException e) {
      Snackbar.make(this.toolbar, "Please contact support: " + e.getMessage(), Snackbar.LENGTH_SHORT).show();
      Logger.exception("ReminderActivity", "Error showing RecurrencePickerDialog!", e);
      Logger.error("ReminderActivity", "Options: " + options.getRecurrenceRule());
    }
  }

  /**
   * Opens the full picture through ReminderTools; an IllegalArgumentException from the URI is
   * reported in a snackbar and logged.
   */
  private View.OnClickListener createPhotoClickListener() {
    return (View view) -> {
      try {
        this.iconHelper.openImage(this.pictureUri);
      } catch (IllegalArgumentException e) {
        Snackbar.make(this.toolbar, "Error, can't show image!", Snackbar.LENGTH_SHORT).show();
        Logger.exception("ReminderActivity", "Crash on show Image " + this.pictureUri.toString(), e);
        Logger.error("ReminderActivity", Log.getStackTraceString(e));
      }
    };
  }

  /**
   * Asks how a repeating reminder should be dismissed; the answer arrives in onDialogButton under
   * the tag dlg_question_history_skip.
   */
  private void showDismissModeDialog() {
    PermissionInfoDialog dialog = PermissionInfoDialog.newInstance();
    dialog.setListener(this);
    dialog.setTitle(getString(R.string.select_mode));
    dialog.setMessage(getString(R.string.skip_to_next_or_history));
    dialog.setExtraButtonText(getString(R.string.next_occurrence));
    dialog.setCancelButtonText(getString(R.string.history));
    dialog.show(getSupportFragmentManager(), "dlg_question_history_skip");
  }

  /**
   * Copies a stored reminder into the views. It must run after setupLayoutsForType, because it
   * relies on the location, priority, pre-alarm and date views already existing.
   */
  private void loadReminder(long id) {
    this.reminder = this.reminderStore.getReminder((int) id);
    this.linkedLabels = this.reminder.getLinkedItems();
    if (this.reminder.getLocationAlarmType() != 0) {
      // Radii above 2000 m are shown in kilometres: the unit toggle flips first (which resets
      // progress to 1), then progress is set, so 5000 m gives 5. Otherwise 750 m gives 750 / 50 =
      // 15 steps.
      if (this.reminder.getLocationRadius() > 2000.0F) {
        this.btnRadiusUnitOnClick(this.radiusUnitButton);
        this.radiusSeekBar.setProgress((int) this.reminder.getLocationRadius() / 1000);
      } else {
        this.radiusSeekBar.setProgress((int) this.reminder.getLocationRadius() / 50);
      }

      // A location that matches no saved place is handled like a current location, so
      // onAddressResolved adds it to the saved places after geocoding.
      if (!this.selectLocation(this.reminder.getLocationLat(), this.reminder.getLocationLong())) {
        this.useCurrentLocation = true;
        this.fetchAddressForLocation(this.reminder.getLocationLat(), this.reminder.getLocationLong());
      }
    } else {
      // Non-location reminders show the date, time and repeat rows again and hide the map rows.
      this.setEditMode(false);
    }

    // Parking and phone reminders keep the user's note in the hint field, misc and birthday in the
    // text field; fillReminderFromViews writes them back the same way.
    switch (this.reminder.getType()) {
      case 1:
        this.noteView.setText(this.reminder.getHint());
        break;
      case 2:
        this.noteView.setText(this.reminder.getHint());
        this.setContactFromUri(this.reminder.getContactLookupUri(this));
        break;
      case 5:
        this.noteView.setText(this.reminder.getText());
        // An empty lookup key marks a birthday entered by hand, so the contact is rebuilt from the
        // stored name and birthday instead of the contacts provider.
        if (this.reminder.getContactLookupKey().length() > 0) {
          this.setContactFromUri(this.reminder.getContactLookupUri(this));
        } else {
          this.manualBirthdayContact = new ContactInfo();
          this.manualBirthdayContact.setLocalId(this.reminder.getBirthdayDate());
          this.manualBirthdayContact.setName(this.reminder.getContactName());
          this.setContactData(this.manualBirthdayContact, false);
        }
        break;
      default:
        this.noteView.setText(this.reminder.getText());
    }

    // Turns the stored labels back into spans; it has to follow the setText calls above, which
    // replace the note text.
    this.applyLabelSpans();
    // Priorities are applied through the button handlers so the icons and reminder.setPriority
    // stay in step.
    if (this.priorityArea != null) {
      switch (this.reminder.getPriority()) {
        case 0:
          this.ibPrio0OnClick(this.prio0Button);
          break;
        case 1:
          this.ibPrio1OnClick(this.prio1Button);
          break;
        case 2:
          this.ibPrio2OnClick(this.prio2Button);
          break;
        case 3:
          this.ibPrio3OnClick(this.prio3Button);
          break;
      }
    }

    if (this.reminder.getRepeating() != 0) {
      this.repeatModel = new RepeatModel(this.reminder);
      this.repeatModel.setFromDismiss(this.reminder.isRepeatTimeFromDismiss());
      this.repeatTextView.setText(this.iconHelper.getRepeatText(this.repeatModel, this.reminder.getReminderTime()));
      // Repeat values 1 and 2 are the minutely and hourly frequencies, the only ones that use the
      // "only between" time window.
      if (this.reminder.getRepeating() == 2 || this.reminder.getRepeating() == 1) {
        this.updateBetweenTimes();
        this.repeatBetweenRow.setVisibility(View.VISIBLE);
      }
    }

    // The repeat text above reads the time from the reminder itself, so the calendar is only set
    // here.
    this.reminderCalendar.setTimeInMillis(this.reminder.getReminderTime());
    if (this.smartDateSpinner != null) {
      this.updateDateTimeViews(this.reminderCalendar);
    }

    if (this.dateView != null) {
      this.dateView.setText(DateHelper.formatDate(this, this.reminderCalendar.getTimeInMillis(), 1));
    }

    if (this.timeView != null) {
      this.timeView.setText(DateHelper.formatTimeShort(this, this.reminderCalendar.getTimeInMillis()));
    }

    // A stored picture is shown through its thumbnail URI; a NullPointerException while resolving
    // it hides the image area instead.
    if (this.photoView != null && !this.reminder.getPictureUri().equals(Uri.EMPTY)) {
      try {
        this.pictureUri = this.iconHelper.toThumbnailUri(this.reminder.getPictureUri());
        this.photoView.setImageURI(this.pictureUri);
        this.setContactViewState(2);
      } catch (NullPointerException e) {
        Logger.exception("ReminderActivity", "Error on setting image in loadData", e);
        this.setContactViewState(3);
      }
    }

    this.preAlarms = this.preAlarmStore.getAllByReminderId(this.reminder.getId());
    // Stored pre-alarms are rebuilt as rows and then collapsed into the count button.
    if (this.preAlarms.size() > 0) {
      for (Reminder preAlarm : (ArrayList<Reminder>) this.preAlarms) {
        this.addPreAlarmView(preAlarm);
      }
      this.showPreAlarmsCount(View.VISIBLE);
    }

    // Rebuilds the menu so that onPrepareOptionsMenu shows the "from dismiss" item for a repeating
    // reminder.
    if (this.reminder.getRepeating() != 0) {
      this.invalidateOptionsMenu();
    }
  }

  /**
   * Runs only when Play services are available. It shows the address, reveals the map rows and
   * adds a new map fragment, whose onMapReady then draws the location.
   */
  private void showGoogleMap(Address address) {
    Logger.info("ReminderActivity", "showGoogleMap - CAll isGooglePlayServiceUtilAvailable");
    if (this.checkPlayServices()) {
      this.locationAddressView.setText(this.iconHelper.getAddressText(address, false));
      this.setLocationVisibility(View.VISIBLE);
      Logger.info("ReminderActivity", "showGoogleMap - getMapAsync to show map");
      SupportMapFragment fragment = SupportMapFragment.newInstance();
      fragment.getMapAsync(this);
      this.getSupportFragmentManager().beginTransaction().add(R.id.map, fragment).commit();
    }
  }

  /**
   * The chosen date comes back through onDateSet.
   */
  private void showCalendarPicker() {
    new CalendarPickerDialog.Builder().setMode(1).setDate(this.reminderCalendar).setListener(this)
        .show(this.getSupportFragmentManager(), "");
  }

  /**
   * The size is computed first because ImageLoadTask scales to targetWidth and targetHeight; the
   * picked URI arrives in the photoPickerLauncher callback registered in onCreate.
   */
  private void pickImageFromGallery() {
    this.computeImageSize();
    this.photoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
  }

  /**
   * true switches to location mode: the date, time and repeat rows hide, pre-alarm rows and list
   * are cleared, and the repeat is reset. false restores time mode and hides the map rows when the
   * layout has them.
   */
  private void setEditMode(boolean editing) {
    if (editing) {
      this.setRepeatVisibility(View.GONE);
      this.clearPreAlarms();
      if (this.repeatModel != null) {
        this.repeatModel.reset();
      }
    } else {
      this.setRepeatVisibility(View.VISIBLE);
      if (this.mapArea != null) {
        this.setLocationVisibility(View.GONE);
      }
    }
  }

  /**
   * Compares pre-alarms pairwise by position with Reminder.equals. The caller checks first that
   * both lists have the same size, since index i is read from both.
   */
  private boolean preAlarmsChanged(ArrayList list) {
    int size = list.size();
    for (int i = 0; i < size; i++) {
      if (!((Reminder) list.get(i)).equals(this.preAlarms.get(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Moves every label span out of the note. Its trimmed text is looked up by name, inserted as a
   * new label when unknown, and added to linkedLabels; then span and text are removed.
   * linkedLabels is always reset first, so a note without spans saves no labels.
   */
  private void extractLabels(Editable editable) {
    this.linkedLabels = new ArrayList();
    SpanStyler[] spans = editable.getSpans(0, editable.length(), SpanStyler.class);
    if (spans != null && spans.length != 0) {
      LabelDao labelDao = new LabelDao(this);
      for (SpanStyler span : spans) {
        int spanStart = editable.getSpanStart(span);
        int spanEnd = editable.getSpanEnd(span);
        if (spanStart >= 0 && spanEnd >= 0) {
          String labelName = editable.subSequence(spanStart, spanEnd).toString().trim();
          LabelItem label = labelDao.getLabelByName(labelName);
          if (label == null) {
            label = new LabelItem();
            label.setName(labelName);
            label.setId(labelDao.insertLabel(label));
          }

          this.linkedLabels.add(label);
          editable.removeSpan(span);
          editable.delete(spanStart, spanEnd);
        }
      }
    }
  }

  /**
   * The chosen number comes back as an index through onNumberSelected.
   */
  private void showNumberPicker(ContactInfo contact) {
    FragmentManager fragmentManager = this.getSupportFragmentManager();
    PhoneNumberPickerDialog dialog = new PhoneNumberPickerDialog();
    Bundle bundle = new Bundle();
    bundle.putParcelable("contact", contact);
    dialog.setArguments(bundle);
    dialog.show(fragmentManager, "");
  }

  /**
   * Removes every row and empties the list, so the next save stores no pre-alarms for these rows.
   */
  private void clearPreAlarms() {
    this.preAlarmsHolder.removeAllViews();
    this.setPreAlarmsVisibility(View.GONE);
    if (this.preAlarms != null && this.preAlarms.size() > 0) {
      this.preAlarms.clear();
    }
  }

  /**
   * The snackbar action opens this app's details page in the system settings; if that cannot
   * start, a toast names the settings path instead. A null view only logs a warning.
   */
  private void showPermissionSnackbar(View view, int textRes) {
    if (view == null) {
      Logger.warn("ReminderActivity", "View was null in showSnackbarPermission!");
      return;
    }
    Snackbar.make(view, textRes, Snackbar.LENGTH_LONG).setAction("Enable Permission", (View clicked) -> {
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.parse("package:com.obvero.reminder"));

      try {
        this.startActivity(intent);
      } catch (Exception e) {
        Toast.makeText(this, this.getString(R.string.go_to_settings_apps) + "/COLReminder!", Toast.LENGTH_LONG).show();
        Logger.warn("ReminderActivity", "Can't start activity APPLICATION DETAILS SETTING", e);
      }
    }).show();
  }

  /**
   * The answer arrives in onDialogResult under tag dlgPermissionInfoLocation, where yes requests
   * fine location with code 15.
   */
  private void showLocationPermissionInfo() {
    YesNoDialog.newInstance().show(this.getSupportFragmentManager(), "dlgPermissionInfoLocation");
  }

  /**
   * Unless the old picker is set or forceTimePicker is true, the Sublime picker is used.
   * TimePickerFragment reports through onDateTimeSet with its fragment tag as the key, so tag must
   * be one of the three key fields.
   */
  private void showTimePicker(boolean forceTimePicker, String tag) {
    if (!this.settings.isShowOldTimePicker() && !forceTimePicker) {
      this.showSublimePicker(SublimeOptions.Picker.TIME_PICKER, true);
      return;
    }
    TimePickerFragment timePicker = new TimePickerFragment();
    Bundle bundle = new Bundle();
    bundle.putLong("key_date", this.reminderCalendar.getTimeInMillis());
    timePicker.setArguments(bundle);
    timePicker.show(this.getSupportFragmentManager(), tag);
  }

  /**
   * When a rationale is due, a yes/no dialog appears under dialogTag, and its negative answer in
   * onDialogResult repeats the request with the same code. Otherwise the system prompt is shown at
   * once and answered in onRequestPermissionsResult.
   */
  private void requestContactsPermission(String dialogTag, int requestCode) {
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
      this.permissionInfoDialog = YesNoDialog.newInstance();
      this.permissionInfoDialog.show(this.getSupportFragmentManager(), dialogTag);
      return;
    }
    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, requestCode);
  }

  /**
   * Selects the spinner entry whose coordinates equal lat and lng exactly and reports whether one
   * was found; the search stops at the first null item.
   */
  private boolean selectLocation(double lat, double lng) {
    for (int i = 0; i < this.locationAdapter.getCount(); ++i) {
      if (this.locationAdapter.getItem(i) == null) {
        return false;
      }

      if (((Place) this.locationAdapter.getItem(i)).getLongitude() == lng
          && ((Place) this.locationAdapter.getItem(i)).getLatitude() == lat) {
        this.locationSpinner.setSelection(i);
        return true;
      }
    }

    return false;
  }

  /**
   * Adds an address to the saved places. An entry with the same address text is updated in place.
   * With exactly six saved, the new place takes the unnamed entry with the lowest id, or warnings
   * are shown when all six are named; with any other count it is inserted. The spinner is then
   * reloaded and the place selected.
   */
  private void saveCurrentLocation(Address address) {
    Place newEntry = new Place();
    newEntry.setAddress(this.iconHelper.getAddressText(address, false));
    newEntry.setLatitude(address.getLatitude());
    newEntry.setLongitude(address.getLongitude());

    boolean rotationAllowed = this.savedLocations.size() == 6;
    boolean locationExists = false;
    int freeSlot = -1;

    for (Place existing : (ArrayList<Place>) this.savedLocations) {
      if (rotationAllowed) {
        // Tracks the smallest id among unnamed entries: unnamed ids 4 and then 2 leave freeSlot at
        // 2.
        if (freeSlot == -1 && existing.getName().length() == 0) {
          freeSlot = existing.getId();
        } else if (freeSlot > existing.getId() && existing.getName().length() == 0) {
          freeSlot = existing.getId();
        }
      }

      if (existing.getAddress().equals(newEntry.getAddress())) {
        newEntry.setId(existing.getId());
        this.locationStore.updateLocation(newEntry);
        locationExists = true;
      }
    }

    if (!locationExists) {
      if (rotationAllowed) {
        if (freeSlot != -1) {
          newEntry.setId(freeSlot);
          this.locationStore.updateLocation(newEntry);
        } else {
          Toast.makeText(this, this.getString(R.string.location_warning_already_6_saved), Toast.LENGTH_LONG).show();
          Toast.makeText(this, this.getString(R.string.location_warning_remove), Toast.LENGTH_LONG).show();
        }
      } else {
        this.locationStore.insertLocation(newEntry);
      }
    }

    this.loadLocations();
    this.selectLocation(newEntry.getLatitude(), newEntry.getLongitude());
  }

  /**
   * Listener for the quick "in N minutes" spinner. Its resting selection is position getCount(),
   * the entry ImageSpinnerAdapter hides from the dropdown, and every path sets it back there so
   * the same option can be picked again.
   */
  private AdapterView.OnItemSelectedListener createMinutesSpinnerListener() {
    return new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Callbacks before any user interaction, or for the resting entry itself, come from setup
        // or from the resets below and are ignored.
        if (!ReminderActivity.this.userInteracted || position == ReminderActivity.this.minutesSpinner.getCount()) {
          ReminderActivity.this.minutesSpinner.setSelection(ReminderActivity.this.minutesSpinner.getCount());
          return;
        }

        int spaceIndex = ReminderActivity.this.minutesSpinner.getSelectedItem().toString().indexOf(" ");
        // An entry with a space is taken as a minute option like "15 minutes": the leading number
        // is added to now, so 14:07:42 plus 15 gives 14:22:00, and seconds and milliseconds are
        // cleared. Location mode is left first.
        if (spaceIndex != -1) {
          ReminderActivity.this.setEditMode(false);
          int minutes = Integer.valueOf(ReminderActivity.this.minutesSpinner.getSelectedItem().toString()
              .substring(0, spaceIndex));
          Calendar now = Calendar.getInstance();
          now.add(Calendar.MINUTE, minutes);
          ReminderActivity.this.reminderCalendar.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
          ReminderActivity.this.reminderCalendar.set(Calendar.MONTH, now.get(Calendar.MONTH));
          ReminderActivity.this.reminderCalendar.set(Calendar.YEAR, now.get(Calendar.YEAR));
          ReminderActivity.this.reminderCalendar.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
          ReminderActivity.this.reminderCalendar.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
          ReminderActivity.this.reminderCalendar.set(Calendar.SECOND, 0);
          ReminderActivity.this.reminderCalendar.set(Calendar.MILLISECOND, 0);
          ReminderActivity.this.updateDateTimeViews(ReminderActivity.this.reminderCalendar);
          ReminderActivity.this.minutesSpinner.setSelection(ReminderActivity.this.minutesSpinner.getCount());
          return;
        }

        // Any other entry opens QuickMinutesEdit, except for the callback caused by reloading the
        // options after returning from it.
        ReminderActivity.this.minutesSpinner.setSelection(ReminderActivity.this.minutesSpinner.getCount());
        if (!ReminderActivity.this.returnedFromQuickEdit) {
          ReminderActivity.this.openQuickEdit();
        }

        ReminderActivity.this.returnedFromQuickEdit = false;
      }

      @Override
      public void onNothingSelected(AdapterView parent) {
      }
    };
  }

  /**
   * Progress 0 is raised to 1 so the radius is never zero. In metres progress 10 means 500 m and
   * shows "500/ 2000"; in kilometres it means 10000 m and shows "10/ 40". The map circle is
   * redrawn only while the map row is visible and an address is known.
   */
  private SeekBar.OnSeekBarChangeListener createRadiusSeekBarListener() {
    return new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (progress == 0) {
          progress = 1;
          seekBar.setProgress(1);
        }

        int radius;
        String radiusText;
        if (!ReminderActivity.this.radiusInKm) {
          radius = progress * 50;
          radiusText = radius + "/ 2000";
        } else {
          radiusText = progress + "/ 40";
          radius = progress * 1000;
        }

        ReminderActivity.this.radiusView.setText(radiusText);
        if (ReminderActivity.this.mapArea.getVisibility() == View.VISIBLE && ReminderActivity.this.currentAddress != null) {
          LatLng position = new LatLng(ReminderActivity.this.currentAddress.getLatitude(),
              ReminderActivity.this.currentAddress.getLongitude());
          ReminderActivity.this.showLocationOnMap(position, radius);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    };
  }

  /**
   * The last entry is "select date": the spinner snaps back to the previous entry and a picker
   * opens. Other entries copy only year, month and day into reminderCalendar, so its time is kept.
   */
  private AdapterView.OnItemSelectedListener createDateSpinnerListener() {
    return new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView parent, View view, int position, long id) {
        if (position == ReminderActivity.this.smartDateSpinner.getCount() - 1) {
          ReminderActivity.this.smartDateSpinner.setSelection(ReminderActivity.this.lastDatePosition);
          ReminderActivity.this.showDatePicker();
          return;
        }
        ReminderActivity.this.lastDatePosition = position;
        Calendar calendar = ((SmartDateItem) parent.getItemAtPosition(position)).getCalendar();
        ReminderActivity.this.reminderCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        ReminderActivity.this.reminderCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        ReminderActivity.this.reminderCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        ReminderActivity.this.updateCalendarEvents(ReminderActivity.this.reminderCalendar);
      }

      @Override
      public void onNothingSelected(AdapterView parent) {
      }
    };
  }

  /**
   * Granted: opens BirthdayContact under request 8. Denied: asks for READ_CONTACTS with code 12.
   * Any other result of the check does nothing.
   */
  private void selectBirthdayContact() {
    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
    if (permission != PackageManager.PERMISSION_DENIED) {
      if (permission != PackageManager.PERMISSION_GRANTED) {
        return;
      }
      this.startActivityForResult(new Intent(this.getApplicationContext(), BirthdayContact.class), 8);
      return;
    }
    this.requestContactsPermission("dlgPermissionInfoContactsBirthday", 12);
  }

  /**
   * Same pattern as the date spinner: the last entry opens the time picker under the main key, and
   * other entries copy only hour and minute.
   */
  private AdapterView.OnItemSelectedListener createTimeSpinnerListener() {
    return new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView parent, View view, int position, long id) {
        if (ReminderActivity.this.smartTimeSpinner.getCount() - 1 == position) {
          ReminderActivity.this.smartTimeSpinner.setSelection(ReminderActivity.this.lastTimePosition);
          ReminderActivity.this.showTimePicker(false, mainKey);
          return;
        }
        ReminderActivity.this.lastTimePosition = position;
        SmartTimeItem item = (SmartTimeItem) parent.getItemAtPosition(position);
        ReminderActivity.this.reminderCalendar.set(Calendar.HOUR_OF_DAY, item.getHour());
        ReminderActivity.this.reminderCalendar.set(Calendar.MINUTE, item.getMinute());
        ReminderActivity.this.updateCalendarEvents(ReminderActivity.this.reminderCalendar);
      }

      @Override
      public void onNothingSelected(AdapterView parent) {
      }
    };
  }

  /**
   * Does nothing when the intent has neither extras nor a data string. The type comes from the
   * "view" extra, is replaced by the stored type when an "id" extra names a reminder, or is parsed
   * from the data string.
   */
  private void setupLayoutsForType() {
    Bundle extras = this.getIntent().getExtras();
    if (extras != null || this.getIntent().getDataString() != null) {
      if (extras != null) {
        if (extras.containsKey("view")) {
          this.reminderType = extras.getInt("view");
        }

        if (extras.containsKey("id")) {
          this.reminderId = extras.getInt("id");
          this.reminderType = this.reminderStore.getReminderType(this.reminderId);
        }
      } else if (this.getIntent().getDataString() != null && this.getIntent().getDataString().length() > 0) {
        // Integer.valueOf throws NumberFormatException if the data string is not a number.
        this.reminderType = Integer.valueOf(this.getIntent().getDataString());
      }

      // setupToolbar runs first in each case because it creates reminderCalendar and the shared
      // views that the type-specific setup reads.
      switch (this.reminderType) {
        case 0:
          this.setContentView(R.layout.reminder_layout_misc_material);
          this.setSupportActionBar(this.toolbar = (Toolbar) this.findViewById(R.id.toolbar));
          (this.actionBar = this.getSupportActionBar()).setTitle(this.resources.getString(R.string.miscellanous));
          this.setupToolbar();
          this.setupLocationViews();
          break;
        case 1:
          this.setContentView(R.layout.reminder_layout_parking_material);
          this.setSupportActionBar(this.toolbar = (Toolbar) this.findViewById(R.id.toolbar));
          (this.actionBar = this.getSupportActionBar()).setTitle(this.resources.getString(R.string.parking));
          this.setupToolbar();
          // Parking reminders may start with one default pre-alarm row.
          this.addDefaultPreAlarm();
          break;
        case 2:
          this.setContentView(R.layout.reminder_layout_phone_material);
          this.setSupportActionBar(this.toolbar = (Toolbar) this.findViewById(R.id.toolbar));
          (this.actionBar = this.getSupportActionBar()).setTitle(this.resources.getString(R.string.phone_reminder));
          this.setupToolbar();
          this.setupLocationViews();
          // Created before setupContactViews, which may resolve a contact from the intent extras
          // right away.
          this.contactHelper = new ContactHelper(this);
          this.setupContactViews();
          break;
        case 5:
          this.setContentView(R.layout.reminder_layout_birthday_material);
          this.setSupportActionBar(this.toolbar = (Toolbar) this.findViewById(R.id.toolbar));
          (this.actionBar = this.getSupportActionBar()).setTitle(this.resources.getString(R.string.birthday));
          this.setupToolbar();
          this.setupBirthdayViews();
          this.contactHelper = new ContactHelper(this);
          break;
        default:
          break;
      }

      this.actionBar.setDisplayHomeAsUpEnabled(true);
      this.toolbar.setNavigationOnClickListener(view -> this.onBackPressed());
      // Only an edit loads stored data, and only after all views exist.
      if (this.reminderId != -1L) {
        this.loadReminder(this.reminderId);
      }
    }
  }

  /**
   * From Android 10 on, the camera writes to a file from FileUtils exposed through this app's
   * FileProvider, and pictureUri holds that content URI. pictureUri is cleared first so a failed
   * start leaves no picture; the result returns under request 5.
   */
  private void takePhoto() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      this.takePhotoLegacy();
      return;
    }

    this.computeImageSize();
    this.pictureUri = Uri.EMPTY;
    File imageFile = FileUtils.createImageFile(this);
    if (imageFile == null) {
      Toast.makeText(this, "There was a problem starting the camera. Please contact support.", Toast.LENGTH_LONG).show();
      return;
    }
    this.pictureUri = FileProvider.getUriForFile(this,
        this.getApplicationContext().getPackageName() + ".provider", imageFile);
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, this.pictureUri);
    this.startActivityForResult(intent, 5);
  }

  /**
   * Wraps the coordinates in a Location and reverse-geocodes them in GeocodeAddressTask, which
   * calls onGeocodeStart and later onAddressResolved here.
   */
  private void fetchAddressForLocation(double latitude, double longitude) {
    Location location = new Location("NoProvider");
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    new GeocodeAddressTask(this, this).execute(new Location[]{location});
  }

  /**
   * Before Android 10, pictureUri keeps the file URI while the camera gets a content URI for the
   * same file; ImageLoadTask later rotates file-scheme images in place.
   */
  private void takePhotoLegacy() {
    try {
      this.computeImageSize();
      this.pictureUri = Uri.EMPTY;
      File imageFile = this.iconHelper.createImageFile();
      if (imageFile != null) {
        this.pictureUri = Uri.fromFile(imageFile);
        Uri contentUri = FileProvider.getUriForFile(this,
            this.getApplicationContext().getPackageName() + ".provider", imageFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        this.startActivityForResult(intent, 5);
        return;
      }
      Toast.makeText(this, R.string.error_create_image_file, Toast.LENGTH_LONG).show();
    } catch (IOException e) {
      Log.e("COL Reminder", "IOException on createImageFile", e);
    }
  }

  /**
   * Handles an ACTION_SET_ALARM request. With both hour and minutes present it saves a misc
   * reminder for that time on the current date, using the alarm message as note, shows a toast and
   * finishes. A missing value (-1) gives an error toast. Both paths return true, so onCreate sets
   * up no further layout.
   */
  private boolean handleAlarmIntent(Intent intent) {
    int hour = intent.getIntExtra(AlarmClock.EXTRA_HOUR, -1);
    int minutes = intent.getIntExtra(AlarmClock.EXTRA_MINUTES, -1);
    if (hour != -1 && minutes != -1) {
      this.reminderType = 0;
      this.setupLayoutsForType();
      this.setSharedText("", intent.getStringExtra(AlarmClock.EXTRA_MESSAGE));
      this.reminderCalendar.set(Calendar.HOUR_OF_DAY, hour);
      this.reminderCalendar.set(Calendar.MINUTE, minutes);
      this.saveReminder();
      Toast.makeText(this, this.getString(R.string.reminder_was_added, this.noteView.getText().toString(),
          DateHelper.formatTimeShort(this, this.reminderCalendar.getTimeInMillis())), 1).show();
      this.finish();
      return true;
    }
    String message = "Couldn't get Alarm time, AlarmHour = " + hour + ", AlarmMinutes = " + minutes;
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    Logger.error("ReminderActivity", message);
    return true;
  }

  /**
   * A square target of 150 dp: density 2.0 gives 300 × 300 px. The check on zero keeps the first
   * computed size.
   */
  private void computeImageSize() {
    if (this.targetWidth == 0) {
      this.targetHeight = this.targetWidth = (int) (this.getResources().getDisplayMetrics().density * 150.0F);
    }
  }

  private void launchPlaceSearch() {
    this.findPlace(this.locationAddressView);
  }

  /**
   * Frequency 6 is yearly; interval 1 and until type 0 mean every year without end.
   */
  private void setupYearlyRepeat() {
    this.repeatModel = new RepeatModel();
    this.repeatModel.setInterval(1);
    this.repeatModel.setFrequency(6);
    this.repeatModel.setUntilType(0);
    this.repeatModel.setUntilDate(0L);
  }

  /**
   * Returns under request 18, where the minute options are reloaded.
   */
  private void openQuickEdit() {
    Intent intent = new Intent(this, QuickMinutesEdit.class);
    intent.putExtra("view", this.reminderType);
    this.startActivityForResult(intent, 18);
  }

  /**
   * Used for a shared vCard; the layout setup then reads the contact from the intent.
   */
  private void openPhoneReminder() {
    this.contactHelper = new ContactHelper(this);
    this.reminderType = 2;
    this.setupLayoutsForType();
  }

  /**
   * Shows or hides the calendar permission prompt: header, both buttons and their icons.
   */
  private void setPermissionViewsVisibility(int visibility) {
    this.dontShowAgainButton.setVisibility(visibility);
    this.permissionButton.setVisibility(visibility);
    this.dontShowAgainIcon.setVisibility(visibility);
    this.requestPermissionIcon.setVisibility(visibility);
    this.calendarHeaderView.setVisibility(visibility);
  }

  private View.OnClickListener createRepeatClickListener() {
    return (View view) -> this.showSublimePicker(SublimeOptions.Picker.REPEAT_OPTION_PICKER, false);
  }

  /**
   * On Android 10 and older, storage permission must be granted first; code 13 comes back to
   * onRequestPermissionsResult, which reads the image from the intent again. Then a misc reminder
   * is set up and the image loaded in mode 1, which copies it.
   */
  private void handleSharedImage(Uri uri) {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
        && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 13);
      return;
    }
    this.pictureUri = uri;
    this.reminderType = 0;
    this.setupLayoutsForType();
    this.computeImageSize();
    this.loadPhoto(1);
  }

  /**
   * All-day events show the all-day text; others show "start - end" in short time format.
   */
  private void showCalendarEvent(TextView titleView, TextView timeTextView, CalendarReader.CalendarEvent event) {
    if (event.allDay) {
      timeTextView.setText(R.string.allday);
    } else {
      timeTextView.setText(DateHelper.formatTimeShort(this, event.startMillis) + " - "
          + DateHelper.formatTimeShort(this, event.endMillis));
    }

    titleView.setText(event.title);
    timeTextView.setVisibility(View.VISIBLE);
    titleView.setVisibility(View.VISIBLE);
  }

  /**
   * Saves edits and reschedules. The alarm and notification under the reminder's uid are cancelled
   * first; then a location reminder gets its geofence, and a time reminder loses any geofence and
   * gets a new alarm. Pre-alarm rows are saved with removed ones deleted, new ones inserted and
   * existing ones updated.
   */
  private void updateReminder() {
    this.reminderStore.updateReminder(this.reminder);
    ReminderNotifier notifier = new ReminderNotifier(this);
    notifier.cancelAlarm(this.reminder.getUid());
    notifier.cancelNotification(this.reminder.getUid());
    COLGeoFences geofenceManager = new COLGeoFences(this);
    if (this.reminder.getLocationAlarmType() != 0) {
      geofenceManager.addGeofence(this.reminder);
    } else {
      geofenceManager.removeGeofence(this.reminder.getUid());
      notifier.scheduleAlarm(this.reminder.getUid(), this.reminderId, this.reminder.getReminderTime(),
          this.reminder.getPriority());
    }

    this.savePreAlarms(true);
    if (this.preAlarms.size() > 0) {
      for (Reminder preAlarm : (ArrayList<Reminder>) this.preAlarms) {
        preAlarm.setGroupId(this.reminder.getId());
        if (preAlarm.getRowId() == -1) {
          preAlarm.setRowId((int) this.preAlarmStore.insertPreAlarm(preAlarm));
        } else {
          this.preAlarmStore.updatePreAlarm(preAlarm);
        }

        // A pre-alarm without an id-table entry gets one of kind 1, the same kind addReminder uses
        // for pre-alarms.
        if (preAlarm.getEffectiveId() == -1) {
          preAlarm.setUserId(this.reminderStore.insertIdTableEntry(preAlarm.getRowId(), 1));
        }
      }

      notifier.addNextPreAlarm(this.reminder);
    }
  }

  /**
   * Handles the place search result. The prediction's place is fetched with only the display name
   * and location fields, and its coordinates go into reverse geocoding. A cancelled search,
   * missing data or a place without coordinates stops with a log entry.
   */
  private void handlePlaceResult(ActivityResult result) {
    Intent data = result.getData();
    if (result.getResultCode() != PlaceAutocompleteActivity.RESULT_OK) {
      return;
    }

    if (data == null) {
      Logger.error("ReminderActivity", "Places Intent was null, can't set location.");
      return;
    }

    AutocompletePrediction prediction = PlaceAutocomplete.getPredictionFromIntent(data);
    if (prediction == null) {
      Logger.error("ReminderActivity", "Places Prediction was null, can't set location.");
      return;
    }

    Task task = Places.createClient(this).fetchPlace(FetchPlaceRequest.builder(prediction.getPlaceId(),
        Arrays.asList(new com.google.android.libraries.places.api.model.Place.Field[]{
            com.google.android.libraries.places.api.model.Place.Field.DISPLAY_NAME,
            com.google.android.libraries.places.api.model.Place.Field.LOCATION})).build());

    task.addOnSuccessListener((OnSuccessListener<FetchPlaceResponse>) fetchPlaceResponse -> {
      Logger.info("ReminderActivity", "Places Fetch Task is success.");
      com.google.android.libraries.places.api.model.Place placeDetail = fetchPlaceResponse.getPlace();

      if (placeDetail.getLocation() == null) {
        Logger.error("ReminderActivity", "Place found but no Location (Lat/Long) found!");
        return;
      }
      Logger.info("ReminderActivity", "Place found is " + placeDetail.getDisplayName());
      this.fetchAddressForLocation(placeDetail.getLocation().latitude, placeDetail.getLocation().longitude);
    });
    task.addOnFailureListener(error -> {
      Logger.error("ReminderActivity", "Error fetching place with error " + error.getMessage());
      Logger.error("ReminderActivity", Log.getStackTraceString(error));
    });
  }

  /**
   * Builds a contact from the "contactnumber" extra; the empty label keeps labels and numbers
   * aligned at index 0, which setContactData reads.
   */
  private void handleContactExtras(Bundle extras) {
    ContactInfo contact = this.contactHelper.getContact(extras.getString("contactnumber"), 1);
    contact.addPhoneNumber(extras.getString("contactnumber"));
    contact.addPhoneLabel("");
    contact.setPrimaryNumber(extras.getString("contactnumber"));
    this.setContact(contact);
  }

  /**
   * The result comes back through onContactSaved.
   */
  private void showManualBirthdayDialog() {
    if (this.manualBirthdayContact == null) {
      this.manualBirthdayContact = new ContactInfo();
    }

    ManualBirthdayDialog.newInstance(R.string.birthday, this.manualBirthdayContact)
        .show(this.getSupportFragmentManager(), "");
  }

  /**
   * Edit path. With a stored contact URI the contact is loaded; for birthdays its birthday fields
   * come from the reminder, and the stored number is shown instead of the contact's default. With
   * Uri.EMPTY only the stored number is shown.
   */
  private void setContactFromUri(Uri uri) {
    if (!uri.equals(Uri.EMPTY)) {
      ContactInfo contact = this.contactHelper.getContactFromUri(uri);
      if (this.reminder.getType() == 5) {
        contact.setLocalId(this.reminder.getBirthdayDate());
        contact.setLastTime(this.reminder.getBirthdayRawContactId());
      }

      this.setContact(contact);
      if (this.contactNumberView != null) {
        this.contactNumberView.setText(this.reminder.getContactNumber());
      }
      return;
    }
    ContactInfo contact = new ContactInfo();
    contact.addPhoneNumber(this.reminder.getContactNumber());
    this.setContactData(contact, false);
  }

  /**
   * Turns a millisecond value into a calendar for updatePreAlarms, which moves that calendar.
   */
  private void updatePreAlarmsFromTime(long timeInMillis) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timeInMillis);
    this.updatePreAlarms(calendar);
  }

  /**
   * Maps a custom rule onto repeatModel frequencies 1 (minutely) to 6 (yearly). Weekly needs
   * BYDAY; without it a snackbar shows and the frequency returns to 0. Monthly also takes BYDAY,
   * the first BYDAY ordinal (2 for "second Tuesday") and the last-day flag.
   */
  private void applyRecurrenceRule(String rrule) {
    EventRecurrence recurrence = new EventRecurrence();
    recurrence.parse(rrule);
    switch (recurrence.freq) {
      case EventRecurrence.MINUTELY:
        this.repeatModel.setFrequency(1);
        this.applyRecurrenceInterval(recurrence);
        return;
      case EventRecurrence.HOURLY:
        this.repeatModel.setFrequency(2);
        this.applyRecurrenceInterval(recurrence);
        return;
      case EventRecurrence.DAILY:
        this.repeatModel.setFrequency(3);
        this.applyRecurrenceInterval(recurrence);
        return;
      case EventRecurrence.WEEKLY:
        this.repeatModel.setFrequency(4);
        this.applyRecurrenceInterval(recurrence);
        if (recurrence.byday != null) {
          for (int day : recurrence.byday) {
            // day2CalendarDay gives Calendar.SUNDAY (1) to SATURDAY (7), so minus 1 is the 0-based
            // index repeatModel uses; Monday becomes 1.
            this.repeatModel.setDay(EventRecurrence.day2CalendarDay(day) - 1, true);
          }
          break;
        }
        Snackbar.make(this.toolbar, "Weekly, but no day selected?", Snackbar.LENGTH_LONG).show();
        this.repeatModel.setFrequency(0);
        return;
      case EventRecurrence.MONTHLY:
        this.repeatModel.setFrequency(5);
        this.applyRecurrenceInterval(recurrence);
        if (recurrence.byday != null) {
          for (int day : recurrence.byday) {
            this.repeatModel.setDay(EventRecurrence.day2CalendarDay(day) - 1, true);
          }
        }

        if (recurrence.bydayNum != null && recurrence.bydayNum[0] != 0) {
          this.repeatModel.setMonthlyCount(recurrence.bydayNum[0]);
        }

        if (recurrence.bymonthLastCount != 0) {
          this.repeatModel.setLastDayOfMonth(true);
          return;
        }
        break;
      case EventRecurrence.YEARLY:
        this.repeatModel.setFrequency(6);
        this.applyRecurrenceInterval(recurrence);
        return;
      default:
        break;
    }
  }

  /**
   * Birthday pre-alarms: one per day for the configured number of days, each one day earlier, with
   * type 3 and interval i. With 3 days before day D they fall on D-1, D-2 and D-3, and the
   * calendar passed in ends at D-3. During import they go straight into preAlarms; otherwise they
   * become rows. With the setting off, the rows are removed and hidden.
   */
  private void updatePreAlarms(Calendar calendar) {
    if (this.settings.isBirthdayPrealarm()) {
      this.preAlarmsHolder.removeAllViews();
      int days = this.settings.getBirthdayDaysBefore();

      for (int i = 1; i <= days; ++i) {
        calendar.add(Calendar.DAY_OF_WEEK, -1);
        Reminder preAlarm = new Reminder();
        preAlarm.setRepeatCount(3);
        preAlarm.setTimestamp(calendar.getTimeInMillis());
        preAlarm.setInterval(i);
        if (this.importingBirthdays) {
          this.preAlarms.add(preAlarm);
        } else {
          this.addPreAlarmView(preAlarm);
        }
      }

      this.setPreAlarmsVisibility(View.VISIBLE);
      return;
    }
    this.preAlarmsHolder.removeAllViews();
    this.setPreAlarmsVisibility(View.GONE);
  }

  /**
   * Fills the reminder from a contact and one of its birthday events; the time is the birthday at
   * the default birthday time of day, repeating yearly.
   */
  private void loadBirthdayContact(long contactId, long eventId) {
    ContactInfo contact = this.contactHelper.getContactWithBirthday(contactId, eventId);
    this.reminder.setContactNumber(contact.getPrimaryNumber());
    this.reminder.setContactLookupKey(contact.getLookupUri().getLastPathSegment());
    this.reminder.setUri(contact.getContactUri());
    this.reminder.setContactName(contact.getName());
    this.reminder.setBirthdayRawContactId(eventId);
    this.reminder.setBirthdayDate(contact.getLocalId());
    Calendar birthday = this.buildBirthdayCalendar(contact.getLocalId());
    this.reminder.setReminderTime(birthday.getTimeInMillis());
    // During import no view is touched; only the reminder fields above are set.
    if (!this.importingBirthdays) {
      this.reminderCalendar.set(Calendar.YEAR, birthday.get(Calendar.YEAR));
      this.reminderCalendar.set(Calendar.MONTH, birthday.get(Calendar.MONTH));
      this.reminderCalendar.set(Calendar.DAY_OF_MONTH, birthday.get(Calendar.DAY_OF_MONTH));
      this.reminderCalendar.set(Calendar.HOUR_OF_DAY, this.birthdayTime.get(Calendar.HOUR_OF_DAY));
      this.reminderCalendar.set(Calendar.MINUTE, this.birthdayTime.get(Calendar.MINUTE));
      this.updateDateTimeViews(this.reminderCalendar);
      this.setContactData(contact, false);
    }

    this.setupYearlyRepeat();
    if (!this.importingBirthdays) {
      this.repeatTextView.setText(this.iconHelper.getRepeatText(this.repeatModel, this.reminder.getReminderTime()));
      this.updateDateTimeViews(birthday);
    } else if (this.preAlarms == null) {
      this.preAlarms = new ArrayList();
    } else {
      this.preAlarms.clear();
    }

    this.updatePreAlarms(birthday);
    if (!this.importingBirthdays) {
      this.showPreAlarmsCount(View.VISIBLE);
    }
  }

  /**
   * Offers today (id 0), tomorrow (1), a week from today labelled with its weekday (2), a custom
   * entry (4) for any other date, and "select date" (3), which the adapter receives separately. A
   * date 0 or 1 days away selects that index, 7 days selects 2, and any other date adds and
   * selects the custom entry at position 3.
   */
  private void setupDateSpinner() {
    Calendar calendar = Calendar.getInstance();
    List items = new ArrayList(3);
    items.add(new SmartDateItem(getString(R.string.today), calendar, 0));
    calendar.add(Calendar.DAY_OF_MONTH, 1);
    items.add(new SmartDateItem(getString(R.string.tomorrow), calendar, 1));
    // Adding 6 days to tomorrow lands exactly one week after today.
    calendar.add(Calendar.DAY_OF_MONTH, 6);
    String[] weekdays = new DateFormatSymbols().getWeekdays();
    items.add(new SmartDateItem(getString(R.string.next_xxx, weekdays[calendar.get(Calendar.DAY_OF_WEEK)]), calendar, 2));
    boolean customDate = this.isCustomDate(this.reminderCalendar);
    if (customDate) {
      SmartDateItem customItem = new SmartDateItem(
          DateHelper.formatDate(this, this.reminderCalendar.getTimeInMillis(), 5), this.reminderCalendar, 4);
      customItem.setCustom(true);
      items.add(customItem);
    }
    SmartDateItem selectItem = new SmartDateItem(getString(R.string.select_date), 3);
    this.smartDateSpinner.setAdapter(new SmartSpinnerAdapter(this, items, selectItem));
    if (customDate) {
      this.smartDateSpinner.setSelection(3);
      return;
    }
    long days = DateHelper.daysBetween(this.reminderCalendar.getTimeInMillis(),
        Calendar.getInstance().getTimeInMillis());
    if (days != 0L && days != 1L) {
      this.smartDateSpinner.setSelection(2);
      return;
    }
    this.smartDateSpinner.setSelection((int) days);
  }

  /**
   * Copies note, time and contact into the reminder. It returns false, after focusing or flagging
   * the input, when a phone reminder has no valid number or a birthday reminder has no contact;
   * the time fields are written before these checks.
   */
  private boolean fillReminderFromViews() {
    this.reminder.setReminderTime(this.reminderCalendar.getTimeInMillis());
    this.reminder.setNowTime(this.reminderCalendar.getTimeInMillis());
    this.extractLabels(this.noteView.getEditableText());
    switch (this.reminderType) {
      case 0:
        this.reminder.setText(this.noteView.getText().toString());
        break;
      case 1:
        this.reminder.setText(this.resources.getString(R.string.parking_time));
        this.reminder.setHint(this.noteView.getText().toString());
        break;
      case 2:
        // A visible entry row means the number was typed, not picked: the contact fields are
        // cleared and the typed text is both title and number.
        if (this.contactEnterArea.getVisibility() == View.VISIBLE) {
          if (this.contactsInput.length() == 0) {
            this.contactsInput.setFocusable(true);
            this.contactsInput.setFocusableInTouchMode(true);
            this.contactsInput.requestFocus();
            this.contactsInput.setError(this.resources.getString(R.string.no_contact_selected));
            return false;
          }

          // Before the check, the network portion is stripped of spaces, the codes *31# and #31#,
          // and any star.
          if (!PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.extractNetworkPortion(
              this.contactsInput.getText().toString())
              .replace(" ", "")
              .replace("*31#", "")
              .replace("#31#", "")
              .replace("*", "")
              .replace(" ", ""))) {
            this.contactsInput.setFocusable(true);
            this.contactsInput.setFocusableInTouchMode(true);
            this.contactsInput.requestFocus();
            this.contactsInput.setError(this.getString(R.string.error_is_not_a_valid_phone_number));
            return false;
          }

          this.reminder.setContactName("");
          this.reminder.setContactLookupKey("");
          this.reminder.setUri(Uri.EMPTY);
          this.reminder.setText(this.contactsInput.getText().toString());
          this.reminder.setContactNumber(this.contactsInput.getText().toString());
        } else {
          // A contact without a name is shown as "unknown"; then the number becomes the title.
          if (!this.contactNameView.getText().toString().equals(this.getString(R.string.unknown))) {
            this.reminder.setText(this.contactNameView.getText().toString());
          } else {
            this.reminder.setText(this.contactNumberView.getText().toString());
          }

          this.reminder.setUri(this.pendingContact.getContactUri());
          this.reminder.setContactNumber(this.contactNumberView.getText().toString());
          this.reminder.setContactLookupKey(this.pendingContact.getLookupUri().getLastPathSegment());
          this.reminder.setContactName(this.pendingContact.getName());
        }

        this.reminder.setHint(this.noteView.getText().toString());
        break;
      case 5:
        // The birthday contact row is hidden until a contact or manual birthday has been set.
        if (this.birthdayContactArea.getVisibility() == View.GONE) {
          Snackbar.make(this.toolbar, R.string.no_birthday_contact_selected, Snackbar.LENGTH_LONG).show();
          return false;
        }

        this.reminder.setText(this.noteView.getText().toString());
        this.reminder.setContactNumber(this.pendingContact.getPrimaryNumber());
        this.reminder.setContactLookupKey(this.pendingContact.getLookupUri().getLastPathSegment());
        this.reminder.setContactName(this.pendingContact.getName());
        this.reminder.setBirthdayRawContactId((int) this.pendingContact.getLastTime());
        this.reminder.setBirthdayDate(this.pendingContact.getLocalId());
        break;
      default:
        break;
    }

    return true;
  }

  /**
   * When the reminder time is none of the smart times, a fixed custom item for it is appended and
   * selected as the last entry; otherwise the matching item's id is used as position. The "select
   * time" entry goes to the adapter separately.
   */
  private void setupTimeSpinner() {
    int index = this.findSmartTimeIndex(this.timeOptions = this.settings.getSmartTimes(), this.reminderCalendar);
    if (index == -1) {
      SmartTimeItem currentTime = new SmartTimeItem(this,
          DateHelper.formatTimeShort(this, this.reminderCalendar.getTimeInMillis()), this.reminderCalendar.get(Calendar.HOUR_OF_DAY),
          this.reminderCalendar.get(Calendar.MINUTE), this.timeOptions.size() + 1);
      currentTime.setRemovable(false);
      currentTime.setCustom(true);
      this.timeOptions.add(currentTime);
    }

    SmartTimeItem selectItem = new SmartTimeItem(this, this.getString(R.string.select_time),
        this.timeOptions.size() + 1);
    this.smartTimeSpinner.setAdapter(new SmartSpinnerAdapter(this, this.timeOptions, selectItem));
    if (index == -1) {
      this.smartTimeSpinner.setSelection(this.timeOptions.size() - 1);
      return;
    }
    this.smartTimeSpinner.setSelection(index);
  }

  /**
   * With smart date and time on, both spinners are rebuilt; otherwise the plain date and time
   * texts are set. The calendar events for that day follow in both cases.
   */
  private void updateDateTimeViews(Calendar calendar) {
    if (this.settings.isSmartDateTime()) {
      this.setupDateSpinner();
      this.setupTimeSpinner();
    } else {
      this.dateView.setText(DateHelper.formatDate(this, calendar.getTimeInMillis(), 1));
      this.timeView.setText(DateHelper.formatTimeShort(this, calendar.getTimeInMillis()));
    }

    this.updateCalendarEvents(calendar);
  }

  /**
   * Appends " <label char><name> " per label to the note, so note "Call" with label work and label
   * char # becomes "Call #work ". ReminderTextFormatter then finds the spans; replacements from
   * TextAppearanceSpan holders are applied to the text before setText, and all spans are attached
   * afterwards.
   */
  private void applyLabelSpans() {
    if (this.linkedLabels != null && this.linkedLabels.size() > 0) {
      StringBuilder builder = new StringBuilder();
      builder.append(this.noteView.getText().toString());
      for (LabelItem label : (ArrayList<LabelItem>) this.linkedLabels) {
        if (label == null) {
          continue;
        }
        builder.append(" ");
        builder.append(this.settings.getLabelChar());
        builder.append(label.getName());
        builder.append(" ");
      }

      ArrayList spanHolders = this.reminderTextFormatter.findSpans(builder.toString(), R.style.LabelTextAppearance,
          this.linkedLabels);
      for (SpanHolder holder : (ArrayList<SpanHolder>) spanHolders) {
        if (holder.getSpan() instanceof TextAppearanceSpan) {
          builder.replace(holder.getReplaceStart(), holder.getReplaceEnd(), holder.getReplacement());
        }
      }

      // Spans are attached only after setText, since setText replaces the editable and would drop
      // spans set earlier.
      this.noteView.setText(builder.toString());
      for (SpanHolder holder : (ArrayList<SpanHolder>) spanHolders) {
        this.noteView.getEditableText().setSpan(holder.getSpan(), holder.getStart(), holder.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
  }

  /**
   * The smart setting decides which pair of date and time widgets follows the visibility; the
   * other pair stays hidden.
   */
  private void setRepeatVisibility(int visibility) {
    this.dateTimeRow.setVisibility(visibility);
    this.timeRow.setVisibility(visibility);
    if (this.repeatRow != null) {
      this.repeatRow.setVisibility(visibility);
    }

    if (this.settings.isSmartDateTime()) {
      this.smartDateSpinner.setVisibility(visibility);
      this.smartTimeSpinner.setVisibility(visibility);
      this.dateView.setVisibility(View.GONE);
      this.timeView.setVisibility(View.GONE);
      return;
    }
    this.dateView.setVisibility(visibility);
    this.timeView.setVisibility(visibility);
    this.smartDateSpinner.setVisibility(View.GONE);
    this.smartTimeSpinner.setVisibility(View.GONE);
  }

  /**
   * Order matters: the reminder row is inserted first for its id, then the pre-alarm rows are read
   * (not during import, when preAlarms is already filled), and an id-table entry of kind 0 becomes
   * the alarm uid. Pre-alarms get kind 1 entries. Parking reminders with the countdown setting get
   * a kind 2 entry and a countdown in whole minutes left, so 90.5 minutes gives 90.
   */
  private void addReminder() {
    ReminderNotifier notifier = new ReminderNotifier(this.getApplicationContext());
    this.reminderId = this.reminderStore.insertReminder(this.reminder);
    this.reminder.setId((int) this.reminderId);
    if (!this.importingBirthdays) {
      this.savePreAlarms(true);
    }

    Logger.info("ReminderActivity", "Add alarm to the system -> reminderID for addAlarm is: " + this.reminderId);
    int alarmId = this.reminderStore.insertIdTableEntry(this.reminderId, 0);
    this.reminder.setUid(alarmId);
    if (this.reminder.getLocationAlarmType() != 0) {
      new COLGeoFences(this).addGeofence(this.reminder);
    } else {
      notifier.scheduleAlarm(alarmId, this.reminderId, this.reminder.getReminderTime(), this.reminder.getPriority());
    }

    if (this.preAlarms.size() > 0) {
      for (Reminder preAlarm : (ArrayList<Reminder>) this.preAlarms) {
        preAlarm.setGroupId(this.reminder.getId());
        preAlarm.setRowId((int) this.preAlarmStore.insertPreAlarm(preAlarm));
        preAlarm.setUserId(this.reminderStore.insertIdTableEntry(preAlarm.getRowId(), 1));
      }

      notifier.addNextPreAlarm(this.reminder);
    }

    if (this.settings.isParkingCountdown() && this.reminder.getType() == 1) {
      int countdownId = this.reminderStore.insertIdTableEntry(this.reminderId, 2);
      int minutesLeft = (int) ((this.reminder.getReminderTime() - Calendar.getInstance().getTimeInMillis()) / DateUtils.MINUTE_IN_MILLIS);
      notifier.startCountdown(countdownId, this.reminder.getId(), minutesLeft);
    }
  }

  /**
   * Before 23:00 the first smart time with a later hour is selected; at 14:xx with options 09, 13
   * and 18 that is 18. If no hour is later, selection and hour stay as they are. From 23:00 the
   * first option is selected. defaultTimeCalendar gets that hour at minute 0.
   */
  private void initTimeSpinnerSelection() {
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    if (hour < 23) {
      int position = 0;
      for (SmartTime smartTime : (List<SmartTime>) this.timeOptions) {
        SmartTimeItem item = (SmartTimeItem) smartTime;
        if (hour < item.getHour()) {
          hour = item.getHour();
          this.smartTimeSpinner.setSelection(position);
          break;
        }
        position++;
      }
    } else {
      hour = ((SmartTimeItem) this.timeOptions.get(0)).getHour();
      this.smartTimeSpinner.setSelection(0);
    }

    this.defaultTimeCalendar.set(Calendar.HOUR_OF_DAY, hour);
    this.defaultTimeCalendar.set(Calendar.MINUTE, 0);
    this.defaultTimeCalendar.set(Calendar.SECOND, 0);
  }

  /**
   * Adds a row of value field, type spinner (position is the repeat count) and delete button, all
   * sharing the id from preAlarmViewId. savePreAlarms reads children 0 and 1 back in this order.
   * Deleting the last row hides the section.
   */
  private void addPreAlarmView(Reminder preAlarm) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0F);
    params.setMargins(2, 2, 2, 2);
    params.gravity = Gravity.CENTER_VERTICAL;
    LinearLayout row = new LinearLayout(this);
    AppCompatEditText valueText = (AppCompatEditText) this.getLayoutInflater()
        .inflate(R.layout.template_prealarm_edittext, null);
    valueText.setText(String.valueOf(preAlarm.getInterval()));
    valueText.setLayoutParams(params);
    valueText.setId(this.preAlarmViewId);
    row.addView(valueText);
    Spinner typeSpinner = new Spinner(this);
    typeSpinner.setAdapter(this.preAlarmTypeAdapter);
    typeSpinner.setLayoutParams(params);
    typeSpinner.setId(this.preAlarmViewId);
    typeSpinner.setSelection(preAlarm.getRepeatCount());
    row.addView(typeSpinner);
    ImageButton deleteButton = (ImageButton) this.getLayoutInflater()
        .inflate(R.layout.template_prealarm_button, null);
    deleteButton.setImageDrawable(this.iconHelper.createIconWithColor(CommunityMaterial.Icon.cmd_delete, 24, true));
    deleteButton.setOnClickListener((View view) -> {
      this.preAlarmsHolder.removeView((View) view.getParent());
      if (this.preAlarmsHolder.getChildCount() == 0) {
        this.setPreAlarmsVisibility(View.GONE);
      }
    });
    deleteButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0F));
    deleteButton.setId(this.preAlarmViewId);
    row.addView(deleteButton);
    this.preAlarmsHolder.addView(row);
    ++this.preAlarmViewId;
  }

  /**
   * One size step per line: 25 sp for up to one line, down to 20 sp from six lines on.
   */
  private void adjustNoteTextSize() {
    switch (this.noteView.getLineCount()) {
      case 0:
      case 1:
        this.noteView.setTextSize(25.0F);
        break;
      case 2:
        this.noteView.setTextSize(24.0F);
        break;
      case 3:
        this.noteView.setTextSize(23.0F);
        break;
      case 4:
        this.noteView.setTextSize(22.0F);
        break;
      case 5:
        this.noteView.setTextSize(21.0F);
        break;
      default:
        this.noteView.setTextSize(20.0F);
    }
  }

  /**
   * Returns false without touching storage when the input check fails. Labels are replaced after
   * the insert or update, when the reminder id is known, and pictureUri is cleared at the end.
   */
  private boolean saveReminder() {
    if (!this.fillReminderFromInputs()) {
      return false;
    }
    Logger.info("ReminderActivity", "Write new entry to database or update -> reminderID is before: " + this.reminderId);
    if (this.reminderId == -1L) {
      this.addReminder();
    } else {
      this.updateReminder();
    }

    this.reminderStore.replaceLabels(this.reminder.getId(), this.linkedLabels);
    this.pictureUri = Uri.EMPTY;
    return true;
  }

  /**
   * Used for weekly rules too. The last-day-of-month flag wins and sets bymonthLast to 1.
   * Otherwise each selected day index i (0 is Sunday) becomes a BYDAY entry calendarDay2Day(i + 1)
   * with the monthly count as ordinal; Monday and Wednesday with count 2 give two entries, both
   * with ordinal 2. No selected day leaves the rule without days.
   */
  private EventRecurrence buildMonthlyRecurrence(EventRecurrence recurrence) {
    Logger.info("ReminderActivity",
        "isMonthlyBaLastDayOfMonth: " + (this.repeatModel.isLastDayOfMonth() ? "true" : "false"));
    if (this.repeatModel.isLastDayOfMonth()) {
      recurrence.bymonthLast = new int[1];
      recurrence.bymonthLast[0] = 1;
      recurrence.bymonthLastCount = 1;
      Logger.info("ReminderActivity", "Returning byMonthLast[0] with 1 and byMonthLastCount also with 1");
      return recurrence;
    }
    if (this.repeatModel.getDayCount() == 0) {
      Logger.info("ReminderActivity", "No day selected!");
      return recurrence;
    }
    boolean[] selectedDays = this.repeatModel.getDays();
    recurrence.byday = new int[this.repeatModel.getDayCount()];
    recurrence.bydayNum = new int[this.repeatModel.getDayCount()];
    int counter = 0;

    for (int i = 0; i < 7; ++i) {
      Logger.info("ReminderActivity", "Day " + i + " is " + (selectedDays[i] ? "true" : "false"));
      if (selectedDays[i]) {
        recurrence.byday[counter] = EventRecurrence.calendarDay2Day(i + 1);
        recurrence.bydayNum[counter] = this.repeatModel.getMonthlyCount();
        ++counter;
      }
    }

    Logger.info("ReminderActivity", "ByDayCount is " + counter);
    recurrence.bydayCount = counter;
    return recurrence;
  }

  /**
   * Adds a watcher that restyles labels in the note on each change, using the label list from one
   * emission.
   */
  private void addNoteTextWatcher(ArrayList labels) {
    TextView note = this.noteView;
    if (note == null) {
      return;
    }
    note.addTextChangedListener(new TextWatcher() {
      private int removedSpanStart = 0;
      private int removedSpanEnd = 0;

      // Applies the formatter's replacements and spans to the edited text; each replace call runs
      // the text watchers again.
      @Override
      public void afterTextChanged(Editable editable) {
        for (SpanHolder holder : (ArrayList<SpanHolder>) ReminderActivity.this.reminderTextFormatter.findSpans(
            editable.toString(), R.style.LabelTextAppearance, labels)) {
          if (holder.getSpan() instanceof TextAppearanceSpan) {
            editable.replace(holder.getReplaceStart(), holder.getReplaceEnd(), holder.getReplacement());
          }
          editable.setSpan(holder.getSpan(), holder.getStart(), holder.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        // Reset to -1 so that onTextChanged deletes nothing unless a span was removed during this
        // very edit.
        removedSpanStart = -1;
        // Only a deletion or shrinking replacement not at the start is examined: a span that ends
        // exactly where the removed text ends loses its styling, and its range is recorded.
        if (start != 0 && count >= after) {
          Editable editableText = ReminderActivity.this.noteView.getEditableText();
          int end = start + count;
          SpanStyler[] spans = editableText.getSpans(end, end, SpanStyler.class);
          if (spans != null && spans.length != 0) {
            for (SpanStyler span : spans) {
              int spanEnd = editableText.getSpanEnd(span);
              int spanStart = editableText.getSpanStart(span);
              if (spanEnd == end) {
                editableText.removeSpan(span);
                removedSpanStart = spanStart;
                removedSpanEnd = spanEnd;
              }
            }
          }
        }
      }

      @Override
      public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        int length = ReminderActivity.this.noteView.getEditableText().length();
        // Deletes the recorded range up to one character before its end, only while the new length
        // is not above the recorded start and not below its end minus one.
        if (length <= removedSpanStart && length >= removedSpanEnd - 1) {
          ReminderActivity.this.noteView.getEditableText().delete(removedSpanStart, removedSpanEnd - 1);
        }
        ReminderActivity.this.adjustNoteTextSize();
      }
    });
  }

  /**
   * Shared setup for every type. It creates reminderCalendar and defaultTimeCalendar and wires the
   * note, date and time, minutes, pre-alarm, priority, photo, repeat and calendar sheet views;
   * views a layout lacks are null-checked here and by later callers.
   */
  private void setupToolbar() {
    // The toolbar takes the system bar insets as padding and consumes them.
    ViewCompat.setOnApplyWindowInsetsListener(this.toolbar, (view, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return WindowInsetsCompat.CONSUMED;
    });

    this.actionBar.setElevation(0.0F);
    this.reminderCalendar = Calendar.getInstance();
    this.defaultTimeCalendar = Calendar.getInstance();
    this.fab = (FloatingActionButton) this.findViewById(R.id.fab);
    this.fab.setImageDrawable(this.iconHelper.createIconWithColor(CommunityMaterial.Icon.cmd_content_save, 24, false));
    this.noteView = (EditText) this.findViewById(R.id.etNote);
    this.noteView.setTextColor(this.settings.getFontColor(10));
    // Keeps the save button across the note row's bottom edge, 28 dp above it.
    this.findViewById(R.id.trNote).addOnLayoutChangeListener(
        (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
            this.fab.setY(bottom - ReminderTools.dpToPx(this, 28.0F)));
    this.noteView.requestFocus();
    // Typing the label char opens a label suggestion popup; a chosen label comes back through
    // onPopupItemClicked.
    Autocomplete.on(this.noteView).with(6.0F).with(new ColorDrawable(this.settings.getDialogBackgroundColor()))
        .with(new CharPolicy(this.settings.getLabelChar())).with(new LabelSearchAdapter(this)).with(this).build();
    this.dateTimeRow = (TableRow) this.findViewById(R.id.trDateTime);
    this.dateTimeRow.setVisibility(View.GONE);
    this.timeRow = (TableRow) this.findViewById(R.id.trTime);
    this.timeRow.setVisibility(View.GONE);
    this.dateView = (TextView) this.findViewById(R.id.tvDate);
    this.dateView.setOnClickListener(this);
    this.dateView.setVisibility(View.GONE);
    this.timeView = (TextView) this.findViewById(R.id.tvTime);
    this.timeView.setOnClickListener(this);
    this.timeView.setVisibility(View.GONE);
    ((ImageView) this.findViewById(R.id.ivDate))
        .setImageDrawable(this.iconHelper.createIconWithColor(CommunityMaterial.Icon.cmd_calendar, 24, true));
    ((ImageView) this.findViewById(R.id.ivTime))
        .setImageDrawable(this.iconHelper.createIconWithColor(CommunityMaterial.Icon.cmd_calendar_clock, 24, true));
    this.smartDateSpinner = (Spinner) this.findViewById(R.id.spnSmartDate);
    this.smartTimeSpinner = (Spinner) this.findViewById(R.id.spnSmartTime);
    // Needs both spinners found above when smart date and time is on.
    this.updateDateTimeViews(this.reminderCalendar);
    if (this.settings.isSmartDateTime()) {
      this.smartDateSpinner.setOnItemSelectedListener(this.createDateSpinnerListener());
      this.smartTimeSpinner.setOnItemSelectedListener(this.createTimeSpinnerListener());
      this.initTimeSpinnerSelection();
    }

    this.setRepeatVisibility(View.VISIBLE);
    this.repeatRow = (TableRow) this.findViewById(R.id.trRepeat);
    this.minutesSpinner = (Spinner) this.findViewById(R.id.btnInMinutes);
    this.minutesAdapter = new ImageSpinnerAdapter(this, R.layout.spinner_item_image);
    this.loadMinuteOptions();
    this.minutesAdapter.setDropDownViewResource(R.layout.spinner_text_dropdown_item);
    this.minutesSpinner.setAdapter(this.minutesAdapter);
    this.minutesSpinner.setOnItemSelectedListener(this.createMinutesSpinnerListener());
    // Parks the minutes spinner on its hidden resting entry.
    this.minutesSpinner.setSelection(this.minutesSpinner.getCount());
    this.preAlarmDivider = this.findViewById(R.id.divPreAlarm);
    this.preAlarmsArea = (TableRow) this.findViewById(R.id.areaPreAlarms);
    this.preAlarmsHolder = (LinearLayout) this.findViewById(R.id.llPreAlarmsHolder);
    this.preAlarmsAddTextRow = (TableRow) this.findViewById(R.id.areaPreAlarmsAddText);
    this.preAlarmsCountRow = (TableRow) this.findViewById(R.id.areaPreAlarmsCount);
    this.preAlarmsCountButton = (Button) this.findViewById(R.id.btnPreAlarmsCount);
    this.addPreAlarmButton = (Button) this.findViewById(R.id.btnAddPreAlarm);
    this.addPreAlarmButton.setVisibility(View.GONE);
    this.addPreAlarmButton.setOnClickListener(view -> this.addPreAlarmView(new Reminder()));
    ((ImageView) this.findViewById(R.id.ivPreAlarm))
        .setImageDrawable(this.iconHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_timer, 24, true));
    ((ImageView) this.findViewById(R.id.ivPreAlarm2))
        .setImageDrawable(this.iconHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_timer, 24, true));
    this.preAlarmTypeAdapter = new TypeSpinnerAdapter(this, android.R.layout.simple_spinner_item,
        this.resources.getStringArray(R.array.preAlarmTypes));
    this.preAlarmTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.setPreAlarmsVisibility(View.GONE);
    this.setupPriorityViews();
    View nameLocationButton = this.findViewById(R.id.btnNameLocation);
    if (nameLocationButton != null) {
      nameLocationButton.setOnClickListener(this.createLocationNameClickListener());
    }

    this.photoView = (ImageView) this.findViewById(R.id.ivPhoto);
    if (this.photoView != null) {
      this.photoView.setOnClickListener(this.createPhotoClickListener());
    }

    ImageView photoDeleteButton = this.findViewById(R.id.ibPhotoDelete);
    if (photoDeleteButton != null) {
      photoDeleteButton.setImageDrawable(this.iconHelper.createIconWithColor(CommunityMaterial.Icon.cmd_close_box, 16, false));
    }

    this.progressBar = (ProgressBar) this.findViewById(R.id.pbWorking);
    this.imageAreaDivider = this.findViewById(R.id.divImageArea);
    this.imageArea = (TableRow) this.findViewById(R.id.areaImage);
    if (this.imageArea != null) {
      this.imageAreaDivider.setVisibility(View.GONE);
      this.imageArea.setVisibility(View.GONE);
      ((ImageView) this.findViewById(R.id.ivGallery))
          .setImageDrawable(this.iconHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_image, 24, true));
    }

    ImageView repeatIcon = (ImageView) this.findViewById(R.id.ivRepeat);
    if (repeatIcon != null) {
      repeatIcon.setImageDrawable(this.iconHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_repeat, 24, true));
    }

    this.repeatBetweenRow = (TableRow) this.findViewById(R.id.trRepeatOnlyBetween);
    if (this.repeatBetweenRow != null) {
      this.repeatBetweenRow.setVisibility(View.GONE);
    }

    this.betweenFromView = (TextView) this.findViewById(R.id.tvRepeatBetweenFrom);
    this.betweenToView = (TextView) this.findViewById(R.id.tvRepeatBetweenTo);
    this.setupCalendarSheet();
  }

  /**
   * Opens a dialog to rename the selected place; the new name arrives in onTextEntered.
   */
  private View.OnClickListener createLocationNameClickListener() {
    return (View view) -> {
      TextInputDialog dialog = new TextInputDialog();
      Bundle bundle = new Bundle();
      bundle.putString("k_title", this.getString(R.string.name_location));
      bundle.putString("k_message", this.getString(R.string.enter_the_name_for_this_location) + ":\n"
          + this.selectedLocation.getAddress());
      bundle.putString("k_text", this.selectedLocation.getName());
      dialog.setArguments(bundle);
      dialog.show(this.getSupportFragmentManager(), "locationNameDialog");
    };
  }

  /**
   * The default birthday time is applied to reminderCalendar before the date views are filled.
   */
  private void setupBirthdayViews() {
    this.birthdayContactArea = (TableRow) this.findViewById(R.id.areaBirthdayContact);
    this.birthdayContactArea.setVisibility(View.GONE);
    this.noContactSelectedArea = (TableRow) this.findViewById(R.id.areaNoContactSelected);
    this.noContactSelectedArea.setVisibility(View.VISIBLE);
    this.contactImageView = (ShapeableImageView) this.findViewById(R.id.civContactImage);
    this.contactNameLayout = (LinearLayout) this.findViewById(R.id.llContactName);
    this.contactNameView = (TextView) this.findViewById(R.id.tvContactName);
    this.contactNumberView = (TextView) this.findViewById(R.id.tvContactNumber);
    this.contactNumberTypeView = (TextView) this.findViewById(R.id.tvContactNumberType);
    this.birthdayDateView = (TextView) this.findViewById(R.id.tvBirthdayDate);
    this.birthdayAgeView = (TextView) this.findViewById(R.id.tvBirthdayAge);
    this.repeatTextView = (TextView) this.findViewById(R.id.tvRepeatText);
    this.repeatTextView.setOnClickListener(this.createRepeatClickListener());
    this.birthdayTime = Calendar.getInstance();
    this.birthdayTime.setTimeInMillis(this.settings.getBirthdayDefaultReminderTime());
    this.reminderCalendar.set(Calendar.HOUR_OF_DAY, this.birthdayTime.get(Calendar.HOUR_OF_DAY));
    this.reminderCalendar.set(Calendar.MINUTE, this.birthdayTime.get(Calendar.MINUTE));
    this.updateDateTimeViews(this.reminderCalendar);
    // The icon colour comes from the theme's colorOnPrimary, or -1 if the attribute is missing.
    TypedArray attributes = this.obtainStyledAttributes(new int[]{R.attr.colorOnPrimary});
    int iconColor = attributes.getInt(0, -1);
    attributes.recycle();
    ((MaterialButton) this.findViewById(R.id.btnAddBirthdayContact)).setCompoundDrawables(null,
        this.iconHelper.createIconWithSize(CommunityMaterial.Icon.cmd_account_multiple, 24, iconColor), null, null);
    ((Button) this.findViewById(R.id.btnAddManualBirthday)).setCompoundDrawables(null,
        this.iconHelper.createIconWithSize(CommunityMaterial.Icon.cmd_account_edit, 24, iconColor), null, null);
  }

  /**
   * Birthday reminders only hide the contact row (state 7); phone reminders go back to number
   * entry (state 6).
   */
  private View.OnClickListener createRemoveContactClickListener() {
    return (View view) -> {
      if (this.reminderType == 5) {
        this.setContactViewState(7);
        return;
      }
      this.setContactViewState(6);
    };
  }

  /**
   * Bottom sheet that lists up to three calendar events on the reminder's day. It starts hidden,
   * and shows the permission prompt when READ_CALENDAR is denied.
   */
  private void setupCalendarSheet() {
    this.calendarSheet = (ConstraintLayout) this.findViewById(R.id.clBottomsheetCalendarEntries);
    if (this.calendarSheet != null) {
      this.calendarSheetBehavior = BottomSheetBehavior.from(this.calendarSheet);
      this.calendarSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
      this.calendarIcon = (ImageView) this.findViewById(R.id.ivCalendarIcon);
      this.calendarIcon.setImageDrawable(this.iconHelper.createIconWithSize(CommunityMaterial.Icon.cmd_calendar_alert, 24,
          ContextCompat.getColor(this, R.color.white)));
      this.eventTime1View = (TextView) this.findViewById(R.id.tvTime1);
      this.eventTitle1View = (TextView) this.findViewById(R.id.tvTitle1);
      this.eventTime2View = (TextView) this.findViewById(R.id.tvTime2);
      this.eventTitle2View = (TextView) this.findViewById(R.id.tvTitle2);
      this.eventTime3View = (TextView) this.findViewById(R.id.tvTime3);
      this.eventTitle3View = (TextView) this.findViewById(R.id.tvTitle3);
      this.calendarHeaderView = (TextView) this.findViewById(R.id.tvHeader);
      this.permissionButton = (MaterialButton) this.findViewById(R.id.btnPermission);
      this.dontShowAgainButton = (MaterialButton) this.findViewById(R.id.btnDontShowAgain);
      this.requestPermissionIcon = (ImageView) this.findViewById(R.id.ivRequestPermission);
      this.requestPermissionIcon.setImageDrawable(this.iconHelper.createIconWithSize(
          CommunityMaterial.Icon.cmd_calendar_alert, 24, ContextCompat.getColor(this, R.color.white)));
      this.dontShowAgainIcon = (ImageView) this.findViewById(R.id.ivDontShowAgain);
      this.dontShowAgainIcon.setImageDrawable(this.iconHelper.createIconWithSize(CommunityMaterial.Icon.cmd_cancel, 24,
          ContextCompat.getColor(this, R.color.white)));
      this.setPermissionViewsVisibility(View.GONE);
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_DENIED) {
        this.setPermissionViewsVisibility(View.VISIBLE);
        this.hideCalendarViews();
      }
    }
  }

  private View.OnClickListener createContactClickListener() {
    return (View view) -> this.showNumberPicker(this.pendingContact);
  }

  private void setupLocationViews() {
    // The camera check runs only on SDK 7 and later; below that cameraAvailable keeps its default
    // of true.
    if (ReminderTools.getSdkVersion() >= 7) {
      this.cameraAvailable = new HasCameraWrapper(this.getApplicationContext()).check();
    }

    this.locationArea = (TableRow) this.findViewById(R.id.areaLocation);
    ((ImageView) this.findViewById(R.id.ivLocation))
        .setImageDrawable(this.iconHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_map_marker, 24, true));
    this.mapArea = (TableRow) this.findViewById(R.id.areaMap);
    if (this.mapArea != null) {
      this.mapArea.setVisibility(View.GONE);
    }

    this.radiusRow = (TableRow) this.findViewById(R.id.trRadius);
    this.radiusRow.setVisibility(View.GONE);
    this.radiusTextRow = (TableRow) this.findViewById(R.id.trRadiusText);
    this.radiusTextRow.setVisibility(View.GONE);
    this.radiusView = (TextView) this.findViewById(R.id.tvRadius);
    this.radiusSeekBar = (SeekBar) this.findViewById(R.id.sbRadius);
    this.radiusSeekBar.setOnSeekBarChangeListener(this.createRadiusSeekBarListener());
    // One step, that is 50 m.
    this.radiusSeekBar.setProgress(1);
    this.radiusUnitButton = (Button) this.findViewById(R.id.btnRadiusUnit);
    this.saveLocationRow = (TableRow) this.findViewById(R.id.trSaveLocation);
    if (this.saveLocationRow != null) {
      this.saveLocationRow.setVisibility(View.GONE);
    }

    this.locationSpinner = (Spinner) this.findViewById(R.id.spnLocation);
    this.locationAdapter = new LocationSpinnerAdapter(this, R.layout.spinner_text_dropdown_item);
    this.loadLocations();
    this.locationSpinner.setAdapter(this.locationAdapter);
    // Starts on the last entry, "no location".
    this.locationSpinner.setSelection(this.locationAdapter.getCount() - 1, false);
    this.locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The last entry is "no location": time mode returns, the location fields are cleared, and
        // a calendar left from a location reminder is reset to now.
        if (position == ReminderActivity.this.locationAdapter.getCount() - 1) {
          ReminderActivity.this.setRepeatVisibility(View.VISIBLE);
          if (ReminderActivity.this.reminder.getLocation().length() > 0) {
            ReminderActivity.this.reminderCalendar = Calendar.getInstance();
            ReminderActivity.this.updateDateTimeViews(ReminderActivity.this.reminderCalendar);
          }

          ReminderActivity.this.setLocationVisibility(View.GONE);
          ReminderActivity.this.clearLocation();
          return;
        }
        if (!ReminderActivity.this.isPro) {
          ReminderActivity.this.startActivityForResult(new Intent(ReminderActivity.this, Donate.class), 0);
          parent.setSelection(ReminderActivity.this.locationAdapter.getCount() - 1);
          return;
        }
        ReminderActivity.this.selectedLocation = (Place) parent.getSelectedItem();
        if (ReminderActivity.this.skipLocationSelection) {
          ReminderActivity.this.skipLocationSelection = false;
          return;
        }
        // Entry 0 is "new location": with fine location granted, the settings check and place
        // search follow, otherwise the rationale dialog. A saved place is geocoded from its stored
        // coordinates.
        ReminderActivity.this.useCurrentLocation = position == 0;
        if (ReminderActivity.this.useCurrentLocation) {
          if (ContextCompat.checkSelfPermission(ReminderActivity.this,
              Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            ReminderActivity.this.connectLocationServices();
            return;
          }
          ReminderActivity.this.showLocationPermissionInfo();
          return;
        }
        ReminderActivity.this.fetchAddressForLocation(ReminderActivity.this.selectedLocation.getLatitude(),
            ReminderActivity.this.selectedLocation.getLongitude());
      }

      @Override
      public void onNothingSelected(AdapterView parent) {
      }
    });
    this.locationAddressView = (TextView) this.findViewById(R.id.tvLocationAddress);
    ((RelativeLayout) this.findViewById(R.id.rlLocationAddress)).setOnClickListener((View view) -> {
      // Tapping the address row needs a license, then the same permission check as the "new
      // location" entry.
      if (!this.isPro) {
        this.startActivityForResult(new Intent(this, Donate.class), 0);
        return;
      }
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        this.connectLocationServices();
        return;
      }
      this.showLocationPermissionInfo();
    });
    this.arriveLeaveSpinner = (Spinner) this.findViewById(R.id.spnArriveLeave);
    ArrayAdapter arriveLeaveAdapter = new ArriveLeaveAdapter(this, R.layout.spinner_item_image);
    arriveLeaveAdapter.add(this.getString(R.string.when_i_arrive));
    arriveLeaveAdapter.add(this.getString(R.string.when_i_leave));
    arriveLeaveAdapter.setDropDownViewResource(R.layout.simple_dropdown_item_1line_with_image);
    this.arriveLeaveSpinner.setAdapter(arriveLeaveAdapter);
    this.repeatTextView = (TextView) this.findViewById(R.id.tvRepeatText);
    ((RelativeLayout) this.findViewById(R.id.rlRepeat)).setOnClickListener(this.createRepeatClickListener());
  }

  /**
   * Returns true when the intent has set up the screen itself, so onCreate skips
   * setupLayoutsForType. Text shares become misc reminders, image shares go to handleSharedImage,
   * vCard shares open a phone reminder, and the custom ADD action carries the type as its data
   * string.
   */
  private boolean handleIntent(Intent intent) {
    if (intent.getAction() == null) {
      return false;
    }
    String action = intent.getAction();
    switch (action) {
      case Intent.ACTION_SEND: {
        String type = intent.getType();
        if (type == null) {
          Logger.error("ReminderActivity", "ActionType on Intent.ACTION_SEND is null!");
          return false;
        }

        if (type.startsWith("image/")) {
          this.handleSharedImage((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
          return true;
        }

        if (type.equals("text/x-vcard")) {
          this.openPhoneReminder();
          return true;
        }

        this.reminderType = 0;
        this.setupLayoutsForType();
        this.setSharedText(intent.getStringExtra(Intent.EXTRA_SUBJECT),
            intent.getStringExtra(Intent.EXTRA_TEXT));
        return true;
      }
      case AlarmClock.ACTION_SET_ALARM:
        return this.handleAlarmIntent(intent);
      case "com.obvero.action.ADD":
        if (intent.getDataString() == null) {
          return false;
        }

        this.reminderType = Integer.valueOf(intent.getDataString());
        this.setupLayoutsForType();
        return true;
      case "com.google.android.gm.action.AUTO_SEND":
        this.reminderType = 0;
        this.setupLayoutsForType();
        this.setSharedText("", intent.getStringExtra(Intent.EXTRA_TEXT));
        return true;
      case Intent.ACTION_CREATE_SHORTCUT:
        this.openShortcutCreator();
        return true;
      case Intent.ACTION_SEARCH:
        this.handleSearch(intent);
        return true;
      default:
        return false;
    }
  }

  /**
   * Parking: with the setting on, a type 1 pre-alarm of the configured minutes is offered for a
   * new reminder; for an edit only the section is shown and loadReminder supplies the stored rows.
   */
  private void addDefaultPreAlarm() {
    if (this.settings.isParkingPrealarm()) {
      this.setPreAlarmsVisibility(View.VISIBLE);
      Reminder preAlarm = new Reminder();
      preAlarm.setRepeatCount(1);
      preAlarm.setInterval(this.settings.getParkingPrealarmMinutes());
      if (this.reminderId == -1L) {
        this.addPreAlarmView(preAlarm);
      }
    }
  }

  /**
   * Above Android 10 no storage permission is used: the gallery goes to the photo picker and the
   * camera needs CAMERA (code 20). Otherwise WRITE_EXTERNAL_STORAGE is needed, through a rationale
   * dialog or a request under code 13 for gallery and 14 for camera.
   */
  private void handleMediaMenu(int id) {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
      if (id == R.id.menu_gallery) {
        this.pickImageFromGallery();
        return;
      }
      if (id == R.id.menu_camera) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
          this.takePhoto();
          return;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 20);
      }
      return;
    }
    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission == PackageManager.PERMISSION_DENIED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        YesNoDialog.newInstance().show(this.getSupportFragmentManager(), "dlgPermissionInfoWriteExternalStorage");
        return;
      }

      int requestCode = id == R.id.menu_gallery ? 13 : id == R.id.menu_camera ? 14 : 1000;
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      return;
    }
    if (permission == PackageManager.PERMISSION_GRANTED) {
      if (id == R.id.menu_gallery) {
        this.pickImageFromGallery();
        return;
      }
      if (id == R.id.menu_camera) {
        this.takePhoto();
      }
    }
  }

  /**
   * With READ_CONTACTS granted, the suggestion list is loaded and a number or vCard in the intent
   * is applied. When denied, the request uses code 10, whose grant handler repeats these steps.
   */
  private void setupContactViews() {
    this.contactEnterArea = (TableRow) this.findViewById(R.id.areaContactEnter);
    this.contactPhotoArea = (TableRow) this.findViewById(R.id.areaContactPhoto);
    this.contactPhotoArea.setVisibility(View.GONE);
    this.contactNameLayout = (LinearLayout) this.findViewById(R.id.llContactName);
    this.contactImageView = (ShapeableImageView) this.findViewById(R.id.civContactImage);
    this.contactNameView = (TextView) this.findViewById(R.id.tvContactName);
    this.contactNumberView = (TextView) this.findViewById(R.id.tvContactNumber);
    this.contactNumberTypeView = (TextView) this.findViewById(R.id.tvContactNumberType);
    this.selectNumberButton = (Button) this.findViewById(R.id.btnSelectNumber);
    this.selectNumberButton.setOnClickListener(this.createContactClickListener());
    ((Button) this.findViewById(R.id.btnRemoveSelectedContact))
        .setOnClickListener(this.createRemoveContactClickListener());
    this.contactsInput = (AutoCompleteTextView) this.findViewById(R.id.actvContacts);
    this.contactsInput.setOnItemClickListener(this.createSelectContactClickListener());
    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
    if (permission != PackageManager.PERMISSION_DENIED) {
      if (permission == PackageManager.PERMISSION_GRANTED) {
        this.loadContacts();
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("contactnumber")) {
          this.handleContactExtras(extras);
        }

        if (intent.getType() != null && intent.getType().equals("text/x-vcard")) {
          this.loadVcardContact((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
      }
    } else {
      this.requestContactsPermission("dlgPermissionInfoContacts", 10);
    }

    ((ImageView) this.findViewById(R.id.ivContact))
        .setImageDrawable(this.iconHelper.createIconWithColor(CommunityMaterial.Icon.cmd_account, 18, true));
  }

  /**
   * Location type 0 makes the save and update paths treat the reminder as time-based again.
   */
  private void clearLocation() {
    this.currentAddress = null;
    this.reminder.setLocation("");
    this.reminder.setLocationLat(0.0);
    this.reminder.setLocationLong(0.0);
    this.reminder.setLocationAlarmType(0);
  }

  /**
   * Prepares outline and filled icons for priorities 0 to 3 and starts at 0. Licensed users who
   * turned priorities off get the row hidden.
   */
  private void setupPriorityViews() {
    if ((this.priorityArea = (TableRow) this.findViewById(R.id.areaPriority)) != null) {
      ((ImageView) this.findViewById(R.id.ivPriorityStar))
          .setImageDrawable(this.iconHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_star, 24, true));
      this.prio0Button = (ImageButton) this.findViewById(R.id.ibPrio0);
      this.prio0Outline = this.iconHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_numeric_0_box_outline, 18, true);
      this.prio0Filled = this.iconHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_numeric_0_box, 18, false)
          .color(ContextCompat.getColor(this, R.color.prio0));
      this.prio1Outline = this.iconHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_numeric_1_box_outline, 18, true);
      this.prio1Filled = this.iconHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_numeric_1_box, 18, false)
          .color(ContextCompat.getColor(this, R.color.prio1));
      this.prio2Outline = this.iconHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_numeric_2_box_outline, 18, true);
      this.prio2Filled = this.iconHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_numeric_2_box, 18, false)
          .color(ContextCompat.getColor(this, R.color.prio2));
      this.prio3Outline = this.iconHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_numeric_3_box_outline, 18, true);
      this.prio3Filled = this.iconHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_numeric_3_box, 18, false)
          .color(ContextCompat.getColor(this, R.color.prio3));
      this.prio1Button = (ImageButton) this.findViewById(R.id.ibPrio1);
      this.prio2Button = (ImageButton) this.findViewById(R.id.ibPrio2);
      this.prio3Button = (ImageButton) this.findViewById(R.id.ibPrio3);
      this.ibPrio0OnClick(this.prio0Button);
      if (this.isPro && !this.settings.isPrioActive()) {
        this.findViewById(R.id.divPriority).setVisibility(View.GONE);
        this.priorityArea.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Builds a contact from the chosen suggestion row. The column names are ContactsContract phone
   * columns: data1 number, data2 type and data3 custom label. Type 0, the custom type, uses the
   * label column; other types use the system label.
   */
  private AdapterView.OnItemClickListener createSelectContactClickListener() {
    return (AdapterView<?> parent, View view, int position, long id) -> {
      Cursor cursor = (Cursor) parent.getItemAtPosition(position);
      ContactInfo contact = new ContactInfo();

      int nameIndex = cursor.getColumnIndex("display_name");
      if (nameIndex >= 0) {
        contact.setName(cursor.getString(nameIndex));
      }

      int numberIndex = cursor.getColumnIndex("data1");
      if (numberIndex >= 0) {
        contact.setPrimaryNumber(cursor.getString(numberIndex));
        contact.addPhoneNumber(contact.getPrimaryNumber());
      }

      int typeIndex = cursor.getColumnIndex("data2");
      if (typeIndex >= 0) {
        int phoneType = cursor.getInt(typeIndex);
        if (phoneType == 0) {
          int labelIndex = cursor.getColumnIndex("data3");
          if (labelIndex >= 0) {
            contact.addPhoneLabel(cursor.getString(labelIndex));
          }
        } else {
          contact.addPhoneLabel(String.valueOf(
              ContactsContract.CommonDataKinds.Phone.getTypeLabel(this.resources, phoneType, "")));
        }
      }

      int lookupIndex = cursor.getColumnIndex("lookup");
      if (lookupIndex >= 0) {
        String lookupKey = cursor.getString(lookupIndex);
        contact.setLookupUri(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey));
      }

      int idIndex = cursor.getColumnIndex("contact_id");
      if (idIndex >= 0) {
        contact.setContactUri(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
            cursor.getLong(idIndex)));
      }

      // Low and high resolution photos are loaded; the low resolution one is then cut to a circle.
      contact.setPhoto(this.contactHelper.loadContactPhoto(contact.getLookupUri(), false));
      contact.setHighResPhoto(this.contactHelper.loadContactPhoto(contact.getLookupUri(), true));
      contact.setPhoto(ImageUtils.toCircle(contact.getPhoto()));
      this.setContactData(contact, false);
      this.setContactViewState(0);
    };
  }

  /**
   * The menu is rebuilt because onPrepareOptionsMenu removes the pre-alarm item while the map is
   * visible.
   */
  private void setLocationVisibility(int visibility) {
    this.invalidateOptionsMenu();
    this.mapArea.setVisibility(visibility);
    this.radiusRow.setVisibility(visibility);
    this.radiusTextRow.setVisibility(visibility);
    this.saveLocationRow.setVisibility(visibility);
  }

  /**
   * Feeds the auto-complete contact field from the phone entries of the contacts provider.
   */
  private void loadContacts() {
    Cursor cursor = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        ContactSuggestionAdapter.CONTACT_PROJECTION, null, null, null);
    ContactSuggestionAdapter adapter = new ContactSuggestionAdapter(this, cursor, 0);
    if (cursor != null) {
      cursor.close();
    }

    adapter.setInputView(this.contactsInput);
    this.contactsInput.setAdapter(adapter);
  }

  /**
   * Draws circle and marker and zooms by radius: 40000 m gives 7, 5000 m gives 10, 1500 m gives
   * 12, 500 m gives 13, and under 250 m gives 15. It needs a ready map and a visible location row,
   * and asks for fine location (code 18) to show the own position.
   */
  private void showLocationOnMap(LatLng position, double radius) {
    if (this.googleMap != null && this.locationArea.getVisibility() == View.VISIBLE) {
      this.googleMap.clear();
      this.googleMap.addCircle(new CircleOptions().center(position).radius(radius).fillColor(1090453504).strokeColor(1157562368)
          .strokeWidth(8.0F));
      this.googleMap.addMarker(new MarkerOptions().position(position));
      int zoom = radius >= 31000.0 ? 7
          : radius >= 17000.0 ? 8
          : radius >= 9000.0 ? 9
          : radius >= 3000.0 ? 10
          : radius >= 2000.0 ? 11
          : radius >= 1001.0 ? 12
          : radius >= 250.0 && radius <= 1000.0 ? 13 : 15;
      this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        this.googleMap.setMyLocationEnabled(true);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 18);
    }
  }

  /**
   * Rebuilds the spinner with "new location" first, the saved places, and "no location" last; the
   * listener and selectLocation rely on both ends.
   */
  private void loadLocations() {
    this.locationAdapter.clear();
    if (this.locationStore == null) {
      this.locationStore = new LastLocationDao(this);
    }

    this.savedLocations = this.locationStore.getAllLocations();
    Place newLocation = new Place();
    newLocation.setName(this.getString(R.string.new_location));
    this.locationAdapter.add(newLocation);
    if (this.savedLocations != null && this.savedLocations.size() > 0) {
      for (Place location : (ArrayList<Place>) this.savedLocations) {
        this.locationAdapter.add(location);
      }
    }

    Place noLocation = new Place();
    noLocation.setName(this.getString(R.string.no_location));
    this.locationAdapter.add(noLocation);
    this.locationAdapter.notifyDataSetChanged();
  }

  /**
   * Mode 1 is a picked or shared image, mode 2 a camera capture; the progress bar stays until
   * ImageLoadTask shows the result.
   */
  private void loadPhoto(int mode) {
    if (this.photoView == null) {
      Logger.error("ReminderActivity", "ImageView Photo was null, can't set the image");
      return;
    }
    this.imageAreaDivider.setVisibility(View.VISIBLE);
    this.imageArea.setVisibility(View.VISIBLE);
    this.progressBar.setVisibility(View.VISIBLE);
    new ImageLoadTask(this.photoView, mode).execute(new Uri[]{this.pictureUri});
  }

  /**
   * Shared save step: type, picture and repeat first, then the view fields (skipped during
   * import). A known address makes a location reminder: the radius comes from the seek bar, so 12
   * steps in metres give 600 m, and the time is moved 100 years ahead.
   */
  private boolean fillReminderFromInputs() {
    this.reminder.setType(this.reminderType);
    this.reminder.setPicture(this.pictureUri.toString());
    this.reminder.applyRepeat(this.repeatModel);
    if (!this.importingBirthdays && !this.fillReminderFromViews()) {
      return false;
    }
    if (this.currentAddress != null) {
      this.reminder.setLocation(this.locationAddressView.getText().toString());
      this.reminder.setLocationAlarmType(this.getLocationType());
      this.reminder.setLocationLat(this.currentAddress.getLatitude());
      this.reminder.setLocationLong(this.currentAddress.getLongitude());
      float radius = this.radiusInKm ? this.radiusSeekBar.getProgress() * 1000 : this.radiusSeekBar.getProgress() * 50;
      this.reminder.setLocationRadius(radius);
      Calendar farFuture = Calendar.getInstance();
      farFuture.add(Calendar.YEAR, 100);
      this.reminder.setReminderTime(farFuture.getTimeInMillis());
    }

    return true;
  }

  /**
   * Reads the pre-alarm rows into preAlarms. Only with deleteRemoved are the stored pre-alarms that
   * the rows no longer hold deleted.
   */
  private void savePreAlarms(boolean deleteRemoved) {
    // Row i reuses the i-th existing pre-alarm, so stored entries keep their row id and uid; extra
    // rows get new Reminder objects.
    ArrayList newPreAlarms = new ArrayList();
    if (this.preAlarms == null) {
      this.preAlarms = new ArrayList();
    }

    if (this.preAlarmsHolder.getChildCount() > 0) {
      int index = -1;

      for (int i = 0; i < this.preAlarmsHolder.getChildCount(); ++i) {
        View child = this.preAlarmsHolder.getChildAt(i);
        // Only LinearLayout children count as rows and advance the index.
        if (child instanceof LinearLayout) {
          ++index;
          ViewGroup row = (ViewGroup) child;
          EditText valueText = (EditText) row.getChildAt(0);
          AdapterView typeSpinner = (AdapterView) row.getChildAt(1);
          Reminder preAlarm;
          try {
            preAlarm = (Reminder) this.preAlarms.get(index);
          } catch (IndexOutOfBoundsException e) {
            preAlarm = new Reminder();
          }

          // An empty value field counts as 0.
          preAlarm.setInterval(TextUtils.isEmpty(valueText.getText()) ? 0
              : Integer.parseInt(valueText.getText().toString()));
          preAlarm.setRepeatCount(typeSpinner.getSelectedItemPosition());
          // The time is computed from the reminder, so the reminder's own time must be final
          // before this runs.
          preAlarm.setTimestamp(this.iconHelper.getPreAlarmTime(this.reminder, preAlarm));
          newPreAlarms.add(preAlarm);
        }
      }

      // Stored entries beyond the new count are deleted: 3 stored and 2 rows delete the third.
      if (deleteRemoved && this.preAlarms.size() > newPreAlarms.size()) {
        Logger.info("ReminderActivity", "Delete PreAlarms not need anymore!");

        for (int i = newPreAlarms.size(); i < this.preAlarms.size(); ++i) {
          this.preAlarmStore.deleteById(((Reminder) this.preAlarms.get(i)).getRowId());
          Logger.info("ReminderActivity", "PreAlarm " + ((Reminder) this.preAlarms.get(i)).getRowId() + " deleted!");
        }
      }

      // The list is replaced by a copy of the freshly read rows.
      this.preAlarms = (ArrayList) newPreAlarms.clone();
      return;
    }
    // With no rows left, every stored pre-alarm of the reminder is deleted.
    if (deleteRemoved && this.preAlarms.size() > 0) {
      this.preAlarmStore.deleteByReminderId(this.reminder.getId());
    }

    this.preAlarms.clear();
  }

  /**
   * Minute options for this type, then "edit" and "quick"; ImageSpinnerAdapter hides the final
   * "quick" entry, which serves as the resting selection.
   */
  private void loadMinuteOptions() {
    Iterator iterator = this.settings.getSpinnerMinutes(this.reminderType).iterator();
    this.minutesAdapter.clear();

    while (iterator.hasNext()) {
      this.minutesAdapter.add(((Integer) iterator.next()).toString() + " "
          + this.getResources().getString(R.string.minutes));
    }

    this.minutesAdapter.add(this.getString(R.string.edit));
    this.minutesAdapter.add(this.getString(R.string.quick));
  }

  /**
   * COUNT wins over UNTIL (until type 2 with the count); no end is type 0; an UNTIL that fails to
   * parse becomes type 1 with date 0. Interval stays unchanged when the rule has none.
   */
  private void applyRecurrenceInterval(EventRecurrence recurrence) {
    if (recurrence.interval > 0) {
      this.repeatModel.setInterval(recurrence.interval);
    }

    if (recurrence.count > 0) {
      this.repeatModel.setUntilType(2);
      this.repeatModel.setUntilCount(recurrence.count);
      return;
    }
    if (recurrence.until == null) {
      this.repeatModel.setUntilType(0);
      return;
    }
    this.repeatModel.setUntilType(1);
    Time time = new Time();

    try {
      time.parse(recurrence.until);
      this.repeatModel.setUntilDate(time.toMillis(false));
    } catch (TimeFormatException e) {
      this.repeatModel.setUntilDate(0L);
    }
  }

  /**
   * A contact without a name counts as not found and is not applied.
   */
  private void loadVcardContact(Uri uri) {
    this.pendingContact = this.contactHelper.getContactFromVCard(uri);
    if (this.pendingContact.getName().length() == 0) {
      Snackbar.make(this.toolbar, "No contact found, please contact support at support@reminder.example!",
          Snackbar.LENGTH_SHORT).show();
      return;
    }
    this.setContact(this.pendingContact);
  }

  /**
   * Both times are stored in repeatModel; the texts only mirror them.
   */
  private void updateBetweenTimes() {
    this.betweenFromView.setText(DateHelper.formatTimeShort(this, this.repeatModel.getStartTime()));
    this.betweenToView.setText(DateHelper.formatTimeShort(this, this.repeatModel.getEndTime()));
  }

  /**
   * The date comes from ReminderTools; hour and minute are replaced by the default birthday time.
   */
  private Calendar buildBirthdayCalendar(Long birthday) {
    Calendar calendar = this.iconHelper.toBirthdayCalendar(birthday);
    calendar.set(Calendar.HOUR_OF_DAY, this.birthdayTime.get(Calendar.HOUR_OF_DAY));
    calendar.set(Calendar.MINUTE, this.birthdayTime.get(Calendar.MINUTE));
    return calendar;
  }

  /**
   * Subject "A" and text "B" give "A", a blank line, then "B"; either one alone is used as it is,
   * and both empty give an empty note.
   */
  private void setSharedText(String subject, String text) {
    StringBuilder sb = new StringBuilder(30);
    if (!TextUtils.isEmpty(subject)) {
      sb.append(subject);
      if (!TextUtils.isEmpty(text)) {
        sb.append("\n\n");
        sb.append(text);
      }
    } else if (!TextUtils.isEmpty(text)) {
      sb.append(text);
    }

    this.noteView.setText(sb.toString());
  }

  /**
   * Item id 1 (leave) maps to 2, anything else to 1 (arrive); onAddressResolved selects the entry
   * at type minus 1.
   */
  private int getLocationType() {
    if ((int) this.arriveLeaveSpinner.getSelectedItemId() != 1) {
      return 1;
    }
    return 2;
  }

  /**
   * Marks the contact as a fresh pick, which may open the number picker.
   */
  private void setContact(ContactInfo contact) {
    this.setContactData(contact, true);
  }

  /**
   * A simple option fits only an endless repeat with interval 1 that is not minutely or hourly,
   * with at most one day, no monthly ordinal and no last-day flag; every 2 weeks is CUSTOM. Within
   * those, an unknown frequency counts as does-not-repeat.
   */
  private SublimeRecurrencePicker.RecurrenceOption getRecurrenceOption() {
    if (this.repeatModel.getUntilType() == 0 && this.repeatModel.getInterval() <= 1
        && this.repeatModel.getFrequency() != 2 && this.repeatModel.getFrequency() != 1
        && this.repeatModel.getDayCount() <= 1 && this.repeatModel.getMonthlyCount() == 0
        && !this.repeatModel.isLastDayOfMonth()) {
      switch (this.repeatModel.getFrequency()) {
        case 0:
          return SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT;
        case 3:
          return SublimeRecurrencePicker.RecurrenceOption.DAILY;
        case 4:
          return SublimeRecurrencePicker.RecurrenceOption.WEEKLY;
        case 5:
          return SublimeRecurrencePicker.RecurrenceOption.MONTHLY;
        case 6:
          return SublimeRecurrencePicker.RecurrenceOption.YEARLY;
        default:
          return SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT;
      }
    }

    return SublimeRecurrencePicker.RecurrenceOption.CUSTOM;
  }

  /**
   * isNewPick is true only from setContact; for a new reminder a contact with several numbers then
   * opens the number picker.
   */
  private void setContactData(ContactInfo contact, boolean isNewPick) {
    this.pendingContact = contact;
    this.setContactViewState(0);
    if (this.reminderType == 5) {
      this.birthdayDateView.setText(contact.getFormattedBirthday(this));
      this.birthdayAgeView.setText(this.iconHelper.getAgeText(contact.getLocalId()));
    } else {
      if (contact.getPhoneNumbers().size() > 1) {
        if (this.reminderId == -1L && isNewPick) {
          this.showNumberPicker(contact);
        }

        this.selectNumberButton.setVisibility(View.VISIBLE);
      } else {
        this.selectNumberButton.setVisibility(View.GONE);
      }

      // The first number and label are shown by default; onNumberSelected replaces them.
      this.contactNumberView.setText((CharSequence) contact.getPhoneNumbers().get(0));
      this.contactNumberTypeView.setText((CharSequence) contact.getPhoneLabels().get(0));
    }

    if (TextUtils.isEmpty(contact.getName())) {
      this.contactNameView.setText(this.getString(R.string.unknown));
    } else {
      this.contactNameView.setText(contact.getName());
    }

    Logger.info("ReminderActivity", "setViewContactData is called");
    Uri contactUri = contact.getContactUri();
    // A contact URI lets the photo open the system quick-contact card; without one a generic icon
    // is shown.
    if (!contactUri.equals(Uri.EMPTY)) {
      Logger.info("ReminderActivity", "contactUri is " + contactUri.toString());
      this.contactImageView.setImageBitmap(contact.getPhoto());
      this.contactImageView.setOnClickListener((View view) ->
          ContactsContract.QuickContact.showQuickContact(this.getApplicationContext(), view, contactUri, ContactsContract.QuickContact.MODE_SMALL, null));
      return;
    }
    Logger.warn("ReminderActivity", "Contact URI is empty --> " + contactUri.toString());
    this.contactImageView.setImageDrawable(this.iconHelper.createIconWithColor(CommunityMaterial.Icon.cmd_account_box, 86, true));
  }

  /**
   * Inverse of applyRecurrenceRule: frequency, optional days, the interval (always copied) and
   * either an UNTIL time formatted by Time.format2445 or a COUNT.
   */
  private String buildRecurrenceRule() {
    EventRecurrence recurrence = new EventRecurrence();
    switch (this.repeatModel.getFrequency()) {
      case 1:
        recurrence.freq = EventRecurrence.MINUTELY;
        break;
      case 2:
        recurrence.freq = EventRecurrence.HOURLY;
        break;
      case 3:
        recurrence.freq = EventRecurrence.DAILY;
        break;
      case 4:
        recurrence.freq = EventRecurrence.WEEKLY;
        recurrence = this.buildMonthlyRecurrence(recurrence);
        break;
      case 5:
        recurrence.freq = EventRecurrence.MONTHLY;
        recurrence = this.buildMonthlyRecurrence(recurrence);
        break;
      case 6:
        recurrence.freq = EventRecurrence.YEARLY;
        break;
      default:
        break;
    }

    recurrence.interval = this.repeatModel.getInterval();
    switch (this.repeatModel.getUntilType()) {
      case 0:
        recurrence.until = null;
        break;
      case 1:
        Time time = new Time();
        time.set(this.repeatModel.getUntilDate());
        recurrence.until = time.format2445();
        break;
      case 2:
        recurrence.count = this.repeatModel.getUntilCount();
        break;
      default:
        break;
    }

    return recurrence.toString();
  }

  /**
   * States: 0 shows the contact (clearing the input for phone reminders), 2 and 3 show and hide
   * the image area, 6 returns to number entry, 7 hides the birthday contact. Other values do
   * nothing.
   */
  private void setContactViewState(int state) {
    switch (state) {
      case 0:
        if (this.reminderType == 5) {
          this.birthdayContactArea.setVisibility(View.VISIBLE);
          this.noContactSelectedArea.setVisibility(View.GONE);
        } else {
          this.contactPhotoArea.setVisibility(View.VISIBLE);
          this.contactEnterArea.setVisibility(View.GONE);
          this.contactsInput.setText("");
        }

        this.noteView.setVisibility(View.VISIBLE);
        break;
      case 2:
        this.imageAreaDivider.setVisibility(View.VISIBLE);
        this.imageArea.setVisibility(View.VISIBLE);
        break;
      case 3:
        this.imageAreaDivider.setVisibility(View.GONE);
        this.imageArea.setVisibility(View.GONE);
        break;
      case 6:
        // A number-only contact shows "unknown" as name, so its number is moved back into the
        // input.
        if (this.contactNameView.getText().toString().equals(this.getString(R.string.unknown))) {
          this.contactsInput.setText(this.contactNumberView.getText().toString());
          this.contactNameView.setText("");
        }

        this.contactPhotoArea.setVisibility(View.GONE);
        this.contactEnterArea.setVisibility(View.VISIBLE);
        break;
      case 7:
        this.birthdayContactArea.setVisibility(View.GONE);
        break;
      default:
        break;
    }
  }

  /**
   * Returns under request 4, whose result is passed straight on to the caller.
   */
  private void openShortcutCreator() {
    this.startActivityForResult(new Intent(this, CreateShortcut.class), 4);
  }

  /**
   * Returns during import so the background task touches none of these views; the count row is
   * always hidden here.
   */
  private void setPreAlarmsVisibility(int visibility) {
    if (this.importingBirthdays) {
      return;
    }
    this.preAlarmDivider.setVisibility(visibility);
    this.preAlarmsArea.setVisibility(visibility);
    this.preAlarmsHolder.setVisibility(visibility);
    this.preAlarmsAddTextRow.setVisibility(visibility);
    this.addPreAlarmButton.setVisibility(visibility);
    this.preAlarmsCountRow.setVisibility(View.GONE);
  }

  /**
   * The query extra wins; the data string is the fallback.
   */
  private void handleSearch(Intent intent) {
    String query = intent.getStringExtra(SearchManager.QUERY);
    if (query == null) {
      query = intent.getDataString();
    }

    if (this.noteView != null) {
      this.noteView.setText(query);
    }
  }

  /**
   * VISIBLE collapses the rows into the count button, so one row shows "1" with the singular
   * string; GONE expands them again. The divider stays visible either way.
   */
  private void showPreAlarmsCount(int visibility) {
    if (visibility == View.VISIBLE) {
      int childCount = this.preAlarmsHolder.getChildCount();
      String countText = String.valueOf(childCount) + this.resources.getString(
          childCount == 1 ? R.string.pre_alarm : R.string.pre_alarms);
      this.preAlarmsCountButton.setText(countText);
    }

    this.preAlarmDivider.setVisibility(View.VISIBLE);
    this.preAlarmsCountRow.setVisibility(visibility);
    this.preAlarmsArea.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
    this.preAlarmsHolder.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
    this.preAlarmsAddTextRow.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
    this.addPreAlarmButton.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
  }

  /**
   * Hides the three event slots and the icon, leaving only the header and permission views to
   * manage.
   */
  private void hideCalendarViews() {
    this.eventTime1View.setVisibility(View.GONE);
    this.eventTitle1View.setVisibility(View.GONE);
    this.eventTime2View.setVisibility(View.GONE);
    this.eventTitle2View.setVisibility(View.GONE);
    this.eventTime3View.setVisibility(View.GONE);
    this.eventTitle3View.setVisibility(View.GONE);
    this.calendarIcon.setVisibility(View.GONE);
  }

  /**
   * CLEAR_TOP brings an existing MainActivity to the front instead of stacking a new one.
   */
  private void openMainActivity() {
    Intent intent = new Intent(this, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    this.startActivity(intent);
    this.finish();
  }

  /**
   * False for 0, 1 and 7 days, which have their own entries; a negative or any other count, such
   * as 3 or 8, is custom.
   */
  private boolean isCustomDate(Calendar date) {
    long diff = DateHelper.daysBetween(date.getTimeInMillis(), Calendar.getInstance().getTimeInMillis());
    return diff < 0L || diff > 1L && diff != 7L;
  }

  /**
   * Runs only when the layout has the sheet and the conflict setting is on. A denied permission
   * shows the prompt expanded; events fill the slots and expand the sheet; no events hide it.
   */
  private void updateCalendarEvents(Calendar requestedDate) {
    if (this.calendarSheet != null && this.settings.isShowCalendarEventsConflict()) {
      int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR);
      if (permission == PackageManager.PERMISSION_DENIED) {
        this.setPermissionViewsVisibility(View.VISIBLE);
        this.hideCalendarViews();
        this.calendarSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        return;
      }
      ArrayList calendarEvents = new CalendarReader(this).getEventsForDay(requestedDate);
      if (calendarEvents != null && calendarEvents.size() != 0) {
        this.setPermissionViewsVisibility(View.GONE);
        this.hideCalendarViews();
        int eventCount = 0;

        for (CalendarReader.CalendarEvent calendarEvent : (ArrayList<CalendarReader.CalendarEvent>) calendarEvents) {
          Logger.info("ReminderActivity", "Event found: " + calendarEvent.title + " / "
              + calendarEvent.startMillis + " / " + calendarEvent.endMillis);
          // Two events fill slots 1 and 3; three or more fill slots 1, 2 and 3, and any later
          // event overwrites slot 3.
          if (eventCount == 0) {
            this.showCalendarEvent(this.eventTitle1View, this.eventTime1View, calendarEvent);
          } else if (eventCount == 1 && calendarEvents.size() == 2) {
            this.showCalendarEvent(this.eventTitle3View, this.eventTime3View, calendarEvent);
          } else if (eventCount == 1) {
            this.showCalendarEvent(this.eventTitle2View, this.eventTime2View, calendarEvent);
          } else {
            this.showCalendarEvent(this.eventTitle3View, this.eventTime3View, calendarEvent);
          }
          eventCount++;
        }

        this.calendarSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        return;
      }
      this.calendarSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }
  }

  /**
   * Reads currentAddress, which onAddressResolved sets before showGoogleMap adds the map fragment.
   */
  @Override
  public void onMapReady(GoogleMap map) {
    this.googleMap = map;
    Logger.info("ReminderActivity", "onMapReady - Map is ready, setMapData");
    this.showLocationOnMap(new LatLng(this.currentAddress.getLatitude(), this.currentAddress.getLongitude()),
        this.reminder.getLocationRadius());
  }

  /**
   * Screens taller than 240 px get the full-screen CrunchyCalendar activity, with the keyboard
   * hidden first, returning under requestCode; smaller ones get the dialog picker.
   */
  public void showFullScreenDatePicker(int requestCode) {
    Display defaultDisplay = this.getWindowManager().getDefaultDisplay();
    Point size = new Point();
    defaultDisplay.getSize(size);
    if (size.y > 240) {
      InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (this.noteView != null && inputMethodManager != null) {
        inputMethodManager.hideSoftInputFromWindow(this.noteView.getWindowToken(), 0);
      }
      Logger.info("ReminderActivity", "Calling Full Screen Picker!");
      Intent intent = new Intent(this, CrunchyCalendar.class);
      intent.putExtra("startDate", this.reminderCalendar.getTimeInMillis());
      intent.putExtra("showIndicators", true);
      this.startActivityForResult(intent, requestCode);
      return;
    }
    DatePickerFragment datePicker = new DatePickerFragment();
    Bundle bundle = new Bundle();
    bundle.putLong("key_date", this.reminderCalendar.getTimeInMillis());
    datePicker.setArguments(bundle);
    datePicker.show(this.getSupportFragmentManager(), "dateDialog");
  }

  /**
   * Copies only year, month and day, so the time of day is kept.
   */
  public void setDate(long timeInMillis) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timeInMillis);
    this.reminderCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
    this.reminderCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
    this.reminderCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
    this.updateDateTimeViews(this.reminderCalendar);
  }

  @Override
  public void onPopupVisibilityChanged(boolean shown) {
  }

  /**
   * Replaces the query typed after the label char with the chosen text plus a space; false when no
   * query range is found.
   */
  public boolean insertTextWithSpace(Editable editable, String replacement) {
    int[] range = CharPolicy.getQueryRange(editable);
    if (range == null) {
      return false;
    }
    editable.replace(range[0], range[1], replacement + " ");
    return true;
  }

  /**
   * Switches to location mode before the address is known.
   */
  @Override
  public void onGeocodeStart() {
    this.setEditMode(true);
  }

  /**
   * Checks that the device location settings fit high-accuracy and low-power requests; when
   * satisfied, or when they cannot be changed, the place search opens.
   */
  public void connectLocationServices() {
    Logger.info("ReminderActivity", "onConnected called");
    LocationRequest lowPowerRequest = new LocationRequest();
    lowPowerRequest.setPriority(Priority.PRIORITY_LOW_POWER);
    LocationRequest highAccuracyRequest = new LocationRequest();
    highAccuracyRequest.setPriority(Priority.PRIORITY_HIGH_ACCURACY);
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
        .addLocationRequest(highAccuracyRequest).addLocationRequest(lowPowerRequest);
    LocationServices.getSettingsClient(this).checkLocationSettings(builder.build()).addOnCompleteListener(task -> {
      try {
        task.getResult(ApiException.class);
        Logger.info("ReminderActivity", "Calling startLocationDialog because LocationSettings are satisfied!");
        this.launchPlaceSearch();
      } catch (ApiException exception) {
        switch (exception.getStatusCode()) {
          case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
            try {
              // For the "new location" entry the resolution dialog is skipped and the place search
              // opens anyway; otherwise the dialog returns under request 9.
              if (this.useCurrentLocation) {
                this.launchPlaceSearch();
              } else {
                ((ResolvableApiException) exception).startResolutionForResult(this, 9);
              }
            } catch (IntentSender.SendIntentException e) {
              Logger.warn("ReminderActivity", "SendIntentException was raised on trying to solve the Location Settings!");
            } catch (ClassCastException e) {
              Logger.warn("ReminderActivity", "ClassCastException was raised on trying to solve the Location Settings!");
            }
            break;
          case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
            Logger.info("ReminderActivity",
                "Calling startLocationDialog because LocationSettings are unavailable and we can't fix it!");
            this.launchPlaceSearch();
            break;
          default:
            break;
        }
      }
    });
  }

  @Override
  public void onOperationDone(boolean success, String message) {
  }

  @Override
  public void onRecurrenceCancelled() {
    Logger.info("ReminderActivity", "Recurrence Picker was cancelled!");
  }

  /**
   * Only logs which map renderer was chosen.
   */
  @Override
  public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
    switch (renderer) {
      case LATEST:
        Log.d("ReminderActivity", "The latest version of the renderer is used.");
        return;
      case LEGACY:
        Log.d("ReminderActivity", "The legacy version of the renderer is used.");
        return;
      default:
        return;
    }
  }

  /**
   * The date comes from the picker's start date plus the chosen hour and minute, and repeatModel
   * is reset before the new option is applied. Daily and weekly mark the reminder's weekday:
   * Tuesday (Calendar value 3) sets index 2.
   */
  @Override
  public void onRecurrenceSet(SelectedDate selectedDate, int hourOfDay, int minute,
      SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
    this.reminderCalendar.setTimeInMillis(selectedDate.getStartDate().getTimeInMillis());
    this.reminderCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
    this.reminderCalendar.set(Calendar.MINUTE, minute);
    this.updateDateTimeViews(this.reminderCalendar);
    this.repeatModel.reset();
    switch (recurrenceOption) {
      case DOES_NOT_REPEAT:
        this.repeatModel.setFrequency(0);
        break;
      case MINUTELY:
        this.repeatModel.setFrequency(1);
        this.repeatModel.setUntilType(0);
        break;
      case HOURLY:
        this.repeatModel.setFrequency(2);
        this.repeatModel.setUntilType(0);
        break;
      case DAILY:
        this.repeatModel.setFrequency(3);
        this.repeatModel.setDay(this.reminderCalendar.get(Calendar.DAY_OF_WEEK) - 1, true);
        this.repeatModel.setUntilType(0);
        break;
      case WEEKLY:
        this.repeatModel.setFrequency(4);
        this.repeatModel.setDay(this.reminderCalendar.get(Calendar.DAY_OF_WEEK) - 1, true);
        this.repeatModel.setUntilType(0);
        break;
      case MONTHLY:
        this.repeatModel.setFrequency(5);
        this.repeatModel.setUntilType(0);
        break;
      case YEARLY:
        this.repeatModel.setFrequency(6);
        this.repeatModel.setUntilType(0);
        break;
      case CUSTOM:
        // Custom rules need a license; without one Donate opens and the rest is skipped, so
        // repeatModel stays reset.
        if (!this.isPro) {
          this.startActivityForResult(new Intent(this, Donate.class), 0);
          return;
        }

        this.applyRecurrenceRule(recurrenceRule);
        break;
      default:
        break;
    }

    if (!recurrenceOption.equals(SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT)) {
      this.invalidateOptionsMenu();
    }

    if (this.repeatTextView != null) {
      this.repeatTextView.setText(this.iconHelper.getRepeatText(this.repeatModel,
          this.reminderCalendar.getTimeInMillis()));
    }

    // Minutely and hourly show the "only between" row; the first time it appears, it defaults to
    // 00:00 to 24:00.
    if (this.repeatModel.getFrequency() != 2 && this.repeatModel.getFrequency() != 1) {
      if (this.repeatBetweenRow != null) {
        this.repeatBetweenRow.setVisibility(View.GONE);
      }
    } else {
      if (this.repeatBetweenRow.getVisibility() == View.GONE) {
        this.repeatModel.setStartTime(0, 0);
        this.repeatModel.setEndTime(24, 0);
        this.updateBetweenTimes();
      }

      this.repeatBetweenRow.setVisibility(View.VISIBLE);
    }

    Logger.info("ReminderActivity", "RecurrenceOption: " + recurrenceOption.name());
    Logger.info("ReminderActivity", "RecurrenceRule: " + recurrenceRule);
    // The rest only logs the parsed rule.
    if (recurrenceRule == null) {
      return;
    }
    EventRecurrence recurrence = new EventRecurrence();
    recurrence.parse(recurrenceRule);
    Logger.info("ReminderActivity", "RecurrenceRule Count: " + recurrence.count);
    Logger.info("ReminderActivity", "RecurrenceRule Freq: " + recurrence.freq);
    Logger.info("ReminderActivity", "RecurrenceRule Until: " + recurrence.until);
    Logger.info("ReminderActivity", "RecurrenceRule Interval: " + recurrence.interval);
    Logger.info("ReminderActivity", "RecurrenceRule RepeatsMonthlyOnDayCount: " + recurrence.repeatsMonthlyOnDayCount());
    Logger.info("ReminderActivity", "RecurrenceRule RepeatsOnEveryWeekDay: " + recurrence.repeatsOnEveryWeekDay());
  }

  @Override
  public void onDialogResult(String dialog, int which) {
    switch (which) {
      // Negative on a rationale dialog repeats the permission request; any other tag, such as the
      // save prompt, closes without saving.
      case DialogInterface.BUTTON_NEGATIVE:
        switch (dialog) {
          case "dlgPermissionInfoContactsBirthday":
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 12);
            return;
          case "dlgPermissionInfoContacts":
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 10);
            return;
          case "dlgPermissionInfoWriteExternalStorage":
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 13);
            return;
          default:
            this.finish();
            return;
        }
      case DialogInterface.BUTTON_POSITIVE:
        switch (dialog) {
          case "dlgPermissionInfoContacts":
            this.finish();
            return;
          // Labels are put back as spans first, since saving rebuilds linkedLabels from the note's
          // spans.
          case "dlgSave":
            this.applyLabelSpans();
            this.saveReminder();
            this.finish();
            return;
          case "dlgPermissionInfoLocation":
            break;
          default:
            return;
        }
        // Reached only from the location rationale dialog.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 15);
        return;
      default:
        return;
    }
  }

  public void btnAddBirthdayContactManualOnClick(View view) {
    this.showManualBirthdayDialog();
  }

  public void btnAddBirthdayContactOnClick(View view) {
    this.selectBirthdayContact();
  }

  public void btnCollapsePreAlarmOnClick(View view) {
    this.showPreAlarmsCount(View.VISIBLE);
  }

  /**
   * Turns the conflict check off in the settings, so updateCalendarEvents does nothing afterwards.
   */
  public void btnDontShowAgainOnClick(View view) {
    this.settings.setShowCalendarEventsConflict(false);
    this.calendarSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
  }

  public void btnPermissionOnClick(View view) {
    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR}, 19);
  }

  public void btnPreAlarmsCountOnClick(View view) {
    this.showPreAlarmsCount(View.GONE);
  }

  /**
   * Resets to one step in the new unit, that is 50 m or 1 km.
   */
  public void btnRadiusUnitOnClick(View view) {
    this.radiusInKm = !this.radiusInKm;
    if (this.radiusInKm) {
      this.radiusUnitButton.setText("KM");
    } else {
      this.radiusUnitButton.setText("M");
    }

    this.radiusSeekBar.setProgress(1);
  }

  /**
   * The key is the fragment tag passed to showTimePicker. The main time also clears the seconds.
   */
  @Override
  public void onDateTimeSet(String key, long timeInMillis) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timeInMillis);
    switch (key) {
      case "between_from":
        this.repeatModel.setStartTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        this.betweenFromView.setText(DateHelper.formatTimeShort(this, this.repeatModel.getStartTime()));
        return;
      case "main":
        this.reminderCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
        this.reminderCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
        this.reminderCalendar.set(Calendar.SECOND, 0);
        this.updateDateTimeViews(this.reminderCalendar);
        return;
      case "between_to":
        this.repeatModel.setEndTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        this.betweenToView.setText(DateHelper.formatTimeShort(this, this.repeatModel.getEndTime()));
        return;
      default:
        return;
    }
  }

  /**
   * The index refers to the same position in the pending contact's number and label lists.
   */
  @Override
  public void onNumberSelected(int index) {
    this.contactNumberView.setText((CharSequence) this.pendingContact.getPhoneNumbers().get(index));
    this.contactNumberTypeView.setText((CharSequence) this.pendingContact.getPhoneLabels().get(index));
  }

  @Override
  public boolean onPopupItemClicked(Editable editable, Object item) {
    return this.insertTextWithSpace(editable, (String) item);
  }

  /**
   * Appending a space runs the note's watchers once more over the whole text before the save reads
   * its spans; on success the caller gets RESULT_OK.
   */
  public void fabAddReminderOnClick(View view) {
    this.noteView.getText().append(" ");
    if (this.saveReminder()) {
      this.setResult(RESULT_OK);
      this.finish();
    }
  }

  /**
   * Its result goes to handlePlaceResult through placeLauncher.
   */
  public void findPlace(View view) {
    Intent intent = new PlaceAutocomplete.IntentBuilder().build(this);
    this.placeLauncher.launch(intent);
  }

  /**
   * Deletes the picture file and its thumbnail and hides the image area.
   */
  public void ibPhotoDeleteOnClick(View view) {
    this.photoView.setImageURI(null);
    FileUtils.deleteMediaAndThumb(this.pictureUri);
    this.pictureUri = Uri.EMPTY;
    this.setContactViewState(3);
  }

  /**
   * Priority 0 needs no license; the other three buttons are switched to outlines.
   */
  public void ibPrio0OnClick(View view) {
    this.prio0Button.setImageDrawable(this.prio0Filled);
    this.reminder.setPriority(0);
    this.prio1Button.setImageDrawable(this.prio1Outline);
    this.prio2Button.setImageDrawable(this.prio2Outline);
    this.prio3Button.setImageDrawable(this.prio3Outline);
  }

  /**
   * Priorities 1 to 3 need a license; without one Donate opens and the current priority stays.
   */
  public void ibPrio1OnClick(View view) {
    if (!this.isPro) {
      this.startActivityForResult(new Intent(this, Donate.class), 0);
      return;
    }
    this.prio1Button.setImageDrawable(this.prio1Filled);
    this.reminder.setPriority(1);
    this.prio0Button.setImageDrawable(this.prio0Outline);
    this.prio2Button.setImageDrawable(this.prio2Outline);
    this.prio3Button.setImageDrawable(this.prio3Outline);
  }

  public void ibPrio2OnClick(View view) {
    if (!this.isPro) {
      this.startActivityForResult(new Intent(this, Donate.class), 0);
      return;
    }
    this.reminder.setPriority(2);
    this.prio2Button.setImageDrawable(this.prio2Filled);
    this.prio1Button.setImageDrawable(this.prio1Outline);
    this.prio0Button.setImageDrawable(this.prio0Outline);
    this.prio3Button.setImageDrawable(this.prio3Outline);
  }

  public void ibPrio3OnClick(View view) {
    if (!this.isPro) {
      this.startActivityForResult(new Intent(this, Donate.class), 0);
      return;
    }
    this.prio3Button.setImageDrawable(this.prio3Filled);
    this.reminder.setPriority(3);
    this.prio1Button.setImageDrawable(this.prio1Outline);
    this.prio2Button.setImageDrawable(this.prio2Outline);
    this.prio0Button.setImageDrawable(this.prio0Outline);
  }

  /**
   * Saves the new name, reloads the spinner and selects the renamed place again.
   */
  @Override
  public void onTextEntered(String inputText) {
    this.selectedLocation.setName(inputText);
    this.locationStore.updateLocation(this.selectedLocation);
    this.loadLocations();
    this.selectLocation(this.selectedLocation.getLatitude(), this.selectedLocation.getLongitude());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    switch (requestCode) {
      case 0:
        // Donate returned OK (-1): the license is stored and the activity refreshed.
        if (resultCode == -1) {
          this.settings.setLicensed(true);
          this.isPro = this.iconHelper.checkLicense();
          Snackbar.make(this.toolbar, R.string.thankyou, 0).show();
          new ReminderTools(this).refreshActivity(this);
        }
        return;
      case 1:
        if (resultCode == RESULT_OK) {
          if (intent.getData() != null) {
            this.setContact(this.contactHelper.getContactFromUri(intent.getData()));
            this.setContactViewState(0);
            return;
          }
          Log.e("ReminderActivity", "No contact data received from contact app!");
        }
        return;
      // The shortcut result is passed straight on to the caller.
      case 4:
        this.setResult(RESULT_OK, intent);
        this.finish();
        return;
      case 5:
        if (resultCode == RESULT_OK) {
          this.loadPhoto(2);
          return;
        }
        this.pictureUri = Uri.EMPTY;
        return;
      case 7:
        if (resultCode == RESULT_OK) {
          Logger.info("ReminderActivity", "Returned from Crunchy Calendar Picker");
          long selectedDate = intent.getLongExtra("selectedDate", this.reminderCalendar.getTimeInMillis());
          Calendar calendar = Calendar.getInstance();
          calendar.setTimeInMillis(selectedDate);
          this.reminderCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
          this.reminderCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
          this.reminderCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
          this.updateDateTimeViews(this.reminderCalendar);
        }
        return;
      case 8:
        if (resultCode == RESULT_OK) {
          this.setContactViewState(0);
          // The map holds event ids as keys and contact ids as values. Several entries are
          // imported in the background; a single one is loaded into the form.
          HashMap selectedItems = (HashMap) intent.getSerializableExtra("extra_selected_items");
          Iterator iterator = selectedItems.entrySet().iterator();
          if (selectedItems.size() > 1) {
            BirthdayImportTask importTask = new BirthdayImportTask();
            importTask.total = selectedItems.size();
            importTask.execute(new HashMap[]{selectedItems});
            return;
          }
          Map.Entry firstEntry = (Map.Entry) iterator.next();
          this.loadBirthdayContact((Long) firstEntry.getValue(), (Long) firstEntry.getKey());
        }
        return;
      // Whether or not the location settings changed, the place search opens.
      case 9:
        if (resultCode == RESULT_OK) {
          Logger.info("ReminderActivity", "Location Setting Change --> RESULT_OK");
          this.launchPlaceSearch();
          return;
        }
        if (resultCode == RESULT_CANCELED) {
          Logger.info("ReminderActivity", "Location Setting Change --> RESULT_CANCELED");
          this.launchPlaceSearch();
        }
        return;
      case 17:
        if (resultCode == RESULT_OK) {
          this.setupTimeSpinner();
        }
        return;
      // A saved quick edit sets the flag before reloading, so the spinner callback that follows
      // does not reopen it.
      case 18:
        if (resultCode == RESULT_OK) {
          this.returnedFromQuickEdit = true;
          this.loadMinuteOptions();
        }
        return;
      default:
        return;
    }
  }

  /**
   * New reminder: a leftover picture is deleted, a non-empty note asks whether to save (dlgSave),
   * and a launch from the ADD action goes back to MainActivity. Edit: the form is compared with
   * the stored reminder and pre-alarms, and the user leaves at once when nothing changed, else the
   * save prompt appears.
   */
  @Override
  public void onBackPressed() {
    if (this.pictureUri != null && this.reminderId == -1L && this.imageArea != null
        && this.imageArea.getVisibility() == View.VISIBLE) {
      FileUtils.deleteMediaAndThumb(this.pictureUri);
    }

    if (this.reminderId == -1L) {
      if (this.noteView != null && this.noteView.getText().length() > 0) {
        new YesNoDialog().show(this.getSupportFragmentManager(), "dlgSave");
        return;
      }
      if (this.getIntent() != null && this.getIntent().getAction() != null
          && this.getIntent().getAction().equals("com.obvero.action.ADD")) {
        this.openMainActivity();
      }

      super.onBackPressed();
      return;
    }
    ReminderModel storedReminder = this.reminderStore.getReminder((int) this.reminderId);
    ArrayList storedPreAlarms = this.preAlarmStore.getAllByReminderId((int) this.reminderId);
    // Reads the current inputs into reminder and the rows into preAlarms for the comparison below.
    this.fillReminderFromInputs();
    this.savePreAlarms(false);
    if (storedReminder.equals(this.reminder) && storedPreAlarms.size() == this.preAlarms.size()
        && !this.preAlarmsChanged(storedPreAlarms)) {
      super.onBackPressed();
      return;
    }
    // Nothing is deleted before the user decides; saving reads the rows again against the stored
    // pre-alarms.
    this.preAlarms = storedPreAlarms;
    new YesNoDialog().show(this.getSupportFragmentManager(), "dlgSave");
  }

  /**
   * Tapping the plain date or time text opens the matching picker.
   */
  @Override
  public void onClick(View v) {
    if (v.equals(this.dateView)) {
      this.showDatePicker();
      return;
    }
    if (v.equals(this.timeView)) {
      this.showTimePicker(false, mainKey);
    }
  }

  /**
   * The theme is applied before super.onCreate so the inflated views use it. Helpers, stores and
   * the empty model must exist before handleIntent or setupLayoutsForType run.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    this.iconHelper = new ReminderTools(this);
    this.reminderTextFormatter = new ReminderTextFormatter(this);
    this.iconHelper.applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
    super.onCreate(savedInstanceState);
    MapsInitializer.initialize(this.getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
    this.settings = new ReminderPreferences(this);
    this.reminderStore = new ReminderDatabase(this);
    this.preAlarmStore = new PreAlarmDao(this);
    this.reminder = new ReminderModel();
    this.resources = this.getResources();
    this.isPro = this.iconHelper.checkLicense();
    // An intent that sets up the screen itself returns true; all others fall back to extras or
    // data.
    if (!this.handleIntent(this.getIntent())) {
      this.setupLayoutsForType();
    }

    this.observeLabels();

    if (!this.settings.isKeyboardPopup()) {
      this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    if (this.noteView != null) {
      // Sizes the note text once, after its first layout, when the line count is known.
      this.noteView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          ReminderActivity.this.adjustNoteTextSize();
          ReminderActivity.this.noteView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      });
    }

    // Places must be initialised before handlePlaceResult creates a client.
    Places.initializeWithNewPlacesApiEnabled(this.getApplicationContext(),
        new String(Base64.decode("QUl6YVN5RDA5UTBZOEItdUhDcEdEYTNaeHFzdThlSE8wcUt3dE9n", Base64.DEFAULT)));

    // Both launchers are registered in onCreate, as AndroidX requires registration before the
    // activity is started.
    this.placeLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        result -> this.handlePlaceResult((ActivityResult) result));

    this.photoPickerLauncher = this.registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
        imageUri -> {
          if (imageUri != null) {
            Logger.debug("PhotoPicker", "Selected URI: " + imageUri);
            this.pictureUri = (Uri) imageUri;
            this.loadPhoto(1);
            return;
          }
          Logger.info("PhotoPicker", "No media selected");
        });
  }

  /**
   * Loads the label list on an IO thread and delivers it on the main thread; each emission adds
   * another text watcher for that list. onDestroy clears the subscription.
   */
  private void observeLabels() {
    this.compositeDisposable = new CompositeDisposable();
    Observable labelsObservable = new LabelDao(this).observeAllLabels();
    DisposableObserver observer = new DisposableObserver() {
      public void onLabelsLoaded(ArrayList labels) {
        ReminderActivity.this.addNoteTextWatcher(labels);
      }

      @Override
      public void onComplete() {
        Logger.info("ReminderActivity", "Finished adding TextChangeListener");
      }

      @Override
      public void onError(Throwable error) {
        Logger.error("ReminderActivity", "Error adding TextChangeListener: " + error.getMessage());
        Logger.error("ReminderActivity", Log.getStackTraceString(error));
      }

      @Override
      public void onNext(Object labels) {
        onLabelsLoaded((ArrayList) labels);
      }
    };
    this.compositeDisposable.add((Disposable) labelsObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(observer));
  }

  /**
   * The full menu is inflated here; onPrepareOptionsMenu removes items per reminder type.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.getMenuInflater().inflate(R.menu.menu_activities, menu);
    return true;
  }

  /**
   * Stops the label subscription when the activity ends.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    this.compositeDisposable.clear();
  }

  /**
   * Replaces the intent, so handlers that later read getIntent see the new one.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    this.setIntent(intent);
    this.handleIntent(intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home: {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        this.finish();
        break;
      }
      case R.id.menu_addManualBirthday:
        this.showManualBirthdayDialog();
        break;
      case R.id.menu_calllog: {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setType("vnd.android.cursor.dir/calls");
        this.startActivity(intent);
        Toast.makeText(this, R.string.share_contact, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.menu_camera:
        this.handleMediaMenu(item.getItemId());
        break;
      case R.id.menu_contact: {
        int type = this.reminderType;
        if (type == 2) {
          Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
          try {
            this.startActivityForResult(intent, 1);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_noactivity, Toast.LENGTH_LONG).show();
          }
          break;
        }
        if (type == 5) {
          this.selectBirthdayContact();
        }
        break;
      }
      case R.id.menu_dismiss: {
        ReminderNotifier notifier = new ReminderNotifier(this);
        // A reminder with a negative id has nothing stored to dismiss.
        if (this.reminder.getId() < 0) {
          this.finish();
          break;
        }
        // Repeating reminders ask whether to move to the next occurrence or into history.
        if (this.reminder.getRepeating() == 0) {
          notifier.dismissReminder(this.reminder.getId(), false);
          this.finish();
          break;
        }
        this.showDismissModeDialog();
        break;
      }
      // The checked state is written to both repeatModel and reminder, so it persists with either.
      case R.id.menu_from_dismiss:
        item.setChecked(!item.isChecked());
        this.repeatModel.setFromDismiss(item.isChecked());
        this.reminder.setRepeatTimeFromDismiss(item.isChecked());
        break;
      case R.id.menu_gallery:
        this.handleMediaMenu(item.getItemId());
        break;
      case R.id.menu_pre_alarm:
        this.setPreAlarmsVisibility(View.VISIBLE);
        this.addPreAlarmView(new Reminder());
        break;
      case R.id.menu_quick_edit:
        this.openQuickEdit();
        break;
      case R.id.menu_search:
        this.onSearchRequested();
        break;
      case R.id.menu_settings: {
        Intent intent = new Intent(this, SettingsActivity.class);
        switch (this.reminderType) {
          case 0:
            intent.setAction("com.obvero.action.PREF_MISC");
            break;
          case 1:
            intent.setAction("com.obvero.action.PREF_PARKING");
            break;
          case 2:
            intent.setAction("com.obvero.action.PREF_PHONE");
            break;
          case 5:
            intent.setAction("com.obvero.action.PREF_BIRTHDAY");
            break;
          default:
            intent.setAction("com.obvero.action.PREF_MAIN");
        }
        this.startActivity(intent);
        break;
      }
      case R.id.menu_smart_times_edit: {
        Intent intent = new Intent(this, SmartTimesEdit.class);
        intent.putExtra("view", this.reminderType);
        this.startActivityForResult(intent, 17);
        break;
      }
      default:
        break;
    }

    return true;
  }

  /**
   * Sets icons on the items that remain and removes those that do not fit the type, the map state
   * or the repeat state.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem cameraItem = menu.findItem(R.id.menu_camera);
    if (cameraItem != null) {
      cameraItem.setIcon(this.iconHelper.createIconForRepeat(CommunityMaterial.Icon.cmd_camera, true));
    }

    MenuItem galleryItem = menu.findItem(R.id.menu_gallery);
    if (galleryItem != null) {
      galleryItem.setIcon(this.iconHelper.createIconForRepeat(CommunityMaterial.Icon2.cmd_image, true));
    }

    MenuItem contactItem = menu.findItem(R.id.menu_contact);
    if (contactItem != null) {
      contactItem.setIcon(this.iconHelper.createIconForRepeat(CommunityMaterial.Icon.cmd_account_multiple, true));
    }

    MenuItem callLogItem = menu.findItem(R.id.menu_calllog);
    if (callLogItem != null) {
      callLogItem.setIcon(this.iconHelper.createIconForRepeat(CommunityMaterial.Icon2.cmd_phone_log, true));
    }

    // Birthday reminders take no pictures; other types lose only the camera when none is
    // available.
    if (this.reminderType == 5) {
      menu.removeItem(R.id.menu_camera);
      menu.removeItem(R.id.menu_gallery);
    } else if (!this.cameraAvailable) {
      menu.removeItem(R.id.menu_camera);
    }

    if (this.reminderType != 2) {
      menu.removeItem(R.id.menu_calllog);
    }

    if (this.reminderType != 2 && this.reminderType != 5) {
      menu.removeItem(R.id.menu_contact);
    }

    if (this.reminderType != 5) {
      menu.removeItem(R.id.menu_addManualBirthday);
    } else {
      menu.findItem(R.id.menu_addManualBirthday)
          .setIcon(this.iconHelper.createIconForRepeat(CommunityMaterial.Icon.cmd_account_edit, true));
    }

    menu.removeItem(R.id.menu_search);
    if (this.mapArea != null && this.mapArea.getVisibility() == View.VISIBLE) {
      menu.removeItem(R.id.menu_pre_alarm);
    }

    // "From dismiss" appears only for a repeating reminder.
    if (this.repeatModel != null && this.repeatModel.getFrequency() != 0) {
      MenuItem fromDismissItem = menu.findItem(R.id.menu_from_dismiss);
      if (fromDismissItem != null) {
        fromDismissItem.setChecked(this.reminder.isRepeatTimeFromDismiss());
      }
    } else {
      menu.removeItem(R.id.menu_from_dismiss);
    }

    return true;
  }

  /**
   * An empty result means the request was interrupted and is ignored. Codes: 10 and 12 contacts,
   * 13 and 14 storage, 15 location, 18 map position, 19 calendar, 20 camera.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (grantResults.length == 0) {
      Logger.info("ReminderActivity", "Request seems to be cancel by the user, the grantResults was a length of 0");
      return;
    }
    switch (requestCode) {
      case 10:
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.loadContacts();
          Intent intent = this.getIntent();
          Bundle extras = intent.getExtras();
          if (extras != null && extras.containsKey("contactnumber")) {
            this.handleContactExtras(extras);
          }

          if (intent.getType() != null && intent.getType().equals("text/x-vcard")) {
            this.loadVcardContact((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
          }
          break;
        }
        this.showPermissionSnackbar(this.contactsInput, R.string.no_permission_given_phone_part);
        return;
      case 12:
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.startActivityForResult(new Intent(this.getApplicationContext(), BirthdayContact.class), 8);
          return;
        }
        this.showPermissionSnackbar(this.toolbar, R.string.no_permission_given_contacts);
        return;
      case 13:
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Code 13 serves both shared images and the gallery; the intent's type tells them apart.
          String type = this.getIntent().getType();
          if (type != null && type.startsWith("image/")) {
            this.handleSharedImage((Uri) this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
            return;
          }
          this.pickImageFromGallery();
          return;
        }
        this.showPermissionSnackbar(this.toolbar, R.string.no_permission_given_write_external);
        return;
      case 14:
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.takePhoto();
          return;
        }
        this.showPermissionSnackbar(this.toolbar, R.string.no_permission_given_write_external);
        return;
      case 15:
        this.connectLocationServices();
        return;
      case 18:
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && this.googleMap != null) {
          try {
            this.googleMap.setMyLocationEnabled(true);
          } catch (SecurityException e) {
            Logger.exception("ReminderActivity", "No permission to show map!", e);
          }
          return;
        }
        break;
      case 19:
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.updateCalendarEvents(this.reminderCalendar);
          return;
        }
        break;
      case 20:
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.takePhoto();
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Runs after onCreate has rebuilt the layout. It restores calendar, contact, photo and repeat
   * from the keys written by onSaveInstanceState.
   */
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    Logger.info("ReminderActivity", "onRestoreInstanceState called");
    if (this.reminderCalendar != null) {
      this.reminderCalendar.setTimeInMillis(savedInstanceState.getLong("calendardate"));
    }

    this.checkedDays = savedInstanceState.getBooleanArray("checkedDays");
    this.pendingContact = (ContactInfo) savedInstanceState.getParcelable("contact");
    if (this.pendingContact != null) {
      Logger.info("ReminderActivity", "contact is available");
      Logger.info("ReminderActivity", this.pendingContact.getContactUri().toString());
      Logger.info("ReminderActivity", this.pendingContact.getName());
      this.setContact(this.pendingContact);
    } else {
      Log.i("ReminderActivity", "contact is null");
    }

    if (this.contactNameLayout != null) {
      this.contactNameLayout.setVisibility(savedInstanceState.getInt("vsllContactName"));
    }

    if (this.photoView != null) {
      this.targetHeight = savedInstanceState.getInt("targeth");
      this.targetWidth = savedInstanceState.getInt("targetw");
      this.pictureUri = Uri.parse(savedInstanceState.getString("pictureUri"));
      if (!this.pictureUri.equals(Uri.EMPTY)) {
        Uri imageUri = this.iconHelper.toThumbnailUri(this.pictureUri);
        if (imageUri != null && !imageUri.equals(Uri.EMPTY)) {
          this.photoView.setImageURI(imageUri);
          this.setContactViewState(2);
        }
      }
    }

    this.repeatModel = (RepeatModel) savedInstanceState.getParcelable("repeatModel");
    if (this.repeatModel != null && this.repeatTextView != null) {
      this.repeatTextView.setText(this.iconHelper.getRepeatText(this.repeatModel,
          this.reminderCalendar.getTimeInMillis()));
    }
  }

  /**
   * Writes the calendar, day flags, contact, photo size and URI, and repeat model; a missing
   * calendar is created first so the key is always present.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Logger.info("ReminderActivity", "onSaveInstanceState called");
    if (this.reminderCalendar == null) {
      this.reminderCalendar = Calendar.getInstance();
    }

    outState.putLong("calendardate", this.reminderCalendar.getTimeInMillis());
    outState.putBooleanArray("checkedDays", this.checkedDays);
    if (this.pendingContact != null) {
      Logger.info("ReminderActivity", "contact is available");
      Logger.info("ReminderActivity", this.pendingContact.getContactUri().toString());
      Logger.info("ReminderActivity", this.pendingContact.getName());
      outState.putParcelable("contact", this.pendingContact);
    } else {
      Logger.warn("ReminderActivity", "contact is null");
    }

    if (this.contactNameLayout != null) {
      outState.putInt("vsllContactName", this.contactNameLayout.getVisibility());
    }

    if (this.photoView != null) {
      outState.putInt("vsetPhoto", this.photoView.getVisibility());
      outState.putInt("targeth", this.targetHeight);
      outState.putInt("targetw", this.targetWidth);
      outState.putString("pictureUri", this.pictureUri.toString());
    }

    outState.putParcelable("repeatModel", this.repeatModel);
  }

  /**
   * Starts a backup only when automatic backup is on and data changed since the last one.
   */
  @Override
  protected void onStop() {
    if (this.settings.isAutomaticBackup() && this.settings.isDataChangedBackup(0)) {
      new BackupTask(new WeakReference(this), this, false).execute(new Integer[]{0, 1});
    }

    super.onStop();
  }

  /**
   * Unlocks the minutes spinner listener after the first real interaction.
   */
  @Override
  public void onUserInteraction() {
    super.onUserInteraction();
    this.userInteracted = true;
  }

  /**
   * A null address means geocoding failed, and a toast asks for a connection.
   */
  @Override
  public void onAddressResolved(Address address) {
    if (address != null) {
      this.currentAddress = address;
      this.arriveLeaveSpinner.setSelection(this.reminder.getLocationAlarmType() - 1);
      String addressLabel = this.iconHelper.getAddressText(address, false);
      this.locationAddressView.setText(addressLabel);
      // A current location is saved first. skipLocationSelection makes the callback from the
      // programmatic selection only store selectedLocation instead of geocoding again.
      if (this.useCurrentLocation) {
        this.saveCurrentLocation(address);
        this.skipLocationSelection = true;
        this.selectLocation(address.getLatitude(), address.getLongitude());
      }

      this.useCurrentLocation = false;
      this.showGoogleMap(address);
      return;
    }
    Toast.makeText(this, "Error on getting current Address!\nInternet connection needed!", Toast.LENGTH_LONG).show();
  }

  @Override
  public void onTypedOperationDone(boolean success, String message, int operation) {
    if (success) {
      Logger.info("ReminderActivity", "Local Backup successfully");
      return;
    }
    Logger.info("ReminderActivity", "Local Backup failed with error message: " + message);
  }

  /**
   * Always uses TimePickerFragment, whose tag later tells onDateTimeSet which window end to set.
   */
  public void tvRepeatBetweenOnClick(View view) {
    if (view.equals(this.betweenFromView)) {
      this.showTimePicker(true, betweenFromKey);
      return;
    }
    if (view.equals(this.betweenToView)) {
      this.showTimePicker(true, betweenToKey);
    }
  }

  /**
   * Applies a manually entered birthday: date, yearly repeat, pre-alarms and the collapsed count
   * row.
   */
  @Override
  public void onContactSaved(ContactInfo contact) {
    if (contact == null) {
      return;
    }
    if (this.manualBirthdayContact == null) {
      this.manualBirthdayContact = new ContactInfo();
    }

    this.manualBirthdayContact.setLocalId(contact.getLocalId());
    this.manualBirthdayContact.setName(contact.getName());
    this.reminder.setBirthdayDate(contact.getLocalId());
    this.reminder.setContactName(contact.getName());
    this.reminderCalendar.setTimeInMillis(this.buildBirthdayCalendar(contact.getLocalId()).getTimeInMillis());
    this.updateDateTimeViews(this.reminderCalendar);
    this.setupYearlyRepeat();
    this.repeatTextView.setText(this.iconHelper.getRepeatText(this.repeatModel,
        this.reminderCalendar.getTimeInMillis()));
    // Pre-alarms are computed from the value in getLocalId, the same value used as the birthday
    // calendar above.
    this.updatePreAlarmsFromTime(contact.getLocalId());
    this.setContactData(contact, false);
    this.showPreAlarmsCount(View.VISIBLE);
  }

  /**
   * Negative passes true to dismissReminder and positive passes false; any answer with this tag
   * closes the screen.
   */
  @Override
  public void onDialogButton(String tag, int which) {
    ReminderNotifier notifier = new ReminderNotifier(this);
    if ("dlg_question_history_skip".equals(tag)) {
      if (which == DialogInterface.BUTTON_NEGATIVE) {
        notifier.dismissReminder((int) this.reminderId, true);
      } else if (which == DialogInterface.BUTTON_POSITIVE) {
        notifier.dismissReminder((int) this.reminderId, false);
      }

      this.finish();
    }
  }

  /**
   * Takes the full time from the calendar picker, not only the date.
   */
  @Override
  public void onDateSet(int mode, Calendar calendar, int year, int month, int day) {
    this.reminderCalendar.setTimeInMillis(calendar.getTimeInMillis());
    this.updateDateTimeViews(this.reminderCalendar);
  }

  /**
   * Prepares the chosen image off the main thread and shows its thumbnail afterwards. Mode 1 is a
   * picked or shared image, mode 2 a camera capture; the image view is held weakly.
   */
  private class ImageLoadTask extends AsyncTask {
    private Uri resultUri = Uri.EMPTY;
    private final WeakReference imageRef;
    private final int mode;

    public ImageLoadTask(ImageView imageView, int mode) {
      this.imageRef = new WeakReference<>(imageView);
      this.mode = mode;
    }

    protected Uri loadImage(Uri... uris) {
      Uri uri = uris[0];
      this.resultUri = uri;
      // Above Android 10 a picked image is first copied to a temp file (the empty URI if that
      // fails), then a thumbnail is made at target size. A capture is returned as the file with
      // the same name under the app's media folder.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
        if (this.mode == 1) {
          File imageFile = FileUtils.copyUriToTempFile(ReminderActivity.this, uri);
          if (imageFile == null) {
            return Uri.EMPTY;
          }
          this.resultUri = Uri.fromFile(imageFile);
        }

        new ImageUtils().createThumbnail(ReminderActivity.this, this.resultUri, ReminderActivity.this.targetWidth,
            ReminderActivity.this.targetHeight);
        if (this.mode == 1) {
          return this.resultUri;
        }
        return Uri.fromFile(new File(FileUtils.getOrCreateSubdirectory(ReminderActivity.this, "media"),
            this.resultUri.getLastPathSegment()));
      }
      // Older versions rotate file-scheme images in place, then scale them to target size.
      if (uri != null && uri.getScheme() != null && this.resultUri.getScheme().equals("file")) {
        new ImageUtils().rotateAndSave(this.resultUri);
      }

      return ReminderActivity.this.iconHelper.scaleImage(this.resultUri, ReminderActivity.this.targetWidth,
          ReminderActivity.this.targetHeight);
    }

    /**
     * Runs on the main thread: the result becomes pictureUri, the progress bar hides, and the
     * thumbnail is shown when the view still exists.
     */
    protected void showImage(Uri imageUri) {
      ReminderActivity.this.pictureUri = imageUri;
      if (ReminderActivity.this.progressBar != null) {
        ReminderActivity.this.progressBar.setVisibility(View.GONE);
      }

      if (imageUri != null) {
        ImageView imageView = (ImageView) this.imageRef.get();
        if (imageView != null) {
          imageView.setImageURI(ReminderActivity.this.iconHelper.toThumbnailUri(imageUri));
          ReminderActivity.this.setContactViewState(2);
        }
      }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
      return this.loadImage((Uri[]) objects);
    }

    @Override
    protected void onPostExecute(Object result) {
      this.showImage((Uri) result);
    }
  }

  /**
   * getCount hides the final entry from the dropdown while code can still select it; the closed
   * spinner shows only a clock icon.
   */
  private class ImageSpinnerAdapter extends ArrayAdapter {
    ImageSpinnerAdapter(Context context, int resource) {
      super(context, resource);
    }

    @Override
    public int getCount() {
      return super.getCount() - 1;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      View dropDownView = super.getDropDownView(position, convertView, parent);
      // The last visible entry, the edit item, gets a grey background.
      if (position == this.getCount() - 1) {
        dropDownView.setBackgroundColor(Color.parseColor("#48b7b7b7"));
        return dropDownView;
      }
      dropDownView.setBackground(null);
      return dropDownView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        holder = new ViewHolder();
        convertView = ReminderActivity.this.getLayoutInflater().inflate(R.layout.spinner_item_image, parent, false);
        holder.imageView = (ImageView) convertView.findViewById(R.id.image1);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      holder.imageView.setImageDrawable(
          ReminderActivity.this.iconHelper.createIconWithColor(CommunityMaterial.Icon.cmd_clock_fast, 24, true));
      return convertView;
    }
  }

  /**
   * List of pre-alarm types from preAlarmTypes; the selected position is stored as the pre-alarm's
   * repeat count.
   */
  private class TypeSpinnerAdapter extends ArrayAdapter {
    private TypeSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
      super(context, textViewResourceId, objects);
    }

    @Override
    public int getCount() {
      return super.getCount();
    }
  }

  /**
   * Dropdown rows show the arrive icon and text at 0 and leave at 1; the closed spinner takes its
   * icons from the theme attributes abIconArriving and abIconLeaving.
   */
  private class ArriveLeaveAdapter extends ArrayAdapter {
    ArriveLeaveAdapter(Context context, int resource) {
      super(context, resource);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      View spinnerEntry = ReminderActivity.this.getLayoutInflater()
          .inflate(R.layout.simple_dropdown_item_1line_with_image, parent, false);
      ImageView icon = (ImageView) spinnerEntry.findViewById(R.id.image1);
      TextView text = (TextView) spinnerEntry.findViewById(R.id.text1);
      if (position == 0) {
        icon.setImageResource(R.drawable.ic_location_arriving_light_24dp);
        text.setText(ReminderActivity.this.getString(R.string.when_i_arrive));
        return spinnerEntry;
      }
      if (position == 1) {
        icon.setImageResource(R.drawable.ic_location_leaving_light_24dp);
        text.setText(ReminderActivity.this.getString(R.string.when_i_leave));
      }

      return spinnerEntry;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Drawable drawable = null;
      ViewHolder holder;
      if (convertView == null) {
        holder = new ViewHolder();
        convertView = ReminderActivity.this.getLayoutInflater().inflate(R.layout.spinner_item_image, parent, false);
        holder.imageView = (ImageView) convertView.findViewById(R.id.image1);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      if (position == 0) {
        TypedArray attributes = ReminderActivity.this.obtainStyledAttributes(new int[]{R.attr.abIconArriving});
        drawable = attributes.getDrawable(0);
        attributes.recycle();
      } else if (position == 1) {
        TypedArray attributes = ReminderActivity.this.obtainStyledAttributes(new int[]{R.attr.abIconLeaving});
        drawable = attributes.getDrawable(0);
        attributes.recycle();
      }

      holder.imageView.setImageDrawable(drawable);
      return convertView;
    }
  }

  /**
   * Imports several birthday contacts in the background. Each entry runs loadBirthdayContact and
   * saveReminder with importingBirthdays set, and reminderId returns to -1 so the next save
   * inserts again. A non-cancelable dialog shows progress, and the activity closes at the end.
   */
  private class BirthdayImportTask extends AsyncTask {
    private int total;
    private final ProgressDialog progressDialog = new ProgressDialog(ReminderActivity.this);

    BirthdayImportTask() {
    }

    protected final Integer importBirthdays(HashMap... maps) {
      int count = 1;
      ReminderActivity.this.importingBirthdays = true;
      HashMap selectedItems = maps[0];
      this.total = selectedItems.size();
      Iterator iterator = selectedItems.entrySet().iterator();
      ReminderActivity.this.preAlarms = new ArrayList(7);
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry) iterator.next();
        ReminderActivity.this.loadBirthdayContact((Long) entry.getValue(), (Long) entry.getKey());
        ReminderActivity.this.saveReminder();
        ReminderActivity.this.preAlarms.clear();
        ReminderActivity.this.reminderId = -1L;
        this.publishProgress(new Integer[]{count});
        if (this.isCancelled()) {
          break;
        }
        count++;
      }
      ReminderActivity.this.importingBirthdays = false;
      // Reports the number of selected entries, also when the loop stopped early.
      return selectedItems.size();
    }

    protected void onImportFinished(Integer added) {
      if (this.progressDialog.isShowing()) {
        this.progressDialog.dismiss();
      }
      if (!ReminderActivity.this.isFinishing()) {
        Toast.makeText(ReminderActivity.this, added + " Birthday entries added!", Toast.LENGTH_LONG).show();
      }
      ReminderActivity.this.finish();
    }

    protected void updateProgress(Integer... progress) {
      this.progressDialog.setMessage(String.format(ReminderActivity.this.getString(R.string.adding_birthday),
          progress[0], this.total));
    }

    @Override
    protected Object doInBackground(Object[] objects) {
      return this.importBirthdays((HashMap[]) objects);
    }

    @Override
    protected void onPostExecute(Object result) {
      this.onImportFinished((Integer) result);
    }

    @Override
    protected void onPreExecute() {
      this.progressDialog.setCancelable(false);
      this.progressDialog.setMessage(String.format(ReminderActivity.this.getString(R.string.adding_birthday),
          1, this.total));
      this.progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
      this.updateProgress((Integer[]) values);
    }
  }

  /**
   * Caches the image view of a recycled spinner row.
   */
  private class ViewHolder {
    ImageView imageView;
  }
}
