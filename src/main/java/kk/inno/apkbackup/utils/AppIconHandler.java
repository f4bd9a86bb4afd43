/*
 * Serves app icons to Picasso. canHandleRequest claims a request when its URI scheme matches, and
 * load then asks applicationInfo for the app named by the text after the scheme. Load draws that
 * app's icon into a new bitmap. Subclasses replace only applicationInfo and pass their own scheme,
 * so both kinds of icon share the rest of this code.
 */
package kk.inno.apkbackup.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Answers Picasso requests "app-icon:&lt;package name&gt;" with that installed app's icon.
 */
public class AppIconHandler extends RequestHandler {

    protected final PackageManager packageManager;
    /**
     * Compared exactly, so "app-icon" and "app-icon-apk" never claim each other's requests.
     */
    private final String scheme;

    public AppIconHandler(Context context) {
        this(context, "app-icon");
    }

    protected AppIconHandler(Context context, String scheme) {
        this.packageManager = context.getPackageManager();
        this.scheme = scheme;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return scheme.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Drawable icon;
        try {
            // For "app-icon:com.example.notes" the scheme-specific part is "com.example.notes",
            // which is the name handed to applicationInfo.
            icon = applicationInfo(request.uri.getSchemeSpecificPart()).loadIcon(packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            // Wrapping in IOException is what load's signature allows, and it makes Picasso treat
            // the lookup failure as a failed load.
            throw new IOException(e);
        }
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1.
        // The clamp therefore turns such an icon into a 1×1 bitmap instead of throwing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds cover the whole canvas, so the drawable is scaled to fill the bitmap just
        // created.
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        // DISK is reported because the icon came from local package data rather than the network.
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }

    /**
     * Returns the app whose icon the part of the request after the scheme names.
     */
    protected ApplicationInfo applicationInfo(String name) throws PackageManager.NameNotFoundException {
        return packageManager.getApplicationInfo(name, 0);
    }
}
