/*
 * Reports whether the device has any camera, front or back, using the package manager's feature
 * list.
 */
package app.common.base.camera.preview;

import android.content.Context;
import android.content.pm.PackageManager;

public class CameraSupport {

    /** Whether the device has any camera. */
    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
