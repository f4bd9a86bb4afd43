/*
 * Abstract base for activities with a left navigation drawer beside a toolbar. onCreate inflates
 * base_activity, finds the drawer, its list and the content frame, and installs an
 * ActionBarDrawerToggle whose open and close callbacks reach the subclass. refreshMenu fills the
 * drawer list with four fixed entries. A tap on an entry closes the drawer and, 200 ms later,
 * passes the entry's id to onMenuItemSelected. addContent and refreshMenu rely on views that
 * onCreate finds, so they must come after it.
 */
package kk.inno.apkbackup.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import kk.inno.app_extractor.R;

public abstract class DrawerActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private RelativeLayout leftDrawerParent;
    private ListView drawerList;
    private FrameLayout contentFrame;
    private ActionBarDrawerToggle drawerToggle;
    private MenuAdapter menuAdapter;
    /**
     * Called from the drawer toggle once the drawer has finished closing.
     */
    public abstract void onMenuClosed();
    /**
     * Called when the drawer has finished opening, after the toolbar title is set to "Menu".
     */
    public abstract void onMenuOpened();
    /**
     * Receives the id of the tapped entry, 1 to 4 as set in loadMenuItems, 200 ms after the tap.
     */
    public abstract void onMenuItemSelected(int menuId);
    /**
     * The private preferences file "kk", opened in onCreate for subclasses to use.
     */
    protected SharedPreferences preferences;
    /**
     * Created with the activity, so delayed menu actions run on the thread that created it.
     */
    protected Handler handler=new Handler();

    /**
     * Shared by the adapter and the click listener, so a list position maps straight to its entry.
     */
    private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();

    /**
     * Opens the drawer when it is closed and closes it when it is open.
     */
    protected void toggleDrawer() {


        if (drawerLayout.isDrawerOpen(leftDrawerParent)) {

            drawerLayout.closeDrawer(leftDrawerParent);

        } else {
            drawerLayout.openDrawer(leftDrawerParent);
        }
    }

    public void addContent(RelativeLayout view) {
        contentFrame.addView(view);
    }
    
    /**
     * Reloads the entries and sets a fresh adapter on the drawer list each time it is called.
     */
    public void refreshMenu(boolean isPouchDecoyMode) {

        loadMenuItems(isPouchDecoyMode);
        menuAdapter = new MenuAdapter(DrawerActivity.this, menuItems);
        drawerList.setAdapter(menuAdapter);
    }
    
    /**
     * Clears the list and adds four entries; their ids 1 to 4 are the values that
     * onMenuItemSelected receives.
     */
    private void loadMenuItems(boolean isPouchDecoyMode) {

        menuItems.clear();
        menuItems.add(new MenuItem(1, getString(R.string.lock_videos), R.drawable.menu_lock_video));
        menuItems.add(new MenuItem(2, getString(R.string.lock_messages), R.drawable.menu_lock_apps));
        menuItems.add(new MenuItem(3, getString(R.string.clear_junk), R.drawable.menu_clean_junk));
        menuItems.add(new MenuItem(4, getString(R.string.about), R.drawable.menu_info));
    }


    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * The toggle is told about configuration changes so its drawer indicator stays in step.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      
        preferences = getSharedPreferences("kk", Context.MODE_PRIVATE);

        setContentView(R.layout.base_activity);

        // Setting the toolbar first makes getSupportActionBar below refer to it.
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

       
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
       
        leftDrawerParent = (RelativeLayout) findViewById(R.id.left_drawer_parent);
        
        drawerList = (ListView) findViewById(R.id.left_drawer);
        
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
      
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        drawerList.setOnItemClickListener(new MenuItemClickListener());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // The two string resources are the accessibility descriptions for opening and closing the
        // drawer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.cancel) {
        
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                onMenuClosed();
            }

       
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle("Menu");
                onMenuOpened();
            }
        };
        // syncState matches the toolbar indicator to the drawer's current state, and the listener
        // then routes drawer events to the toggle so the callbacks above fire.
        drawerToggle.syncState();
        drawerLayout.setDrawerListener(drawerToggle);
    }

  
    /**
     * Shows each MenuItem with its icon and title; an entry with an empty title hides both and
     * leaves a blank row.
     */
    private class MenuAdapter extends BaseAdapter {


        public LayoutInflater inflater;
        ArrayList<MenuItem> items;

        public MenuAdapter(Context context, ArrayList<MenuItem> menuItems) {

            this.items = menuItems;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return items.size();
        }

 
        public Object getItem(int position) {
            return items.get(position);
        }

     
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final MenuViewHolder holder;
            if (convertView == null) {
                holder = new MenuViewHolder();

                convertView = inflater.inflate(R.layout.base_activity_drawer_list_item, null);

                holder.icon = (ImageView) convertView.findViewById(R.id.menuImage);
                holder.title = (TextView) convertView.findViewById(R.id.slidingTitle);

                convertView.setTag(holder);
            } else {
                holder = (MenuViewHolder) convertView.getTag();
            }
            final MenuItem item = items.get(position);

            if (!TextUtils.isEmpty(item.title)) {

                holder.icon.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);

                holder.title.setText(item.title);
                holder.icon.setImageResource(item.iconRes);

            } else {
                holder.icon.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
            }


            return convertView;
        }

        private class MenuViewHolder {

            ImageView icon;
            TextView title;
        }

    }

    /**
     * One drawer entry: the id sent to onMenuItemSelected, its label and its icon resource, all
     * set by the constructor over the defaults.
     */
    private class MenuItem implements Serializable {
        private int menuId;
        private String title = "Title 1";
        private int iconRes = 0;

        public MenuItem(int menuId, String title, int iconRes) {
            super();
            this.menuId = menuId;
            this.title = title;
            this.iconRes = iconRes;
        }
    }

    class MenuItemClickListener implements AdapterView.OnItemClickListener {

       
        /**
         * The drawer starts closing first, and the subclass callback is delayed by 200 ms so the
         * close has begun before the choice is acted on.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final MenuItem item = menuItems.get(position);
            toggleDrawer();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onMenuItemSelected(item.menuId);
                }
            }, 200L);
        }
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
}
