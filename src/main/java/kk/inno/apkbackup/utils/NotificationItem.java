/*
 * Holds one immutable feed entry. NotificationLoader fills it with optString and optBoolean, so
 * missing keys arrive as empty strings and false, never null.
 */
package kk.inno.apkbackup.utils;

/**
 * One entry of the maker's feed.
 */
public class NotificationItem {

    private final String title;
    private final String description;
    private final String link;
    private final String imgPath;
    /**
     * Holds the entry's "notify" value from the feed, false when the key is missing.
     */
    private final boolean notify;

    public NotificationItem(String title, String description, String link, String imgPath, boolean notify) {
        this.title = title;
        this.description = description;
        this.link = link;
        this.imgPath = imgPath;
        this.notify = notify;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The address that a tap on the item opens.
     */
    public String getLink() {
        return link;
    }

    /**
     * The address of the item's image.
     */
    public String getImgPath() {
        return imgPath;
    }

    public boolean isNotify() {
        return notify;
    }
}
