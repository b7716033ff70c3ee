package app.common.base.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    /**
     * Decodes the image file as RGB_565 (the format FaceDetector needs), sampled down and then
     * scaled to width x height. Null when the file cannot be decoded.
     */
    public static Bitmap decodeScaled(String path, int width, int height) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while the halved image still covers the target. Example: 4000x3000 to
        // 400x300 stops at 8, which decodes 500x375. width and height must be positive.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // RGB_565 is only a preference to the decoder, hence the config check at the end.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) return null;
        // Scaled to exactly width x height; the aspect ratio is not kept.
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        // createScaledBitmap need not keep RGB_565, so the result is converted to guarantee it.
        if (scaled.getConfig() != Bitmap.Config.RGB_565) {
            scaled = scaled.copy(Bitmap.Config.RGB_565, false);
        }
        return scaled;
    }
}
