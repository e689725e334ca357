/*
 * Binds one reminder to a swipeable row in a FlexibleAdapter list, placed under an
 * ActiveReminderHeaderItem section. bindViewHolder fills the row from the ReminderModel, reading
 * colors, icons, text sizes and helpers that the fragment shares. It also starts image loads for
 * an attached picture or a contact photo. Each load runs in a BitmapWorkerTask, and the target
 * ImageView first receives an AsyncDrawable placeholder that weakly points at that task. This lets
 * a later bind on a recycled view find, cancel or keep the task. A finished task sets its bitmap
 * only if the view still points at it.
 */
package com.obvero.reminder.items;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvero.reminder.R;
import com.obvero.reminder.fragments.ActiveRemindersFragment;
import com.obvero.reminder.helper.COLContactHelper;
import com.obvero.reminder.helper.COLDate;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.models.ReminderModel;
import com.obvero.reminder.models.RepeatModel;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import de.hdodenhof.circleimageview.CircleImageView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.utils.DrawableUtils;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.lang.ref.WeakReference;
import java.util.List;

public class ActiveReminderItem extends AbstractSectionableItem<ActiveReminderItem.ActiveRemindersViewHolder, ActiveReminderHeaderItem>
{
  private final Context context;
  private final long today;
  private final ReminderModel reminderModel;
  private final ActiveRemindersFragment frag;
  /**
   * Names the class in the fragment's log calls made by this item and its image tasks.
   */
  private final String TAG = getClass().getSimpleName();

  public ActiveReminderItem(Context context, ActiveReminderHeaderItem header, ReminderModel reminderModel, ActiveRemindersFragment frag)
  {
    super(header);
    setSwipeable(true);

    this.context = context;
    this.frag = frag;
    // Snapshot taken when the item is built; the overdue check in bindViewHolder compares the
    // alarm time against this value, not the clock at bind time.
    this.today = frag.today;
    this.reminderModel = reminderModel;
  }

  @Override
  public int hashCode()
  {
    // Identity is delegated to the model, so the adapter treats two items wrapping equal models as
    // the same row, whatever their header.
    return reminderModel.hashCode();
  }

  @Override
  public boolean equals(Object inObject)
  {
    boolean result = false;
    if (inObject instanceof ActiveReminderItem)
    {
      ActiveReminderItem inItem = (ActiveReminderItem) inObject;
      result = reminderModel.equals(inItem.reminderModel);
    }
    return result;
  }

  @Override
  public int getLayoutRes()
  {
    return R.layout.active_reminders_item_holder;
  }

  public ReminderModel getReminderModel()
  {
    return reminderModel;
  }

  @Override
  public ActiveRemindersViewHolder createViewHolder(View view, FlexibleAdapter adapter)
  {
    return new ActiveRemindersViewHolder(view, adapter);
  }

