/*
 * Shows a three-row list with the dates of the automatic and the manual backup and the backup
 * location. Tapping a row reports its position plus two to the host activity, which must implement
 * BackupRestoreDialogListener. The cancel button just closes the dialog. onCreate prepares tools
 * and preferences and sets fixTextColor, which getView reads for every row. This class extends the
 * framework DialogFragment.
 */
package com.obvero.reminder.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLDate;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLBackupV2;
import com.obvero.reminder.utilities.COLPreferences;

public class BackupRestoreDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /* Handle to Activity */
    private Activity activity;

    /* HANDLE TO UTILITIES */
    private COLTools tools;

    /* HANDLE TO PREFERENCES */
    private COLPreferences pref;

    // Define the listener of the interface type
    // listener is the activity itself
    public interface BackupRestoreDialogListener {
        void onFinishBackupRestoreDialogListener(int result);
    }

    /**
     * LifeCycle Methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity = getActivity();
        tools = new COLTools(activity);
        tools.setLanguageAndTheme(activity.getBaseContext(), activity);
        pref = new COLPreferences(activity);

        // On firmware above 11 with either light dialog theme, the row text is forced to black in
        // getView.
        int theme = pref.getThemeDialog();

        if (COLTools.getFirmwareVersion() > 11 && (theme == R.style.Theme_COLDialog_Material_Light_Green || theme == R.style.Theme_COLDialog_Material_Light)) {
            fixTextColor = true;
        }
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        COLBackupV2 backup = new COLBackupV2(activity);
        // Index 0 is the automatic backup. getBackupDate returns 0 when no backup exists and -1
        // when the SD card is not mounted, and any other value is formatted as a date; for example
        // -1 shows the not-mounted message.
        long lBackupDate = backup.getBackupDate(0);
        String sBackupDate;

        if (lBackupDate == 0)
            sBackupDate = getString(R.string.no_backup_available);
        else if (lBackupDate == -1)
            sBackupDate = getString(R.string.error_sd_card_not_mounted);
        else
            sBackupDate = COLDate.formatDateTime(activity, lBackupDate, 0);

        // The manual backup, index 1, follows the same three-way mapping as the automatic one.
        long lManualBackupDate = backup.getBackupDate(1);
        String sManualBackupDate;

        if (lManualBackupDate == 0)
            sManualBackupDate = getString(R.string.no_backup_available);
        else if (lManualBackupDate == -1)
            sManualBackupDate = getString(R.string.error_sd_card_not_mounted);
        else
            sManualBackupDate = COLDate.formatDateTime(activity, lManualBackupDate, 0);


        // getView is overridden and inflates its own layout, so the base adapter never inflates
        // from this id.
        BackupRestoreAdapter adapter = new BackupRestoreAdapter(activity, R.id.tvHeader);

        // The insertion order sets the positions that getView and onClick rely on: automatic at 0,
        // manual at 1, path at 2.
        adapter.add(sBackupDate);
        adapter.add(sManualBackupDate);

        // Selection "0", or "1" below API 21, shows the backup directory. "1" on API 21 or higher
        // shows the external SD card label and path. Any other value adds no third row, so the
        // list has only two.
        if (pref.getSDCardSelection().equals("0") || (pref.getSDCardSelection().equals("1") && Build.VERSION.SDK_INT < 21)) {
            adapter.add(backup.getBackupDirectory());
        } else if ((pref.getSDCardSelection().equals("1") && Build.VERSION.SDK_INT >= 21)) {
            adapter.add(getString(R.string.external_sdcard) + tools.getExternalSDCardPath());
        }

        // Build our Dialog
        return new AlertDialog.Builder(getActivity())
                .setAdapter(adapter, this)
                .setTitle(R.string.restore_backup)
                .setNegativeButton(R.string.cancel, this)
                .create();
    }

    public class BackupRestoreAdapter extends ArrayAdapter<String> {

        public BackupRestoreAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            // Recycled rows are reused as is; each case below resets the text size and state, so a
            // row never keeps the settings of another position.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.backup_restore_dialog_item, parent, false);
            }

            TextView tvHeader = (TextView) convertView.findViewById(R.id.tvHeader);
            TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);

            if (fixTextColor) {
                tvHeader.setTextColor(Color.BLACK);
                tvDate.setTextColor(Color.BLACK);
            }

            tvDate.setText(getItem(position));

            // Position 2 gets smaller text and is disabled. Marking it clickable makes the row
            // consume its own touch, so no item click is reported for the path row.
            switch (position) {
                    /* Backup Date Automatic */
                case 0:
                    tvHeader.setText(getString(R.string.automatic_backup_from));
                    tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    convertView.setEnabled(true);
                    convertView.setClickable(false);
                    break;
                    /* Backup Date Manual */
                case 1:
                    tvHeader.setText(getString(R.string.manual_backup_from));
                    tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    convertView.setEnabled(true);
                    convertView.setClickable(false);
                    break;
                    /* Backup Path */
                case 2:
                    tvHeader.setText(getString(R.string.backup_path));
                    tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    convertView.setEnabled(false);
                    convertView.setClickable(true);
                    break;
            }

            return convertView;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // List rows pass their position, so 0 reports 2 and 1 reports 3. The cancel button passes
        // -2, which falls to dismiss.
        if (which > -1 && which < 4) {
            BackupRestoreDialogListener activity = (BackupRestoreDialogListener) getActivity();
            activity.onFinishBackupRestoreDialogListener(which + 2);
        } else {
            dismiss();
        }
    }

    /**
     * This is read in getView and set in onCreate before any row is drawn.
     */
    private boolean fixTextColor = false;
}
