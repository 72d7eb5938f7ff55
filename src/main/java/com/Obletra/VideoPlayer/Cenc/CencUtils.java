/*
 * Static helpers around DASH playback: building the HTTP user agent, checking a manifest for
 * content protection, reading the Widevine security level, querying a prepared player's audio and
 * text tracks, and producing a license token and license URL. The token path runs in order.
 * getEncryptedMarlinLicenseToken builds a JSON payload with a UTC timestamp, RSA-encrypts it under
 * an embedded X.509 public key and Base64-encodes it. formatMarlinLicenseUrl then joins that token
 * with a base URL and the URL-encoded content address. Failures in either step are logged and
 * returned as null rather than thrown.
 */
package com.Obletra.VideoPlayer.Cenc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.Obletra.VideoPlayer.ObletraLog;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.Period;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CencUtils {
    private static final String TAG = "CencUtils";

    /*
    * Used by <code>getWidevineSecurityLevel</code>.
    */
    private static final int SECURITY_LEVEL_UNKNOWN = -1;
    /**
     * Return values of getWidevineSecurityLevel: the property strings L1 and L3 map to 1 and 3,
     * and anything else maps to -1.
     */
    private static final int SECURITY_LEVEL_1 = 1;
    private static final int SECURITY_LEVEL_3 = 3;

    /**
     * Produces, for example, "ObletraMediaPlayer/2.1 (Linux;Android 7.0) ExoPlayerLib/1.5.14". The
     * version becomes "?" if the package's own info cannot be found.
     */
    protected static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }

        // The library version in the suffix is a fixed string; it is not read from the linked
        // library.
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
                + ") " + "ExoPlayerLib/1.5.14";
    }

    /**
     * Stops at the first adaptation set in any period that reports content protection. Null or
     * empty adaptation-set lists are skipped, and a manifest with no periods counts as
     * unprotected.
     */
    public static boolean isContentProtected(MediaPresentationDescription mediaPresentationDescription) {
        boolean contentIsProtected = false;
        if (mediaPresentationDescription.getPeriodCount() > 0) {
            for (int i = 0; i < mediaPresentationDescription.getPeriodCount(); i++) {
                Period period = mediaPresentationDescription.getPeriod(i);
                if (period.adaptationSets != null && !period.adaptationSets.isEmpty()) {
                    List<AdaptationSet> adaptationSets = period.adaptationSets;
                    for (AdaptationSet adaptationSet : adaptationSets) {
                        if (adaptationSet.hasContentProtection()) {
                            contentIsProtected = true;
                            break;
                        }
                    }
                    // The inner break leaves only the adaptation-set loop, so this check is what
                    // ends the period loop early.
                    if (contentIsProtected) {
                        break;
                    }
                }
            }
        }

        return contentIsProtected;
    }

    public static boolean isDash(String url) {
        boolean isDash = false;

        // The query string is dropped and the rest lowercased before the suffix test, so
        // "/a/Manifest.MPD?t=1" becomes "/a/manifest.mpd" and matches. A "#" fragment is kept, and
        // any path ending in those three letters matches, not only ".mpd".
        String urlType = url.split("\\?")[0].toLowerCase(Locale.US);
        if (urlType.endsWith("mpd"))
            isDash = true;

        return isDash;
    }

    /**
     * A null manager gives -1. Otherwise the DRM property securityLevel is compared exactly and
     * case-sensitively, so only L1 and L3 are recognised.
     */
    protected static int getWidevineSecurityLevel(StreamingDrmSessionManager streamingDrmSessionManager) {
        if (streamingDrmSessionManager == null) {
            return SECURITY_LEVEL_UNKNOWN;
        } else {
            String widevineSecurityLevel = streamingDrmSessionManager.getPropertyString("securityLevel");
            if (widevineSecurityLevel.equals("L1")) {
                return SECURITY_LEVEL_1;
            } else if (widevineSecurityLevel.equals("L3")) {
                return SECURITY_LEVEL_3;
            } else {
                return SECURITY_LEVEL_UNKNOWN;
            }
        }
    }

    /**
     * Counts distinct language values across the audio renderer's tracks: two tracks tagged "en"
     * give false, while "en" and "fr" give true. With zero or one audio track it returns false
     * without reading any format. A null language counts as one distinct value in the HashSet.
     */
    public static boolean hasMultipleAudioLanguages(ExoPlayer exoPlayer) {
        boolean hasMultipleAudioLanguages = false;

        if (exoPlayer != null && exoPlayer.getTrackCount(CencPlayer.TYPE_AUDIO) > 1) {
            Set<String> audioLanguages = new HashSet<>();
            for (int trackIndex = 0; trackIndex < exoPlayer.getTrackCount(CencPlayer.TYPE_AUDIO); trackIndex++) {
                MediaFormat mediaFormat = exoPlayer.getTrackFormat(CencPlayer.TYPE_AUDIO, trackIndex);
                audioLanguages.add(mediaFormat.language);
            }

            hasMultipleAudioLanguages = audioLanguages.size() > 1;
        }

        return hasMultipleAudioLanguages;
    }

    public static boolean hasSubtitles(ExoPlayer exoPlayer) {
        boolean hasSubtitles = false;

        // True once the text renderer exposes at least one track. A null player gives false.
        if (exoPlayer != null)
            hasSubtitles = exoPlayer.getTrackCount(CencPlayer.TYPE_TEXT) >= 1;

        ObletraLog.v(TAG, "hasSubtitles() returned: " + hasSubtitles);

        return hasSubtitles;
    }

    /**
     * Generates an encrypted license token used in Marlin license requests.
     *
     * @return Base64 encoded license token String, or <code>null</code> on failure
     */
    public static String getEncryptedMarlinLicenseToken(String productNumber, String portalId) {
        // The JSON is assembled by string formatting, and the values are inserted without
        // escaping. The product number and portal id must therefore contain no quotes or
        // backslashes for the payload to stay valid JSON.
        String data = String.format("{\"ProductNumber\": \"%s\"," +
                        "\"PortalId\": \"%s\"," +
                        "\"TimeStamp\": \"%s\"}",
                productNumber,
                portalId,
                getUtcDatetimeAsString());
        //Public key used to encrypt the license token.
        String publicKeyString = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5d4vHlm" +
                "5Ib441eosfSfPTUZbz748jBqukB67y6nQDaXArKS2WSHSTc8S8mwhaGeFm" +
                "6LpiIaV4Rb9UrbwL70r3oFzhi3LhAJKb0afF7TzQjdTb8CNwal4p1hZa06" +
                "iXWNAk8ZksjnlU3xYbvHrDUsADDEeLAtFqs7Fi1ZCpRjybgNXtRna5Xbwb" +
                "BiwLu8llrJU7r2pe+eaF4S3IrWyMjcxINUwvIp7CBwtVskDDoqTYgcERaw" +
                "aDQyyBuYHw/OYDzOXf09aa6aefIJUIrvduOAKH6fJBfkRwKg2GrneDknhR" +
                "brXPzR0VdRJ/voni1a2k3pUejAUUCmyg+Ic2kJMM1uGTQIDAQAB";

        //Generate encrypted license token
        Cipher cipher;
        byte[] encryptedLicenseTokenBuffer;
        String base64LicenseTokenString = null;
        // Cipher lookup, key parsing and encryption failures are all caught here, logged, and
        // leave the result null. PKCS#1 v1.5 padding limits the plaintext to the key size in bytes
        // minus 11, so an overlong payload also ends here.
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            PublicKey publicKey = getPublicKey(publicKeyString);
            encryptedLicenseTokenBuffer = getEncryptedBytes(data, publicKey, cipher);
            // NO_WRAP keeps the Base64 token on one line, because it is placed in the license URL.
            base64LicenseTokenString = Base64.encodeToString(encryptedLicenseTokenBuffer, Base64.NO_WRAP);
        } catch (Exception e) {
            ObletraLog.e(TAG, String.format("Could not create encrypted license token. Exception: %s",
                    e.toString()));
        }

        return base64LicenseTokenString;
    }

    /**
     * Returns null if any input is null or empty, or if UTF-8 is reported unsupported.
     */
    public static String formatMarlinLicenseUrl(String marlinBaseLicenseUrl, String encryptedLicenseToken, String contentUrl) {
        ObletraLog.v(TAG, "formatMarlinLicenseUrl() called with: " + "marlinLicenseUrl = [" + marlinBaseLicenseUrl + "], encryptedLicenseToken = [" + encryptedLicenseToken + "], contentUrl = [" + contentUrl + "]");

        String formattedMarlinLicenseUrl = null;

        if (TextUtils.isEmpty(marlinBaseLicenseUrl) ||
                TextUtils.isEmpty(encryptedLicenseToken) ||
                TextUtils.isEmpty(contentUrl)) {
            ObletraLog.i(TAG, "formatMarlinLicenseUrl() returned: null. " +
                    "Missing required data. marlinLicenseUrl = [" + marlinBaseLicenseUrl + "], " +
                    "encryptedLicenseToken = [" + encryptedLicenseToken + "], " +
                    "contentUrl = [" + contentUrl + "]");

            return null;
        }

        // For example, base "L", token "T" and content "a b" give "L/T#a+b", because URLEncoder
        // turns the space into "+".
        try {
            // The license token and the encoded content URL are appended to the license URL.
            formattedMarlinLicenseUrl = String.format("%s/%s#%s",
                    marlinBaseLicenseUrl,
                    encryptedLicenseToken,
                    URLEncoder.encode(contentUrl, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            ObletraLog.e(TAG, "Could not format Marlin url. " +
                    "marlinLicenseUrl = [" + marlinBaseLicenseUrl + "], " +
                    "encryptedLicenseToken = [" + encryptedLicenseToken + "], " +
                    "contentUrl = [" + contentUrl + "] exception: " + e);
            return null;
        }

        ObletraLog.d(TAG, "formatMarlinLicenseUrl() returned: " + formattedMarlinLicenseUrl);

        return formattedMarlinLicenseUrl;
    }

    /**
     * Produces date, "T", time with milliseconds and a literal Z. The formatter is set to UTC so
     * the Z is accurate, and a new SimpleDateFormat per call avoids sharing an instance of that
     * non-thread-safe class.
     */
    private static String getUtcDatetimeAsString() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String utcTime = sdf.format(new Date());
        return utcTime;
    }

    private static PublicKey getPublicKey(String key) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        // X509EncodedKeySpec expects the Base64-decoded bytes in DER-encoded SubjectPublicKeyInfo
        // form.
        byte[] byteKey = Base64.decode(key, Base64.DEFAULT);
        X509EncodedKeySpec x509publicKey = new X509EncodedKeySpec(byteKey);

        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(x509publicKey);
    }

    private static byte[] getEncryptedBytes(String textToEncrypt, PublicKey publicKey, Cipher cipher) throws InvalidKeyException, UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
        // init must precede doFinal. The cipher is set up for encryption on each call, and the
        // text is converted to UTF-8 bytes before encryption.
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] plainTextBytes = textToEncrypt.getBytes("utf-8");
        byte[] byteCipherText = cipher.doFinal(plainTextBytes);

        return byteCipherText;
    }
}
