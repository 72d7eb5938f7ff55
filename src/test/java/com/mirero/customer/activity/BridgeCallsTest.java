/*
 * Each test builds activities under Robolectric, drives their pages with PageBridge.call as a
 * page's script would, and checks the intents started, the dialogs and popups shown, and the
 * javascript: callbacks the page got back. page, started, url, last, indexPage and app come from
 * HybridPageTest. tap, alertText and defaultData read the latest dialog or the last
 * Global.setDefaultData call. CalendarProvider gives the calendar tests a database whose rows they
 * can inspect.
 */
package com.mirero.customer.activity;

import static com.mirero.customer.activity.HybridPageTest.app;
import static com.mirero.customer.activity.HybridPageTest.indexPage;
import static com.mirero.customer.activity.HybridPageTest.last;
import static com.mirero.customer.activity.HybridPageTest.page;
import static com.mirero.customer.activity.HybridPageTest.started;
import static com.mirero.customer.activity.HybridPageTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mirero.customer.BuildConfig;
import com.mirero.customer.PageBridge;
import com.mirero.customer.R;
import com.mirero.customer.utils.Constants;
import com.mirero.customer.utils.SDKJsInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The calls pages make through sdk.method. */
@RunWith(RobolectricTestRunner.class)
public class BridgeCallsTest {

