package com.Obletra.VideoPlayer.Cenc;

import org.json.JSONException;
import org.json.JSONObject;

public class CencLicenseResult {
    private final boolean isError;
    private final byte[] response;

    public CencLicenseResult(boolean isError, byte[] response) {
        this.isError = isError;
        this.response = response;
    }

    public boolean isError() {
        return this.isError;
    }

    public byte[] getResponse() {
        return this.response;
    }

    /**
     * Returns the ObletraStatusCode field of a JSON response, or -1 if the body is not JSON or has
     * no such field.
     */
    public int getObletraResult() {
        int result = -1;

        try {
            // Only JSONException is caught, so response must be non-null here. The bytes are
            // decoded with the platform default charset.
            JSONObject resObj = new JSONObject(new String(response));
            result = resObj.getInt("ObletraStatusCode");
        } catch (JSONException e) {
            //Response is not JSON or has no status code.
        }

        return result;
    }
}
