/*
 * Builds one of two dialogs for the history screen, picked by the int argument "dialog".
 * D_CLEAN_UP confirms permanent deletion of reminders older than the configured number of days.
 * D_SORT offers four sort orders. Both act on the HistoryFragment found by tag and restart its
 * loader so the list refreshes. Any other value yields an empty dialog.
 */
package com.obvero.reminder.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.obvero.reminder.MainActivity;
import com.obvero.reminder.R;
import com.obvero.reminder.db.COLDatabase;
import com.obvero.reminder.fragments.HistoryFragment;
import com.obvero.reminder.utilities.COLPreferences;

public class HistoryDialog extends DialogFragment {
    /**
     * Values the caller must put under the "dialog" argument.
     */
    public static final int D_CLEAN_UP = 1;
    public static final int D_SORT = 2;
    /**
     * The sort constants equal the positions in the choice list and the stored sort preference
     * values 0 to 3.
     */
    private static final int DE_SORT_BY_DATE_DESCEND = 0;
    private static final int DE_SORT_BY_DATE_ASCEND = 1;
    private static final int DE_SORT_BY_TEXT_DESCEND = 2;
    private static final int DE_SORT_BY_TEXT_ASCEND = 3;
    /**
     * Looked up on each creation and used from the click handlers, so the history fragment must be
     * attached under that tag when a button is pressed.
     */
    HistoryFragment hf;
    private AppCompatActivity activity;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set; a missing "dialog" key reads as 0, which falls to the default
        // branch.
        int dialog = getArguments().getInt("dialog");
        activity = (AppCompatActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final COLPreferences pref = new COLPreferences(activity);
        hf = (HistoryFragment) getFragmentManager().findFragmentByTag("HistoryFragment");
        AlertDialog dialog_final;

        switch (dialog) {
            case D_CLEAN_UP:
                // The day count from preferences is formatted into the summary string.
                String message = getString(R.string.summary_clean_up, pref.getHistoryCleanUpDays());
                builder.setTitle(R.string.delete);
                builder.setMessage(message);
                builder.setIcon(android.R.drawable.ic_menu_delete);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        COLDatabase db = new COLDatabase(activity);
                        // The day count is read again at click time, and the returned number of
                        // deleted rows feeds the toast, for example "3 " followed by the
                        // deleted-reminders text.
                        int nrOfReminders = db.deleteRemindersPermanentPerDays(pref.getHistoryCleanUpDays());
                        String message = String.valueOf(nrOfReminders) + " " + getResources().getString(R.string.reminder_deleted);
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        // Restarts loader id 0 so the history list reloads after deletion.
                        hf.restartLoader(0);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        di.cancel();
                    }
                });
                dialog_final = builder.create();
                break;
            case D_SORT:
                // Order must match the DE_SORT constants, because the click handler switches on
                // the chosen index.
                CharSequence[] items = {getString(R.string.date_descend), getString(R.string.date_ascend), getString(R.string.text_descend), getString(R.string.text_ascend)};
                int selected = getSort();

                builder.setTitle(R.string.sort_by);
                builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        // Each choice maps to a column and a descending flag. Index 3, for
                        // example, sorts by "rtext" ascending.
                        switch (which) {
                            case DE_SORT_BY_DATE_DESCEND:
                                //Date descending
                                hf.setHistorySort("rtime", true);
                                break;
                            case DE_SORT_BY_DATE_ASCEND:
                                //Date ascending
                                hf.setHistorySort("rtime", false);
                                break;
                            case DE_SORT_BY_TEXT_DESCEND:
                                //Text descending
                                hf.setHistorySort("rtext", true);
                                break;
                            case DE_SORT_BY_TEXT_ASCEND:
                                //Text ascending
                                hf.setHistorySort("rtext", false);
                                break;
                        }
                        // Reloads the history with the new order and closes the dialog
                        // immediately, with no OK step.
                        hf.restartLoader(MainActivity.LOADER_HISTORY);
                        di.dismiss();
                    }
                });
                dialog_final = builder.create();
                break;
            // An unknown dialog type still returns a valid, empty AlertDialog.
            default:
                dialog_final = builder.create();
        }
        return dialog_final;
    }

    /**
     * Maps the stored sort preference onto a list index. For example, stored 2 preselects "text
     * descending", and any value outside 0 to 3 gives -1, so no item is checked.
     */
    private int getSort() {
        COLPreferences pref = new COLPreferences(activity);
        int sort_pref = pref.getHistorySort();
        int selected;

        switch (sort_pref) {
            case 0:
                selected = DE_SORT_BY_DATE_DESCEND;
                break;
            case 1:
                selected = DE_SORT_BY_DATE_ASCEND;
                break;
            case 2:
                selected = DE_SORT_BY_TEXT_DESCEND;
                break;
            case 3:
                selected = DE_SORT_BY_TEXT_ASCEND;
                break;
            default:
                selected = -1;
                break;
        }
        return selected;
    }
}
