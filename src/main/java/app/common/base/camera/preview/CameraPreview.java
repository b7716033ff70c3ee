package app.common.base.camera.preview;

/**
 * A camera preview that can take a picture (implemented by a View, see CameraPreviewMpm).
 */
public interface CameraPreview {

    /** Receives "true" when the picture was saved to getPhotoPath(), "false" otherwise. */
    interface PhotoCallback {
        /**
         * The result is the text "true" or "false", not a Boolean, so compare it as a string.
         */
        void onResult(String result);
    }

    /**
     * getPhotoPath() refers to the new picture only after the callback received "true".
     */
    void takePicture(PhotoCallback callback);

    /** Path of the last picture taken. */
    String getPhotoPath();

    void restartPreview();

    void switchCamera();

    void toggleFlash();

    void onPause();

    void onResume();
}
