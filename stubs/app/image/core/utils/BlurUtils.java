package app.image.core.utils;

import android.graphics.Bitmap;

/**
 * Stand-in for the image library's blur, which no registry serves: a working box blur over the
 * pixels.
 */
public class BlurUtils {

    /** Returns a new bitmap, each pixel the average of those within radius of it. */
    public static Bitmap blur(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] turned = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Blurring the rows and writing them as columns twice blurs both ways and turns back.
        blurRowsIntoColumns(pixels, turned, width, height, radius);
        blurRowsIntoColumns(turned, pixels, height, width, radius);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    // A running sum over each row, edges repeated; row y, column x goes to column y, row x.
    private static void blurRowsIntoColumns(int[] in, int[] out, int width, int height, int radius) {
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int[] sums = new int[4];
            for (int i = -radius; i <= radius; i++) {
                add(sums, in[row + Math.min(Math.max(i, 0), width - 1)], 1);
            }
            for (int x = 0; x < width; x++) {
                int pixel = 0;
                for (int c = 0; c < 4; c++) {
                    pixel |= sums[c] / (2 * radius + 1) << (c * 8);
                }
                out[x * height + y] = pixel;
                add(sums, in[row + Math.min(x + radius + 1, width - 1)], 1);
                add(sums, in[row + Math.max(x - radius, 0)], -1);
            }
        }
    }

    private static void add(int[] sums, int pixel, int sign) {
        for (int c = 0; c < 4; c++) {
            sums[c] += sign * (pixel >>> (c * 8) & 0xff);
        }
    }
}
