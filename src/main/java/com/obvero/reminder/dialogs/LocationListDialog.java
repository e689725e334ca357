/*
 * Shows a searchable list of locations. The first row is a fixed "my location" entry and the rows
 * after it are locations loaded from LocationStore. While the list is built, a LocationFinder
 * lookup starts, and its result reaches onLocationReceived, which reverse-geocodes it in a
 * background task. Choosing a row hands an Address to the host activity through
 * LocationPickerCallback. A row other than the first is also written back to the store, which
 * holds at most six entries. A long press opens a rename prompt whose listeners receive this
 * fragment.
 */
package com.obvero.reminder.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.obvero.reminder.R;
import com.obvero.reminder.db.LocationStore;
import com.obvero.reminder.location.LocationCallback;
import com.obvero.reminder.location.LocationFinder;
import com.obvero.reminder.helper.AppHelper;
import com.obvero.reminder.models.LastLocationModel;
import com.obvero.reminder.utilities.SettingsStore;

import java.util.ArrayList;
import java.util.Timer;

public class LocationListDialog extends DialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, LocationCallback
{
    private final String tag = "LocationListDialog";
    Activity activity;
    private DialogFragment fragment;
    private View dialogView;
    ListView listView;
    Address currentAddress;
    private EditText etSearch;
    private ArrayAdapter adapter;
    private ArrayList savedLocations;
    AppHelper helper;
    LocationListListener listener;
    SettingsStore prefs;
    int selectedPosition;
    Timer timer = new Timer();


    public static LocationListDialog newInstance()
    {
        return new LocationListDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        activity = getActivity();
        helper = new AppHelper(activity);
        helper.setupActivity(activity.getBaseContext(), activity);
        prefs = new SettingsStore(activity);
        // Kept so that setupViews can pass this dialog to LocationFinder as the receiver of the
        // location result.
        fragment = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        setupViews();

        AlertDialog dialog = new AlertDialog.Builder(activity).setView(dialogView).setNegativeButton(android.R.string.cancel, this).create();
        return dialog;
    }

    @SuppressLint("InflateParams")
    private void setupViews()
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        // The view is inflated with a null root because the AlertDialog supplies its own
        // container, which is why the lint warning is suppressed.
        dialogView = inflater.inflate(R.layout.location_list, null);
        listView = (ListView) dialogView.findViewById(R.id.lvLocationList);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        etSearch = (EditText) dialogView.findViewById(R.id.etLocation);
        etSearch.addTextChangedListener(new SearchTextWatcher(this));
        // The lookup finishes later. Until a result comes in, currentAddress stays null and
        // tapping the first row only shows a toast.
        new LocationFinder(activity, fragment).findLocation();
        loadLocations();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // onCreateView runs after onCreateDialog, so etSearch is already bound and the dialog
        // window exists when the keyboard is requested.
        etSearch.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            case DialogInterface.BUTTON_NEGATIVE:
            {
                dismiss();
                break;
            }
        }
    }

    final void loadLocations()
    {
        adapter = new LocationListAdapter(this, activity, R.layout.location_list_item);
        // This placeholder always sits at position 0, and onItemClick treats that position as the
        // current location. Saved entries therefore start at position 1.
        LastLocationModel no1 = new LastLocationModel();
        no1.setAddress(getString(R.string.my_location));
        adapter.add(no1);
        savedLocations = new LocationStore(activity).getAll();


        // If the store returns null or an empty list, only the placeholder row is shown.
        if (savedLocations != null)
        {
            if (savedLocations.size() > 0)
            {
                for (Object object : savedLocations)
                {
                    LastLocationModel model = (LastLocationModel) object;
                    adapter.add(model);
                }
            }
        }
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (position == 0)
        {
            if (currentAddress != null)
            {
                LocationPickerCallback callback = (LocationPickerCallback) activity;
                callback.onLocationSelected(currentAddress);
                dismiss();
            }

            else
            {
                Toast.makeText(activity, "Your current location isn't available!", Toast.LENGTH_SHORT).show();
            }
        }

        else
        {
            // A chosen entry is matched against the saved list by address. A match is updated in
            // place. Otherwise the entry is inserted, or, when the store is full, written over the
            // lowest-id unnamed entry.
            boolean isNew = true;
            boolean isFull = false;
            int saveAt = -1;

            LastLocationModel model = (LastLocationModel) listView.getAdapter().getItem(position);
            LocationStore store = new LocationStore(activity);

            // The store counts as full only when it holds exactly six entries.
            if (savedLocations.size() == 6)
            {
                isFull = true;
            }

            for (Object object : savedLocations)
            {
                LastLocationModel compare = (LastLocationModel) object;

                if (isFull)
                {
                    // Finds the smallest id among entries with an empty name, so named entries are
                    // never overwritten. For example, if unnamed entries have ids 5 and then 3,
                    // saveAt goes from -1 to 5 to 3.
                    if (saveAt == -1 && compare.getName().length() == 0)
                    {
                        saveAt = compare.getId();
                    }
                    else if (saveAt > compare.getId() && compare.getName().length() == 0)
                    {
                        saveAt = compare.getId();
                    }
                }

                // An entry whose address is already saved reuses that row's id, so picking it
                // again does not create a duplicate.
                if (compare.getAddress().equals(model.getAddress()))
                {
                    isNew = false;
                    model.setId(compare.getId());
                    store.update(model);
                }
            }
            if (isNew)
            {
                if (isFull)
                {
                    // If all six saved entries are named, nothing is stored and two warnings
                    // appear, but the selection is still reported below.
                    if (saveAt != -1)
                    {
                        model.setId(saveAt);
                        store.update(model);
                    }

                    else
                    {
                        Toast.makeText(activity, getString(R.string.location_warning_already_6_saved), Toast.LENGTH_LONG).show();
                        Toast.makeText(activity, getString(R.string.location_warning_remove), Toast.LENGTH_LONG).show();
                    }
                }

                else
                {
                    store.insert(model);
                }
            }

            LocationPickerCallback callback = (LocationPickerCallback) activity;
            // The Address is built using the locale stored in settings.
            callback.onLocationSelected(model.toAddress(prefs.getLocale()));
            dismiss();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        LastLocationModel model = (LastLocationModel) listView.getAdapter().getItem(position);

        EditText editText = new EditText(activity);
        editText.setText(model.getName());
        // The rename listeners read this position to find which entry is being renamed.
        selectedPosition = position;

        new AlertDialog.Builder(activity)
                                            .setTitle("Location Name").setMessage(model.getAddress())
                                            .setView(editText)
                                            .setPositiveButton("Ok", new RenameSaveListener(this, editText))
                                            .setNegativeButton("Cancel", new RenameCancelListener(this)).show();
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    @Override
    public void onLocationReceived(Location location)
    {
        if (location != null)
        {
            ReverseGeocodeTask geocodeTask = new ReverseGeocodeTask(this);
            geocodeTask.execute(location);
        }

        else
        {
            Log.i(tag, "No current/last Location available!");
            // Clearing the address makes the first row show the "not available" toast instead of
            // passing on a stale location.
            currentAddress = null;
        }
    }
}
