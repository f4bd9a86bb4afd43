/*
 * Fetches the feed over HTTP and reads the whole body as one string. It parses that string as a
 * JSON array and maps each object to a NotificationItem. Any network or parse failure returns
 * null, while a valid empty array returns an empty list, so callers can tell the two apart.
 */
package kk.inno.apkbackup.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import kk.inno.app_extractor.R;

/**
 * Loads the maker's feed, a JSON array of items, from the address in R.string.notification_url.
 */
public class NotificationLoader {

    /**
     * Returns null when the feed can't be fetched or read.
     */
    public static ArrayList<NotificationItem> loadNotifications(Context context) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.notification_url)).openConnection();
            // The connect and read timeouts are 10 seconds each, so a stalled server costs at most
            // about 20 seconds before the IOException path.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            JSONArray feed;
            try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The "\\A" delimiter matches only at input start, so next() returns the whole
                // body as one token.
                feed = new JSONArray(scanner.useDelimiter("\\A").next());
            } finally {
                // Disconnecting in finally releases the connection even when parsing throws.
                connection.disconnect();
            }

            ArrayList<NotificationItem> items = new ArrayList<NotificationItem>();
            for (int i = 0; i < feed.length(); i++) {
                // One element that is not an object throws JSONException and discards every item
                // read so far.
                JSONObject item = feed.getJSONObject(i);
                items.add(new NotificationItem(item.optString("title"), item.optString("description"),
                        item.optString("link"), item.optString("imgPath"), item.optBoolean("notify")));
            }
            return items;
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
