package kk.inno.apkbackup.ui;

import static kk.inno.apkbackup.AppStart.rows;
import static kk.inno.apkbackup.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kk.inno.apkbackup.AppStart;
import kk.inno.app_extractor.R;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    /**
     * Stays null unless startFeedServer ran, which is why tearDown checks it.
     */
    private HttpServer server;
    /**
     * A thread-safe list because the server's handler thread appends paths while the test thread
     * polls them in waitUntil.
     */
    private final List<String> served = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        AppStart.keepStorage();
        AppStart.putOnStorage("game.apk");
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Delay 0 closes at once and frees port 8765 before the next test binds it again.
            server.stop(0);
        }
    }

    /**
     * Serves stubs/feed on the address that R.string.notification_url names, as the README's
     * stub server does.
     */
    private void startFeedServer() throws Exception {
        // The port is fixed, so binding throws if anything else already holds it; backlog 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            // Every request is recorded, including misses that get a 404.
            served.add(exchange.getRequestURI().getPath());
            // The request path is joined under stubs/feed relative to the working directory, so
            // "/vault.png" reads stubs/feed/vault.png.
            Path file = Paths.get("stubs/feed", exchange.getRequestURI().getPath());
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing file and an empty file both answer 404 with length -1, meaning no body;
            // otherwise 200 with the exact byte count.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * Opens the about screen from the drawer of the launched app and waits for its list.
     */
    private InfoActivity openAbout() throws Exception {
        MainActivity main = (MainActivity) AppStart.launch();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 0);
        // Runs main-looper work the click posted within 200 ms before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent about = shadowOf(main).getNextStartedActivity();
        // setup() takes the activity through create, start and resume.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, about).setup().get();
        ListView list = (ListView) info.findViewById(R.id.other_notify_listview);
        // The adapter appears later than setup, so reading rows before it exists would fail.
        waitUntil(() -> list.getAdapter() != null);
        return info;
    }

    /**
     * Clicks the view and returns the data of the intent it started; if none started,
     * getNextStartedActivity gives null and this throws.
     */
    private Uri startedUri(InfoActivity info, int viewId) {
        info.findViewById(viewId).performClick();
        return shadowOf(info).getNextStartedActivity().getData();
    }

    @Test
    public void listsFeedItemsWithImagesAndTapsOpenTheirAddresses() throws Exception {
        startFeedServer();
        InfoActivity info = openAbout();
        ListView list = (ListView) info.findViewById(R.id.other_notify_listview);
        // With the feed, the social row also offers "More apps", and the feed adds a version row
        // and two app rows.
        assertEquals(Arrays.asList("Google+ | Facebook | Twitter | More apps", "version update",
                "Photo Vault | Hide photos and videos", "Cleaner | Free up space"), rows(list));
        assertEquals(View.GONE, info.findViewById(R.id.noInternetConnection).getVisibility());
        // Images come through separate requests after the rows show, hence the wait on both paths.
        waitUntil(() -> served.contains("/vault.png") && served.contains("/cleaner.png"));

        // Row 1, the version row, opens the market page of the app's own package; row 3 opens the
        // cleaner's web address.
        list.performItemClick(null, 1, 0);
        assertEquals(Uri.parse("market://details?id=kk.inno.app_extractor"), shadowOf(info).getNextStartedActivity().getData());
        list.performItemClick(null, 3, 0);
        assertEquals(Uri.parse("https://apps.example/cleaner"), shadowOf(info).getNextStartedActivity().getData());
    }

    @Test
    public void socialButtonsOpenTheirPages() throws Exception {
        InfoActivity info = openAbout();
        assertEquals(Uri.parse("https://plus.example/sampledev"), startedUri(info, R.id.google_plus_but));
        assertEquals(Uri.parse("https://facebook.example/sampledev"), startedUri(info, R.id.facebook_but));
        assertEquals(Uri.parse("https://twitter.example/sampledev"), startedUri(info, R.id.twitter_but));
    }

    @Test
    public void withoutTheFeedItShowsNoConnectionAndAnEmptyList() throws Exception {
        InfoActivity info = openAbout();
        ListView list = (ListView) info.findViewById(R.id.other_notify_listview);
        assertEquals(View.VISIBLE, info.findViewById(R.id.noInternetConnection).getVisibility());
        // Without the feed only the social row remains, and it loses its "More apps" part.
        assertEquals(Arrays.asList("Google+ | Facebook | Twitter"), rows(list));
    }

    @Test
    public void homeButtonClosesTheScreen() throws Exception {
        InfoActivity info = openAbout();
        // The home item is the action-bar up button, which finishes the activity.
        shadowOf(info).clickMenuItem(android.R.id.home);
        assertTrue(info.isFinishing());
    }
}
