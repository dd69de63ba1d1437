/*
 * Hosts the app's single screen: a slide-out side menu switches among a home list, history,
 * favourites, settings and an optional recommend page, while a fragment stack tracks pages opened
 * on top of the current one. onCreate runs initComponents, which sets up analytics and ads, then
 * the menu and home page, then a local broadcast receiver. That receiver reacts to player,
 * settings and ad notifications; on a failed open it offers to download the item or retry. Touches
 * pass through the menu, and back presses pop the stack, close the menu, or send the task to the
 * background. Persistent state is saved in onStop.
 */
package com.mivania.mediaclassicbase;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.mivania.residemenu.ResideMenu;
import com.mivania.residemenu.ResideMenuItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Map;

public class MediaClassicActivity extends Activity {
    /**
     * Static, so it survives this activity being recreated within the same process; onResume uses
     * it to skip the interstitial ad on the first resume only.
     */
    static boolean is_first_start = true;
    FavoriteFragment m_favoriteFragment;
    HistoryFragment m_historyFragment;
    private ResideMenuItem m_itemFavorite;
    private ResideMenuItem m_itemHistory;
    private ResideMenuItem m_itemHome;
    private ResideMenuItem m_itemRecommend;
    private ResideMenuItem m_itemSettings;
    ItemsFragment m_itemsFragment;
    RecommendFragment m_recommendFragment;
    private ResideMenu m_resideMenu;
    SettingsFragment m_settingsFragment;
    private FragmentTracker m_fragmentTracker = null;
    /**
     * The page the menu last selected; changeTopFragment compares against it to ignore
     * re-selecting the current page.
     */
    Fragment m_activeFragment = null;
    BroadcastReceiver m_receiver = null;

    /**
     * Makes frag the only page on the stack: the tracker is cleared before the push, so anything
     * opened on top of the old page is dropped. Selecting the page that is already active does
     * nothing, which keeps its stacked pages intact.
     */
    private void changeTopFragment(Fragment frag) {
        assert (frag != null);
        if (frag != this.m_activeFragment) {
            this.m_resideMenu.clearIgnoredViewList();
            this.m_fragmentTracker.clearFragments();
            this.m_fragmentTracker.addFragment(frag);
            this.m_activeFragment = frag;
        }
    }

    /**
     * Pushes a page on top of the current one; once the stack holds more than one page, menu
     * swipes on side 0 are disabled. For example, opening a detail page over the home list gives
     * count 2 and turns the swipe off.
     */
    public void addFragment(Fragment frag) {
        this.m_fragmentTracker.addFragment(frag);
        if (this.m_fragmentTracker.count() > 1)
            this.m_resideMenu.setSwipeDirectionDisable(0);
    }

    /**
     * Pops the top page and re-enables side-0 swipes when exactly the root page remains, mirroring
     * addFragment; popping from 2 to 1 turns the swipe back on.
     */
    public Fragment removeFragment() {

        Fragment frag = this.m_fragmentTracker.removeFragment();

        if (this.m_fragmentTracker.count() == 1)
            this.m_resideMenu.setSwipeDirectionEnable(0);

        return frag;
    }

    public boolean isTopFragment(Fragment frag) {
        return this.m_fragmentTracker.isTopFragment(frag);
    }

    public int fragmentStackCount() {
        return this.m_fragmentTracker.count();
    }

    public void showOrHideResideMenu() {
        if (this.m_resideMenu.isOpened())
            this.m_resideMenu.closeMenu();
        else
            m_resideMenu.openMenu(0);
    }

    /**
     * Called when settings finish updating. The recommend item is first detached from whatever
     * view holds it, because Android refuses to add a view that still has a parent; it is then
     * re-added or removed to match the enabledRecommend setting. Ads reload unless they are
     * disabled.
     */
    protected void onSettingsChanged() {

        if (this.m_itemRecommend.getParent() != null)
            ((ViewGroup) this.m_itemRecommend.getParent()).removeView(this.m_itemRecommend);

        if (Settings.getInstance().enabledRecommend)
            this.m_resideMenu.addMenuItem(this.m_itemRecommend, 0);
        else
            this.m_resideMenu.removeMenuItem(this.m_itemRecommend, 0);

        if (!Settings.getInstance().adIsDisabled())
            AdsManager.getInstance().load(this);

    }

