package com.obvero.reminder.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLContactHelper;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Adapter for phone-number rows in an AutoCompleteTextView dropdown. Consecutive rows of the same
 * contact show the name and picture only on the first of them.
 */
public class DropDownContactsAdapter extends CursorAdapter implements Filterable {

    private final COLContactHelper contactHelper; // Helper to obtain ContactPictures
    private Resources res; // Resources of the context
    private DropDownContactsViewHolder viewHolder;
    private ContentResolver contentResolver;
    private AutoCompleteTextView actvContacts; // The parent AutoCompleteTextView
    /**
     * CursorAdapter needs an "_id" column, which Phone._ID supplies. bindView reads the other
     * columns by name, so their order does not matter.
     */
    public static final String[] CONTACT_PROJECTION = { // The Projection of the CursorAdapter
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.LABEL
    };

    /**
     * Standard Constructor
     * @param context   The Context of the Application
     * @param c         The Cursor of the CursorAdapter
     * @param flags     Flags for the CursorAdapter
     */
    public DropDownContactsAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        contentResolver = context.getContentResolver();
        this.contactHelper = new COLContactHelper(context);
        this.res = context.getResources();
    }

    /**
     * Sets the parent AutoCompleteTextView. Used to close the Keyboard when the List View is touched
     * @param parentView The parent View to hide the Keyboard
     */
    public void setAutoCompleteTextView(AutoCompleteTextView parentView) {
        // Call this before the dropdown is touched, because the touch listener in getView
        // dereferences actvContacts.
        this.actvContacts = parentView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The shared field is only scratch space; each row keeps its own holder through setTag.
        viewHolder = new DropDownContactsViewHolder();
        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout itemLayout = (RelativeLayout) inflater.inflate(R.layout.dropdown_select_contact, parent, false);

        viewHolder.tv_ContactName = (TextView) itemLayout.findViewById(R.id.tv_ContactName);
        viewHolder.tv_ContactNumber = (TextView) itemLayout.findViewById(R.id.tv_ContactNumber);
        viewHolder.tv_ContactNumberType = (TextView) itemLayout.findViewById(R.id.tv_ContactNumberType);
        viewHolder.iv_ContactPicture = (CircleImageView) itemLayout.findViewById(R.id.iv_ContactPicture);

        itemLayout.setTag(viewHolder);
        return itemLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // A recycled view gets a new listener each time, which replaces the previous one.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //Hide the Keyboard
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(actvContacts.getWindowToken(), 0);
                }

                // Returning false lets the list still handle the touch, so selecting an item keeps
                // working.
                return false;
            }
        });
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        viewHolder = (DropDownContactsViewHolder) view.getTag();

        viewHolder.tv_ContactNumber.setText( // Set the ContactNumber
                cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));

        int currentContactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

        int previousId;
        // On the first row moveToPrevious returns false and leaves the cursor before the first
        // row, so moveToNext below still lands back on the current row. Nothing between here and
        // moveToNext may exit early, or the cursor position stays wrong for the rest of bindView.
        if(cursor.moveToPrevious()) {
            previousId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
        } else {
            // This assumes no contact has the ID -100, so the first row always shows the name and
            // picture.
            previousId = -100;
        }
        cursor.moveToNext(); // Move back to the original Position

        // Grouping relies on the cursor returning all numbers of a contact on adjacent rows.
        if (previousId == currentContactId) { // Check if the current ContactName is the same as on the previous Row
            // INVISIBLE keeps the picture's space so numbers stay aligned, while GONE removes the
            // name line.
            viewHolder.iv_ContactPicture.setVisibility(View.INVISIBLE);
            viewHolder.tv_ContactName.setVisibility(View.GONE);
        } else {
            viewHolder.iv_ContactPicture.setVisibility(View.VISIBLE);
            viewHolder.tv_ContactName.setVisibility(View.VISIBLE);

            viewHolder.tv_ContactName.setText( // Set the ContactName
                    cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));

            //Set the ContactPicture
            Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(currentContactId));
            Bitmap contactPicture = contactHelper.getContactPhoto(contactUri, true);
            viewHolder.iv_ContactPicture.setImageBitmap(contactPicture);
        }

        // Create the String of the Type of the PhoneNumber
        StringBuilder sbPhoneNumberType = new StringBuilder();
        // The result looks like "(Mobile)" for a standard type or "(Cabin)" for a custom label.
        sbPhoneNumberType.append("(");

        int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

        // Check if the Type is a Custom type
        if (type == 0) {
            sbPhoneNumberType.append( // Set the Custom Type Label
                    cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)));
        } else {
            // Set the standard Type Label
            sbPhoneNumberType.append(ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, type, ""));
        }

        sbPhoneNumberType.append(")"); // Close the bracket
        viewHolder.tv_ContactNumberType.setText(sbPhoneNumberType.toString()); // Display the Type

    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        FilterQueryProvider filter = getFilterQueryProvider();
        Cursor cur;
        // A provider set with setFilterQueryProvider takes precedence over the built-in query.
        if(filter != null) {
            cur = filter.runQuery(constraint);
        } else {
            String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = ?";
            String[] selectionArgs =  new String[]{"1"};
            String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
            // The constraint becomes a path segment of the phone filter URI, which matches on name
            // or number.
            Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, String.valueOf(constraint));
            cur = contentResolver.query(uri, CONTACT_PROJECTION, selection, selectionArgs, sortOrder);
        }
        return cur;
    }

    static class DropDownContactsViewHolder {
        TextView tv_ContactName; // TextView for the Contact Name
        TextView tv_ContactNumber; // TextView for the Contact Number
        TextView tv_ContactNumberType; // TextView for the Contact Number Type
        CircleImageView iv_ContactPicture; // ImageView for the Contact Picture
    }
}
