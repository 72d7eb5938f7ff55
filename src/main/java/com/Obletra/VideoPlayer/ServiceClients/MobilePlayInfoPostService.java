/*
 * Sends play-info and tracking-event records to a server as JSON POST bodies on AsyncTask
 * background threads. Each public method builds a JSONObject from its model and picks a URL: the
 * constructor's URL when it is non-null, otherwise the per-call s3serverUrl. It then starts a new
 * WebPostRequestTask with the URL and JSON text. The task writes the body, reads the response code
 * and records play-info failures in _isPostPlayInfoUrlValid, a flag shared by every task this
 * instance starts. Callers get nothing back; outcomes show only in the log and that flag.
 */
package com.Obletra.VideoPlayer.ServiceClients;

import android.os.AsyncTask;

import com.Obletra.VideoPlayer.Models.MobilePlayInfo;
import com.Obletra.VideoPlayer.ObletraLog;
import com.Obletra.VideoPlayer.TrackingEventInfo;
import com.Obletra.VideoPlayer.WebServiceHelper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Post mobile play info to the server
 */
public class MobilePlayInfoPostService
{
    private static final String TAG = "PlayInfoPostService";

    /**
     * When non-null, it replaces the s3serverUrl argument of postMobilePlayInfo.
     */
    private String _postPlaybackInfoUrl;
    /**
     * When non-null, it replaces the s3serverUrl argument of postTrackingEvent.
     */
    private String _postTrackingEventUrl;
    /**
     * Starts true. A play-info post that gets a non-2xx response or no connection clears it;
     * tracking-event posts leave it alone. Once cleared, postMobilePlayInfo drops every later call
     * on this instance, while postTrackingEvent keeps sending.
     */
    private boolean _isPostPlayInfoUrlValid = true;

    /**
     * Either URL may be null, in which case each call's own server URL is used.
     */
    public MobilePlayInfoPostService(final String playbackInfoUrl, final String trackingEventUrl)
    {
        _postPlaybackInfoUrl = playbackInfoUrl;
        _postTrackingEventUrl = trackingEventUrl;
    }

    /**
     * Post tracking event information to the server so events can be tracked
     * @param s3serverUrl    url for the s3serverUrl
     * @param trackingEventInfo the event to post
     */
    public void postTrackingEvent(final String s3serverUrl, final TrackingEventInfo trackingEventInfo) {

        ObletraLog.i(TAG, "MobilePlayInfoService - postTrackingEvent called with s3serverUrl: " + s3serverUrl);

        String reqUrl = s3serverUrl;
        if (_postTrackingEventUrl != null) {
            reqUrl = _postTrackingEventUrl;
        }

        // A new task is built on each call because an AsyncTask instance can only be executed
        // once.
        WebPostRequestTask webPostRequestTask = new WebPostRequestTask();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", trackingEventInfo.getAction());
            jsonObject.put("category", trackingEventInfo.getCategory());
            jsonObject.put("customValue1", trackingEventInfo.getCustomValue1());
            jsonObject.put("label", trackingEventInfo.getLabel());
            jsonObject.put("sessionId", trackingEventInfo.getSessionId());
            jsonObject.put("uri", trackingEventInfo.getUri());
            jsonObject.put("userAgent", trackingEventInfo.getUserAgent());
            jsonObject.put("value", trackingEventInfo.getValue());
            jsonObject.put("portalId", trackingEventInfo.getPortalId());
        }
        catch (final JSONException e) {
            ObletraLog.e(TAG, "Error in postTrackingEvent - could not create json object ");
            e.printStackTrace();
            // If the JSON cannot be built, nothing is sent.
            return;
        }

