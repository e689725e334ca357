/*
 * Integer preference edited in a dialog whose view is built in code: a preview line of the current
 * time, a SeekBar, and a label showing the number. Moving the bar resizes the preview text to the
 * bar's value, giving a live preview of a text size. showDialog replaces the OK button's click
 * handling with onClick, which persists the bar's position and dismisses the dialog itself. The
 * range and default come from android-namespace attributes in the preference XML.
 */
package com.obvero.reminder.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvero.reminder.R;
import com.obvero.reminder.f.DateTextFormatter;
import com.obvero.reminder.m.AppSettings;

import java.util.Calendar;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
        , View.OnClickListener {

    /**
     * Namespace used to read standard android: attributes directly from the AttributeSet.
     */
    private static final String androidns = "http://schemas.android.com/apk/res/android";

    private Context context;
    AppSettings settings;
    private Calendar calendar;
    private SeekBar seekBar;
    private TextView splashText, progressText;
    private String dialogMessage, summary;
    private int progress = 0;
    private int defaultValue, maxValue;

    public SeekBarPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        calendar = Calendar.getInstance();
        settings = new AppSettings(this.context);

        // getAttributeResourceValue returns 0 when the attribute is not a resource reference,
        // which selects the literal value instead of a resolved string.
        int dialogId = attributeSet.getAttributeResourceValue(androidns, "dialogMessage", 0);
        if (dialogId == 0) {
            dialogMessage = attributeSet.getAttributeValue(androidns, "dialogMessage");
        } else {
            dialogMessage = this.context.getString(dialogId);
        }

        int summaryId = attributeSet.getAttributeResourceValue(androidns, "text", 0);
        if (summaryId == 0) {
            summary = attributeSet.getAttributeValue(androidns, "text");
        } else {
            summary = this.context.getString(summaryId);
        }

        // This assignment replaces whatever the text attribute produced above with the current
        // time, formatted by DateTextFormatter with argument 5.
        summary = DateTextFormatter.format(this.context, calendar.getTimeInMillis(), 5);

        // android:defaultValue and android:max fall back to 0 and 100 when absent.
        defaultValue = attributeSet.getAttributeIntValue(androidns, "defaultValue", 0);
        maxValue = attributeSet.getAttributeIntValue(androidns, "max", 100);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        seekBar.setMax(maxValue);
        seekBar.setProgress(progress);
    }

    @Override
    public void onClick(View v) {
        // Persisting and the change listener run only when the preference persists. The dialog is
        // dismissed either way, because showDialog replaced the default OK handling.
        if (shouldPersist()) {
            progress = seekBar.getProgress();
            persistInt(seekBar.getProgress());
            callChangeListener(seekBar.getProgress());
        }

        getDialog().dismiss();
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6, 6, 6, 6);

        splashText = new TextView(context);
        splashText.setGravity(Gravity.CENTER_HORIZONTAL);
        // The preview starts at the size settings.getTextSize(9) returns, and the label beside the
        // bar starts with the same number.
        splashText.setTextSize(settings.getTextSize(9));
        splashText.setText(DateTextFormatter.format(context, calendar.getTimeInMillis(), 1));
        splashText.setPadding(6, 30, 6, 30);
        params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layout.addView(splashText, params);

        LinearLayout progressLayout = new LinearLayout(context);
        progressLayout.setOrientation(LinearLayout.HORIZONTAL);

        // The same full-width, wrap-height params object is reused for the row that holds the bar
        // and the label.
        layout.addView(progressLayout, params);

        params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The bar and the label share the row by weight: 1 for the bar and 5 for the label.
        params.weight = 1.0f;

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        progressLayout.addView(seekBar, params);

        progressText = new TextView(context);
        progressText.setText(String.valueOf(settings.getTextSize(9)));
        progressText.setPadding(6, 6, 6, 6);
        params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.weight = 5.0f;
        progressLayout.addView(progressText, params);

        if (shouldPersist()) {
            // The stored value is reloaded each time the dialog view is built, falling back to the
            // android:defaultValue attribute.
            progress = getPersistedInt(defaultValue);
        }

        // The max is set before the progress because setProgress clamps to the current max. With
        // the default max of 100, a stored 150 under a max of 200 would otherwise become 100.
        seekBar.setMax(maxValue);
        seekBar.setProgress(progress);
        return layout;
    }

    @Override
    public void onProgressChanged(SeekBar seek, int newProgress, boolean fromTouch) {
        // TextView.setTextSize(float) treats the number as scaled pixels, so progress 24 previews
        // 24sp text. dialogMessage and the label are rebuilt with the same number.
        splashText.setTextSize(newProgress);
        dialogMessage = context.getString(R.string.snooze) + " "
                + context.getString(R.string.dialog) + " (" + newProgress + ")";
        progressText.setText(String.valueOf(newProgress));
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        // On restore, the persisted value is read with this.defaultValue from the attribute as
        // fallback, or 0 when not persisting. Otherwise the default passed in is cast to Integer.
        if (restore)
            progress = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
        else
            progress = (Integer) defaultValue;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }

    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);

        // The button exists only once super.showDialog has shown the dialog. Installing this
        // listener replaces the default handler, so OK no longer closes the dialog and onClick
        // must dismiss it.
        Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(this);
    }
}
