/*
 * Drives the real launcher activity under Robolectric. Its public static helpers are shared by
 * BackupTabTest and DrawerMenuTest. The usual order is keepStorage, then install and putOnStorage
 * to stage apps and files, then launch. The rows, lists and find helpers read the screen, and
 * waitUntil advances the looper while background work runs. The start test stages the same kinds
 * of data, prints every list and saves a screenshot.
 */
package kk.inno.apkbackup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import kk.inno.apkbackup.utils.AppUtils;
import kk.inno.app_extractor.R;

/**
 * The start: gives Robolectric's phone a few installed apps and APK files on storage, launches the
 * manifest's launcher activity, prints what each tab lists and saves a screenshot to target/.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * A relative path, resolved against the working directory, so tests must run from the module
     * folder.
     */
    public static final File APKS = new File("stubs/apks");

    @Test
    public void start() throws Exception {
        install("notes.apk", false);
        install("calculator.apk", false);
        // The third argument marks the app as system, so AppScanner will put it under the system
        // section.
        install("settings.apk", true);
        // Every file in stubs/apks is copied to storage, including those installed above.
        for (String name : APKS.list()) {
            putOnStorage(name);
        }

        Activity activity = launch();
        // Child 1 is the first app row after the section header. Waiting for its icon means
        // Picasso has loaded at least one icon.
        waitUntil(() -> showsLoadedIcon(lists(activity).get(0), 1));

        // lists returns a new list, so adding the drawer here changes nothing in the activity.
        List<ListView> pages = lists(activity);
        pages.add((ListView) activity.findViewById(R.id.left_drawer));
        for (ListView list : pages) {
            System.out.println(list.getId() == R.id.left_drawer ? "== drawer" : "== tab");
            for (String row : rows(list)) {
                System.out.println(row);
            }
        }
        System.out.println("== ad banner: " + activity.findViewById(R.id.adView));
        // Drawing is guarded so that a graphics failure prints a line and the listed rows still
        // count as a successful run.
        try {
            View root = activity.getWindow().getDecorView();
            // This needs a laid-out root, since a width or height of 0 makes createBitmap throw,
            // which lands in the catch.
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            // The target folder must already exist, as it does after a build.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screen.png");
        } catch (RuntimeException | LinkageError e) {
            System.out.println("no screenshot: " + e);
        }
    }

    /**
     * Launches the manifest's launcher activity and waits until both tabs have listed.
     */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is read from the manifest's launch intent rather than named, so this
        // follows whichever activity the manifest declares.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Both pager fragments must exist and each list must have an adapter, which is when the
        // tabs have finished their first listing.
        waitUntil(() -> lists(activity).size() == 2 && lists(activity).get(0).getAdapter() != null && lists(activity).get(1).getAdapter() != null);
        return activity;
    }

    /**
     * Points external storage at the emptied folder that holds AppUtils.extractDir: the app reads
     * that folder once, while Robolectric gives each test a new external storage folder.
     */
    public static void keepStorage() throws Exception {
        // This is the storage folder as it was when AppUtils loaded, not the one Robolectric gives
        // this test.
        File storage = new File(AppUtils.extractDir).getParentFile();
        try (Stream<Path> paths = Files.walk(storage.toPath())) {
            // Reverse order deletes children before their parents. The walk includes the root, so
            // the whole folder goes and is rebuilt by mkdirs below.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        new File(AppUtils.extractDir).mkdirs();
        // Later Environment calls in this test, including putOnStorage, now resolve to the kept
        // folder.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
    }

    /**
     * Installs an APK file from stubs/apks, with that file as the installed app's source.
     */
    public static void install(String name, boolean system) {
        Context context = RuntimeEnvironment.getApplication();
        String path = new File(APKS, name).getAbsolutePath();
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        // Giving the installed app the stub file as its source lets label and icon load from it.
        // It also makes the path text in the lists this absolute path, which BackupTabTest.row
        // expects.
        info.applicationInfo.sourceDir = path;
        info.applicationInfo.publicSourceDir = path;
        if (system) {
            info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        }
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Copies an APK file from stubs/apks to the Download folder of external storage.
     */
    public static File putOnStorage(String name) throws Exception {
        File target = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        target.getParentFile().mkdirs();
        // Files.copy throws if the target already exists, so each name can be placed only once per
        // storage folder.
        Files.copy(new File(APKS, name).toPath(), target.toPath());
        return target;
    }

    /**
     * Runs the main looper, 10 ms at a time, and lets background tasks work until the condition
     * holds.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms looper time plus a 10 ms real sleep, which is about 5 seconds
        // of each. The idle advances queued main-thread work, and the sleep gives real background
        // threads time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Whether the list's row at the given child index shows an icon that Picasso loaded, rather
     * than a placeholder.
     */
    public static boolean showsLoadedIcon(ListView list, int index) {
        // getChildAt counts laid-out children, not adapter positions. The row must be on screen,
        // or this dereferences null.
        ImageView icon = (ImageView) list.getChildAt(index).findViewById(R.id.imageview1);
        // The drawable is matched by simple class name, so no Picasso class is referenced.
        return icon.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    /**
     * The list of each page of the activity's pager, in page order.
     */
    public static List<ListView> lists(Activity activity) {
        List<ListView> lists = new ArrayList<ListView>();
        // Fragments come from the support manager in its own order. Each must already have a view,
        // and the list is null if none is found inside it.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            lists.add(find(fragment.getView(), ListView.class));
        }
        return lists;
    }

    /**
     * The visible texts of each row the list's adapter makes, joined by " | ".
     */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so rows off screen are read
            // too.
            rows.add(texts(list.getAdapter().getView(i, null, list), new StringBuilder()).toString());
        }
        return rows;
    }

    /**
     * The first view of the given type in the tree, depth first.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        // The search is depth first and pre-order, so the root itself wins if it matches, and null
        // means no match anywhere.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // Views not VISIBLE are skipped with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            // The separator only goes between texts, so "Notes" followed by a path gives "Notes |
            // <path>".
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
