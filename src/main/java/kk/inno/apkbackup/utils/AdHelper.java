/*
 * Kicks off a banner load with a default request into an AdView the caller already holds.
 */
package kk.inno.apkbackup.utils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdHelper {

    /**
     * Starts loading a banner into the given view.
     */
    public static void setupAdView(AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }
}
