/*
 * Fetches a list of key/value settings from a web service and hands them, parsed into an
 * ObletraSettings object, to a caller's callback. getObletraSettings settles on the endpoint URL,
 * then starts an AsyncTask whose background step runs getObletraSettingsInBackground to perform
 * the HTTP request and pass the body to parseSettings. Back on the UI thread, a non-null result
 * goes to the event callback and any failure is reported to the error listener as error 517. The
 * resolved URL is kept in a field, so later calls reuse it even when they pass a different S3
 * server URL.
 */
package com.Obletra.VideoPlayer.ServiceClients;

import android.os.AsyncTask;
import android.util.Base64;

import com.Obletra.VideoPlayer.ObletraLog;
import com.Obletra.VideoPlayer.ObletraSettings;
import com.Obletra.VideoPlayer.VideoPlayer;
import com.Obletra.VideoPlayer.WebServiceHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides ObletraSetting service client.
 */

public class ObletraSettingsService {
    private static final String TAG = "ObletraSettingsService";

    /**
     * Null until supplied by the constructor or filled in by the first getObletraSettings call;
     * once set it is not replaced.
     */
    private String _serviceUrl;
    private final String settingsServiceRelativePath = "/services/s3services/mobile/settings";
    private VideoPlayer.ErrorListener _errorListener;

    /**
     * Trivial constructor for ObletraSettingsService member initialization.
     *
     * @param settingsServiceUrl The services URL. When null, it is built from the S3 server URL and the relative settings path.
     * @param errorListener      The error listener (UI thread) to handle failure callbacks.
     */
    public ObletraSettingsService(String settingsServiceUrl, VideoPlayer.ErrorListener errorListener) {
        _serviceUrl = settingsServiceUrl;
        _errorListener = errorListener;
    }

    /**
     * Gets the settings for this Obletra server.
     *
     * @param s3serverUrl The S3 server URL for the service call.
     * @param event        Callback for settings retrieved
     */
    public void getObletraSettings(String s3serverUrl, final ServiceEvent<ObletraSettings> event) {
        ObletraLog.d(TAG, "ObletraSettingsService - getObletraSettings called with s3serverUrl: " + s3serverUrl);

        if (_serviceUrl == null) {
            // Plain string concatenation: no separator is added or removed between the server URL
            // and the relative path.
            _serviceUrl = s3serverUrl + settingsServiceRelativePath;
        }

        new AsyncTask<String, Void, ObletraSettings>() {
            @Override
            protected ObletraSettings doInBackground(String... strings) {
                // Every exception from the fetch or the parse is logged and turned into a null
                // result, which onPostExecute reports as error 517.
                try {
                    return getObletraSettingsInBackground(strings[0]);
                } catch (Exception e) {
                    ObletraLog.e(TAG, "ObletraSettingsService - WebRequestTask caught exception: " + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(ObletraSettings result) {
                super.onPostExecute(result);
                // Runs on the UI thread. The event only ever receives non-null settings, and the
                // error listener is called without a null check.
                if (result != null) {
                    event.onServiceEvent(result);
                }
                else {
                    _errorListener.onError("Application Error: Error Code 517.", false, true);
                }
            }
        }.execute(_serviceUrl);
    }

    private ObletraSettings getObletraSettingsInBackground(String settingUrl) throws Exception {
        ObletraLog.i(TAG, String.format("ObletraSettingsService - getObletraSettingsInBackground called with settingUrl %s", settingUrl));

        URL url = WebServiceHelper.createURL(settingUrl);
        // A URL the helper cannot build is treated as a failure rather than passed on to
        // openConnection.
        if (url == null) {
            ObletraLog.e(TAG, "ObletraSettingsService - getObletraSettingsInBackground could not construct URL");
            throw new Exception("Unable to get Obletra settings!");
        }

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            ObletraLog.e(TAG, "openConnection exception: " + e.getMessage());
        }

        try {
            if (urlConnection == null) {
                ObletraLog.e(TAG, "ObletraSettingsService - unable to create urlConnection returning false;");
                throw new Exception("Unable to authenticate");
            }

            // getResponseCode sends the request; any status other than 200 fails the whole call.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                ObletraLog.e(TAG, "ObletraSettingsService - GetObletraSettingsInBackgroud did not receive 200 response. Response code: " + responseCode);
                throw new Exception("Unable to get Obletra settings!");
            }

            InputStream stream = new BufferedInputStream(urlConnection.getInputStream());
            /* get response and return to work item */
            String result = WebServiceHelper.StreamToString(stream, 10000);
            ObletraLog.v(TAG, "getObletraSettingsInBackground recevied response: " + result);

            // The body must be a JSON array at the top level; an object or malformed text makes
            // the JSONArray constructor throw JSONException, which passes out of this method to
            // doInBackground.
            return parseSettings(new JSONArray(result));
        } catch (IOException e) {
            ObletraLog.e(TAG, "ObletraSettingsService - getObletraSettingsInBackground getInputStream exception: " + e.getMessage());
            ObletraLog.e(TAG, "Unable to authenticate");
            throw new Exception("Unable to authenticate");
        } finally {
            // Runs on success and failure alike, after the parsed result has already been built.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    // --------------------------------------- JSON Parsing Utility Functions ---------------------------------
    private static ObletraSettings parseSettings(JSONArray data) {
        ObletraLog.i(TAG, "ParseSettings called");
        ObletraSettings settings = new ObletraSettings();

        // Each element should be an object with "Key" and "Value". A JSONException on one element
        // is logged and only that element is skipped, while a non-object element throws
        // ClassCastException, which is not caught here.
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject item = (JSONObject) data.get(i);
                String key = item.get("Key").toString();
                // Keys match ignoring case and are stored under internal names, so "wvportal"
                // becomes "Portal" and WVProxy becomes "LicenseServerUrl"; keys not listed are
                // dropped.
                if (key.equalsIgnoreCase("WVPortal")) {
                    settings.addSettingFor("Portal", item.get("Value").toString());
                } else if (key.equalsIgnoreCase("WVProxy")) {
                    settings.addSettingFor("LicenseServerUrl", item.get("Value").toString());
                } else if (key.equalsIgnoreCase("ObletraPortal")) {
                    // The ObletraPortal value arrives Base64-encoded and is stored as decoded UTF-8
                    // text. Base64.decode throws IllegalArgumentException on bad input. That
                    // exception is not caught here, so the whole request fails.
                    byte[] bytes = Base64.decode(item.get("Value").toString(), Base64.DEFAULT);
                    try {
                        String value = new String(bytes, "UTF-8");
                        settings.addSettingFor("ObletraPortal", value);
                    } catch (UnsupportedEncodingException e) {
                        ObletraLog.e(TAG, "Error parsing ObletraPortalID in Settings.");
                    }
                } else if (key.equalsIgnoreCase("CencWidevineLicenseUrl")) {
                    settings.addSettingFor("CencWidevineLicenseUrl", item.get("Value").toString());
                }

                else if (key.equalsIgnoreCase("CencMarlinLicenseUrl")) {
                    settings.addSettingFor("CencMarlinLicenseUrl", item.get("Value").toString());
                }

            } catch (JSONException e) {
                ObletraLog.e(TAG, "Error parsing JSON in parseSettings");
            }
        }

        ObletraLog.i(TAG, "Settings retrieved:");
        ObletraLog.i(TAG, settings.asPrintableString());
        return settings;
    }
}
