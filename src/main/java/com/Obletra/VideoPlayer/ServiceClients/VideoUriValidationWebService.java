/*
 * Checks in the background whether a URL answers a request with HTTP status 200 and delivers the
 * outcome on the UI thread. validateVideoUri starts an AsyncTask that opens the connection and
 * maps success to true and any other status or I/O error to false. On false it also reports error
 * 617 for DASH URLs, as decided by CencUtils.isDash, or 517 otherwise.
 */
package com.Obletra.VideoPlayer.ServiceClients;

import android.os.AsyncTask;

import com.Obletra.VideoPlayer.Cenc.CencUtils;
import com.Obletra.VideoPlayer.ObletraLog;
import com.Obletra.VideoPlayer.VideoPlayer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class VideoUriValidationWebService {
    private static final String TAG = "VideoUriValidation";

    public void validateVideoUri(final String urlToValidate,
                                 final VideoPlayer.ErrorListener errorListener,
                                 final ServiceEvent<Boolean> onServiceEventCallback) {
        ObletraLog.d(TAG, "validateVideoUri called with urlToValidate: " + urlToValidate);
        // The task ignores its params and reads the captured urlToValidate, which is why execute
        // is called with no arguments.
        new AsyncTask<String,Integer,Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                ObletraLog.d(TAG, "validateVideoUri doInBackground() called with: urlToValidate = [" + urlToValidate + "]");
                boolean isValid = false;
                HttpURLConnection urlConnection = null;

                try {
                    URL url = new URL(urlToValidate);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Waits up to 30 s to connect and 60 s to read; going past either throws an
                    // IOException subclass, which yields false.
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setReadTimeout(60000);

                    final int responseCode = urlConnection.getResponseCode();
                    // Only exactly 200 counts as valid, so 204 or 404 both give false.
                    if (responseCode != 200){
                        ObletraLog.w(TAG, "validateVideoUri doInBackground() did not receive 200 response. Received "+
                                responseCode +
                                ". Returning false");
                        isValid = false;
                    } else {
                        ObletraLog.i(TAG, "validateVideoUri doInBackground() received 200 response, returning true");
                        isValid = true;
                    }
                } catch (MalformedURLException e) {
                    ObletraLog.w(TAG, "validateVideoUri doInBackground() caught MalformedURLException", e);
                } catch (IOException e) {
                    ObletraLog.w(TAG, "validateVideoUri doInBackground() caught IOException", e);
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                return isValid;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                ObletraLog.d(TAG, "validateVideoUri onPostExecute() called with: result = [" + result + "]");
                super.onPostExecute(result);

                // The error listener is optional and is called before the callback.
                if (!result && errorListener != null) {
                    String msg = CencUtils.isDash(urlToValidate) ?
                            "Application Error: Error Code 617. Video not found." :
                            "Application Error: Error Code 517. Video not found.";
                    ObletraLog.e(TAG, msg);
                    errorListener.onError(msg, false, true);
                }

                // Runs for true and false alike, so callers always get exactly one result.
                onServiceEventCallback.onServiceEvent(result);
            }
        }.execute();
    }
}
