/*
 * Reads the contacts provider's birthday events, sorted by display name, and wraps each row in a
 * BirthdayContactItem under a BirthdayHeaderItem. The items go into a multi-select FlexibleAdapter
 * on a RecyclerView built in code. Each item receives this fragment, so it can use imageUtils,
 * getItemBackgroundColor and getReminderTools. Taps toggle the selection, and getSelectedItems
 * maps the selected positions back to contact ids.
 */
package com.obvero.reminder.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.contacts.ImageUtils;
import app.contacts.ReminderTools;
import app.model.ContactRow;
import app.reminderlist.BirthdayContactItem;
import app.reminderlist.BirthdayHeaderItem;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

/**
 * Lists the contacts that have a birthday (contacts provider), under a header per first letter;
 * a tap selects or deselects a contact.
 */
public class BirthdayContactFragment extends Fragment implements FlexibleAdapter.OnItemClickListener {

    public final ImageUtils imageUtils = new ImageUtils();
    private ReminderTools reminderTools;
    private FlexibleAdapter<IFlexible> adapter;
    private int itemBackgroundColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        reminderTools = new ReminderTools(requireContext());
        TypedValue value = new TypedValue();
        requireActivity().getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        // The theme's colorBackground is resolved once, when the view is created, and handed to
        // items through getItemBackgroundColor.
        itemBackgroundColor = value.data;

        // The contacts query runs right here, so the list is complete when the view is returned.
        adapter = new FlexibleAdapter<>(loadContacts(), this);
        // MULTI mode lets toggleSelection keep several positions selected at the same time.
        adapter.setMode(FlexibleAdapter.Mode.MULTI);
        adapter.setDisplayHeadersAtStartUp(true);
        RecyclerView recyclerView = new RecyclerView(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    private List<IFlexible> loadContacts() {
        List<IFlexible> items = new ArrayList<>();
        String[] projection = {ContactsContract.Data._ID, ContactsContract.Data.CONTACT_ID, ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Event.START_DATE,
                ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE};
        // Only Data rows with the event mimetype and the birthday event type match; the two ?
        // placeholders are filled from selectionArgs.
        String selection = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=?";
        String[] selectionArgs = {ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)};
        // The try-with-resources block closes the cursor, and the loop condition also covers a
        // null result, which yields an empty list.
        try (Cursor cursor = requireContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
                selection, selectionArgs, ContactsContract.Data.DISPLAY_NAME + " ASC")) {
            BirthdayHeaderItem header = null;
            while (cursor != null && cursor.moveToNext()) {
                ContactRow row = new ContactRow(cursor);
                String letter = row.getDisplayName().substring(0, 1).toUpperCase();
                // A new header starts whenever the first letter differs from the previous row's
                // letter. For example, Alex, Anna and Ben give an A header shared by two items,
                // then a B header.
                if (header == null || !header.getTitle().equals(letter)) {
                    header = new BirthdayHeaderItem(letter);
                }
                items.add(new BirthdayContactItem(header, row, this));
            }
        }
        return items;
    }

    @Override
    public boolean onItemClick(View view, int position) {
        adapter.toggleSelection(position);
        // notifyItemChanged rebinds the row so that it shows its new selection state.
        adapter.notifyItemChanged(position);
        return true;
    }

    /**
     * The chosen contacts: raw contact id (whose birthday the editor reads) to contact id.
     */
    public HashMap<Long, Long> getSelectedItems() {
        HashMap<Long, Long> selected = new HashMap<>();
        for (int position : adapter.getSelectedPositions()) {
            IFlexible item = adapter.getItem(position);
            if (item instanceof BirthdayContactItem) {
                ContactRow contact = ((BirthdayContactItem) item).getContact();
                // The raw contact id is the key, so two selected rows with the same raw contact id
                // leave a single entry.
                selected.put(contact.getRawContactId(), contact.getContactId());
            }
        }
        return selected;
    }

    public int getItemBackgroundColor() {
        return itemBackgroundColor;
    }

    public ReminderTools getReminderTools() {
        return reminderTools;
    }
}
