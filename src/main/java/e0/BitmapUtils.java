/*
 * Converts raw NV21 camera bytes into an opaque ARGB bitmap, one pixel at a time.
 */
package e0;

import android.graphics.Bitmap;

public final class BitmapUtils {
    private BitmapUtils() {
    }

    /**
     * Decodes an NV21 camera frame (BT.601) to a bitmap.
     */
    public static Bitmap decodeFrame(byte[] nv21, int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // In NV21 the Y plane (width*height bytes) is followed by interleaved V,U pairs,
                // one pair per 2x2 block; x & ~1 rounds down to the pair's even column. For a 4x4
                // frame, pixel (3,1) gives 16+0+2=18, so V is byte 18 and U byte 19.
                int uv = width * height + (y / 2) * width + (x & ~1);
                // Y is limited-range, so 16 is subtracted before the 1.164 scale; clamp() keeps
                // each channel within 0 to 255.
                int l = (nv21[y * width + x] & 0xff) - 16;
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int r = clamp(1.164 * l + 1.596 * v);
                int g = clamp(1.164 * l - 0.813 * v - 0.391 * u);
                int b = clamp(1.164 * l + 2.018 * u);
                pixels[y * width + x] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