    /**
     * Idling after the click runs what the listener posted, such as the alert's dismiss and the
     * page callback.
     */
    static void tap(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String alertText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** The JSON the native side handed the page in its last Global.setDefaultData call. */
    static JSONObject defaultData(WebView page) {
        String data = null;
        // The last matching call wins, since it carries the data of the most recent page load.
        for (String js : PageBridge.js(page)) if (js.startsWith("Global.setDefaultData('")) data = js;
        // The prefix and the closing "');" are cut off, so "Global.setDefaultData('{"a":1}');"
        // leaves {"a":1} to parse.
        return JSON.parseObject(data.substring("Global.setDefaultData('".length(), data.length() - "');".length()));
    }

    @Test
    public void openPageOpensLoginAndMappedPagesAndSalesAndBackCloseTheirPages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A path beginning with "/view/" is loaded from the app's asset page folder, and the login
        // screen shows its own background image.
        PageBridge.call(page(main), "openPage", "{\"url\":\"/view/login.html\",\"title\":\"Login\",\"leftBtnType\":1}");
        LoginActivity login = started(LoginActivity.class);
        assertEquals("file:///android_asset/page/view/login.html", url(page(login)));
        assertEquals(R.drawable.login_page_bg,
                shadowOf(((ImageView) login.findViewById(R.id.imgDefaultBg)).getDrawable()).getCreatedFromResId());

        // A name such as "movie-index" is not a path. It maps to a web page opened in
        // ABaseActivity with its own default background.
        PageBridge.call(page(login), "openPage", "{\"url\":\"movie-index\",\"title\":\"Movies\"}");
        Intent movies = shadowOf(app()).getNextStartedActivity();
        assertEquals(ABaseActivity.class.getName(), movies.getComponent().getClassName());
        assertEquals("http://media-host.example/en/html/main.html", movies.getStringExtra("url"));
        assertEquals(R.drawable.movie_page_bg, movies.getIntExtra("defaultBgResId", -1));

        PageBridge.call(page(login), "openPage", "{\"url\":\"/view/register.html\",\"title\":\"Register\"}");
        ABaseActivity register = started(ABaseActivity.class);
        // Here only register sits above login, which is right over main, so register finishes and
        // login stays.
        PageBridge.call(page(register), "openSalesPage", null);
        assertTrue("pages above the one over the main page close", register.isFinishing());
        assertFalse(login.isFinishing());
        PageBridge.call(page(login), "openPage", "{\"url\":\"/view/register.html\",\"title\":\"Register\"}");
        register = started(ABaseActivity.class);
        // index -2 goes back two pages: register and login finish, and main stays.
        PageBridge.call(page(register), "back", "{\"index\":-2}");
        assertTrue(register.isFinishing());
        assertTrue(login.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void promotionPagesOpenAndCloseAndTheIndexPageReplacesEveryPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The promotion calls need no data. The open call loads a fixed asset page, and the close
        // call finishes the page that called it.
        PageBridge.call(page(main), "openVerificationPage", null);
        ABaseActivity verified = started(ABaseActivity.class);
        assertEquals("file:///android_asset/page/view/promotions/verification-successful.html", url(page(verified)));
        PageBridge.call(page(verified), "closeVerificationPage", null);
        assertTrue(verified.isFinishing());

        // The ad page path is loaded from assets, and the page gets the sale background.
        PageBridge.call(page(main), "openAdInfoPage", "{\"page\":\"/view/promotions/ad-point-gift.html\"}");
        ABaseActivity gift = started(ABaseActivity.class);
        assertEquals("file:///android_asset/page/view/promotions/ad-point-gift.html", url(page(gift)));
        assertEquals(R.drawable.sale_page_bg, gift.getIntent().getIntExtra("defaultBgResId", -1));
        PageBridge.call(page(gift), "closeAdInfoPage", null);
        assertTrue(gift.isFinishing());

        // openBrowser leaves the app: it starts an ACTION_VIEW intent for the URL instead of
        // opening a page.
        PageBridge.call(page(main), "openBrowser", "{\"url\":\"https://www.busapp.example/news\"}");
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.busapp.example/news", browser.getDataString());

        PageBridge.call(page(main), "openPage", "{\"url\":\"/view/paypal-pay.html\",\"title\":\"Pay\"}");
        ABaseActivity pay = started(ABaseActivity.class);
        // openIndexPage starts a new MainActivity and finishes every page, the old main included.
        PageBridge.call(page(pay), "openIndexPage", null);
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pay.isFinishing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void userInfoIsStoredForEveryPageLoadAndLogoutDropsTheSignInOfIt() {
        WebView page = indexPage();
        // isLogin is sent as a number but comes back as the string "1" in the default data.
        PageBridge.call(page, "saveUserInfo",
                "{\"accessToken\":\"tok\",\"username\":\"Ann\",\"autoLoginCode\":\"auto\",\"loginId\":\"7\",\"isLogin\":1}");
        // The stored fields reach the page when it finishes loading, through the
        // Global.setDefaultData call read below.
        PageBridge.finishLoad(page);
        JSONObject data = defaultData(page);
        assertEquals("tok", data.getString("accessToken"));
        assertEquals("Ann", data.getString("username"));
        assertEquals("auto", data.getString("autoLoginCode"));
        assertEquals("7", data.getString("loginId"));
        assertEquals("1", data.getString("isLogin"));

        // logout drops the username and the auto-login code and sets isLogin to "0", but keeps the
        // access token.
        PageBridge.call(page, "logout", null);
        PageBridge.finishLoad(page);
        data = defaultData(page);
        assertNull(data.getString("username"));
        assertNull(data.getString("autoLoginCode"));
        assertEquals("0", data.getString("isLogin"));
        assertEquals("tok", data.getString("accessToken"));

        PageBridge.call(page, "getAppVersion", "{\"callBack\":\"cb\"}");
        assertEquals("cb('1.4.0');", last(page));
    }

    @Test
    public void dialogCallsAnswerThroughTheirCallbacks() {
        WebView page = indexPage();
        // In these texts "###" becomes a double quote and "##" an apostrophe, as the asserts below
        // show: "It##s late" reads "It's late".
        PageBridge.call(page, "confirm", "{\"title\":\"Cancel ###A###?\",\"msg\":\"It##s late\",\"okTitle\":\"Yes\","
                + "\"cancelTitle\":\"No\",\"callBack\":\"cb\"}");
        assertEquals("Cancel \"A\"?", alertText(R.id.alert_title));
        assertEquals("It's late", alertText(R.id.alert_message));
        assertEquals("Yes", alertText(R.id.alert_right_btn));
        // The right button is the OK side: it answers 1 and closes the alert. The left button
        // answers 0.
        tap(R.id.alert_right_btn);
        assertEquals("cb(1);", last(page));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        PageBridge.call(page, "confirm", "{\"title\":\"T\",\"msg\":\"M\",\"okTitle\":\"Yes\",\"cancelTitle\":\"No\",\"callBack\":\"cb\"}");
        tap(R.id.alert_left_btn);
        assertEquals("cb(0);", last(page));

        // An alert's callback is called with no argument once its single button is tapped.
        PageBridge.call(page, "alert", "{\"msg\":\"Saved\",\"callBack\":\"done\"}");
        assertEquals("Saved", alertText(R.id.alert_message));
        tap(R.id.alert_positive_btn);
        assertEquals("done();", last(page));

        PageBridge.call(page, "showMessage", "{\"msg\":\"Hello\"}");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        PageBridge.call(page, "copyToClipboard", "{\"str\":\"VOUCHER1\"}");
        assertEquals("VOUCHER1", ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        // log writes under the tag "app" only while Constants.isDebugModel is true, so with a
        // build flag of false only "debug" is logged. The flag is put back afterwards so later
        // tests see the build's value.
        PageBridge.call(page, "log", "{\"msg\":\"release\"}");
        Constants.isDebugModel = true; // a debug build
        PageBridge.call(page, "log", "{\"msg\":\"debug\"}");
        Constants.isDebugModel = BuildConfig.IS_DEBUG_MODEL;
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("app")) logged.add(item.msg);
        assertEquals(List.of("debug"), logged);
    }

    @Test
    public void dateSelectorsAnswerTheChosenDateOnDone() {
        WebView page = indexPage();
        // Next year and month 5 are passed. On Done the callback gets the month and the year's
        // last two digits, so a year ending in 31 answers cb(5,31), and the popup closes.
        PageBridge.call(page, "showDateSelector", "{\"year\":\"" + (Calendar.getInstance().get(Calendar.YEAR) + 1)
                + "\",\"month\":\"5\",\"callBack\":\"cb\"}");
        PopupWindow card = shadowOf(app()).getLatestPopupWindow();
        card.getContentView().findViewById(R.id.done_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("cb(5," + (Calendar.getInstance().get(Calendar.YEAR) + 1) % 100 + ");", last(page));
        assertFalse(card.isShowing());

        ((SDKJsInterface) shadowOf(page).getJavascriptInterface("sdk")).showBirthdaySelector("3", "4", "1990", "born");
        // The birthday selector answers its three values as they were given, with the year in
        // full.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.done_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("born(3,4,1990);", last(page));
    }

    /**
     * timeNum 570 is minutes after midnight, 9 × 60 + 30, which the test later finds as a 09:30
     * start.
     */
    static final String EVENT = "{\"year\":2027,\"month\":3,\"day\":4,\"timeNum\":570,\"location\":\"Stop A\",\"key\":\"k1\","
            + "\"content\":\"Bus to B\",\"callBack\":\"cb\"}";

    @Test
    public void aGrantedCalendarEventIsAddedWithAReminderConfirmedAndFound() {
        // The provider is registered under the calendar authority, and its db field is read
        // directly afterwards to inspect rows.
        SQLiteDatabase calendar = Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar").db;
        calendar.execSQL("INSERT INTO calendars (calendar_access_level) VALUES (700)");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PageBridge.call(page(main), "openPage", "{\"url\":\"/view/login.html\",\"title\":\"Login\"}");
        // Both screens hand the grant to their own page (BaseActivity.webView).
        for (BaseActivity host : new BaseActivity[]{started(LoginActivity.class), main}) {
            // Both permissions are denied first, so each round starts the request flow from the
            // beginning: READ_CALENDAR under code 2202, then WRITE_CALENDAR under 2203 once the
            // first is granted.
            shadowOf(app()).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
            WebView page = page(host);
            PageBridge.call(page, "addCalendarEvent", EVENT);
            assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
            grant(host, Manifest.permission.READ_CALENDAR, 2202);
            assertEquals(Manifest.permission.WRITE_CALENDAR, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
            grant(host, Manifest.permission.WRITE_CALENDAR, 2203);
            // Both grants lead to the event being written and an "Add Success." alert whose button
            // calls the page's callback with no argument.
            assertEquals("Add Success.", alertText(R.id.alert_message));
            tap(R.id.alert_positive_btn);
            assertEquals("cb();", last(page));
        }
        WebView page = page(main);
        // isAddCalendar answers 1 for a key already added and 0 for one that never was.
        PageBridge.call(page, "isAddCalendar", "{\"key\":\"k1\",\"callBack\":\"cb\"}");
        assertEquals("cb(1);", last(page));
        PageBridge.call(page, "isAddCalendar", "{\"key\":\"k2\",\"callBack\":\"cb\"}");
        assertEquals("cb(0);", last(page));

        Cursor event = calendar.rawQuery("SELECT _id, dtstart, title, eventLocation FROM events", null);
        // There is one event per loop round: the login page's and the main page's.
        assertEquals(2, event.getCount());
        assertTrue(event.moveToFirst());
        Calendar at = Calendar.getInstance();
        // The page's month 3 is 1-based, while Calendar.MARCH is 2. Minutes are compared, so the
        // seconds and milliseconds left over from now do not matter.
        at.set(2027, Calendar.MARCH, 4, 9, 30);
        assertEquals(at.getTimeInMillis() / 60000, event.getLong(1) / 60000);
        assertEquals("Bus to B", event.getString(2));
        assertEquals("Stop A", event.getString(3));
        Cursor reminder = calendar.rawQuery("SELECT minutes FROM reminders WHERE event_id = ?", new String[]{event.getString(0)});
        assertTrue(reminder.moveToFirst());
        // The event's reminder row, found through the event's _id, holds 120 minutes.
        assertEquals(120, reminder.getInt(0));
        event.close();
        reminder.close();
    }

    static void grant(BaseActivity activity, String permission, int code) {
        // The grant is recorded in the shadow app first, so a later permission check by the
        // activity passes. The result is then delivered as if the system dialog had answered.
        shadowOf(app()).grantPermissions(permission);
        activity.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aDeniedCalendarPermissionLeadsToTheAppSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PageBridge.call(page(main), "addCalendarEvent", EVENT);
        // A denied READ_CALENDAR answer, with no grant, makes the screen show the calendar
        // permission message.
        main.onRequestPermissionsResult(2202, new String[]{Manifest.permission.READ_CALENDAR},
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.msg_permission_calendar), alertText(R.id.alert_message));
        // Tapping OK opens this app's details in the system settings and finishes the screen.
        tap(R.id.alert_positive_btn);
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.mirero.customer", settings.getDataString());
        assertTrue(main.isFinishing());
    }

    /** The device's calendar store, as far as the app uses it: three tables in an in-memory database. */
    public static class CalendarProvider extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) makes an in-memory database that lives only as long as this provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_access_level INTEGER)");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, dtstart INTEGER, dtend INTEGER, title TEXT,"
                    + " description TEXT, calendar_id INTEGER, eventLocation TEXT, eventTimezone TEXT)");
            db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The table is the URI's last path segment, so a URI ending in "/events" queries the
            // events table. Grouping and having are not used.
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row's id is appended to the URI the caller gets back, so the app can read an
            // event's id from it.
            return ContentUris.withAppendedId(uri, db.insertOrThrow(uri.getLastPathSegment(), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates and deletes change nothing and report 0 rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
