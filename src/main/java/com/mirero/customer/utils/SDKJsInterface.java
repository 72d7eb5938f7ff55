/*
 * Turns calls from a web page's JavaScript into native Android actions. The page passes one JSON
 * string holding a "method" name and a "data" payload, and method routes it to a private handler.
 * Handlers start activities, show dialogs or pickers, write to DataStorage or CacheActivity, or
 * log. Results go back by loading a "javascript:" URL built from the callback name the page
 * supplied, usually posted to the UI thread because JavaScript interface calls arrive on a
 * background thread. The class also listens to the date, card-date and birthday selectors, whose
 * change events carry that callback name back, and addCalendarEvent keeps its payload in
 * handleData for calendarPermissionSuccess.
 */
package com.mirero.customer.utils;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mirero.customer.App;
import com.mirero.customer.R;
import com.mirero.customer.activity.ABaseActivity;
import com.mirero.customer.activity.BaseActivity;
import com.mirero.customer.activity.LoginActivity;
import com.mirero.customer.activity.MainActivity;
import com.mirero.customer.activity.PlayerActivity;
import com.mirero.customer.activity.PlayerObletraActivity;
import com.mirero.customer.activity.ScanActivity;
import com.mirero.customer.activity.SimpleStationMapActivity;
import com.mirero.customer.activity.StationMapActivity;
import com.mirero.customer.activity.TrackMapActivity;
import com.mirero.customer.model.VideoParam;
import com.mirero.customer.view.component.Alert;
import com.mirero.customer.view.component.MyToast;
import com.mirero.customer.view.component.TitleBar;
import com.mirero.customer.view.page.Page;

import java.util.Date;
import java.util.Map;

public class SDKJsInterface implements CardDateSelector.CardDateSelectorListener, BirthdaySelector.BirthdaySelectorListener, DatePicker.DatePickerListener {
    /**
     * Cast to Activity by most handlers, to BaseActivity for the calendar permission checks and to
     * LoginActivity for the login calls, so the context must be of the type each called handler
     * expects.
     */
    private Context context;
    /**
     * Receives every JavaScript callback through loadUrl and serves as the view for the soft
     * keyboard calls.
     */
    private Page page;
    /**
     * Holds the latest addCalendarEvent payload so calendarPermissionSuccess, which takes no
     * argument, can read it; a second request made before that point replaces the first.
     */
    private String handleData = "";

    public SDKJsInterface(Context context, Page page) {
        this.context = context;
        this.page = page;
    }

    /**
     * Single entry point from JavaScript: parses the envelope and reads "data" as raw JSON text,
     * which each handler parses again for its own keys. A method name that matches no case is
     * ignored with no reply to the page.
     */
    @JavascriptInterface
    public void method(String json) {
        JSONObject jsonObject = JSON.parseObject(json);
        String method = jsonObject.getString("method");
        String data = jsonObject.getString("data");

        switch (method) {
            // 打开页面
            case "openPage":
                openPage(data);
                break;

            // 打开首页
            case "openIndexPage":
                openIndexPage();
                break;

            // 打开sale页面
            case "openSalesPage":
                openSalesPage();
                break;

            // 返回页面
            case "back":
                back(data);
                break;

            // 保存用户信息
            case "saveUserInfo":
                saveUserInfo(data);
                break;

            // 退出登录
            case "logout":
                logout();
                break;

            // 获取App版本
            case "getAppVersion":
                getAppVersion(data);
                break;

            // 显示扫描框
            case "showScan":
                showScan(data);
                break;

            // 显示日期选择器
            case "showDateSelector":
                // The JavaScript name "showDateSelector" opens the card month/year selector, not
                // the showDateSelector method of this class.
                showCardDateSelector(data);
                break;

            // 添加日历提醒
            case "addCalendarEvent":
                addCalendarEvent(data);
                break;

            // 是否添加了日历提醒
            case "isAddCalendar":
                isAddCalendar(data);
                break;

            // 打印日志
            case "log":
                log(data);
                break;

            // 显示警告框
            case "alert":
                alert(data);
                break;

            // 弹出提示框
            case "showMessage":
                showMessage(data);
                break;

            // 提示确认框
            case "confirm":
                confirm(data);
                break;

            case "playVideo":
                playVideo(data);
                break;

            case "toWifiSettingPage":
                toWifiSettingPage(data);
                break;

            case "checkMovieWifi":
                checkMovieWifi(data);
                break;

            case "openVerificationPage":
                openVerificationPage();
                break;

            case "closeVerificationPage":
                closeVerificationPage();
                break;

            case "openAdInfoPage":
                openAdInfoPage(data);
                break;

            case "closeAdInfoPage":
                closeAdInfoPage();
                break;

            case "googleLogin":
                loginGoogle();
                break;

            case "facebookLogin":
                loginFaceBook();
                break;

            case "copyToClipboard":
                copyToClipboard(data);
                break;
            case "firebaseAnalytics":
                firebaseAnalytics(data);
                break;
            // The three map views receive the whole data string unparsed.
            case "openStationMapView":
                openStationMapView(data);
                break;
            case "openSimpleStationMapView":
                openSimpleStationMapView(data);
                break;
            case "openTrackerMapView":
                openTrackerMapView(data);
                break;
            case "openBrowser":
                openBrowser(data);
                break;
        }
    }

