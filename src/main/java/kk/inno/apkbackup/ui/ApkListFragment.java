/*
 * Lists APK files found on external storage, lets the user filter them by a search query and acts
 * on a tapped file through an options dialog. onCreateView creates both lists and starts a
 * background load through AppScanner. The loaded list is sorted by file name and stored in
 * allApks, and filteredApks is rebuilt from it. Search text is applied after a 500 ms delay by a
 * SearchRunnable on the fragment's Handler, which refills filteredApks. refreshList either swaps
 * in the list view or shows the empty image. The adapter and both click listeners index
 * filteredApks, so rows and taps always refer to the same list.
 */
package kk.inno.apkbackup.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kk.androidutils.InstanceMessageUtils;
import kk.inno.apkbackup.utils.AppInfo;
import kk.inno.apkbackup.utils.AppScanner;
import kk.inno.app_extractor.R;

public class ApkListFragment extends Fragment {

	/**
	 * allApks is the full sorted list and is replaced whole by the loader. filteredApks is cleared
	 * and refilled in place, so the adapter keeps reading the same list object.
	 */
	private ArrayList<AppInfo> allApks, filteredApks;

	private ApkListAdapter adapter;
	public ListView listView;
	private MainActivity activity;
	private ImageView emptyImage;
	/**
	 * True while the search box holds text. SearchRunnable reads it to decide whether to show its
	 * matches or rebuild the full list.
	 */
	public boolean searching = false;
	private SearchRunnable searchTask;
	/**
	 * Created with the fragment, so search runnables run on that thread's looper rather than in
	 * the background.
	 */
	private Handler handler = new Handler();

