/*
 * Asks for one line of text in an AlertDialog. The title, message, hint and prefilled text come
 * from optional arguments. onCreate reads the four values, and any missing key leaves its field
 * null. onCreateDialog puts an EditText inside a padded LinearLayout. OK passes the entered text
 * to the host activity, which must implement TextViewDialogListener. Cancel closes the dialog
 * without calling the listener.
 */
package com.obvero.reminder.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLLog;

public class TextViewDialog extends DialogFragment {

    private final String TAG = "TextViewDialog";
    public static final String K_TITLE = "k_title";
    public static final String K_MESSAGE = "k_message";
    public static final String K_HINT = "k_hint";
    public static final String K_TEXT = "k_text";

    private EditText inputText;
    private AppCompatActivity activity;

    private String title;
    private String message;
    private String hint;
    private String text;

    private COLLog log;

    public interface TextViewDialogListener {
        void onFinishTextViewDialog(String text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host must be an AppCompatActivity, or this cast throws ClassCastException.
        activity = (AppCompatActivity)getActivity();

        log = new COLLog(activity);

        COLTools tools = new COLTools(activity);
        tools.setLanguageAndTheme(activity.getBaseContext(), activity);

        super.onCreate(savedInstanceState);

        // getArguments() must not be null here, though each key in it is optional.
        if (getArguments().containsKey(K_TITLE)) {
            title = getArguments().getString(K_TITLE);
        }

        if (getArguments().containsKey(K_MESSAGE)) {
            message = getArguments().getString(K_MESSAGE);
        }

        if (getArguments().containsKey(K_HINT)) {
            hint = getArguments().getString(K_HINT);
        }

        if (getArguments().containsKey(K_TEXT)) {
            text = getArguments().getString(K_TEXT);
        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);

        inputText = new EditText(activity);
        inputText.setHint(hint);
        inputText.setText(text);

        LinearLayout inputLayout = new LinearLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 20 margins and padding are raw pixels, not dp.
        params.leftMargin = 20;
        params.rightMargin = 20;
        inputLayout.addView(inputText, params);
        inputLayout.setPadding(20, 20, 20, 20);
        builder.setView(inputLayout);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The entered text is logged before it is handed on.
                log.i(TAG, "InputText is: " + inputText.getText().toString());
                // The host must implement TextViewDialogListener, or this cast throws
                // ClassCastException.
                TextViewDialogListener listener = (TextViewDialogListener) getActivity();
                listener.onFinishTextViewDialog(inputText.getText().toString());
                dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling reports nothing to the activity.
                dialog.cancel();
            }
        });

        return builder.create();
    }
}
