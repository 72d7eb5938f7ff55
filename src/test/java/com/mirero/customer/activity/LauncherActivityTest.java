/*
 * Starts LauncherActivity with the backend pointed at a folder that does not exist. It checks the
 * splash texts, then the alert shown when the startup request fails. Pressing the alert's OK
 * button asks again, and the repeated failure opens a new alert.
 */
package com.mirero.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.mirero.customer.PageBridge;
import com.mirero.customer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The start, with no backend answering. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Read when the test instance is built, before the test overrides it; if it was unset,
     * restoreBackend leaves this test's value in place.
     */
    private final String servedData = System.getProperty("stubserver.data");

    @After
    public void restoreBackend() {
        if (servedData != null) System.setProperty("stubserver.data", servedData);
    }

    @Test
    public void splashThenRetryAlertWhoseOkAsksAgain() {
        // no backend: the server stand-in, when one runs in this JVM, serves from a folder that does not exist
        System.setProperty("stubserver.data", "/nonexistent-backend");
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals("Version: 1.4.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertTrue(((TextView) activity.findViewById(R.id.tv_copyright)).getText().toString().contains(year));

        PageBridge.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        TextView message = alert.findViewById(R.id.alert_message);
        assertEquals("Network access failed, please try again.", message.getText().toString());

        alert.findViewById(R.id.alert_positive_btn).performClick();
        // Compared by identity: OK retried and failed again only once a different Dialog object is
        // the latest.
        PageBridge.until(() -> ShadowDialog.getLatestDialog() != alert);
        assertTrue("OK asked again and the failure shows a new alert", ShadowDialog.getLatestDialog().isShowing());
    }
}
