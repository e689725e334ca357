/*
 * Edits a reminder's recurrence, held in a RepeatModel, inside a dialog and hands the result back
 * to the hosting activity. The model comes from saved state, then from the fragment arguments, or
 * else is created with today's weekday selected. Spinner and weekday-toggle callbacks write into
 * the model as the user changes them. The OK button, or newly choosing the first repeat type,
 * parses the text fields, sends the model to the activity through RepeatDialogListener in a
 * Bundle, and dismisses. The end date comes back from one of three pickers, and unlicensed users
 * are limited to fewer options and shown a donate dialog.
 */
package com.obvero.reminder.dialogs;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obvero.reminder.R;
import com.obvero.reminder.ReminderActivity;
import com.obvero.reminder.helper.COLDate;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.models.RepeatModel;
import com.obvero.reminder.ui.CalendarViewCompbat;
import com.obvero.reminder.utilities.COLLog;
import com.obvero.reminder.utilities.COLPreferences;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class RepeatDialog extends DialogFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, DatePickerDialog.OnDateSetListener {

    /**
     * Bundle key used for the model in the fragment arguments, in the saved instance state and in
     * the result bundle passed to the listener.
     */
    public static final String KEY_REPEAT = "key_repeat";

    /**
     * Request code for the CalendarViewCompbat activity; onActivityResult matches on it.
     */
    private static final int RC_CALENDAR_PICKER = 0;
    private final String TAG = "RepeatDialog";

    // Maps a day index to the Calendar day constant.
    private final int[] TIME_DAY_TO_CALENDAR_DAY = {Calendar.SUNDAY, Calendar.MONDAY,
            Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
            Calendar.SATURDAY};

    private Spinner spnRepeatType;
    private Button btnOK;
    private EditText etEveryCount;
    private Spinner spnRepeatTime;
    private EditText etNumberOfEvents;
    private TextView tvUntilDate;
    /**
     * Indexed by day index, 0 for Sunday through 6 for Saturday, the same index used by
     * RepeatModel's selected days and TIME_DAY_TO_CALENDAR_DAY, not by position on screen.
     */
    private ToggleButton[] mWeekByDayButtons = new ToggleButton[7];
    private Resources res;
    private FragmentManager fm;
    private TextView tvRepeatEvery2;
    private LinearLayout weekGroup;
    private LinearLayout weekGroup2;
    /**
     * Used in onCheckedChanged to find today's day index, the only weekday an unlicensed user may
     * check.
     */
    private Calendar cal;
    private ReminderActivity activity;
    private COLLog log;
    private COLPreferences pref;
    private COLTools tools;
    private RepeatModel repeatModel;
    /**
     * Spinner position of the previous repeat-type selection, so onItemSelected can tell a newly
     * chosen position 0 from one that was already set.
     */
    private int lastRepeatType;

    /**
     * Screen width (dp) above which all weekdays are shown in a single row.
     */
    private static final int MIN_SCREEN_WIDTH_FOR_SINGLE_ROW_WEEK = 450;

    /**
     * Runs after onCreateView, which has already read the model from the same saved state, so this
     * reloads the same key.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            repeatModel = savedInstanceState.getParcelable(KEY_REPEAT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // log is only assigned in onCreateView, so this needs the view to have been created first.
        log.i(TAG, "onSaveInstanceState called");
        outState.putParcelable(KEY_REPEAT, repeatModel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Window features must be requested before the content view exists, so this comes before
        // the layout is inflated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        activity = (ReminderActivity) getActivity();
        fm = activity.getSupportFragmentManager();
        res = getResources();
        tools = new COLTools(activity);
        pref = new COLPreferences(activity);
        cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(tools.getFirstDayOfWeek(activity));
        log = new COLLog(activity);

        // Model source, in order of priority: saved state, then fragment arguments, then a new
        // model.
        if (savedInstanceState != null) {
            repeatModel = (RepeatModel) savedInstanceState.get(KEY_REPEAT);
        } else {
            Bundle args = getArguments();
            if (args != null) {
                repeatModel = args.getParcelable(KEY_REPEAT);
            } else {
                repeatModel = new RepeatModel();
                Calendar cal = Calendar.getInstance();
                cal.setFirstDayOfWeek(tools.getFirstDayOfWeek(activity));
                // DAY_OF_WEEK runs from Calendar.SUNDAY (1) to SATURDAY (7), so subtracting 1
                // gives the 0-based day index; on a Tuesday (3) index 2 is selected.
                repeatModel.setDaySelected(cal.get(Calendar.DAY_OF_WEEK) - 1, true);
            }
        }
        View view = inflater.inflate(R.layout.dialog_repeat, container);

        // Repeat Type
        spnRepeatType = (Spinner) view.findViewById(R.id.spnRepeatType);
        ArrayAdapter<String> repeatTypeAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item);
        repeatTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Because "once" is added first at position 0, the two marked entries end up at spinner
        // positions 1 and 2, which are the positions onItemSelected blocks for unlicensed users.
        String[] repeatTypes = getResources().getStringArray(R.array.repeat_types);
        if (!tools.isLicensed(activity)) {
            repeatTypes[0] = repeatTypes[0] + " (" + getResources().getString(R.string.onlydonate) + ")";
            repeatTypes[1] = repeatTypes[1] + " (" + getResources().getString(R.string.onlydonate) + ")";
        }

        repeatTypeAdapter.clear();
        repeatTypeAdapter.add(getString(R.string.once));
        for (String type : repeatTypes) {
            repeatTypeAdapter.add(type);
        }
        spnRepeatType.setAdapter(repeatTypeAdapter);
        spnRepeatType.setOnItemSelectedListener(this);

        // ET Every Count
        etEveryCount = (EditText) view.findViewById(R.id.etEveryCount);

        // Text "minute(s)", "hour(s)", ...
        tvRepeatEvery2 = (TextView) view.findViewById(R.id.tvRepeatEvery2);

        // Repeat Count
        spnRepeatTime = (Spinner) view.findViewById(R.id.spnRepeatTime);
        spnRepeatTime.setOnItemSelectedListener(this);

        // TV Until Date
        tvUntilDate = (TextView) view.findViewById(R.id.tvUntilDate);
        tvUntilDate.setVisibility(View.GONE);
        tvUntilDate.setOnClickListener(this);

        // ET Number of events
        etNumberOfEvents = (EditText) view.findViewById(R.id.etNumberOfEvents);
        etNumberOfEvents.setVisibility(View.GONE);

        // Button OK
        btnOK = (Button) view.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(btnOKOnClick());

        // Initiate ToggleButtons and their views
        weekGroup = (LinearLayout) view.findViewById(R.id.weekGroup);
        weekGroup2 = (LinearLayout) view.findViewById(R.id.weekGroup2);

        int start;
        int end;
        // Calendar.SUNDAY is 1, so a first day of Calendar.MONDAY (2) gives 1; i is the day index
        // of the first on-screen slot.
        int preselectedDayOfWeek = tools.getFirstDayOfWeek(activity) - Calendar.SUNDAY;
        int i = preselectedDayOfWeek;

        // The returned array is indexed by the Calendar day constants 1 to 7, which is why labels
        // are looked up through TIME_DAY_TO_CALENDAR_DAY.
        String[] shortWeekText = new DateFormatSymbols().getShortWeekdays();
        boolean[] daysSelected = repeatModel.getDaysSelected();

        // if screen width is more than MIN_SCREEN_WIDTH, show weekdays in
        // one row and make 2nd row invisible, else adjust width of first
        // group and add second weekgroup
        int width;
        // screenWidthDp exists from HONEYCOMB_MR2 on; older devices derive dp from pixels, e.g.
        // 720 px at density 2.0 gives 360 dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            width = res.getConfiguration().screenWidthDp;
        } else {
            DisplayMetrics dp = res.getDisplayMetrics();
            width = (int) (dp.widthPixels / dp.density);
        }

        // The Calendar constants serve here as slot counts: SATURDAY (7) puts all days in the
        // first row, and WEDNESDAY (4) puts four in the first row and start = 3 in the second. The
        // fourth child of the second row is made INVISIBLE rather than GONE, so the narrow layout
        // keeps its space.
        if (width > MIN_SCREEN_WIDTH_FOR_SINGLE_ROW_WEEK) {
            weekGroup2.setVisibility(View.GONE);
            weekGroup2.getChildAt(3).setVisibility(View.GONE);
            start = 0;
            end = Calendar.SATURDAY;
        } else {
            weekGroup2.setVisibility(View.VISIBLE);
            weekGroup2.getChildAt(3).setVisibility(View.INVISIBLE);
            start = 3;
            end = Calendar.WEDNESDAY;
        }

        // Slots from end onward are hidden, and the others are bound in order to day indices,
        // wrapping from 6 back to 0. With Monday first on a narrow screen, row one gets indices 1
        // to 4 (Mon to Thu) and row two gets 5, 6 and 0 (Fri, Sat, Sun).
        for (int day = 0; day < 7; day++) {
            if (day >= end) {
                weekGroup.getChildAt(day).setVisibility(View.GONE);
            } else {
                mWeekByDayButtons[i] = (ToggleButton) weekGroup.getChildAt(day);

                mWeekByDayButtons[i].setTextOff(shortWeekText[TIME_DAY_TO_CALENDAR_DAY[i]]);
                mWeekByDayButtons[i].setText(shortWeekText[TIME_DAY_TO_CALENDAR_DAY[i]]);
                mWeekByDayButtons[i].setTextOn(shortWeekText[TIME_DAY_TO_CALENDAR_DAY[i]]);
                // The listener is attached before setChecked, so checking a restored day here
                // already passes through onCheckedChanged and its licence rule.
                mWeekByDayButtons[i].setOnCheckedChangeListener(this);
                mWeekByDayButtons[i].setChecked(daysSelected[i]);

                i++;
                if (i >= 7) {
                    i = 0;
                }
            }
        }
        // Add the remaining days to the second group of weekdays
        for (int day = 0; day < 3; day++) {
            // i continues from where the first row stopped, so the second row picks up the
            // remaining days.
            if (day >= start) {
                weekGroup2.getChildAt(day).setVisibility(View.GONE);
            } else {
                mWeekByDayButtons[i] = (ToggleButton) weekGroup2.getChildAt(day);

                mWeekByDayButtons[i].setText(shortWeekText[TIME_DAY_TO_CALENDAR_DAY[i]]);
                mWeekByDayButtons[i].setTextOff(shortWeekText[TIME_DAY_TO_CALENDAR_DAY[i]]);
                mWeekByDayButtons[i].setTextOn(shortWeekText[TIME_DAY_TO_CALENDAR_DAY[i]]);
                mWeekByDayButtons[i].setOnCheckedChangeListener(this);
                mWeekByDayButtons[i].setChecked(repeatModel.getDaysSelected()[i]);

                i++;
                if (i >= 7) {
                    i = 0;
                }
            }
        }

        // Set the values
        lastRepeatType = repeatModel.getFrequency();
        spnRepeatType.setSelection(repeatModel.getFrequency());
        etEveryCount.setText(String.valueOf(repeatModel.getEveryCount()));
        etEveryCount.setSelection(etEveryCount.getText().length());
        // The until value doubles as the spinner position: 0 forever, 1 until a date, 2 a number
        // of events.
        spnRepeatTime.setSelection(repeatModel.getUntil());
        tvUntilDate.setText(COLDate.formatDate(activity, repeatModel.getUntilDate(), 0));
        etNumberOfEvents.setText(String.valueOf(repeatModel.getUntilCount()));

        return view;
    }

    /**
     * Show a Date Picker Dialog to select the date for recurrence end.
     */
    private void showDatePickerGoogle() {
        // Seeds the picker with the model's current end date; Calendar.MONTH is 0-based, which is
        // the form onDateSet receives back.
        Calendar untilDate = Calendar.getInstance();
        untilDate.setTimeInMillis(repeatModel.getUntilDate());

        DatePickerDialog dpd = DatePickerDialog.newInstance(RepeatDialog.this, untilDate.get(Calendar.YEAR),
                untilDate.get(Calendar.MONTH), untilDate.get(Calendar.DAY_OF_MONTH), true);
        dpd.setVibrate(true);
        dpd.setYearRange(1910, 2035);
        dpd.setCloseOnSingleTapDay(false);
        // A preference value of 0 leaves the picker's own first day of week in place.
        if (pref.getFirstDayOfWeek() != 0) {
            dpd.setFirstDayOfWeek(pref.getFirstDayOfWeek());
        }
        // This fragment was passed as the listener, so the chosen date arrives in onDateSet.
        dpd.show(fm, "untilDate");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Finds the day index of the toggled button; the -1 check stops the search after the first
        // match.
        int selectedButton = -1;
        boolean notLicensed = false;

        for (int i = 0; i < 7; i++) {
            if (selectedButton == -1) {
                if (buttonView == mWeekByDayButtons[i]) {
                    // Free users may only select the current weekday
                    if (!tools.isLicensed(activity) && buttonView.isChecked()
                            && !(i == cal.get(Calendar.DAY_OF_WEEK) - 1)) {
                        buttonView.setChecked(false);
                        isChecked = false;
                        notLicensed = true;
                    }
                    repeatModel.setDaySelected(i, isChecked);
                    selectedButton = i;
                }
            }
        }

        if (!tools.isLicensed(activity) && notLicensed) {
            DonateDialog donateDialog = DonateDialog.newInstance();
            donateDialog.show(activity.getSupportFragmentManager(), "donate_dialog");
        }
    }

    private View.OnClickListener btnOKOnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishDialog();
            }
        };
    }

    /**
     * Only the type spinner position and the text fields are read here; the other spinner, the
     * weekdays and the until date were already written into the model by their callbacks.
     */
    private void finishDialog() {
        // Parse the entered data
        // Type
        repeatModel.setFrequency(spnRepeatType.getSelectedItemPosition());
        // Position 0 skips parsing, so the counts already in the model are kept unchanged.
        if (repeatModel.getFrequency() != 0) {
            // Every
            int everyCount = 1;
            // Empty or non-numeric text falls back to 1; for example "" throws
            // NumberFormatException and stores 1.
            try {
                everyCount = Integer.parseInt(etEveryCount.getText().toString());
            } catch (NumberFormatException ex) {
                Log.e(TAG, "Can't format everyCount " + etEveryCount.getText().toString() + " to int, using 1 instead!");
            }
            repeatModel.setEveryCount(everyCount);
            // Number of events
            int numberOfEvents = 1;
            try {
                numberOfEvents = Integer.valueOf(etNumberOfEvents.getText().toString());
            } catch (NumberFormatException ex) {
                Log.e(TAG, "Can't format numberOfEvents " + etNumberOfEvents.getText().toString() + " to int, using 1 instead!");
            }
            // The event count is stored only when the end condition is position 2; for the other
            // conditions the value in the text field is ignored.
            if (repeatModel.getUntil() == 2) {
                repeatModel.setUntilCount(numberOfEvents);
            }
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_REPEAT, repeatModel);

        // The hosting activity must implement RepeatDialogListener, or this cast throws
        // ClassCastException.
        RepeatDialogListener listener = (RepeatDialogListener) getActivity();
        listener.onFinishRepeatDialog(bundle);

        dismiss();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.equals(spnRepeatTime)) {
            switch (position) {
                case 0: // forever
                    tvUntilDate.setVisibility(View.GONE);
                    etNumberOfEvents.setVisibility(View.GONE);
                    break;
                case 1: // until
                    // Unlicensed users are sent back to position 0. That selection arrives as a
                    // later callback with position 0, which overwrites the value stored below.
                    if (!tools.isLicensed(activity)) {
                        DonateDialog donateDialog = DonateDialog.newInstance();
                        donateDialog.show(activity.getSupportFragmentManager(), "donate_dialog");
                        spnRepeatTime.setSelection(0);
                    } else {
                        tvUntilDate.setVisibility(View.VISIBLE);
                        // Refreshes the label from the model, since the date may have been changed
                        // by a picker while another option was selected.
                        tvUntilDate.setText(COLDate.formatDate(activity, repeatModel.getUntilDate(), 0));
                        etNumberOfEvents.setVisibility(View.GONE);
                    }
                    break;
                case 2: // no of occurance
                    if (!tools.isLicensed(activity)) {
                        DonateDialog donateDialog = DonateDialog.newInstance();
                        donateDialog.show(activity.getSupportFragmentManager(), "donate_dialog");
                        spnRepeatTime.setSelection(0);
                    } else {
                        tvUntilDate.setVisibility(View.GONE);
                        etNumberOfEvents.setVisibility(View.VISIBLE);
                        etNumberOfEvents.setText(String.valueOf(repeatModel.getUntilCount()));
                    }
                    break;
                default:
                    break;
            }
            // Stored even when the choice was rejected above; the reset to position 0 then
            // replaces it.
            repeatModel.setUntil(position);
        } else if (parent.equals(spnRepeatType)) {
            // Positions 1 and 2 carry the donate suffix for unlicensed users; they are replaced
            // with position 4, the weekly view.
            if (!tools.isLicensed(activity) && (position == 1 || position == 2)) {
                DonateDialog donateDialog = DonateDialog.newInstance();
                donateDialog.show(activity.getSupportFragmentManager(), "donate_dialog");
                spnRepeatType.setSelection(4);
                position = 4;
            }
            tvRepeatEvery2.setText(tools.getRepeatTypeText(position));
            int previousType = lastRepeatType;
            lastRepeatType = position;
            // If it's weekly selected, show, which days is selected in a 7
            // toggle button view!
            if (position == 4) {
                weekGroup.setVisibility(View.VISIBLE);
                weekGroup2.setVisibility(View.VISIBLE);
            } else {
                // If Once is newly selected, close dialog and set RepeatType = Once
                if (position == 0 && previousType != 0) {
                    repeatModel.clearDaysSelected();
                    finishDialog();
                } else {
                    weekGroup.setVisibility(View.GONE);
                    weekGroup2.setVisibility(View.GONE);
                    repeatModel.clearDaysSelected();
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @TargetApi(8)
    @Override
    public void onClick(View v) {
        if (v.equals(tvUntilDate)) {
            // Uses the library picker unless the preference asks for the native one. In that case
            // a device with firmware above 6 and a screen taller than 240 px opens the
            // CalendarViewCompbat activity, and any other device opens a DateDialog.
            if (!pref.showNativeTimePicker()) {
                showDatePickerGoogle();
            } else {
                Display display = activity.getWindowManager().getDefaultDisplay();
                int height = -1;
                // Display.getSize is used from HONEYCOMB_MR2 on; older versions fall back to
                // getHeight.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    Point size = new Point();
                    display.getSize(size);
                    height = size.y;
                } else height = display.getHeight();

                if (COLTools.getFirmwareVersion() > 6 && (height > 240)) {

                    // Hide soft keyboard when opening calendar picker
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard left open by the count field before another activity
                    // takes the screen.
                    if (etEveryCount != null) {
                        imm.hideSoftInputFromWindow(etEveryCount.getWindowToken(), 0);
                    }

                    if (pref.isDebugLogOn()) {
                        Log.i(TAG, "Calling calendar Picker from RepeatDialog!");
                    }
                    Intent pickDate = new Intent(activity, CalendarViewCompbat.class);
                    // The result returns through onActivityResult under the "selecteddate" extra.
                    pickDate.putExtra("startdate", repeatModel.getUntilDate());
                    startActivityForResult(pickDate, RC_CALENDAR_PICKER);
                } else {
                    DateDialog dateDialog = new DateDialog();

                    Bundle args = new Bundle();
                    args.putLong("key_date", repeatModel.getUntilDate());
                    dateDialog.setArguments(args);

                    dateDialog.show(activity.getSupportFragmentManager(), "dateDialog");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_CALENDAR_PICKER: {
                // -1 is the value of Activity.RESULT_OK; a cancelled picker leaves the model
                // unchanged.
                if (resultCode == -1) {
                    if (pref.isDebugLogOn())
                        Log.i(TAG, "Returned from calendar Picker");
                    // If the extra is missing, the default of 0L is stored as the end date.
                    repeatModel.setUntilDate(data.getLongExtra("selecteddate", 0L));
                    tvUntilDate.setText(COLDate.formatDate(activity, repeatModel.getUntilDate(), 0));
                }
            }
            break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
        if (pref.isDebugLogOn()) {
            Log.i(TAG, "Returned from calendar Picker");
        }

        // Starts from the current time, so the stored date keeps the current time of day. Calendar
        // resolves the set fields together when getTimeInMillis is called, so the order of the set
        // calls does not matter; month is 0-based.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);

        repeatModel.setUntilDate(cal.getTimeInMillis());
        tvUntilDate.setText(COLDate.formatDate(activity, repeatModel.getUntilDate(), 0));
    }

    /**
     * The hosting activity implements this interface; the bundle holds the edited model under
     * KEY_REPEAT.
     */
    public interface RepeatDialogListener {
        void onFinishRepeatDialog(Bundle bundle);
    }
}
