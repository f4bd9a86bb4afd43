/*
 * Checks the backup tab end to end against the real activity. setUp first keeps a fixed storage
 * folder so the extract folder matches it. It then installs two user apps and one system app and
 * places game.apk on storage before launching, so the first scan already sees them. Tests tick
 * rows, press backup, confirm the dialog, and then read the list rows, the storage tab and the
 * copied files.
 */
package kk.inno.apkbackup.ui;

import static kk.inno.apkbackup.AppStart.install;
import static kk.inno.apkbackup.AppStart.lists;
import static kk.inno.apkbackup.AppStart.rows;
import static kk.inno.apkbackup.AppStart.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kk.inno.apkbackup.AppStart;
import kk.inno.apkbackup.utils.AppUtils;
import kk.inno.app_extractor.R;

@RunWith(RobolectricTestRunner.class)
public class BackupTabTest {

    private MainActivity activity;
    private ListView list;
    private Button backupButton;

    @Before
    public void setUp() throws Exception {
        AppStart.keepStorage();
        install("notes.apk", false);
        install("calculator.apk", false);
        install("settings.apk", true);
        // This runs after keepStorage, so the file lands in the folder the activity will scan.
        AppStart.putOnStorage("game.apk");
        activity = (MainActivity) AppStart.launch();
        list = lists(activity).get(0);
        backupButton = (Button) activity.findViewById(R.id.btnBackup);
    }

    private String row(String label, String apk) {
        // Matches the row text made from an installed app's label and the absolute stub path that
        // install gave it.
        return label + " | " + new File(AppStart.APKS, apk).getAbsolutePath();
    }

    private void tick(int position) {
        // Positions count section headers, so 2 and 3 are the first two user apps and 0 is the top
        // header. A fresh row view is built, and clicking its bottom layout toggles the tick.
        list.getAdapter().getView(position, null, list).findViewById(R.id.bottomLayout).performClick();
    }

    private int buttonColour() {
        // This assumes the button background is a plain colour drawable.
        return ((ColorDrawable) backupButton.getBackground()).getColor();
    }

    @Test
    public void listsUserAndSystemAppsInSectionsWithTheirCounts() throws Exception {
        List<String> rows = rows(list);
        // The app itself is the third user app.
        assertEquals("select app to backup | 3 apps", rows.get(0));
        assertEquals(Arrays.asList(row("Calculator", "calculator.apk"), row("Notes", "notes.apk"),
                "system apps | 1 apps", row("Settings", "settings.apk")), rows.subList(2, 6));
        assertEquals(6, rows.size());
        // Child 2 is the Calculator row, so this waits until its icon has loaded.
        waitUntil(() -> AppStart.showsLoadedIcon(list, 2));
    }

    @Test
    public void backsUpTickedAppsAndMarksThem() throws Exception {
        int normal = buttonColour();
        tick(2);
        tick(3);
        // Any ticked row switches the button to the selected colour.
        assertEquals(activity.getResources().getColor(R.color.button_selected), buttonColour());

        backupButton.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Back up 2 selected apps?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Copying runs in the background. The wait ends when both rows show their backup time and
        // the storage tab has picked up Notes.apk.
        waitUntil(() -> rows(list).get(2).startsWith("Calculator | Backed up at ")
                && rows(list).get(3).startsWith("Notes | Backed up at ")
                && rows(lists(activity).get(1)).contains("Notes.apk | Installed"));
        assertEquals("backup completed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Copies are named after the label plus ".apk", and their bytes must equal the installed
        // source files.
        assertArrayEquals(Files.readAllBytes(new File(AppStart.APKS, "calculator.apk").toPath()),
                Files.readAllBytes(new File(AppUtils.extractDir, "Calculator.apk").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(AppStart.APKS, "notes.apk").toPath()),
                Files.readAllBytes(new File(AppUtils.extractDir, "Notes.apk").toPath()));
        // The storage tab lists the two copies and game.apk, each marked by whether its package is
        // installed.
        assertEquals(Arrays.asList("Calculator.apk | Installed", "game.apk | Not installed", "Notes.apk | Installed"),
                rows(lists(activity).get(1)));
        // Exactly two files means nothing extra was written to the extract folder.
        assertEquals(2, new File(AppUtils.extractDir).list().length);
        // After the backup the ticks are cleared, so the button returns to its normal colour.
        assertEquals(normal, buttonColour());
    }

    @Test
    public void aFailedCopyIsReportedAndTheOtherAppsAreStillCopied() throws Exception {
        // A directory named like the Calculator copy makes writing that file fail.
        new File(AppUtils.extractDir, "Calculator.apk").mkdir();
        tick(2);
        tick(3);
        backupButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Notes is still copied after the Calculator failure, so one failure does not stop the
        // rest.
        waitUntil(() -> new File(AppUtils.extractDir, "Notes.apk").length() > 0);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The final dialog counts failures; here 1, from the blocked Calculator copy.
        assertEquals("1 apps could not be backed up", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backsUpWhileFilteringAndKeepsTheFilteredList() throws Exception {
        // "NOT" matches Notes regardless of case. The query only applies after a delay, hence the
        // idle below.
        searchView().setQuery("NOT", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The filtered list has no headers, so position 0 is the Notes row.
        tick(0);
        backupButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(() -> new File(AppUtils.extractDir, "Notes.apk").exists()
                && rows(list).size() == 1 && rows(list).get(0).startsWith("Notes | Backed up at "));
    }

    @Test
    public void backUpWithNothingTickedOnlyShowsToast() {
        tick(2);
        // A second click untoggles, so nothing is ticked.
        tick(2);
        backupButton.performClick();
        assertEquals("select app to back up", ShadowToast.getTextOfLatestToast());
        Dialog latest = ShadowDialog.getLatestDialog();
        // The latest dialog may be null when none was ever made. Either way, none may be showing.
        assertFalse(latest != null && latest.isShowing());
    }

    private SearchView searchView() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_awesome_toolbar);
        // The search item is the toolbar menu's item with id 0.
        return (SearchView) toolbar.getMenu().findItem(0).getActionView();
    }

    @Test
    public void filterNarrowsTheListAndClearingRestoresIt() {
        int normal = buttonColour();
        tick(2);
        SearchView searchView = searchView();
        searchView.setQuery("NOT", false);
        // Until the query runs, the full list is shown as it was.
        assertEquals("select app to backup | 3 apps", rows(list).get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList(row("Notes", "notes.apk")), rows(list));

        searchView.setQuery("", false);
        // Clearing applies at once without idling, bringing back the full list with the system
        // header at position 4.
        assertEquals("system apps | 1 apps", rows(list).get(4));
        // Clearing drops the ticks and the selection.
        assertEquals(normal, buttonColour());

        // A query still waiting when the field is cleared must not narrow the list once time
        // passes.
        searchView.setQuery("CAL", false);
        searchView.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(6, rows(list).size());
    }

    @Test
    public void systemAppsItemScrollsAndNamesTheNextTap() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_awesome_toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_show_systemapp);
        // Each click flips the item's title between hiding and showing system apps.
        shadowOf(activity).clickMenuItem(R.id.action_show_systemapp);
        assertEquals("Hide system apps", item.getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.action_show_systemapp);
        assertEquals("Show system apps", item.getTitle().toString());
        assertTrue(item.isVisible());

        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // On the second pager page the item is hidden.
        assertFalse(item.isVisible());
    }
}
