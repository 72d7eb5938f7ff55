/*
 * Holds the data of one tracking event. Most fields are filled by the caller through setters. The
 * user agent is fixed at construction from the app's versionName and the device's Android release.
 * customValue1 and value stay empty strings, since nothing here assigns them again. Getters return
 * the fields as stored, so a string that was never set reads as null.
 */
package com.Obletra.VideoPlayer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * One analytics event, posted as JSON by MobilePlayInfoPostService. The user agent is built from
 * the package's version when the event is created.
 */
public class TrackingEventInfo {

    private String _action;
    private String _category;
    private String _customValue1 = "";
    private String _label;
    private String _sessionId;
    private String _uri;
    private String _userAgent;
    private String _value = "";
    private String _portalId;

    public TrackingEventInfo(Context context) {
        String versionName;
        try {
            // Flags 0 ask only for the basic package info, which carries versionName.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Keeps the user agent well-formed when the lookup of the app's own package throws.
            versionName = "?";
        }
        // For example, versionName V on release R gives ObletraMediaPlayer/V (Linux;Android R). A
        // null versionName is joined in as the text null.
        _userAgent = "ObletraMediaPlayer/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    public String getAction() {
        return _action;
    }

    public void setAction(String action) {
        _action = action;
    }

    public String getCategory() {
        return _category;
    }

    public void setCategory(String category) {
        _category = category;
    }

    public String getCustomValue1() {
        return _customValue1;
    }

    public String getLabel() {
        return _label;
    }

    public void setLabel(String label) {
        _label = label;
    }

    public String getSessionId() {
        return _sessionId;
    }

    public void setSessionId(String sessionId) {
        _sessionId = sessionId;
    }

    public String getUri() {
        return _uri;
    }

    public void setUri(String uri) {
        _uri = uri;
    }

    public String getUserAgent() {
        return _userAgent;
    }

    public String getValue() {
        return _value;
    }

    public String getPortalId() {
        return _portalId;
    }

    public void setPortalId(String portalId) {
        _portalId = portalId;
    }
}
