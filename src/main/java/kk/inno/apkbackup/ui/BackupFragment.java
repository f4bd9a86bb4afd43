/*
 * Lists installed apps under a user header and a system header, lets the user tick apps, and
 * copies each ticked app's installed APK into AppUtils.extractDir. AppLoadTask fills allApps on a
 * worker thread, and refreshList(true) rebuilds displayedApps from it with two empty header
 * entries for AppListAdapter. BackupStatusTask runs after each load and each backup and marks apps
 * whose file is in the backup folder. A query swaps displayedApps for a flat list of matches
 * through the debounced FilterTask. toggleSelection keeps selectedApps and each AppInfo's enabled
 * flag in step.
 */
package kk.inno.apkbackup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import kk.androidutils.InstanceMessageUtils;
import kk.inno.apkbackup.utils.AppInfo;
import kk.inno.apkbackup.utils.AppScanner;
import kk.inno.apkbackup.utils.AppUtils;
import kk.inno.app_extractor.R;

public class BackupFragment extends Fragment {

    /**
     * What the list shows: either allApps plus two empty header entries, or only the matches of
     * the current query.
     */
    private ArrayList<AppInfo> displayedApps;
    /**
     * Apps ticked by the user, kept in step with each AppInfo's enabled flag and handed whole to
     * BackupTask.
     */
    private ArrayList<AppInfo> selectedApps;
    /**
     * Every loaded app, user apps first and then system apps, each group sorted by label.
     */
    private ArrayList<AppInfo> allApps;
    public ListView listView;
    private Button backupButton;
    private ImageView emptyImage;
    /**
     * Position of the system header in displayedApps, which is the user app count plus one for the
     * header at position 0. With 5 user apps the system header sits at 6 and the first system app
     * at 7.
     */
    private int systemSectionIndex;
    private MainActivity activity;
    private AppListAdapter adapter;
    /**
     * True only while a query's matches are shown; getView then draws every row as an app, and
     * refreshList(true) runs the query again.
     */
    public boolean isFiltering = false;
    /**
     * Bound to the looper of the thread that creates the fragment, so posted filter runs execute
     * on that thread.
     */
    private Handler handler = new Handler();
    /**
     * The most recently posted query run, kept so that a newer or empty query can cancel it and
     * refreshList can replay it.
     */
    private FilterTask filterTask;

   
    /**
     * Flips the app's enabled flag, swaps the row's tick image in place instead of redrawing the
     * list, and adds the app to selectedApps or removes it. It then recolours the backup button,
     * so ticking the same app twice leaves it out of the selection again.
     */
    private void toggleSelection(AppInfo app, ImageView indicatorImage) {


        if (app.isEnabled()) {

            app.setEnabled(false);
            indicatorImage.setImageResource(R.drawable.untic);

            selectedApps.remove(app);
            updateBackupButton();
            return;
        }


        app.setEnabled(true);
        indicatorImage.setImageResource(R.drawable.tic);

        selectedApps.add(app);
        updateBackupButton();
    }


    /**
     * Rebuilds the unfiltered list from allApps and clears every tick and the selection.
     */
    private void refillDisplayedApps() {

        displayedApps.clear();
        // The selection is dropped along with the ticks below, so the two never disagree after a
        // rebuild.
        selectedApps.clear();
        updateBackupButton();


        for (AppInfo appInfo : allApps) {
            appInfo.setEnabled(false);
            displayedApps.add(appInfo);
        }

        // Empty entries act as the user and system section headers
        displayedApps.add(0, new AppInfo());
        // Inserted after the header at 0 is in place, because systemSectionIndex already counts
        // that header.
        displayedApps.add(systemSectionIndex, new AppInfo());
    }


    /**
     * The button shows the active colour while at least one app is selected and the normal colour
     * otherwise.
     */
    private void updateBackupButton() {


        if (selectedApps.size() > 0) {
            backupButton.setBackgroundResource(R.color.button_selected);
        } else {
            backupButton.setBackgroundResource(R.color.button_normal);
        }
    }

   
    /**
     * Runs on the shared thread pool, so the load can run alongside other tasks instead of
     * queueing behind them on the serial default executor.
     */
    public void loadApps() {

        new AppLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }


