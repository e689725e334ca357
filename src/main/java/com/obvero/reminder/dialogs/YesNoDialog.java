/*
 * Shows a two-button alert inside a DialogFragment and reports which button was pressed, keyed by
 * the fragment tag passed to show(). The tag chooses the content. One fixed tag builds a
 * permission explanation from string resources, and any other tag builds the dialog from the
 * title, message and button texts given through the setters before showing. Those texts are kept
 * in the saved state, and onCreate restores them and reads the tag before onCreateDialog switches
 * on it. Clicks go to an attached callback if one was set, otherwise to the host activity.
 */
package com.obvero.reminder.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLTools;

public class YesNoDialog extends DialogFragment implements
		DialogInterface.OnClickListener {

	private String tag;
	private String title;
	private String message;
	private String textPositiveButton;
	private String textNegativeButton;

	private Callback mCallback = null;

    private Activity activity;

	public static YesNoDialog newInstance() {
		YesNoDialog yesNoDialog = new YesNoDialog();
		return yesNoDialog;
	}
	
	@Override
	public void onCreate(Bundle savedBundleState) {
		
		activity = getActivity();
		
		// Apply the user's language and theme
	    COLTools colTools = new COLTools(activity);
	    colTools.setLanguageAndTheme(activity.getBaseContext(), activity);

		// The tag is read here because onCreateDialog switches on it. It is the tag given when the
		// fragment was shown.
		tag = this.getTag();
		// On first creation the bundle is null and the fields keep the values set through the
		// setters. After recreation the values come back from what onSaveInstanceState stored.
		if (savedBundleState != null) {
			title = savedBundleState.getString("title");
			message = savedBundleState.getString("message");
			textPositiveButton = savedBundleState.getString("textPositiveButton");
			textNegativeButton = savedBundleState.getString("textNegativeButton");
		}
		super.onCreate(savedBundleState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putString("message", message);
		outState.putString("textPositiveButton", textPositiveButton);
		outState.putString("textNegativeButton", textNegativeButton);
	}

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = null;

		// In all methods below use the activity to call out the builder and not
		// getActivity!!

		switch (tag) {

            // Explain why the read phone state permission is needed
            case DIALOG_PERMISSION_INFO_READ_PHONE_STATE:
                dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.why_this_permission)
                        .setMessage(R.string.permission_read_phone_state)
                        .setPositiveButton(R.string.i_am_sure, this)
                        .setNegativeButton(R.string.retry, this)
                        .create();
                break;


			default:

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(title);
				builder.setMessage(message);

				// The default case needs both button texts set before showing. An empty text
				// leaves that button out, so a one-button dialog passes "" for the other button.
				if (textPositiveButton.length() > 0) {
					builder.setPositiveButton(textPositiveButton, this);
				}
				if (textNegativeButton.length() > 0) {
					builder.setNegativeButton(textNegativeButton, this);
				}

				dialog = builder.create();

				break;

		}

		return dialog;

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// which is the DialogInterface button constant, for example BUTTON_POSITIVE. The callback
		// is not part of the saved state, so after recreation it is null. The host activity then
		// receives the result and must implement YesNoDialogListener.
		if (mCallback != null) {
			mCallback.onFinishYesNoDialogListener(tag, which);
		} else {
            YesNoDialogListener activity = (YesNoDialogListener) getActivity();
            activity.onFinishYesNoDialogListener(tag, which);
        }

	}
	
	public void setCallBack(Callback c) {
		mCallback = c;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPositiveButton(String textPositiveButton) {
		this.textPositiveButton = textPositiveButton;
	}

	public void setNegativeButton(String textNegativeButton) {
		this.textNegativeButton = textNegativeButton;
	}

	public interface Callback 
    {
		void onFinishYesNoDialogListener(String tag, int which);
	}

    public interface YesNoDialogListener
    {
        void onFinishYesNoDialogListener(String tag, int which);
    }

    /**
     * Tag for the built-in permission case. A show() with any other tag falls to the default
     * branch.
     */
    public static final String DIALOG_PERMISSION_INFO_READ_PHONE_STATE = "dlgPermissionInfoReadPhoneState";
}
