/*
 * Shows an alert dialog whose content depends on the fragment tag. One fixed tag gets a built-in
 * title, message and two buttons. Any other tag uses the title, message and button texts passed
 * through the setters, which must be called before the dialog is created. onCreate reads the tag
 * into dialogKey and restores the four texts that onSaveInstanceState stored, so they survive
 * recreation while the listener does not. A button press reports the tag and the DialogInterface
 * button code to the set listener or, failing that, to a host activity that implements
 * PermissionDialogListener.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.obvero.reminder.R;

import app.contacts.ReminderTools;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class PermissionInfoDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	private String message;
	private String title;
	private String extraButtonText;
	private String cancelButtonText;
	private Activity activity;
	/**
	 * Held only in this field, so it is null again in a fragment recreated by the system.
	 */
	private PermissionDialogListener listener = null;

	/**
	 * Copied from getTag() in onCreate; it selects the layout in onCreateDialog and is returned
	 * with every click.
	 */
	private String dialogKey;

	public static PermissionInfoDialog newInstance()
    {
		PermissionInfoDialog frag = new PermissionInfoDialog();
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
        // activity is captured in onCreate, which runs before this method; dialogKey must be
        // non-null because a switch on a null String throws NullPointerException.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

        //dialogKey are used to differentiate between the different calls to this dialog
        //and return to the calling fragment what was pressed by the user
        switch (dialogKey)
        {
            case "dlgPermissionInfoReadPhoneState":
                return builder.setTitle(R.string.why_this_permission)
                        .setMessage(R.string.permission_read_phone_state)
                        .setPositiveButton(R.string.i_am_sure, this)
                        .setNegativeButton(R.string.retry, this)
                        .create();
            default:
                builder.setTitle(title);
                builder.setMessage(message);
                // Each button is added only for a non-empty text, so a dialog with neither text
                // has no buttons.
                if (extraButtonText != null && extraButtonText.length() > 0)
                {
                    builder.setPositiveButton(extraButtonText, this);
                }

                if (cancelButtonText != null && cancelButtonText.length() > 0)
                {
                    builder.setNegativeButton(cancelButtonText, this);
                }

                builder.setBackgroundInsetStart(16);
                builder.setBackgroundInsetTop(16);
                builder.setBackgroundInsetEnd(16);
                builder.setBackgroundInsetBottom(16);

                return builder.create();
        }
	}

	public void setListener(PermissionDialogListener listener)
	{
		this.listener = listener;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setCancelButtonText(String cancelButtonText)
	{
		this.cancelButtonText = cancelButtonText;
	}

	public void setExtraButtonText(String extraButtonText)
	{
		this.extraButtonText = extraButtonText;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// These two tags are not cases of the switch in onCreateDialog, so they use the generic
		// layout; here they also stop the dialog from being dismissed by a touch outside it.
		if((dialogKey.equals("dialog_completed_with_errors")
			|| dialogKey.equals("dialog_info_google_drive"))
			&& getDialog() != null)
		{
			getDialog().setCanceledOnTouchOutside(false);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
        if (this.listener != null)
        {
            //Implemented Callback
            //Activity wants an answer whether yes or no is pressed
            this.listener.onDialogButton(dialogKey, which);
        }
        // A listener set through setListener is not kept when the dialog is recreated.
        else if (getActivity() instanceof PermissionDialogListener)
        {
            ((PermissionDialogListener) getActivity()).onDialogButton(dialogKey, which);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate and before any dialog is built.
		activity = getActivity();
		new ReminderTools(activity).applyTheme(activity, ReminderTools.ThemeTarget.DIALOG);

		dialogKey = getTag();
		if (savedInstanceState != null)
		{
			title = savedInstanceState.getString("title");
			message = savedInstanceState.getString("message");
			extraButtonText = savedInstanceState.getString("extraButtonText");
			cancelButtonText = savedInstanceState.getString("cancelButtonText");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate.
		outState.putString("title", title);
		outState.putString("message", message);
		outState.putString("extraButtonText", extraButtonText);
		outState.putString("cancelButtonText", cancelButtonText);
	}
	
	public interface PermissionDialogListener
	{
		void onDialogButton(String identifier, int button);
	}
}
