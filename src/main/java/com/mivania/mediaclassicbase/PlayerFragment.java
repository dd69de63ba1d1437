/*
 * Shows the current track of the shared AudioPlayer in a title-less dialog, with play/pause,
 * previous/next, a seek bar and buttons that open the playlist, history, auto-stop menu or a
 * download. onCreateView keeps the inflater, then onViewCreated binds the views and listeners,
 * draws the state once and starts a repeating timer. The timer runs updateUI on the main thread
 * every 500 ms, and updateUI also shows or hides a waiting dialog while the player connects,
 * buffers or seeks. onStop and onStart only pause and resume those refreshes; onDestroyView stops
 * the timer. Most buttons dismiss this dialog before opening the next screen.
 */
package com.mivania.mediaclassicbase;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerFragment extends DialogFragment {
    public final static String NOTI_PLAYERFRAGMENT_PLAYING_ABORT = "NOTI_PLAYERFRAGMENT_PLAYING_ABORT";

    /**
     * View references are bound in setupUIItems and stay null until onViewCreated has run, so
     * updateUI must not be called before that.
     */
    ImageView m_playButtonImageView;
    ImageView m_playPrevButtonImageView;
    ImageView m_playNextButtonImageView;
    SeekBar m_playerSeekBar;
    TextView m_titleLabel;

    TextView m_elapsedTimeLabel;
    TextView m_remainTimeLabel;

    /**
     * Kept from onCreateView because showIndicatorDialog needs an inflater later, outside any
     * inflate callback.
     */
    private LayoutInflater m_inflater = null;

    /**
     * Daemon timer that drives the periodic refresh; it is created in setupTimer and cancelled and
     * cleared in onDestroyView.
     */
    private Timer m_tickCountTimer = null;
    /**
     * Set between onStop and onStart so ticks that still arrive skip redrawing a view the user
     * cannot see.
     */
    private boolean m_isStopped = false;

    /**
     * Non-null exactly while the waiting dialog is on screen; this lets the 500 ms refresh call
     * show and hide it repeatedly without stacking dialogs.
     */
    private ProgressDialog m_indicatorDialog = null;

    // methods

    protected void showIndicatorDialog() {
        // Builds a dialog only if none exists and this fragment's own dialog is visible, so
        // repeated ticks during buffering reuse one indicator.
        if (m_indicatorDialog == null && getDialog() != null && getDialog().isShowing()) {
            View progress_view = m_inflater.inflate(R.layout.player_waiting_view, null);
            m_indicatorDialog = new ProgressDialog(getActivity(), R.style.WaitingProgressDialogStyle);
            // setContentView runs after show(), once the dialog has been created, so the waiting
            // layout is the one displayed. It is not cancelable, so the back key cannot close it;
            // only hideIndicatorDialog removes it.
            m_indicatorDialog.show();
            m_indicatorDialog.setIndeterminate(true);
            m_indicatorDialog.setContentView(progress_view);
            m_indicatorDialog.setCancelable(false);
        }
    }

    protected void hideIndicatorDialog() {
        // Clearing the field lets the next showIndicatorDialog build a fresh dialog.
        if (m_indicatorDialog != null) {
            m_indicatorDialog.dismiss();
            m_indicatorDialog = null;
        }
    }

    /**
     * Pulls the whole displayed state from AudioPlayer on every call, so it can be run at any time
     * from ticks or button handlers without tracking earlier state.
     */
    private void updateUI() {
        AudioPlayer ap = AudioPlayer.getInstance();
        Map playing_item = ap.getPlayingItem();
        if (playing_item != null) {
            // title
            {
                String name = (String) playing_item.get("name");
                // remove extension name
                if (name != null) {
                    // Strips only the last extension, e.g. "track.01.mp3" becomes "track.01". The
                    // idx > 0 test keeps a name like ".hidden", whose only dot is at index 0,
                    // whole.
                    int idx = name.lastIndexOf(".");
                    if (idx > 0) {
                        name = name.substring(0, idx);
                    }
                    m_titleLabel.setText(name);
                    // Font size shrinks with title length: 11 or more characters use 12sp, 8 to 10
                    // use 14sp, and 7 or fewer use 18sp. For example "Nocturne" has 8 characters
                    // and gets 14sp.
                    if (name.length() > 10) {
                        m_titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    }
                    else if (name.length() > 7) {
                        m_titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    }
                    else {
                        m_titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    }
                }
            }

            // time
            double playing_duration = ap.playingDuration();
            double duration = ap.duration();
            // The times are in seconds and are truncated when cast to long. For a duration of
            // 300.7 and a position of 65.2, the labels show 65 s elapsed and 235 s remaining
            // (235.5 truncated).
            double remain_duration = duration - playing_duration;
            String elapsed_str = com.mivania.smedia.Common.Str.secondsToString((long) playing_duration);
            String remain_str = com.mivania.smedia.Common.Str.secondsToString((long) remain_duration);
            m_elapsedTimeLabel.setText(elapsed_str);
            m_remainTimeLabel.setText(remain_str);

            // play/pause button
            if (ap.isPaused()) {
                m_playButtonImageView.setImageResource(R.drawable.player_play_btn);
            } else {
                m_playButtonImageView.setImageResource(R.drawable.player_pause_btn);
            }
            // The seek bar works in whole seconds, so its max is the truncated duration and its
            // progress the truncated position. onStopTrackingTouch converts this back to a
            // fraction.
            m_playerSeekBar.setMax((int) duration);
            m_playerSeekBar.setProgress((int) playing_duration);

            // Any of the three waiting states keeps the indicator up; it goes away on the first
            // tick where all three are false.
            if (ap.isConnecting() || ap.isBuffering() || ap.isSeeking()) {
                showIndicatorDialog();
            } else {
                hideIndicatorDialog();
            }
        } else {
            // With nothing playing, only the button and the seek bar are reset; the title and time
            // labels keep their last text.
            m_playButtonImageView.setImageResource(R.drawable.player_play_btn);
            m_playerSeekBar.setMax(0);
            m_playerSeekBar.setProgress(0);
        }
    }

    /**
     * Must run after the view exists, because every lookup goes through getView(); onViewCreated
     * calls it before the first updateUI.
     */
    private void setupUIItems() {
        m_playButtonImageView = (ImageView) getView().findViewById(R.id.playButtonImageView);
        m_playPrevButtonImageView = (ImageView) getView().findViewById(R.id.playPrevButtonImageView);
        m_playNextButtonImageView = (ImageView) getView().findViewById(R.id.playNextButtonImageView);
        m_playerSeekBar = (SeekBar) getView().findViewById(R.id.playerSeekBar);
        m_titleLabel = (TextView) getView().findViewById(R.id.titleLabel);
        m_elapsedTimeLabel = (TextView) getView().findViewById(R.id.elapsedTimeLabel);
        m_remainTimeLabel = (TextView) getView().findViewById(R.id.remainTimeLabel);

        final ImageView playlistButtonImageView = (ImageView) getView().findViewById(R.id.playlistButtonImageView);
        final ImageView autoStopButtonImageView = (ImageView) getView().findViewById(R.id.autoStopButtonImageView);
        final ImageView historyListButtonImageView = (ImageView) getView().findViewById(R.id.historyListButtonImageView);
        final ImageView downloadButtonImageView = (ImageView) getView().findViewById(R.id.downloadButtonImageView);

        m_titleLabel.setText("");

        m_elapsedTimeLabel.setText("00:00:00");
        m_remainTimeLabel.setText("00:00:00");

        m_playerSeekBar.setMax(0);
        m_playerSeekBar.setMax(0);
        m_playerSeekBar.setProgress(0);

        // The singleton is captured once, and every listener below acts on this same player
        // instance.
        final AudioPlayer ap = AudioPlayer.getInstance();

        // Set listeners

        m_playButtonImageView.setOnTouchListener(new View.OnTouchListener() {
            // The same touch pattern is used for every button here: ACTION_DOWN dims the image to
            // alpha 178 (about 70% of 255) and ACTION_UP restores it and performs the action.
            // Returning true consumes ACTION_DOWN, which is needed for the view to receive the
            // later ACTION_UP.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        m_playButtonImageView.setImageAlpha(178);
                        break;

                    case MotionEvent.ACTION_UP:
                        m_playButtonImageView.setImageAlpha(255);
                        {
                            // Toggles by reading the current paused flag and passing its inverse,
                            // then redraws at once instead of waiting up to 500 ms for the next
                            // tick.
                            boolean isPaused = ap.isPaused();
                            ap.pause(!isPaused);
                            updateUI();
                        }
                        break;
                }

                return true;
            }
        });

        m_playPrevButtonImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        m_playPrevButtonImageView.setImageAlpha(178);
                        break;

                    case MotionEvent.ACTION_UP:
                        m_playPrevButtonImageView.setImageAlpha(255);
                        {
                            ap.playPrev();
                            updateUI();
                        }
                        break;
                }

                return true;
            }
        });

        m_playNextButtonImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        m_playNextButtonImageView.setImageAlpha(178);
                        break;

                    case MotionEvent.ACTION_UP:
                        m_playNextButtonImageView.setImageAlpha(255);
                        {
                            ap.playNext();
                            updateUI();
                        }
                        break;
                }

                return true;
            }
        });

        m_playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in seconds and seek takes a fraction of the track; e.g. progress 90
                // with a duration of 360 seeks to 0.25. A zero duration skips the seek, which
                // avoids dividing by zero, and a paused player is resumed after seeking.
                double value = seekBar.getProgress();
                double duration = ap.duration();
                if (duration != 0) {
                    ap.seek(value / duration);

                    if (ap.isPaused()) {
                        ap.pause(false);
                    }
                }
            }
        });

        // Captured while the fragment is attached, because the playlist handler uses it after this
        // dialog has been dismissed.
        final MediaClassicActivity activity = (MediaClassicActivity) getActivity();

        playlistButtonImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        playlistButtonImageView.setImageAlpha(178);
                        break;

                    case MotionEvent.ACTION_UP:

                        playlistButtonImageView.setImageAlpha(255);
                        // Dismisses before building the next screen; if the player has no
                        // playlist, the dialog simply closes.
                        PlayerFragment.this.dismiss();

                        Map[] map_items = ap.playlist();
                        if (map_items != null) {
                            PlaylistFragment pl_frag = new PlaylistFragment();
                            pl_frag.m_title = "";
                            pl_frag.m_items = map_items;
                            // The playlist title is the name of the album that holds the first
                            // entry, and it stays empty when there are no entries or no parent
                            // album.
                            if ( map_items != null && map_items.length > 0 ) {
                                ContentManager cm = ContentManager.getInstance();
                                Map album = cm.getItemParentAlbum(map_items[0]);
                                if ( album != null ) {
                                    pl_frag.m_title = (String) album.get("name");
                                }
                            }
                            activity.addFragment(pl_frag);
                        }
                        break;
                }

                return true;
            }
        });

        autoStopButtonImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        autoStopButtonImageView.setImageAlpha(178);
                        break;

                    case MotionEvent.ACTION_UP:

                        autoStopButtonImageView.setImageAlpha(255);

                        String title = "定时关闭";
                        // The remaining time comes in milliseconds and is ignored (set to -1)
                        // unless playback is running. A positive value is shown in the title in
                        // seconds, e.g. 125000 ms becomes 125 s.
                        long remain_time = GlobalTask.getInstance().getAutoStopRemainTime();
                        if(!ap.isPlaying()) remain_time = -1;
                        if (remain_time > 0) {
                            title = "剩余时间 : " + com.mivania.smedia.Common.Str.secondsToString(remain_time/1000);
                        }
                        PlayerFragment.this.dismiss();
                        String[] items = {"15分钟", "30分钟", "60分钟", "90分钟", "关闭"};
                        // The menu is built on the activity, so it stays open after this dialog
                        // closes; the negative button only closes it.
                        new AlertDialog.Builder(getActivity()).setTitle(title).setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // A choice made after playback has stopped is ignored, so no timer
                                // is set and nothing is logged.
                                if (!ap.isPlaying()) {
                                    return;
                                }

                                String timeStr = "";

                                // Each of the four time entries passes its length in milliseconds,
                                // e.g. index 0 gives 1000 * 60 * 15 = 900000. The fifth entry
                                // passes -1, and its label is logged under the key "Time".
                                if (i == 0) {
                                    timeStr = "15分钟";
                                    GlobalTask.getInstance().setAutoStop(1000 * 60 * 15);
                                } else if (i == 1) {
                                    timeStr = "30分钟";
                                    GlobalTask.getInstance().setAutoStop(1000 * 60 * 30);
                                } else if (i == 2) {
                                    timeStr = "60分钟";
                                    GlobalTask.getInstance().setAutoStop(1000 * 60 * 60);
                                } else if (i == 3) {
                                    timeStr = "90分钟";
                                    GlobalTask.getInstance().setAutoStop(1000 * 60 * 90);
                                } else if (i == 4) {
                                    timeStr = "关闭";
                                    GlobalTask.getInstance().setAutoStop(-1);
                                }

                                Map<String, String> attr = new HashMap<String, String>();
                                attr.put("Time", timeStr);

                                Common.logEvent(Common.UMENGEvent.USING_AUTOSTOP, attr);
                            }
                        }).setNegativeButton("确定", null).show();

                        break;
                }

                return true;
            }
        });

        historyListButtonImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        historyListButtonImageView.setImageAlpha(178);
                        break;

                    case MotionEvent.ACTION_UP:

                        historyListButtonImageView.setImageAlpha(255);
                        PlayerFragment.this.dismiss();

                        HistoryFragment hf = new HistoryFragment();

                        // The activity is looked up again when the touch ends and checked for
                        // null, because the fragment may have been detached by then.
                        MediaClassicActivity activity = (MediaClassicActivity) PlayerFragment.this.getActivity();
                        if( activity != null ) {
                            activity.addFragment(hf);
                        }
                        break;
                }

                return true;
            }
        });

        downloadButtonImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        downloadButtonImageView.setImageAlpha(178);
                        break;

                    case MotionEvent.ACTION_UP:

                        downloadButtonImageView.setImageAlpha(255);

                        // download
                        Map item = ap.getPlayingItem();
                        if( item != null ) {
                            ContentManager cm = ContentManager.getInstance();
                            DownloadManager dm = DownloadManager.getInstance();
                            String url = cm.itemHttpUrl(item);
                            String usr = cm.itemHttpUserName();
                            String pwd = cm.itemHttpPassword();
                            dm.downloadItem(item,url,usr,pwd);
                            PlayerFragment.this.dismiss();
                        }

                        break;
                }

                return true;
            }
        });
    }

    /**
     * Called on the main thread through the handler. While stopped, the tick is dropped instead of
     * cancelling the timer, so onStart resumes refreshes without rescheduling.
     */
    private void onTickCount() {
        if (m_isStopped) return;
        updateUI();
    }

    private void setupTimer() {
        // Handler
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        PlayerFragment.this.onTickCount();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        TimerTask task = new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                // Runs on the timer's own thread and only posts message 1; updateUI must never be
                // called directly from here.
                handler.sendMessage(message);
            }
        };
        m_tickCountTimer = new Timer(true);
        // The first refresh comes 200 ms after setup, then one every 500 ms until cancelTimer.
        m_tickCountTimer.schedule(task, 200, 500);
    }

    private void cancelTimer() {
        if (m_tickCountTimer != null) {
            // A cancelled Timer cannot be reused, so the field is cleared and setupTimer must
            // build a new one.
            m_tickCountTimer.cancel();
            m_tickCountTimer = null;
        }
    }

    private void registerNotifications() {
    }

    private void unregisterNotifications() {
    }

    // overrides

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
        // The inflater is stored for later use by showIndicatorDialog.
        m_inflater = inflater;
        View view = inflater.inflate(R.layout.player_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: views and listeners must be bound before updateUI reads the fields,
        // and the timer starts last so no tick arrives before the fields exist.
        setupUIItems();
        updateUI();
        setupTimer();
        registerNotifications();

        // An interstitial ad is shown over the activity each time the view is created, but only
        // when Settings allows ads.
        if ( Settings.getInstance().canShowAD() ) {
            AdsManager.getInstance().showAdInstlView(getActivity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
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
        // Only stops the refreshes; the timer keeps running until the view is destroyed.
        m_isStopped = true;
    }

    @Override
    public void onDestroyView() {
        unregisterNotifications();
        // Cancelled before the view is torn down, so no later tick reaches views that no longer
        // exist.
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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must be requested before the dialog's content is set, which the DialogFragment does
        // after this returns; the dialog then has no title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
