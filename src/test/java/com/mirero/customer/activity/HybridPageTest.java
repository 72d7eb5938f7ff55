/*
 * Robolectric tests for the web-page container, driven through PageBridge. A page's "openPage"
 * bridge call makes the app start an ABaseActivity, and the tests rebuild that activity from the
 * same intent. They then read back the URLs the WebView was asked to load and the JavaScript calls
 * it received. The static helpers are shared with other tests in the package. started takes the
 * next queued start, so each call must follow exactly one action that starts an activity.
 */
package com.mirero.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirero.customer.PageBridge;
import com.mirero.customer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

/** The page container and the page's link handling. */
@RunWith(RobolectricTestRunner.class)
public class HybridPageTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The activity the app started last, built from the very intent the app put together. */
    static <T extends Activity> T started(Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so a second call returns the
        // next start. If nothing was started, it returns null and the next line throws
        // NullPointerException.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the app's own intent lets the new activity read the extras exactly as the
        // app set them; setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static WebView page(Activity activity) {
        View page = activity.findViewById(R.id.commonPage);
        // A page with the commonPage id is used as is; otherwise the WebView is taken as child 0
        // of viewContent, and any other view there makes the cast fail.
        return (WebView) (page != null ? page : ((android.view.ViewGroup) activity.findViewById(R.id.viewContent)).getChildAt(0));
    }

    static WebView indexPage() {
        return page(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** The page the WebView was last asked to show (javascript: calls aside). */
    static String url(WebView page) {
        String url = null;
        // Keeps the last non-javascript entry, so calls pushed into the page later don't hide its
        // address; the result is null if only javascript: URLs were loaded.
        for (String loaded : PageBridge.loaded(page)) if (!loaded.startsWith("javascript:")) url = loaded;
        return url;
    }

    static String last(WebView page) {
        List<String> js = PageBridge.js(page);
        // Throws IndexOutOfBoundsException when the page has received no JavaScript yet.
        return js.get(js.size() - 1);
    }

    @Test
    public void theContainerShowsTheAskedTitleBarAndRelaysTapsBackAndPushesToThePage() {
        // The apostrophe in params checks the escaping on the way into Global.init.
        PageBridge.call(indexPage(), "openPage", "{\"url\":\"/view/sale-index.html\",\"title\":\"Tickets\",\"leftBtnType\":1,"
                + "\"rightBtnType\":4,\"params\":{\"from\":\"it's\"}}");
        ABaseActivity sale = started(ABaseActivity.class);
        WebView page = page(sale);

        assertEquals("file:///android_asset/page/view/sale-index.html", url(page));
        assertEquals("Tickets", ((TextView) sale.findViewById(R.id.titleTxt1)).getText().toString());
        assertEquals("Done", ((TextView) sale.findViewById(R.id.rightTextBtn)).getText().toString());
        assertEquals(View.VISIBLE, sale.findViewById(R.id.leftImgBtn).getVisibility());
        assertEquals(R.drawable.sale_page_bg,
                shadowOf(((ImageView) sale.findViewById(R.id.imgDefaultBg)).getDrawable()).getCreatedFromResId());
        assertTrue(page.getSettings().getUserAgentString().endsWith(" UBT/OCC Player/2.0/UBT-Android BUS_APP"));
        // Before the page has finished loading, onReload receives the literal text 'null', since
        // no backData is stored.
        assertTrue(PageBridge.js(page).contains("Global.onReload('null');"));

        PageBridge.finishLoad(page);
        // Finishing the load sends setDefaultData and then init, in that order; "it's" arrives as
        // 'it\'s' so the apostrophe can't end a single-quoted JavaScript string.
        assertEquals("Global.init({\"from\":\"it\\'s\"});", last(page));
        assertTrue(PageBridge.js(page).get(PageBridge.js(page).size() - 2).startsWith("Global.setDefaultData('{"));

        sale.findViewById(R.id.leftBtn).performClick();
        assertEquals("Global.onLeftBtnClick();", last(page));
        sale.onBackPressed();
        // Back goes through the same handler as the left button, so the call now appears twice.
        assertEquals(2, Collections.frequency(PageBridge.js(page), "Global.onLeftBtnClick();"));
        sale.findViewById(R.id.rightBtn).performClick();
        assertEquals("Global.onRightBtnClick();", last(page));

        // Setting the package makes the broadcast explicit to the app, and idling the main looper
        // lets the receiver run before the check.
        sale.sendBroadcast(new Intent("com.mirero.customer.UPDATE_PUSH_INFO").setPackage(sale.getPackageName())
                .putExtra("type", "it's").putExtra("amount", "5").putExtra("balance", "a\\b"));
        ShadowLooper.idleMainLooper();
        // The apostrophe becomes \' and the single backslash of a\b is doubled to a\\b, so the
        // page gets each extra back unchanged.
        assertEquals("Global.pushNotification('it\\'s','5','a\\\\b')", last(page));
    }

    @Test
    public void payPalReturnLinksOpenTheirPagesAndPhoneAndMailLinksTheirApps() {
        WebView index = indexPage();
        // The client the index page installed, called directly as the WebView would call it for a
        // navigation.
        android.webkit.WebViewClient client = shadowOf(index).getWebViewClient();

        client.shouldOverrideUrlLoading(index, "https://www.paypal.example/app_back_paypal_pay?id=7");
        ABaseActivity pay = started(ABaseActivity.class);
        assertEquals("file:///android_asset/page/view/paypal-pay.html", url(page(pay)));
        // The query string id=7 becomes the JSON extra "param", with the value kept as a string.
        assertEquals("{\"id\":\"7\"}", pay.getIntent().getStringExtra("param"));
        PageBridge.finishLoad(page(pay));
        assertEquals("Global.init({\"id\":\"7\"});", last(page(pay)));

        client.shouldOverrideUrlLoading(index, "https://www.paypal.example/app_back_paypal_cancel");
        ABaseActivity cancel = started(ABaseActivity.class);
        assertEquals("file:///android_asset/page/view/paypal-cancel.html", url(page(cancel)));
        assertEquals("PayPal", ((TextView) cancel.findViewById(R.id.titleTxt1)).getText().toString());

        // A true return means the WebView loads nothing itself; the tel: URI is handed on
        // unchanged in an ACTION_DIAL intent.
        assertTrue(client.shouldOverrideUrlLoading(index, "tel:5551234"));
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(index, "mailto:help@busapp.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void aMovieUrlThatCannotBeReachedShowsTheWifiErrorPageWhoseButtonsRetryAndOpenSettings() throws Exception {
        // The name resolves nowhere, or to this machine where nothing listens on port 9.
        PageBridge.call(indexPage(), "openPage", "{\"url\":\"http://busmovie.net:9/movie/list.html\",\"title\":\"Movies\"}");
        // The page is remote, so the failed load happens outside the test thread and is waited for
        // in real time.
        WebView page = page(started(ABaseActivity.class));
        String error = "file:///android_asset/page/view/movie-wifi-error.html";
        awaitLoads(page, error, 1);

        PageBridge.call(page, "checkMovieWifi", "{}");
        // checkMovieWifi tries the movie URL again; it still fails, so the error page is loaded a
        // second time.
        awaitLoads(page, error, 2);
        PageBridge.call(page, "toWifiSettingPage", "{}");
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(app()).getNextStartedActivity().getAction());
    }

    static void awaitLoads(WebView page, String url, int times) throws InterruptedException {
        // Gives up after 20 s. Each pass sleeps 20 ms and then runs whatever was posted to the
        // main looper, because the load callbacks arrive there.
        long end = System.currentTimeMillis() + 20000;
        while (Collections.frequency(PageBridge.loaded(page), url) < times) {
            assertTrue("no load of " + url, System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void pagesFromFilesGetNoUniversalAccessToOtherOrigins() {
        assertFalse(indexPage().getSettings().getAllowUniversalAccessFromFileURLs());
    }

    /** A station name with an apostrophe and quotes, as a screen hands it back through backData. */
    @Test
    public void backDataWithQuotesReachesThePageAsOneEscapedString() {
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        com.mirero.customer.utils.DataStorage.getInstance().putString(app(), "backData", "{\"stationName\":\"St. Mary's \\\"Central\\\"\"}");
        main.pause().resume();
        // The stored value is {"stationName":"St. Mary's \"Central\""}. The apostrophe becomes \'
        // and each backslash is doubled, so \" reaches the page as \\", all inside one
        // single-quoted string.
        assertEquals("Global.onReload('{\"stationName\":\"St. Mary\\'s \\\\\"Central\\\\\"\"}');", last(page(main.get())));
    }
}
