/*
 * Tests drive a page's WebView through these helpers. call builds the JSON a page would send and
 * hands it to the "sdk" interface; loaded and js read back what the native side loaded, which
 * needs RecordingWebView as the WebView shadow. until and finishLoad let posted and background
 * work finish before the test checks anything.
 */
package com.mirero.customer;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.mirero.customer.utils.SDKJsInterface;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Plays a page's part: the page calls sdk.method(...) and reads back the javascript: URLs the native side loads. */
public final class PageBridge {
    private PageBridge() {}

    /** sdk.method('{"method":M,"data":D}') as the page's script calls it (D is JSON text or null). */
    public static void call(WebView page, String method, String data) {
        JSONObject json = new JSONObject();
        json.put("method", method);
        // The data is parsed so that it nests as a JSON value rather than a quoted string; with
        // null data the key is left out.
        if (data != null) json.put("data", JSONObject.parse(data));
        ((SDKJsInterface) shadowOf(page).getJavascriptInterface("sdk")).method(json.toJSONString());
        // Idling the main looper runs what the interface posted, such as dialogs and started
        // activities, before the test looks.
        ShadowLooper.idleMainLooper();
    }

    /** Every URL the page loaded so far, javascript: calls included. */
    public static List<String> loaded(WebView page) {
        // Copied so that later loads do not change the list a test is holding.
        return new ArrayList<>(((RecordingWebView) Shadow.extract(page)).loaded);
    }

    /** The javascript: calls the page received so far, without the "javascript:" prefix. */
    public static List<String> js(WebView page) {
        List<String> calls = new ArrayList<>();
        for (String url : loaded(page)) if (url.startsWith("javascript:")) calls.add(url.substring("javascript:".length()));
        return calls;
    }

    /** Runs the main looper (and lets background threads work) until the condition holds; fails after 30 s. */
    public static void until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 30 s");
            // The 20 ms sleep gives background threads time between rounds of looper work.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The WebView's part when a page finishes loading: the page client's onPageFinished, then its posted calls. */
    public static void finishLoad(WebView page) {
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }
}
