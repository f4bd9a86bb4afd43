/*
 * Shared constants and logging for the backup code.
 */
package kk.inno.apkbackup.utils;

import android.os.Environment;
import android.util.Log;

public class AppUtils {

    /**
     * Folder on external storage that backed up APK files are copied to.
     */
    public static final String extractDir = Environment.getExternalStorageDirectory().getPath() + "/ApkBackup";

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }
}
