package com.orange.diaadia.utils;

import android.graphics.BitmapFactory;

/**
 * Bitmap utilities.
 */
public class DDBitmapUtils {

    /**
     * Largest power of two by which the image in options (bounds read with inJustDecodeBounds)
     * can be shrunk while staying at least reqWidth wide and reqHeight high. Unknown bounds give 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return inSampleSize;
        }
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
