package app.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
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
import com.google.android.material.imageview.ShapeableImageView;

import app.contacts.ContactHelper;

public class ContactSuggestionAdapter extends androidx.cursoradapter.widget.CursorAdapter implements Filterable {

    /**
     * bindView reads NUMBER, CONTACT_ID, DISPLAY_NAME, TYPE and LABEL by name, so each of these must stay
     * in the projection.
     */
    public final static String[] CONTACT_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.LABEL,
    };

    private ContactViewHolder holder;
    private AutoCompleteTextView inputView;
    private ContentResolver resolver;
    private ContactHelper photoLoader;
    private Resources resources;
    private Context context;

    public ContactSuggestionAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        resolver = context.getContentResolver();
        photoLoader = new ContactHelper(context);
        resources = context.getResources();
        this.context = context;
    }

    // Runs the contact filter query for the typed text
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A provider from getFilterQueryProvider(), when present, replaces the whole query below, including its filter
        // and ordering.
        FilterQueryProvider filter = getFilterQueryProvider();
        if (filter != null) {
            return filter.runQuery(constraint);
        }
        // Ordering by name keeps the numbers of one contact on adjacent rows, which bindView relies on to
        // show the name and photo only once.
        String where = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
                + " = ?";
        String[] params = new String[]{"1"};
        String orderBy = ContactsContract.Contacts.DISPLAY_NAME;
        // A null constraint becomes the path text "null".
        Uri uri = Uri.withAppendedPath(
                ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                String.valueOf(constraint)
        );

        return resolver.query(uri, CONTACT_PROJECTION, where, params, orderBy);
    }

    // Binds a contact row to its views
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        holder = (ContactViewHolder) view.getTag();

        holder.numberView.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
        // The current contact ID
        int currentId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

        // The previous contact id
        int previousId = -100;
        // Peeks at the row above. At the first row moveToPrevious fails and leaves the cursor
        // before the first row, so moveToNext still restores it. The TYPE and LABEL reads below
        // depend on that restore.
        if (cursor.moveToPrevious()) {
            previousId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
        }
        cursor.moveToNext();

        // Only if it's different from current id (a new contact)
        if (previousId != currentId) {
            // Get the photo of contact
            holder.pictureView.setVisibility(View.VISIBLE);
            holder.nameView.setVisibility(View.VISIBLE);
            holder.nameView.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
            // Built from CONTACT_ID, not from the phone row's _ID.
            Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(currentId));
            Bitmap picture = photoLoader.loadContactPhoto(contactUri, true);
            holder.pictureView.setImageBitmap(picture);
        } else {
            // INVISIBLE keeps the picture's space while GONE removes the name line entirely.
            holder.pictureView.setVisibility(View.INVISIBLE);
            holder.nameView.setVisibility(View.GONE);
        }

        // Type and a label (if exists)
        StringBuilder typeText = new StringBuilder();
        typeText.append("(");
        int typeNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
        // Type 0 takes the custom label, for example "(Gym)". A null label yields "(null)".
        if (typeNumber == 0) {
            typeText.append(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)));
        } else {
            typeText.append(ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, typeNumber, ""));
        }
        typeText.append(")");

        holder.typeView.setText(typeText.toString());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = super.getView(position, convertView, parent);

        // A fresh listener is set on every getView. Returning false lets the touch continue to the
        // row's normal click handling. setInputView must be called before any row is touched.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager == null) return false;
                    inputManager.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
                }
                return false;
            }
        });
        return view;
    }

    // Inflates a new contact row
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The holder travels with the row as its tag; bindView reads it back from there, not from this
        // field.
        holder = new ContactViewHolder();

        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dropdown_select_contact, parent, false);
        holder.nameView = (TextView) layout.findViewById(R.id.tv_ContactName);
        holder.numberView = (TextView) layout.findViewById(R.id.tv_ContactNumber);
        holder.typeView = (TextView) layout.findViewById(R.id.tv_ContactNumberType);
        holder.pictureView = (ShapeableImageView) layout.findViewById(R.id.iv_ContactPicture);
        layout.setTag(holder);

        return layout;
    }

    public void setInputView(AutoCompleteTextView view) {
        inputView = view;
    }

    static class ContactViewHolder {
        TextView nameView;
        TextView typeView;
        TextView numberView;
        ShapeableImageView pictureView;
    }

}
