/*
 * Hosts two swipeable tabs, a backup list and an install list, inside the drawer layout provided
 * by DrawerActivity, plus an ad banner and an options menu with a search field. The
 * backupTabSelected flag, kept current by the page listener, decides which fragment receives
 * search text, focus loss and the system-apps toggle. Opening the drawer clears menuVisible and
 * rebuilds the menu with every item hidden; closing it restores them. Because
 * invalidateOptionsMenu makes onCreateOptionsMenu run again, the search view and the cached menu
 * items are recreated on every rebuild.
 */
package kk.inno.apkbackup.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import kk.androidutils.StoreUtils;
import kk.inno.apkbackup.utils.AdHelper;
import kk.inno.app_extractor.R;

public class MainActivity extends DrawerActivity {

    protected TabLayout tabLayout;
    /**
     * Toggled only by the show-system-apps action.
     */
    public boolean showSystemApps;
    public boolean searchByFileName;
    private MenuItem showSystemAppsItem;
    private BackupFragment backupFragment;
    private ApkListFragment installFragment;
    private MenuItem searchItem;
    private ViewPager viewPager;
    private AdView adView;
    private boolean menuVisible = true;
    /**
     * True while page 0 is shown; it starts true because the pager opens on its first page.
     */
    public boolean backupTabSelected = true;

    /**
     * Applies one visibility to every item of the menu, including the search item added in code.
     */
    private void setMenuItemsVisible(Menu menu, boolean isVisible) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setVisible(isVisible);
        }
    }

    /**
     * Puts the items back and resets the title, which replaces the tab title set by the page
     * listener until the next page change.
     */
    @Override
    public void onMenuClosed() {
        menuVisible = true;
        invalidateOptionsMenu();
        getSupportActionBar().setTitle(getString(R.string.app_name));
    }

    @Override
    public void onMenuItemSelected(int menuId) {
        // Any other menuId does nothing.
        switch (menuId) {
            // Ids 1 to 3 pass a package name to StoreUtils.openOtherApp; 4 opens InfoActivity.
            case 1:
                StoreUtils.openOtherApp(this, "com.inno.filemanager");
                break;
            case 2:
                StoreUtils.openOtherApp(this, "inno.messagelocker");
                break;
            case 3:
                StoreUtils.openOtherApp(this, "inno.cheetah_cleaner");
                break;
            case 4:
                Intent intent = new Intent(MainActivity.this, InfoActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onMenuOpened() {
        menuVisible = false;
        invalidateOptionsMenu();
    }

    /**
     * Asks the install tab's fragment to load its list again.
     */
    public void refreshInstallList() {
        installFragment.startLoading();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout rl = (RelativeLayout) View.inflate(this, R.layout.main_activity, null);
        // addContent comes from DrawerActivity and places this layout in its content area.
        addContent(rl);
        tabLayout = (TabLayout) rl.findViewById(R.id.tabs);
        viewPager = (ViewPager) rl.findViewById(R.id.viewpager);
        adView = (AdView) rl.findViewById(R.id.adView);
        AdHelper.setupAdView(adView);

        backupFragment = new BackupFragment();
        installFragment = new ApkListFragment();

        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // The order of the addFragment calls fixes the page index: backup is page 0, which the
        // page listener and backupTabSelected rely on.
        adapter.addFragment(backupFragment, "BACK UP");
        adapter.addFragment(installFragment, "INSTALL");
        viewPager.setAdapter(adapter);
        // Tabs take their labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        refreshMenu(true);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {
                // Only the backup tab shows the system-apps toggle; it uses the menu item captured
                // by onCreateOptionsMenu.
                if (page == 0) {
                    backupTabSelected = true;
                    showSystemAppsItem.setVisible(true);
                    getSupportActionBar().setTitle(R.string.app_backup);
                } else {
                    backupTabSelected = false;
                    showSystemAppsItem.setVisible(false);
                    getSupportActionBar().setTitle(R.string.app_install);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);

        // A fresh SearchView is built on every menu rebuild, so its listeners are attached here
        // each time.
        final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint("");

        // Added with id 0 and order 1; it always shows as an action and collapses to its icon when
        // not in use.
        searchItem = menu.add(Menu.NONE, 0, 1, getString(R.string.search));
        searchItem = MenuItemCompat.setActionView(searchItem, searchView);
        searchItem.setIcon(R.drawable.search);
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus ends the search in the current tab: the fragment's filter flag is
                // cleared and it is passed an empty query.
                if (!hasFocus) {
                    if (backupTabSelected) {
                        backupFragment.isFiltering = false;
                        backupFragment.filterApps("");
                    } else {
                        installFragment.searching = false;
                        installFragment.onSearchTextChanged("");
                    }
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard and shows the indeterminate progress
                // indicator for 1000 ms, since filtering already happened as the text changed.
                // Returning false leaves the SearchView's default handling in place.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                setSupportProgressBarIndeterminateVisibility(true);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        setSupportProgressBarIndeterminateVisibility(false);
                    }
                }, 1000);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke goes straight to the visible tab's fragment; text typed on one
                // tab is not sent to the other.
                if (backupTabSelected) {
                    backupFragment.filterApps(newText);
                } else {
                    installFragment.onSearchTextChanged(newText);
                }
                return false;
            }
        });

        // Re-captured on each rebuild, since the old menu item is discarded.
        showSystemAppsItem = menu.findItem(R.id.action_show_systemapp);

        // Runs last so the search item added above is hidden too while the drawer is open.
        setMenuItemsVisible(menu, menuVisible);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        } else {
            // Reached only when the drawer toggle did not consume the item; every case then still
            // passes the item to the superclass.
            switch (item.getItemId()) {
                case R.id.action_rate_us:
                    StoreUtils.rateToStore(this);
                    // Stores true under the key "status" in the inherited preferences once the
                    // rating screen is opened; commit writes synchronously.
                    preferences.edit().putBoolean("status", true).commit();
                    break;
                case R.id.action_share_us:
                    StoreUtils.shareThisAppLink(this, getString(R.string.share_app_msg));
                    break;
                case R.id.action_like_us:
                    StoreUtils.facebookLikeUs(this, "https://facebook.example/sampledev");
                    break;
                case R.id.action_show_systemapp:
                    // Starting from false, the first tap sets true and retitles the item to hide;
                    // a second tap flips it back. The backup fragment then scrolls to the section
                    // matching the new value.
                    showSystemApps = !showSystemApps;
                    if (showSystemApps) {
                        showSystemAppsItem.setTitle(R.string.hide_system_app);
                    } else {
                        showSystemAppsItem.setTitle(R.string.show_system_app);
                    }
                    backupFragment.scrollToSection(showSystemApps);
                    break;
                default:
                    break;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Parallel lists: index i of titles labels index i of fragments, and they stay aligned
         * because addFragment appends to both.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        /**
         * FragmentPagerAdapter calls this only when its FragmentManager has no fragment for the
         * position yet.
         */
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

}
