package com.draterio.apputils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files on external storage.
 */
public final class SDCardHandler {

    private SDCardHandler() {
    }

    /**
     * A name in the folder made of the time, the prefix and the extension.
     */
    public static String createUniqueFileName(String folder, String prefix, String extension) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return folder + File.separator + time + prefix + "." + extension;
    }

    /**
     * Creates the empty file under the external storage directory and returns its path.
     */
    public static String createExternalStorageFile(String name) throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("External storage is not mounted");
        }
        File file = new File(Environment.getExternalStorageDirectory(), name);
        File folder = file.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs() || !file.createNewFile()) {
            throw new IOException("Could not create " + file);
        }
        return file.getAbsolutePath();
    }
}
