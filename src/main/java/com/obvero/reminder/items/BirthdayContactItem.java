/*
 * Binds one contact's birthday row in a FlexibleAdapter list: name, formatted birthday, age,
 * account label and a round contact photo that opens the system quick-contact card when tapped.
 * bindViewHolder fills the BirthdayContactsViewHolder views from the BirthdayContactModel, using
 * the owning fragment for colors, date parsing, icons and the placeholder image. Photos load off
 * the main thread: loadBitmap installs an AsyncDrawable that shows the placeholder and weakly
 * points at its BitmapWorkerTask. cancelPotentialWork and onPostExecute use that link to tell
 * whether a recycled ImageView still wants a given result. Item identity comes from the model's
 * id, so equals and hashCode must keep agreeing on it.
 */
package com.obvero.reminder.items;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvero.reminder.R;
import com.obvero.reminder.fragments.BirthdayContactFragment;
import com.obvero.reminder.helper.COLDate;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.models.BirthdayContactModel;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import de.hdodenhof.circleimageview.CircleImageView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.utils.DrawableUtils;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

/**
 * Row item that belongs to a BirthdayContactHeaderItem section; the header is handed to the
 * superclass at construction.
 */
public class BirthdayContactItem extends AbstractSectionableItem<BirthdayContactItem
        .BirthdayContactsViewHolder, BirthdayContactHeaderItem> {

    /**
     * Taken from the fragment when the item is created and used for resources and the content
     * resolver, including from the background photo task.
     */
    private final Context context;
    private final BirthdayContactModel birthdayContactModel;
    /**
     * Owning fragment, which supplies the list background color, COLTools and the placeholder
     * bitmap shared by every row.
     */
    private final BirthdayContactFragment frag;

    public BirthdayContactItem(BirthdayContactHeaderItem header, BirthdayContactModel birthdayContact, BirthdayContactFragment frag) {
        super(header);
        this.birthdayContactModel = birthdayContact;
        this.frag = frag;
        this.context = frag.getContext();
    }

    @Override
    public boolean equals(Object inObject) {
        // Two items are equal when their models share an id, so the adapter treats a rebuilt item
        // for the same contact as the same row.
        return inObject instanceof BirthdayContactItem && this.getBirthdayContactModel().get_id() == ((BirthdayContactItem) inObject).getBirthdayContactModel().get_id();
    }

    @Override
    public int hashCode() {
        // Hashes the id's decimal string, so equal ids give equal hashes, as equals requires.
        return String.valueOf(getBirthdayContactModel().get_id()).hashCode();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.birthday_contact_item;
    }

    @Override
    public BirthdayContactsViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new BirthdayContactsViewHolder(view, adapter);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bindViewHolder(final FlexibleAdapter adapter, final BirthdayContactsViewHolder holder, int position, List payloads) {
        // Context of the bound view; it shadows the field for the rest of this method and for the
        // click listener.
        final Context context = holder.itemView.getContext();
        // Background
        if (payloads.size() == 0) {
            // Set only on a full bind; a bind with payloads is a partial update and keeps the
            // existing background.
            Drawable background = DrawableUtils.getSelectableBackgroundCompat(
                    frag.getListViewBackgroundColor(),
                    ContextCompat.getColor(context, R.color.list_select_blue_grey),
                    DrawableUtils.getColorControlHighlight(context));
            DrawableUtils.setBackgroundCompat(holder.itemView, background);
        }

        holder.tvContactName.setText(getBirthdayContactModel().getDisplayName());

        // parseBirthday signals a missing or unparseable date with -1, and both branches below
        // check for it before trusting cal.
        final long bd = frag.getCOLTools().parseBirthday(getBirthdayContactModel().getBirthdayDate());
        final Calendar cal = Calendar.getInstance();

        if (bd != -1) {
            cal.setTimeInMillis(bd);
            // A year of 1850 marks a birthday without a year, so such dates use format 3 instead
            // of 1, and the age block is hidden below.
            if (cal.get(Calendar.YEAR) == 1850) {
                holder.tvContactBirthdayDate.setText(COLDate.formatDate(context, bd, 3));
            } else {
                holder.tvContactBirthdayDate.setText(COLDate.formatDate(context, bd, 1));
            }
        } else {
            holder.tvContactBirthdayDate.setText("");
        }

        if (bd == -1 || cal.get(Calendar.YEAR) == 1850) { // in case the Year is not set
            holder.llBirthdayAge.setVisibility(View.GONE);
        } else {
            // Value from COLTools shown in the years field; it is reached only when a real year is
            // known.
            final int y = (int) COLTools.calculateDiffTime(bd, true, 1);
            holder.llBirthdayAge.setVisibility(View.VISIBLE);
            holder.tvContactYears.setText(String.valueOf(y));
        }

        // Only "skype" and "google" get an icon and a fixed label; any other account type is shown
        // as its raw string with the drawable cleared, so a recycled row never keeps an old icon.
        switch (getBirthdayContactModel().getAccountType()) {
            case "skype":
                holder.tvContactAccountInfo.setCompoundDrawables(frag.getCOLTools().getIcon(CommunityMaterial.Icon.cmd_skype, 16, true), null, null, null);
                holder.tvContactAccountInfo.setText("Skype");
                break;
            case "google":
                holder.tvContactAccountInfo.setCompoundDrawables(frag.getCOLTools().getIcon(CommunityMaterial.Icon.cmd_google, 16, true), null, null, null);
                holder.tvContactAccountInfo.setText("Google");
                break;
            default:
                holder.tvContactAccountInfo.setCompoundDrawables(null, null, null, null);
                holder.tvContactAccountInfo.setText(getBirthdayContactModel().getAccountType());
                break;
        }
        // Starts or reuses the background photo load for this contact's ImageView.
        this.loadBitmap(getBirthdayContactModel().getContactId(), holder.circleImageView);

        // Built from the contact id, the same URI form that openPhoto uses, and handed to the
        // quick-contact card on tap.
        final Uri contactUri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, getBirthdayContactModel().getContactId());

        holder.circleImageView.setClickable(true);
        // Clickable but not focusable, so the avatar reacts to taps without becoming a focus
        // target itself.
        holder.circleImageView.setFocusable(false);
        holder.circleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactsContract.QuickContact.showQuickContact(context, view, contactUri, ContactsContract.QuickContact.MODE_SMALL, null);
            }
        });
    }

    public BirthdayContactModel getBirthdayContactModel() {
        return birthdayContactModel;
    }

    /**
     * Shows the placeholder right away and starts a decode only when no task for this same id is
     * already attached to the view.
     */
    private void loadBitmap(Long id, ImageView imageView) {
        if (cancelPotentialWork(id, imageView)) {
            BirthdayContactItem.BitmapWorkerTask task = new BirthdayContactItem.BitmapWorkerTask(imageView);
            // The drawable carries the task reference, so later calls can find and cancel work
            // attached to this ImageView.
            BirthdayContactItem.AsyncDrawable asyncDrawable = new BirthdayContactItem.AsyncDrawable(context.getResources(), frag.getBitmapPlaceHolder(), task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(id);
        }
    }

    /**
     * Returns false only when the view already has a task whose contactId equals id. A task for
     * another id is cancelled and true is returned, and so is a task whose contactId is still null
     * because doInBackground has not started. Example: a row recycled from contact 5 to contact 7
     * cancels the task for 5 and loads 7.
     */
    private static boolean cancelPotentialWork(Long id, ImageView imageView) {
        BirthdayContactItem.BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            Long bitmapData = bitmapWorkerTask.contactId;
            if (bitmapData == null || !bitmapData.equals(id)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Returns null for a null view or for a view whose drawable is not an AsyncDrawable, as after
     * onPostExecute has replaced it with the real bitmap.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BirthdayContactItem.AsyncDrawable) {
                BirthdayContactItem.AsyncDrawable asyncDrawable = (BirthdayContactItem.AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Placeholder drawable that also records which task is loading into its ImageView; the
     * reference is weak, so the drawable does not keep a finished task alive.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap,
                      BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<>(bitmapWorkerTask);
        }

        BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }


    private class BitmapWorkerTask extends AsyncTask<Long, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        /**
         * Set only when the background work starts, so it stays null until then, and
         * cancelPotentialWork relies on that.
         */
        private Long contactId;


        BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(Long... params) {
            contactId = params[0];
            InputStream is = openPhoto(contactId);
            // With no photo stream, the fragment's placeholder is returned so the view still ends
            // on an image.
            Bitmap bitmap = (is != null ? BitmapFactory.decodeStream(is) : frag.getBitmapPlaceHolder());
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            return bitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        // #onPostExecute must run on the main thread.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task drops its result so it never overwrites a view that now belongs to
            // another contact.
            if (isCancelled()) {
                bitmap = null;
            }

            if (bitmap != null) {
                ImageView imageView = imageViewReference.get();
                // Only the task still attached to the view's current drawable may set the bitmap.
                // If the row was rebound to a new task, or the view was collected, the lookup does
                // not match this task.
                BitmapWorkerTask bitmapWorkerTask =
                        getBitmapWorkerTask(imageView);
                // Change bitmap only if this process is still associated with it.
                if (this == bitmapWorkerTask) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Looks up the row's views once per inflated layout so that each bind reuses them.
     */
    class BirthdayContactsViewHolder extends FlexibleViewHolder {
        private final TextView tvContactName;
        private final TextView tvContactBirthdayDate;
        private final TextView tvContactYears;
        private final TextView tvContactAccountInfo;
        private final CircleImageView circleImageView;
        private final LinearLayout llBirthdayAge;

        BirthdayContactsViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            this.tvContactName = (TextView) view.findViewById(R.id.tvContactName);
            this.tvContactBirthdayDate = (TextView) view.findViewById(R.id.tvContactBirthdayDate);
            this.tvContactYears = (TextView) view.findViewById(R.id.tvContactYears);
            this.tvContactAccountInfo = (TextView) view.findViewById(R.id.tvContactAccountInfo);
            this.circleImageView = (CircleImageView) view.findViewById(R.id.civContactImage);
            this.llBirthdayAge = (LinearLayout) view.findViewById(R.id.llBirthdayAge);
        }

    }

    /**
     * Opens the contact's photo stream on the background thread, preferring the high-resolution
     * photo on Ice Cream Sandwich and later; the result may be null, which doInBackground handles.
     */
    private InputStream openPhoto(long contactId) {
        ContentResolver cr = context.getContentResolver();
        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        return (
                COLTools.getFirmwareVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
                        ContactsContract.Contacts.openContactPhotoInputStream(cr, photoUri, true)
                        : ContactsContract.Contacts.openContactPhotoInputStream(cr, photoUri));
    }
}