    /**
     * Builds the side menu and its five items; every item's click handler creates its page on
     * first use, makes it the only page on the stack and closes the menu. Only side 0 holds items,
     * and swiping on side 1 is disabled at the end.
     */
    protected void setupMenu() {

        this.m_resideMenu = new ResideMenu(this);
        this.m_resideMenu.setUse3D(false);
        this.m_resideMenu.setBackground(Common.getInstance().menuBackgroundImageResources());
        this.m_resideMenu.attachToActivity(this);
        this.m_resideMenu.setShadowVisible(false);
        this.m_resideMenu.setScaleValue(0.68f);

        // create menu items;
        m_resideMenu.setMenuListener(new ResideMenu.OnMenuListener() {
            @Override
            public void openMenu() {
            }

            @Override
            public void closeMenu() {
            }
        });

        this.m_itemHome = new ResideMenuItem(this, R.drawable.home, "主页");
        this.m_itemHistory = new ResideMenuItem(this, R.drawable.history, "收听历史");
        this.m_itemFavorite = new ResideMenuItem(this, R.drawable.favorite, "收藏选集");
        this.m_itemSettings = new ResideMenuItem(this, R.drawable.settings, "设置");
        this.m_itemRecommend = new ResideMenuItem(this, R.drawable.recommend, "推荐");

        this.m_itemHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The home page is never created here; setupUIItems must have built it before any
                // click can arrive.
                assert (MediaClassicActivity.this.m_itemsFragment != null);
                MediaClassicActivity.this.changeTopFragment(MediaClassicActivity.this.m_itemsFragment);
                MediaClassicActivity.this.m_resideMenu.closeMenu();
            }
        });

        this.m_itemHistory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (MediaClassicActivity.this.m_historyFragment == null)
                    MediaClassicActivity.this.m_historyFragment = new HistoryFragment();

                MediaClassicActivity.this.changeTopFragment(MediaClassicActivity.this.m_historyFragment);
                MediaClassicActivity.this.m_resideMenu.closeMenu();
            }
        });

        this.m_itemFavorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (MediaClassicActivity.this.m_favoriteFragment == null)
                    MediaClassicActivity.this.m_favoriteFragment = new FavoriteFragment();

                MediaClassicActivity.this.changeTopFragment(MediaClassicActivity.this.m_favoriteFragment);
                MediaClassicActivity.this.m_resideMenu.closeMenu();
            }
        });

        this.m_itemSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (MediaClassicActivity.this.m_settingsFragment == null)
                    MediaClassicActivity.this.m_settingsFragment = new SettingsFragment();

                MediaClassicActivity.this.changeTopFragment(MediaClassicActivity.this.m_settingsFragment);
                MediaClassicActivity.this.m_resideMenu.closeMenu();
            }
        });

        this.m_itemRecommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MediaClassicActivity.this.m_recommendFragment == null)
                    MediaClassicActivity.this.m_recommendFragment = new RecommendFragment();

                MediaClassicActivity.this.changeTopFragment(MediaClassicActivity.this.m_recommendFragment);
                MediaClassicActivity.this.m_resideMenu.closeMenu();
            }
        });

        this.m_resideMenu.addMenuItem(this.m_itemHome, 0);
        this.m_resideMenu.addMenuItem(this.m_itemHistory, 0);
        this.m_resideMenu.addMenuItem(this.m_itemFavorite, 0);
        this.m_resideMenu.addMenuItem(this.m_itemSettings, 0);

        // Recommend is added only when enabled; onSettingsChanged keeps it in step later.
        if (Settings.getInstance().enabledRecommend)
            this.m_resideMenu.addMenuItem(this.m_itemRecommend, 0);

        this.m_resideMenu.setSwipeDirectionDisable(1);
    }

    private void addRecommendMenu() {
        this.m_resideMenu.addMenuItem(this.m_itemRecommend, 0);
    }

    /**
     * Every touch goes to the menu first; whether it reaches the activity's own views is decided
     * by the menu's dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return m_resideMenu.dispatchTouchEvent(ev);
    }

    /**
     * Starts the analytics agent with the configured key and channel; any exception is printed and
     * swallowed so analytics failure never stops activity creation.
     */
    protected void setupUMeng() {
        try {
            MobclickAgent.setDebugMode(false);
            String appkey = Common.getInstance().getUmengKey();
            MobclickAgent.UMAnalyticsConfig cfg = new MobclickAgent.UMAnalyticsConfig(this, appkey,
                    Common.getInstance().channelID(), MobclickAgent.EScenarioType.E_UM_NORMAL, true);
            MobclickAgent.startWithConfigure(cfg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Listens on the local broadcast manager for the one action returned by getNotifyTag and
     * branches on the "name" extra. Events for open start, abort, completion and state change are
     * accepted but do nothing here.
     */
    protected void registerNotifications() {
        LocalBroadcastManager local_broadcast_manager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.getInstance().getNotifyTag());

        this.m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String tag = intent.getAction();

                Common.Debug.d("MediaClassicActivity::BroadcastReceiver::Intent::getAction()::%s",
                        intent.getAction());

                // The filter already limits the action, so this guard only matters if the receiver
                // is registered elsewhere.
                if (!tag.equals(Common.getInstance().getNotifyTag()))
                    return;

                String name = intent.getStringExtra("name");
                String relativePath = intent.getStringExtra("relativePath");
                // Defaults to true, so a failure dialog appears only when a sender explicitly
                // passes status false.
                boolean status = intent.getBooleanExtra("status", true);

                Common.Debug.d("name : %s", name);
                Common.Debug.d("relativePath : %s", relativePath);

                if (name.equals("NOTI_PLAYER_OPEN_START")) {

                } else if (name.equals("NOTI_PLAYER_OPEN_DONE")
                        || name.equals("NOTI_PLAYER_PLAYING_PENDING_TIMEOUT")) {
                    if (!status) {

                        try {

                            ContentManager cm = ContentManager.getInstance();
                            DownloadManager dm = DownloadManager.getInstance();

                            // The parent path is everything before the last slash: "a/b/c" gives
                            // "a/b", whose items are looked up. A path with no slash gives idx -1
                            // and no dialog is shown.
                            int idx = relativePath.lastIndexOf("/");
                            if (idx >= 0) {
                                String parent_items_path = relativePath.substring(0, idx);
                                Map<String, Object> media_path = cm.queryMediaPath(parent_items_path);
                                ArrayList items = (ArrayList) media_path.get("items");

                                if (items != null) {
                                    // Copies the items into an array so the dialog handlers can
                                    // reach the matching item after this method returns.
                                    Map<String, Object> map_items[] = new Map[items.size()];

                                    // pos stays -1 when relativePath isn't among the parent's
                                    // items; 下载 then finds no item and play ignores -1 on 重试.
                                    int pos = -1;
                                    for (int i = 0; i < items.size(); i++) {
                                        Map<String, Object> item = (Map<String, Object>) items.get(i);
                                        map_items[i] = item;

                                        String item_relative_path = (String) item.get("relativePath");
                                        if (item_relative_path != null && relativePath.equals(item_relative_path))
                                            pos = i;
                                    }

                                    final int final_pos = pos;

                                    // Playback is stopped before asking, so nothing keeps trying
                                    // while the dialog is open.
                                    AudioPlayer.getInstance().stop();
                                    new AlertDialog.Builder(MediaClassicActivity.this)
                                            .setTitle("")
                                            .setMessage("网络不给力,您可以下载收听或重试?")
                                            .setPositiveButton("下载",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Downloads the matching item with the content
                                                            // manager's URL and credentials; with no match
                                                            // nothing is downloaded.
                                                            Map<String, Object> item = final_pos >= 0 ? map_items[final_pos] : null;
                                                            if (item != null) {
                                                                String url = cm.itemHttpUrl(item);
                                                                String usr = cm.itemHttpUserName();
                                                                String pwd = cm.itemHttpPassword();
                                                                dm.downloadItem(item, url, usr, pwd);
                                                            }
                                                        }
                                                    })
                                            .setNegativeButton("重试",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Retries by handing the item's index to the player.
                                                            AudioPlayer.getInstance().play(final_pos);
                                                        }
                                                    })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();

                                }
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                } else if (name.equals("NOTI_PLAYER_PLAYING_ABORT")
                        || name.equals("NOTI_PLAYER_PLAYING_COMPLETED")) {

                } else if (name.equals(Settings.NOTI_SETTINGS_UPDATE_DONE)) {
                    // Settings finished updating, so the menu and ads are brought in line with
                    // them.
                    MediaClassicActivity.this.onSettingsChanged();
                } else if (name.equals(AdsManager.NOTI_NEED_RELOAD_AD)) {
                    AdsManager.getInstance().loadAdInstlView(MediaClassicActivity.this);
                } else if (name.equals("NOTI_PLAYER_STATE_CHANGED")) {

                }
            }
        };

        local_broadcast_manager.registerReceiver(this.m_receiver, filter);
    }

    /**
     * Nulls the field after unregistering, so a second call does nothing.
     */
    protected void unregisterNotifications() {
        if (this.m_receiver != null) {
            LocalBroadcastManager local_broadcast_manager = LocalBroadcastManager.getInstance(this);
            local_broadcast_manager.unregisterReceiver(this.m_receiver);
            this.m_receiver = null;
        }
    }

    /**
     * Must run before setupUIItems: it creates the fragment tracker that changeTopFragment there
     * relies on.
     */
    protected void setupComponents() {
        setupUMeng();

        if (!Settings.getInstance().adIsDisabled()) {
            Handler handler = new Handler();
            // Ad loading waits 1000 ms and then runs on the UI thread; a splash ad is shown only
            // when showing ads is allowed and runCount is above zero.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MediaClassicActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            AdsManager.getInstance().load(MediaClassicActivity.this);

                            int runCount = Settings.getInstance().runCount;
                            if (Settings.getInstance().canShowAD() && runCount > 0)
                                AdsManager.getInstance().loadAndShowSplash(MediaClassicActivity.this);

                        }
                    });
                }
            }, 1000l);
        }


        this.m_fragmentTracker = new FragmentTracker(this, R.id.fragment_container);
    }

    /**
     * Colours the status bar with the pixel at (2, 2) of a thumbnail of the menu background, so
     * the bar matches the menu image. The status and navigation bar colours are set only on
     * Lollipop and later, where those window calls exist.
     */
    protected void setupUIItems() {

        Bitmap menu_background_thumbnail = com.mivania.smedia.Common.Image.createImageThumbnailFromResources(Common.getInstance()
                .menuBackgroundImageResources());

        int pixel_color = menu_background_thumbnail.getPixel(2, 2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(pixel_color);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.blackOverlay));
        }

        setupMenu();

        // The home page is built with the root content items and the app name, then made the only
        // page on the stack.
        this.m_itemsFragment = new ItemsFragment();
        this.m_itemsFragment.m_isTopFragment = true;
        this.m_itemsFragment.m_title = Common.getInstance().appName();
        this.m_itemsFragment.m_items = ContentManager.getInstance().getRootItems();

        changeTopFragment(this.m_itemsFragment);
    }

    /**
     * Order matters: components first (tracker), then UI (menu and home page), then the receiver,
     * whose handlers use the menu items.
     */
    protected void initComponents() {
        setupComponents();
        setupUIItems();
        registerNotifications();
    }

    protected void uninitComponents() {
        unregisterNotifications();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means no saved instance state is restored, so every creation starts from
        // the home page.
        super.onCreate(null);
        setContentView(R.layout.activity_media_classic);

        GlobalTask.getInstance();

        initComponents();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            MobclickAgent.onResume(this);

            // The first resume in the process shows no interstitial; later resumes show it when
            // ads may be shown.
            if (is_first_start) {
                is_first_start = false;
            } else {
                if (Settings.getInstance().canShowAD())
                    AdsManager.getInstance().showAdInstlView(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            MobclickAgent.onPause(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ad state and every manager's data are saved before stopping, so data persists even if the
     * process is killed afterwards.
     */
    @Override
    public void onStop() {

        if (!Settings.getInstance().adIsDisabled())
            AdsManager.getInstance().save();

        MediaClassicBase.getInstance().save();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        uninitComponents();
        super.onDestroy();
    }

    /**
     * While an interstitial or video ad is showing, every key event is consumed: presses report
     * handled, releases report not handled, and none reach the activity.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handle_back = false;

        if (AdsManager.getInstance().adInstlIsShowing() || AdsManager.getInstance().adVideoIsShowing())
            handle_back = true;

        if (handle_back)
            return event.getAction() == KeyEvent.ACTION_DOWN;

        return super.dispatchKeyEvent(event);
    }

    /**
     * While an ad is showing, back presses are swallowed; other keys fall through to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handle_back = false;
        if (AdsManager.getInstance().adInstlIsShowing() || AdsManager.getInstance().adVideoIsShowing())
            handle_back = true;

        if (handle_back)
            return keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(keyCode, event);

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back first pops a stacked page, then closes an open menu, and only then moves the task to
     * the background rather than finishing the activity.
     */
    @Override
    public void onBackPressed() {
        if (this.m_fragmentTracker.count() > 1)
            removeFragment();
        else if (this.m_resideMenu.isOpened())
            this.showOrHideResideMenu();
        else
            moveTaskToBack(true);
    }

    @Override
    public void onLowMemory() {
        ContentManager.getInstance().onLowMemory();
    }
}
