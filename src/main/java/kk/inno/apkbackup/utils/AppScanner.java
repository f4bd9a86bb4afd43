/*
 * Discovers apps in two ways. loadInstalledApps queries the package manager and publishes the user
 * and system lists that the getters hand out; the getters return these shared lists themselves.
 * scanExternalApks recursively walks external storage and returns a fresh list each call.
 * readArchive is also used by ApkIconHandler, so icons and labels for files resolve the same way
 * here and there. formatSize and the walk both use the application context from UILApplication.
 */
package kk.inno.apkbackup.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.format.Formatter;

import java.io.File;
import java.util.ArrayList;

import kk.inno.apkbackup.ui.UILApplication;

/**
 * Finds installed apps and APK files on external storage.
 */
public class AppScanner {

    /**
     * These start empty, so the getters return empty lists until loadInstalledApps has run.
     */
    private static ArrayList<AppInfo> userApps = new ArrayList<AppInfo>();
    private static ArrayList<AppInfo> systemApps = new ArrayList<AppInfo>();

    /**
     * Reads the installed apps and splits them into user and system apps; each app's path text is
     * its installed APK's path.
     */
    public static void loadInstalledApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ArrayList<AppInfo> users = new ArrayList<AppInfo>();
        ArrayList<AppInfo> systems = new ArrayList<AppInfo>();

        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            // An app counts as system only when FLAG_SYSTEM is set in its own flags.
            boolean system = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            AppInfo app = new AppInfo(packageManager.getApplicationLabel(info).toString(), info.packageName,
                    info.sourceDir, new File(info.sourceDir).getName(), true, system);
            if (system) {
                systems.add(app);
            } else {
                users.add(app);
            }
        }
        // The lists are filled locally and only then swapped in. The earlier lists are replaced
        // rather than cleared, so references a caller took before keep their old rows.
        userApps = users;
        systemApps = systems;
    }

    public static ArrayList<AppInfo> getUserApps() {
        return userApps;
    }

    public static ArrayList<AppInfo> getSystemApps() {
        return systemApps;
    }

    /**
     * Walks external storage for APK files the package manager can read.
     */
    public static ArrayList<AppInfo> scanExternalApks() {
        ArrayList<AppInfo> apks = new ArrayList<AppInfo>();
        collectApks(Environment.getExternalStorageDirectory(), UILApplication.getAppContext().getPackageManager(), apks);
        return apks;
    }

    private static void collectApks(File dir, PackageManager packageManager, ArrayList<AppInfo> apks) {
        // listFiles returns null for unreadable folders and non-folders, which ends this branch
        // quietly.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Recursion goes as deep as the folder tree, and each APK found is appended in
                // listing order.
                collectApks(file, packageManager, apks);
            } else if (file.getName().toLowerCase().endsWith(".apk")) {
                ApplicationInfo archive = readArchive(packageManager, file.getPath());
                if (archive == null) {
                    // Files the package manager cannot parse are skipped, not listed.
                    continue;
                }
                ApplicationInfo installed = null;
                try {
                    // This asks whether the archive's package is installed. Installed flags, not
                    // the archive's, decide the system column.
                    installed = packageManager.getApplicationInfo(archive.packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // Not installed on this device.
                }
                // A file whose package is absent gets installed false and system false.
                apks.add(new AppInfo(packageManager.getApplicationLabel(archive).toString(),
                        archive.packageName, file.getPath(), file.getName(), installed != null,
                        installed != null && (installed.flags & ApplicationInfo.FLAG_SYSTEM) != 0));
            }
        }
    }

    /**
     * Reads an APK file's app, with the file as its source so that its label and icon come from
     * the file itself; null when the package manager can't read the file.
     */
    static ApplicationInfo readArchive(PackageManager packageManager, String path) {
        PackageInfo archive = packageManager.getPackageArchiveInfo(path, 0);
        if (archive == null) {
            return null;
        }
        // Both source fields point at the file because label and icon are resolved through them;
        // without this the archive's resources would not be found.
        archive.applicationInfo.sourceDir = path;
        archive.applicationInfo.publicSourceDir = path;
        return archive.applicationInfo;
    }

    public static String formatSize(long size) {
        // Produces a localised size text such as "1.50 MB" for 1,572,864 bytes.
        return Formatter.formatFileSize(UILApplication.getAppContext(), size);
    }
}
