/*
 * Shows reminders from the content provider in a RecyclerView, grouped under date headers for
 * active lists or as one flat list for history, with search, multi-selection and swipe actions. A
 * CursorLoader, whose where clause depends on the loader type and the search filter, feeds
 * onLoadFinished, which rebuilds the item list and either creates the FlexibleAdapter or swaps its
 * data. Item clicks toggle selection and open a contextual action mode whose menu depends on the
 * kind of reminders selected, tracked in selectionType and showSkipToNext. Dismissing by swipe or
 * menu removes items from the adapter at once, while the database and alarm work runs in a
 * background task only when the undo snackbar closes without undo. Scrolling hides the quick-add
 * bar or the floating action button and brings it back when scrolling stops.
 */
package com.obvero.reminder.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obvero.reminder.MainActivity;
import com.obvero.reminder.R;
import com.obvero.reminder.ReminderActivity;
import com.obvero.reminder.db.COLDatabase;
import com.obvero.reminder.db.COLDatabasePreAlarms;
import com.obvero.reminder.helper.COLDate;
import com.obvero.reminder.helper.COLGraphics;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.items.ActiveReminderHeaderItem;
import com.obvero.reminder.items.ActiveReminderItem;
import com.obvero.reminder.location.COLGeoFences;
import com.obvero.reminder.models.PreAlarmModel;
import com.obvero.reminder.models.ReminderModel;
import com.obvero.reminder.provider.COLReminderContentProvider;
import com.obvero.reminder.utilities.COLLog;
import com.obvero.reminder.utilities.COLNotification;
import com.obvero.reminder.utilities.COLPreferences;
import com.crashlytics.android.Crashlytics;
import com.jetradar.desertplaceholder.DesertPlaceholder;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as loader callback, search listener and FlexibleAdapter click, swipe and update listener at
 * once; setAdapter registers it by passing this to the adapter constructor.
 */
