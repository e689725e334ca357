/*
 * Lets the user pick one of a contact's phone numbers. onCreate reads a ContactInfo from the
 * "contact" argument and fills PhoneNumberAdapter with its numbers in order. The adapter draws
 * each row as the number plus its label, bolding the contact's primary number and adding an
 * asterisk to its label. A tap reports only the list position to the hosting activity, which is
 * cast to NumberSelectedListener. The receiver must therefore map the index back to the same
 * contact's number list.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.contacts.ContactInfo;
import app.contacts.ReminderTools;

import com.obvero.reminder.R;

import java.util.ArrayList;


public class PhoneNumberPickerDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public interface NumberSelectedListener {
        void onNumberSelected(int index);
    }

    private Activity activity;
    private ContactInfo contact;
    private PhoneNumberAdapter adapter;

    /**
     * Holds a row's two text views so that recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView title, subtitle;
    }

    class PhoneNumberAdapter extends ArrayAdapter {

        Activity activity;

        public PhoneNumberAdapter(Activity context) {
            super(context, android.R.layout.simple_list_item_2);
            this.activity = context;
        }

        public void addNumber(String numberString) {
            super.add(numberString);
        }

        /**
         * Every add call is routed through addNumber, with the object cast to String.
         */
        @Override
        public void add(Object object) {
            addNumber((String) object);
        }

        @Override
        public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
            ViewHolder holder;
            android.view.View row;
            if (convertView == null) {
                holder = new ViewHolder();
                row = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
                holder.title = (TextView) row.findViewById(android.R.id.text1);
                holder.subtitle = (TextView) row.findViewById(android.R.id.text2);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }
            // Labels are looked up by the same position as the numbers, so the label list must run
            // parallel to the number list.
            String label = (String) contact.getPhoneLabels().get(position);

            // Example: with numbers A and B and primary number B, row 1 is bold and its label ends
            // in " *", while row 0 uses the default typeface.
            if (contact.getPrimaryNumber().equals(getItem(position))) {
                holder.title.setTypeface(Typeface.DEFAULT_BOLD);
                holder.subtitle.setText(label + " *");
            } else {
                holder.title.setTypeface(Typeface.DEFAULT);
                holder.subtitle.setText(label);
            }
            holder.title.setText((String) getItem(position));
            return row;
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.select_phone_number);
        builder.setAdapter(adapter, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((NumberSelectedListener) getActivity()).onNumberSelected(which);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        activity = getActivity();
        new ReminderTools(activity).applyTheme(activity, ReminderTools.ThemeTarget.DIALOG);
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("contact")) {
            contact = bundle.getParcelable("contact");
            // An existing adapter is reused and cleared first, so a repeated onCreate does not
            // duplicate the numbers.
            if (adapter == null) {
                adapter = new PhoneNumberAdapter(activity);
            }
            adapter.clear();
            for (String number : (ArrayList<String>) contact.getPhoneNumbers()) {
                adapter.addNumber(number);
            }
        }
    }
}
