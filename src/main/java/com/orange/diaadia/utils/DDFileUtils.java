package com.orange.diaadia.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File utilities.
 */
public class DDFileUtils {

    /**
     * Copies the bytes of src into dst.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The path itself when no file is there, else the path with " Copy" appended until it is
     * unused, e.g. "a.jpg Copy" then "a.jpg Copy Copy", as copied entry images are named.
     */
    public static String unusedPath(String path) {
        while (new File(path).exists()) {
            path = path + " Copy";
        }
        return path;
    }

    /**
     * Returns the file path behind a Uri from the camera or the gallery, or null.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        return UriFileUtils.getPath(context, contentUri);
    }

    /**
     * Writes the bytes to folder/fileName in external storage and returns the file's absolute
     * path, or null when it cannot be written. With mkdirs the folder is created first.
     */
    public static String saveFileBitmap(ByteArrayOutputStream bytes, String folder, String fileName, boolean mkdirs) {
        File directory = new File(Environment.getExternalStorageDirectory(), folder);
        if (mkdirs) {
            directory.mkdirs();
        }
        File file = new File(directory, fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bytes.writeTo(out);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
