/*
 * Stand-in for ZXingView of the bga-qrcode-zxing scanner library, which no registry reachable here serves.
 * Written from its only caller, ScanActivity (the zxingview of activity_scan): the camera view of QRCodeView whose
 * preview frames are decoded by com.google.zxing core's QR code reader.
 */
package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class ZXingView extends QRCodeView {

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String decode(byte[] data, int width, int height) {
        // NV21 starts with the width x height luminance plane; a QR code reads the same at any rotation.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            // Only QR codes are read here, over the whole frame with QRCodeReader; the library's
            // ZXingView decodes through MultiFormatReader.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
