/*
 * Runs a QR code scanner screen: it reads the "params" and "jsCallBack" strings from the starting
 * intent, drives the QRCodeView camera through the activity lifecycle, and passes each decoded
 * result with those two strings to the static OnScanResultListener. The camera runs from onStart
 * to onStop, spotting runs from onResume to onPause, and a camera permission grant starts both.
 * The listener is kept in a static field, so it must be set through setOnScanResultListener before
 * a scan succeeds, and every instance shares it.
 */
package com.mirero.customer.activity;

import android.Manifest;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.mirero.customer.R;
import com.mirero.customer.utils.CacheActivity;
import com.mirero.customer.utils.TitleBarListener;
import com.mirero.customer.view.component.TitleBar;

public class ScanActivity extends BaseActivity implements QRCodeView.Delegate, TitleBarListener {

    private QRCodeView mQRCodeView;

    /**
     * Both are read from intent extras in initData and handed back unchanged to the listener with
     * every scan result; either is null when its extra is absent.
     */
    private String params,jsCallBack;

    private int animInIndex,animOutIndex;

    /**
     * Because it is static, one listener serves all instances and stays set after this activity is
     * destroyed, until it is replaced.
     */
    private static OnScanResultListener listener;

    public interface OnScanResultListener{
        void OnSuccess(String result, String callback, String params);
        void OnFailed();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        initData();
        // When the caller passes no indices, the transition uses 3 in and 2 out; the values go
        // straight to animation.
        animInIndex = getIntent().getIntExtra("animInIndex",3);
        animOutIndex = getIntent().getIntExtra("animOutIndex",2);
        animation(animInIndex,animOutIndex);

        RelativeLayout leftBtn = findViewById(R.id.scanLeftBtn);
        ImageView leftImage = findViewById(R.id.scanLeftImage);
        leftImage.setImageResource(R.drawable.title_back);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes through CacheActivity with index -1 rather than finishing this instance
                // directly.
                CacheActivity.finishActivityByIndex(-1);
            }
        });
        mQRCodeView = findViewById(R.id.zxingview);
        mQRCodeView.setDelegate(this);

        // The contains check keeps this instance from being listed twice.
        if (!CacheActivity.activityList.contains(this)) {
            CacheActivity.addActivity(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The camera is held from onStart to onStop. Spotting runs from onResume to onPause, so
        // spotting always stops before the camera is released. Without the camera permission it is
        // asked for, and its grant starts the camera.
        if (checkPermission(Manifest.permission.CAMERA, PERMISSIONS_CAMERA, getResources().getString(R.string.msg_permission_camera))) {
            mQRCodeView.startCamera();
        }
    }

    @Override
    protected void onPermissionGranted(int permissionCode) {
        super.onPermissionGranted(permissionCode);
        // Spotting is started here as well, since onResume may already have called startSpot
        // before the camera was open.
        if (permissionCode == PERMISSIONS_CAMERA) {
            mQRCodeView.startCamera();
            mQRCodeView.startSpot();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mQRCodeView.showScanRect();
        mQRCodeView.startSpot();
    }

    @Override
    protected void onPause() {
        mQRCodeView.stopSpot();
        mQRCodeView.hiddenScanRect();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mQRCodeView.stopCamera();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mQRCodeView.onDestroy();
        super.onDestroy();
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // A null result skips the listener, but the 200 ms vibration still fires on every
        // callback.
        if (result != null) {
            if (listener != null)
                listener.OnSuccess(result, jsCallBack, params);
        }
        vibrate();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Log.e("wanda","打开相机出错");
    }

    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    private void initTitleBar() {
        String title = getIntent().getStringExtra("title");
        int leftBtnType = getIntent().getIntExtra("leftBtnType", TitleBar.LEFT_BTN_TYPE_BACK);
        TitleBar commonTitleBar = findViewById(R.id.commonTitleBar);
        commonTitleBar.registerListener(this);

        if (leftBtnType == TitleBar.LEFT_BTN_TYPE_BACK)
            commonTitleBar.setLeftBtn(R.drawable.title_back);

        // A null or empty title becomes an empty title. leftBtnType defaults to the back type, which shows the
        // back button.
        if (title != null && !"".equals(title))
            commonTitleBar.setTitle(title, false);
        else {
            commonTitleBar.setTitle("", false);
        }
    }

    private void initData() {
        params = getIntent().getStringExtra("params");
        jsCallBack = getIntent().getStringExtra("jsCallBack");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        CacheActivity.finishSingleActivity(this);
    }

    @Override
    public void onLeftBtnClick() {
        CacheActivity.finishSingleActivity(this);
    }

    @Override
    public void onRightBtnClick() {

    }
    /**
     * Replaces any earlier listener; passing null turns result delivery off.
     */
    public static void setOnScanResultListener(OnScanResultListener onScanResultListener){
        listener = onScanResultListener;
    }
}
