/*
 * Decodes an image from a content URI at reduced resolution in two passes. A bounds-only decode
 * reads the pixel size, and calculateInSampleSize turns that size and the requested size into a
 * sample factor. A second decode, on a newly opened stream, then produces the bitmap. The close
 * helper ignores null and logs close failures.
 */
package com.cyderel.faceswap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {

    /**
     * Picks the smaller of the rounded height and width ratios, so the decoded image stays at
     * least about as large as requested on one side. Example: a 4000x3000 image asked for
     * 1000x1000 gives ratios 4 and 3, so 3 is returned.
     */
    public static int calculateInSampleSize(BitmapFactory.Options option, int reqWidth, int reqHeight) {

        Log.d("test" , "calculateInSampleSize reqquired size "+ reqWidth+" " + reqHeight);

        int height = option.outHeight;
        int width = option.outWidth;

        int inSampleSize = 1;

        // only downsample when the image is larger than requested; use the smaller ratio
        if (height > reqHeight || width > reqWidth) {
            final int ratioHeight = Math.round((float) height / (float) reqHeight);
            final int ratioWidth = Math.round((float) width / (float) reqWidth);
            inSampleSize = ratioHeight < ratioWidth ? ratioHeight : ratioWidth;
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(Context context, Uri data, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;

        InputStream input = null;
        try {
            input = context.getContentResolver().openInputStream(data);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        BitmapFactory.decodeStream(input, null, option);
        close(input);

        option.inSampleSize = calculateInSampleSize(option, reqWidth, reqHeight);
        Log.d("test", "samplesize  " + option.inSampleSize);
        option.inJustDecodeBounds = false;
        // The bounds pass has consumed the first stream, which is why the content is opened again
        // before the real decode.
        input = null;
        try {
            input = context.getContentResolver().openInputStream(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, option);
        close(input);
        return bitmap;
    }

    private static void close(InputStream input) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