  @Override
  public void bindViewHolder(FlexibleAdapter adapter, ActiveRemindersViewHolder holder, int position, List payloads)
  {
    // An empty payload list means a full bind, not a partial update, so only then are the
    // selectable backgrounds rebuilt. The same drawable goes on the whole row and on the swiping
    // front layer so both look alike.
    if (payloads.size() == 0)
    {
      Drawable backgroundDrawable = DrawableUtils.getSelectableBackgroundCompat(
          frag.listViewBackgroundColor,
          ContextCompat.getColor(context, R.color.list_select_blue_grey),
          DrawableUtils.getColorControlHighlight(context));
      DrawableUtils.setBackgroundCompat(holder.itemView, backgroundDrawable);
      DrawableUtils.setBackgroundCompat(holder.frontView, backgroundDrawable);
    }

    // A location alarm type above zero replaces the time text with the location name and a map
    // marker icon; zero falls through to the formatted alarm time.
    if (reminderModel.getLocationAlarmType() > 0)
    {
      holder.tvTime.setText(reminderModel.getLocation());

      frag.log.i(TAG, "Location: " + reminderModel.getLocation());
      frag.log.i(TAG, "LAT: " + reminderModel.getLocationLat());
      frag.log.i(TAG, "LONG: " + reminderModel.getLocationLong());

      holder.tvTime.setCompoundDrawablesWithIntrinsicBounds(holder.icLocation, null, null, null);
    }
    else
    {
      holder.tvTime.setText(COLDate.formatDateTime(context, reminderModel.getAlarmTime(), 5));
      holder.tvTime.setCompoundDrawables(holder.icClock, null, null, null);
    }

    if (frag.showTimeUntil)
    {
      // Alarm type 1 reads as arrival and 2 as leaving. Any other value shows the time left until
      // the alarm, or the time past it with the tinted overdue icon once the alarm is not after
      // the snapshot in today.
      switch (reminderModel.getLocationAlarmType())
      {
        case 1:
          holder.tvTimeUntil.setCompoundDrawablesWithIntrinsicBounds(frag.icLocationArriving, null, null, null);
          holder.tvTimeUntil.setText(context.getString(R.string.arrival));
          break;
        case 2:
          holder.tvTimeUntil.setCompoundDrawablesWithIntrinsicBounds(frag.icLocationLeaving, null, null, null);
          holder.tvTimeUntil.setText(context.getString(R.string.leaving));
          break;
        default:
          if (reminderModel.getAlarmTime() > today)
          {
            holder.tvTimeUntil.setText(COLTools.calculateDiffTime(reminderModel.getAlarmTime(), false));
            holder.tvTimeUntil.setCompoundDrawables(holder.icTimeLapse, null, null, null);
          }
          else
          {
            holder.tvTimeUntil.setText(COLTools.calculateDiffTime(reminderModel.getAlarmTime(), true));
            holder.tvTimeUntil.setCompoundDrawablesWithIntrinsicBounds(holder.icTimeLapseOverdue, null, null, null);
          }
          break;
      }
    }
    else
    {
      // Only hidden here and never made visible again in this method, so the row relies on the
      // layout's initial visibility when showTimeUntil is on.
      holder.tvTimeUntil.setVisibility(View.GONE);
    }

//Holt sich den String der wiederholten Reminder
    RepeatModel rm = new RepeatModel(reminderModel);
    // Only frequency 4 copies the selected weekdays into the RepeatModel before the repeat text is
    // formatted from it and the alarm time.
    if (reminderModel.getRepeatFrequency() == 4)
    {
      rm.setDaysSelected(reminderModel.getRepeatDays());
    }

    holder.tvRepeat.setVisibility(View.VISIBLE);
    holder.tvRepeat.setText(frag.tools.getFormattedRepeatText(rm, reminderModel.getAlarmTime()));

    switch (reminderModel.getPriority())
    {
      case 0:
        holder.ivPrio.setVisibility(View.GONE);
        break;
      case 1:
        holder.ivPrio.setImageDrawable(holder.icPrio1);
        holder.ivPrio.setVisibility(View.VISIBLE);
        break;
      case 2:
        holder.ivPrio.setImageDrawable(holder.icPrio2);
        holder.ivPrio.setVisibility(View.VISIBLE);
        break;
      case 3:
        holder.ivPrio.setImageDrawable(holder.icPrio3);
        holder.ivPrio.setVisibility(View.VISIBLE);
        break;
    }

    // Birthday text and the second note line are hidden first, because a recycled holder may still
    // show them from another reminder; the type switch below turns them back on for the cases that
    // need them.
    holder.tvBirthday.setVisibility(View.GONE);

    holder.tvTextLine.setVisibility(View.VISIBLE);
    holder.tvTextLine.setText(reminderModel.getNote());

    holder.tvTextLine2.setVisibility(View.GONE);
    if (reminderModel.getNote2().length() > 0)
    {
      holder.tvTextLine2.setText(reminderModel.getNote2());
      holder.tvTextLine2.setVisibility(View.VISIBLE);
    }


    // Types 0, 1, 2 and 5 each pick a colored circle and category icon. Type 5 also shows the days
    // until the birthday and moves the contact name into the first line, with the note shifted to
    // the second line.
    switch (reminderModel.getType())
    {
      case 0:
        holder.ivCircle.setImageDrawable(frag.circleMisc);
        holder.ivIcon.setImageDrawable(frag.icCategoryMisc);
        break;
      case 1:
        holder.ivCircle.setImageDrawable(frag.circleParking);
        holder.ivIcon.setImageDrawable(frag.icCategoryParking);
        break;
      case 2:
        holder.ivCircle.setImageDrawable(frag.circlePhone);
        holder.ivIcon.setImageDrawable(frag.icCategoryPhone);
        holder.icivCircleSmall.setImageDrawable(frag.icCategoryPhoneSmall);
        break;
      case 5:
        holder.ivCircle.setImageDrawable(frag.circleBirthday);
        holder.ivIcon.setImageDrawable(frag.icCategoryBirthday);
        holder.icivCircleSmall.setImageDrawable(frag.icCategoryBirthdaySmall);
        holder.tvBirthday.setVisibility(View.VISIBLE);
        holder.tvBirthday.setText(frag.tools.getBirthdayTextInDays(reminderModel.getBirthdayDate()));
        holder.tvTextLine.setText(reminderModel.getContactName());
        if (reminderModel.getNote().length() > 0)
        {
          holder.tvTextLine2.setText(reminderModel.getNote());
          holder.tvTextLine2.setVisibility(View.VISIBLE);
        }
        else
        {
          holder.tvTextLine2.setVisibility(View.GONE);
        }
        break;
    }

    // These resets come after the type switch, so the small circle icon set for types 2 and 5
    // stays hidden unless the reminder has a contact lookup key below.
    holder.ivIcon.setVisibility(View.VISIBLE);
    holder.civContactImage.setVisibility(View.GONE);
    holder.ivPhoto.setVisibility(View.GONE);
    holder.icivCircleSmall.setVisibility(View.GONE);

    // A picture loads with the image placeholder. The reminder id goes into the view tag so the
    // fragment's shared click listener can tell which reminder was tapped.
    if (!reminderModel.getPictureUri().equals(Uri.EMPTY))
    {
      holder.ivPhoto.setVisibility(View.VISIBLE);

      loadBitmap(reminderModel.getPictureUri(), holder.ivPhoto, 0);

      holder.ivPhoto.setClickable(true);
      holder.ivPhoto.setFocusable(false);
      holder.ivPhoto.setTag(reminderModel.get_id());
      holder.ivPhoto.setOnClickListener(frag.ivPhotoOnClick());
    }

    if (reminderModel.getContactLookupKey().length() > 0)
    {
      holder.ivIcon.setVisibility(View.GONE);
      holder.civContactImage.setVisibility(View.VISIBLE);
      // A contact lookup key takes the place of the category icon. The photo loads from a contacts
      // lookup URI built from that key, and a tap opens the system quick-contact panel for that
      // same URI.
      final Uri contactLookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, reminderModel.getContactLookupKey());
      loadBitmap(contactLookupUri, holder.civContactImage, 1);

      holder.civContactImage.setClickable(true);
      holder.civContactImage.setFocusable(false);
      holder.civContactImage.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          ContactsContract.QuickContact.showQuickContact(context, v, contactLookupUri, ContactsContract.QuickContact.MODE_SMALL, null);
        }
      });
      holder.icivCircleSmall.setVisibility(View.VISIBLE);
    }

    holder.reminderId = Long.valueOf(reminderModel.get_id());
  }

  private void loadBitmap(Uri imageUri, ImageView imageView, int type)
  {
    // A load starts only when cancelPotentialWork finds no task already loading this same Uri into
    // the view. The placeholder is installed before execute so that a rebind of this view can find
    // the new task at once.
    if (cancelPotentialWork(imageUri, imageView))
    {

      final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
      final AsyncDrawable asyncDrawable =
          new AsyncDrawable(context.getResources(), type == 0 ? frag.bitmapPlaceHolderImage : frag.bitmapPlaceHolderContact, task);
      imageView.setImageDrawable(asyncDrawable);
      task.execute(imageUri);
    }
  }

  /**
   * Returns false only when the view's current task was given the very same Uri instance, since
   * the check compares references. The task's uri stays Uri.EMPTY until doInBackground starts, so
   * a task that is still pending counts as different and is cancelled. A view with no
   * AsyncDrawable returns true.
   */
  private static boolean cancelPotentialWork(Uri imageUri, ImageView imageView)
  {
    boolean result = true;
    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
    if (bitmapWorkerTask != null)
    {
      if (bitmapWorkerTask.uri != imageUri)
      {
        bitmapWorkerTask.cancel(true);
      }
      else
      {
        result = false;
      }
    }
    return result;
  }

  /**
   * The task is reachable only while the view still shows the placeholder; once onPostExecute sets
   * the real bitmap, this returns null.
   */
  private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView)
  {
    if (imageView != null)
    {
      final Drawable drawable = imageView.getDrawable();
      if (drawable instanceof AsyncDrawable)
      {
        final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
        return asyncDrawable.getBitmapWorkerTask();
      }
    }
    return null;
  }

  /**
   * The placeholder bitmap that links a view to its loading task. The weak reference means the
   * drawable never keeps a finished or cancelled task alive.
   */
  private static class AsyncDrawable extends BitmapDrawable
  {
    private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

    AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask)
    {
      super(res, bitmap);
      bitmapWorkerTaskReference =
          new WeakReference<>(bitmapWorkerTask);
    }

    BitmapWorkerTask getBitmapWorkerTask()
    {
      return bitmapWorkerTaskReference.get();
    }
  }

  private class BitmapWorkerTask extends AsyncTask<Uri, Void, Bitmap>
  {
    private final WeakReference<ImageView> imageViewReference;
    private Uri uri = Uri.EMPTY;
    /**
     * The target size is 150 density-independent pixels. On a screen with density 2.0 this is 300
     * px, used as both the width and height limits when a thumbnail is decoded.
     */
    private final int px = (int) (context.getResources().getDisplayMetrics().density * 150f);
    /**
     * Created lazily on the first non-file Uri and then reused for later loads by this task.
     */
    private COLContactHelper contactHelper;


    BitmapWorkerTask(ImageView imageView)
    {
      // Use a WeakReference to ensure the ImageView can be garbage collected
      imageViewReference = new WeakReference<>(imageView);
    }

    @Override
    protected Bitmap doInBackground(Uri... params)
    {
      Bitmap result = null;
      uri = params[0];
      // The Uri is recorded before any check so that cancelPotentialWork can compare it. An empty
      // Uri or an already cancelled task skips the load and returns null.
      if (!uri.equals(Uri.EMPTY) && !isCancelled() && context != null)
      {
        // File Uris load through a thumbnail Uri from the fragment's tools, and an empty thumbnail
        // Uri yields no bitmap. Every other scheme is treated as a contact and read through
        // COLContactHelper.
        if (uri.getScheme().equals("file"))
        {
          Uri thumbnailUri = frag.tools.getThumbnailUri(uri);
          if (!thumbnailUri.equals(Uri.EMPTY))
          {
            result = frag.graphics.getBitmapFromFileUri(thumbnailUri, px, px);
          }
        }
        else
        {
          if (contactHelper == null)
          {
            contactHelper = new COLContactHelper(context);
          }
          result = contactHelper.getContactPhoto(uri, true);
        }
      }

      return result;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
      // A cancelled task drops its bitmap so that a superseded load never reaches the view.
      if (isCancelled())
      {
        bitmap = null;
      }

      if (imageViewReference != null && bitmap != null)
      {
        final ImageView imageView = imageViewReference.get();
        if (imageView == null)
        {
          frag.log.e(TAG, "ImageView was null in BitmapWorkerTask PostExecute");
        }
        else
        {
          final BitmapWorkerTask bitmapWorkerTask =
              getBitmapWorkerTask(imageView);
          // The view may have been rebound to another reminder with a newer task, so the bitmap is
          // set only if the view's placeholder still points at this task.
          if (this == bitmapWorkerTask)
          {
            imageView.setImageBitmap(bitmap);
          }
        }
      }
    }
  }

  /**
   * Provide a reference to the views for each data item
   * Complex data items may need more than one view per item,
   * and you provide access to all the views for a data item in a view holder
   */
  class ActiveRemindersViewHolder extends FlexibleViewHolder
  {

    private final View frontView;
    private final View rearLeftView;
    private final View rearRightView;
    final ImageView ivDeleteRearLeft;
    final ImageView ivDismissRearRight;
    final TextView tvTextLine;
    final TextView tvTextLine2;
    final TextView tvTime;
    final TextView tvTimeUntil;
    final TextView tvRepeat;
    final ImageView ivIcon;
    final ImageView ivCircle;
    final ImageView ivPhoto;
    final ImageView ivPrio;
    final RelativeLayout.LayoutParams p;
    final TextView tvBirthday;
    Long reminderId;
    final CircleImageView civContactImage;
    final IconicsDrawable icTimeLapse;
    final IconicsDrawable icTimeLapseOverdue;
    final ImageView icivCircleSmall;
    final IconicsDrawable icPrio1;
    final IconicsDrawable icPrio2;
    final IconicsDrawable icPrio3;
    final IconicsDrawable icLocation;
    final IconicsDrawable icClock;

    ActiveRemindersViewHolder(View view, FlexibleAdapter adapter)
    {
      super(view, adapter);

      frontView = view.findViewById(R.id.front_view);
      rearLeftView = view.findViewById(R.id.rear_left_view);
      rearRightView = view.findViewById(R.id.rear_right_view);

      ivDeleteRearLeft = (ImageView) view.findViewById(R.id.ivDeleteRearRight);
      ivDeleteRearLeft.setImageDrawable(frag.icDeleteRearLeft);
      ivDismissRearRight = (ImageView) view.findViewById(R.id.ivDismissRearLeft);
      ivDismissRearRight.setImageDrawable(frag.icDismissRearRight);
      tvTextLine = (TextView) view.findViewById(R.id.tvTextLine);
      tvTextLine.setTextColor(frag.colorReminderText);
      // The first holder created stores its layout's default typeface in the fragment, so every
      // later holder reuses that one typeface unless the fragment sets another.
      if (frag.tfCurrentInUse == null)
      {
        frag.tfCurrentInUse = tvTextLine.getTypeface();
      }
      tvTextLine.setTypeface(frag.tfCurrentInUse, frag.textStyleReminderText);
      tvTextLine.setTextSize(frag.fsReminderText);
      tvTextLine2 = (TextView) view.findViewById(R.id.tvTextLine2);
      tvTextLine2.setTextColor(frag.colorReminderText);
      tvTextLine2.setTypeface(frag.tfCurrentInUse, frag.textStyleReminderText);
      // The second note line is two units smaller than the main text; for a reminder text size of
      // 16 it becomes 14.
      tvTextLine2.setTextSize(frag.fsReminderText - 2);
      tvTime = (TextView) view.findViewById(R.id.tvTime);
      tvTime.setTextColor(frag.colorDateTime);
      tvTime.setTypeface(frag.tfCurrentInUse, frag.textStyleDateTime);
      tvTime.setTextSize(frag.fsDateTime);
      tvTimeUntil = (TextView) view.findViewById(R.id.tvTimeUntil);
      tvTimeUntil.setTextColor(frag.colorDateTime);
      tvTimeUntil.setTypeface(frag.tfCurrentInUse, frag.textStyleDateTime);
      tvTimeUntil.setTextSize(frag.fsDateTime);
      tvRepeat = (TextView) view.findViewById(R.id.tvRepeat);
      tvRepeat.setCompoundDrawables(frag.tools.getIcon(CommunityMaterial.Icon.cmd_repeat, 18, true), null, null, null);
      tvRepeat.setTextColor(frag.colorDateTime);
      tvRepeat.setTypeface(frag.tfCurrentInUse, frag.textStyleDateTime);
      tvRepeat.setTextSize(frag.fsDateTime);
      ivIcon = (ImageView) view.findViewById(R.id.ivReminderType);
      ivCircle = (ImageView) view.findViewById(R.id.ivCircle);
      ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);

      ivPrio = (ImageView) view.findViewById(R.id.ivPrio);

      p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
      // ALIGN_PARENT_END exists only from API 17, so older devices get only ALIGN_PARENT_RIGHT.
      if (Build.VERSION.SDK_INT >= 17)
      {
        p.addRule(RelativeLayout.ALIGN_PARENT_END, 1);
      }
      p.setMargins(0, frag.topMargin, frag.rightMargin, 0);

      tvBirthday = (TextView) view.findViewById(R.id.tvBirthday);
      tvBirthday.setCompoundDrawables(frag.tools.getIconCategory(5, 18, false, true), null, null, null);
      tvBirthday.setTextColor(frag.colorDateTime);
      tvBirthday.setTextSize(frag.fsDateTime);
      // Starts at zero until bindViewHolder stores the bound reminder's id.
      reminderId = 0L;
      civContactImage = (CircleImageView) view.findViewById(R.id.civContactImage);
      icTimeLapse = frag.tools.getIcon(CommunityMaterial.Icon.cmd_timelapse, 18, true);
      // Unlike the other icons it is built with false for the last flag and then tinted with the
      // overdue color, marking reminders whose time has passed.
      icTimeLapseOverdue = frag.tools.getIcon(CommunityMaterial.Icon.cmd_timelapse, 18, false).color(ContextCompat.getColor(context, R.color.overdue));
      icivCircleSmall = (ImageView) view.findViewById(R.id.icivCircleSmall);
      icPrio1 = frag.tools.getIcon(CommunityMaterial.Icon.cmd_numeric_1_box_outline, 18, true);
      icPrio2 = frag.tools.getIcon(CommunityMaterial.Icon.cmd_numeric_2_box_outline, 18, true);
      icPrio3 = frag.tools.getIcon(CommunityMaterial.Icon.cmd_numeric_3_box_outline, 18, true);
      icLocation = frag.tools.getIcon(CommunityMaterial.Icon.cmd_map_marker, 18, true);
      icClock = frag.tools.getIcon(CommunityMaterial.Icon.cmd_calendar_clock, 18, true);
    }


    /**
     * Return the View to translate/animate when the Front layer is in SwipeState.
     */
    @Override
    public View getFrontView()
    {
      return frontView;
    }

    /**
     * Return the leftView to show when user swipes right.
     */
    @Override
    public View getRearLeftView()
    {
      return rearLeftView;
    }

    /**
     * Return the rightView to show when user swipes left.
     */
    @Override
    public View getRearRightView()
    {
      return rearRightView;
    }
  }

}
