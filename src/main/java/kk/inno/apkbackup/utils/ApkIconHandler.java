/*
 * Subclasses the icon handler so that only the lookup step changes. The text after the scheme is
 * read as a file path, and the app is taken from that APK file rather than from installed
 * packages. The bitmap drawing in load stays shared.
 */
package kk.inno.apkbackup.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Answers Picasso requests "app-icon-apk:&lt;path&gt;" with the icon inside that APK file.
 */
public class ApkIconHandler extends AppIconHandler {

    public ApkIconHandler(Context context) {
        super(context, "app-icon-apk");
    }

    @Override
    protected ApplicationInfo applicationInfo(String path) throws PackageManager.NameNotFoundException {
        ApplicationInfo archive = AppScanner.readArchive(packageManager, path);
        // A file the package manager cannot parse is reported like an unknown package. Load then
        // wraps it in an IOException, which fails the request.
        if (archive == null) {
            throw new PackageManager.NameNotFoundException(path);
        }
        return archive;
    }
}
