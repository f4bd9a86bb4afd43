/*
 * Checks the navigation drawer and the toolbar actions that leave the app. setUp keeps a fixed
 * storage folder, places game.apk on it and launches the main activity without installing apps.
 * Each started intent is taken from the shadow activity's queue with getNextStartedActivity, so
 * every tap is checked before the next one.
 */
package kk.inno.apkbackup.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import kk.inno.apkbackup.AppStart;
import kk.inno.app_extractor.R;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppStart.keepStorage();
        AppStart.putOnStorage("game.apk");
        activity = (MainActivity) AppStart.launch();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Draws the screen frame by frame for a second, as a phone does while the drawer slides.
     */
    private void frames() {
        // The decor view must already be laid out, since its width and height size the bitmap.
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty frames of 16 ms make about one second. Drawing each frame lets the drawer's slide
        // advance and finish.
        for (int i = 0; i < 60; i++) {
            idle(16);
            screen.draw(canvas);
        }
    }

    private Intent tapDrawerRow(int position) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, position, 0);
        idle(1000);
        // This returns null when the tap started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private boolean anyItemVisible() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void homeButtonOpensAndClosesTheDrawerHidingTheMenu() {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The home item toggles the drawer. While it is open the title reads "Menu" and every
        // toolbar item is hidden; closing restores both.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        frames();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Menu", activity.getSupportActionBar().getTitle().toString());
        assertFalse(anyItemVisible());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        frames();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("APK Backup", activity.getSupportActionBar().getTitle().toString());
        assertTrue(anyItemVisible());
    }

    @Test
    public void drawerRowsOpenTheOtherAppsAndAbout() {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName messageLocker = new ComponentName("inno.messagelocker", "inno.messagelocker.Main");
        // Registering a launcher activity for this one package makes openOtherApp launch it. The
        // other rows' packages stay unknown and fall back to store links.
        packageManager.addActivityIfNotPresent(messageLocker);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(messageLocker, launcher);

        // With store index 0, the fallback link uses the first store scheme prefix.
        assertEquals(Uri.parse("market://details?id=com.inno.filemanager"), tapDrawerRow(0).getData());
        assertEquals(messageLocker, tapDrawerRow(1).getComponent());
        assertEquals(Uri.parse("market://details?id=inno.cheetah_cleaner"), tapDrawerRow(2).getData());
        // Row 3 stays inside the app and opens InfoActivity.
        assertEquals(InfoActivity.class.getName(), tapDrawerRow(3).getComponent().getClassName());
    }

    @Test
    public void rateShareAndLikeStartTheirIntents() {
        shadowOf(activity).clickMenuItem(R.id.action_rate_us);
        // Rating opens this app's own store page.
        assertEquals(Uri.parse("market://details?id=kk.inno.app_extractor"), shadowOf(activity).getNextStartedActivity().getData());
        // Rating also records a true "status" flag in the "kk" preferences.
        assertTrue(activity.getSharedPreferences("kk", 0).getBoolean("status", false));

        shadowOf(activity).clickMenuItem(R.id.action_share_us);
        // The started intent is the chooser; the real send intent is carried in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The expected text is the share message, a space, then the web store link for this
        // package under store index 0.
        assertEquals(activity.getString(R.string.share_app_msg) + " https://play.google.com/store/apps/details?id=kk.inno.app_extractor",
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.action_like_us);
        Intent like = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, like.getAction());
        // Liking opens the configured address as a plain view intent.
        assertEquals(Uri.parse("https://facebook.example/sampledev"), like.getData());
    }
}
