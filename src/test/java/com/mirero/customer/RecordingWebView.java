/*
 * Each loadUrl is added to the list before the normal shadow handles it, so the list keeps every
 * URL in call order. PageBridge reads the list through Shadow.extract.
 */
package com.mirero.customer;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every URL a WebView was asked to load (Robolectric's own shadow keeps only the last one). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> loaded = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        super.loadUrl(url);
    }
}
