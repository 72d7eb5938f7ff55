/*
 * Fetches a saved playback position for a device and content item from a server and delivers it to
 * a callback on the main thread. getMobilePlayInfo stores the request's device id, video URL and
 * content id in fields, resolves the service URL, and runs a WebGetRequestTask that calls
 * getMobilePlayInfoInBackground. A 404 becomes a default record at position 0 built from those
 * fields, and a 200 body is parsed by parseMobilePlayInfo. Any other outcome yields null, which
 * goes to the ErrorListener instead of the callback. The fields hold the latest call's values, and
 * the background step reads them when it runs.
 */
package com.Obletra.VideoPlayer.ServiceClients;

import android.net.Uri;
import android.os.AsyncTask;

import com.Obletra.VideoPlayer.Models.MobilePlayInfo;
import com.Obletra.VideoPlayer.ObletraLog;
import com.Obletra.VideoPlayer.VideoPlayer;
import com.Obletra.VideoPlayer.WebServiceHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MobilePlayInfoService {
    private static final String TAG = "MobilePlayInfoService";
    /**
     * Appended to s3serverUrl when the constructor was given no URL.
     */
    private final static String getMobilePlayInfoRelativeUrl = "/services/s3services/mobile/playinfo";

    /**
     * Null until first resolved. After that it is kept, so later s3serverUrl arguments have no
     * effect.
     */
    private String _serviceUrl;
    private VideoPlayer.ErrorListener _errorListener;
    /**
     * The last request's device id, URL and content id, read by the 404 default in
     * getMobilePlayInfoInBackground.
     */
    private String _deviceId;
    private String _videoUrl;
    private  int _contentId;

    public MobilePlayInfoService(final String mobilePlayInfoUrl, final VideoPlayer.ErrorListener errorListener) {
        _serviceUrl = mobilePlayInfoUrl;
        _errorListener = errorListener;
    }

    /**
     * Get the playinfo from the S3 server
     *
     * @param s3serverUrl S3 server URL
     * @param deviceId      the device Id
     * @param videoUrl   the video Url
     */
    public void getMobilePlayInfo(final String s3serverUrl, final String deviceId, final String videoUrl, final int contentId, final ServiceEvent<MobilePlayInfo> mobilePlayInfoServiceEvent)
    {
        // Stored before the task starts so the background step can build the 404 default from
        // them.
        _deviceId = deviceId;
        _videoUrl = videoUrl;
        _contentId = contentId;

        ObletraLog.i(TAG, "MobilePlayInfoService - getMobilePlayInfo called with s3serverUrl: " + s3serverUrl);
        WebGetRequestTask webGetRequestTask = new WebGetRequestTask(){
            @Override
            protected void onPostExecute(final MobilePlayInfo mobilePlayInfoResult) {
                super.onPostExecute(mobilePlayInfoResult);

                if (mobilePlayInfoResult != null) {
                    mobilePlayInfoServiceEvent.onServiceEvent(mobilePlayInfoResult);
                } else {
                    // A null result covers every failure: a bad URL, no connection, a non-200/404
                    // code, an IO error or unparseable JSON.
                    _errorListener.onError("Application Error: Error Code 517.", false, true);
                }
            }
        };

        // Only the first call's s3serverUrl can fill this in, because the field is never reset.
        if (_serviceUrl == null) {
            _serviceUrl = s3serverUrl + MobilePlayInfoService.getMobilePlayInfoRelativeUrl;
        }

        // Uri.encode percent-encodes the values, so a video URL's ':', '/', '?' and '=' stay
        // inside one parameter, and a space in a device id becomes %20. contentId is an int and is
        // appended as is.
        webGetRequestTask.execute(_serviceUrl + "?DeviceId=" + Uri.encode(deviceId) + "&ContentUrl=" + Uri.encode(videoUrl) + "&ContentId=" + contentId);

    }

    /**
     * Get the mobile playinfo
     *
     * @param url the request URL
     *
     * @return the play info, or a default one at position 0 when the server answers 404
     */
    private MobilePlayInfo getMobilePlayInfoInBackground(String url) throws Exception
    {
        ObletraLog.i(TAG, "MobilePlayInfoService - getMobilePlayInfoInBackground called");

        URL playInfoUrl = WebServiceHelper.createURL(url);

        // A null URL throws, which doInBackground turns into a null result.
        if (playInfoUrl == null) {
            ObletraLog.e(TAG, "MobilePlayInfoService - getMobilePlayInfoInBackground could not construct URL");
            throw new Exception("Unable to get MobilePlayInfo!");
        }

        HttpURLConnection urlConnection = null;
        try
        {
            // If this throws, urlConnection stays null and the check below throws instead.
            urlConnection = (HttpURLConnection) playInfoUrl.openConnection();
        }
        catch (IOException ie) {
            ObletraLog.e(TAG, "openConnection exception: " + ie.getMessage());
        }

        try {
            if (urlConnection != null) {
                // Reading the response code sends the GET request.
                int respCode = urlConnection.getResponseCode();
                // A 404 counts as no saved position: the record echoes the request's values with
                // position 0.
                if (respCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    MobilePlayInfo mobilePlayInfoNoFound = new MobilePlayInfo();
                    mobilePlayInfoNoFound.setDeviceId(_deviceId);
                    mobilePlayInfoNoFound.setPlaybackPosition(0);
                    mobilePlayInfoNoFound.setContentUrl(_videoUrl);
                    mobilePlayInfoNoFound.setContentId(_contentId);
                    return mobilePlayInfoNoFound;
                }
                if (respCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    String responseString = WebServiceHelper.StreamToString(in, 10000);

                    ObletraLog.v(TAG, "getMobilePlayInfoInBackground received response: " + responseString);
                    // Invalid JSON throws JSONException, which is not an IOException. It leaves
                    // this method uncaught and ends as a null result.
                    JSONObject jsonObject = new JSONObject(responseString);
                    return parseMobilePlayInfo(jsonObject);
                } else {
                    ObletraLog.e(TAG, "MobilePlayInfoService - getMobilePlayInfoInBackground did not receive 200 response, respCode: " + respCode);
                    throw new Exception("Unable to get MobilePlayInfo!");
                }
            } else {
                ObletraLog.e(TAG, "MobilePlayInfoService - unable to create urlConnection returning false;");
                throw new Exception("Unable to get get MobilePlayInfo!");
            }
        }
        catch (IOException ie) {
            ObletraLog.e(TAG, "MobilePlayInfoService - getMobilePlayInfoInBackground getInputStream exception: " + ie.getMessage());
            // The IOException is rethrown as a plain Exception, which also ends as null.
            throw new Exception("Unable to get get MobilePlayInfo!");
        }
        finally {
            // Disconnect runs on every path, including the 404 return.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Parse the given JSON object and return the resulting MobilePlayInfo object
     * @param jsonObject the object to parse into a MobilePlayInfo object
     * @return the parsed play info
     */
    private MobilePlayInfo parseMobilePlayInfo(final JSONObject jsonObject)
    {
        ObletraLog.i(TAG,"parseMobilePlayInfo called");
        MobilePlayInfo mobilePlayInfo = new MobilePlayInfo();
        // The getters throw when a key is missing, which stops filling at that point. Example:
        // {"ContentUrl":"u"} sets ContentUrl but leaves DeviceId null and the position at 0.
        // ContentId is optional and stays 0 when absent.
        try {
            mobilePlayInfo.setContentUrl(jsonObject.getString("ContentUrl"));
            mobilePlayInfo.setDeviceId(jsonObject.getString("DeviceId"));
            mobilePlayInfo.setPlaybackPosition(jsonObject.getInt("PlaybackPosition"));
            if (jsonObject.has("ContentId")) {
                mobilePlayInfo.setContentId(jsonObject.getInt("ContentId"));
            }
        }
        catch (final JSONException e) {
            ObletraLog.e(TAG, "Error parsing JSON in parseMobilePlayInfo", e);
        }
        // Returns the partly filled object even after a parse error, so the callback still
        // receives a non-null record.
        return mobilePlayInfo;
    }

    /**
     * Async task to make a get web service request
     */
    private class WebGetRequestTask extends AsyncTask<String, Void, MobilePlayInfo>
    {
        @Override
        protected MobilePlayInfo doInBackground(final String... params)
        {
            try
            {
                final String url = params[0];
                // Any exception from the request, including a missing params[0], is logged and
                // becomes null.
                return getMobilePlayInfoInBackground(url);
            }
            catch (Exception ex)
            {
                ObletraLog.e(TAG, "MobilePlayInfoService - WebGetRequestTask caught exception: " + ex.getMessage());
            }
            return null;
        }

    }

}
