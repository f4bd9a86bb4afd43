/*
 * Robolectric tests of the main screen's second tab, which lists APK files on storage. setUp
 * installs notes.apk and settings.apk, places four APKs and a non-APK file, launches MainActivity,
 * takes the second ListView and switches the pager to that page. choose taps the first row and
 * picks an option from the dialog that opens. Across the tests, index 0 installs, 1 deletes, 2
 * shares and 3 shows info. Each test then checks the rows, the started intents, a dialog or a
 * toast.
 */
package kk.inno.apkbackup.ui;

import static kk.inno.apkbackup.AppStart.install;
import static kk.inno.apkbackup.AppStart.lists;
import static kk.inno.apkbackup.AppStart.rows;
import static kk.inno.apkbackup.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kk.inno.apkbackup.AppStart;
import kk.inno.app_extractor.R;

@RunWith(RobolectricTestRunner.class)
public class InstallTabTest {

    private MainActivity activity;
    private ListView list;
    /**
     * Kept so tests can compare intent URIs, sizes and paths against the real file, and check it
     * after deletion.
     */
    private File calculator;

    @Before
    public void setUp() throws Exception {
        AppStart.keepStorage();
        // Only notes and settings are installed, which is why just those two rows say Installed.
        install("notes.apk", false);
        install("settings.apk", true);
        calculator = AppStart.putOnStorage("calculator.apk");
        AppStart.putOnStorage("game.apk");
        AppStart.putOnStorage("notes.apk");
        AppStart.putOnStorage("settings.apk");
        // Not an APK: the scan leaves it out.
        Files.write(new File(calculator.getParentFile(), "broken.apk").toPath(), "not an apk".getBytes());
        activity = (MainActivity) AppStart.launch();
        // The second ListView found in the activity is this tab's list; showing page 1 makes it
        // the visible tab.
        list = lists(activity).get(1);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
    }

    /**
     * Taps the first row, calculator.apk, and picks the option at the given index.
     */
    private void choose(int option) {
        // Row 0 is calculator.apk because rows sort by file name.
        list.performItemClick(null, 0, 0);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, option, 0);
    }

    @Test
    public void listsApkFilesByNameWithInstalledStatus() throws Exception {
        // Sorted by file name with broken.apk absent; status follows the two installs in setUp.
        assertEquals(Arrays.asList("calculator.apk | Not installed", "game.apk | Not installed",
                "notes.apk | Installed", "settings.apk | Installed"), rows(list));
        // Icons load after the rows, so the test waits until row 1, game.apk, shows its loaded
        // icon.
        waitUntil(() -> AppStart.showsLoadedIcon(list, 1));
    }

    @Test
    public void searchNarrowsByLabelOfNonSystemAppsAndClearingRestores() {
        SearchView searchView = (SearchView) ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(0).getActionView();
        searchView.setQuery("E", false);
        // The filtered rows are read only after 500 ms of main-looper time, so filtering posted by
        // the query change has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Query "E" keeps game and notes; per the test name only non-system apps are searched, and
        // settings.apk was installed with true.
        assertEquals(Arrays.asList("game.apk | Not installed", "notes.apk | Installed"), rows(list));

        searchView.setQuery("zzz", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Collections.emptyList(), rows(list));

        // Clearing the query restores all four rows with no idling at all.
        searchView.setQuery("", false);
        assertEquals(4, rows(list).size());
    }

    @Test
    public void installAndShareStartIntentsForTheChosenFile() {
        choose(0);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(calculator), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Sharing wraps an ACTION_SEND intent carrying the file as EXTRA_STREAM in a chooser.
        choose(2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(calculator), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("application/vnd.android.package-archive", share.getType());
    }

    @Test
    public void infoShowsNameSizePackageAndPath() {
        choose(3);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
        // Fields are separated by blank lines, the size is given in bytes with " B", and the
        // package comes from inside the APK.
        assertEquals("Name:    calculator.apk\n\nSize:    " + calculator.length() + " B"
                + "\n\nPackage: kk.sample.calculator\n\nPath:    " + calculator.getPath(), message);
    }

    @Test
    public void deleteRemovesTheFileAndItsRowOrSaysItCannot() {
        choose(1);
        assertFalse(calculator.exists());
        assertEquals("game.apk | Not installed", rows(list).get(0));
        // After deleting calculator.apk, game.apk moves up to row 0 and three rows remain.
        assertEquals(3, rows(list).size());

        File game = new File(calculator.getParentFile(), "game.apk");
        // Removing game.apk behind the list's back makes the next delete of row 0 fail, so a toast
        // appears and the row count stays at 3.
        game.delete();
        choose(1);
        assertEquals("cannot delete", ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows(list).size());
    }
}