    /**
     * Hands the url to whichever activity handles ACTION_VIEW for it.
     */
    private void openBrowser(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        String url = jsonObject.getString("url");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Uses the plain-text setText form of ClipboardManager, which replaces the current clip.
     */
    private void copyToClipboard(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        String str = jsonObject.getString("str");

        ClipboardManager copy = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        copy.setText(str);
    }

    /**
     * Ignores its payload and only reloads the page's current URL on the UI thread.
     */
    private void checkMovieWifi(String data) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.reloadCurUrl();
            }
        });
    }

    /**
     * Picks the target activity and resolves the URL, background, title bar and animation extras
     * for a new page. Missing integer keys read as 0 through getIntValue.
     */
    private void openPage(String data) {

        JSONObject jsonObject = JSON.parseObject(data);
        String url = jsonObject.getString("url");
        String title = jsonObject.getString("title");
        int titleBarType = jsonObject.getIntValue("titleBarType");
        int leftBtnType = jsonObject.getIntValue("leftBtnType");
        int rightBtnType = jsonObject.getIntValue("rightBtnType");
        int lightBar = jsonObject.getIntValue("lightBar");
        int noAnimation = jsonObject.getIntValue("noAnimation");
        String params = jsonObject.getString("params");

        Intent intent;

        // Any URL that contains the login page path opens in LoginActivity; everything else opens
        // in ABaseActivity.
        if (url.contains("/view/login.html")) {
            intent = new Intent(context, LoginActivity.class);
        } else {
            intent = new Intent(context, ABaseActivity.class);
        }

        // Absolute "http" or "https" URLs pass through unchanged, and three named keys map to
        // fixed remote pages.
        if (url.startsWith("http")) {
            intent.putExtra("url", url);
        } else if (url.equals("movie-index")) {
            intent.putExtra("url", "http://media-host.example/en/html/main.html");
        } else if (url.equals("movie-detail")) {
            intent.putExtra("url", "http://media-host.example//content_app/view/movie-detail.html");
        } else if (url.equals("movie-list")) {
            intent.putExtra("url", "http://media-host.example//content_app/view/movie-list.html");
        } else {
            intent.putExtra("url", "file:///android_asset/" + "page" + url);
        }

        // The check is inverted on purpose: it asks whether the full asset path contains the given
        // value, so the relative "/view/register.html" matches the register entry and gets the
        // login background. An absolute http URL never matches these asset paths.
        if ("file:///android_asset/page/view/sale-index.html".contains(url)) {
            intent.putExtra("defaultBgResId", R.drawable.sale_page_bg);
        } else if ("file:///android_asset/page/view/login.html".contains(url)) {
            intent.putExtra("defaultBgResId", R.drawable.login_page_bg);
        } else if ("file:///android_asset/page/view/schedule-login.html".contains(url)) {
            intent.putExtra("defaultBgResId", R.drawable.login_page_bg);
        } else if ("file:///android_asset/page/view/register.html".contains(url)) {
            intent.putExtra("defaultBgResId", R.drawable.login_page_bg);
        } else if (url.equals("movie-index")) {
            intent.putExtra("defaultBgResId", R.drawable.movie_page_bg);
        }

        intent.putExtra("title", title);
        intent.putExtra("titleBarType", titleBarType);
        intent.putExtra("leftBtnType", leftBtnType);
        intent.putExtra("rightBtnType", rightBtnType);
        intent.putExtra("param", params);
        intent.putExtra("lightBar", lightBar);

        // A noAnimation of 1 swaps the incoming animation index from 3 to 0; the outgoing index is
        // 2 either way.
        if (noAnimation == 1) {
            intent.putExtra("animInIndex", 0);
            intent.putExtra("animOutIndex", 2);
        } else {
            intent.putExtra("animInIndex", 3);
            intent.putExtra("animOutIndex", 2);
        }

        context.startActivity(intent);
    }

    /**
     * MainActivity is started before CacheActivity.finishActivity runs, so the start request is
     * made from a live activity.
     */
    private void openIndexPage() {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
        CacheActivity.finishActivity();
    }

    private void openSalesPage() {
        CacheActivity.finishActivityToIndex(1);
    }

    /**
     * Normalises the step count to a non-negative value and then negates it, so an index of 2 and
     * an index of -2 both pass -2 to finishActivityByIndex. A missing index gives 0.
     */
    private void back(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        int index = jsonObject.getIntValue("index");
        if (index < 0) {
            index = Math.abs(index);
        }
        CacheActivity.finishActivityByIndex(-index);
    }

    /**
     * Stores five login fields in DataStorage under the same keys as the JSON.
     */
    private void saveUserInfo(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        String accessToken = jsonObject.getString("accessToken");
        String username = jsonObject.getString("username");
        String autoLoginCode = jsonObject.getString("autoLoginCode");
        String loginId = jsonObject.getString("loginId");
        int isLogin = jsonObject.getInteger("isLogin");
        DataStorage.getInstance().putString(context, "accessToken", accessToken);
        DataStorage.getInstance().putString(context, "username", username);
        DataStorage.getInstance().putString(context, "autoLoginCode", autoLoginCode);
        DataStorage.getInstance().putString(context, "loginId", loginId);
        DataStorage.getInstance().putInt(context, "isLogin", isLogin);
    }

    /**
     * Removes only username, autoLoginCode and isLogin; accessToken and loginId stay in storage.
     */
    private void logout() {
        DataStorage.getInstance().remove(context, "username");
        DataStorage.getInstance().remove(context, "autoLoginCode");
        DataStorage.getInstance().remove(context, "isLogin");
    }

    /**
     * Sends the version back as a single-quoted string argument: callBack "onVer" with version
     * "1.2.0" loads javascript:onVer('1.2.0');. Nothing is sent if either the version or the
     * callback is empty.
     */
    private void getAppVersion(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        String jsCallBack = jsonObject.getString("callBack");
        String appVersion = new VersionManager(context).getAppVersion();
        if (!TextUtils.isEmpty(appVersion) && !TextUtils.isEmpty(jsCallBack)) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    page.loadUrl("javascript:" + jsCallBack + "('" + appVersion + "');");
                }
            });
        }
    }

    /**
     * Sets the static ScanActivity listener before starting the activity, so the listener is in
     * place before any scan result arrives.
     */
    private void showScan(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        String jsCallBack = jsonObject.getString("callBack");
        String params = jsonObject.getString("params");

        ScanActivity.setOnScanResultListener(new ScanActivity.OnScanResultListener() {
            @Override
            public void OnSuccess(String result, String callBack, String params) {
                page.loadUrl("javascript:" + callBack + "(" + JSON.toJSONString(CommonUtil.getInstance().cardCodeRegex(result)) + ", " + JSON.toJSONString(params) + ");");
                CacheActivity.finishActivityByIndex(-1);
            }

            @Override
            public void OnFailed() {
            }
        });
        Intent intent = new Intent(context, ScanActivity.class);
        intent.putExtra("jsCallBack", jsCallBack);
        intent.putExtra("title", "Scan");
        intent.putExtra("titleBarType", 1);
        intent.putExtra("leftBtnType", TitleBar.LEFT_BTN_TYPE_BACK);
        intent.putExtra("rightBtnType", TitleBar.RIGHT_BTN_TYPE_NULL);
        // The callback name and params travel as extras so ScanActivity can hand them back to the
        // listener.
        intent.putExtra("params", params);
        intent.putExtra("lightBar", 1);
        intent.putExtra("animInIndex", 3);
        intent.putExtra("animOutIndex", 2);
        context.startActivity(intent);
    }

    /**
     * All dates use the MM/dd/yyyy pattern. A null or empty minDate or maxDate leaves that bound
     * null, and the picker reports back through onDateChange with the given callback.
     */
    private void showDatePicker(String currentDate, String title, String minDate, String maxDate, String callback) {
        Date defaultDate = DateUtil.strToDate("MM/dd/yyyy", currentDate);
        Date minDateTemp = null;
        if (minDate != null && !minDate.equals("")) {
            minDateTemp = DateUtil.strToDate("MM/dd/yyyy", minDate);
        }
        Date maxDateTemp = null;
        if (maxDate != null && !maxDate.equals("")) {
            maxDateTemp = DateUtil.strToDate("MM/dd/yyyy", maxDate);
        }
        DatePicker dateSelector = new DatePicker();
        dateSelector.showDatePopupWindow(((Activity)context), title, minDateTemp, maxDateTemp, callback);
        dateSelector.setCurrentDate(defaultDate);
        dateSelector.setDatePickerListener(this);
    }

    /**
     * Saves the payload first, then requires read and then write calendar permission. If either
     * checkPermission call returns false, it stops here, and calendarPermissionSuccess can still
     * run later from the stored handleData.
     */
    private void addCalendarEvent(String data) {
        handleData = data;
        if (!((BaseActivity)context).checkPermission("android.permission.READ_CALENDAR", BaseActivity.PERMISSIONS_READ_CALENDAR, context.getResources().getString(R.string.msg_permission_calendar))) {
            return;
        }
        LogUtil.d("权限calendar read 已授予成功");
        if (!((BaseActivity)context).checkPermission("android.permission.WRITE_CALENDAR", BaseActivity.PERMISSIONS_WRITE_CALENDAR, context.getResources().getString(R.string.msg_permission_calendar))) {
            return;
        }
        LogUtil.d("权限calendar write 已授予成功");
        calendarPermissionSuccess();
    }

    /**
     * Adds the event from handleData through CalendarManager. Only when both the result and the
     * callback are non-empty does it build an alert whose OK button dismisses it and calls the
     * callback with no arguments.
     */
    public void calendarPermissionSuccess(){
        JSONObject jsonObject = JSON.parseObject(handleData);
        String jsCallBack = jsonObject.getString("callBack");
        String result = CalendarManager.getInstance().addSchedule(context, handleData);
        if (!TextUtils.isEmpty(result) && !TextUtils.isEmpty(jsCallBack)) {
            final Alert alert = new Alert(context);
            alert.setMessage(null, "Add Success.");
            alert.setPositiveButton("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            page.loadUrl("javascript:" + jsCallBack + "();");
                        }
                    });
                }
            });
        }
    }

    /**
     * Queries CalendarManager on the calling thread and then posts the integer result as a numeric
     * argument, such as javascript:cb(1);. Without a callback, no query is made.
     */
    private void isAddCalendar(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        String jsCallBack = jsonObject.getString("callBack");
        if (!TextUtils.isEmpty(jsCallBack)) {
            final int result = CalendarManager.getInstance().hasSchedule(context, data);
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    page.loadUrl("javascript:" + jsCallBack + "(" + result + ");");
                }
            });
        }
    }

    /**
     * Joins month, day and year into the MM/dd/yyyy form for the picker's starting date and opens
     * the picker with no date limits.
     */
    private void showDateSelector(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        String year = jsonObject.getString("year");
        String month = jsonObject.getString("month");
        String day = jsonObject.getString("day");
        String callback = jsonObject.getString("callBack");
        //显示选中的时间
        Date defaultDate = DateUtil.strToDate("MM/dd/yyyy", month + "/" + day + "/" + year);

        DatePicker dateSelector = new DatePicker();
        dateSelector.showDatePopupWindow(((Activity)context), "Select Time", null, null, callback);
        dateSelector.setCurrentDate(defaultDate);
        dateSelector.setDatePickerListener(this);
    }

    @Override
    public void onDateChange(final String month, final String day, final String year, final String jsCallBack) {
        LogUtil.i("app", month + "/" + day + "/" + year);
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:" + jsCallBack + "('" + month + "/" + day + "/" + year + "');");
            }
        });
    }

    /**
     * Reads only month and year; any day in the payload is ignored. This object is registered as
     * the selector's listener.
     */
    private void showCardDateSelector(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        String year = jsonObject.getString("year");
        String month = jsonObject.getString("month");

        String callback = jsonObject.getString("callBack");
        new CardDateSelector().showCardDateSelector(((Activity)context), this, callback).setDefaultValue(month, year);
    }

    @Override
    public void onCardDateChange(final int month, final int year, final String jsCallBack) {

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:" + jsCallBack + "(" + month + "," + (year % 100) + ");");
            }
        });
    }

    /**
     * Callable from JavaScript directly rather than through the dispatcher, with separate string
     * arguments instead of a JSON payload.
     */
    @JavascriptInterface
    public void showBirthdaySelector(String month,String day,String year, String callback){
        new BirthdaySelector().showBirthdaySelector((Activity)context,this,callback).setDefaulValue(month,day,year);
    }

    @Override
    public void onBirthdayChange(final int month,final int day,final int year,final String jsCallBack) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:" + jsCallBack + "(" + month + "," + day + "," + year + ");");
            }
        });
    }

    /**
     * Callable from JavaScript both directly and through the dispatcher's "log" case; either way,
     * the argument is JSON with a "msg" key.
     */
    @JavascriptInterface
    public void log(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        String message = jsonObject.getString("msg");
        LogUtil.i("app", message);
    }

    /**
     * Uses page as the view to receive keyboard input.
     */
    private void showSoftInput() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(page, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED.
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(page.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void toast(String text, int duration) {
        MyToast.makeText((Activity)context, text, duration).show();
    }

    /**
     * Shows msg with a single OK button; the callback, if present, is called with no arguments
     * after the dialog is dismissed.
     */
    private void alert(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        final String jsCallBack = jsonObject.getString("callBack");
        String message = jsonObject.getString("msg");

        final Alert alert = new Alert(context);
        alert.setMessage(null, message);
        alert.setPositiveButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                if (!TextUtils.isEmpty(jsCallBack)) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            page.loadUrl("javascript:" + jsCallBack + "();");
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows msg as a short system toast; no result goes back to the page.
     */
    private void showMessage(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        final String jsCallBack = jsonObject.getString("callBack");
        String message = jsonObject.getString("msg");

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private void confirm(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        final String jsCallBack = jsonObject.getString("callBack");
        String message = jsonObject.getString("msg");
        String title = jsonObject.getString("title");
        String okTitle = jsonObject.getString("okTitle");
        String noTitle = jsonObject.getString("cancelTitle");

        final Alert alert = new Alert(context);
        // Decodes quote placeholders in both title and message. "###" is replaced before "##" so
        // that "a###b" becomes a"b; in the other order it would become a'#b. "a##b" becomes a'b.
        alert.setMessage(title.replaceAll("###", "\"").replaceAll("##", "'"), message.replaceAll("###", "\"").replaceAll("##", "'"));
        // The right button reports 1 to the callback and the left button reports 0, each after
        // dismissing the dialog.
        alert.setRightButton(okTitle, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                if (!TextUtils.isEmpty(jsCallBack)) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            page.loadUrl("javascript:" + jsCallBack + "(1);");
                        }
                    });
                }
            }
        });
        alert.setLeftButton(noTitle, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                if (!TextUtils.isEmpty(jsCallBack)) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            page.loadUrl("javascript:" + jsCallBack + "(0);");
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the dialer with the number filled in; ACTION_DIAL does not place the call.
     */
    private void call(String data) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + data));
        context.startActivity(intent);
    }

    /**
     * Here data is the callback name itself. The stored lat and lng are joined into JSON text and
     * passed as a single-quoted string, so the page receives a string to parse, not an object.
     */
    private void getLatLng(final String data) {
        String lat = DataStorage.getInstance().getString(context, "lat");
        String lng = DataStorage.getInstance().getString(context, "lng");
        final String latLng = "{\"lat\":\"" + lat + "\",\"lng\":\"" + lng + "\"}";
        // Posted through the page's own message queue rather than through runOnUiThread.
        page.post(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:" + data + "('" + latLng + "');");
            }
        });
    }

    /**
     * isDrm chooses between PlayerObletraActivity and PlayerActivity. Both get the same
     * VideoParam, whose setting URL always comes from a string resource.
     */
    private void playVideo(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        boolean isDrm = jsonObject.getBoolean("isDrm");
        String url = jsonObject.getString("url");
        String preRoll = jsonObject.getString("preRoll");

        VideoParam param = new VideoParam();
        param.setSettingUrl(context.getString(R.string.obletra_setting_url));
        param.setUrl(url);
        param.setPreRoll(preRoll);
        if (isDrm) {
            context.startActivity(PlayerObletraActivity.newIntent(context, param));
        } else {
            context.startActivity(PlayerActivity.newIntent(context, param));
        }
    }

    /**
     * Ignores its payload and opens the system Wi-Fi settings screen from a handler on the main
     * looper.
     */
    private void toWifiSettingPage(String data) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
                context.startActivity(wifiSettingsIntent);
            }
        });
    }

    /**
     * Opens a fixed bundled page with title bar type 0 and animation indices 7 and 8, the same
     * settings openAdInfoPage uses.
     */
    private void openVerificationPage() {
        Intent intent = new Intent(context, ABaseActivity.class);
        intent.putExtra("url", "file:///android_asset/page/view/promotions/verification-successful.html");
        intent.putExtra("title", "");
        intent.putExtra("titleBarType", 0);
        intent.putExtra("leftBtnType", TitleBar.LEFT_BTN_TYPE_BACK);
        intent.putExtra("rightBtnType", TitleBar.RIGHT_BTN_TYPE_NULL);
        intent.putExtra("lightBar", 1);
        intent.putExtra("animInIndex", 7);
        intent.putExtra("animOutIndex", 8);
        context.startActivity(intent);
    }

    /**
     * Finishes whatever CacheActivity reports as the current activity, which is not necessarily
     * the page openVerificationPage opened.
     */
    private void closeVerificationPage() {
        CacheActivity.finishSingleActivity(CacheActivity.getCurrentActivity());
    }

    /**
     * Joins the "page" value onto the bundled page folder the same way openPage does, so it must
     * begin with "/". This page always uses the sale background.
     */
    private void openAdInfoPage(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        String url = jsonObject.getString("page");
        Intent intent = new Intent(context, ABaseActivity.class);
        intent.putExtra("url", "file:///android_asset/" + "page" + url);
        intent.putExtra("title", "");
        intent.putExtra("titleBarType", 0);
        intent.putExtra("leftBtnType", TitleBar.LEFT_BTN_TYPE_BACK);
        intent.putExtra("rightBtnType", TitleBar.RIGHT_BTN_TYPE_NULL);
        intent.putExtra("lightBar", 1);
        intent.putExtra("animInIndex", 7);
        intent.putExtra("animOutIndex", 8);
        intent.putExtra("defaultBgResId", R.drawable.sale_page_bg);
        context.startActivity(intent);
    }

    /**
     * Like closeVerificationPage, finishes the current activity as reported by CacheActivity.
     */
    private void closeAdInfoPage() {
        CacheActivity.finishSingleActivity(CacheActivity.getCurrentActivity());
    }

    /**
     * Works only while context is a LoginActivity; from any other activity the cast throws
     * ClassCastException.
     */
    private void loginGoogle(){
        ((LoginActivity)context).doGoogleLogin();
    }

    /**
     * Has the same LoginActivity requirement as loginGoogle.
     */
    private void loginFaceBook(){
        ((LoginActivity)context).doFacebookLogin();
    }

    /**
     * The raw payload is passed on as the "params" extra for the activity to parse.
     */
    private void openStationMapView(String data) {
        Intent intent = new Intent(context, StationMapActivity.class);
        intent.putExtra("params", data);
        context.startActivity(intent);
    }

    private void openSimpleStationMapView(String data) {
        Intent intent = new Intent(context, SimpleStationMapActivity.class);
        intent.putExtra("params", data);
        context.startActivity(intent);
    }

    private void openTrackerMapView(String data) {
        Intent intent = new Intent(context, TrackMapActivity.class);
        intent.putExtra("params", data);
        context.startActivity(intent);
    }

    /**
     * Tolerates a null parse result and a missing params object; in either case, no event is
     * logged.
     */
    private void firebaseAnalytics(String data) {
        LogUtil.i("firebaseAnalyticsData: " + data);
        JSONObject jsonObject = JSON.parseObject(data);

        if (jsonObject != null) {
            String event = jsonObject.getString("event");
            JSONObject jsonParams = jsonObject.getJSONObject("params");

            if (jsonParams != null) {
                Bundle params = new Bundle();

                for (Map.Entry<String, Object> entry : jsonParams.entrySet()) {
                    String key = entry.getKey();
                    // Every value is sent as a string through toString, so {"count":3} becomes "3"
                    // and a nested object becomes its JSON text.
                    String value = entry.getValue().toString();
                    params.putString(key, value);
                }

                App.getFirebaseAnalytics().logEvent(event, params);
            }
        }
    }
}
