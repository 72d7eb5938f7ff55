/*
 * Acquires Widevine rights for one asset through Android's DrmManagerClient and reports the
 * outcome to a DrmStatus listener. WidevineInit stores the asset URI, creates the client,
 * registers event, info and error listeners, and then sends a rights request built from the
 * constructor's values. A processed-info event reports success. An error event reads the last
 * error text from the asset's play constraints, parses a numeric code from it, reports a
 * WidevineError and unregisters the listeners. getRightsStatus reuses the client and asset URI, so
 * WidevineInit must run first.
 */
package com.Obletra.VideoPlayer;

import android.content.ContentValues;
import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;

import java.util.Iterator;
import java.util.Set;

/**
 * Implements WvDrmManager for use in the ObletraMediaPlayer
 */
class WvDrmManager implements IWvDrmManager {

    private static final String TAG = "WvDrmManager";

    /**
     * Static, so every instance shares one client, and each WidevineInit call replaces it for all
     * of them.
     */
    private static DrmManagerClient _drmManager;

    private String _deviceId;
    private String _wvPortal;
    private String _obletraPortal;
    /**
     * The callbacks call this listener without checking it, so setDrmStatusListener must be called
     * before WidevineInit sends its request.
     */
    private IWvDrmManager.DrmStatus _drmStatusListener;
    private String _wvLicenseUrl;
    private String _assetUri;

    /**
     * Creates a WvDrmManager with the values used for the Widevine license requests.
     * @param deviceId The device ID of the device.
     * @param wvPortal The Widevine portal sent to the Widevine License Server.
     * @param obletraPortal The user data sent to the Widevine License Server.
     * @param wvLicenseUrl The Widevine license server url.
     */
    public WvDrmManager(String deviceId, String wvPortal,
                        String obletraPortal, String wvLicenseUrl) {
        // The constructor only stores these values, and no DRM call is made until WidevineInit.
        _deviceId = deviceId;
        _wvPortal = wvPortal;
        _obletraPortal = obletraPortal;
        _wvLicenseUrl = wvLicenseUrl;
    }

