// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/ManifestFetcherUtils (setupMpdManifest), and what Cenc/CencUtils, Cenc/AudioTrackUtils,
// Cenc/CencPlayer and MediaPlayerWrapper read from the result.
package com.google.android.exoplayer.dash.mpd;

import android.util.Base64;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.UriLoadable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Parses a DASH MPD: MPD@mediaPresentationDuration (ISO 8601, e.g. PT1M30.5S), its Periods, their
 * AdaptationSets (type from contentType, else from the mimeType prefix video/, audio/, text/ or a
 * text codec; lang; ContentProtection with schemeIdUri and a pssh child in base64) and their
 * Representations (id, mimeType, codecs, bandwidth, width, height, frameRate, which fall back to the
 * AdaptationSet's, and the Representation's own BaseURL). BaseURLs resolve against the outer ones
 * and the MPD's URL. Elements are matched by local name, whatever their namespace prefix.
 */
public class MediaPresentationDescriptionParser implements UriLoadable.Parser<MediaPresentationDescription> {

    private static final Pattern DURATION = Pattern.compile(
            "P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?");

    @Override
    public MediaPresentationDescription parse(String connectionUrl, InputStream inputStream) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element mpd = factory.newDocumentBuilder().parse(inputStream).getDocumentElement();
            if (!"MPD".equals(mpd.getLocalName())) {
                throw new IOException("Not a DASH manifest: " + mpd.getTagName());
            }
            String baseUrl = baseUrl(mpd, connectionUrl);
            List<Period> periods = new ArrayList<>();
            for (Element period : children(mpd, "Period")) {
                String periodBaseUrl = baseUrl(period, baseUrl);
                List<AdaptationSet> adaptationSets = new ArrayList<>();
                for (Element adaptationSet : children(period, "AdaptationSet")) {
                    adaptationSets.add(parseAdaptationSet(adaptationSet, baseUrl(adaptationSet, periodBaseUrl)));
                }
                periods.add(new Period(adaptationSets));
            }
            // Only mediaPresentationDuration is read from the MPD element here, while ExoPlayer
            // also reads type, availabilityStartTime, minBufferTime and the other attributes it
            // needs for live streams.
            return new MediaPresentationDescription(parseDuration(attr(mpd, "mediaPresentationDuration")), periods);
        } catch (ParserConfigurationException | SAXException | IllegalArgumentException e) {
            // Failures come out as a plain IOException in this stub, where ExoPlayer's parser
            // throws its ParserException.
            throw new IOException("Invalid DASH manifest " + connectionUrl, e);
        }
    }

    private static AdaptationSet parseAdaptationSet(Element element, String baseUrl) throws IOException {
        String language = attr(element, "lang");
        String mimeType = attr(element, "mimeType");
        String codecs = attr(element, "codecs");
        List<ContentProtection> contentProtections = parseContentProtections(element);
        List<Representation> representations = new ArrayList<>();
        for (Element representation : children(element, "Representation")) {
            String representationMimeType = or(attr(representation, "mimeType"), attr(element, "mimeType"));
            mimeType = or(mimeType, representationMimeType);
            codecs = or(codecs, attr(representation, "codecs"));
            Format format = new Format(attr(representation, "id"), representationMimeType,
                    parseInt(or(attr(representation, "width"), attr(element, "width"))),
                    parseInt(or(attr(representation, "height"), attr(element, "height"))),
                    parseFrameRate(or(attr(representation, "frameRate"), attr(element, "frameRate"))),
                    parseInt(attr(representation, "bandwidth")), language);
            // Only the Representation's own BaseURL is kept and SegmentBase, SegmentList and
            // SegmentTemplate are never read, whereas ExoPlayer builds each representation's
            // segment index from them.
            Element ownBaseUrl = child(representation, "BaseURL");
            representations.add(new Representation(format, ownBaseUrl == null ? null : resolve(baseUrl, ownBaseUrl)));
            contentProtections.addAll(parseContentProtections(representation));
        }
        int type = parseType(attr(element, "contentType"), mimeType, codecs);
        return new AdaptationSet(type, representations, contentProtections);
    }

    private static int parseType(String contentType, String mimeType, String codecs) {
        String type = contentType;
        if (type == null && mimeType != null) {
            boolean textCodec = codecs != null && (codecs.startsWith("stpp") || codecs.startsWith("wvtt"));
            type = textCodec || mimeType.equals("application/ttml+xml")
                    ? "text" : mimeType.substring(0, Math.max(0, mimeType.indexOf('/')));
        }
        if ("video".equals(type)) {
            return AdaptationSet.TYPE_VIDEO;
        } else if ("audio".equals(type)) {
            return AdaptationSet.TYPE_AUDIO;
        } else if ("text".equals(type)) {
            return AdaptationSet.TYPE_TEXT;
        }
        return AdaptationSet.TYPE_UNKNOWN;
    }

    private static List<ContentProtection> parseContentProtections(Element element) {
        List<ContentProtection> contentProtections = new ArrayList<>();
        for (Element contentProtection : children(element, "ContentProtection")) {
            String scheme = attr(contentProtection, "schemeIdUri");
            UUID uuid = scheme != null && scheme.toLowerCase(Locale.US).startsWith("urn:uuid:")
                    ? UUID.fromString(scheme.substring("urn:uuid:".length())) : null;
            Element pssh = child(contentProtection, "pssh");
            byte[] data = pssh == null ? null : Base64.decode(pssh.getTextContent().trim(), Base64.DEFAULT);
            contentProtections.add(new ContentProtection(uuid, data));
        }
        return contentProtections;
    }

    /** An ISO 8601 duration in ms (a year as 365 days, a month as 30), or -1 for none. */
    private static long parseDuration(String value) {
        if (value == null) {
            return -1;
        }
        Matcher matcher = DURATION.matcher(value);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid duration: " + value);
        }
        double days = number(matcher.group(1)) * 365 + number(matcher.group(2)) * 30 + number(matcher.group(3));
        double seconds = ((days * 24 + number(matcher.group(4))) * 60 + number(matcher.group(5))) * 60
                + number(matcher.group(6));
        return Math.round(seconds * 1000);
    }

    private static double number(String value) {
        return value == null ? 0 : Double.parseDouble(value);
    }

    private static int parseInt(String value) {
        return value == null ? Format.NO_VALUE : Integer.parseInt(value);
    }

    /** "25" or "30000/1001". */
    private static float parseFrameRate(String value) {
        if (value == null) {
            return Format.NO_VALUE;
        }
        int slash = value.indexOf('/');
        return slash < 0 ? Float.parseFloat(value)
                : Float.parseFloat(value.substring(0, slash)) / Float.parseFloat(value.substring(slash + 1));
    }

    private static String baseUrl(Element element, String parentBaseUrl) throws IOException {
        Element baseUrl = child(element, "BaseURL");
        return baseUrl == null ? parentBaseUrl : resolve(parentBaseUrl, baseUrl);
    }

    private static String resolve(String baseUrl, Element element) throws IOException {
        return new URL(new URL(baseUrl), element.getTextContent().trim()).toString();
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static Element child(Element parent, String localName) {
        List<Element> children = children(parent, localName);
        return children.isEmpty() ? null : children.get(0);
    }

    private static String attr(Element element, String name) {
        String value = element.getAttribute(name);
        return value.isEmpty() ? null : value;
    }

    private static String or(String value, String fallback) {
        return value != null ? value : fallback;
    }
}
