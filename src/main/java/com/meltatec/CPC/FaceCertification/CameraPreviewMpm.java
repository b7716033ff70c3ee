/*
 * Runs a Camera API preview on a SurfaceView and saves still pictures as JPEG files. The camera is
 * open only while the surface exists and the view is not paused: surfaceCreated and onResume open
 * it, surfaceDestroyed and onPause release it, and surfaceChanged restarts the preview.
 * takePicture writes the picture to the app's external pictures folder, or to its internal files
 * folder, records the path and answers "true" or "false".
 */
package com.meltatec.CPC.FaceCertification;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import app.common.base.camera.preview.CameraPreview;

/**
 * Camera preview of the face certificate screen (front camera first), on the Camera API. Pictures
 * are saved as JPEG in the app's external pictures folder.
 */
@SuppressWarnings("deprecation")
public class CameraPreviewMpm extends SurfaceView implements CameraPreview, SurfaceHolder.Callback {

    /** Flash state after the last toggleFlash(); read by the activity for the button icon. */
    public static boolean flashOn = false;

    private final Activity activity;
    private Camera camera;
    /**
     * Holds a facing constant, front or back, not a device id; findCamera turns it into an id when
     * the camera is opened.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private String photoPath = "";
    private boolean surfaceReady = false;

    public CameraPreviewMpm(Activity activity) {
        super(activity);
        this.activity = activity;
        // flashOn is static, so every new preview resets the shared state and starts with the
        // torch off.
        flashOn = false;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        restartPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        releaseCamera();
    }

    private void openCamera() {
        // Only one camera at a time, and only once the surface exists, because the preview is
        // bound to the holder.
        if (camera != null || !surfaceReady) return;
        try {
            camera = Camera.open(findCamera(cameraId));
            // The preview is turned 90 degrees whatever the device rotation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(getHolder());
            applyFlash();
            camera.startPreview();
        } catch (Exception e) {
            // On any failure the camera is released and left null, so restartPreview or onResume
            // can try again.
            releaseCamera();
        }
    }

    /** The id of a camera facing the wanted way, or 0. */
    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) return i;
        }
        // When no camera faces that way, e.g. the front is asked for on a device with only a back
        // camera, id 0 is opened.
        return 0;
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void applyFlash() {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        String mode = flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        // getSupportedFlashModes returns null for a camera without flash, and then nothing is set.
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    @Override
    public void takePicture(final PhotoCallback callback) {
        if (camera == null) {
            callback.onResult("false");
            return;
        }
        // The Camera API stops the preview after a picture, and restartPreview starts it again.
        // photoPath changes only when the write succeeds.
        camera.takePicture(null, null, (data, cam) -> {
            File dir = activity.getExternalFilesDir("Pictures");
            // Falls back to internal storage when external storage is not available.
            if (dir == null) dir = activity.getFilesDir();
            File file = new File(dir, "face_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
                photoPath = file.getAbsolutePath();
                callback.onResult("true");
            } catch (IOException e) {
                callback.onResult("false");
            }
        });
    }

    @Override
    public String getPhotoPath() {
        return photoPath;
    }

    @Override
    public void restartPreview() {
        if (camera == null) {
            openCamera();
            return;
        }
        camera.stopPreview();
        camera.startPreview();
    }

    @Override
    public void switchCamera() {
        cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        releaseCamera();
        openCamera();
    }

    @Override
    public void toggleFlash() {
        flashOn = !flashOn;
        applyFlash();
    }

    @Override
    public void onPause() {
        releaseCamera();
    }

    @Override
    public void onResume() {
        openCamera();
    }
}
