/*
 * Bitmap helpers for the editor; each builds and returns a new bitmap from the one it is given.
 */
package com.cyderel.faceswap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class BitmapUtils {

    /**
     * android.media.FaceDetector reads only RGB_565 bitmaps of even width, so this copies the
     * bitmap into one, leaving out the last column when the width is odd.
     */
    static Bitmap prepareForDetection(Bitmap bitmap) {
        // & ~1 clears the lowest bit, so a width of 641 becomes 640 while 640 stays 640.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() & ~1, bitmap.getHeight(), Bitmap.Config.RGB_565);
        new Canvas(result).drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    /**
     * The flip button's filter: mirrors the bitmap left to right.
     */
    static Bitmap applyFilter(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // An x scale of -1 mirrors the pixels; createBitmap moves the mirrored result back to the
        // origin, so the size does not change.
        matrix.setScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
