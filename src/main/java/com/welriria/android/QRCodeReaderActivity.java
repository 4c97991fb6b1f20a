package com.welriria.android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.welriria.playpasssdkinternal.WelriRiaInternal;

/**
 * Scans one QR code and passes the text to the callback held by WelriRiaInternal; it finishes
 * after the first successful read.
 */
public class QRCodeReaderActivity extends Activity implements QRCodeReaderView.OnQRCodeReadListener {

    private QRCodeReaderView mydecoderview;
    /**
     * Request code echoed back in onRequestPermissionsResult; any int unique within this activity
     * works.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 79;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qrcode_reader_layout);

        if(checkCameraPermission()) {
            callCameraToScanQRCode();
        } else {
            requestPermissonCamera();
        }
    }

    private void callCameraToScanQRCode() {
        mydecoderview = (QRCodeReaderView) findViewById(R.id.qrdecoderview);
        mydecoderview.setOnQRCodeReadListener(this);

        // QR settings
        mydecoderview.setQRDecodingEnabled(true);
        // Autofocus is retried every 1000 ms while the preview runs.
        mydecoderview.setAutofocusInterval(1000L);
        mydecoderview.setTorchEnabled(true);
        mydecoderview.setBackCamera();

        // Use this function to start camera
        mydecoderview.startCamera();
        mydecoderview.setVisibility(View.VISIBLE);
    }

    private boolean checkCameraPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissonCamera() {
        // When the system says a rationale should be shown (the user refused once), the reason is
        // shown and the permission is asked for again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Toast.makeText(this, "The camera is needed to scan a QR code", Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
    }

    @Override // Called when a QR is decoded
    public void onQRCodeRead(String text, PointF[] points) {
        // Assumes a callback was registered before this activity started; if none was, the
        // onSuccess and onFailure calls below throw.
        WelriRiaInternal.QRCodeReaderCallback qrCodeReaderCallback = WelriRiaInternal.getInstance().getQRCodeReaderCallback();
        if(text != null){
            qrCodeReaderCallback.onSuccess(text);
            finish();
        } else {
            qrCodeReaderCallback.onFailure("Please try again.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the camera that onPause stopped starts again; it exists once permission was granted
        if(mydecoderview != null) mydecoderview.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mydecoderview is only assigned once permission is granted, so this guard keeps a pause
        // before the grant from dereferencing null.
        if(checkCameraPermission()) mydecoderview.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // An empty result array means the request was interrupted, and it is treated the
                // same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callCameraToScanQRCode();
                } else {
                    finish();
                }
                return;
            }
        }

    }
}
