/*
 * Looks up contacts in the Android contacts provider and turns them into ContactInfo objects.
 * Lookups by name, phone number, vCard or birthday data all end in getContactFromUri, which reads
 * the contact row and then adds phone numbers and three photo variants. A fallback icon is built
 * once in the constructor and stands in whenever no contact or photo is found. Each cursor is
 * closed in the method that opens it, except those from queryPhoneLookup, which its callers close.
 */
package app.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import logging.Logger;

public class ContactHelper {

    private final String logTag = "COLContactHelper";

    private Context context;
    private ReminderTools reminderTools;
    /**
     * Fallback bitmap made from the account-circle icon; it is used when a lookup finds no contact
     * or no photo.
     */
    private Bitmap defaultPhoto;

    public ContactHelper(Context context) {
        this(context, 96);
    }

    public ContactHelper(Context context, int size) {
        this.context = context;
        reminderTools = new ReminderTools(context);
        loadDefaultPhoto(size);
    }

    private void loadDefaultPhoto(int size) {
        defaultPhoto = ImageUtils.toBitmap(reminderTools.createIconWithColor(CommunityMaterial.Icon.cmd_account_circle, size,true));
    }

    /**
     * Encodes the number into the PhoneLookup filter URI so that characters such as + or spaces
     * stay within one path segment. The cursor may be null.
     */
    private Cursor queryPhoneLookup(String lookupKey) {
        String[] projection = new String[] {
                PhoneLookup._ID,
                PhoneLookup.DISPLAY_NAME,
                PhoneLookup.NUMBER };
        Uri request = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(lookupKey));
        return context.getContentResolver().query(request, projection, null, null, null);
    }

    /**
     * Appends one number and one label per phone row, so index i of the two lists describes the
     * same phone. Type 0 is the custom type, whose text is in the LABEL column; other types get
     * the localized type name. When several rows are flagged primary, the last one read wins. A
     * null cursor leaves info unchanged, and the same object is returned.
     */
    private ContactInfo addPhoneNumbers(ContactInfo info, long id) {
        String[] projection = new String[
                ]{Phone.NUMBER,
                Phone.TYPE,
                Phone.LABEL,
                Phone.IS_PRIMARY};
        Cursor phones = context.getContentResolver().query(Phone.CONTENT_URI,projection,Phone.CONTACT_ID + "=" + id, null, null);
        if(phones == null) return info;
        while (phones.moveToNext()) {
            info.addPhoneNumber(phones.getString(phones.getColumnIndex(Phone.NUMBER)));
            int phoneType = phones.getInt(phones.getColumnIndex(Phone.TYPE));
            String label = "";
            if(phoneType == 0) {
                label = phones.getString(phones.getColumnIndex(Phone.LABEL));
            } else {
                label = String.valueOf(Phone.getTypeLabel(context.getResources(), phoneType, ""));
            }
            info.addPhoneLabel(label);
            if(phones.getInt(phones.getColumnIndex(Phone.IS_PRIMARY)) == 1) {
                info.setPrimaryNumber(phones.getString(phones.getColumnIndex(Phone.NUMBER)));
            }
        }
        phones.close();
        return info;
    }

    /**
     * Matches the argument against the raw contact id of birthday event rows. Returns the DATA
     * text of the first match, or an empty string when there is no match or no cursor.
     */
    protected String getBirthday(long contactId) {
        // Query the birthday event of the raw contact
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Event.DATA};
        String[] selectionArgs = new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};

        Cursor birthdayCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                projection,
                ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " +
                        ContactsContract.CommonDataKinds.Event.TYPE + " = " + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY,
                selectionArgs, null);
        if (birthdayCursor != null && birthdayCursor.moveToNext())
        {
            Logger.debug(logTag, "Birthday in getBirthday " + birthdayCursor.getString(birthdayCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.DATA)));
            String bDate = birthdayCursor.getString(birthdayCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.DATA));
            birthdayCursor.close();
            return bDate;
        }
        if (birthdayCursor != null) birthdayCursor.close();
        return "";
    }

    /**
     * Reads the id, lookup key, name and phone flag, then stores a lookup URI built from the key
     * and a contact URI rebuilt from the id. Numbers are added only when the flag is the string 1.
     * The thumbnail, the high-resolution photo and a notification-sized copy of it are loaded
     * through the lookup URI. When no row is found, the result carries only the default photo.
     */
    public ContactInfo getContactFromUri(Uri contactUri) {
        ContactInfo mContact = new ContactInfo();

        String[] projection = new String[]{
                Contacts._ID,
                Contacts.LOOKUP_KEY,
                Contacts.DISPLAY_NAME,
                Contacts.HAS_PHONE_NUMBER
        };
        Cursor c = context.getContentResolver().query(contactUri,projection, null,null,null);
        if(c != null && c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex(Contacts._ID));
            String key = c.getString(c.getColumnIndex(Contacts.LOOKUP_KEY));
            Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, key);
            mContact.setLookupUri(lookupUri);
            mContact.setContactUri(ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
            String name;
            name = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
            mContact.setName(name);
            Logger.debug(logTag, "Contact name found " + mContact.getName());
            String hasPhone = c.getString(c.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
            if(hasPhone.equals("1")) {
                Logger.debug(logTag,"Phone number exists getting phone number now");
                mContact = addPhoneNumbers(mContact, id);
            }

            mContact.setPhoto(loadContactPhoto(mContact.getLookupUri(),false));
            Bitmap highRes = loadContactPhoto(mContact.getLookupUri(), true);
            mContact.setHighResPhoto(highRes);
            mContact.setScaledPhoto(scalePhoto(highRes));
            c.close();
        } else {
            mContact.setPhoto(defaultPhoto);
            if(c != null) c.close();
        }
        return mContact;
    }

    /**
     * Strategy 0 looks up by display name and 1 by the first PhoneLookup match for a number; any
     * other value returns an empty ContactInfo with no photo.
     */
    public ContactInfo getContact(String contact, int strategy) {
        ContactInfo mContact = new ContactInfo();
        if(strategy == 0) { // Get contact by name
            mContact = getContactByName(contact);
        } else if(strategy == 1) { // Find contact by telephone number
            Cursor c = queryPhoneLookup(contact);
            if(c != null && c.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, c.getLong(c.getColumnIndex(PhoneLookup._ID)));
                mContact = getContactFromUri(uri);
                c.close();
            } else {
                mContact.setPhoto(defaultPhoto);
                if(c != null) c.close();
            }
        }
        return mContact;
    }

    /**
     * Removes spaces from the number before the lookup. A single match is returned whatever its
     * name; among several matches, the first whose display name equals query exactly wins. Returns
     * null when nothing matches.
     */
    public ContactInfo findContactByName(String query, String number) {
        Cursor c = queryPhoneLookup(number.replace(" ",""));
        if(c != null && c.getCount() != 0) {
            if(c.getCount() == 1 && c.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, c.getLong(c.getColumnIndex(PhoneLookup._ID)));
                c.close();
                return getContactFromUri(uri);
            } else {
                // With more than one row, the && skipped moveToFirst, so the cursor still sits
                // before the first row and moveToNext starts there.
                while(c.moveToNext()) {
                    if(c.getString(c.getColumnIndex(PhoneLookup.DISPLAY_NAME)).equals(query)) {
                        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, c.getLong(c.getColumnIndex(PhoneLookup._ID)));
                        c.close();
                        return getContactFromUri(uri);
                    }
                }
            }
        }
        if(c != null) c.close();
        return null;
    }

    /**
     * Parses the first vCard in the stream and looks the contact up by its formatted name. A card
     * without a formatted name gives an empty name, which getContactByName answers with a
     * default-photo ContactInfo. A missing resolver, stream or card, a null name value, or an I/O
     * error gives a new empty ContactInfo.
     */
    public ContactInfo getContactFromVCard(Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        if(resolver == null) {
            Logger.error(logTag, "getContactFromVCard() Can't get Content Resolver!");
            return new ContactInfo();
        }
        String contactName = null;
        InputStream s = null;
        try {
            s = resolver.openInputStream(uri);
            if(s == null) {
                Logger.error(logTag, "InputStream is null! Can't get vCard!");
                return new ContactInfo();
            }
            Reader r = new InputStreamReader(s);
            VCard v = Ezvcard.parse(r).first();
            if(v == null) {
                Logger.error(logTag, "No vCard found in stream!");
                return new ContactInfo();
            }
            if(v.getFormattedName() == null) contactName = "";
            else contactName = v.getFormattedName().getValue();
            if(contactName == null) {
                Logger.error(logTag, "No Name found in vCard!");
                return new ContactInfo();
            } else Logger.info(logTag,"Contact Name is: " + contactName);
            return getContact(contactName, 0);
        } catch (FileNotFoundException e) {
            Logger.exception(logTag,"getContactFromVCard() File not found " + uri,e);
            return new ContactInfo();
        } catch (IOException e) {
            Logger.exception(logTag,"getContactFromVCard() IO Exception " + uri,e);
            return new ContactInfo();
        } finally {
            if(s != null) closeQuietly(s);
        }
    }

    /**
     * Logs the four runtime exceptions that opening the photo stream may raise, such as for a bad
     * URI or missing permission, instead of passing them on. A missing stream or an image that
     * cannot be decoded gives defaultPhoto.
     */
    public Bitmap loadContactPhoto(Uri contactUri, boolean highRes) {
        InputStream photoStream = null;
        try {
            photoStream = Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, highRes);
        } catch(NullPointerException e) {
            Logger.error(logTag, "NullPointerException from openContactPhotoInputStream!");
            Logger.error(logTag, "ContactUri: " + contactUri);
            Logger.error(logTag, "PreferHighRes: " + highRes);
        } catch(IllegalArgumentException e) {
            Logger.error(logTag, "Wrong Uri: " + contactUri);
        } catch (SecurityException e) {
            Logger.error(logTag, "No Permission!");
        } catch (IllegalStateException e) {
            Logger.error(logTag, "Unknown URL: " + contactUri);
        }
        if(photoStream != null) {
            Bitmap photo = BitmapFactory.decodeStream(photoStream);
            closeQuietly(photoStream);
            if(photo != null) return photo;
        }
        return defaultPhoto;
    }

    /**
     * Logs a failed close instead of throwing, so callers need no extra try around it.
     */
    private void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            Logger.exception(logTag, "Could not close stream", e);
        }
    }

    public Bitmap getDefaultPhoto() {
        return defaultPhoto;
    }

    /**
     * Takes the first contact whose display name equals name exactly and builds it through
     * getContactFromUri. An empty or null name, or no match, gives an empty ContactInfo with the
     * default photo.
     */
    public ContactInfo getContactByName(String name) {
        ContactInfo mContact = new ContactInfo();
        if(TextUtils.isEmpty(name)) {
            mContact.setPhoto(defaultPhoto);
            return mContact;
        }
        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
        };
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,projection,ContactsContract.Contacts.DISPLAY_NAME + " = ?",new String[]{name}, null);
        if(cursor != null && cursor.moveToFirst()) {
            Logger.debug(logTag, "Contact Id found " + cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
            Logger.debug(logTag, "Contact name found " + cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
            Logger.debug(logTag,"Query now the found contact...");
            mContact = getContactFromUri(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID))));
            cursor.close();
        } else {
            mContact.setPhoto(defaultPhoto);
            if(cursor != null) cursor.close();
        }
        return mContact;
    }

    /**
     * Builds the contact from contact_id and reads the birthday using data_id as the raw contact
     * id. resolveLocalId then stores that date and its parsed value, and data_id is kept as
     * lastTime.
     */
    public ContactInfo getContactWithBirthday(long contact_id, long data_id) {
        ContactInfo info = getContactFromUri(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id));
        String date = getBirthday(data_id);
        info.resolveLocalId(context,date);
        info.setLastTime(data_id);
        return info;
    }

    /**
     * Stretches the photo to the platform's notification large-icon size without filtering; the
     * aspect ratio is not kept.
     */
    public Bitmap scalePhoto(Bitmap photo) {
        Resources res = context.getResources();
        int width = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int height = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        return Bitmap.createScaledBitmap(photo, width, height, false);
    }

    /**
     * Checks only the thumbnail stream; any of the four caught exceptions counts as having no
     * photo.
     */
    public boolean hasContactPhoto(Uri contactUri) {
        InputStream photoStream = null;
        try {
            photoStream = Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, false);
            if (photoStream != null) {
                closeQuietly(photoStream);
                return true;
            }
            else return false;
        } catch (NullPointerException | IllegalArgumentException | SecurityException | IllegalStateException e) {
            return false;
        }
    }
}
