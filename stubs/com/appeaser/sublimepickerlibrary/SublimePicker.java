// Stand-in for SublimePicker's picker view (the library, a fork of it, is not served): one view with a
// date page, a time page and a repeat page (the fixed options, or a custom rule of frequency,
// interval, week days and count). OK hands the choice to the SublimeListenerAdapter.
// It takes its ids and texts from the app's resources, as the fork did.
package com.appeaser.sublimepickerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.EventRecurrence;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker.RecurrenceOption;
import com.obvero.reminder.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class SublimePicker extends FrameLayout {

    /** The fixed repeat options in the order of the repeat page; CUSTOM comes last. */
    private static final RecurrenceOption[] OPTIONS = {RecurrenceOption.DOES_NOT_REPEAT, RecurrenceOption.DAILY,
            RecurrenceOption.WEEKLY, RecurrenceOption.MONTHLY, RecurrenceOption.YEARLY, RecurrenceOption.CUSTOM};
    private static final int[] OPTION_TEXTS = {R.string.sublime_does_not_repeat, R.string.sublime_daily,
            R.string.sublime_weekly, R.string.sublime_monthly, R.string.sublime_yearly, R.string.sublime_custom};

    private SublimeOptions options;
    private SublimeListenerAdapter listener;
    private Calendar calendar;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private LinearLayout repeatPage;
    private RadioGroup repeatGroup;
    private LinearLayout customPanel;
    private Spinner frequency;
    private NumberPicker interval;
    private NumberPicker count;
    private final CheckBox[] weekDays = new CheckBox[7];

    public SublimePicker(Context context) {
        super(context);
    }

    public SublimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initializePicker(SublimeOptions options, SublimeListenerAdapter listener, Calendar calendar) {
        this.options = options != null ? options : new SublimeOptions();
        this.listener = listener;
        this.calendar = (Calendar) (calendar != null ? calendar : Calendar.getInstance()).clone();
        if (this.options.getDate() != -1) {
            this.calendar.setTimeInMillis(this.options.getDate());
        }
        removeAllViews();
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root);

        LinearLayout tabs = new LinearLayout(getContext());
        root.addView(tabs);
        // This stub uses the platform's DatePicker and TimePicker, whereas the library draws its
        // own SublimeDatePicker and SublimeTimePicker views.
        datePicker = new DatePicker(getContext());
        datePicker.updateDate(this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH),
                this.calendar.get(Calendar.DAY_OF_MONTH));
        if (this.options.getFirstDayOfWeek() != 0) {
            datePicker.setFirstDayOfWeek(this.options.getFirstDayOfWeek());
        }
        timePicker = new TimePicker(getContext());
        timePicker.setIs24HourView(this.options.is24Hour());
        timePicker.setCurrentHour(this.options.getHour() >= 0 ? this.options.getHour() : this.calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(this.options.getMinute() >= 0 ? this.options.getMinute() : this.calendar.get(Calendar.MINUTE));
        buildRepeatPage();
        addPage(root, tabs, datePicker, R.string.sublime_date, SublimeOptions.ACTIVATE_DATE_PICKER);
        addPage(root, tabs, timePicker, R.string.sublime_time, SublimeOptions.ACTIVATE_TIME_PICKER);
        addPage(root, tabs, repeatPage, R.string.sublime_repeat, SublimeOptions.ACTIVATE_RECURRENCE_PICKER);
        if (tabs.getChildCount() < 2) {
            tabs.setVisibility(GONE);
        }
        switch (this.options.getPickerToShow()) {
            case TIME_PICKER:
                showPage(timePicker);
                break;
            case REPEAT_OPTION_PICKER:
                showPage(repeatPage);
                break;
            default:
                showPage(datePicker);
                break;
        }

        LinearLayout buttons = new LinearLayout(getContext());
        root.addView(buttons);
        Button cancel = new Button(getContext());
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            if (this.listener != null) {
                this.listener.onCancelled();
            }
        });
        buttons.addView(cancel);
        Button ok = new Button(getContext());
        ok.setId(R.id.sublime_ok);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> deliverResult());
        buttons.addView(ok);
    }

    private void addPage(LinearLayout root, LinearLayout tabs, View page, int title, int option) {
        page.setVisibility(GONE);
        root.addView(page);
        if (options.isActive(option) || isShownFirst(page)) {
            Button tab = new Button(getContext());
            tab.setText(title);
            tab.setOnClickListener(v -> showPage(page));
            tabs.addView(tab);
        }
    }

    private boolean isShownFirst(View page) {
        switch (options.getPickerToShow()) {
            case TIME_PICKER:
                return page == timePicker;
            case REPEAT_OPTION_PICKER:
                return page == repeatPage;
            default:
                return page == datePicker;
        }
    }

    private void showPage(View page) {
        datePicker.setVisibility(page == datePicker ? VISIBLE : GONE);
        timePicker.setVisibility(page == timePicker ? VISIBLE : GONE);
        repeatPage.setVisibility(page == repeatPage ? VISIBLE : GONE);
    }

    private void buildRepeatPage() {
        Context context = getContext();
        repeatPage = new LinearLayout(context);
        repeatPage.setOrientation(LinearLayout.VERTICAL);
        repeatGroup = new RadioGroup(context);
        repeatPage.addView(repeatGroup);
        for (int i = 0; i < OPTIONS.length; i++) {
            RadioButton button = new RadioButton(context);
            button.setId(OPTIONS[i] == RecurrenceOption.CUSTOM ? R.id.tvCustom : View.generateViewId());
            button.setTag(OPTIONS[i]);
            button.setText(OPTION_TEXTS[i]);
            repeatGroup.addView(button);
        }

        customPanel = new LinearLayout(context);
        customPanel.setOrientation(LinearLayout.VERTICAL);
        repeatPage.addView(customPanel);
        frequency = new Spinner(context);
        frequency.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.sublime_frequencies)));
        customPanel.addView(frequency);
        interval = addNumber(customPanel, R.string.sublime_every, 1, 99);
        LinearLayout days = new LinearLayout(context);
        customPanel.addView(days);
        String[] dayNames = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            weekDays[day - 1] = new CheckBox(context);
            weekDays[day - 1].setText(dayNames[day]);
            days.addView(weekDays[day - 1]);
        }
        count = addNumber(customPanel, R.string.sublime_count, 0, 999);

        RecurrenceOption preset = options.getRecurrenceOption();
        repeatGroup.check(repeatGroup.findViewWithTag(preset) != null
                ? repeatGroup.findViewWithTag(preset).getId() : repeatGroup.getChildAt(0).getId());
        if (preset == RecurrenceOption.CUSTOM && options.getRecurrenceRule() != null
                && !options.getRecurrenceRule().isEmpty()) {
            EventRecurrence rule = new EventRecurrence();
            rule.parse(options.getRecurrenceRule());
            frequency.setSelection(Math.max(rule.freq - EventRecurrence.MINUTELY, 0));
            interval.setValue(Math.max(rule.interval, 1));
            count.setValue(rule.count);
            for (int i = 0; i < rule.bydayCount; i++) {
                weekDays[EventRecurrence.day2CalendarDay(rule.byday[i]) - 1].setChecked(true);
            }
        }
        customPanel.setVisibility(preset == RecurrenceOption.CUSTOM ? VISIBLE : GONE);
        repeatGroup.setOnCheckedChangeListener((group, checkedId) -> {
            boolean custom = checkedId == R.id.tvCustom;
            customPanel.setVisibility(custom ? VISIBLE : GONE);
            if (!custom && options.isShowPickerAfterRecurrencePicker()) {
                showPage(datePicker);
            }
        });
    }

    private NumberPicker addNumber(LinearLayout parent, int label, int min, int max) {
        TextView text = new TextView(getContext());
        text.setText(label);
        parent.addView(text);
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        parent.addView(picker);
        return picker;
    }

    private void deliverResult() {
        if (listener == null) {
            return;
        }
        Calendar day = (Calendar) calendar.clone();
        day.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        RecurrenceOption option = (RecurrenceOption) repeatGroup.findViewById(repeatGroup.getCheckedRadioButtonId()).getTag();
        String rule = null;
        if (option == RecurrenceOption.CUSTOM) {
            EventRecurrence recurrence = new EventRecurrence();
            recurrence.freq = frequency.getSelectedItemPosition() + EventRecurrence.MINUTELY;
            recurrence.interval = interval.getValue();
            recurrence.count = count.getValue();
            int[] days = new int[7];
            for (int i = 0; i < 7; i++) {
                if (weekDays[i].isChecked()) {
                    days[recurrence.bydayCount++] = EventRecurrence.calendarDay2Day(i + 1);
                }
            }
            if (recurrence.bydayCount > 0) {
                recurrence.byday = java.util.Arrays.copyOf(days, recurrence.bydayCount);
                recurrence.bydayNum = new int[recurrence.bydayCount];
            }
            rule = recurrence.toString();
        }
        listener.onDateTimeRecurrenceSet(this, new SelectedDate(day), timePicker.getCurrentHour(),
                timePicker.getCurrentMinute(), option, rule);
    }
}
