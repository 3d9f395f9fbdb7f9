package app.image.core.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stand-in for the image library's bitmap helper, which no registry serves: a working replacement.
 */
public class BitmapUtils {

    /** Writes the bitmap to the file as JPEG; true when written, false otherwise. */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return false;
        }
    }
}
