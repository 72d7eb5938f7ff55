/*
 * Refreshes stored login state on a background thread. checkLogin reads the stored access token
 * and auto-login code, fetches a token from the server when none is stored, and writes the token
 * back. When both values are present, autoLogin posts them with the stored login id. On success it
 * stores the refreshed credentials, the username and an isLogin flag of 1; on a rejection it sets
 * isLogin to 0. Network or parse failures leave the stored values as they were, except for the
 * token write in checkLogin. The single instance is created eagerly.
 */
package com.mirero.customer.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    private static LoginManager loginManager = new LoginManager();

    public static LoginManager getInstance() {
        return loginManager;
    }

    public void checkLogin(final Context context) {
        // Both requests block on the network, which Android does not allow on the main thread.
        Thread thread = new Thread() {
            public void run() {
                String accessToken = DataStorage.getInstance().getString(context, "accessToken");
                String autoLoginCode = DataStorage.getInstance().getString(context, "autoLoginCode");

                if (TextUtils.isEmpty(accessToken)) {
                    accessToken = getInstance().getAccessToken();
                }
                // Written back even when the fetch above returned null.
                DataStorage.getInstance().putString(context, "accessToken", accessToken);
                // Auto-login runs only when both a token and a code are available.
                if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(autoLoginCode)) {
                    getInstance().autoLogin(accessToken, autoLoginCode, context);
                }
            }
        };

        thread.start();

    }

    private String getAccessToken() {
        String httpResult = null;
        try {
            HttpRequester httpRequester = new HttpRequester();
            httpRequester.setConnectTimeout(10000);
            httpResult = httpRequester.doPost("https://www.coachapp.example/api/token?m=get", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A network failure or an empty body both give null.
        if (TextUtils.isEmpty(httpResult)) {
            return null;
        }

        try {
            JSONObject jsonObj = new JSONObject(httpResult);
            // Any code other than 200, or a missing key, which throws JSONException, yields null.
            if (jsonObj.getInt("code") == 200) {
                httpResult = jsonObj.getString("result");
            } else {
                httpResult = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            httpResult = null;
        }
        return httpResult;
    }

    private void autoLogin(String accessToken, String autoLoginCode, Context context) {
        String httpResult = null;
        Map<String, String> params = new HashMap<String, String>();
        String loginId = DataStorage.getInstance().getString(context, "loginId");
        params.put("accessToken", accessToken);
        params.put("email", loginId);
        params.put("autoLoginCode", autoLoginCode);
        try {
            HttpRequester httpRequester = new HttpRequester();
            httpRequester.setConnectTimeout(10000);
            httpResult = httpRequester.doPost("https://www.coachapp.example/api/user?m=autoLogin", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only null is checked here; an empty body fails JSON parsing and is caught below.
        if (httpResult == null) return;
        try {
            JSONObject jsonObject = new JSONObject(httpResult);
            int code = jsonObject.getInt("code");
            int status = jsonObject.getInt("status");
            // If a success response lacks one of these keys, getString throws partway through. The
            // earlier values are then already stored and isLogin is left unchanged.
            if (code == 200 && status == 0) {
                DataStorage.getInstance().putString(context, "accessToken", jsonObject.getString("accessToken"));
                DataStorage.getInstance().putString(context, "autoLoginCode", jsonObject.getString("autoLoginCode"));
                DataStorage.getInstance().putString(context, "loginId", jsonObject.getString("loginId"));
                DataStorage.getInstance().putString(context, "username", jsonObject.getString("name"));
                DataStorage.getInstance().putInt(context, "isLogin", 1);
            } else {
                // Other stored credentials are kept; only the flag is cleared.
                DataStorage.getInstance().putInt(context, "isLogin", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
