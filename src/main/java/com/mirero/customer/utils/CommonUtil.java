/*
 * Small helpers for screens and scanned input: a lazily made singleton with getAnimation, which
 * maps a transition index to an anim resource, and cardCodeRegex, which pulls a card code out of
 * scanned text, plus the static getURLParamsMap. Both text helpers percent-decode through the
 * private decode, which falls back to the raw text, so a bad escape never throws out of them.
 * cardCodeRegex reads only the first "code" parameter that URL_CODE finds, and CARD_CODE then
 * decides whether its cleaned form is kept.
 */
package com.mirero.customer.utils;

import com.mirero.customer.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {

    // "code=..." in the query of a scanned link
    private static final Pattern URL_CODE = Pattern.compile("[?&]code=([^&#]*)");
    // A card or voucher code: letters and digits only
    private static final Pattern CARD_CODE = Pattern.compile("[A-Za-z0-9]+");

    private static CommonUtil commonUtil;

    /**
     * Synchronized so that two threads calling at once cannot each build an instance; every later
     * call returns the same object.
     */
    public static synchronized CommonUtil getInstance() {
        if (commonUtil == null) {
            commonUtil = new CommonUtil();
        }
        return commonUtil;
    }

    /**
     * Transition index to anim resource for overridePendingTransition. Odd indices enter, even
     * ones exit, and 2k-1 plays 2k backwards: 1/2 slide in from / out to the left, 3/4 slide in
     * from / out to the right, 5/6 slide up in / down out, 7/8 fade in / out. 0 and unknown
     * indices mean no animation.
     */
    public int getAnimation(int index) {
        switch (index) {
            case 1:
                return R.anim.slide_in_left;
            case 2:
                return R.anim.slide_out_left;
            case 3:
                return R.anim.slide_in_right;
            case 4:
                return R.anim.slide_out_right;
            case 5:
                return R.anim.slide_in_bottom;
            case 6:
                return R.anim.slide_out_bottom;
            case 7:
                return R.anim.fade_in;
            case 8:
                return R.anim.fade_out;
            default:
                return 0;
        }
    }

    /**
     * The card or voucher code in a scanned QR text. A link's "code" query value is taken when
     * there is one, otherwise the whole text. Spaces and dashes between the groups of a code are
     * dropped, e.g. "1234 5678-90" gives "1234567890". Text that is no code after that is
     * returned as scanned.
     */
    public String cardCodeRegex(String scanResult) {
        // The trim is for matching only. The fallback below returns scanResult untrimmed, so "
        // hello world! " comes back with its spaces, while " ab-c " gives "abc".
        String candidate = scanResult.trim();
        Matcher matcher = URL_CODE.matcher(candidate);
        // The [?&] prefix keeps a parameter such as "barcode=" from matching. For
        // "x?id=1&code=AB%2012" the group is "AB%2012", which decodes to "AB 12" and is cleaned to
        // "AB12". An empty "code=" decodes to "", which CARD_CODE rejects, so the whole scan is
        // returned.
        if (matcher.find()) {
            candidate = decode(matcher.group(1));
        }
        String code = candidate.replaceAll("[\\s-]", "");
        if (CARD_CODE.matcher(code).matches()) {
            return code;
        }
        return scanResult;
    }

    /**
     * The query parameters of a URL, decoded, in their order. A key without "=" gets an empty
     * value. A URL without "?" gives an empty map.
     */
    public static Map<String, String> getURLParamsMap(String url) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        int start = url.indexOf('?');
        if (start < 0) {
            return params;
        }
        String query = url.substring(start + 1);
        int fragment = query.indexOf('#');
        if (fragment >= 0) {
            query = query.substring(0, fragment);
        }
        // Empty pieces from "&&" or a trailing "&" are skipped. A repeated key keeps its first
        // position but takes the last value: "?a=1&b&a=2" gives {a=2, b=""}. Only the first '='
        // splits, so "k=x=y" gives the value "x=y".
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                params.put(decode(pair), "");
            } else {
                params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    // A malformed escape is kept as it came.
    private static String decode(String text) {
        try {
            // URLDecoder also turns '+' into a space. A bad escape, such as the trailing "%" in
            // "50%", raises IllegalArgumentException, and "50%" is returned unchanged.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
