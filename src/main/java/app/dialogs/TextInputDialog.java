/*
 * Asks for one line of text in an alert dialog whose title, message, hint and starting text come
 * from the fragment arguments, read in onCreate before onCreateDialog builds the view. OK casts
 * the host activity to TextInputListener and hands it the entered text, so the host must implement
 * that interface; Cancel only cancels the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.contacts.ReminderTools;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class TextInputDialog extends DialogFragment
{
	//Strings
	private String title;
	private String message;
	private String hint;
	private String text;
	
	private AppCompatActivity activity;
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
	    builder.setTitle(title);
	    builder.setMessage(message);

		// Declared final because the OK listener reads it after the dialog is built.
		final EditText input = new EditText(activity);
		input.setHint(hint);
		input.setText(text);
		LinearLayout linearLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins and padding are raw pixel values.
		parms.leftMargin = 20;
		parms.rightMargin = 20;
		linearLayout.addView(input, parms);
		linearLayout.setPadding(20, 20, 20, 20);
		builder.setView(linearLayout);

	    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				((TextInputListener) getActivity()).onTextEntered(input.getText().toString());
				dismiss();
			}
		});
	    
	    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Cancelling reports nothing to the host.
				dialog.cancel();
			}
		});

	    return builder.create();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The host must be an AppCompatActivity or this cast throws.
		activity = (AppCompatActivity) getActivity();

		new ReminderTools(activity).applyTheme(activity, ReminderTools.ThemeTarget.DIALOG);
		
		super.onCreate(savedInstanceState);
		
		// Arguments must be set before showing; an absent key leaves that field null.
		if(getArguments().containsKey("k_title"))
		{
			title = getArguments().getString("k_title");
		}
		
		if(getArguments().containsKey("k_message"))
		{
			message = getArguments().getString("k_message");
		}
		
		if(getArguments().containsKey("k_hint"))
		{
			hint = getArguments().getString("k_hint");
		}
		
		if(getArguments().containsKey("k_text"))
		{
			text = getArguments().getString("k_text");
		}
	}
	
	public interface TextInputListener
	{
		void onTextEntered(String newText);
	}
}