    /**
     * Non-empty queries are debounced: each one replaces any pending one and runs 500 ms later, so
     * only the last in a burst filters. An empty query drops a pending one and restores the full
     * list at once, with headers and all ticks cleared.
     */
    public void filterApps(String query) {
        if (TextUtils.isEmpty(query)) {
            isFiltering = false;
            handler.removeCallbacks(filterTask);
            // Because isFiltering was cleared just above, refreshList(true) rebuilds the headers
            // and does not replay the old query.
            refreshList(true);

        } else {
            if (filterTask != null) {
                handler.removeCallbacks(filterTask);
            }

            // The task keeps its query, so refreshList can run it again after a rebuild.
            filterTask = new FilterTask(query);
            handler.postDelayed(filterTask, 500);
        }
    }


    /**
     * Scrolls smoothly over 300 ms so that either the system header or the top row sits at the
     * top. Both positions assume the header layout that refillDisplayedApps builds.
     */
    public void scrollToSection(boolean showSystemApps) {

        if (showSystemApps) {
            listView.smoothScrollToPositionFromTop(systemSectionIndex, 0, 300);
        } else {
            listView.smoothScrollToPositionFromTop(0, 0, 300);
        }
    }


    /**
     * Brings the list view up to date with displayedApps, first rebuilding it when asked. The
     * adapter is created on the first non-empty list and is only notified after that. An empty
     * list hides the list view and shows emptyImage instead. A rebuild always adds two headers, so
     * the empty branch is reached only from a query with no matches.
     */
    public void refreshList(boolean rebuildDisplayedApps) {

        if (rebuildDisplayedApps) {
            refillDisplayedApps();
            // While a query is shown, it runs again over the rebuilt list.
            if (isFiltering) {
                filterTask.run();
                // FilterTask.run calls refreshList(false) itself, so returning here keeps the
                // rebuilt, unfiltered list from being shown.
                return;
            }
        }

        if (displayedApps.size() > 0) {
            if (adapter == null) {
                adapter = new AppListAdapter(activity);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            emptyImage.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }


    /**
     * Inflates the layout, creates the three lists fresh on each call, wires the backup button and
     * starts the app load, which later fills allApps and refreshes the list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast ties this fragment to MainActivity, whose refreshInstallList is called after
        // each backup.
        activity = (MainActivity) getActivity();
        View rootView = inflater.inflate(R.layout.backup_fragment, container, false);
        backupButton = (Button) rootView.findViewById(R.id.btnBackup);
        emptyImage = (ImageView) rootView.findViewById(R.id.imgNoFiles);
        displayedApps = new ArrayList<AppInfo>();
        allApps = new ArrayList<AppInfo>();
        selectedApps = new ArrayList<AppInfo>();
        listView = (ListView) rootView.findViewById(R.id.list);
        backupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With a selection the user must confirm a message that shows the count; with no
                // selection only a toast appears.
                if (selectedApps.size() > 0) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setTitle(R.string.Confirmation);
                    builder.setMessage(String.format(activity.getString(R.string.want_to_backup), selectedApps.size()));
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // The live selectedApps list is passed, and BackupTask copies only the
                            // entries whose enabled flag is still set when it reaches them.
                            new BackupTask().execute(selectedApps);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.create().show();

                } else {
                    InstanceMessageUtils.showToast(activity, "select app to back up");
                }
            }
        });


 
        loadApps();

        return rootView;
    }


    /**
     * Copies the APK of each selected app into AppUtils.extractDir behind a progress dialog. The
     * dialog message shows each app's label as it goes, and the task reports how many copies
     * failed. Its parameter is a single list, and only params[0] is read.
     */
    private class BackupTask extends AsyncTask<ArrayList<AppInfo>, String, Integer> {


        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            progressDialog = ProgressDialog.show(getActivity(), "", activity.getString(R.string.backup_loading_msg));
        }

        @Override
        protected Integer doInBackground(ArrayList<AppInfo>... params) {
            return backupSelectedApps(params);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleResult(result);
        }

        /**
         * Runs on the worker thread. For each enabled app it looks up the installed APK path
         * through the package manager. It creates the folder when absent and copies the whole file
         * through a channel transfer to extractDir/<label>.apk.
         */
        protected Integer backupSelectedApps(ArrayList<AppInfo>... params) {

            // A failed copy skips only that app; the task returns how many failed.
            int failed = 0;
            for (int i = 0; i < params[0].size(); i++) {
                if (params[0].get(i).isEnabled()) {
                    try {

                        // The label is published before the copy, so the dialog names the app
                        // being worked on.
                        publishProgress(params[0].get(i).getLabel());

                        // sourceDir is the path of the installed base APK; a package that is no
                        // longer installed throws here and counts as one failure.
                        String apkPath = getActivity().getPackageManager().getPackageInfo(params[0].get(i).getPackageName(), 0).applicationInfo.sourceDir;

                        File f = new File(AppUtils.extractDir);


                        if (!f.exists()) {

                            AppUtils.logInfo("TAG", "@@@@@@@@@@f.mkdirs() ::  " + f.mkdir());
                        }

                        FileChannel inputStream = new FileInputStream(apkPath).getChannel();
                        FileChannel outputStream = null;

                        try {
                            outputStream = new FileOutputStream(AppUtils.extractDir + "/" + params[0].get(i).getLabel() + ".apk").getChannel();
                            inputStream.transferTo(0, inputStream.size(), outputStream);
                        } finally {
                            if (inputStream != null)
                                inputStream.close();
                            if (outputStream != null)
                                outputStream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception from the lookup, the folder or the copy counts as one
                        // failure for that app, and the loop moves on.
                        failed++;
                    }
                }
            }

            return failed;
        }

        /**
         * Runs on the UI thread with the label that was passed to publishProgress.
         */
        protected void updateProgress(String... values) {

            progressDialog.setMessage(values[0]);
        }

        /**
         * Runs on the UI thread after the copies. It closes the dialog, reports success or the
         * failure count, clears the selection and asks MainActivity to refresh its install list.
         * It then rebuilds this list, which unticks every app, and starts BackupStatusTask to
         * rescan the folder so new backups show their time.
         */
        protected void handleResult(Integer result) {

            progressDialog.dismiss();
            super.onPostExecute(result);
            // A result of 0 shows the completed message; any other count is formatted into the
            // failed message, so 2 failed copies show backup_failed filled in with 2.
            InstanceMessageUtils.showMessage(activity, activity.getString(R.string.info), result == 0 ? activity.getString(R.string.backup_completed) : String.format(activity.getString(R.string.backup_failed), result), activity.getString(R.string.Ok));
            selectedApps.clear();
            updateBackupButton();
            activity.refreshInstallList();
            refreshList(true);

            new BackupStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }

    }


    /**
     * Matches the files in extractDir against app labels on a worker thread. It writes a "Backed
     * up at" line into each matching AppInfo's path, then rebuilds the list so the rows show it.
     */
    private class BackupStatusTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return checkBackedUp(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            handleResult(result);
        }

        /**
         * Each file is compared with the apps in order until one matches, so n files and m apps
         * take at most n times m label checks.
         */
        protected Void checkBackedUp(Void... params) {

            File dir = new File(AppUtils.extractDir);
            // listFiles gives null when the folder is missing or cannot be read, and then no app
            // is marked.
            File[] list = dir.listFiles();

            if (list != null) {

                for (File f : list) {
                    for (AppInfo app : allApps) {

                        // Entries without a label are skipped.
                        if (app.getLabel() != null) {


                            // BackupTask names each file "<label>.apk". Only the first match per
                            // file is marked.
                            if (f.getName().equals(app.getLabel() + ".apk")) {

                                // The file's last-modified time is formatted as 12-hour time
                                // followed by day/month/year, and upper-cased so that am/pm reads
                                // AM/PM.
                                String date = DateFormat.format("hh:mm a, dd/MM/yy ", new Date(f.lastModified())).toString().toUpperCase();
                                // The text contains "Backed", which getView tests to choose the
                                // highlight colour.
                                app.setPath("Backed up at " + date);
                                break;
                            }
                        }
                    }
                }
            }

            return null;
        }


        /**
         * Runs on the UI thread; refreshList(true) rebuilds displayedApps so the new paths appear,
         * and it replays any active query.
         */
        protected void handleResult(Void result) {

            super.onPostExecute(result);
            refreshList(true);
        }

    }


    /**
     * Loads the installed apps behind a "please wait" dialog and fills allApps and
     * systemSectionIndex on a worker thread. It then shows the list and starts BackupStatusTask.
     */
    private class AppLoadTask extends AsyncTask<Void, Void, Void> {

        
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressDialog = ProgressDialog.show(activity, "", getString(R.string.please_wait));

            emptyImage.setImageResource(R.drawable.loading_placeholder);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadInstalledApps(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            handleResult(result);
        }


        /**
         * AppScanner returns user apps and system apps as separate lists. Each list is sorted by
         * label with case ignored and appended to allApps, user apps first, which is the order the
         * two headers rely on.
         */
        protected Void loadInstalledApps(Void... params) {

            AppScanner.loadInstalledApps(activity);


            ArrayList<AppInfo> userApps = AppScanner.getUserApps();
            ArrayList<AppInfo> systemApps = AppScanner.getSystemApps();

          
            Collections.sort(userApps, new NameComparator());
            Collections.sort(systemApps, new NameComparator());
            // This count includes the header at position 0, so 12 user apps give
            // systemSectionIndex 13, where refillDisplayedApps inserts the system header.
            systemSectionIndex = userApps.size() + 1;

         
            for (AppInfo appInfo : userApps) {

                allApps.add(appInfo);
            }
            for (AppInfo appInfo : systemApps) {
                allApps.add(appInfo);
            }

            return null;
        }

        /**
         * The list is shown before the dialog is dismissed. The backup scan then starts on the
         * thread pool, and rows get their backup time when that scan calls refreshList again.
         */
        protected void handleResult(Void result) {

            super.onPostExecute(result);
            refreshList(true);
            progressDialog.dismiss();

            new BackupStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            emptyImage.setImageResource(R.drawable.loading_placeholder);
        }

    }


    /**
     * Orders apps by label alphabetically with case ignored, so "camera" sorts before "Clock".
     */
    private class NameComparator implements Comparator<AppInfo> {

        public int compareByName(AppInfo appLeft, AppInfo appRight) {

            return appLeft.getLabel().compareToIgnoreCase(appRight.getLabel());
        }

        @Override
        public int compare(AppInfo appLeft, AppInfo appRight) {
            return this.compareByName(appLeft, appRight);
        }
    }


    /**
     * Adapter over displayedApps. Each row view holds a header part, an app part and an ad part;
     * getView shows either the header or the app part and always hides the ad part.
     */
    private class AppListAdapter extends BaseAdapter {


        private LayoutInflater inflater;

        public AppListAdapter(Activity c) {

            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        }

        public int getCount() {

            return displayedApps.size();
        }

        public Object getItem(int position) {

            return displayedApps.get(position);
        }

        /**
         * Rows carry no stable ids; every item reports 0.
         */
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses row views through a ViewHolder stored in the view's tag, so findViewById runs
         * only when a row is first inflated. While filtering, every entry is drawn as an app;
         * otherwise an entry with no label is a header. Rows are recycled, so each branch sets the
         * visibility of all three parts and binds the click listeners to the current app again.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;

            if (convertView == null) {

                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.backup_fragment_list_child, null);

                holder.topLayout = (RelativeLayout) convertView.findViewById(R.id.topLayout);
                holder.topTitle = (TextView) convertView.findViewById(R.id.top_title);
                holder.topSize = (TextView) convertView.findViewById(R.id.top_size);

                holder.bottomLayout = (RelativeLayout) convertView.findViewById(R.id.bottomLayout);
                holder.icon = (ImageView) convertView.findViewById(R.id.imageview1);
                holder.titleText = (TextView) convertView.findViewById(R.id.titleTxt);
                holder.fileSizeText = (TextView) convertView.findViewById(R.id.filesizeTxt);
                holder.indicatorImage = (ImageView) convertView.findViewById(R.id.indicatorImg);

                holder.adContainer = (RelativeLayout) convertView.findViewById(R.id.adContainer);
                holder.adIconImage = (ImageView) convertView.findViewById(R.id.ad_icon_img);
                holder.adChoiceImage = (ImageView) convertView.findViewById(R.id.ad_choice_img);
                holder.adTitleText = (TextView) convertView.findViewById(R.id.ad_title_txt);
                holder.adSubtitleText = (TextView) convertView.findViewById(R.id.ad_subtitle_txt);
                holder.adBodyText = (TextView) convertView.findViewById(R.id.ad_body_txt);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final AppInfo app = displayedApps.get(position);


            // A filtered list holds no header entries, so no label check is made on this path.
            if (isFiltering) {

                holder.topLayout.setVisibility(View.GONE);
                holder.adContainer.setVisibility(View.GONE);
                holder.bottomLayout.setVisibility(View.VISIBLE);

                // Loads the icon through the shared Picasso instance from an "app-icon:" URI built
                // from the package name, with one placeholder while loading and another on error.
                UILApplication.picasso.load("app-icon:" + app.getPackageName()).placeholder(R.drawable.loading_placeholder).error(R.drawable.server_placeholder).into(holder.icon);

                holder.titleText.setText(app.getLabel());

                holder.fileSizeText.setText(app.getPath());
                
                // A path containing "Backed" marks an app that has a backup and is drawn in the
                // accent colour; any other text is grey.
                if (app.getPath().contains("Backed")) {
                    holder.fileSizeText.setTextColor(Color.parseColor("#5867c3"));
                } else {
                    holder.fileSizeText.setTextColor(Color.parseColor("#787878"));
                }

                if (app.isEnabled()) {

                    holder.indicatorImage.setImageResource(R.drawable.tic);

                } else {

                    holder.indicatorImage.setImageResource(R.drawable.untic);
                }

                // A tap and a long press both toggle the row, and the long press returns true so
                // it is consumed.
                holder.bottomLayout.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        toggleSelection(app, holder.indicatorImage);
                    }
                });

