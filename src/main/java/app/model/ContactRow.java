/*
 * Holds one contacts cursor row, read once by column name in the constructor; getters replace null
 * text with an empty or single-space string.
 */
package app.model;

import android.database.Cursor;

public class ContactRow {
	private String accountName;
	private String accountName2;
	private String data;
	private String displayName;
	private long accountType, contactId, rawContactId;
	
	public ContactRow(Cursor cursor){
		super();
		// The "_id" value is kept in accountType and returned by getRowId, while the
		// "account_type" text goes to accountName and is read by getAccountType.
		accountType = cursor.getLong(cursor.getColumnIndex("_id"));
		contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
		rawContactId = cursor.getLong(cursor.getColumnIndex("raw_contact_id"));
		displayName = cursor.getString(cursor.getColumnIndex("display_name"));
		data = cursor.getString(cursor.getColumnIndex("data1"));
		accountName2 = cursor.getString(cursor.getColumnIndex("account_name"));
		accountName = cursor.getString(cursor.getColumnIndex("account_type"));
	}

	public String getAccountType() {
		return accountName == null ? "" : accountName;
	}

	public String getData() {
		return data;
	}

	public long getContactId() {
		return contactId;
	}

	public String getDisplayName() {
		// A null or empty name becomes a single space, so callers always get a non-empty string.
		if(displayName == null || displayName.length() == 0)
			return " ";
		return displayName;
	}

	public long getRawContactId() {
		return rawContactId;
	}
	
	public long getRowId(){
		return accountType;
	}
}
