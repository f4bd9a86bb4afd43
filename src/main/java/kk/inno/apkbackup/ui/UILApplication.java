/*
 * Runs once at process start. It sets the store name, publishes the application instance for
 * static context lookups, builds a shared Picasso instance with handlers for app and APK icons,
 * and creates the folder that AppUtils.extractDir names.
 */
package kk.inno.apkbackup.ui;

import android.app.Application;
import android.content.Context;

import com.squareup.picasso.Picasso;

import java.io.File;

import kk.androidutils.StoreUtils;
import kk.inno.apkbackup.utils.AppIconHandler;
import kk.inno.apkbackup.utils.ApkIconHandler;
import kk.inno.apkbackup.utils.AppUtils;

public class UILApplication extends Application {

    private static UILApplication instance;

    public static Picasso picasso;

    /**
     * Valid only after onCreate has stored the instance.
     */
    public static Context getAppContext() {
        return UILApplication.instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        StoreUtils.initStoreName(0);

        UILApplication.instance = this;

        picasso = new Picasso.Builder(this.getApplicationContext())
                .addRequestHandler(new AppIconHandler(this))
                .addRequestHandler(new ApkIconHandler(this))
                .build();

        File apkFolder = new File(AppUtils.extractDir);
        // mkdirs also creates missing parents; its false result when the folder already exists is
        // ignored.
        apkFolder.mkdirs();
    }

}