                holder.bottomLayout.setOnLongClickListener(new View.OnLongClickListener() {

                    public boolean onLongClick(View v) {

                        toggleSelection(app, holder.indicatorImage);
                        return true;
                    }
                });

            } else {

                // An entry without a label is a section header
                if (app.getLabel() == null) {

                    holder.topLayout.setVisibility(View.VISIBLE);
                    holder.bottomLayout.setVisibility(View.GONE);
                    holder.adContainer.setVisibility(View.GONE);

                    // The empty listener gives a header a click handler that does nothing, so taps
                    // on a header have no effect.
                    holder.topLayout.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                        }
                    });

                    if (position == 0) {

                        holder.topTitle.setText(R.string.select_app_to_backup);
                        // The user app count is systemSectionIndex minus the header at 0, so 13 -
                        // 1 gives 12 apps.
                        holder.topSize.setText((systemSectionIndex - 1) + " apps");

                    } else {

                        holder.topTitle.setText(R.string.system_apps);
                        // The system app count is allApps minus the user apps: with 30 apps and
                        // systemSectionIndex 13, 30 - 13 + 1 gives 18, the same as 30 - 12.
                        holder.topSize.setText((allApps.size() - systemSectionIndex + 1) + " apps");
                    }

                } else {

                    holder.topLayout.setVisibility(View.GONE);
                    holder.adContainer.setVisibility(View.GONE);
                    holder.bottomLayout.setVisibility(View.VISIBLE);


                    UILApplication.picasso.load("app-icon:" + app.getPackageName()).placeholder(R.drawable.loading_placeholder).error(R.drawable.server_placeholder).into(holder.icon);


                    holder.titleText.setText(app.getLabel());

                    holder.fileSizeText.setText(app.getPath());


                    // A null path leaves the text empty and keeps whatever colour the recycled row
                    // had.
                    if (app.getPath() != null) {

                        if (app.getPath().contains("Backed")) {
                            holder.fileSizeText.setTextColor(Color.parseColor("#5867c3"));
                        } else {
                            holder.fileSizeText.setTextColor(Color.parseColor("#787878"));
                        }
                    }


                    if (app.isEnabled()) {

                        holder.indicatorImage.setImageResource(R.drawable.tic);

                    } else {

                        holder.indicatorImage.setImageResource(R.drawable.untic);
                    }

                    holder.bottomLayout.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {

                            toggleSelection(app, holder.indicatorImage);
                        }
                    });

                    holder.bottomLayout.setOnLongClickListener(new View.OnLongClickListener() {

                        public boolean onLongClick(View v) {

                            toggleSelection(app, holder.indicatorImage);
                            return true;
                        }
                    });
                }
            }

            return convertView;
        }

        /**
         * Holds the row's child views so recycled rows skip the lookups; of the ad views, only the
         * container is touched, to hide it.
         */
        public class ViewHolder {

            RelativeLayout topLayout;
            TextView topTitle;
            TextView topSize;

            RelativeLayout bottomLayout;
            ImageView icon;
            TextView titleText;
            TextView fileSizeText;
            ImageView indicatorImage;

            RelativeLayout adContainer;
            ImageView adIconImage;
            ImageView adChoiceImage;
            TextView adTitleText;
            TextView adSubtitleText;
            TextView adBodyText;
        }

    }


    /**
     * Replaces displayedApps with the apps whose label contains the query, case ignored, and
     * redraws the list without headers. It runs on the handler's thread when posted, or directly
     * when refreshList replays it.
     */
    private class FilterTask implements Runnable {

        private String query;

        public FilterTask(String query) {

            this.query = query;
        }

        public void run() {


            displayedApps.clear();


            // The stored query is lower-cased to match the lower-cased labels below, so "CAM"
            // matches "Camera".
            query = query.toLowerCase();

            // Matches keep the order of allApps, with user apps first and each group sorted by
            // label.
            for (AppInfo app : allApps) {

                if (app.getLabel().toLowerCase().contains(query)) {

                    displayedApps.add(app);
                }
            }

            // Set only now, as getView takes every row for an app while filtering.
            isFiltering = true;
            refreshList(false);
        }
    }

}
