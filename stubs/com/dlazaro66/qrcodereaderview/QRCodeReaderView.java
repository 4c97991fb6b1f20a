/*
 * Stand-in for QRCodeReaderView (a camera view, i.e. a device; not served here): a plain view with
 * no camera. Decoding is the device's part: a caller plays a scan by calling the listener's
 * onQRCodeRead(text, points), which on the reader screen is the activity itself.
 */
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class QRCodeReaderView extends View {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }

    public QRCodeReaderView(Context context) {
        super(context);
    }

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener is ignored, so nothing here ever calls it, unlike the library, which calls it
     * for each decoded code.
     */
    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
    }

    public void setQRDecodingEnabled(boolean enabled) {
    }

    public void setAutofocusInterval(long intervalMillis) {
    }

    public void setTorchEnabled(boolean enabled) {
    }

    public void setBackCamera() {
    }

    public void startCamera() {
    }

    public void stopCamera() {
    }
}
