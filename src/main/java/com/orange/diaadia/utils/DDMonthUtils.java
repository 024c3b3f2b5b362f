/*
 * Resolves the picture shown for a month as a Drawable. When preferences hold an image path for
 * the month, that file is decoded, downsampled toward 100x100 and turned upright from its EXIF
 * orientation. Otherwise a bundled drawable for the month is loaded. The overload without an index
 * uses the current month. The share code casts the result to BitmapDrawable, which the
 * custom-image branch always produces.
 */
package com.orange.diaadia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import com.orange.diaadia.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Static helpers only; nothing is cached, so each call reads the preference and decodes the file
 * anew.
 */
public class DDMonthUtils {

    public static Drawable getMonthDrawable(Context context) {

        Calendar c = GregorianCalendar.getInstance();
        // MONTH is zero-based (JANUARY is 0), the same numbering the switch in the other overload
        // tests.
        int month = c.get(Calendar.MONTH);

        return getMonthDrawable(context, month);
    }

    /**
     * Returns null when no image path is stored and monthIndex is none of the twelve Calendar
     * month constants.
     */
    public static Drawable getMonthDrawable(Context context, int monthIndex) {

        // A stored path wins over the bundled picture.
        String imagePath = PreferenceUtil.getMonthImage(context, monthIndex);

        if (imagePath == null) {
            Drawable monthImageDrawable = null;
            switch (monthIndex) {
                case Calendar.JANUARY:
                    monthImageDrawable = context.getResources().getDrawable(R.drawable.month_january);
                    break;
                case Calendar.FEBRUARY:
                    monthImageDrawable = context.getResources().getDrawable(R.drawable.month_february);
                    break;
                case Calendar.MARCH:
                    monthImageDrawable = context.getResources().getDrawable(R.drawable.month_march);
                    break;
                case Calendar.APRIL:
                    monthImageDrawable = context.getResources().getDrawable(R.drawable.month_april);
                    break;
                case Calendar.MAY:
                    monthImageDrawable = context.getResources().getDrawable(R.drawable.month_may);
                    break;
                case Calendar.JUNE:
                    monthImageDrawable = context.getResources().getDrawable(R.drawable.month_june);
                    break;
                case Calendar.JULY:
                    monthImageDrawable = context.getResources().getDrawable(R.drawable.month_july);
                    break;
                case Calendar.AUGUST:
                    monthImageDrawable = context.getResources().getDrawable(R.drawable.month_august);
                    break;
                case Calendar.SEPTEMBER:
                    monthImageDrawable = context.getResources().getDrawable(R.drawable.month_september);
                    break;
                case Calendar.OCTOBER:
                    monthImageDrawable = context.getResources().getDrawable(R.drawable.month_october);
                    break;
                case Calendar.NOVEMBER:
                    monthImageDrawable = context.getResources().getDrawable(R.drawable.month_november);
                    break;
                case Calendar.DECEMBER:
                    monthImageDrawable = context.getResources().getDrawable(R.drawable.month_december);
                    break;
                default:
                    monthImageDrawable = null;
                    break;
            }
            return monthImageDrawable;
        }
        else {
            Drawable monthImageDrawable = null;
            Bitmap monthBitmap;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass only fills in the image's width and height and allocates no pixels, so the
            // sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            final int REQUESTED_DIM_INTERNAL_IMG_WIDTH = 100;
            final int REQUESTED_DIM_INTERNAL_IMG_HEIGHT = 100;
            // The sample size derived from those bounds and the 100x100 target drives the second,
            // real decode.
            int inSampleSizeInternal = DDBitmapUtils.calculateInSampleSize(options, REQUESTED_DIM_INTERNAL_IMG_WIDTH, REQUESTED_DIM_INTERNAL_IMG_HEIGHT);

            BitmapFactory.Options optionsInternal = new BitmapFactory.Options();
            optionsInternal.inSampleSize = inSampleSizeInternal;
            optionsInternal.inPurgeable = true;
            optionsInternal.inDither = false;
            monthBitmap = BitmapFactory.decodeFile(imagePath, optionsInternal);
            // Normal orientation and angle 0 are the starting values, so if EXIF cannot be read
            // the bitmap is left unrotated.
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            int rotationAngle = 0;
            try {
                ExifInterface exif = new ExifInterface(imagePath);
                // Defaults to the normal orientation when the tag is missing. The angle then stays 0.
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three pure rotations change the angle; flipped or transposed
                // orientations keep 0.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotationAngle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotationAngle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotationAngle = 270;
                        break;
                }
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);
                // Redraws the whole bitmap through the rotation with filtering. At 90 or 270
                // degrees the sides swap, e.g. a 120x80 decode becomes 80x120.
                monthBitmap = Bitmap.createBitmap(monthBitmap, 0, 0, monthBitmap.getWidth(), monthBitmap.getHeight(), matrix, true);

            } catch (Exception e) {
                // Any failure here is only logged; monthBitmap still holds the decoded image,
                // which is then used unrotated.
                e.printStackTrace();
            }
            // Passing the resources lets the drawable take the display's density.
            monthImageDrawable = new BitmapDrawable(context.getResources(), monthBitmap);
            return monthImageDrawable;
        }
    }
}
