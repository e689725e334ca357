/*
 * Tests drive Donate and EnableWebFeature through the helpers context() and idle() from
 * WebTestSupport, and no tested path licenses the app. The donate test clicks from the info
 * fragment through to the options fragment and buys the normal donation. With no store answering,
 * the activity stays open. The PayPal test starts a local LicenseServer, points the preferences at
 * it, enters a code and polls until the refusal text shows. The subscription tests skip the store
 * and hand purchase results straight to BillingManager.onPurchasesUpdated. The recursive helpers
 * find and shows search the view tree depth first.
 */
package com.obvero.reminder.web;

import static com.obvero.reminder.web.WebTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.obvero.reminder.Donate;
import com.obvero.reminder.EnableWebFeature;
import com.obvero.reminder.R;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import app.common.ReminderPreferences;
import app.contacts.ReminderTools;
import billing.BillingManager;
import licenseserver.LicenseServer;

/**
 * Donate offers its donations and, with no store answering, sells nothing;
 * the licence server refuses a PayPal code; EnableWebFeature offers the subscriptions and reports
 * what the store sold. The app stays unlicensed throughout.
 */
@RunWith(RobolectricTestRunner.class)
public class DonateTest {

    @Test
    public void donateShowsOptionsAndBuysNothingWithoutStore() {
        // Idling lets the activity's posted fragment transactions commit, so the fragment tags can
        // be found.
        Donate activity = Robolectric.buildActivity(Donate.class).setup().get();
        idle();
        Fragment info = activity.getSupportFragmentManager().findFragmentByTag("DonateFragment");
        ((ViewGroup) info.getView()).getChildAt(1).performClick();
        idle();

        Fragment options = activity.getSupportFragmentManager().findFragmentByTag("DonateOptionsFragment");
        View normal = options.getView().findViewById(R.id.btnDonationNormal);
        // isShown is true only when the button and all its ancestors are visible and attached.
        assertTrue(normal.isShown());
        normal.performClick();
        idle();

        assertFalse(activity.isFinishing());
        assertFalse(new ReminderTools(context()).checkLicense());
    }

    @Test
    public void payPalCodeIsRefusedAndAppStaysUnlicensed() throws Exception {
        // Port 0 lets the system pick a free port, and url() gives the address the app is pointed
        // at.
        LicenseServer server = LicenseServer.start(0);
        // commit() writes synchronously, so the server address is stored before the activity is
        // created.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(context().getString(R.string.P_LICENSE_SERVER), server.url()).commit();
        // The phone state permission is granted before the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Donate activity = Robolectric.buildActivity(Donate.class).setup().get();

        // Menu item 0 opens the PayPal code dialog, which is shown as a fragment tagged
        // enter_paypal_dialog.
        shadowOf(activity).clickMenuItem(0);
        idle();
        DialogFragment codeDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("enter_paypal_dialog");
        AlertDialog dialog = (AlertDialog) codeDialog.getDialog();
        // The code goes into the first EditText found anywhere in the dialog's view tree.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("donor@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String refused = context().getString(R.string.norecordfailure);
        // Polls for up to 100 rounds of 50 ms, about five seconds. Idling in each round lets the
        // server's answer reach the UI.
        for (int i = 0; i < 100 && !shows(activity.getWindow().getDecorView(), refused); i++) {
            Thread.sleep(50);
            idle();
        }
        // The server is stopped before the checks, so a failed assertion does not leave it
        // running.
        server.stop();
        assertTrue(shows(activity.getWindow().getDecorView(), refused));
        assertFalse(activity.isFinishing());
        assertFalse(new ReminderTools(context()).checkLicense());
    }

    @Test
    public void enableWebFeatureOffersSubscriptionsAndReportsNoneBought() {
        EnableWebFeature activity = Robolectric.buildActivity(EnableWebFeature.class).setup().get();
        assertTrue(activity.findViewById(R.id.btnMonth).isShown());
        assertTrue(activity.findViewById(R.id.btnYear).isShown());

        // An OK result with an empty purchase list is expected to finish the activity with
        // RESULT_CANCELED and leave the subscription flag off.
        BillingManager.getInstance(activity.getApplication()).onPurchasesUpdated(ok(), new ArrayList<>());

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(new ReminderPreferences(context()).isSubscription());
    }

    @Test
    public void boughtSubscriptionTurnsWebFeatureOnButDoesNotLicense() throws JSONException {
        EnableWebFeature activity = Robolectric.buildActivity(EnableWebFeature.class).setup().get();

        // The purchase is built from JSON with an empty signature: product "webinterface",
        // purchase state 0, and already acknowledged. Parsing it can throw JSONException.
        Purchase purchase = new Purchase("{\"productId\":\"webinterface\",\"purchaseState\":0,\"purchaseToken\":\"t\",\"acknowledged\":true}", "");
        BillingManager.getInstance(activity.getApplication()).onPurchasesUpdated(ok(), Collections.singletonList(purchase));

        // The bought product sets RESULT_OK and the subscription flag, but the licence check still
        // fails.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(new ReminderPreferences(context()).isSubscription());
        assertFalse(new ReminderTools(context()).checkLicense());
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    }

    /**
     * Returns the view itself when it has the requested type. Otherwise it searches children depth
     * first in order, and returns null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Only a TextView whose text equals the given string and which is shown counts. A matching but
     * hidden TextView does not stop the search, so its siblings are still checked.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
