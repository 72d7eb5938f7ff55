/*
 * Checks that MainActivity first loads the local index page and that back exits only on a second
 * press within three seconds. It also checks that a movie push broadcast reaches the page as one
 * escaped string.
 */
package com.mirero.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import com.mirero.customer.PageBridge;
import com.mirero.customer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The main page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void loadsTheIndexPageAndExitsOnASecondBackWithinThreeSeconds() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Entry 0 is the first URL loaded, before any script call.
        assertEquals("file:///android_asset/page/view/index.html", PageBridge.loaded(HybridPageTest.page(activity)).get(0));

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.msg_exit_notice), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Letting 3 s pass disarms the notice, so the next back shows it again instead of exiting.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        activity.onBackPressed();
        assertFalse("the notice is armed again after 3 s", activity.isFinishing());

        // Pressed right after the previous back, inside the window, so this one finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Runs the callbacks queued for the next 3 s before the test ends.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    @Test
    public void aMoviePushReachesThePageEscaped() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Unlike the container's push broadcast, no package is set here, and the paramsJson extra
        // is passed through whole.
        activity.sendBroadcast(new Intent("wandacoach.push.action.movie").putExtra("paramsJson", "{\"t\":\"it's\"}"));
        ShadowLooper.idleMainLooper();
        WebView page = HybridPageTest.page(activity);
        // The apostrophe arrives as \' inside the single-quoted argument.
        assertTrue(PageBridge.js(page).contains("SmartBar.pushCallBack('{\"t\":\"it\\'s\"}');"));
    }
}
