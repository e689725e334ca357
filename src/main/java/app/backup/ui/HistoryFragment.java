/*
 * Reminder history view built on the active-reminders list. It reuses the parent's view but sets
 * loader type 50, hides the quick selection bar and the activity's quick-add bar, and adds its own
 * menu for sorting and clean-up. Menu choices open a HistoryOptionsDialog whose mode is passed as
 * the "dialog" argument. onSettingChanged turns a sort key and direction into a stored sort code
 * and reloads the list.
 */
package app.backup.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.dialogs.HistoryOptionsDialog;

import com.obvero.reminder.R;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

public class HistoryFragment extends ActiveRemindersFragment
{
    /**
     * Sort codes: rtime true gives 0 and false gives 1; rtext true gives 2 and false gives 3. Any
     * other key stores nothing but still resets and reloads the list. Example: ("rtext", false)
     * stores 3.
     */
    public void onSettingChanged(String key, boolean newValue)
    {
        if (key.equals("rtime"))
        {
            if (newValue)
            {
                preferences.setHistorySort(0);
            }
            else
            {
                preferences.setHistorySort(1);
            }
        }

        if (key.equals("rtext"))
        {
            if (newValue)
            {
                preferences.setHistorySort(2);
            }
            else
            {
                preferences.setHistorySort(3);
            }
        }

        // The adapter is reset before reloading so the list is rebuilt in the new order with the
        // current loaderType.
        resetAdapter();
        reloadWithType(loaderType);
    }

    @Override
    protected View createFragmentView(LayoutInflater inflater, ViewGroup container)
    {
        // Set before calling the parent so the value is already in place while the parent builds
        // the view.
        initialLoad = false;
        View rootView = super.createFragmentView(inflater, container);
        // Assigned after the parent call, so it replaces any loader type the parent set.
        // onSettingChanged reloads with this same value.
        loaderType = 50;

        ConstraintLayout quickSelectionBar = rootView.findViewById(R.id.quickSelectionBar);
        quickSelectionBar.setVisibility(View.GONE);
        // The quick-add bar belongs to the activity and may be absent, hence the null check.
        View qabContainer = activity.quickAddBarContainer;
        if (qabContainer != null)
        {
            qabContainer.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,  MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_history, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Bundle args = new Bundle();
        HistoryOptionsDialog optionsDialog = new HistoryOptionsDialog();

        // Mode 2 opens the sort options and mode 1 the clean-up options. The tags differ so each
        // dialog can be looked up separately in the fragment manager.
        switch (item.getItemId())
        {
            case R.id.menu_sort:
                args.putInt("dialog", 2);
                optionsDialog.setArguments(args);
                optionsDialog.show(activity.getSupportFragmentManager(), "sortDialog");
                break;

            case R.id.menu_history_clean_up:
                args.putInt("dialog", 1);
                optionsDialog.setArguments(args);
                optionsDialog.show(activity.getSupportFragmentManager(), "cleanUpDialog");
                break;
        }

        // Returns true for every item, including unmatched ones, so this method never passes an
        // item back to the parent.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Icons are tinted with the theme text color. Each lookup is null-checked because the item
        // may not be in the inflated menu.
        MenuItem sort = menu.findItem(R.id.menu_sort);
        if (sort != null)
        {
            sort.setIcon(iconFactory.createIcon(CommunityMaterial.Icon2.cmd_sort_variant, 24, false).color(iconFactory.getThemeTextColor()));
        }

        MenuItem delete = menu.findItem(R.id.menu_delete);
        if (delete != null)
        {
            delete.setIcon(iconFactory.createIcon(CommunityMaterial.Icon.cmd_delete, 24, false).color(iconFactory.getThemeTextColor()));
        }

        super.onPrepareOptionsMenu(menu);
    }
}
