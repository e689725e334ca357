/*
 * Builds the about activity and collects the text of every TextView under R.id.mal_list into one
 * newline-separated string. It then checks that the app name, the version label followed by "1.0",
 * and the donation string are all present.
 */
package com.obvero.reminder.settings;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvero.reminder.R;
import com.obvero.reminder.dialogs.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The about screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Walks the view tree depth-first and puts each TextView's text on its own line, so
     * neighbouring texts are separated by '\n'.
     */
    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    @Test
    public void aboutShowsTheAppWithItsVersionAndTheDonation() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String shown = texts(about.findViewById(R.id.mal_list));
        // Passing the collected text as the message makes a failure show what was actually on
        // screen.
        assertTrue(shown, shown.contains(about.getString(R.string.app_name)));
        // The version label and the number are expected in consecutive TextViews, which texts()
        // joins with a newline.
        assertTrue(shown, shown.contains(about.getString(R.string.version) + "\n1.0"));
        assertTrue(shown, shown.contains(about.getString(R.string.donate)));
    }
}
