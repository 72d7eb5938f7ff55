package com.Obletra.VideoPlayer.ServiceClients;

import android.os.AsyncTask;

import com.Obletra.VideoPlayer.ObletraLog;
import com.Obletra.VideoPlayer.VideoPlayer;

import org.w3c.dom.Document;

/**
 * Wrapper for performing xml manifest downloads.
 */

public class XmlManifestDownloader extends AsyncTask<Void, Void, Document> {
    private static final String TAG = "XmlManifestDownloader";

    private String _url;
    private VideoPlayer.ErrorListener _errorListener;
    private ServiceEvent<Document> _xmlServiceEvent;

    /**
     * Constructor for XmlManifestDownloader.
     * @param url The URL to download the manifest.
     * @param errorListener  The callback to notify in case of any errors.
     * @param xmlServiceEvent The event to notify manifest downloaded callbacks.
     */
    public XmlManifestDownloader(String url, VideoPlayer.ErrorListener errorListener, ServiceEvent<Document> xmlServiceEvent){
        // As an AsyncTask, each instance can be executed only once, so a new downloader is needed
        // per download.
        _url = url;
        _errorListener = errorListener;
        _xmlServiceEvent = xmlServiceEvent;
    }

    /**
     * Runs off the UI thread. A null from either getXmlFromUrl or getDomElement results in a null
     * Document.
     */
    @Override
    protected Document doInBackground(Void... params) {
        XmlManifestParser parser = new XmlManifestParser();
        Document retval = null;

        ObletraLog.d(TAG, "XmlManifestDownloader calling getXmlFromUrl with url: " + _url);
        String xml = parser.getXmlFromUrl(_url);
        if (xml != null) {
            retval = parser.getDomElement(xml);
        }

        return retval;
    }

    @Override
    protected void onPostExecute(Document xmlDoc) {
        super.onPostExecute(xmlDoc);
        // At most one callback fires. A null document is reported as error 517 "Video not found"
        // to the error listener, if one is set.
        if (xmlDoc != null) {
            _xmlServiceEvent.onServiceEvent(xmlDoc);
        }
        else if (_errorListener != null) {
            _errorListener.onError("Application Error: Error Code 517. Video not found.", false, true);
        }
    }
}
