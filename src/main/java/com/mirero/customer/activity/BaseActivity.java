/*
 * Base class for the app's screens. It tints the status bar on create and hides the soft keyboard
 * on pause when the content looks shrunk by it. It also runs a permission flow around a Page field
 * that subclasses fill in. checkPermission either succeeds at once, shows an alert, or starts a
 * system request, and the answer comes back through onRequestPermissionsResult to
 * onPermissionGranted or to the alert. The alert's OK button opens the app settings and finishes
 * the screen.
 */
package com.mirero.customer.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mirero.customer.R;
import com.mirero.customer.utils.AppUtil;
import com.mirero.customer.utils.CommonUtil;
import com.mirero.customer.utils.LogUtil;
import com.mirero.customer.utils.SystemBarTintManager;
import com.mirero.customer.view.component.Alert;
import com.mirero.customer.view.page.Page;

public class BaseActivity extends AppCompatActivity {
    /**
     * Assigned by subclasses, for example ABaseActivity in onCreate. The calendar branches of
     * onPermissionGranted dereference it, so it must be set before a calendar permission is
     * granted.
     */
    protected Page webView = null;
    /**
     * Holds the message from the latest checkPermission call, and onRequestPermissionsResult shows
     * it on denial. A later check, such as the calendar write check, replaces the text for any
     * result still pending.
     */
    private String currentPermissionMsg;
    /**
     * Id to identify a camera permission request.
     */
    public static final int PERMISSIONS_CAMERA = 2201;
    public static final int PERMISSIONS_READ_CALENDAR = 2202;
    public static final int PERMISSIONS_WRITE_CALENDAR = 2203;
    private static final int PERMISSIONS_PHONE_STATE = 2204;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 状态栏着色
        super.onCreate(savedInstanceState);
        SystemBarTintManager mTintManager = new SystemBarTintManager(this);
        mTintManager.initStatusBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Because this runs on every pause, each subclass screen drops its keyboard when it leaves
        // the foreground.
        hiddenImmSoftInput();
    }

    // 获取屏幕总高度
    public int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    // 获取状态栏高度
    public int getStatusHeight(Context context) {
        // Stays -1 when the platform has no status_bar_height dimension.
        int result = -1;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    // 隐藏键盘
    private void hiddenImmSoftInput() {
        // 获取当前页面高度
        int viewHeight = findViewById(android.R.id.content).getHeight();
        // 计算状态栏+程序部分的总高
        int contentHeight = this.getScreenHeight(this.getApplicationContext()) - this.getStatusHeight(this.getApplicationContext());
        // 如果当前的View高度小于状态栏+程序部分的总高度，说明键盘弹起
        if (viewHeight > 0 && viewHeight < contentHeight) {
            // With a 1920 px screen and a 72 px status bar the threshold is 1848, so a content
            // view 1000 px tall counts as keyboard-open and the keyboard is toggled. A zero
            // height, which means the view is not measured yet, skips the toggle. A -1 status
            // height raises the threshold to one pixel above the screen height.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * Callback received when a permissions request has been completed.
     *
     * @param requestCode  requestCode
     * @param permissions  permissions
     * @param grantResults grantResults
     */

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The four request codes are handled alike: the first result picks onPermissionGranted or
        // the alert. An empty result array, which the system returns when a request is
        // interrupted, counts as a denial. Unknown codes are ignored.
        if (requestCode == PERMISSIONS_CAMERA) {
            // Received permission result for camera permission.

            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Camera permission has been granted
                onPermissionGranted(PERMISSIONS_CAMERA);
            } else {
                showPermissionAlert(currentPermissionMsg);
            }
        } else if (requestCode == PERMISSIONS_PHONE_STATE) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(PERMISSIONS_PHONE_STATE);
            } else {
                showPermissionAlert(currentPermissionMsg);
            }
        } else if (requestCode == PERMISSIONS_READ_CALENDAR) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(PERMISSIONS_READ_CALENDAR);
            } else {
                showPermissionAlert(currentPermissionMsg);
            }
        }
        else if (requestCode == PERMISSIONS_WRITE_CALENDAR){
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(PERMISSIONS_WRITE_CALENDAR);
            } else {
                showPermissionAlert(currentPermissionMsg);
            }
        }
    }

    /**
     * Returns true only when the permission is already held. Below Build.VERSION_CODES.M it relies
     * on AppUtil.checkPermission and alerts when that check fails. From M on, it alerts when the
     * rationale flag is set and otherwise starts a system request. Both of those paths return
     * false, and a request's outcome arrives later in onRequestPermissionsResult.
     */
    public boolean checkPermission(String permission,int permissionCode, String msg) {
        currentPermissionMsg = msg;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (false == AppUtil.checkPermission(BaseActivity.this,permission)){
                showPermissionAlert(currentPermissionMsg);
                return false;
            }
            return true;
        }
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                // Show an explanation to the user
                showPermissionAlert(currentPermissionMsg);
                return false;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        permissionCode);
                return false;
            }
        } else {
            // Permission has already been granted
            return true;
        }
    }

    /**
     * Called when a requested permission has been granted to the app.
     */
    protected void onPermissionGranted(int permissionCode) {
        // Read access alone is not enough. A granted read triggers the write check, and the page
        // is told only once write is held too, either at once or after the write request comes
        // back here. Other codes, phone state included, do nothing in this class.
        if (permissionCode == PERMISSIONS_READ_CALENDAR) {
            LogUtil.d("用户授权calendar read");
            if(checkPermission(Manifest.permission.WRITE_CALENDAR,PERMISSIONS_WRITE_CALENDAR,getResources().getString(R.string.msg_permission_calendar))) {
                LogUtil.d("权限calendar write 已授予成功");
                this.webView.getSdkJsInterface().calendarPermissionSuccess();
            }
        } else if(permissionCode == PERMISSIONS_WRITE_CALENDAR) {
            LogUtil.d("用户授权calendar write");
            this.webView.getSdkJsInterface().calendarPermissionSuccess();
        }
    }

    /**
     * Called when a requested permission was not granted; opens the app settings.
     */
    protected void onPermissionDenied() {
        // The screen is closed right after the settings screen is launched, whichever permission
        // was refused.
        AppUtil.jumpToAppDetailSettingIntent(this);
        finish();
    }

    protected void showPermissionAlert(String message) {
        if(isFinishing()) {
            return;
        }
        final Alert alertView = new Alert(BaseActivity.this);
        alertView.setMessage(message);
        alertView.setPositiveButton(this.getResources().getString(R.string.OK), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertView.dismiss();
                onPermissionDenied();
            }
        });
    }

    /**
     * CommonUtil.getAnimation turns each index into a transition resource. The first argument is
     * the entering animation and the second the exiting one.
     */
    public void animation(int animIn, int animOut) {
        this.overridePendingTransition(CommonUtil.getInstance().getAnimation(animIn),
            CommonUtil.getInstance().getAnimation(animOut));
    }
}
