package com.pelvanor.filetransferapp.stubs;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * Stand-in for the phone's camera frames, which Robolectric's camera never gives: it shows the
 * QRCodeReaderView a QR image, decodes it with zxing as the view does with a frame, and hands the
 * view's listener the text, while the view's decoding is enabled. The camera feature itself is
 * set through Robolectric's package manager.
 */
public class DeviceCamera {

    /**
     * Shows the image to the camera of the given view
     */
    public static void show(QRCodeReaderView view, Bitmap image) throws Exception {
        if (!(Boolean) field("mQrDecodingEnabled").get(view)) return;
        ((QRCodeReaderView.OnQRCodeReadListener) field("mOnQRCodeReadListener").get(view))
                .onQRCodeRead(read(image), new PointF[0]);
    }

    /**
     * Returns the text that zxing reads from a QR image
     */
    public static String read(Bitmap image) throws Exception {
        int width = image.getWidth(), height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        return new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = QRCodeReaderView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
