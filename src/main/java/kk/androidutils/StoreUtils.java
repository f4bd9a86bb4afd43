/*
 * Builds and starts intents that leave the app: a store page, a share sheet, or a plain web
 * address. The static store index chosen by initStoreName selects the matching entry in both link
 * tables, so it should be set before any link is built. Until it is set, the field's default of 0
 * applies. The store-scheme links are used for opening, and the web link is used in shared text.
 */
package kk.androidutils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the intents for the app store and the social sites, which are other apps.
 */
public class StoreUtils {

    /**
     * Store-scheme prefixes; a package name is appended to them. The order of entries must match
     * STORE_WEB_LINKS, because one index serves both.
     */
    private static final String[] STORE_LINKS = { "market://details?id=", "amzn://apps/android?p=" };
    private static final String[] STORE_WEB_LINKS = { "https://play.google.com/store/apps/details?id=", "https://www.amazon.com/gp/mas/dl/android?p=" };

    /**
     * Only 0 and 1 index the two tables; any other value throws ArrayIndexOutOfBoundsException
     * when a link is built.
     */
    private static int store;

    /**
     * Picks the store that the links lead to: 0 for Google Play, 1 for Amazon.
     */
    public static void initStoreName(int storeIndex) {
        store = storeIndex;
    }

    /**
     * Launches the app when it is installed, else opens its store page.
     */
    public static void openOtherApp(Activity activity, String packageName) {
        // This returns null when the package has no launcher activity on the device, which covers
        // packages that are not installed.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            // The fallback uses the store scheme, so a package "p" yields the first table's prefix
            // followed by "p" when the store index is 0.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_LINKS[store] + packageName));
        }
        activity.startActivity(intent);
    }

    public static void rateToStore(Activity activity) {
        // Points at this app's own package, so the store page shown is the running app's.
        openUrl(activity, STORE_LINKS[store] + activity.getPackageName());
    }

    public static void shareThisAppLink(Activity activity, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Shared text is the caller's message, one space, then the web link. For store 0,
        // DrawerMenuTest expects exactly this form.
        intent.putExtra(Intent.EXTRA_TEXT, message + " " + STORE_WEB_LINKS[store] + activity.getPackageName());
        // The chooser lets the user pick the target app. The real send intent travels inside it as
        // Intent.EXTRA_INTENT.
        activity.startActivity(Intent.createChooser(intent, "Share"));
    }

    public static void facebookLikeUs(Activity activity, String url) {
        openUrl(activity, url);
    }

    public static void twitterFollowUs(Activity activity, String url) {
        openUrl(activity, url);
    }

    private static void openUrl(Activity activity, String url) {
        // No resolver check is made, so a URL that no installed app handles makes startActivity
        // throw ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
