/*
 * Builds one of two dialogs for the history screen, chosen by the "dialog" int in the arguments.
 * Value 1 confirms deleting old reminders, value 2 picks a sort order, and any other value yields
 * an empty dialog. Both act on the fragment found under the tag "HistoryFragment" in the parent
 * fragment manager. That fragment is looked up when the dialog is built and is reloaded with
 * reloadWithType(50) after each change. Preferences supply the clean-up age and the current sort.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.backup.ui.HistoryFragment;
import app.common.ReminderPreferences;
import app.reminder.database.ReminderDatabase;

import com.obvero.reminder.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class HistoryOptionsDialog extends DialogFragment {

    private AppCompatActivity activity;

    HistoryFragment historyFragment;

    /**
     * Maps the stored sort preference to the checked row of the choice list. Values 0 to 3 pass
     * through unchanged; any other value gives -1, which leaves no row checked.
     */
    private int getSortIndex(){
        int sort = new ReminderPreferences(activity).getHistorySort();
        switch(sort){
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
                default:
                    return -1;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        int dialog = args.getInt("dialog");
        activity = (AppCompatActivity) getActivity();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        final ReminderPreferences prefs = new ReminderPreferences(activity);
        historyFragment = (HistoryFragment) getParentFragmentManager().findFragmentByTag("HistoryFragment");
        switch (dialog){
            case 1:
                // The clean-up day count is put into the summary text, so the message shows the
                // same age that the delete below uses.
                String message = getString(R.string.summary_clean_up,prefs.getCleanUpDays());
                builder.setTitle(R.string.delete);
                builder.setMessage(message);
                builder.setIcon(android.R.drawable.ic_menu_delete);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ReminderDatabase database = new ReminderDatabase(activity);
                        // The delete uses the day count read at click time and reports how many
                        // rows were removed; for example, 7 deletions show "7 " followed by the
                        // deleted-reminders text.
                        int deleted = database.deleteOldReminders(prefs.getCleanUpDays());
                        String text = deleted + " " + getResources().getString(R.string.reminder_deleted);
                        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                        historyFragment.reloadWithType(50);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            case 2:
                // The row order must match the cases below. Rows 0 and 1 sort by rtime and rows 2
                // and 3 by rtext; the descending row of each pair passes true.
                CharSequence[] arrayChoice = {getString(R.string.date_descend), getString(R.string.date_ascend), getString(R.string.text_descend), getString(R.string.text_ascend)};
                int historySort = getSortIndex();
                builder.setTitle(R.string.sort_by);
                builder.setSingleChoiceItems(arrayChoice, historySort, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case 0:
                                historyFragment.onSettingChanged("rtime", true);
                                break;
                            case 1:
                                historyFragment.onSettingChanged("rtime", false);
                                break;
                            case 2:
                                historyFragment.onSettingChanged("rtext", true);
                                break;
                            case 3:
                                historyFragment.onSettingChanged("rtext", false);
                                break;
                        }
                        // The reload and dismiss run on any tap, so picking the row that is
                        // already checked still reloads the list.
                        historyFragment.reloadWithType(50);
                        dialog.dismiss();
                    }
                });
                return builder.create();
            default:
                return builder.create();

        }
    }


}
