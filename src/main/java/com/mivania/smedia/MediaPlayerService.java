/*
 * A started Android service that owns one MediaPlayer, publishes itself through a static reference
 * and forwards each playback call to the player, returning false, 0, -1, "" or null once no player
 * exists. onCreate sets the static reference, builds the player and registers a phone-call
 * receiver and a headset receiver; onDestroy unregisters both, then stops and closes the player.
 * Unplugging a headset pauses playback, and a call pauses it and later resumes it only if it was
 * running and unpaused when the call began.
 */
package com.mivania.smedia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.util.Date;
import java.util.Dictionary;

public class MediaPlayerService extends Service {
	
	/**
	 * Reads the "state" extra, with -1 when absent; 0 (unplugged) pauses playback, 1 (plugged)
	 * only logs, and any other value falls to the default branch.
	 */
	private class HeadSetStateReceiver extends  BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
			    int state = intent.getIntExtra("state", -1);
			    switch (state) {
			        case 0:
			        	Log.d("Headset is unplugged");
			            // Goes through the service's own pause, so this does nothing once
			            // onDestroy has released the player.
			            pause(true);
			            break;
			        case 1:
			        	Log.d("Headset is plugged");
			            break;
			        default:
			        	Log.d("I have no idea what the headset state is");
			    }
			}		
		}		
	}
	
	/**
	 * m_is_need_resume carries the playback state across one call: it is written when a call rings
	 * or an outgoing call starts, and read when the call ends or is missed.
	 */
	public class CallReceiver extends PhonecallReceiver {
		private boolean m_is_need_resume = false;
	    
		/**
		 * True only while playing and not paused, so a player the user had already paused stays
		 * paused after the call.
		 */
		private boolean playerNeedResume() {
			return isPlaying() && !isPaused();			
		}
		private void pausePlayer() {
			if( isPlaying() )
				pause(true);				
		}
		/**
		 * Unpauses only if the player is still playing and paused, so playback that was stopped
		 * during the call is not restarted.
		 */
		private void resumePlayer() {
			if( isPlaying() && isPaused() )
				pause(false);
		}
		
	    protected void onIncomingCallReceived(Context ctx, String number, Date start) {
	    	Log.d("onIncomingCallReceived");
	    	// The flag is taken before pausePlayer so it records the state the user had, not the
	    	// pause this method applies.
	    	m_is_need_resume = playerNeedResume();
	    	pausePlayer();
	    }
	    
	    /**
	     * Answering changes nothing; the pause applied while the call was ringing stays in force.
	     */
	    protected void onIncomingCallAnswered(Context ctx, String number, Date start) {
	    	Log.d("onIncomingCallAnswered");	        
	    }
	    
	    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
	    	Log.d("onIncomingCallEnded");	    	
	    	if( m_is_need_resume)
	    		resumePlayer();
	    }
	    
	    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
	    	Log.d("onOutgoingCallStarted");
	    	m_is_need_resume = playerNeedResume();
	    	pausePlayer();
	    }
	    
	    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
	    	Log.d("onOutgoingCallEnded");
	    	if( m_is_need_resume )
	    		resumePlayer();	    	
	    }
	    
	    /**
	     * A missed call ends the ringing stage, so it resumes under the same rule as an ended
	     * call.
	     */
	    protected void onMissedCall(Context ctx, String number, Date start) {
	    	Log.d("onMissedCall");
	    	if( m_is_need_resume )
	    		resumePlayer();	    	
	    }
	}

	// data
	private CallReceiver m_call_receiver; 
	private HeadSetStateReceiver m_headset_state_receiver;
	private MediaPlayer m_player;
	
	/**
	 * Set in onCreate and returned by getService; it is null until the service has been created.
	 */
	private static MediaPlayerService m_instance;
	
	// instances
	public static MediaPlayerService getService() {
		return m_instance;
	}
	
	/**
	 * Phone-state and outgoing-call actions go to the CallReceiver, headset plug events to the
	 * headset receiver; both objects are kept in fields so unregisterBroadcast can pass the same
	 * instances back.
	 */
	private void registerBroadcast() {
		// phone call receiver
		m_call_receiver = new CallReceiver();
	    IntentFilter call_filter = new IntentFilter();
	    call_filter.addAction("android.intent.action.PHONE_STATE");
	    call_filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
		registerReceiver(m_call_receiver, call_filter);
		
		// head set state receiver
		m_headset_state_receiver = new HeadSetStateReceiver();
	    IntentFilter headset_filter = new IntentFilter();
	    headset_filter.addAction("android.intent.action.HEADSET_PLUG");
		registerReceiver(m_headset_state_receiver, headset_filter);
	}

	private void unregisterBroadcast() {
		unregisterReceiver(m_headset_state_receiver);
		unregisterReceiver(m_call_receiver);
	}
	
	// life cyle
	@Override
	public void onCreate() {
		// The static reference is published before the player is built, and the player is given
		// this service in its constructor.
		m_instance = this;
		m_player = new MediaPlayer(this); 
		registerBroadcast();
	}

	@Override
	public void onDestroy() {
		// m_player is non-null from onCreate until this block clears it, so the receivers are
		// unregistered only once; a repeated onDestroy does nothing.
		if( m_player != null ) {
			unregisterBroadcast();
			// Stops playback first, then closes the player before the reference is dropped.
			m_player.stop();
			m_player.close();
			m_player = null;			
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return false;
	}

	@Override
	public void onRebind(Intent intent) {}

	// method
	public void setDelegate(MediaPlayer.Delegate delegate) {
		if( m_player != null ) {
			// Assigns the player's delegate field directly; when no player exists the delegate is
			// silently dropped.
			m_player.m_delegate = delegate;
		}
	}

	public void setRenderView(RenderView render_view) {
		if( m_player != null ) {
			m_player.setRenderView(render_view);
		}
	}
	
	public RenderView renderView() {
		return m_player == null ? null : m_player.renderView();
	}

	public boolean isConnecting() {
		return m_player == null ? false : m_player.isConnecting();
	}
	
	public boolean isLocalFile() {
		return m_player == null ? false : m_player.isLocalFile();
	}
	
	public boolean isHardwareAccelerate() {
		return m_player == null ? false : m_player.isHardwareAccelerate();
	}

	public int audioSamples() {
		return m_player == null ? 0 : m_player.audioSamples();
	}

	public void setAudioSamples(int samples) {
		if( m_player != null ) {
			m_player.setAudioSamples(samples);
		}
	}
	
	public int audioSampleFormat() {
		return m_player == null ? 0 : m_player.audioSampleFormat();
	}

	public void setAudioSampleFormat(int fmt) {
		if( m_player != null ) {
			m_player.setAudioSampleFormat(fmt);
		}
	}

	public int audioChannelLayout() {
		return m_player == null ? 0 : m_player.audioChannelLayout();
	}
	
	public void setAudioChannelLayout(int layout) {
		if( m_player != null ) {
			m_player.setAudioChannelLayout(layout);
		}		
	}
	
	public boolean open(FSInterface.FSIDirectoryItem play_fsi) {
		return m_player == null ? false : m_player.open(play_fsi);
	}

	/**
	 * Like open, but forwarded to the player's asynchronous open; without a player both return
	 * false.
	 */
	public boolean openAsync(FSInterface.FSIDirectoryItem play_fsi) {
		return m_player == null ? false : m_player.openAsync(play_fsi);
	}
	
	public void fastAbortConnecting() {
		if (m_player != null) {
			m_player.fastAbortConnecting();
		}
	}
	
	public void close() {
		if( m_player != null ) {
			m_player.close();
		}
	}
	
	public boolean isOpen() {
		return m_player == null ? false : m_player.isOpen();
	}

	public boolean start(FSInterface.FSIDirectoryItem play_fsi, double start_time) {
		// play_fsi is not passed on; only start_time reaches the player, so the item must already
		// have been opened through open or openAsync.
		return m_player == null ? false : m_player.start(start_time);
	}
	
	public void stop() {
		if( m_player != null ) {
			m_player.stop();
		}
	}

	public boolean isPlaying() {
		return m_player == null ? false : m_player.isPlaying();
	}
	
	public boolean hasValidVideoStream() {
		return m_player == null ? false : m_player.hasValidVideoStream();
	}
	
	public int activeAudioTrack() {
		return m_player == null ? 0 : m_player.activeAudioTrack();
	}
	
	public boolean setActiveAudioTrack(int idx) {
		return m_player == null ? false : m_player.setActiveAudioTrack(idx);
	}
	
	public int disableAudio() {
		// -1 without a player, unlike the other int getters, which fall back to 0.
		return m_player == null ? -1 : m_player.disableAudio();
	}

	public int disableVideo() {
		return m_player == null ? -1 : m_player.disableVideo();
	}
	
	public void pause(boolean is_paused) {
		if( m_player != null ) {
			m_player.pause(is_paused);
		}
	}
	
	public boolean isPaused() {
		return m_player == null ? false : m_player.isPaused();
	}
	
	public boolean isSeekable() {
		return m_player == null ? false : m_player.isSeekable();
	}

	public boolean seek(double time) {
		return m_player == null ? false : m_player.seek(time);
	}
	
	public boolean isSeeking() {
		return m_player == null ? false : m_player.isSeeking();
	}
	
	public double playingDuration() {
		return m_player == null ? 0 : m_player.playingDuration();
	}
	
	public double duration() {
		return m_player == null ? 0 : m_player.duration();
	}
	
	public double bufferedTime() {
		return m_player == null ? 0 : m_player.bufferedTime();
	}
	
	public int bufferedSize() {
		return m_player == null ? 0 : m_player.bufferedSize();
	}
	
	public boolean loadSubtitle(String path) {
		return m_player == null ? false : m_player.loadSubtitle(path);
	}

	public boolean loadEmbededSubtitle(int stream_idx) {
		return m_player == null ? false : m_player.loadEmbededSubtitle(stream_idx);
	}
	
	public String loadedSubtitlePath() {
		return m_player == null ? "" : m_player.loadedSubtitlePath();
	}

	public int loadedEmbededSubtitleIndex() {
		// -1 without a player, the value used here for no embedded subtitle loaded.
		return m_player == null ? -1 : m_player.loadedEmbededSubtitleIndex();
	}
	
	public void unloadSubtitle() {
		if( m_player != null ) {
			m_player.unloadSubtitle();
		}
	}

	@SuppressWarnings("rawtypes")
	public Dictionary embededSubtitleNames() {
		return m_player == null ? null : m_player.embededSubtitleNames();
	}
	
	@SuppressWarnings("rawtypes")
	public Dictionary embededAudioTrackNames() {
		return m_player == null ? null : m_player.embededAudioTrackNames();		
	}
	
	public int[] embededSubtitleIndexes() {
		return m_player == null ? null : m_player.embededSubtitleIndexes();		
	}
	
	public int[] embededAudioTrackIndexes() {
		return m_player == null ? null : m_player.embededAudioTrackIndexes();		
	}
	
	public void setSubtitleDelay(int delayMS) {
		if( m_player != null ) {
			m_player.setSubtitleDelay(delayMS);
		}
	}
	
	public int subtitleDelay() {
		return m_player == null ? 0 : m_player.subtitleDelay();
	}
	
	public double playSpeed() {
		// Returns 0 rather than a normal speed when no player exists.
		return m_player == null ? 0 : m_player.playSpeed();
	}
	
	public void setPlaySpeed(double speed) {
		if( m_player != null ) {
			m_player.setPlaySpeed(speed);		
		}
	}
	
	public void setPlayerSubtitleScale(double scale) {
		if( m_player != null ) {
			m_player.setPlayerSubtitleScale(scale);
		}
	}
	
	public void restart() {
		if( m_player != null ) {
			m_player.restart();
		}
	}
	
	public Common.Data.Size getVideoSize() {
		return m_player == null ? null : m_player.getVideoSize();
	}
	
	public boolean isPlayAudioOnly() {
		return m_player == null ? false : m_player.isPlayAudioOnly();
	}

	public void setPlayAudioOnly(boolean is_play_audio) {
		if( m_player != null ) {
			m_player.setPlayAudioOnly(is_play_audio);
		}
	}

	public boolean playAudioUseOpenSLES() {
		return m_player == null ? false : m_player.playAudioUseOpenSLES();
	}
	
	public void setPlayAudioUseOpenSLES(boolean use) {
		if( m_player != null ) {
			m_player.setPlayAudioUseOpenSLES(use);
		}
	}

	public boolean isEnablePreferedHardwareAccelerate() {
		return m_player == null ? false : m_player.isEnablePreferedHardwareAccelerate();
	}
	
	public void setEnablePreferedHardwareAccelerate(boolean is_enabled) {
		if( m_player != null ) {
			m_player.setEnablePreferedHardwareAccelerate(is_enabled);
		}
	}
	
	public FSInterface.FSIDirectoryItem currentPlayMediaItem() {
		return m_player == null ? null : m_player.currentPlayMediaItem();
	}
}
