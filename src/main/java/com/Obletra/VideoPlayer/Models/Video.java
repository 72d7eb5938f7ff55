package com.Obletra.VideoPlayer.Models;

import java.util.Locale;

public class Video {

    public String url;
    public String title;
    public int startTime;
    public Boolean isBumper;
    
    public void fixupUrl(final String fileProtocol) {

        if (url == null) {
            return;
        }

        String protocol = "http";
        if (fileProtocol != null) {
            protocol = fileProtocol;
        }

        // Only the obletra scheme is rewritten, using fileProtocol, or http when that is null.
        // replace changes every occurrence in the string, not only the leading one.
        if (url.contains("obletra://")) {
            url = url.replace("obletra://", String.format("%s://", protocol));
        }

        // a URL with only one slash after the scheme gets the second slash added
        else if (url.contains("obletra:/")) {
            url = url.replace("obletra:/", String.format("%s://", protocol));
        }
    }

    public boolean isWidevineProtected() {
        // The extension is checked on the part before any query string, so "movie.WVM?t=1" counts
        // as protected.
        final String urlWithoutQueryParams = url.split("\\?")[0];
        final String lowercaseUrl = urlWithoutQueryParams.toLowerCase(Locale.US);

        return lowercaseUrl.endsWith("xml")
                || lowercaseUrl.endsWith("smil")
                || lowercaseUrl.endsWith("wvm");
    }

}
