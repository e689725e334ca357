package com.obvero.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherIntentShowsMainActivityWithItsToolbar() throws Exception {
        Activity activity = StartApp.launch();

        assertTrue(activity instanceof MainActivity);
        MainActivity main = (MainActivity) activity;
        assertEquals(main.getString(R.string.app_name), main.toolbar.getTitle().toString());
        assertTrue(main.toolbar.isShown());
    }
}
