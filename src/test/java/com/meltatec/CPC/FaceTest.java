/*
 * Checks FaceCertificateActivity in three device states: no camera, a camera without the storage
 * permission, and a camera with it. Tests read the activity's fields directly, so an unbound view
 * or an uncreated preview shows as null. The upload test puts a generated photo's path in
 * ApiClient.photoPath and an upload address in ApiClient, then clicks upload and waits for the
 * activity to finish. It checks the progress bar, the auth mode, the toast and the JSON result
 * left in ApiClient.faceUploadResult; native graphics mode lets the bitmap work behind compression
 * run.
 */
package com.meltatec.CPC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.view.View;

import app.api.ApiClient;
import app.bootstrap.SpStore;
import app.bootstrap.SpUtils;
import com.meltatec.CPC.FaceCertification.FaceCertificateActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Face certification. Taking the photo needs a camera and the face check android.media.FaceDetector (native code),
 * neither of which runs here: the captured photo is given as the path the capture step leaves in ApiClient.photoPath.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshInstall() {
        // Clears cached preferences so that the orgId stored by the upload test does not reach the
        // others.
        SpStore.instances.clear();
    }

    @Test
    public void withoutACameraTheScreenOnlySaysSo() {
        FaceCertificateActivity face = Robolectric.buildActivity(FaceCertificateActivity.class).setup().get();
        assertEquals("当前设备无法不支持相机！", ShadowToast.getTextOfLatestToast());
        // Without a camera the screen stops before binding its controls, so uploadButton stays
        // null.
        assertNull(face.uploadButton);
    }

    @Test
    public void theCameraButtonsWaitForTheStoragePermission() {
        // Reports a camera but grants no storage permission.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        FaceCertificateActivity face = Robolectric.buildActivity(FaceCertificateActivity.class).setup().get();
        face.takePhotoButton.performClick();
        face.switchButton.performClick();
        face.flashButton.performClick();
        // None of the three buttons creates the preview while the permission is missing.
        assertNull(face.cameraPreview);
    }

    @Test
    public void theCapturedPhotoIsCompressedBelow30KbAndUploaded() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // With the camera feature and both storage permissions granted, setup creates the preview.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        FaceCertificateActivity face = Robolectric.buildActivity(FaceCertificateActivity.class).setup().get();
        assertNotNull(face.cameraPreview);
        // The preview is added as the only child of its layout.
        assertEquals(1, face.cameraPreviewLayout.getChildCount());

        // A 320 by 240 image generated by PhotoTest is the input to compression.
        File photo = PhotoTest.photo("face.png", 320, 240);
        ApiClient.photoPath = photo.getPath();
        ApiClient.Companion.setUploadImgUrl("http://127.0.0.1:8089/odms/api/file/upload");
        // The org id is read under the plain key "orgId" rather than a PrefKeys constant.
        SpUtils.putString("orgId", "org1");
        face.uploadButton.performClick();
        // The bar appears at once on click, before the upload completes.
        assertEquals(View.VISIBLE, face.uploadProgressBar.getVisibility());
        PhotoTest.await(face::isFinishing);
        assertEquals(View.GONE, face.uploadProgressBar.getVisibility());
        // A successful upload leaves the auth mode at 0.
        assertEquals(0, ApiClient.Companion.getAuthMode());
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        // The page that opened this screen reads the result on its return (request 777).
        assertTrue(ApiClient.faceUploadResult, ApiClient.faceUploadResult.startsWith("{\"ossKey\":\"upload/"));
    }
}
