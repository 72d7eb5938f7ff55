/*
 * Turns a manifest into a DOM tree in two separate calls: getXmlFromUrl fetches the text and
 * getDomElement parses it. The string from getXmlFromUrl has to be checked for null before it is
 * handed to getDomElement. Both calls report failure as null rather than throwing, so a null
 * document can come from a network failure or from malformed text.
 */
package com.Obletra.VideoPlayer.ServiceClients;

import com.Obletra.VideoPlayer.ObletraLog;
import com.Obletra.VideoPlayer.WebServiceHelper;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Downloads an XML (SMIL) manifest and parses it into a DOM document. Both methods block, so they
 * run off the UI thread.
 */
public class XmlManifestParser {
    private static final String TAG = "XmlManifestParser";

    public XmlManifestParser() {
    }

    /**
     * Gets the manifest at the url.
     * @param url the manifest url.
     * @return the body of a 200 response, or null on any failure.
     */
    public String getXmlFromUrl(String url) {
        return WebServiceHelper.getBody(url);
    }

    /**
     * Parses the manifest text.
     * @param xml the manifest text.
     * @return the document, or null if the text is not well-formed XML.
     */
    public Document getDomElement(String xml) {
        try {
            // A new factory and builder are made on every call. The default factory is not
            // namespace-aware, so element names keep any prefix as written.
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // The text is parsed as already-decoded characters, so an encoding named in the XML
            // declaration is not applied. A null xml makes StringReader throw
            // NullPointerException, which none of the catches below handle.
            InputSource inputSource = new InputSource(new StringReader(xml));
            return builder.parse(inputSource);
        } catch (ParserConfigurationException e) {
            ObletraLog.e(TAG, "getDomElement ParserConfigurationException: " + e.getMessage());
        } catch (SAXException e) {
            ObletraLog.e(TAG, "getDomElement SAXException: " + e.getMessage());
        } catch (IOException e) {
            ObletraLog.e(TAG, "getDomElement IOException: " + e.getMessage());
        }
        // Reached after any of the three failures, each of which is logged with its message first.
        return null;
    }
}
