package com.orange.diaadia.utils;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * General utilities.
 */
public class Utils {

    /**
     * Intent that opens the local video file in a player.
     */
    public static Intent getVideoIntent(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
        return intent;
    }
}
