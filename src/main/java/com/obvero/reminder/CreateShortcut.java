/*
 * A shortcut picker: the user picks a reminder kind with a radio group and presses OK. The
 * activity then returns, through setResult, an intent in the legacy shortcut-creation format with
 * a name, the launcher icon, and an intent that opens ReminderActivity with a "view" extra. Cancel
 * finishes with no result set. The window draws edge to edge, and the button panel is padded by
 * the system bar insets.
 */
package com.obvero.reminder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import app.contacts.ReminderTools;

import androidx.core.graphics.Insets;

public class CreateShortcut extends AppCompatActivitySplit {

    private RadioGroup shortcutRadioGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        ReminderTools reminderTools = new ReminderTools(this);
        reminderTools.applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
        super.onCreate(savedInstanceState);
        // Edge-to-edge layout puts content behind the system bars, so the insets listener below
        // pads the button panel.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.create_shortcut);
        Button okButton = findViewById(R.id.btnOK);
        okButton.setOnClickListener(createOkListener());

        Button cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(createCancelListener());
        LinearLayout buttonPanel = findViewById(R.id.buttonPanel);
        shortcutRadioGroup = findViewById(R.id.rgShortCut);
        ViewCompat.setOnApplyWindowInsetsListener(buttonPanel, (v, insets) -> {
          Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
          // Padding equals the system bar insets on all four sides; the insets are returned
          // unconsumed so other views can still use them.
          v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
          return insets;
        });
    }

  private View.OnClickListener createOkListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Returns -1 when no button is checked, which falls to the default branch.
        int selected = shortcutRadioGroup.getCheckedRadioButtonId();
        createShortcut(selected);
      }
    };
  }

  private View.OnClickListener createCancelListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    };
  }

  private void createShortcut(int shortCutType) {
    Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);

    String shortcutName;
    // Each radio button opens ReminderActivity with its own "view" value: 0, 1, 2 or 5.
    switch (shortCutType) {
      case R.id.rbMiscReminder:
        shortcutIntent.setClassName(this, "com.obvero.reminder.ReminderActivity");
        shortcutIntent.putExtra("view", 0);
        shortcutName = getResources().getString(R.string.misc_reminder);
        break;
      case R.id.rbParkingReminder:
        shortcutIntent.setClassName(this, "com.obvero.reminder.ReminderActivity");
        shortcutIntent.putExtra("view", 1);
        shortcutName = getResources().getString(R.string.parking_reminder);
        break;
      case R.id.rbTelephoneReminder:
        shortcutIntent.setClassName(this, "com.obvero.reminder.ReminderActivity");
        shortcutIntent.putExtra("view", 2);
        shortcutName = getResources().getString(R.string.telephone_reminder);
        break;
      case R.id.rbBirthdayReminder:
        shortcutIntent.setClassName(this, "com.obvero.reminder.ReminderActivity");
        shortcutIntent.putExtra("view", 5);
        shortcutName = getResources().getString(R.string.birthday);
        break;
      default:
        // With nothing matched, the name is empty and the shortcut intent names no target class.
        shortcutName = "";
        break;
    }

    // The result carries the target intent, the name and the icon in the EXTRA_SHORTCUT_* extras
    // and is returned to the caller that started this activity.
    Intent intent = new Intent();
    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
    Parcelable iconResource =
        Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher);
    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
    setResult(RESULT_OK, intent);
    finish();
  }
}
