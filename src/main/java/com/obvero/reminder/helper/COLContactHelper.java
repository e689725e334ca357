/*
 * Queries the Android contacts provider to build COLContact objects from a contact id, a raw
 * contact id, a display name or a phone number, and loads their photos. Each lookup that finds a
 * contact ends in getContact(Uri). That method reads the contact row, fills the phone numbers via
 * getNumber, then loads a small photo, a high-resolution photo and a copy sized for a notification
 * icon. A placeholder bitmap built once in the constructor stands in when a photo or contact row
 * is missing.
 */
package com.obvero.reminder.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.obvero.reminder.utilities.COLLog;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.io.IOException;
import java.io.InputStream;

public class COLContactHelper {

    private final String TAG = "COLContactHelper";
    private Context context;
    private Bitmap contactPlaceHolder;
    private COLLog log;
    private COLTools tools;
    /**
     * Filter codes for getContact(String, int): 0 matches by display name and 1 by phone number.
     */
    public static final int TYPE_NAME = 0;
    public static final int TYPE_NUMBER = 1;

    public COLContactHelper(Context context) {
        this.context = context;
        this.log = new COLLog(context);
        this.tools = new COLTools(context);

        // Drawn once from the account-box icon at size 96. getContact(Uri) and getContactPhoto
        // reuse it for every missing photo or unmatched contact.
        this.contactPlaceHolder = COLGraphics.drawableToBitmap(this.tools.getIcon(CommunityMaterial.Icon.cmd_account_box, 96, true));
    }

    /**
     * Returns the contact id that the raw contact belongs to, or -1 if the query returns null or
     * no row. For example, raw id 42 queries RawContacts/42 and reads its CONTACT_ID.
     */
    public long getContactIdFromRawContactId(long rawContactId) {

        long result = -1;

        final Uri RAW_CONTACT_ID_TO_CONTACT_ID_URI = ContactsContract.RawContacts.CONTENT_URI;

        // Setup the columns to retrieve.
        final String[] PROJECTION = {
                ContactsContract.RawContacts.CONTACT_ID};

        // Query the raw contact URI for a specific ID to get the corresponding contact ID.
        Uri uri = ContentUris.withAppendedId(RAW_CONTACT_ID_TO_CONTACT_ID_URI, rawContactId);
        Cursor cursor = this.context.getContentResolver().query(uri, PROJECTION, null, null,
                null);
        if (cursor != null && cursor.moveToNext()) {
            // Return the contact ID for the current row in the cursor, returned for
            // the raw contact ID.
            result = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));

