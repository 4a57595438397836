/*
 * Reads a QR code with the camera and returns its text, started for result by BikeActivity once
 * the CAMERA permission is held. The camera is opened in onResume and released in onPause; its
 * preview is shown on the surface as soon as that exists. Each preview frame (NV21, whose first
 * width x height bytes are the luminance) is decoded with ZXing. The first text read is returned
 * as the "code" extra with RESULT_OK and the screen closes; going back returns RESULT_CANCELED.
 */
package com.obrovio.pbike.ui;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obrovio.pbike.R;
import com.obrovio.pbike.helper.UIHelper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

public class DecoderActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String EXTRA_CODE = "code";

    Camera mCamera;
    SurfaceHolder mSurfaceHolder;
    QRCodeReader mReader = new QRCodeReader();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decoder);
        UIHelper.setActionBar(this, R.string.bike_qrcode);

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surface_preview);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
    }

    /**
     * Runs on the main thread, where the camera was opened.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);

        try {
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            returnCode(result.getText());
        } catch (ReaderException e) {
            // No readable code in this frame; the next one is tried.
        } finally {
            mReader.reset();
        }
    }

    private void openCamera() {
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            // The camera is missing or in use by another app.
            e.printStackTrace();
        }

        if (mCamera == null) {
            finish();
            return;
        }

        // The frames come in the sensor's landscape orientation; a QR code reads in any rotation,
        // so only the preview is turned for the portrait screen.
        mCamera.setDisplayOrientation(90);
        mCamera.setPreviewCallback(this);
        startPreview();
    }

    /**
     * Needs both the camera and the surface, whichever comes last.
     */
    private void startPreview() {
        if (mCamera == null || mSurfaceHolder == null) {
            return;
        }

        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void returnCode(String code) {
        // Released at once, so no further frame is decoded while the screen closes.
        releaseCamera();

        Intent data = new Intent();
        data.putExtra(EXTRA_CODE, code);
        setResult(RESULT_OK, data);
        finish();
    }
}