    @Override
    public boolean WidevineInit(Context context, String assetUri) {
        ObletraLog.i(TAG, "Starting WidevineInit for " + assetUri);
        // The URI is stored before anything else because the error listener, getRightsStatus and
        // getDrmInfoRequest all read it later.
        _assetUri = assetUri;
        _drmManager = new DrmManagerClient(context);

        _drmManager.setOnEventListener(new DrmManagerClient.OnEventListener() {
            @Override
            public void onEvent(DrmManagerClient drmManagerClient, DrmEvent drmEvent) {
                if (drmEvent.getType() == DrmEvent.TYPE_DRM_INFO_PROCESSED) {
                    ObletraLog.i(TAG, "WidevineInit received successful response from license server.");
                    // A status of 0 with an empty message is how success reaches the listener.
                    _drmStatusListener.onDrmStatus(0, "");
                }
            }
        });

        _drmManager.setOnInfoListener(new DrmManagerClient.OnInfoListener() {
            @Override
            public void onInfo(DrmManagerClient drmManagerClient, DrmInfoEvent drmInfoEvent) {
                switch (drmInfoEvent.getType()) {
                    case DrmInfoEvent.TYPE_RIGHTS_INSTALLED:
                        ObletraLog.i(TAG, "WidevineInit received rights installed event.");
                        break;
                    case DrmInfoEvent.TYPE_RIGHTS_REMOVED:
                        ObletraLog.i(TAG, "WidevineInit received rights removed event.");
                        break;
                    case DrmInfoEvent.TYPE_ACCOUNT_ALREADY_REGISTERED:
                    case DrmInfoEvent.TYPE_WAIT_FOR_RIGHTS:
                    default:
                        ObletraLog.i(TAG, "WidevineInit received info event: " + drmInfoEvent.getType());
                }
            }
        });

        _drmManager.setOnErrorListener(new DrmManagerClient.OnErrorListener() {
            @Override
            public void onError(DrmManagerClient drmManagerClient, DrmErrorEvent drmErrorEvent) {

                ObletraLog.e(TAG, "Error license request failed: message: " +
                        drmErrorEvent.getMessage() + " , type: " + drmErrorEvent.getType() +
                        " ,uniqueId: " + drmErrorEvent.getUniqueId());

                String error = "";
                int code = -1;
                // If the play constraints are null, the unknown-error path below reports code 599.
                ContentValues contentValues = _drmManager.getConstraints(_assetUri, DrmStore.Action.PLAY);
                if (contentValues != null) {
                    Set<String> keys = contentValues.keySet();
                    Iterator<String> iter = keys.iterator();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        // The key is matched ignoring case, and only the first match is used.
                        if (key.equalsIgnoreCase("WVLastErrorKey")) {
                            error = (String) contentValues.get(key);
                            break;
                        }
                    }
                    if (!error.equals("")) {
                        ObletraLog.i(TAG, "WvDrmManager Error: " + error);
                        // The error code follows the last '=' and a space
                        int startIndex = error.lastIndexOf(61);
                        // lastIndexOf returns -1 when there is no '='. For "x = 42", '=' is at
                        // index 2 and substring(4) gives "42". The text after that space must be a
                        // plain integer, or parseInt throws.
                        if (startIndex > 0) {
                            code = Integer.parseInt(error.substring(startIndex + 2));
                        }
                    }

                    // The code stays -1 when there is no error key, the error text is empty, or
                    // the text has no '='. In each of those cases the single-argument constructor
                    // assigns the unknown code.
                    if (code >= 0) {
                        _drmStatusListener.onDrmError(new WidevineError(code, drmErrorEvent));
                    } else {
                        _drmStatusListener.onDrmError(new WidevineError(drmErrorEvent));
                    }
                } else {
                    _drmStatusListener.onDrmError(new WidevineError(drmErrorEvent));
                }

                //Unregister our listeners.
                _drmManager.setOnErrorListener(null);
                _drmManager.setOnEventListener(null);
                _drmManager.setOnInfoListener(null);
            }
        });

        DrmInfoRequest drmInfoRequest = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO,
                "video/wvm");

        // Same keys as getDrmInfoRequest, except that WVCAUserDataKey carries _obletraPortal here.
        drmInfoRequest.put("WVDRMServerKey", _wvLicenseUrl);
        drmInfoRequest.put("WVAssetURIKey", assetUri);
        drmInfoRequest.put("WVDeviceIDKey", _deviceId);
        drmInfoRequest.put("WVPortalKey", _wvPortal);
        drmInfoRequest.put("WVCAUserDataKey", _obletraPortal);

        ObletraLog.i(TAG, "Attempting to acquire rights");
        // The result arrives only through the listeners registered above. WidevineInit returns
        // true whatever the outcome.
        _drmManager.acquireRights(drmInfoRequest);

        return true;
    }

    @Override
    public int getRightsStatus() {
        ObletraLog.i(TAG, "getRightsStatus called");
        // This sends the request with empty user data, ignores its result, and returns the rights
        // status of the stored asset URI, which is a DrmStore.RightsStatus value.
        _drmManager.acquireDrmInfo(getDrmInfoRequest());
        return _drmManager.checkRightsStatus(_assetUri);
    }

    @Override
    public void setDrmStatusListener(IWvDrmManager.DrmStatus drmStatusListener) {
        _drmStatusListener = drmStatusListener;
    }

    private DrmInfoRequest getDrmInfoRequest() {
        DrmInfoRequest drmInfoRequest = new
                DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO,
                "video/wvm");

        drmInfoRequest.put("WVDRMServerKey", _wvLicenseUrl);
        drmInfoRequest.put("WVAssetURIKey", _assetUri);
        drmInfoRequest.put("WVDeviceIDKey", _deviceId);
        drmInfoRequest.put("WVPortalKey", _wvPortal);
        drmInfoRequest.put("WVCAUserDataKey", "");

        return drmInfoRequest;
    }
}
