/*
 * Stand-in for QRCodeView (with its Delegate) of the bga-qrcode-zxing scanner library, which no registry
 * reachable here serves. Written from its only caller, ScanActivity, with just the members it calls: a view over
 * the back camera's preview that draws a scan frame and hands preview frames to decode (ZXingView) on a worker
 * thread until one holds a code, then tells the Delegate once, on the main thread.
 */
package cn.bingoogolapple.qrcode.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

public abstract class QRCodeView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "QRCodeView";

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onScanQRCodeOpenCameraError();
    }

    private final SurfaceView mSurfaceView;
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Delegate mDelegate;
    private Camera mCamera;
    private int mPreviewWidth, mPreviewHeight;
    private boolean mSurfaceReady, mShowScanRect, mSpotting, mDecoding;
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(0xFF4CD964);
        mFramePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /** The text of one preview frame's code (NV21 bytes, width x height), or null when it holds none. */
    protected abstract String decode(byte[] data, int width, int height);

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /** Opens the back camera (the first camera when none faces back) and starts its preview once the surface is up. */
    public void startCamera() {
        if (mCamera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        int cameraId = count > 0 ? 0 : -1;
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0 || getContext().checkPermission(Manifest.permission.CAMERA, Process.myPid(),
                Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            openCameraError(null);
            return;
        }
        try {
            Camera.getCameraInfo(cameraId, info);
            mCamera = Camera.open(cameraId);
            mCamera.setDisplayOrientation(displayOrientation(info));
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            if (mSurfaceReady) {
                startPreview();
            }
            if (mSpotting && mCamera != null) {
                mCamera.setPreviewCallback(this);
            }
        } catch (RuntimeException e) {
            openCameraError(e);
        }
    }

    public void stopCamera() {
        stopSpot();
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void showScanRect() {
        mShowScanRect = true;
        invalidate();
    }

    public void hiddenScanRect() {
        mShowScanRect = false;
        invalidate();
    }

    /** Takes preview frames and decodes them, one at a time, until one holds a code. */
    public void startSpot() {
        mSpotting = true;
        if (mDecodeThread == null) {
            mDecodeThread = new HandlerThread("qrcode-decode");
            mDecodeThread.start();
            mDecodeHandler = new Handler(mDecodeThread.getLooper());
        }
        if (mCamera != null) {
            mCamera.setPreviewCallback(this);
        }
    }

    public void stopSpot() {
        mSpotting = false;
        mDecoding = false;
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
        }
        if (mDecodeThread != null) {
            mDecodeThread.quit();
            mDecodeThread = null;
            mDecodeHandler = null;
        }
    }

    public void onDestroy() {
        stopCamera();
        mDelegate = null;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Frames that come while one is being decoded are dropped.
        if (!mSpotting || mDecoding || mDecodeHandler == null) {
            return;
        }
        mDecoding = true;
        final Handler decodeHandler = mDecodeHandler;
        final int width = mPreviewWidth, height = mPreviewHeight;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final String result = decode(data, width, height);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (decodeHandler != mDecodeHandler) {
                            return; // spotting was stopped since this frame came
                        }
                        mDecoding = false;
                        if (result != null) {
                            stopSpot();
                            if (mDelegate != null) {
                                mDelegate.onScanQRCodeSuccess(result);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mShowScanRect) {
            // A plain square at 65% of the shorter side, drawn in one fixed colour, and no
            // scan-box attributes are read from attrs here. The library's ScanBoxView takes its
            // frame size, colours and corners from qrcv_ layout attributes.
            float side = Math.min(getWidth(), getHeight()) * 0.65f;
            float left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
            canvas.drawRect(left, top, left + side, top + side, mFramePaint);
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            openCameraError(e);
        }
    }

    private void openCameraError(Exception e) {
        Log.e(TAG, "cannot open the camera", e);
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        if (mDelegate != null) {
            mDelegate.onScanQRCodeOpenCameraError();
        }
    }

    /** Turns the preview upright for the screen's rotation (front cameras are mirrored). */
    private int displayOrientation(Camera.CameraInfo info) {
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = rotation * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
