/*
 * Holds the data for one list row. Rows are built by AppScanner from either the package manager or
 * a file walk. Fields are fixed at construction except path and enabled. The no-argument
 * constructor leaves every field null or false.
 */
package kk.inno.apkbackup.utils;

/**
 * One row of the app lists: an installed app or an APK file on storage.
 */
public class AppInfo {

    private String label;
    private String packageName;
    /**
     * For installed apps this is the installed APK's source path; for storage files it is the
     * file's own path.
     */
    private String path;
    /**
     * This is the last segment of the path, for example "notes.apk" for a path ending in
     * "/notes.apk".
     */
    private String fileName;
    /**
     * Not set by either constructor, so it starts false until setEnabled is called.
     */
    private boolean enabled;
    private boolean installed;
    private boolean system;

    /**
     * A label-less entry, which the backup list shows as a section header.
     */
    public AppInfo() {
    }

    public AppInfo(String label, String packageName, String path, String fileName, boolean installed, boolean system) {
        this.label = label;
        this.packageName = packageName;
        this.path = path;
        this.fileName = fileName;
        this.installed = installed;
        this.system = system;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isInstalled() {
        return installed;
    }

    public boolean isSystem() {
        return system;
    }
}