            cursor.close();
        }
        else {
            Log.e(TAG, "Error getting contact Id from raw contact id " + rawContactId);
            return -1;
        }

        return result;
    }

    /**
     * Loads the contact by contact id, then reads the birthday from the given raw contact, because
     * getBirthday filters on RAW_CONTACT_ID. If no birthday event is stored, an empty string is
     * passed to setBirthday.
     */
    public COLContact getContactWithBirthday(long contactId, long rawContactId) {
        COLContact contact = getContact(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
        contact.setBirthday(this.context, getBirthday(rawContactId));
        contact.setBirthdayContactRawId(rawContactId);
        return contact;
    }

    public COLContact getContact(long contactId) {
        return getContact(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
    }

    /**
     * Uses the first row only. If the Uri matches nothing, the contact keeps its default empty
     * fields and gets just the placeholder image.
     */
    public COLContact getContact(Uri uri) {

        COLContact contact = new COLContact();
        String selection = null;
        String[] selectionArgs = null;
        String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER};

        ContentResolver cr = this.context.getContentResolver();
        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

            // The photo loads below read contact.getLookupUri(), so the lookup Uri has to be set
            // before them.
            contact.setLookupUri(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey));
            contact.setContactUri(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
            contact.setName(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));

            String hasNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            // The provider returns HAS_PHONE_NUMBER as the string "1" when numbers exist, and only
            // then is the phone table queried.
            if (hasNumber.equals("1")) {

                contact = getNumber(contact, id);
            }

            contact.setImage(getContactPhoto(contact.getLookupUri(), false));

            // The high-resolution photo, or the placeholder when there is none, is the source that
            // getImageLargeIcon scales.
            Bitmap imageHighRes = getContactPhoto(contact.getLookupUri(), true);
            contact.setImageHighRes(imageHighRes);
            contact.setImageLargeIcon(getImageLargeIcon(imageHighRes));

            cursor.close();
        }
        else {
            contact.setImage(this.contactPlaceHolder);
        }

        return contact;
    }

    /**
     * Scales to the platform notification large-icon width and height without filtering. The
     * aspect ratio is not kept, so a non-square image is stretched to fit.
     */
    public Bitmap getImageLargeIcon(Bitmap image) {
        Resources res = context.getResources();
        return Bitmap.createScaledBitmap(image, res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height), false);
    }

    /**
     * Returns START_DATE of the first birthday event row for the raw contact, in whatever text
     * form the provider stores it, or "" when there is none. The raw id and MIME type are bound as
     * arguments, while the birthday type constant is written into the SQL.
     */
    protected String getBirthday(long rawContactId) {
        String result = "";

        String[] projection = new String[]{ContactsContract.CommonDataKinds.Event.START_DATE,};
        String selection = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE
                + " = ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = "
                + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
        String[] selectionArgs = new String[]{String.valueOf(rawContactId),
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};

        Cursor cursor = this.context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection,
                selectionArgs, null);

        // If the cursor returned is valid, get the birthday of the first row
        if (cursor != null && cursor.moveToNext()) {
            this.log.i(TAG, "Birthday in getBirthday " + cursor.getString(cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE)));
            result = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));

            cursor.close();
        }

        return result;
    }

    /**
     * Adds every phone row of the contact in cursor order, one number and one type label per row.
     * Type 0 (custom) uses the stored LABEL text, and other types use the localized standard
     * label, e.g. type 2 gives the mobile label. When several rows are flagged IS_PRIMARY = 1, the
     * last one read becomes the default number.
     */
    private COLContact getNumber(COLContact contact, long contact_id) {
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY};

        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contact_id;
        String[] selectionArgs = null;

        // query phone nummbers and numbertype via data table
        Cursor cursor = this.context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

        // If the cursor returned is valid, get the phone number
        if (cursor != null) {

            while (cursor.moveToNext()) {
                contact.addNumber(cursor.getString(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                int type = cursor.getInt(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                contact.addNumberType(type == 0 ? cursor.getString(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)) : ContactsContract.CommonDataKinds.Phone
                        .getTypeLabel(this.context.getResources(), type, "").toString());

                if (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY)) == 1) {
                    contact.setNumberDefault(cursor.getString(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                }

            }

            cursor.close();
        }

        return contact;
    }

    /**
     * Takes the first match from the name filter Uri. An empty name or no match returns a contact
     * whose only data is the account icon at size 24, not the 96-size placeholder.
     */
    public COLContact getContactViaContactName(String name) {
        COLContact contact = new COLContact();
        if (TextUtils.isEmpty(name)) {
            contact.setImage(COLGraphics.drawableToBitmap(this.tools.getIcon(
                    CommunityMaterial.Icon.cmd_account, 24, true)));
        }
        else {
            Uri uri;
            String[] projection;
            String selection = null;
            String[] selectionArgs = null;
            Cursor cursor;
            long id;

            uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                    Uri.encode(name));

            projection = new String[]{ContactsContract.Contacts._ID};

            cursor = this.context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                cursor.moveToFirst();
                id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                contact = getContact(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
                cursor.close();
            }
            else {
                contact.setImage(COLGraphics.drawableToBitmap(this.tools.getIcon(
                        CommunityMaterial.Icon.cmd_account, 24, true)));
            }
        }
        return contact;
    }

    /**
     * Dispatches on TYPE_NAME or TYPE_NUMBER. Any other filterType returns an empty contact with
     * no image set.
     */
    public COLContact getContact(String value, int filterType) {
        COLContact contact = new COLContact();

        switch (filterType) {
            case TYPE_NAME:
                contact = getContactViaContactName(value);
                break;
            case TYPE_NUMBER:
                // The first PhoneLookup row wins, and its _ID is used as the contact id for the
                // Contacts Uri.
                Cursor cursor = getContactPhoneLookupCursor(value);

                if (cursor != null && cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    contact = getContact(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                            cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID))));
                    cursor.close();
                }
                else {
                    contact.setImage(COLGraphics.drawableToBitmap(this.tools.getIcon(
                            CommunityMaterial.Icon.cmd_account, 24, true)));
                }

                break;
            default:
                break;
        }

        return contact;
    }

    /**
     * Returns null, not an empty contact, when nothing matches. Spaces are removed from the number
     * first, e.g. "012 34" becomes "01234". With one match it is used directly; with several, the
     * first row whose display name equals name exactly wins.
     */
    public COLContact getContact(String name, String number) {

        COLContact contact = null;
        long id;

        Cursor cursor = getContactPhoneLookupCursor(number.replace(" ", ""));

        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                contact = getContact(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
            }
            else {

                // The cursor is still before its first row, because only getCount ran on this
                // path, so moveToNext visits every row starting with the first.
                while (cursor.moveToNext()) {
                    String nameRaw = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                    if (nameRaw.equals(name)) {
                        id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        contact = getContact(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
                        break;
                    }
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return contact;
    }

    /**
     * Returns the open cursor, or null from the resolver. Closing it is the caller's job.
     */
    private Cursor getContactPhoneLookupCursor(String number) {
        Uri numberLookupUri;
        String[] projection;
        String selection = null;
        String[] selectionArgs = null;

        projection = new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.NUMBER};

        numberLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));

        return this.context.getContentResolver().query(numberLookupUri, projection, selection, selectionArgs,
                null);
    }

    /**
     * Opens the provider photo stream for a contact or lookup Uri and asks for the large photo
     * when preferHighRes is true. Provider exceptions are logged and treated as having no photo. A
     * missing stream or an image that fails to decode returns the shared placeholder.
     */
    public Bitmap getContactPhoto(Uri contactUri, boolean preferHighRes) {
        InputStream is = null;

        try {
            // open contactphoto via a stream by the Helperclass or set to null
            is = ContactsContract.Contacts.openContactPhotoInputStream(this.context.getContentResolver(), contactUri, preferHighRes);
        }
        catch (NullPointerException e) {
            this.log.e(TAG, "NullPointerException from openContactPhotoInputStream!");
            this.log.e(TAG, "ContactUri: " + contactUri);
            this.log.e(TAG, "PreferHighRes: " + preferHighRes);
        }
        catch (IllegalArgumentException e) {
            this.log.e(TAG, "Wrong Uri: " + contactUri);
        }
        catch (SecurityException e) {
            this.log.e(TAG, "No Permission!");
        }
        catch (IllegalStateException e) {
            this.log.e(TAG, "Unknown URL: " + contactUri);
        }

        Bitmap image;

        // Extract bitmap via stream
        if (is != null) {
            image = BitmapFactory.decodeStream(is);
            try {
                is.close();
            } catch (IOException e) {
                this.log.e(TAG, "Could not close the photo stream", e);
            }
            if (image != null) {
                return image;
            }
        }

        // return placeholder
        return this.contactPlaceHolder;
    }

    public Bitmap getContactPhotoWithLookupKey(String lookupKey) {
        return getContactPhoto(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey), true);
    }

    public Uri getLookUpUri(String lookupKey) {
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
    }

    /**
     * Resolves a lookup Uri to the current contact Uri. Both a failed lookup and a rejected Uri
     * become Uri.EMPTY, so callers compare against that instead of null.
     */
    public Uri lookupContact(ContentResolver resolver, Uri uri) {
        Uri lookedUpUri;

        try {
            lookedUpUri = ContactsContract.Contacts.lookupContact(resolver, uri);
            if (lookedUpUri == null) {
                lookedUpUri = Uri.EMPTY;
            }
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException in lookupContact. Uri: " + uri);
            lookedUpUri = Uri.EMPTY;
        }

        return lookedUpUri;
    }

}
