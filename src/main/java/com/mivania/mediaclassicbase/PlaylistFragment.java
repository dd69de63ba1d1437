/*
 * Shows one album's items as a list and keeps each row's play icon and download icon in step with
 * the shared audio player and download manager. A caller sets m_title and m_items before the view
 * is created; onViewCreated then loads the shared icons, builds the navigation bar and adapter,
 * starts a refresh timer and resumes playback at the album's saved index. A daemon Timer posts a
 * message every 500 ms to a Handler made on the thread that runs onViewCreated, which refreshes
 * the visible rows through the adapter's onTickCount. m_isStopped suppresses those refreshes
 * between onStop and onStart, and onDestroyView cancels the timer.
 */
package com.mivania.mediaclassicbase;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.mivania.adlayer.ADLBanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PlaylistFragment extends Fragment {

    /**
     * Shared by every instance of this fragment and read by the adapter when it sets row icons;
     * loadStaticResources decodes each one at most once, while its field is still null.
     */
    private static Bitmap m_transparentImage = null;
    private static Bitmap m_playImage = null;
    private static Bitmap m_pauseImage = null;
    private static Bitmap m_loadingImage = null;
    private static Bitmap m_state_download = null;
    private static Bitmap m_state_pending = null;
    private static Bitmap m_state_error = null;

    public String m_title = "";
    /**
     * Must be non-null before the view is created, because setupUIItems iterates it and
     * onViewCreated reads its length; the row click and the clear dialog both index into this
     * array directly.
     */
    public Map[] m_items = null;

    /**
     * Bounds of whichever navigation button was last pressed, recorded on ACTION_DOWN and checked
     * on ACTION_UP so that a release outside the button does nothing.
     */
    private Rect m_clickedRecord = null;
    private Timer m_checkTimer = null;
    private PlaylistListViewAdapter m_adapter = null;
    private BroadcastReceiver m_receiver = null;
    /**
     * True between onStop and onStart; while it is set, each timer tick skips the row refresh.
     */
    private boolean m_isStopped = false;
    /**
     * Built once per fragment and reused when the view is recreated, so setupADView detaches its
     * ad view from any previous parent before adding it again.
     */
    private ADLBanner m_banner = null;

    public PlaylistFragment() {
        // Required empty public constructor
    }

    /**
     * Each bitmap is decoded from the resources of the Common context only while its field is
     * null, so every call after the first does nothing but these checks.
     */
    private static void loadStaticResources()
    {
        if (m_transparentImage == null) {
            m_transparentImage = BitmapFactory.decodeResource(Common.getInstance().getContext().getResources(), android.R.color.transparent);
        }

        if (m_playImage == null) {
            m_playImage = BitmapFactory.decodeResource(Common.getInstance().getContext().getResources(), R.drawable.playlist_play_state_play);
        }

        if (m_pauseImage == null) {
            m_pauseImage = BitmapFactory.decodeResource(Common.getInstance().getContext().getResources(), R.drawable.playlist_play_state_pause);
        }

        if (m_loadingImage == null) {
            m_loadingImage = BitmapFactory.decodeResource(Common.getInstance().getContext().getResources(), R.drawable.playlist_play_state_loading);
        }

        if (m_state_download == null) {
            m_state_download = BitmapFactory.decodeResource(Common.getInstance().getContext().getResources(), R.drawable.playlist_download_state_download);
        }

        if (m_state_pending == null) {
            m_state_pending = BitmapFactory.decodeResource(Common.getInstance().getContext().getResources(), R.drawable.playlist_download_state_pending);
        }

        if (m_state_error == null) {
            m_state_error = BitmapFactory.decodeResource(Common.getInstance().getContext().getResources(), R.drawable.playlist_download_state_error);
        }
    }

    /**
     * A TimerTask runs on the Timer's own thread, where views must not be touched, so each tick
     * only posts message 1 to this Handler, which then calls the adapter on the Handler's thread.
     */
    private void setupTimer()
    {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 1: {
                        if (m_adapter != null) {
                            m_adapter.onTickCount();
                        }
                    }
                    break;

                    default:
                        break;
                }

                super.handleMessage(msg);
            }
        };

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // A new Message is built on each tick, because a message cannot be sent again
                // while it is still queued.
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };

        m_checkTimer = new Timer(true);
        // The first tick comes one second after setup and later ticks follow every 500 ms.
        // Timer.schedule uses fixed delay, so a slow tick pushes all later ones back. The
        // Timer(true) thread is a daemon and does not keep the process alive.
        m_checkTimer.schedule(task, 1000, 500);
    }

    /**
     * Nulls the field after cancelling, so calling this a second time does nothing.
     */
    private void cancelTimer()
    {
        if (m_checkTimer != null) {
            m_checkTimer.cancel();
            m_checkTimer = null;
        }
    }

    /**
     * Asks for confirmation first; the positive button cancels each item's download task and then
     * deletes its local file if ContentManager reports the item as downloaded. An exception while
     * deleting one file is printed and the loop moves on to the next item.
     */
    private void clear() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("")
                .setMessage("是否清空当前专辑已下载媒体?")
                .setPositiveButton("清空", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Iterates m_items, not the adapter's copy; both hold the same items in
                        // the same order.
                        for (Map item : m_items) {
                            DownloadManager.getInstance().cancelTask(item);
                            if (ContentManager.getInstance().itemIsDownloaded(item)) {
                                String itemLocalPath = ContentManager.getInstance().itemLocalPath(item);
                                try {
                                    File f = new File(itemLocalPath);
                                    f.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Redraws the rows so that getView reads the new download status of each
                        // item.
                        if (m_adapter != null) {
                            m_adapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);

        builder.show();
    }

    /**
     * Runs only when Settings allows ads. The banner is built lazily and kept, so after the view
     * is recreated its ad view may still belong to the old container; it is removed from there
     * first, because adding a view that already has a parent throws IllegalStateException.
     */
    private void setupADView() {

        if (Settings.getInstance().canShowAD()) {
            RelativeLayout bannerView = (RelativeLayout) getView().findViewById(R.id.bannerView);

            if (bannerView != null) {
                if (m_banner == null) {
                    m_banner = AdsManager.getInstance().buildBanner(getActivity());
                }

                if (m_banner != null) {
                    View adView = m_banner.adView();
                    if (adView != null) {
                        if (adView.getParent() != null) {
                            ((ViewGroup) adView.getParent()).removeView(adView);
                        }
                        bannerView.addView(adView);
                    }
                }
            }
        }
    }

    /**
     * Needs getView() to be non-null, so it can only run after onCreateView, and it casts the host
     * activity to MediaClassicActivity.
     */
    private void setupUIItems() {

        final MediaClassicActivity activity = (MediaClassicActivity) getActivity();

        RelativeLayout navigationBar = (RelativeLayout)getView().findViewById(R.id.navigationBar);
        RelativeLayout leftButtonWrap = (RelativeLayout)getView().findViewById(R.id.leftButtonWrap);
        final ImageView leftButton = (ImageView)getView().findViewById(R.id.leftButton);
        RelativeLayout rightButtonWrap = (RelativeLayout)getView().findViewById(R.id.rightButtonWrap);
        final ImageView rightButton = (ImageView)getView().findViewById(R.id.rightButton);

        leftButton.setImageResource(R.drawable.menu_return);
        navigationBar.setBackgroundResource(Common.getInstance().uiToolbarColorResource());
        // Dims the icon to half alpha while it is pressed. On release it adds the view's left and
        // top to the touch x and y to get parent coordinates and tests them against the bounds
        // saved on press. For a button at left 0, right 100, a release at x 120 gives 120, which
        // lies outside, so nothing happens. Returning true on ACTION_DOWN is what makes the later
        // ACTION_UP arrive here.
        leftButtonWrap.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                ImageView imv = (ImageView) v.findViewById(R.id.leftButton);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imv.setImageAlpha(127);
                    m_clickedRecord = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    imv.setImageAlpha(255);
                    if (m_clickedRecord.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        if (activity != null) {
                            // Going back is suppressed while an interstitial ad is on screen.
                            if (!AdsManager.getInstance().adInstlIsShowing()) {
                                activity.removeFragment();
                            }
                        }
                    }
                }

                return true;
            }
        });

        rightButton.setImageResource(R.drawable.clear);
        // Same press and release handling as the left button, but a confirmed release opens the
        // clear dialog.
        rightButtonWrap.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                ImageView imv = (ImageView) v.findViewById(R.id.rightButton);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imv.setImageAlpha(127);
                    m_clickedRecord = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    imv.setImageAlpha(255);
                    if (m_clickedRecord.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        if (!AdsManager.getInstance().adInstlIsShowing()) {
                            clear();
                        }
                    }
                }

                return true;
            }
        });

        // A null title is replaced with an empty string before it is shown.
        if (m_title == null) {
            m_title = "";
        }
        TextView titleTextView = (TextView)getView().findViewById(R.id.titleTextView);
        titleTextView.setText(m_title);

        // Copied into a list for ArrayAdapter; adapter positions stay equal to m_items indices,
        // which the row click relies on when it plays by position within m_items.
        ArrayList<Map> items = new ArrayList<>();
        for (Map item : m_items) {
            items.add(item);
        }

        ListView PlaylistView = (ListView)getView().findViewById(R.id.PlaylistView);
        // The list view is passed in so that the timer refresh can walk the rows currently
        // attached to it.
        m_adapter = new PlaylistListViewAdapter(getActivity(), items, PlaylistView);
        PlaylistView.setAdapter(m_adapter);

        setupADView();
    }

    /**
     * Empty hook called from onViewCreated; a subclass can override it and pair it with
     * unregisterNotifications.
     */
    protected void registerNotifications()
    {
    }

    /**
     * Empty hook called from onDestroyView, before the timer is cancelled.
     */
    protected void unregisterNotifications()
    {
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
        View view = inflater.inflate(R.layout.playlist_fragment, container, false);
        return view;
    }

    /**
     * Icons are loaded before setupUIItems attaches the adapter whose rows draw them, and
     * m_adapter exists before the first tick arrives one second after setupTimer.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        loadStaticResources();

        setupUIItems();

        setupTimer();

        registerNotifications();

        // An empty m_items has no album, so the empty list is shown; a null one has already failed
        // in setupUIItems.
        Map album = m_items.length > 0 ? ContentManager.getInstance().getItemParentAlbum(m_items[0]) : null;
        if (album != null) {
            // Falls back to row 0 unless the saved history index is below the item count; for
            // example, a saved index of 7 with 5 items plays row 0.
            int index = 0;
            PlayHistoryManager.AlbumHistoryRecord ahr = PlayHistoryManager.getInstance().queryAlbumHistoryRecord(album);
            if (ahr != null) {
                if (ahr.index < m_items.length) {
                    index = ahr.index;
                }
            }

            // The playlist must be set before play, because play takes an index into it.
            AudioPlayer.getInstance().setPlaylist(m_items);
            AudioPlayer.getInstance().play(index);

            ListView PlaylistView = (ListView)getView().findViewById(R.id.PlaylistView);
            // Scrolls the list so that the row being played is visible.
            PlaylistView.setSelection(index);

            if (Settings.getInstance().canShowAD()) {
                AdsManager.getInstance().showAdInstlView(getActivity());
            }
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        // Lets timer ticks refresh rows again after onStop.
        m_isStopped = false;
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
        // Timer ticks keep arriving while stopped, but each one now skips the row refresh.
        m_isStopped = true;
    }

    /**
     * Cancelling here stops further ticks from being scheduled before the views go away.
     */
    @Override
    public void onDestroyView()
    {
        unregisterNotifications();
        cancelTimer();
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
     * Each row's view is tagged with its position. getView binds a row, setupViewState(View) sets
     * one row's play and download icons from the player and download manager, and setupViewState()
     * does this for every visible row on each tick.
     */
    public class PlaylistListViewAdapter extends ArrayAdapter<Map> {

        private ListView m_listView = null;

        public PlaylistListViewAdapter(Context context, ArrayList<Map> items, ListView listview) {
            super(context, 0, items);
            m_listView = listview;
        }

        /**
         * Does nothing for an untagged view. The row counts as playing when its relativePath
         * equals the playing item's; any exception while comparing is printed and leaves the play
         * icon unchanged.
         */
        private void setupViewState(View convertView) {

            ImageView playStateImage = (ImageView)convertView.findViewById(R.id.playStateImage);
            ImageView downloadState = (ImageView)convertView.findViewById(R.id.downloadState);
            DonutProgress downloadProgress = (DonutProgress)convertView.findViewById(R.id.downloadProgress);

            Object tag = convertView.getTag();
            if (tag != null) {
                int pos = (int)tag;
                Map item = getItem(pos);
                String relativePath = (String)item.get("relativePath");

                AudioPlayer ap = AudioPlayer.getInstance();
                Map playing_item = ap.getPlayingItem();
                if (playing_item != null) {
                    try {
                        String playing_relativePath = (String)playing_item.get("relativePath");
                        if (playing_relativePath.equals(relativePath)) {
                            if (ap.isConnecting() || ap.isBuffering()) {
                                playStateImage.setImageBitmap(PlaylistFragment.m_loadingImage);
                                // The spin is started only when no animation is attached, so
                                // repeated ticks during buffering do not restart it; a pivot of
                                // 0.5 relative to itself makes it turn about its centre, once
                                // every 1.5 seconds.
                                if (playStateImage.getAnimation() == null) {
                                    RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                    anim.setFillAfter(false);
                                    anim.setRepeatCount(Animation.INFINITE);
                                    anim.setDuration(1500);
                                    playStateImage.startAnimation(anim);
                                }
                            } else if (ap.isPlaying()) {
                                if (playStateImage.getAnimation() != null) {
                                    playStateImage.clearAnimation();
                                    playStateImage.setAnimation(null);
                                }
                                // The pause icon is shown only when isPlaying and isPaused are
                                // both true; otherwise a playing row shows the play icon.
                                if (ap.isPaused()) {
                                    playStateImage.setImageBitmap(PlaylistFragment.m_pauseImage);
                                } else {
                                    playStateImage.setImageBitmap(PlaylistFragment.m_playImage);
                                }
                            } else {
                                if (playStateImage.getAnimation() != null) {
                                    playStateImage.clearAnimation();
                                    playStateImage.setAnimation(null);
                                }
                                playStateImage.setImageBitmap(PlaylistFragment.m_transparentImage);
                            }
                        } else {
                            if (playStateImage.getAnimation() != null) {
                                playStateImage.clearAnimation();
                                playStateImage.setAnimation(null);
                            }
                            playStateImage.setImageBitmap(PlaylistFragment.m_transparentImage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (playStateImage.getAnimation() != null) {
                        playStateImage.clearAnimation();
                        playStateImage.setAnimation(null);
                    }
                    playStateImage.setImageBitmap(PlaylistFragment.m_transparentImage);
                }

                // Maps the status to a view: NONE shows the download icon, PENDING the pending
                // icon, DOWNLOADING the donut progress instead of the icon, DOWNLOADED a
                // transparent icon, and FAILED the error icon. Any other status leaves both views
                // as they were.
                DownloadManager dm = DownloadManager.getInstance();
                DownloadManager.TaskStatus stat = dm.fileStatus(item);
                if (stat == DownloadManager.TaskStatus.NONE_T) {
                    downloadState.setImageBitmap(PlaylistFragment.m_state_download);
                    downloadState.setEnabled(true);
                    downloadState.setVisibility(View.VISIBLE);
                    downloadProgress.setEnabled(false);
                    downloadProgress.setVisibility(View.GONE);
                } else if (stat == DownloadManager.TaskStatus.PENDING_T) {
                    downloadState.setImageBitmap(PlaylistFragment.m_state_pending);
                    downloadState.setEnabled(true);
                    downloadState.setVisibility(View.VISIBLE);
                    downloadProgress.setEnabled(false);
                    downloadProgress.setVisibility(View.GONE);
                } else if (stat == DownloadManager.TaskStatus.DOWNLOADING_T) {
                    DownloadManager.Task task = dm.getTask(item);
                    if (task != null) {
                        double process = task.getProgress();
                        // Progress is a fraction scaled to the max of 100 set in getView; for
                        // example, 0.42 becomes 42.
                        downloadProgress.setProgress((int)(process * 100));
                    }
                    downloadState.setEnabled(false);
                    downloadState.setVisibility(View.GONE);
                    downloadProgress.setEnabled(true);
                    downloadProgress.setVisibility(View.VISIBLE);
                } else if (stat == DownloadManager.TaskStatus.DOWNLOADED_T) {
                    downloadState.setImageBitmap(PlaylistFragment.m_transparentImage);
                    downloadState.setEnabled(true);
                    downloadState.setVisibility(View.VISIBLE);
                    downloadProgress.setEnabled(false);
                    downloadProgress.setVisibility(View.GONE);
                } else if (stat == DownloadManager.TaskStatus.FAILED_T) {
                    downloadState.setImageBitmap(PlaylistFragment.m_state_error);
                    downloadState.setEnabled(true);
                    downloadState.setVisibility(View.VISIBLE);
                    downloadProgress.setEnabled(false);
                    downloadProgress.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Skips the whole refresh while stopped. A visible row whose tag is not below getCount is
         * skipped, which guards rows still tagged from a longer list.
         */
        private void setupViewState() {

            if (!m_isStopped) {
                int cnt = m_listView.getChildCount();
                for (int i = 0 ; i < cnt; i++) {
                    View v = m_listView.getChildAt(i);
                    Object obj = v.getTag();
                    if (obj != null) {
                        int tag = (int)obj;
                        if (tag < getCount()) {
                            setupViewState(v);
                        }
                    }
                }
            }
        }

        /**
         * Reuses convertView when one is given, so every setting below is made again for each row
         * to clear what the previous item left behind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.playlist_listview_item, parent, false);
            }

            // Even rows get the slightly darker grey (238) and odd rows the lighter one (244).
            if (position % 2 == 0) {
                convertView.setBackgroundColor(Color.rgb(238,238,238));
            } else {
                convertView.setBackgroundColor(Color.rgb(244,244,244));
            }

            // The tag must be set before setupViewState and the click listener run, because both
            // read the position from it.
            convertView.setTag(position);

            final Map item = getItem(position);

            ImageView playStateImage = (ImageView)convertView.findViewById(R.id.playStateImage);
            TextView playItemNameTextView = (TextView)convertView.findViewById(R.id.playItemNameTextView);
            RelativeLayout downloadStateWrap = (RelativeLayout)convertView.findViewById(R.id.downloadStateWrap);
            ImageView downloadState = (ImageView)convertView.findViewById(R.id.downloadState);
            DonutProgress downloadProgress = (DonutProgress)convertView.findViewById(R.id.downloadProgress);

            playStateImage.setImageResource(android.R.color.transparent);
            String name = (String)item.get("name");
            if (name == null) {
                playItemNameTextView.setText("");
            } else {
                // Strips everything from the last dot onwards: "Track 01.mp3" becomes "Track 01",
                // a name with no dot is kept whole, and ".mp3" becomes empty.
                int idx = name.lastIndexOf(".");
                if (idx >= 0) {
                    name = name.substring(0, idx);
                }
                playItemNameTextView.setText(name);
            }

            // Both download views are hidden and the progress reset to 0 of 100; setupViewState at
            // the end then shows the one that fits the status.
            downloadState.setEnabled(false);
            downloadState.setVisibility(View.GONE);
            downloadProgress.setEnabled(false);
            downloadProgress.setVisibility(View.GONE);
            downloadProgress.setMax(100);
            downloadProgress.setProgress(0);

            downloadProgress.setFinishedStrokeColor(Color.rgb(121, 113, 99));
            downloadProgress.setUnfinishedStrokeColor(Color.rgb(210, 210, 210));

            // The pixel dimension from resources is truncated to an int.
            int ts = (int)getResources().getDimension(R.dimen.playlistItemDownloadProgressTextSize);
            downloadProgress.setTextSize(ts);
            downloadProgress.setTextColor(Color.BLACK);

            int sw = (int)getResources().getDimension(R.dimen.playlistItemDownloadProgressWidth);
            downloadProgress.setFinishedStrokeWidth(sw);
            downloadProgress.setUnfinishedStrokeWidth(sw);

            // The listener captures this row view and the item bound at this moment; because rows
            // are recycled, getView installs a new listener each time a row is rebound.
            final View final_view = convertView;
            // Returns true on ACTION_DOWN so that ACTION_UP reaches it. On release, unless an
            // interstitial is showing, NONE starts a download with the item's URL and the content
            // credentials, PENDING, DOWNLOADING and FAILED cancel the task, and DOWNLOADED does
            // nothing. Unlike the navigation buttons, the release point is not checked against the
            // row's bounds.
            downloadStateWrap.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    //1.通知父组件不要拦截该事件.
                    v.getParent().requestDisallowInterceptTouchEvent(true);

                    boolean ret = false;

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        ret = true;

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {

                        if (!AdsManager.getInstance().adInstlIsShowing()) {

                            DownloadManager dm = DownloadManager.getInstance();

                            DownloadManager.TaskStatus stat = dm.fileStatus(item);

                            if (stat == DownloadManager.TaskStatus.NONE_T) {

                                ContentManager cm = ContentManager.getInstance();
                                String url = cm.itemHttpUrl(item);
                                String usr = cm.itemHttpUserName();
                                String pwd = cm.itemHttpPassword();
                                dm.downloadItem(item, url, usr, pwd);

                            } else if (stat == DownloadManager.TaskStatus.PENDING_T) {

                                dm.cancelTask(item);

                            } else if (stat == DownloadManager.TaskStatus.DOWNLOADING_T) {

                                dm.cancelTask(item);

                            } else if (stat == DownloadManager.TaskStatus.DOWNLOADED_T) {

                                // already downloaded, nothing to do
                            } else if (stat == DownloadManager.TaskStatus.FAILED_T) {

                                dm.cancelTask(item);
                            }

                            // Refreshes this row at once instead of waiting up to 500 ms for the
                            // next tick.
                            setupViewState(final_view);

                            if (Settings.getInstance().canShowAD()) {
                                AdsManager.getInstance().showAdInstlView(getActivity());
                            }
                        }

                        ret = true;
                    }

                    return ret;
                }
            });

            // Reads the position from the tag when clicked and plays that index of m_items, then
            // shows PlayerFragment through the activity's fragment manager under the tag "pf";
            // clicks are ignored while an interstitial is showing.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!AdsManager.getInstance().adInstlIsShowing()) {
                        int pos = (int) v.getTag();
                        AudioPlayer.getInstance().setPlaylist(m_items);
                        AudioPlayer.getInstance().play(pos);

                        PlayerFragment pf = new PlayerFragment();
                        pf.show(getActivity().getFragmentManager(), "pf");
                    }
                }
            });

            // Sets the icons at once so that a newly bound row does not show stale state until the
            // next tick.
            setupViewState(convertView);

            return convertView;
        }

        /**
         * Called by the fragment's Handler on each timer tick, every 500 ms.
         */
        public void onTickCount() {
            setupViewState();
        }
    }
}
