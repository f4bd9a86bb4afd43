/*
 * Shows an about screen: a list whose header holds three social-profile buttons and a hidden
 * more-apps label, followed by rows loaded in the background through NotificationLoader. onCreate
 * wires the views and starts LoadItemsTask. The task fetches items off the main thread. Back on
 * the main thread it drops every item flagged as a notification, builds ItemAdapter over the
 * shared items field and hides the empty image. ItemAdapter and ItemClickListener read that same
 * list and split rows the same way: an empty description marks a version row that opens the store
 * rating, and any other row shows a thumbnail and opens its link.
 */
package kk.inno.apkbackup.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import kk.androidutils.StoreUtils;
import kk.inno.apkbackup.utils.NotificationItem;
import kk.inno.apkbackup.utils.NotificationLoader;
import kk.inno.app_extractor.R;

public class InfoActivity extends BaseActivity {

    private TextView noInternetText, moreAppsText;
    private ImageView emptyImage;
    private SharedPreferences prefs;

    private ListView listView;
    private ArrayList<NotificationItem> items;
    /**
     * Null until LoadItemsTask finishes; from then on items is non-null, since a failed load is
     * replaced by an empty list.
     */
    private ItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("kk", Context.MODE_PRIVATE);

        setContentView(R.layout.notification_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        configureActionBar(getSupportActionBar());

        setTitle(getString(R.string.about));

        listView = (ListView) findViewById(R.id.other_notify_listview);
        emptyImage = (ImageView) findViewById(R.id.imgNoFiles);
        noInternetText = (TextView) findViewById(R.id.noInternetConnection);

        listView.setOnItemClickListener(new ItemClickListener());

        // The task's onPostExecute is delivered on the main thread after onCreate returns, so the
        // header added below is already in place when setAdapter runs.
        new LoadItemsTask().execute();

        final LinearLayout headerLayout = (LinearLayout) LinearLayout.inflate(this, R.layout.notification_activity_header, null);
        LinearLayout googlePlusBut = (LinearLayout) headerLayout.findViewById(R.id.google_plus_but);
        LinearLayout facebookBut = (LinearLayout) headerLayout.findViewById(R.id.facebook_but);
        LinearLayout twitterBut = (LinearLayout) headerLayout.findViewById(R.id.twitter_but);
        moreAppsText = (TextView) headerLayout.findViewById(R.id.more_apps_text);
        // Stays hidden unless the loader returns a list; showItems reveals it only in that case.
        moreAppsText.setVisibility(View.GONE);

        // The header is passed as not selectable, so clicks on it do not reach ItemClickListener,
        // whose header subtraction therefore never yields a negative index.
        listView.addHeaderView(headerLayout, null, false);
        googlePlusBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.example/sampledev"));
                startActivity(intent);
            }
        });

        facebookBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StoreUtils.facebookLikeUs(InfoActivity.this, "https://facebook.example/sampledev");
            }
        });

        twitterBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StoreUtils.twitterFollowUs(InfoActivity.this, "https://twitter.example/sampledev");
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up/home button acts, closing the screen; every item, handled or not, is
        // reported as consumed by returning true.
        switch (item.getItemId()) {
            //When Home Button pressed
            case android.R.id.home:
                finish();
        }
        return true;
    }

    /**
     * doInBackground and onPostExecute only forward to loadItems and showItems, so loading runs on
     * a worker thread and list updates run on the main thread; the items field is the hand-off
     * between them.
     */
    private class LoadItemsTask extends AsyncTask<Void, Void, Void> {

        protected Void loadItems(Void... params) {
            // May come back null, which showItems treats as no connection.
            items = NotificationLoader.loadNotifications(InfoActivity.this);
            return null;
        }

        protected void showItems(Void result) {
            super.onPostExecute(result);
            // A null result becomes an empty list so getCount never dereferences null; the
            // no-connection text appears and the more-apps label stays hidden.
            if (items == null) {
                items = new ArrayList<>();
                noInternetText.setVisibility(View.VISIBLE);
                moreAppsText.setVisibility(View.GONE);
            } else {
                moreAppsText.setVisibility(View.VISIBLE);

                // Keep only entries that are not flagged as notifications
                for (int i = items.size() - 1; i >= 0; i--) {
                    // Walking from the end keeps a removal from shifting entries not yet visited:
                    // with [A, B, C] where A and C are flagged, index 2 and then index 0 are
                    // removed, leaving [B].
                    if (items.get(i).isNotify()) {
                        items.remove(i);
                    }
                }
            }

            adapter = new ItemAdapter();

            listView.setAdapter(adapter);
            // Hidden in both branches, so even an empty list shows no placeholder image.
            emptyImage.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadItems(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showItems(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list position includes the header view
            NotificationItem item = (NotificationItem) adapter.getItem(position - listView.getHeaderViewsCount());
            // Uses the same empty-description test as getView. Rows drawn as the version row open
            // the store rating; the rest open the item's link.
            if (TextUtils.isEmpty(item.getDescription())) {
                StoreUtils.rateToStore(InfoActivity.this);

            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
                startActivity(intent);
            }
        }

    }

    /**
     * Reads the activity's items field directly, so it is built only after showItems has finished
     * filtering.
     */
    private class ItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ItemAdapter() {
            // The inflater is taken once from the activity and reused for every new row.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; ItemClickListener finds items by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are recycled: a new view has its child views looked up once and stored as a
            // ViewHolder tag, and a recycled view reuses that tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.notification_activity_items, null);
                holder.firstLayer = (RelativeLayout) convertView.findViewById(R.id.firstLayer);
                holder.versionText = (TextView) convertView.findViewById(R.id.version_notify_txt);
                holder.secondLayer = (RelativeLayout) convertView.findViewById(R.id.secondLayer);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageview1);
                holder.titleText = (TextView) convertView.findViewById(R.id.title1);
                holder.subtitleText = (TextView) convertView.findViewById(R.id.subtitle1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // No header offset is needed here; the list passes positions relative to this adapter.
            NotificationItem item = items.get(position);
            holder.titleText.setText(item.getTitle());
            // Selecting the title is what lets a marquee-ellipsized TextView scroll, if the row
            // layout uses that setting.
            holder.titleText.setSelected(true);
            holder.subtitleText.setText(item.getDescription());

            // Each branch sets both layers' visibility, because a recycled view may still show the
            // other kind of row.
            if (TextUtils.isEmpty(item.getDescription())) {
                holder.firstLayer.setVisibility(View.VISIBLE);
                holder.secondLayer.setVisibility(View.GONE);
                holder.versionText.setText(R.string.version_update);
            } else {
                holder.firstLayer.setVisibility(View.GONE);
                holder.secondLayer.setVisibility(View.VISIBLE);

                // Rows without an image path get the placeholder directly. Otherwise Picasso shows
                // the placeholder while loading and on error, and its request replaces any earlier
                // one on this recycled ImageView.
                if (TextUtils.isEmpty(item.getImgPath())) {
                    holder.thumbnail.setImageResource(R.drawable.server_placeholder);
                } else {
                    Picasso.with(InfoActivity.this)
                            .load(item.getImgPath())
                            .placeholder(R.drawable.server_placeholder)
                            .error(R.drawable.server_placeholder)
                            .into(holder.thumbnail);
                }
            }

            return convertView;
        }

        /**
         * Holds a row's child views so getView avoids repeated findViewById calls.
         */
        private class ViewHolder {
            TextView titleText;
            TextView subtitleText;
            TextView versionText;
            ImageView thumbnail;
            RelativeLayout firstLayer;
            RelativeLayout secondLayer;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
