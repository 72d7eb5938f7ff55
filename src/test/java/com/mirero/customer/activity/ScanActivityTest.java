/*
 * Drives the camera scanner end to end under Robolectric: the main page's showScan bridge call
 * starts ScanActivity, and the test answers its camera permission request. It then feeds preview
 * frames through the opened camera's callback and checks what reaches the page's JavaScript. The
 * OpenedCamera shadow keeps the camera the activity opens in a static field, which each test
 * resets first and which showFrame and the preview-size lookup depend on. Frames are built at that
 * camera's preview size, so the decoder gets buffers of the size it expects. A second test checks
 * that denying the permission shows an alert and opens no camera.
 */
package com.mirero.customer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mirero.customer.PageBridge;
import com.mirero.customer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

/** The page's sdk showScan opens the scanner; a QR code in front of the camera goes back to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanActivityTest.OpenedCamera.class)
public class ScanActivityTest {

    /** Robolectric's camera, remembering the one the app opened so the test can show it frames. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * Static so the test can reach the camera the activity opened; it stays null until open
         * runs, which is how the tests see that no camera was opened before the permission.
         */
        static Camera opened;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to Robolectric's own camera shadow, then keeps the result before returning
            // it to the activity.
            return opened = ShadowCamera.open(cameraId);
        }
    }

    @Test
    public void codeInFrontOfTheCameraGoesToThePageCallbackWithThePageParams() throws Exception {
        // Camera 0 is registered as a back camera with a 90 degree orientation, so open(0) has
        // camera info to go with it.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // Cleared because the field is static and keeps whatever camera an earlier test opened.
        OpenedCamera.opened = null;

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = HybridPageTest.page(main);
        PageBridge.call(page, "showScan", "{\"callBack\":\"cb\",\"params\":{\"seat\":\"12A\"}}");
        ScanActivity scan = HybridPageTest.started(ScanActivity.class);
        assertNull("no camera before the permission", OpenedCamera.opened);
        answerCameraRequest(scan, PackageManager.PERMISSION_GRANTED);
        Vibrator vibrator = (Vibrator) scan.getSystemService(Context.VIBRATOR_SERVICE);
        // Snapshot of the JavaScript the page has received so far; later comparisons count only
        // what the scan adds.
        List<String> before = PageBridge.js(page);
        // The size is read from the opened camera's parameters, so this line also fails if
        // granting the permission opened no camera.
        Camera.Size size = OpenedCamera.opened.getParameters().getPreviewSize();

        // A plain grey frame holds no code: the page gets nothing, nothing vibrates and the
        // scanner keeps running.
        showFrame(frame(size.width, size.height, null));
        assertEquals(before, PageBridge.js(page));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(scan.isFinishing());

        String code = "MC-2027-0412";
        showFrame(frame(size.width, size.height, code));
        List<String> after = PageBridge.js(page);
        assertEquals(before.size() + 1, after.size());
        // The page gets back the callback name and params it passed to showScan; the expected text
        // shows the code with its hyphens dropped and the params sent as a quoted JSON string.
        assertEquals("cb(\"MC20270412\", \"{\\\"seat\\\":\\\"12A\\\"}\");", after.get(after.size() - 1));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        assertTrue(scan.isFinishing());

        // The activity is already finishing, so the same code in another frame must add nothing: a
        // result reaches the page once.
        showFrame(frame(size.width, size.height, code));
        assertEquals(after, PageBridge.js(page));
    }

    @Test
    public void aDeniedCameraShowsThePermissionAlert() {
        OpenedCamera.opened = null;
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // A denied answer, which is never recorded on the application, so the camera permission
        // stays ungranted.
        answerCameraRequest(scan, PackageManager.PERMISSION_DENIED);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The alert's message view must hold the camera permission message from the app's
        // resources.
        assertEquals(scan.getString(R.string.msg_permission_camera), ((TextView) alert.findViewById(R.id.alert_message)).getText().toString());
        assertNull(OpenedCamera.opened);
    }

    /** The framework answers the scanner's open request for the camera with the user's choice. */
    private static void answerCameraRequest(ScanActivity scan, int result) {
        // Takes the last permission request the activity made and checks that it asked for CAMERA
        // alone.
        ShadowActivity.PermissionsRequest request = shadowOf(scan).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Only a granted answer is also recorded on the application, so later permission
            // checks agree with the result passed below.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        scan.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        // Runs the main-looper work the result posts, such as opening the camera or showing the
        // alert.
        ShadowLooper.idleMainLooper();
    }

    /** The camera delivers a preview frame to the callback the app set; the device's threads then run. */
    private static void showFrame(byte[] nv21) {
        // Hands the bytes to whatever preview callback the activity set on the opened camera.
        shadowOf(OpenedCamera.opened).invokePreviewCallback(nv21);
        // Background loopers are idled first and the main looper last, so results that decoding
        // work posts back to the main thread also run before the test checks.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** An NV21 preview frame of a grey scene, with text as a QR code in the middle when text is not null. */
    private static byte[] frame(int width, int height, String text) throws Exception {
        // NV21 holds a full-size luminance plane followed by an interleaved chroma plane a quarter
        // that size, so 1.5 bytes per pixel; for 640 by 480 that is 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 128 in every byte gives mid-grey luminance and neutral chroma, so the whole frame is
        // flat grey.
        Arrays.fill(nv21, (byte) 128);
        if (text != null) {
            // The matrix is 300 by 300, so the preview must be at least that large in both
            // directions or the offsets below go negative.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    // Only the luminance plane is written: dark modules become 0 and light ones
                    // 255, row by row from the offset that centres the code.
                    nv21[(top + y) * width + left + x] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return nv21;
    }
}