        // execute uses AsyncTask's default serial executor, so posts run one at a time in the
        // order they were started.
        webPostRequestTask.execute(reqUrl, jsonObject.toString());
    }

    /**
     *  Post mobile play info to the s3 server
     * @param s3serverUrl   the url for s3serverUrl
     * @param mobilePlayInfo the play info to post
     */
    public void postMobilePlayInfo(final String s3serverUrl, final MobilePlayInfo mobilePlayInfo) {

        // Once a play-info post has failed, calls are dropped here before any JSON is built.
        if (!_isPostPlayInfoUrlValid) {
            ObletraLog.d(TAG, "MobilePlayInfoService - postMobilePlayInfo called with s3serverUrl: " +
                                   s3serverUrl + " ignored.");
            return;
        }

        ObletraLog.d(TAG, "MobilePlayInfoService - postMobilePlayInfo called with s3serverUrl: " + s3serverUrl);

        WebPostRequestTask webPostRequestTask = new WebPostRequestTask();
        // Marks this task so that its failure clears the shared flag.
        webPostRequestTask._isPlayInfoPost = true;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ContentUrl", mobilePlayInfo.getContentUrl());
            jsonObject.put("DeviceId", mobilePlayInfo.getDeviceId());
            jsonObject.put("PlaybackPosition", mobilePlayInfo.getPlaybackPosition());
            jsonObject.put("ContentId", mobilePlayInfo.getContentId());
        }
        catch (final JSONException e)
        {
            ObletraLog.e(TAG, "Error in postMobilePlayInfo - could not create json object ");
            e.printStackTrace();
            return;
        }

        String reqUrl = s3serverUrl;
        if (_postPlaybackInfoUrl != null) {
            reqUrl = _postPlaybackInfoUrl;
        }

        // The JSON text rides as the second parameter; doInBackground expects the URL first and
        // the body second.
        webPostRequestTask.execute(reqUrl, jsonObject.toString());
    }

    /**
     * Async task to post a web service request and handle the response.
     */
    private class WebPostRequestTask extends AsyncTask<String, Void, Void>
    {
        /** Set for play-info posts, the only ones whose failure clears _isPostPlayInfoUrlValid. */
        private boolean _isPlayInfoPost;

        @Override
        protected Void doInBackground(final String... params)
        {
            try
            {
                // The order params[0] = URL, params[1] = JSON matches both execute calls.
                final String url = params[0];
                final String jsonData = params[1];
                ObletraLog.i(TAG, "MobilePlayInfoPostService - doInBackground called: " + url + " data: " + jsonData);

                URL servicePostPayInfoUrl = WebServiceHelper.createURL(url);

                // A null URL throws to the outer catch, which only logs. The flag is not cleared
                // on this path.
                if (servicePostPayInfoUrl == null) {
                    ObletraLog.e(TAG, "MobilePlayInfoPostService - doInBackground could not construct URL");
                    throw new Exception("Unable to post MobilePlayInfo!");
                }

                HttpURLConnection urlConnection = null;
                try {
                    // If openConnection throws, urlConnection stays null and the else branch below
                    // clears the flag for play-info posts. A failure later, while writing the
                    // body, leaves the connection non-null, so the response code is still read.
                    urlConnection = (HttpURLConnection) servicePostPayInfoUrl.openConnection();
                    urlConnection.setRequestMethod("POST");
                    // setDoOutput lets the connection carry a request body.
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

                    // The JSON text is sent as UTF-8.
                    wr.write(jsonData.getBytes("UTF-8"));
                    wr.flush();
                    wr.close();

                } catch (IOException ie) {
                    ObletraLog.e(TAG, "openConnection exception: " + ie.getMessage());
                }

                try {
                    if (urlConnection != null) {
                        // Reading the response code completes the request, even after a failed
                        // write. Any 2xx, such as 201 or 204, counts as success.
                        int responseCode = urlConnection.getResponseCode();
                        // Integer division keeps only the hundreds digit: 404/100 = 4 fails and
                        // 204/100 = 2 passes. An unparseable reply gives -1, and -1/100 = 0, so it
                        // also fails.
                        if (responseCode / 100 != 2) {
                            // For a tracking post _isPlayInfoPost is false, so the flag is ANDed
                            // with true and left as it was. For a play-info post it is ANDed with
                            // false and cleared. Once the flag is false it never turns true again.
                            _isPostPlayInfoUrlValid &= !_isPlayInfoPost;
                            ObletraLog.e(TAG, "MobilePlayInfoPostService - doInBackground did not receive 200 response, respCode: " + responseCode);
                        }
                    } else {
                        _isPostPlayInfoUrlValid &= !_isPlayInfoPost;
                        ObletraLog.e(TAG, "MobilePlayInfoPostService - doInBackground unable to create urlConnection returning false;");
                    }
                }
                catch (IOException ie) {
                    ObletraLog.e(TAG, "MobilePlayInfoPostService - doInBackground getInputStream exception: " + ie.getMessage());
                }
                finally {
                    // Disconnecting in finally releases the connection on every path that opened
                    // one.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            } catch (Exception ex)
            {
                ObletraLog.e(TAG, "MobilePlayInfoPostService - doInBackground caught exception: " + ex.getMessage());
            }
            // The task has no result and no onPostExecute, so nothing reports back to the caller.
            return null;
        }

    }
}
