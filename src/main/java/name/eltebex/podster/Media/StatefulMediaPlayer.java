package name.eltebex.podster.Media;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

import name.eltebex.podster.Cache.Cache;
import name.eltebex.podster.Data.Podcast;

/*
 * MediaPlayer that keeps track of its own state
 * and of the podcast it plays
 * */
public class StatefulMediaPlayer extends MediaPlayer {
	/**
	 * Mirrors the states of MediaPlayer, which the platform class does not expose.
	 */
	public enum MPStates {
		IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED, ERROR
	}

	/**
	 * volatile so that a state set on one thread, such as by the completion callback, is seen on
	 * the others.
	 */
	private volatile MPStates mState = MPStates.IDLE;
	private Podcast mCurrentTrack;
	private OnCompletionListener mOnCompletionListener;

	public StatefulMediaPlayer() {
		// Registered once on super. setOnCompletionListener below only stores the caller's
		// listener, so PLAYBACK_COMPLETED is always set before that listener runs.
		super.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mState = MPStates.PLAYBACK_COMPLETED;
				if (mOnCompletionListener != null)
					mOnCompletionListener.onCompletion(mp);
			}
		});
	}

	public StatefulMediaPlayer(Podcast podcast) {
		this();
		// With no cache this always streams from the podcast's audio url.
		setStreamStation(podcast, null);
	}

	/*
	 * Plays the downloaded file when there is one, the stream otherwise.
	 * The player must be idle (new or reset).
	 * */
	public void setStreamStation(Podcast podcast, Cache cache) {
		mCurrentTrack = podcast;
		String source = podcast.getAudioUrl();
		if (cache != null) {
			File file = cache.getFile(source);
			// Without a file for the url, the url itself is the source.
			if (file.exists())
				source = file.getAbsolutePath();
		}
		// A failed setDataSource does not throw. It leaves the state ERROR, so callers check
		// getState().
		try {
			setDataSource(source);
			mState = MPStates.INITIALIZED;
		} catch (Exception e) {
			mState = MPStates.ERROR;
		}
	}

	public MPStates getState() {
		return mState;
	}

	/* The podcast last set; kept after reset() */
	public Podcast getCurrentTrack() {
		return mCurrentTrack;
	}

	/* True unless a track is prepared: nothing to seek in or to take the position of */
	public boolean isEmpty() {
		return mState != MPStates.PREPARED && mState != MPStates.STARTED
				&& mState != MPStates.PAUSED
				&& mState != MPStates.PLAYBACK_COMPLETED;
	}

	/* Ready for start() */
	public boolean isPrepared() {
		return mState == MPStates.PREPARED
				|| mState == MPStates.PLAYBACK_COMPLETED;
	}

	public boolean isPaused() {
		return mState == MPStates.PAUSED;
	}

	@Override
	public boolean isPlaying() {
		return mState == MPStates.STARTED;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	@Override
	public void prepare() throws IOException {
		// The state changes only after super returns. If the call throws, the previous state
		// stays.
		super.prepare();
		mState = MPStates.PREPARED;
	}

	@Override
	public void start() {
		super.start();
		mState = MPStates.STARTED;
	}

	@Override
	public void pause() {
		super.pause();
		mState = MPStates.PAUSED;
	}

	@Override
	public void stop() {
		super.stop();
		mState = MPStates.STOPPED;
	}

	@Override
	public void reset() {
		super.reset();
		mState = MPStates.IDLE;
	}
}
