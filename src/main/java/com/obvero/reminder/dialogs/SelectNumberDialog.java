/*
 * Shows a list dialog of a contact's phone numbers and reports the tapped row's index to the
 * hosting activity. The contact comes as a Parcelable under KEY_CONTACT in the fragment arguments.
 * onCreate applies language and theme, then fills an ArrayAdapter with the contact's numbers.
 * onCreateDialog hands that adapter to an AlertDialog with this fragment as the click handler. The
 * inner adapter draws each number with the type label at the same position in the same contact,
 * and marks the default number in bold with an asterisk.
 */
package com.obvero.reminder.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLContact;
import com.obvero.reminder.helper.COLTools;

public class SelectNumberDialog extends DialogFragment implements DialogInterface.OnClickListener{

    public final static String KEY_CONTACT = "contact";

    private Activity activity;
    private NumberDialogAdapter adapterNumbers;
    private COLContact contact;

    public interface SelectNumberDialogListener {
        void onFinishSelectNumberDialogListener(int id);
    }

    public static SelectNumberDialog newInstance() {
        return new SelectNumberDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity = getActivity();

        COLTools tools = new COLTools(activity);
        // Theme and language are set before super.onCreate, ahead of any view inflation in this
        // fragment.
        tools.setLanguageAndTheme(activity.getBaseContext(), activity);

        super.onCreate(savedInstanceState);


        Bundle bundle = getArguments();
        // Without a contact argument neither contact nor the adapter is assigned here.
        if (bundle != null && bundle.containsKey(KEY_CONTACT)) {
            contact = bundle.getParcelable(KEY_CONTACT);

            // The adapter is created once and reused if onCreate runs again on the same instance.
            if (adapterNumbers == null)
                adapterNumbers = new NumberDialogAdapter(activity);

            // Clearing before refilling stops a reused adapter from listing each number twice.
            adapterNumbers.clear();
            for (String number : contact.getNumbers()) {
                adapterNumbers.add(number);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.select_phone_number);
        builder.setAdapter(adapterNumbers, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The hosting activity must implement SelectNumberDialogListener, or this cast throws
        // ClassCastException; which is the row position, so 0 means the first entry of
        // getNumbers().
        SelectNumberDialogListener listener = (SelectNumberDialogListener) getActivity();
        listener.onFinishSelectNumberDialogListener(which);

    }

    class NumberDialogViewHolder {
        TextView label;
        TextView tvContactType;
    }

    class NumberDialogAdapter extends ArrayAdapter<String> {
        Activity context;

        public NumberDialogAdapter(Activity context) {
            super(context, android.R.layout.simple_list_item_2);
            this.context = context;
        }

        @SuppressLint("SetTextI18n")
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            NumberDialogViewHolder viewHolder;
            // Inflated rows cache their two TextViews in a holder kept in the view tag, so
            // recycled rows skip findViewById.
            if (convertView == null) {
                viewHolder = new NumberDialogViewHolder();
                LayoutInflater inflater = context.getLayoutInflater();
                convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
                viewHolder.label = (TextView) convertView.findViewById(android.R.id.text1);
                viewHolder.tvContactType = (TextView) convertView.findViewById(android.R.id.text2);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (NumberDialogViewHolder) convertView.getTag();
            }

            // Types are read by the same position as numbers, so getNumbersType() must have at
            // least as many entries as getNumbers().
            String type = contact.getNumbersType().get(position);

            // The default is found by string equality with the row's number; for it, a type label
            // T is shown as "T *".
            if (contact.getNumberDefault().equals(getItem(position))) {
                viewHolder.label.setTypeface(Typeface.DEFAULT_BOLD);
                viewHolder.tvContactType.setText(type + " *");
            } else {
                // Recycled rows may still carry the bold style of the default number
                viewHolder.label.setTypeface(Typeface.DEFAULT);
                viewHolder.tvContactType.setText(type);
            }

            viewHolder.label.setText(getItem(position));

            return convertView;
        }

        /**
         * Only delegates to ArrayAdapter.add and adds no behaviour of its own.
         */
        @Override
        public void add(String object) {
            super.add(object);
        }
    }
}
