package com.obvero.reminder.dialogs;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvero.reminder.ChangeLog;
import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLCompileSettings;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLLog;
import com.obvero.reminder.utilities.COLPreferences;
import com.google.android.gms.common.AccountPicker;

/**
 * UI Dialog with an about dialog, that shows the apps version, donate buttons and help options
 */
public class AboutDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Tag of the class
     */
    private final String TAG = "AboutDialog";

    /**
     * Knows about the application
     */
    private Activity activity;

    /**
     * Interface for accessing the preferences of the app
     */
    private COLPreferences pref;

    /**
     * Link to the logfile object
     */
    private COLLog log;

    /**
     * Helper tools, also used to open the apps help center
     */
    private COLTools tools;

    private ImageView ivMail, ivWeb, ivTwitter, ivFacebook, ivGooglePlus;

    /**
     * Request code for the AccountPicker
     */
    private static final int RC_CHOOSE_ACCOUNT = 0;

    /**
     * Default constructor
     */
    public AboutDialog() {

    }

    /**
     * Factory for creating a new instance of the {@link AboutDialog}
     *
     * @return the created instance
     */
    public static AboutDialog newInstance() {
        return (new AboutDialog());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity is captured here because the helpers and later dialogs all need it.
        activity = getActivity();

        tools = new COLTools(activity);

        // Get language
        tools.setLanguageAndTheme(activity.getBaseContext(), activity);

        pref = new COLPreferences(activity);

        log = new COLLog(activity);

        super.onCreate(savedInstanceState);
    }

    /**
     * Create GUI to display
     *
     * @param v view to put to GUI
     */
    private void setGUIElements(View v) {
        ivMail = (ImageView) v.findViewById(R.id.tvMail);
        ivMail.setOnClickListener(this);

        ivWeb = (ImageView) v.findViewById(R.id.tvWeb);
        ivWeb.setOnClickListener(this);

        ivTwitter = (ImageView) v.findViewById(R.id.tvTwitter);
        ivTwitter.setOnClickListener(this);

        ivFacebook = (ImageView) v.findViewById(R.id.tvFacebook);
        ivFacebook.setOnClickListener(this);

        ivGooglePlus = (ImageView) v.findViewById(R.id.tvGooglePlus);
        ivGooglePlus.setOnClickListener(this);

        TextView tvHelptext = (TextView) v.findViewById(R.id.version);

        // A store-specific build flag. Value 1 adds a suffix to the version label and switches the
        // donate button to another dialog.
        if (COLCompileSettings.APPSTORE == 1) {
            tvHelptext.setText(COLTools.getVersion(activity) + " (" + COLTools.getVersionCode(activity) + ") [Amazon Version]");
        } else {
            tvHelptext.setText(COLTools.getVersion(activity) + " (" + COLTools.getVersionCode(activity) + ")");
        }
    }

    /**
     * Set onClick event on buttons
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // A missing app for any of the link intents is only logged. The dialog stays open.
        try {
            if (v.equals(ivMail)) {
                // With no stored account mail, the user first picks an account. The help center
                // then opens from onActivityResult once a name arrives. getAccountMail must not
                // return null here.
                if (pref.getAccountMail().length() == 0) {
                    // Let user chose an account, so later Mails can be set
                    Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
                    try {
                        // Started from the fragment so the result comes back to this fragment's
                        // onActivityResult.
                        startActivityForResult(intent, RC_CHOOSE_ACCOUNT);
                    } catch (ActivityNotFoundException e) {
                        log.e(TAG, "No activity found for AccountPicker", e);
                        Snackbar.make(ivMail, "No Accounts available?", Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    tools.startZendeskHelpCenter(getActivity(), pref.getAccountMail());
                }
            }
            // The checks are independent ifs, but a clicked view matches at most one of them.
            if (v.equals(ivWeb)) {
                Intent i = new Intent("android.intent.action.VIEW", Uri.parse("http://www.sampleapps.example"));
                startActivity(i);
            }
            if (v.equals(ivTwitter)) {
                Intent i = new Intent("android.intent.action.VIEW", Uri.parse("http://www.twitter.com/sampleapps"));
                startActivity(i);
            }
            if (v.equals(ivFacebook)) {
                Intent i = new Intent("android.intent.action.VIEW", Uri.parse("https://www.facebook.com/sampleapps"));
                startActivity(i);
            }
            if (v.equals(ivGooglePlus)) {
                Intent i = new Intent("android.intent.action.VIEW", Uri.parse("https://plus.google.com/000000000000000000000/posts"));
                startActivity(i);
            }
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Activity no found!", e);
        }
    }

    /**
     * Creating new Dialog for donate or help etc.
     *
     * @param savedInstanceState Instance of a previously paused activity
     * @return created Dialog
     */
    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent, because the dialog that will hold the view does not exist yet.
        View v = getActivity().getLayoutInflater().inflate(R.layout.about, null);
        // Must run before the builder so the icons have listeners and the version text is set.
        setGUIElements(v);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(v)
                .setTitle(R.string.app_name)
                        // the ok button just closes the dialog
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface d, int id) {
                        d.cancel();
                    }
                })
                        // the donate button starts the donation dialog
                .setNegativeButton(R.string.donate, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface d, int id) {
                        if (COLCompileSettings.APPSTORE == 1) {
                            DialogFragment fragment = AmazonDialog.newInstance();
                            fragment.show(getActivity().getSupportFragmentManager(), "amazon_dialog");
                        } else {
                            DialogFragment fragment = DonateDialog.newInstance();
                            fragment.show(getActivity().getSupportFragmentManager(), "donate_dialog");
                        }
                    }
                })
                        // the changelog button opens the changelog activity
                .setPositiveButton(getString(R.string.changelog).replace(":", ""), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface d, int id) {
                        // The application context launches the changelog independently of this
                        // dialog's lifecycle.
                        Intent intent = new Intent(activity.getApplicationContext(), ChangeLog.class);
                        startActivity(intent);
                        d.cancel();
                    }
                })
                .setIcon(R.drawable.ic_launcher)
                .setInverseBackgroundForced(true);
        return builder.create();
    }

    /**
     * Gets called if an activity returns a result. In this case it's used for
     * the result of the account picker
     *
     * @param requestCode requestCode from startActivityForResult
     * @param resultCode  result of the started activity
     * @param data        given data of the activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the account picker request is handled. Other request codes are ignored.
        switch (requestCode) {
            case RC_CHOOSE_ACCOUNT:
                // Coming back from picking an account
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null && bundle.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                        // Once saved, later mail taps go straight to the help center and skip the
                        // picker.
                        pref.setAccountMail(bundle.getString(AccountManager.KEY_ACCOUNT_NAME));
                        log.i(TAG, bundle.getString(AccountManager.KEY_ACCOUNT_NAME));
                        log.i(TAG, bundle.getString(AccountManager.KEY_ACCOUNT_TYPE));

                        tools.startZendeskHelpCenter(activity, pref.getAccountMail());
                    }
                }
                break;
        }
    }
}
