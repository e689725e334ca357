// Stand-in for SublimePicker's SublimeRecurrencePicker (the library is not served): its repeat options.
package com.appeaser.sublimepickerlibrary.recurrencepicker;

public class SublimeRecurrencePicker {

    public enum RecurrenceOption {
        DOES_NOT_REPEAT, MINUTELY, HOURLY, DAILY, WEEKLY, MONTHLY, YEARLY, CUSTOM
    }
}
