/*
 * Shows one contact's birthday as a row in a sectioned list under a BirthdayHeaderItem. Binding
 * parses the stored birthday through the fragment's ReminderTools, formats the date with or
 * without the year, and shows the age only when a full year is known. It also labels the account
 * type and loads the contact's photo, which opens a quick-contact popup on tap. Rows are
 * identified by the contact's row id alone.
 */
package app.reminderlist;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.contacts.DateHelper;
import app.contacts.ReminderTools;
import app.model.ContactRow;

import com.obvero.reminder.R;
import com.obvero.reminder.fragments.BirthdayContactFragment;
import com.google.android.material.imageview.ShapeableImageView;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import eu.davidea.flexibleadapter.utils.DrawableUtils;

import eu.davidea.viewholders.FlexibleViewHolder;

import eu.davidea.flexibleadapter.items.AbstractSectionableItem;

import java.util.Calendar;
import java.util.List;

public class BirthdayContactItem extends AbstractSectionableItem {

    private final ContactRow contact;
    private final BirthdayContactFragment fragment;

    public BirthdayContactItem(BirthdayHeaderItem header, ContactRow data, BirthdayContactFragment fragment) {
        super(header);
        this.contact = data;
        this.fragment = fragment;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.birthday_contact_item;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only getRowId, so rows for the same contact row count as the same item
        // even if their other fields differ.
        return o instanceof BirthdayContactItem && getContact().getRowId() == ((BirthdayContactItem) o).getContact().getRowId();
    }

    @Override
    public int hashCode() {
        // Hashing the decimal string of the row id keeps the hash consistent with equals.
        return String.valueOf(getContact().getRowId()).hashCode();
    }

    @Override
    public BirthdayContactViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new BirthdayContactViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindContactItem(adapter, (BirthdayContactViewHolder) holder, position, payloads);
    }

    public void bindContactItem(FlexibleAdapter adapter, BirthdayContactViewHolder holder, int position,
                                List payloads) {
        final Context context = holder.itemView.getContext();

        // Only a full bind with no payloads rebuilds the selectable background, from the
        // fragment's item color, a blue-grey selection color and the theme highlight.
        if (payloads.size() == 0) {
            Drawable drawable = DrawableUtils.getSelectableBackgroundCompat(fragment.getItemBackgroundColor(),
                    ContextCompat.getColor(context,
                    R.color.list_select_blue_grey),
                    DrawableUtils.getColorControlHighlight(context));
            DrawableUtils.setBackgroundCompat(holder.itemView, drawable);
        }

        holder.nameText.setText(getContact().getDisplayName());
        // The result is a millisecond timestamp, or -1 when no date could be parsed.
        long birthdayDate = fragment.getReminderTools().parseBirthday(getContact().getData());
        Calendar calendar = Calendar.getInstance();
        // A parse result of -1 clears the date text and leaves the calendar at the current
        // time.
        if (birthdayDate != -1) {
            calendar.setTimeInMillis(birthdayDate);
            // 1850 marks a birthday stored without a year
            if (calendar.get(Calendar.YEAR) == 1850) {
                // Format 3 is used for year-less dates and format 1 for full ones.
                holder.birthdayDateText.setText(DateHelper.formatDate(context, birthdayDate, 3));
            } else {
                holder.birthdayDateText.setText(DateHelper.formatDate(context, birthdayDate, 1));
            }
        } else {
            holder.birthdayDateText.setText("");
        }

        // The -1 check comes first because on that path the calendar still holds the current time.
        // A year of 1850 also hides the age, since there is no real year to count from.
        if (birthdayDate == -1 || calendar.get(Calendar.YEAR) == 1850) {
            holder.ageLayout.setVisibility(View.GONE);
        } else {
            // The age is the whole-year difference that ReminderTools computes from the birthday,
            // cast to int.
            int diffInYears = (int) ReminderTools.getDiffInUnits(birthdayDate, true, 1);
            holder.ageLayout.setVisibility(View.VISIBLE);
            holder.yearsText.setText(String.valueOf(diffInYears));
        }

        // Switching on a String throws NullPointerException if the account type is null. Google
        // and Skype get an icon and a fixed label; any other type shows its raw string with no
        // icon.
        switch (getContact().getAccountType()) {
            case "google":
                holder.accountInfoText.setCompoundDrawables(fragment.getReminderTools()
                        .createIconWithColor(CommunityMaterial.Icon.cmd_google, 16, true),
                        null, null, null);
                holder.accountInfoText.setText("Google");
                break;
            case "skype":
                holder.accountInfoText.setCompoundDrawables(fragment.getReminderTools()
                        .createIconWithColor(CommunityMaterial.Icon2.cmd_skype, 16, true),
                        null, null, null);
                holder.accountInfoText.setText("Skype");
                break;
            default:
                // Clearing the drawables matters for a reused holder that last showed a Google or
                // Skype row.
                holder.accountInfoText.setCompoundDrawables(null, null, null, null);
                holder.accountInfoText.setText(getContact().getAccountType());
        }
        // The photo URI is built from the numeric contact id, not from the row id that equality
        // uses.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, getContact().getContactId());
        fragment.imageUtils.displayImage(contactUri, holder.contactImage, context);
        // Clickable but not focusable, so the image reacts to taps without taking focus from the
        // row.
        holder.contactImage.setClickable(true);
        holder.contactImage.setFocusable(false);
        holder.contactImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ContactsContract.QuickContact.showQuickContact(context, view, contactUri,
                        ContactsContract.QuickContact.MODE_SMALL, null);
            }
        });
    }

    /**
     * Inner holder whose private fields the enclosing item reads directly while binding.
     */
    class BirthdayContactViewHolder extends FlexibleViewHolder {
        private final TextView nameText;
        private final TextView birthdayDateText;
        private final TextView yearsText;
        private final TextView accountInfoText;
        private final ShapeableImageView contactImage;
        private final LinearLayout ageLayout;

        BirthdayContactViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            nameText = view.findViewById(R.id.tvContactName);
            birthdayDateText = view.findViewById(R.id.tvContactBirthdayDate);
            yearsText = view.findViewById(R.id.tvContactYears);
            accountInfoText = view.findViewById(R.id.tvContactAccountInfo);
            contactImage = view.findViewById(R.id.civContactImage);
            ageLayout = view.findViewById(R.id.llBirthdayAge);
        }
    }

    public ContactRow getContact() {
        return contact;
    }
}
