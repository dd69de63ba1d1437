/*
 * Shows a grid of content entries, each a Map with a name, style, order, cover URL and optional
 * nested "items" list, and opens an entry when it is tapped. The inner adapter copies m_items into
 * sorted ItemData records in reloadData and renders them in getView with cover bitmaps from
 * ContentManager. A tap either pushes a nested fragment of this same kind for the "items" style or
 * an AlbumFragment for the "album" style. The creator sets m_isTopFragment, m_title and m_items
 * before the view exists; onViewCreated then binds the adapter, builds the navigation bar, refresh
 * control and banner, and registers a local broadcast receiver that onDestroyView removes. The
 * receiver reloads the root entries after a content load or update (top fragment only) and patches
 * a visible cell's cover when its image finishes loading.
 */
package com.mivania.mediaclassicbase;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivania.adlayer.ADLBanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class ItemsFragment extends Fragment {
    /**
     * When true, the fragment shows the menu icon, allows pull-to-refresh and replaces m_items
     * with the root entries on load and update notifications; nested fragments created by
     * positionOnClick set it false and show a return icon instead.
     */
    public boolean m_isTopFragment = false;
    public String m_title = "";
    /**
     * Raw entry maps, which must be assigned before the view exists because setupDataItems reads
     * them in onViewCreated; null leaves the grid empty.
     */
    public Map[] m_items = null;

    /**
     * Bounds of the navigation button captured on touch down, used on touch up to decide whether
     * the release still lies over the button.
     */
    private Rect m_clickedRecord = null;

    private BroadcastReceiver m_receiver = null;
    private SwipeRefreshLayout m_swipeRefreshLayout = null;
    private ADLBanner m_banner = null;

    public class ItemsAdapter extends BaseAdapter {
        Context m_context;
        LayoutInflater m_inflater;
        /**
         * Sorted records built from m_items; positions in this list are the ones stored as view
         * tags and passed to positionOnClick.
         */
        ArrayList<ItemData> m_dataSet;

        public ItemsAdapter(Context context) {
            m_context = context;
            m_inflater = (LayoutInflater.from(context));

            m_dataSet = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return m_dataSet.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(view == null) {
                view = m_inflater.inflate(R.layout.items_gridview_item, null);
            }
            // The position is stored on the possibly recycled cell so updateCoverImage can map a
            // visible child back to its record later.
            view.setTag(i);

            ImageView itemCover = view.findViewById(R.id.itemCover);
            TextView itemNameWhenNoCover = view.findViewById(R.id.itemNameWhenNoCover);

            TextView itemNameTextView = view.findViewById(R.id.itemNameTextView);
            TextView itemDetailTextView = view.findViewById(R.id.itemDetailTextView);

            ItemData item_data = m_dataSet.get(i);
            itemNameTextView.setText(item_data.m_name);

            // Only the "items" and "album" styles get a detail line, a count of the entry's nested
            // "items" list; any other style, or a missing list, leaves it blank.
            String detail = "";
            if(item_data.m_style.equals("items")) {
                ArrayList items = (ArrayList)item_data.m_item_data.get("items");
                if(items != null) {
                    detail = String.format("专辑数 : %d", items.size());
                }
            } else if(item_data.m_style.equals("album")) {
                ArrayList items = (ArrayList)item_data.m_item_data.get("items");
                if(items != null) {
                    detail = String.format("专辑数 : %d", items.size());
                }
            }
            itemDetailTextView.setText(detail);

            // cover
            Bitmap coverImage = null;
            if(item_data.m_coverImageUrl != null && item_data.m_coverImageUrl.length() > 0) {
                coverImage = ContentManager.getInstance().queryImageFromUrl(item_data.m_coverImageUrl);
            }
            // With no bitmap available, the Common.OS.isYunOS() branch hides the image and shows
            // the name in the placeholder text while blanking the caption; the other branch keeps
            // the caption and draws the shared no-cover image. When NOTI_CONTENT_LOADIMAGE_DONE
            // later arrives for this URL, updateCoverImage swaps the real cover in.
            if(coverImage == null) {
                if(Common.OS.isYunOS()) {
                    itemNameWhenNoCover.setText(item_data.m_name);
                    itemNameTextView.setText("");
                    itemNameWhenNoCover.setVisibility(View.VISIBLE);
                    itemCover.setVisibility(View.GONE);
                } else {
                    itemNameWhenNoCover.setText(item_data.m_name);
                    itemNameWhenNoCover.setVisibility(View.GONE);
                    itemCover.setImageBitmap(Common.getInstance().imageNoCover());
                }
            } else {
                // Both views are reset here because a recycled cell may still carry the
                // placeholder state from an earlier position.
                itemNameWhenNoCover.setVisibility(View.GONE);
                itemCover.setVisibility(View.VISIBLE);
                itemCover.setImageBitmap(coverImage);
            }

            return view;
        }

        /**
         * Rebuilds the record list from m_items; callers follow it with notifyDataSetChanged so
         * the grid redraws.
         */
        public void reloadData() {
            m_dataSet.clear();

            if(m_items != null) {
                for(Map item : m_items) {
                    ItemData data = new ItemData();
                    data.m_item_data = item;

                    // Entries without an "order" value get -1, so they sort ahead of every entry
                    // with order 0 or more.
                    Number num = (Number)item.get("order");
                    if(num == null) {
                        data.m_order = -1;
                    } else {
                        data.m_order = num.intValue();
                    }
                    data.m_name = (String)data.m_item_data.get("name");
                    data.m_style = (String)data.m_item_data.get("style");
                    data.m_coverImageUrl = (String)data.m_item_data.get("cover");
                    m_dataSet.add(data);
                }

                // order
                Collections.sort(m_dataSet, new Comparator<ItemData>() {
                    @Override
                    public int compare(ItemData l, ItemData r) {
                        return (l.m_order < r.m_order) ? -1 : (l.m_order == r.m_order) ? 0 : 1;
                    }
                });
            }
        }

        /**
         * Called when an image finishes loading; only the cells currently attached to the grid are
         * checked, and other rows pick up the bitmap when getView next binds them.
         */
        public void updateCoverImage(String url) {
            GridView itemsGridView = ItemsFragment.this.getView().findViewById(R.id.itemsGridView);

            for(int i = 0; i < itemsGridView.getChildCount(); ++i) {
                View v = itemsGridView.getChildAt(i);

                // Children without a position tag are skipped.
                Object obj = v.getTag();
                if(obj == null) {
                    continue;
                }

                int tag = (int)obj;
                // The tag may be stale after a reload shrank the list, hence the bounds check
                // before indexing.
                if(tag < m_dataSet.size()) {
                    String cover_image_url = m_dataSet.get(tag).m_coverImageUrl;
                    if(cover_image_url != null && url.equals(cover_image_url)) { // matched
                        ImageView itemCover = v.findViewById(R.id.itemCover);
                        TextView itemNameWhenNoCover = v.findViewById(R.id.itemNameWhenNoCover);
                        if(itemCover != null) {
                            Bitmap coverImage = ContentManager.getInstance().queryImageFromUrl(url);
                            if(coverImage != null) {
                                itemCover.setImageBitmap(coverImage);

                                itemCover.setVisibility(View.VISIBLE);
                                // The placeholder name shown on YunOS when no cover existed is
                                // hidden, the image made visible again and the caption given back
                                // its name, undoing the branch taken in getView.
                                itemNameWhenNoCover.setVisibility(View.GONE);
                                ((TextView) v.findViewById(R.id.itemNameTextView)).setText(m_dataSet.get(tag).m_name);

                                return;
                            }
                        }
                        // Stops at the first visible cell whose record uses this URL, whether or
                        // not a bitmap was available; other visible cells sharing the same URL are
                        // left as they are.
                        return;
                    }
                }
            }
        }

        /**
         * pos comes from the grid click listener and indexes m_dataSet in its sorted order.
         */
        public void positionOnClick(int pos) {
            if(pos < m_dataSet.size()) {
                MediaClassicActivity activity = ((MediaClassicActivity)getActivity());
                if(activity != null) {
                    ItemData item_data = m_dataSet.get(pos);
                    if(item_data.m_style.equals("items")) {
                        ArrayList items = (ArrayList)item_data.m_item_data.get("items");
                        if(items != null) {
                            // The nested list is copied into an array because
                            // ItemsFragment.m_items is a Map[]; each element is cast to Map.
                            Map[] map_items = new Map[items.size()];
                            for(int i = 0; i < items.size(); ++i) {
                                map_items[i] = (Map)items.get(i);
                            }

                            // The child fragment is non-top, so it shows a return button, has
                            // refresh disabled and ignores load and update notifications.
                            ItemsFragment itemsFragment = new ItemsFragment();
                            itemsFragment.m_isTopFragment = false;
                            itemsFragment.m_title = item_data.m_name;
                            itemsFragment.m_items = map_items;

                            activity.addFragment(itemsFragment);
                        }
                    } else if(item_data.m_style.equals("album")) {
                        // The album entry's whole map is handed to AlbumFragment.
                        AlbumFragment album_frag = new AlbumFragment();
                        album_frag.m_album = item_data.m_item_data;

                        activity.addFragment(album_frag);
                    }
                }
            }
        }
    };

    public ItemsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.items_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: the adapter must be installed before registerNotifications, since the
        // receiver looks it up through the grid and casts it to ItemsAdapter.
        setupDataItems();
        setupUIItems();
        registerNotifications();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Removing the receiver before the view goes away keeps onReceive from calling getView
        // once it returns null.
        unregisterNotifications();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The banner is built once per fragment instance and kept in m_banner, so a recreated view
     * reuses it.
     */
    private void setupADView() {
        if(Settings.getInstance().canShowAD()) {
            RelativeLayout bannerView = getView().findViewById(R.id.bannerView);
            if(bannerView != null) {
                if(m_banner == null) {
                    m_banner = AdsManager.getInstance().buildBanner(getActivity());
                }

                if(m_banner != null) {
                    View adView = m_banner.adView();
                    if(adView != null) {
                        // A View may have only one parent and addView throws if it already has
                        // one, so the ad view is detached from any earlier container first.
                        if(adView.getParent() != null) {
                            ((ViewGroup)adView.getParent()).removeView(adView);
                        }

                        bannerView.addView(adView);
                    }
                }
            }
        }
    }

    private void setupUIItems() {
        RelativeLayout navigationBar = getView().findViewById(R.id.navigationBar);
        RelativeLayout leftButtonWrap = getView().findViewById(R.id.leftButtonWrap);

        ImageView leftButton = getView().findViewById(R.id.leftButton);
        // Top-level fragments show the menu icon and nested ones the return icon; the touch
        // handler below picks the matching action.
        if(!m_isTopFragment) {
            leftButton.setImageResource(R.drawable.menu_return);
        } else {
            leftButton.setImageResource(R.drawable.menu);
        }

        {
            navigationBar.setBackgroundResource(Common.getInstance().uiToolbarColorResource());
            leftButtonWrap.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ImageView imv = (ImageView)v.findViewById(R.id.leftButton);
                    // Pressing dims the icon to half alpha and records the button's bounds in its
                    // parent's coordinates.
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        imv.setImageAlpha(127);
                        m_clickedRecord = new Rect(v.getLeft(),
                                                   v.getTop(),
                                                   v.getRight(),
                                                   v.getBottom());
                    } else if(event.getAction() == MotionEvent.ACTION_UP) {
                        imv.setImageAlpha(255);
                        // Event coordinates are local to the button, so adding its left and top
                        // shifts them into the same parent coordinates as the recorded bounds.
                        // Example: a button at left 10, top 20 released at (5, 5) tests (15, 25),
                        // which lies inside; dragging off before release cancels the action.
                        if(m_clickedRecord.contains(v.getLeft() + (int)(event.getX()),
                                                    v.getTop() + (int)(event.getY()))
                        ) {
                            MediaClassicActivity activity = ((MediaClassicActivity)getActivity());
                            if(m_isTopFragment) {
                                if(activity != null) {
                                    activity.showOrHideResideMenu();
                                }
                            } else {
                                if(activity != null) {
                                    activity.removeFragment();
                                }
                            }
                        }
                    }
                    // Returning true consumes every event, which is what keeps ACTION_UP arriving
                    // after ACTION_DOWN.
                    return true;
                }
            });
        }

        TextView titleTextView = getView().findViewById(R.id.titleTextView);
        titleTextView.setText(m_title);

        {
            m_swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.itemsSwiperefresh);
            m_swipeRefreshLayout.setColorSchemeResources(R.color.gray, R.color.lightgrey);
            // A pull only asks ContentManager to refresh; the spinner is stopped when
            // NOTI_CONTENT_UPDATE_DONE arrives.
            m_swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Common.Debug.d("onRefresh");

                    ContentManager.getInstance().asyncRefresh();
                }
            });

            // Only the top fragment can start a refresh.
            if(!m_isTopFragment) {
                m_swipeRefreshLayout.setEnabled(false);
            }
        }

        setupADView();
    }
    protected void registerNotifications() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.getInstance().getNotifyTag());

        m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any exception thrown while handling, such as from a missing "name" extra, is
                // caught and printed, so one bad broadcast is dropped.
                try {
                    String action = intent.getAction();
                    Common.Debug.d("ItemsFragment::BroadcastReceiver::Intent::getAction()::%s", intent.getAction());
                    if (action.equals(Common.getInstance().getNotifyTag())) {
                        String name = intent.getStringExtra("name");
                        Common.Debug.d("name : %s", name);

                        // content
                        if (name.equals("NOTI_CONTENT_LOAD_DONE")) {
                            // A successful initial load replaces m_items with the root entries and
                            // rebuilds the grid; a false or missing status leaves the current
                            // entries shown.
                            if (m_isTopFragment) {
                                boolean is_ok = intent.getBooleanExtra("status", false);
                                if (is_ok) {
                                    m_items = ContentManager.getInstance().getRootItems();
                                    GridView itemsGridView = (GridView)getView().findViewById(R.id.itemsGridView);
                                    ItemsAdapter adapter = (ItemsAdapter)itemsGridView.getAdapter();
                                    if (adapter != null) {
                                        adapter.reloadData();
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        } else if (name.equals("NOTI_CONTENT_UPDATE_DONE")) {
                            if (m_isTopFragment) {
                                // The spinner is stopped whatever the status, so a failed refresh
                                // still ends the pull gesture.
                                if (m_swipeRefreshLayout.isRefreshing()) {
                                    m_swipeRefreshLayout.setRefreshing(false);
                                }

                                boolean is_ok = intent.getBooleanExtra("status", false);
                                if (is_ok) {
                                    m_items = ContentManager.getInstance().getRootItems();
                                    GridView itemsGridView = getView().findViewById(R.id.itemsGridView);
                                    ItemsAdapter adapter = (ItemsAdapter)itemsGridView.getAdapter();
                                    if (adapter != null) {
                                        adapter.reloadData();
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        } else if (name.equals("NOTI_CONTENT_LOADIMAGE_DONE")) {
                            // notify UI if image loaded
                            String url = intent.getStringExtra("url");
                            // Image notifications are handled by every fragment, top or nested,
                            // since any of them may show the loaded cover.
                            if (url != null && url.length() > 0) {
                                GridView itemsGridView = getView().findViewById(R.id.itemsGridView);
                                ItemsAdapter adapter = (ItemsAdapter)itemsGridView.getAdapter();
                                if (adapter != null) {
                                    adapter.updateCoverImage(url);
                                }
                            }
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The receiver is registered with LocalBroadcastManager, so only broadcasts sent within
        // this app's process arrive.
        lbm.registerReceiver(m_receiver, filter);
    }
    protected void unregisterNotifications() {
        if(m_receiver != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
            lbm.unregisterReceiver(m_receiver);
            // Clearing the field makes a second call a no-op.
            m_receiver = null;
        }
    }

    private void setupDataItems() {
        ItemsAdapter adapter = new ItemsAdapter(getActivity());
        GridView itemsGridView = getView().findViewById(R.id.itemsGridView);
        itemsGridView.setAdapter(adapter);

        // The listener captures the local adapter, which stays the grid's adapter for the life of
        // the view.
        itemsGridView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                adapter.positionOnClick(position);
            }
        });

        adapter.reloadData();
        adapter.notifyDataSetChanged();
    }

    /**
     * Parsed view of one entry map; m_item_data keeps the map itself so nested lists and album
     * data can be read on click.
     */
    private class ItemData {
        public Map      m_item_data = null;

        public String   m_name = "";
        public String   m_style = "";
        public int      m_order = 0;
        public String   m_coverImageUrl = null;
    }
}
