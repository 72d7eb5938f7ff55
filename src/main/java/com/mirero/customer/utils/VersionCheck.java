/*
 * Checks the installed app version against a backend, then either shows an update prompt or tells
 * a listener to carry on. `checkAppVersionRequest` sends the request on a background thread and
 * moves all UI work onto the UI thread. The passed `Context` must be an `Activity`, because it is
 * cast for `runOnUiThread` and `finish`. A successful reply goes through `checkVersion` to
 * `alertUpdateVersion` or to `skipBtnClick`. A failed request or unparseable reply builds an alert
 * whose OK button reruns the request through the shared instance. `closeAlertDialog` dismisses the
 * last update prompt, which is stored in a field.
 */
package com.mirero.customer.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.mirero.customer.R;
import com.mirero.customer.view.component.Alert;

public class VersionCheck {
    /**
     * Shared instance, created on the first `getInstance` call and reused by the retry buttons.
     */
    private static VersionCheck versionCheck;
    /**
     * Receives `skipBtnClick` when no update is offered or the user skips, so it must be set
     * before a reply arrives.
     */
    private VersionCheckListener versionCheckListener;
    private boolean isExistNewVersion = false;
    /**
     * Latest update prompt, kept so `closeAlertDialog` can dismiss it; null until the first prompt
     * is built.
     */
    private Alert alert = null;

    public static VersionCheck getInstance() {
        if (versionCheck == null) {
            versionCheck = new VersionCheck();
        }

        return versionCheck;
    }

    public void setVersionCheckListener(VersionCheckListener versionCheckListener) {
        this.versionCheckListener = versionCheckListener;
    }

    /**
     * The network call runs off the UI thread; every branch that touches UI is posted back with
     * `runOnUiThread`, so `context` must be an `Activity`.
     */
    public void checkAppVersionRequest(final Context context) {
        new Thread() {
            @Override
            public void run() {
                String result = null;
                try {
                    HttpRequester requester = new HttpRequester();
                    // 10000 ms gives the connection a 10 second limit.
                    requester.setConnectTimeout(10000);
                    // The version sent is the underscore-trimmed name from `getAppVersion`.
                    String requestUrl = "https://www.app-backend.example/api/app?m=getMinimumVersion&client=android&version=" + getAppVersion(context);
                    result = requester.doGet(requestUrl);
                    LogUtil.d("TAG_HTTP", requestUrl + "；result：" + result);
                } catch (Exception e) {
                    // Any request failure leaves `result` null, which leads to the retry alert in
                    // the else branch below.
                    LogUtil.exceptionLogRecord(e.getMessage(), e);
                }

                if (result != null) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(result);
                        // Only code 200 continues; any other code ends the check with no alert and
                        // no listener call.
                        if ((Integer) jsonObject.get("code") == 200) {
                            JSONObject resultObj = (JSONObject) jsonObject.get("result");
                            String currentVersion = resultObj.getString("currentVersion");
                            String minimumVersion = resultObj.getString("minimumVersion");
                            // A missing `forceUpdate` value is read as false, so the user gets a
                            // Skip button.
                            boolean forceUpdate = resultObj.getBoolean("forceUpdate") == null ? false : resultObj.getBoolean("forceUpdate");
                            final String appDownloadUrl = resultObj.getString("appDownloadUrl");
                            // A missing hasNewVersion is treated as false.
                            final boolean hasNewVersion = resultObj.getBooleanValue("hasNewVersion");

                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // `checkVersion` may build an `Alert` or call the listener, so
                                    // it runs on the UI thread.
                                    checkVersion(context, hasNewVersion, forceUpdate, appDownloadUrl);
                                }
                            });
                        }

                    } catch (JSONException e) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A reply that is not valid JSON gets the same retry alert as a
                                // failed request.
                                final Alert alertView = new Alert(context);
                                alertView.setMessage("Network access failed, please try again.");
                                alertView.setPositiveButton(context.getResources().getString(R.string.OK), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertView.dismiss();
                                        // The retry goes through `getInstance`, which returns this
                                        // same object, so the listener and `alert` field carry
                                        // over.
                                        VersionCheck.getInstance().checkAppVersionRequest(context);
                                    }
                                });
                            }
                        });
                    }

                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reached when the request threw or returned null.
                            final Alert alertView = new Alert(context);
                            alertView.setMessage("Network access failed, please try again.");
                            alertView.setPositiveButton(context.getResources().getString(R.string.OK), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertView.dismiss();
                                    VersionCheck.getInstance().checkAppVersionRequest(context);
                                }
                            });
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Prompts only when the server reports a new version and gives a non-empty URL. For example,
     * `hasNewVersion` true with an empty URL calls `skipBtnClick`, as if the app were current.
     */
    private void checkVersion(final Context context, boolean hasNewVersion, boolean forceUpdate, final String appDownloadUrl) {
        if (hasNewVersion && !TextUtils.isEmpty(appDownloadUrl)) {
            alertUpdateVersion(context, forceUpdate, appDownloadUrl);
        } else {
            this.versionCheckListener.skipBtnClick();
        }
    }

    /**
     * With `forceUpdate` the prompt has a single OK button and no way to skip. Otherwise OK sits
     * on the right and Skip on the left. Both OK paths open the download and then finish the
     * current activity.
     */
    private void alertUpdateVersion(final Context context, boolean forceUpdate, final String appDownloadUrl) {
        this.alert = new Alert(context);
        this.alert.setTitle("New Version");
        this.alert.setMessage("Please click OK to download new version");
        if (forceUpdate) {
            this.alert.setPositiveButton("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                    // The download viewer is started before `finish` closes the current activity.
                    update(context, appDownloadUrl);
                    ((Activity) context).finish();
                }
            });
        } else {
            this.alert.setRightButton("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                    update(context, appDownloadUrl);
                    ((Activity) context).finish();
                }
            });

            this.alert.setLeftButton("Skip", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                    // Skip continues the same way as the no-update path in `checkVersion`.
                    versionCheckListener.skipBtnClick();
                }
            });
        }
    }

    /**
     * Opens the download URL with `ACTION_VIEW`. If no installed app can handle that intent, it
     * opens this app's Play Store listing, built from its package name.
     */
    private void update(Context context, String appDownloadUrl) {
        String pakgeName = context.getPackageName();
        try {
            Uri uri = Uri.parse(appDownloadUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // Fall back to the Play Store page when the download URL can't be opened
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + pakgeName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }
    }

    /**
     * Reads `versionName` from the package info and keeps `"0.0.1"` if the package lookup fails.
     */
    public String getAppVersion(Context context) {
        String verName = "0.0.1";
        try {
            // Example: `"2.4.0_debug"` becomes `"2.4.0"`, and a name with no underscore is
            // returned whole.
            verName = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.exceptionLogRecord(e.getMessage(), e);
        }

        // Only the part before the first underscore is reported
        return verName.split("_")[0];
    }

    /**
     * Does nothing before the first prompt exists; the network-failure alerts are not stored here,
     * so it does not touch them.
     */
    public void closeAlertDialog() {
        if(this.alert != null) {
            this.alert.dismiss();
        }
    }

    /**
     * Implemented by the caller to continue app startup when no update prompt blocks it.
     */
    public interface VersionCheckListener {
        public void skipBtnClick();
    }

}