	private class ApkClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes filteredApks, the same list the adapter draws, so the tapped
			// row and the chosen app match.
			AppInfo app = filteredApks.get(position);
			showOptionsDialog(app);

		}

	}

	private class ApkLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			AppInfo app = filteredApks.get(position);

			showOptionsDialog(app);
			// Returning true consumes the long press, so no ordinary click is delivered for it as
			// well.
			return true;
		}
	}

	private void showOptionsDialog(final AppInfo app) {
		CharSequence options[] = new CharSequence[] { getString(R.string.install), getString(R.string.delete), getString(R.string.share), getString(R.string.info) };

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(activity.getString(R.string.select_option));
		// selectedPosition follows the options array order: 0 install, 1 delete, 2 share, 3 info.
		builder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int selectedPosition) {
				if (selectedPosition == 0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(app.getPath())), "application/vnd.android.package-archive");
					startActivity(intent);
				} else if (selectedPosition == 1) {
					File file = new File(app.getPath());

					// The app is removed from allApks only if the file was really deleted.
					// refreshList(true) then rebuilds filteredApks from allApks, which also drops
					// any active search filter.
					if (file.delete()) {
						allApks.remove(app);
						refreshList(true);
					} else
						InstanceMessageUtils.showToast(activity, activity.getString(R.string.cannot_delete));

				} else if (selectedPosition == 2) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					Uri uri = Uri.fromFile(new File(app.getPath()));
					intent.setType("application/vnd.android.package-archive");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(intent, "Share"));
				} else if (selectedPosition == 3) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);

					builder.setTitle(app.getLabel());

					// The size is read from the file when the dialog opens and formatted by
					// AppScanner.formatSize.
					builder.setMessage("Name:    " + app.getFileName() + "\n\nSize:    " + AppScanner.formatSize(new File(app.getPath()).length()) + "\n\nPackage: " + app.getPackageName() + "\n\nPath:    " + app.getPath());

					builder.setPositiveButton(R.string.Ok, null);

					builder.setNegativeButton(R.string.cancel, null);

					builder.show();
				}
			}
		});

		AlertDialog alert = builder.create();

		alert.show();
	}

	class ApkListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ApkListAdapter(Activity a) {
			inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return filteredApks.size();
		}

		@Override
		public Object getItem(int position) {
			return filteredApks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// A new row inflates the layout and caches its child views in a ViewHolder tag. A
			// recycled row reuses that tag and skips the findViewById calls.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.install_fragment_list_child, null);

				holder.bottomLayout = (RelativeLayout) convertView.findViewById(R.id.bottomLayout);
				holder.icon = (ImageView) convertView.findViewById(R.id.imageview1);
				holder.title = (TextView) convertView.findViewById(R.id.titleTxt);
				holder.fileSize = (TextView) convertView.findViewById(R.id.filesizeTxt);
				holder.adContainer = (RelativeLayout) convertView.findViewById(R.id.adContainer);

				holder.adIcon = (ImageView) convertView.findViewById(R.id.ad_icon_img);
				holder.adChoice = (ImageView) convertView.findViewById(R.id.ad_choice_img);
				holder.adTitle = (TextView) convertView.findViewById(R.id.ad_title_txt);
				holder.adSubtitle = (TextView) convertView.findViewById(R.id.ad_subtitle_txt);
				holder.adBody = (TextView) convertView.findViewById(R.id.ad_body_txt);

				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			AppInfo app = filteredApks.get(position);

			// Rows also contain ad views. Each bind hides the ad container and shows the normal
			// layout, so a recycled row never keeps an earlier visibility state.
			holder.adContainer.setVisibility(View.GONE);
			holder.bottomLayout.setVisibility(View.VISIBLE);

			// The icon loads through the shared picasso instance, showing a placeholder while
			// loading and another drawable on error.
			UILApplication.picasso.load("app-icon-apk:" + app.getPath()).placeholder(R.drawable.loading_placeholder).error(R.drawable.server_placeholder).into(holder.icon);

			holder.title.setText(app.getFileName());

			// The same isInstalled flag picks both the status text and its color.
			holder.fileSize.setText((app.isInstalled()) ? activity.getString(R.string.installed) : activity.getString(R.string.not_installed));

			if (app.isInstalled())
				holder.fileSize.setTextColor(Color.parseColor("#5867c3"));
			else
				holder.fileSize.setTextColor(Color.parseColor("#787878"));

			return convertView;
		}

		public class ViewHolder {
			RelativeLayout bottomLayout, adContainer;
			ImageView icon, adIcon, adChoice;
			TextView title, fileSize, adTitle, adSubtitle, adBody;
		}
	}

	private class LoadApksTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return loadApksInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onLoadFinished(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// While scanning, the empty image shows the loading placeholder.
			emptyImage.setImageResource(R.drawable.loading_placeholder);
		}

		protected Void loadApksInBackground(Void... params) {
			// Sorted before it is published, as a search on the UI thread may read allApks.
			ArrayList<AppInfo> apks = AppScanner.scanExternalApks();
			// Sorted case-insensitively by file name, so "alpha.apk" comes before "Beta.apk".
			Collections.sort(apks, new ApkNameComparator());
			allApks = apks;
			return null;
		}

		protected void onLoadFinished(Void result) {
			super.onPostExecute(result);
			// After the list is rebuilt, the empty image switches to no_data. If the scan found
			// nothing, the user therefore sees the no-data image instead of the loading one.
			refreshList(true);

			emptyImage.setImageResource(R.drawable.no_data);
		}
	}

	/**
	 * With rebuildFilteredApks true the visible list is rebuilt from allApks and any search filter is
	 * dropped; with false the current filteredApks is shown as is. The adapter is created only
	 * once the list is first non-empty.
	 */
	private void refreshList(boolean rebuildFilteredApks) {
		if (rebuildFilteredApks)
			resetFilteredApks();

		if (filteredApks.size() > 0) {
			// The list view has no adapter until the first non-empty refresh. Later refreshes only
			// notify the existing adapter.
			if (adapter == null) {
				adapter = new ApkListAdapter(activity);
				listView.setAdapter(adapter);
			} else
				adapter.notifyDataSetChanged();

			emptyImage.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			emptyImage.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}

	}

	private void resetFilteredApks() {
		filteredApks.clear();

		for (AppInfo app : allApks) {
			// Every rebuild resets each app's enabled flag to false.
			app.setEnabled(false);
			filteredApks.add(app);
		}
	}

	private class SearchRunnable implements Runnable {
		// Set this to the text you are searching for
		private String query;

		public SearchRunnable(String query) {
			this.query = query;
		}

		@Override
		public void run() {
			// Matching is case-insensitive because both the query and the names are lowercased.
			// For example, "Cam" becomes "cam" and matches "Camera.apk".
			filteredApks.clear();
			query = query.toLowerCase();

			for (AppInfo app : allApks) {
				if (activity.searchByFileName) {
					if (app.getFileName().toLowerCase().contains(query)) {
						filteredApks.add(app);
					}
				} else {
					// When searching by label, system apps are skipped even if their label
					// matches.
					if (!app.isSystem())
						if (app.getLabel().toLowerCase().contains(query)) {
							filteredApks.add(app);
						}
				}
			}

			// Clearing the box does not cancel a pending runnable. If this one runs after the box
			// was cleared, searching is false, so it rebuilds the full list instead of showing its
			// matches.
			if (searching)
				refreshList(false);
			else
				refreshList(true);

		}
	}

	private class ApkNameComparator implements Comparator<AppInfo> {
		/**
		 * Comparison ignores case and uses only the file name, not the label.
		 */
		public int compareNames(AppInfo app1, AppInfo app2) {
			return app1.getFileName().compareToIgnoreCase(app2.getFileName());
		}

		@Override
		public int compare(AppInfo app1, AppInfo app2) {
			return compareNames(app1, app2);
		}
	}

	public void startLoading() {
		// Runs on the thread pool executor, so the scan does not wait behind other AsyncTasks on
		// the default serial executor.
		new LoadApksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	public void onSearchTextChanged(String newText) {
		// Each non-empty change cancels the pending search and schedules a new one. Typing "c",
		// "ca" and "cam" within 500 ms each therefore runs a single search for "cam", 500 ms after
		// the last keystroke.
		if (!TextUtils.isEmpty(newText)) {
			searching = true;
			if (searchTask != null)
				handler.removeCallbacks(searchTask);

			searchTask = new SearchRunnable(newText);
			handler.postDelayed(searchTask, 500);
		} else {
			searching = false;
			// Empty text shows the whole list at once, with no delay.
			refreshList(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host activity must be a MainActivity, because its searchByFileName flag is read
		// during search; any other host makes this cast fail.
		activity = (MainActivity) getActivity();

		View view = inflater.inflate(R.layout.install_fragment, container, false);

		listView = (ListView) view.findViewById(R.id.restore_list_view);
		listView.setOnItemClickListener(new ApkClickListener());
		listView.setOnItemLongClickListener(new ApkLongClickListener());
		emptyImage = ((ImageView) view.findViewById(R.id.imgNoFiles));

		// Both lists exist before startLoading, so refreshList, the adapter and the listeners
		// never see null lists, even before the scan finishes.
		filteredApks = new ArrayList<AppInfo>();
		allApks = new ArrayList<AppInfo>();

		startLoading();

		return view;
	}

}