public class ActiveRemindersFragment extends Fragment implements
    LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnCloseListener,
    SearchView.OnQueryTextListener, FlexibleAdapter.OnItemClickListener,
    FlexibleAdapter.OnItemSwipeListener, FlexibleAdapter.OnUpdateListener {

  /**
   * Argument key read in getView to choose the loader type; when the key is absent the active
   * reminders loader is used.
   */
  public static final String E_VIEW = "eView";
  private final String TAG = "ActiveRemindersFragment";
  public COLTools tools;
  public COLGraphics graphics;
  protected MainActivity activity;
  public COLPreferences pref;
  public COLLog log;
  public Bitmap bitmapPlaceHolderContact;
  public Bitmap bitmapPlaceHolderImage;
  public Drawable icCategoryMisc;
  public Drawable icCategoryParking;
  public Drawable icCategoryPhone;
  public Drawable icCategoryBirthday;
  public Drawable icCategoryPhoneSmall;
  public Drawable icCategoryBirthdaySmall;
  public Drawable circleMisc;
  public Drawable circleBirthday;
  public Drawable circlePhone;
  public Drawable circleParking;
  public Drawable icLocationLeaving;
  public Drawable icLocationArriving;
  public Drawable icDeleteRearLeft;
  public Drawable icDismissRearRight;
  public Drawable icCollapse;
  public Drawable icExpand;
  /**
   * Pixel values converted from 5 dp and 14 dp with the system density in setRecyclerViewList,
   * e.g. 10 and 28 px at density 2.0.
   */
  public int topMargin;
  public int rightMargin;
  public int fsReminderText;
  public int fsDateTime;
  public int colorReminderText;
  public int colorDateTime;
  /**
   * Current search text, or null when the search box is empty; non-null adds the LIKE conditions
   * in setProjectionAndWhereClause.
   */
  protected String mCurFilter;
  protected SearchView mSearchView;
  protected ReminderModel reminderModel;
  protected long reminderID;
  public Typeface tfCurrentInUse;
  public int textStyleReminderText;
  public int textStyleDateTime;
  public int listViewBackgroundColor;
  /**
   * Current time in milliseconds, taken in onLoadFinished before the items for that load are
   * built.
   */
  public long today;
  public boolean showTimeUntil = true;
  protected int loaderType;
  private DesertPlaceholder emptyView;
  private COLDatabase db;
  private LinearLayout llQuickSelectionBar;
  private RecyclerView recyclerView;
  /**
   * -1 while nothing has been selected since the action mode last ended; onItemClick sets it from
   * the first clicked reminder and onDestroyActionMode resets it.
   */
  private int selectionType = -1;
  private FlexibleAdapter<IFlexible> flexibleAdapter;
  /**
   * One list instance reused across loads: onLoadFinished clears and refills it, then hands it to
   * the adapter.
   */
  private List<IFlexible> remindersList;
  /**
   * Keeps hide and show animations to one start per scroll gesture instead of one per onScrolled
   * event.
   */
  private boolean elementIsHidden = false;
  /**
   * Raw SQL fragment joined with AND when non-empty; it is inserted as text, not bound through
   * selectionArgs.
   */
  public String reminderAdapterAdditionalWhere = "";
  /* ActionMode */
  private ActionMode mActionMode;
  /**
   * These must stay compile-time constants because onPrepareActionMode uses them as case labels;
   * selectionMixed, once set, lasts until the action mode ends.
   */
  private final int selectionMiscParking = 0;
  private final int selectionPhone = 1;
  private final int selectionMixed = 2;
  private final int selectionMiscParkingRepeat = 3;
  private final int selectionPhoneRepeat = 4;
  /**
   * Set true when a new selection starts and false as soon as any clicked item has repeat
   * frequency 0; only the mixed case in onPrepareActionMode reads it.
   */
  private boolean showSkipToNext = true;
  /**
   * Lets onUpdateEmptyView keep the placeholder hidden for the first empty report only.
   */
  private boolean initOfAdapterWithEmptyList = true;

  /**
   * Helpers are built before setTextColorsAndTypeFaceProperties and getView because both read pref
   * and tools; the value of super.onCreateView is discarded and the layout inflated by getView is
   * returned.
   */
  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {

    activity = (MainActivity) getActivity();
    setHasOptionsMenu (true);
    db = new COLDatabase (activity);
    pref = new COLPreferences (activity);
    tools = new COLTools (activity);
    graphics = new COLGraphics (activity);
    log = new COLLog (activity);
    tools.setLanguageAndTheme (activity.getBaseContext(), activity);
    setTextColorsAndTypeFaceProperties();
    bitmapPlaceHolderContact = COLGraphics.drawableToBitmap (tools.getIcon (CommunityMaterial.Icon.cmd_account,  24, true));
    bitmapPlaceHolderImage = COLGraphics.drawableToBitmap (tools.getIcon (CommunityMaterial.Icon.cmd_image,  120, true));
    log.i (TAG, "User has started/opened COL Reminder...");
    super.onCreateView (inflater, container, savedInstanceState);
    return getView (inflater, container);
  }

  /**
   * Copies font size, text color and typeface preferences into fields, one set for reminder text
   * and one for the date/time line, keyed by the values passed to pref.
   */
  private void setTextColorsAndTypeFaceProperties() {
    fsReminderText = pref.getFontSize (7);
    fsDateTime = pref.getFontSize (8);
    colorReminderText = pref.getFontTextColor (7);
    colorDateTime = pref.getFontTextColor (8);
    textStyleReminderText = pref.getFontTypeFace (7);
    textStyleDateTime = pref.getFontTypeFace (8);
  }

  /**
   * Inflates the fragment layout without attaching it, sets the category icons of the quick-add
   * buttons and prepares the list and its drawables.
   */
  protected View getView (LayoutInflater inflater, ViewGroup container) {
    View result = inflater.inflate (R.layout.active_reminders_fragment, container, false);
    llQuickSelectionBar = result.findViewById (R.id.quickSelectionBar);
    ((ImageButton) result.findViewById (R.id.ibMisc)).setImageDrawable (tools.getIconCategory (0, 24, true));
    ((ImageButton) result.findViewById (R.id.ibPhone)).setImageDrawable (tools.getIconCategory (2, 24, true));
    ((ImageButton) result.findViewById (R.id.ibParking)).setImageDrawable (tools.getIconCategory (1, 24, true));
    ((ImageButton) result.findViewById (R.id.ibBirthday)).setImageDrawable (tools.getIconCategory (5, 24, true));
    // With the quick-add bar turned off, hideElement and showElement animate the activity's action
    // button instead.
    if (!pref.isQuickAddBarActive()) llQuickSelectionBar.setVisibility (View.GONE);
    setRecyclerViewList (result);
    // The loader type chosen here is also the loader id used by loadData and restartLoader.
    Bundle extras = getArguments();
    if (extras != null && extras.containsKey (E_VIEW)) {
      loaderType = extras.getInt (E_VIEW);
    } else loaderType = MainActivity.LOADER_ACTIVE_REMINDERS;
    return result;
  }

  /**
   * Looks up the list and empty placeholder and prepares every drawable and size the list items
   * can use, so they are built once per view instead of per row.
   */
  protected void setRecyclerViewList (View rootView) {
    recyclerView = rootView.findViewById (R.id.recyclerView);
    emptyView = rootView.findViewById (R.id.emptyView);
    if (emptyView != null) {
      // The placeholder button opens the reminder editor with view 0, the same extra used for
      // creating a reminder from an empty list.
      emptyView.setOnButtonClickListener (new View.OnClickListener() {
        @Override
        public void onClick (View v) {
          Intent intent = new Intent (activity, ReminderActivity.class);
          intent.putExtra ("view", 0);
          startActivity (intent);
        }
      });
    }
    circleMisc = tools.getColoredDrawable (activity, R.drawable.circle, R.color.category_misc);
    circleBirthday = tools.getColoredDrawable (activity, R.drawable.circle, R.color.category_birthday);
    circlePhone = tools.getColoredDrawable (activity, R.drawable.circle, R.color.category_phone);
    circleParking = tools.getColoredDrawable (activity, R.drawable.circle, R.color.category_parking);
    // Theme attributes are resolved through a TypedArray, which must be recycled after reading; a
    // and b are each released right after their single lookup.
    TypedArray a = activity.obtainStyledAttributes (new int[]{R.attr.abIconLeavingListView});
    icLocationLeaving = a.getDrawable (0);
    a.recycle();
    TypedArray b = activity.obtainStyledAttributes (new int[]{R.attr.abIconArrivingListView});
    icLocationArriving = b.getDrawable (0);
    b.recycle();
    icCategoryMisc = tools.getIconCategory (0, 24, false, false);
    icCategoryParking = tools.getIconCategory (1, 24, false, false);
    icCategoryPhone = tools.getIconCategory (2, 24, false, false);
    icCategoryBirthday = tools.getIconCategory (5, 24, false, false);
    icCategoryPhoneSmall = tools.getIcon (CommunityMaterial.Icon.cmd_cellphone_android, 16, false).paddingDp (4).backgroundColorRes (R.color.category_phone).roundedCornersRxDp (20).roundedCornersRyDp (20);
    icCategoryBirthdaySmall = tools.getIcon (CommunityMaterial.Icon.cmd_gift, 16, false).paddingDp (4).backgroundColorRes (R.color.category_birthday).roundedCornersRxDp (20).roundedCornersRyDp (20);
    // Uses the system display density, so 5 dp becomes 5 × density pixels, truncated to int.
    topMargin = (int) (5 * Resources.getSystem().getDisplayMetrics().density);
    rightMargin = (int) (14 * Resources.getSystem().getDisplayMetrics().density);
    icExpand = tools.getIcon (CommunityMaterial.Icon.cmd_chevron_down, 12, true);
    icCollapse = tools.getIcon (CommunityMaterial.Icon.cmd_chevron_up, 12, true);
    icDeleteRearLeft = tools.getIcon (CommunityMaterial.Icon.cmd_delete, 24, false);
    icDismissRearRight = tools.getIcon (CommunityMaterial.Icon.cmd_checkbox_marked_outline, 24, false);
    listViewBackgroundColor = tools.getListViewBackgroundColor();
  }

  /**
   * Called once, on the first finished load, because it adds a scroll listener and a decoration
   * that would pile up if repeated.
   */
  private void setAdapter() {
    flexibleAdapter = new FlexibleAdapter<> (remindersList, this, true);
    // multi selection mode
    flexibleAdapter.setMode (2);
    flexibleAdapter.setAnimationOnScrolling (true);
    flexibleAdapter.setAnimationOnReverseScrolling (true);
    // Expands the header items so their reminders are visible without a tap.
    flexibleAdapter.expandItemsAtStartUp();
    recyclerView.setHasFixedSize (true);
    recyclerView.setLayoutManager (new LinearLayoutManager (activity));
    recyclerView.setAdapter (flexibleAdapter);
    recyclerView.setItemAnimator (new DefaultItemAnimator());
    recyclerView.addItemDecoration (new FlexibleItemDecoration (activity).withDefaultDivider (R.layout.active_reminders_item_holder).withDrawOver (true));
    // Hides the bottom element while the list moves and shows it again once scrolling stops.
    recyclerView.addOnScrollListener (new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged (RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE && elementIsHidden) showElement();
        super.onScrollStateChanged (recyclerView, newState);
      }
      @Override
      public void onScrolled (RecyclerView recyclerView, int dx, int dy) {
        // Any vertical movement, up or down, triggers hiding; horizontal-only movement does not.
        if ((dy > 0 || dy < 0) && !elementIsHidden) {
          hideElement();
        }
      }
    });
    flexibleAdapter.setStickyHeaders (true);
  }

  /**
   * First load for the view; onResume calls loadData again, and initLoader then reuses the
   * existing loader instead of querying twice.
   */
  @Override
  public void onActivityCreated (Bundle savedInstanceState) {
    super.onActivityCreated (savedInstanceState);
    log.i (TAG, "OnActivityCreated");
    loadData();
  }

  @Override
  public void onResume() {
    super.onResume();
    log.i (TAG, "OnResume");
    loadData();
  }

  /**
   * initLoader keeps an existing loader with this id and skips onCreateLoader, so a changed filter
   * or loader type needs restartLoader instead.
   */
  public void loadData() {
    activity.getSupportLoaderManager().initLoader (loaderType, null, this);
    log.i (TAG, "Load Data InitLoader");
    // Finishing the action mode also clears the adapter selection in onDestroyActionMode.
    if (mActionMode != null) mActionMode.finish();
  }

  /**
   * Pushes the quick-add bar down by its height plus its bottom margin, or the action button by
   * its height plus 15 px, so it leaves the screen.
   */
  private void hideElement() {
    if (pref.isQuickAddBarActive()) {
      try {
        int marginBottom = ((RelativeLayout.LayoutParams) llQuickSelectionBar.getLayoutParams()).bottomMargin;
        // Example: a bar 56 px tall with an 8 px bottom margin moves 64 px down.
        llQuickSelectionBar.animate().translationY (marginBottom + llQuickSelectionBar.getHeight()).setInterpolator (new AccelerateInterpolator (2)).start();
      } catch (NullPointerException e) {
        log.e (TAG, "NPE on hideElement", e);
        Crashlytics.log (6, TAG, "NPE on hideElement, seems getLayoutParams are sending null");
      }
    } else {
      activity.actionButton.animate().translationY ((activity.actionButton.getHeight() + 15)).setInterpolator (new AccelerateInterpolator (2)).start();
    }
    elementIsHidden = true;
  }

  /**
   * Returns the element to its laid-out position by animating the translation back to 0.
   */
  private void showElement() {
    if (pref.isQuickAddBarActive()) {
      try {
        llQuickSelectionBar.animate().translationY (0).setInterpolator (new DecelerateInterpolator (2)).start();
      } catch (NullPointerException e) {
        log.e (TAG, "NPE on hideElement", e);
        Crashlytics.log (6, TAG, "NPE on showElement, seems getLayoutParams are sending null");
      }
    } else activity.actionButton.animate().translationY (0).setInterpolator (new DecelerateInterpolator (2)).start();
    elementIsHidden = false;
  }

  /* Loaders for the list */

  protected String[] projection = null;
  /**
   * Created with three slots on the first search and reused while a filter is set; reset to null
   * when the filter is cleared.
   */
  protected String[] selectionArgs;
  protected StringBuffer where;
  protected String whereClause;
  protected String orderBy;

  /**
   * Builds the loader query: base conditions drop deleted rows and types 3 and 4; loader types
   * below 98 add a type filter, where 6 selects rows with a location alarm and any other value
   * selects that type with no location alarm; types 98 and above add no type filter.
   */
  protected void setProjectionAndWhereClause() {
    where = new StringBuffer();
    where.append ("rdeleted=0 AND type!=3 AND type!=4");
    if (loaderType < 98) {
      if (loaderType == 6) {
        where.append (" AND ").append ("locationAlarmType").append (" > 0");
      } else {
        where.append (" AND ").append ("type").append ("=").append (loaderType)
            .append (" AND ")
            .append ("locationAlarmType").append (" = 0");
      }
    }
    if (reminderAdapterAdditionalWhere.length() > 0) {
      where.append (" AND ").append (reminderAdapterAdditionalWhere);
    }
    // SQL binds AND tighter than OR, so each OR branch repeats the full base condition; otherwise
    // the name and hint matches would ignore the deleted flag and type filter. Example for loader
    // 2 and filter milk: base AND text LIKE ? OR base AND name LIKE ? OR base AND hint LIKE ?, all
    // bound to %milk%.
    if (mCurFilter != null) {
      if (selectionArgs == null) selectionArgs = new String[3];
      String mSelectionNormal = where.toString();
      where.append (" AND (LOWER(rtext) LIKE LOWER(?))");
      selectionArgs[0] = "%" + mCurFilter + "%";
      where.append (" OR ")
          .append (mSelectionNormal)
          .append (" AND (LOWER(rname) LIKE LOWER(?))");
      selectionArgs[1] = "%" + mCurFilter + "%";
      where.append (" OR ")
          .append (mSelectionNormal)
          .append (" AND (LOWER(rhint) LIKE LOWER(?))");
      selectionArgs[2] = "%" + mCurFilter + "%";
    } else selectionArgs = null;
    whereClause = where.toString();
    // Location reminders sort first, by descending location alarm type, then everything by
    // ascending alarm time; setReminderList relies on this order to group rows under headers.
    orderBy = "locationAlarmType DESC, rtime ASC";
  }

  /**
   * Runs on the first initLoader for an id and on every restartLoader, so the where clause always
   * reflects the current loader type and filter; a null projection returns all columns.
   */
  @Override
  public Loader<Cursor> onCreateLoader (int id, Bundle args) {
    setProjectionAndWhereClause();
    return new CursorLoader (activity, COLReminderContentProvider.CONTENT_URI, projection, whereClause, selectionArgs, orderBy);
  }

  /**
   * Rebuilds the whole item list from the cursor on every load; the first load creates and
   * configures the adapter, later loads only replace its data.
   */
  @Override
  public void onLoadFinished (Loader<Cursor> loader, Cursor cursor) {
    if (remindersList == null) remindersList = new ArrayList<>();
    remindersList.clear();
    today = new Date().getTime();
    log.i (TAG, "Load of Data finished with " + cursor.getCount() + " items!");
    if (loaderType == MainActivity.LOADER_HISTORY) setReminderListHistory (cursor);
    else setReminderList (cursor);
    // History disables swipe and starts without headers; active lists enable swipe-to-dismiss and
    // show headers from the start.
    if (flexibleAdapter == null) {
      setAdapter();
      if (loaderType == MainActivity.LOADER_HISTORY) {
        flexibleAdapter.setAnimateToLimit (100);
        flexibleAdapter.setSwipeEnabled (false);
        flexibleAdapter.setDisplayHeadersAtStartUp (false);
      } else {
        flexibleAdapter.setSwipeEnabled (true);
        flexibleAdapter.setDisplayHeadersAtStartUp (true);
        flexibleAdapter.setAnimateToLimit (1000);
      }
    } else flexibleAdapter.updateDataSet (remindersList, true);
    log.i (TAG, "Reminder List contains " + remindersList.size() + " items!");
    // Posted to the list's message queue so the drawer closes and the navigation view refreshes
    // after the current layout pass, not during the load callback.
    recyclerView.post (new Runnable() {
      @Override public void run() {
        if (activity.mDrawerLayout.isDrawerOpen (GravityCompat.START)) activity.mDrawerLayout.closeDrawer (GravityCompat.START);
        activity.refreshNavigationView();
      }
    });
  }

  /**
   * Groups consecutive rows that share a header text; a header is added to the list only when the
   * next text differs or the cursor ends. Example: texts A, A, B give header A with two reminders,
   * then header B with one. Rows with the same text that are not adjacent would give two headers.
   */
  private void setReminderList (Cursor c) {
    ReminderModel reminder;
    ActiveReminderHeaderItem headerItem = null;
    if (c.moveToFirst()) {
      do {
        reminder = new ReminderModel (c);
        String typeId = tools.getTypeIdHeaderOfDateAsString (activity, reminder);
        if (headerItem == null || !headerItem.getHeaderItemText().equals (typeId)) {
          if (headerItem != null) remindersList.add (headerItem);
          headerItem = new ActiveReminderHeaderItem (typeId, this);
        }
        headerItem.addSubItem (new ActiveReminderItem (activity, headerItem, reminder, this));
      } while (c.moveToNext());
    }
    // The last header is never added inside the loop, so it is added here; an empty cursor leaves
    // headerItem null and the list empty.
    if (headerItem != null) {
      log.i (TAG, "Adding HeaderItem to list: " + headerItem.getHeaderItemText());
      remindersList.add (headerItem);
    }
  }

  /**
   * History has no headers: every row becomes one item with a null header.
   */
  private void setReminderListHistory (Cursor c) {
    ReminderModel reminder;
    if (c.moveToFirst()) {
      do {
        reminder = new ReminderModel (c);
        remindersList.add (new ActiveReminderItem (activity, null, reminder, this));
      } while (c.moveToNext());
    }
  }

  @Override
  public void onLoaderReset (Loader<Cursor> loader) {
    log.i (TAG, "OnLoaderReset ist called!");
  }

  /**
   * Unlike loadData, this discards the current loader and calls onCreateLoader again, so a new
   * loader type or filter takes effect.
   */
  public void restartLoader (int t) {
    loaderType = t;
    activity.getSupportLoaderManager().restartLoader (loaderType, null, this);
    log.i (TAG, "Refresh Data RestartLoader");
  }

  /**
   * Returns a click listener for a photo view whose tag holds the reminder id as an Integer; it
   * looks up the picture URI in the database and shows it.
   */
  public View.OnClickListener ivPhotoOnClick() {
    return new View.OnClickListener() {
      @Override
      public void onClick (View v) {
        // The tag must be an Integer; it is unboxed and widened to long for the database lookup.
        long reminder_id = (Integer) v.getTag();
        try {
          tools.showImage (db.getPictureUri (reminder_id));
        } catch (IllegalArgumentException e) {
          Snackbar.make (activity.toolbar, "Error, can't show image!", Snackbar.LENGTH_SHORT).show();
          log.e (TAG, "Crash on show Image!", e);
        }
      }
    };
  }

  /* Interface for List Adapter */

  @Override
  public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
    // getString needs the fragment attached to an activity, so the menu is skipped when it is not.
    if (!isAdded()) return;
    MenuItem item = menu.add (getString (R.string.search));
    item.setIcon (tools.getIconActionbar (CommunityMaterial.Icon.cmd_magnify, true));
    item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    // The custom subclass clears the query when the search action view collapses.
    mSearchView = new MySearchView (getActivity());
    mSearchView.setOnQueryTextListener (this);
    mSearchView.setOnCloseListener (this);
    mSearchView.setIconifiedByDefault (true);
    item.setActionView (mSearchView);
  }

  /**
   * Empty text is treated as no filter. The loader restarts only when the filter changes, e.g.
   * null to "a", or "a" to "ab"; retyping the same text or clearing an already empty box does
   * nothing.
   */
  @Override
  public boolean onQueryTextChange (String newText) {
    String newFilter = !TextUtils.isEmpty (newText) ? newText : null;
    if (mCurFilter == null && newFilter == null) return true;
    if (mCurFilter != null && mCurFilter.equals (newFilter)) return true;
    mCurFilter = newFilter;
    restartLoader (loaderType);
    return true;
  }

  @Override
  public boolean onQueryTextSubmit (String query) {
    return true;
  }

  /**
   * On collapse it empties the query before collapsing, so onQueryTextChange sees an empty text
   * and removes the filter.
   */
  public static class MySearchView extends SearchView {
    public MySearchView (Context context) {
      super(context);
    }
    @Override
    public void onActionViewCollapsed() {
      setQuery ("", false);
      super.onActionViewCollapsed();
    }
  }

  /**
   * Clears a non-empty query on close; the resulting text change drops the filter and reloads the
   * list.
   */
  @Override
  public boolean onClose() {
    if (!TextUtils.isEmpty (mSearchView.getQuery())) mSearchView.setQuery (null, true);
    return true;
  }

  /**
   * Toggles selection of the clicked item and starts, updates or ends the action mode to match;
   * returns false for position -1 or when the item or its model is null.
   */
  @Override
  public boolean onItemClick (int position) {
    boolean result = true;
    if (position != -1) {
      // The toggle happens before getCheckedItemCount, so the count already includes this click;
      // clicking a selected item deselects it and can bring the count to 0.
      flexibleAdapter.toggleSelection (position);
      // Headers can be selected too; they are only redrawn here, but onActionItemClicked rejects a
      // selection that contains one.
      if (flexibleAdapter.getItem (position) instanceof ActiveReminderHeaderItem) {
        ActiveReminderHeaderItem headerItem = (ActiveReminderHeaderItem) flexibleAdapter.getItem (position);
        if (headerItem != null) flexibleAdapter.updateItem (headerItem);
      } else {
        closeActionMenu();
        ActiveReminderItem selectedItem = (ActiveReminderItem) flexibleAdapter.getItem (position);
        if (selectedItem == null) {
          log.e (TAG, "ActiveReminderItem on selection is null! Position: " + position);
          return false;
        }
        ReminderModel model = selectedItem.getReminderModel();
        if (model == null) {
          log.e (TAG, "ReminderModel on selection is null! Position: " + position);
          return false;
        }
        int reminderType = model.getType();
        int repeatFrequency = model.getRepeatFrequency();
        int intermediateSelectionType = -1;
        // Types 0 and 1 map to the misc/parking groups and type 2 to the phone groups, each split
        // by whether the reminder repeats; other types keep -1.
        if (reminderType == 0 || reminderType == 1) {
          if (repeatFrequency != 0) intermediateSelectionType = selectionMiscParkingRepeat;
          else intermediateSelectionType = selectionMiscParking;
        } else if (reminderType == 2) {
          if (repeatFrequency != 0) intermediateSelectionType = selectionPhoneRepeat;
          else intermediateSelectionType = selectionPhone;
        }
        // Only the first click of a selection decides the type and resets showSkipToNext.
        if (selectionType == -1) {
          selectionType = intermediateSelectionType;
          showSkipToNext = true;
        }
        if (repeatFrequency == 0) {
          showSkipToNext = false;
        }
        int selectedItemCount = getCheckedItemCount();
        // At one or two selected items the menu is redrawn, because edit and share are shown only
        // for one selected item.
        if ((selectedItemCount == 2 || selectedItemCount == 1 )&& mActionMode != null) {
          mActionMode.invalidate();
        }
        // Example: a non-repeating phone reminder sets selectionPhone; clicking a misc reminder
        // next gives selectionMiscParking, which differs, so the selection becomes mixed.
        if (selectionType != intermediateSelectionType) {
          selectionType = selectionMixed;
          if (mActionMode != null) mActionMode.invalidate();
        }
        // No selection left ends the mode; the first selected reminder starts a new mode, whose
        // menu onCreateActionMode inflates.
        if (selectedItemCount == 0) {
          if (mActionMode != null) mActionMode.finish();
        } else {
          if (mActionMode == null) {
            mActionMode = activity.startSupportActionMode (mActionModeCallback);
            if (mActionMode != null){
              mActionMode.setTitle (R.string.options);
              mActionMode.invalidate();
            }
          }
        }
      }
    } else result = false;
    return result;
  }

  /**
   * The placeholder stays hidden for the first size-0 report this fragment receives, such as the
   * empty list the adapter starts with; every later size-0 report shows it and any non-zero size
   * hides it.
   */
  @Override
  public void onUpdateEmptyView (int size) {
    if (size == 0 && initOfAdapterWithEmptyList) {
      initOfAdapterWithEmptyList = false;
      emptyView.setAlpha (0f);
      emptyView.setVisibility (View.GONE);
    } else {
      if (size > 0) {
        emptyView.setAlpha (0f);
        emptyView.setVisibility (View.GONE);
      } else {
        emptyView.setAlpha (1f);
        emptyView.setVisibility (View.VISIBLE);
      }
    }
  }

  /* helper methods */
  private void closeActionMenu() {
    // Closes the activity's floating action menu when it is open, so it does not remain over the
    // list while a reminder is being selected.
    if (activity.actionMenu != null && activity.actionMenu.isOpen()) activity.actionMenu.close (false);
  }

  /* Action Mode */
  private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
    // Status bar color saved in onCreateActionMode and restored in onDestroyActionMode; both steps
    // are limited to API 21 and up, where the window status bar color can be read and set.
    int statusBarColor;
    // Called when the action mode is created; startActionMode() was called
    @Override
    public boolean onCreateActionMode (ActionMode mode, Menu menu) {
      // Tints the status bar with the contextual bar color while the mode is shown.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        statusBarColor = activity.getWindow().getStatusBarColor();
        activity.getWindow().setStatusBarColor (tools.getColor (R.color.cab_color_dark));
      }
      MenuInflater inflater = mode.getMenuInflater();
      inflater.inflate (R.menu.menu_options, menu);
      return true;
    }

    // Called each time the action mode is shown. Always called after onCreateActionMode, but
    // may be called multiple times if the mode is invalidated.
    @Override
    public boolean onPrepareActionMode (ActionMode mode, Menu menu) {
      // Runs on every invalidate against the same menu, so items a case leaves untouched keep the
      // visibility set by an earlier pass or by the menu resource.
      MenuItem itemCall = menu.findItem (R.id.menu_call);
      if (itemCall != null) itemCall.setIcon (tools.getIconActionbar (CommunityMaterial.Icon.cmd_phone, true));
      MenuItem itemCallComplete = menu.findItem (R.id.menu_call_and_complete);
      MenuItem itemSkip = menu.findItem (R.id.menu_skip_to_next_reminder);
      MenuItem itemDismiss = menu.findItem (R.id.menu_dismiss);
      itemDismiss.setIcon (tools.getIconActionbar (CommunityMaterial.Icon.cmd_checkbox_marked_outline, true));
      MenuItem itemEdit = menu.findItem (R.id.menu_edit);
      if (itemEdit != null) {
        itemEdit.setIcon (tools.getIconActionbar (CommunityMaterial.Icon.cmd_pencil, true));
        itemEdit.setVisible (getCheckedItemCount() <= 1);
      }
      MenuItem itemSearch = menu.findItem (R.id.menu_search);
      if (itemSearch != null) {
        itemSearch.setIcon (tools.getIconActionbar (CommunityMaterial.Icon.cmd_magnify, true));
      }
      MenuItem itemShare = menu.findItem (R.id.menu_share);
      if (itemShare != null) {
        itemShare.setIcon (tools.getIconActionbar (CommunityMaterial.Icon.cmd_share, true));
        itemShare.setVisible (getCheckedItemCount() <= 1);
      }
      MenuItem itemSkipToNext = menu.findItem (R.id.menu_skip_to_next_reminder);
      if (itemSkipToNext != null) {
        itemSkipToNext.setIcon (tools.getIconActionbar (CommunityMaterial.Icon.cmd_skip_next, true));
      }

      // Example: repeating misc reminders hide call and call-and-complete but leave skip as it
      // was; non-repeating phone reminders hide only skip; a mixed selection hides both call items
      // and shows skip only when every clicked item repeats.
      switch (selectionType) {
        case selectionMiscParking:
          if (itemCall != null) itemCall.setVisible (false);
          itemCallComplete.setVisible (false);
          itemSkip.setVisible (false);
          break;
        case selectionPhone:
          itemSkip.setVisible (false);
          break;
        case selectionMixed:
          if (itemCall != null) itemCall.setVisible (false);
          itemCallComplete.setVisible (false);
          itemSkip.setVisible (showSkipToNext);
          break;
        case selectionMiscParkingRepeat:
          if (itemCall != null) itemCall.setVisible (false);
          itemCallComplete.setVisible (false);
          break;
        case selectionPhoneRepeat:
          if (itemCall != null) itemCall.setVisible (true);
          itemCallComplete.setVisible (true);
          break;
      }

      // In history, dismissing means permanent deletion, so the item is relabelled and skip and
      // call-and-complete are hidden, also for a selection that the switch above shows them for.
      if (activity.getHistoryFragment() != null && activity.getHistoryFragment().isVisible()) {
        itemSkip.setVisible (false);
        itemCallComplete.setVisible (false);
        itemDismiss.setTitle (R.string.delete);
        itemDismiss.setIcon (tools.getIconActionbar (CommunityMaterial.Icon.cmd_delete, true));
      }

      // When skip is visible the dismiss item is removed and added again under the same id with
      // order 3, the dismiss title and the checkbox icon.
      if (itemSkip.isVisible()) {
        int idToRemove = itemDismiss.getItemId();
        menu.removeItem (idToRemove);
        MenuItem removeItem = menu.add (0, idToRemove, 3, R.string.dismiss);
        removeItem.setIcon (tools.getIconActionbar (CommunityMaterial.Icon.cmd_checkbox_marked_outline, true));
      }
      return true;
    }

    // Called when the user selects a contextual menu item
    @Override
    public boolean onActionItemClicked (ActionMode mode, MenuItem item) {
      // Collects the id and model of every selected reminder; an empty selection returns false and
      // leaves the mode open.
      if (flexibleAdapter.getSelectedItemCount() != 0) {
        List<Integer> selectedReminders = flexibleAdapter.getSelectedPositions();
        List<Integer> listIds = new ArrayList<>(selectedReminders.size());
        List<ReminderModel> listModels = new ArrayList<> (selectedReminders.size());
        // A selected header aborts the whole action and returns false, so nothing is changed.
        for (int selectedPosition : selectedReminders) {
          if (flexibleAdapter.getItem (selectedPosition) instanceof ActiveReminderItem) {
            ActiveReminderItem reminderItem = (ActiveReminderItem) flexibleAdapter.getItem (selectedPosition);
            if (reminderItem != null) {
              listIds.add (reminderItem.getReminderModel().get_id());
              listModels.add (reminderItem.getReminderModel());
            }
          } else {
            log.e (TAG, "Selected Position was instance of ActiveReminderHeaderItem instead of ActiveReminderItem!");
            return false;
          }
        }
        // In history, dismiss means permanent deletion (mode 1); elsewhere it completes the
        // reminders (mode 0). Items leave the adapter now, and the database is changed only when
        // the snackbar closes without undo.
        if (item.getItemId() == R.id.menu_dismiss) {
          boolean history = false;
          if (activity.getHistoryFragment() != null && activity.getHistoryFragment().isVisible()) {
            history = true;
          }
          dismissDeleteSelectedReminders (history ? 1 : 0, listIds);
          flexibleAdapter.removeAllSelectedItems();
        } else {
          // Call, edit and share act on the first selected reminder only; skip acts on every
          // selected id.
          switch (item.getItemId()) {
            case R.id.menu_call:
              optionCall (listModels.get (0));
              break;
            case R.id.menu_call_and_complete:
              optionCallComplete (listModels.get (0));
              break;
            case R.id.menu_edit:
              optionEdit (listModels.get (0).get_id());
              break;
            case R.id.menu_share:
              showShareDialog (listModels.get (0));
              break;
            case R.id.menu_skip_to_next_reminder:
              for (long l : listIds) optionSkip (l);
              break;
            default: return false;
          }
        }
        // Ending the mode clears the selection and resets selectionType through
        // onDestroyActionMode.
        mode.finish();
        return true;
      }
      return false;
    }

    // Called when the user exits the action mode
    @Override
    public void onDestroyActionMode (ActionMode mode) {
      // Besides restoring the status bar, clears mActionMode so onItemClick starts a new mode for
      // the next selection, and resets selectionType to -1.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        activity.getWindow().setStatusBarColor (statusBarColor);
      }
      mActionMode = null;
      selectionType = -1;
      flexibleAdapter.clearSelection();
    }
  };

  /**
   * Opens the editor for an existing reminder by passing its id in the "id" extra.
   */
  private void optionEdit(int reminderID) {
    Intent i = new Intent (activity, ReminderActivity.class);
    i.putExtra ("id", reminderID);
    startActivity(i);
  }

  /**
   * Loads the reminder by id, narrowed to int, and completes it; called from the background task.
   */
  public void optionComplete (long reminderID) {
    ReminderModel model = db.getReminder ((int)reminderID);
    optionComplete (model);
  }

  /**
   * Completing calls db.deleteReminder, unlike optionDelete's permanent delete; it then cancels
   * the scheduled alarm and the notification, the geofence for location reminders, and the alarms
   * and notifications of every pre-alarm.
   */
  private void optionComplete (ReminderModel model) {
    log.i (TAG, "Deleting Reminder " + reminderID);
    db.deleteReminder (model.get_id());
    COLNotification notification = new COLNotification (activity);
    notification.cancelAlarmManager (model.getNotifyId());
    notification.cancelNotification (model.getNotifyId());
    if (model.getLocationAlarmType() > 0) {
      (new COLGeoFences (activity)).removeGeofence (model.getNotifyId());
    }
    COLDatabasePreAlarms databasePreAlarms = new COLDatabasePreAlarms (activity);
    ArrayList<PreAlarmModel> listPreAlarms = databasePreAlarms.getPreAlarms (model.get_id());
    if (listPreAlarms.size() > 0) {
      for (PreAlarmModel preModel : listPreAlarms) {
        notification.cancelAlarmManager (preModel.getNotifyId());
        notification.cancelNotification (preModel.getNotifyId());
      }
    }
  }

  /**
   * Permanently removes a reminder: cancels alarms, notifications, geofence and pre-alarm alarms
   * first, then deletes the reminder and its pre-alarm rows. The pre-alarm notify ids are read
   * from the database, so deleting the rows first would leave those alarms scheduled. A missing
   * reminder is only logged.
   */
  protected void optionDelete (long reminderId) {
    reminderModel = db.getReminder ((int)reminderId);
    if (reminderModel == null) log.e (TAG, "No reminder found in optionDelete() for reminder ID " + reminderId);
    else {
      COLNotification notification = new COLNotification (activity);
      notification.cancelAlarmManager (reminderModel.getNotifyId());
      notification.cancelNotification (reminderModel.getNotifyId());
      if (reminderModel.getLocationAlarmType() > 0) {
        (new COLGeoFences (activity)).removeGeofence (reminderModel.getNotifyId());
      }
      COLDatabasePreAlarms databasePreAlarms = new COLDatabasePreAlarms (activity);
      ArrayList<PreAlarmModel> listPreAlarms = databasePreAlarms.getPreAlarms (reminderModel.get_id());
      if (listPreAlarms.size() > 0) {
        for (PreAlarmModel preModel : listPreAlarms) {
          notification.cancelAlarmManager (preModel.getNotifyId());
          notification.cancelNotification (preModel.getNotifyId());
        }
      }
      db.deleteReminderPermanent ((int)reminderId);
      databasePreAlarms.deleteAllPreAlarmsForReminderPermanent ((int)reminderId);
    }
  }

  protected void optionCall (ReminderModel model) {
    callContact (model.getContactPhoneNumber());
  }

  /**
   * A non-repeating reminder is completed and a repeating one skips to its next occurrence; the
   * call is placed in both cases, after the database change.
   */
  private void optionCallComplete(ReminderModel model) {
    if (model.getRepeatFrequency() == 0) optionComplete (model);
    else {
      // Repeating Reminder, snooze to next alarm
      optionSkip (model.get_id());
    }
    optionCall (model);
  }

  /**
   * Delegates to the notification helper, with the id narrowed to int and false as the second
   * argument.
   */
  private void optionSkip (long reminderId) {
    new COLNotification (activity).dismiss ((int) reminderId, false);
  }

  /**
   * ACTION_CALL needs the call permission; without it a SecurityException is shown as a toast with
   * its message, and a device with no app to handle the call gets the no-activity toast.
   */
  private void callContact (String contactPhoneNumber) {
    Uri callUri = Uri.parse ("tel:" + contactPhoneNumber);
    try {
      startActivity (new Intent (Intent.ACTION_CALL, callUri));
    } catch (SecurityException se) {
      String msg = getResources().getString (R.string.error_no_permission_dial) + " [" + se.getMessage() + "]";
      Toast.makeText (activity, msg, Toast.LENGTH_LONG).show();
    } catch (ActivityNotFoundException e) {
      Toast.makeText (activity, R.string.error_noactivity, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Shows a count message, e.g. 3 plus the moved-to-history text for mode 0, or the deleted text
   * for mode 1. The work is deferred: undo only reloads from the database, which still holds the
   * rows, while any other dismissal, including timeout or swipe, runs CompleteRemindersTask.
   */
  private void dismissDeleteSelectedReminders (final int mode, final List<Integer> selectedReminderIds) {
    String message;
    if (mode == 0) {
      message = selectedReminderIds.size() + " " + getString (R.string.reminder_moved_to_history);
    } else {
      message = selectedReminderIds.size() + " " + getString (R.string.reminder_deleted);
    }
    Snackbar snackbar = Snackbar.make (recyclerView, message, Snackbar.LENGTH_LONG);
    snackbar.setAction (R.string.undo, new View.OnClickListener() {
      @Override
      public void onClick (View v) {
        // Undo is selected, restore the deleted item
        restartLoader (loaderType);
      }
    });
    snackbar.addCallback (new BaseTransientBottomBar.BaseCallback<Snackbar>() {
      @Override
      public void onDismissed (Snackbar snackbar, int event) {
        super.onDismissed (snackbar, event);
        // DISMISS_EVENT_ACTION means the undo button was pressed, so the database stays unchanged.
        if (event != DISMISS_EVENT_ACTION) {
          new CompleteRemindersTask (mode).execute (selectedReminderIds);
        }
      }
    });
    snackbar.show();
  }

  private int getCheckedItemCount() {
    return flexibleAdapter.getSelectedItemCount();
  }

  /**
   * Shares the reminder as plain text through a chooser; a null model only shows a snackbar.
   */
  private void showShareDialog (ReminderModel model) {
    String shareBody;
    Intent share = new Intent();
    share.setAction (Intent.ACTION_SEND);
    share.setType ("text/plain");
    if (model == null) {
      Snackbar.make (activity.toolbar, "Can't share because no reminder selected!", Snackbar.LENGTH_SHORT).show();
    } else {
      // With a second note, the first note becomes the subject and the second the body; otherwise
      // the first note is the body. Example body: note2, a comma, the formatted alarm time, a
      // blank line, then the reminder URL.
      if (model.getNote2().length() > 0) {
        share.putExtra (Intent.EXTRA_SUBJECT, model.getNote());
        shareBody = model.getNote2();
      } else {
        shareBody = model.getNote();
      }
      shareBody += ", " + COLDate.formatDateTime (activity, model.getAlarmTime(), 5);
      shareBody += "\n\n" + tools.createURLFromReminder (model);
      share.putExtra (Intent.EXTRA_TEXT, shareBody);
      startActivity (Intent.createChooser (share, getString (R.string.share)));
    }
  }

  /* Swipe for delete */

  @Override
  public void onItemSwipe (int position, int direction) {
    // Swiping one reminder goes through the same deferred path as the menu: it is removed from the
    // adapter now and completed or deleted after the snackbar.
    ActiveReminderItem item = (ActiveReminderItem) flexibleAdapter.getItem (position);
    if (item != null) {
      List<Integer> list = new ArrayList<> (1);
      list.add (item.getReminderModel().get_id());
      // Right swipe completes (mode 0); any other direction deletes permanently (mode 1).
      int mode = direction == ItemTouchHelper.RIGHT ? 0 : 1;
      dismissDeleteSelectedReminders (mode, list);
      flexibleAdapter.removeItem (position);
    }
  }

  /**
   * Required by the swipe listener interface; drag and swipe state changes need no handling here.
   */
  @Override
  public void onActionStateChanged (RecyclerView.ViewHolder viewHolder, int actionState) {

  }

  /* Async Task */
  private class CompleteRemindersTask extends AsyncTask<List<Integer>, Integer, Integer> {

    /**
     * Values match the mode argument of dismissDeleteSelectedReminders: 0 completes and 1 deletes
     * permanently.
     */
    static final int MODE_COMPLETE = 0, MODE_DELETE = 1;
    private int maxCount;
    private int mode = MODE_COMPLETE;
    CompleteRemindersTask (int mode) {
      this.mode = mode;
    }
    public void setMode (int mode) {
      this.mode = mode;
    }

    /**
     * Runs on a worker thread and processes only the first list passed to execute, calling
     * optionComplete or optionDelete for each id in order.
     */
    @SafeVarargs
    @Override
    protected final Integer doInBackground (List<Integer>... listLists) {
      List<Integer> list = listLists[0];
      maxCount = list.size();
      log.i (TAG, maxCount + " reminders to complete!");

      for (int element : list) {
        long elementLong = element;
        if (this.mode == MODE_COMPLETE) {
          optionComplete (elementLong);
        } else if (this.mode == MODE_DELETE) {
          optionDelete (elementLong);
        }
      }
      return 0;
    }

    /**
     * Runs on the main thread after the work; getString fails when the fragment is no longer
     * attached, so the logging is wrapped in a try.
     */
    @Override
    protected void onPostExecute (Integer result) {
      try {
        if (mode == MODE_DELETE) log.i (TAG, result + " " + getString (R.string.reminder_deleted));
        else log.i (TAG, result + " " + getString (R.string.reminder_moved_to_history));
      } catch (Exception e) {
        log.e (TAG, "onPostExecute Exception", e);
      }
      super.onPostExecute (result);
    }
  }
}
