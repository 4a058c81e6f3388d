/*
 * Plays podcast episodes from an in-memory playlist as a bound Android service, and keeps running
 * while no activity is attached. Callers pick a track or queue episodes. They move
 * mCurrentPosition and post a message to the PlayerController thread, where all start, pause and
 * load work happens. The UpdateThread pushes the position to a single registered client every 100
 * ms. The service pauses for transient audio-focus loss, headphone unplugging and ringing calls,
 * and resumes afterwards. Listening position is saved to Storage on pause or reset and restored on
 * the next load. A foreground notification shows while playing, and an error notification appears
 * when no client is attached.
 */
package name.eltebex.podster.Media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import name.eltebex.podster.Cache.Cache;
import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Main;
import name.eltebex.podster.PodsterApi;
import name.eltebex.podster.R;
import name.eltebex.podster.Storage.Storage;
import name.eltebex.podster.Utils.FlurryUtils;
import name.eltebex.podster.Utils.ImageCache;
import name.eltebex.podster.Utils.NotificationUtils;

public class MediaPlayerService extends Service implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, AudioManager.OnAudioFocusChangeListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	/**
	 * Created with the service, so state queries work before anything is played; later loads reset
	 * and reuse this instance.
	 */
	private StatefulMediaPlayer mMediaPlayer = new StatefulMediaPlayer();
	/**
	 * At most one client at a time; while null, failures are reported through errorNotification
	 * instead.
	 */
	private IMediaPlayerServiceClient mClient;
	private PlayerController mPlayerController;
	private WifiManager.WifiLock wifiLock;
	private final Binder mBinder = new MediaPlayerBinder();
	private Storage mStorage;
	/**
	 * Also serves as the lock that guards mClient against updateClient reading it mid-removal.
	 */
	private final ArrayList<Podcast> mPlayList = new ArrayList<Podcast>();
	/**
	 * Index into mPlayList of the track the next PLAY message loads; it is set before PLAY_IT is
	 * posted.
	 */
	private int mCurrentPosition = 0;

	/**
	 * Message codes for PlayerController; callers post PLAY_IT, which the controller turns into a
	 * delayed PLAY.
	 */
	private static final int PLAY = 101;
	private static final int PAUSE = 102;
	private static final int RESUME = 103;
	private static final int PLAY_IT = 105;

	/**
	 * Set only when a transient focus loss paused a playing track, so regaining focus never starts
	 * playback the user paused.
	 */
	private boolean pausedByFocus = false;
	private ImageCache mImageCache;
	private String mCoverWidthPixels;
	private RemoteViews mNotificationView;
	private Cache mCache;
	private ActionReceiver actionReceiver = new ActionReceiver();
	private UpdateThread mUpdateThread;
	/**
	 * Each looper thread counts down once after assigning its mHandler, so onCreate can wait until
	 * both handlers exist.
	 */
	private final CountDownLatch mThreadsReady = new CountDownLatch(2);

	/**
	 * Permanent loss resets the player and saves the position; transient loss only pauses.
	 */
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			if (pausedByFocus) {
				pausedByFocus = false;
				startMediaPlayer();
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			resetMediaPlayer();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			if (mMediaPlayer.isPlaying()) {
				pausedByFocus = true;
				pauseMediaPlayer();
			}
			break;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Disk-only cover cache, read by updateNotification.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				this, "covers");
		cacheParams.diskCacheEnabled = true;
		cacheParams.memoryCacheEnabled = false;
		cacheParams.initDiskCacheOnCreate = true;
		mImageCache = new ImageCache(cacheParams);

		// The same width string is passed to getImageUrl, so notification lookups use the key the
		// covers were cached under.
		mCoverWidthPixels = PodsterApi.GetImageSize(getResources()
				.getDisplayMetrics().densityDpi);

		mCache = new Cache(getApplicationContext());
		mUpdateThread = new UpdateThread();
		mUpdateThread.start();
		mPlayerController = new PlayerController();
		mPlayerController.start();
		// Blocks until both handlers are assigned; an interrupt restores the thread's flag rather
		// than discarding it.
		try {
			mThreadsReady.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		mStorage = new Storage(getApplicationContext());

		// A phone-state broadcast is what makes ActionReceiver register the call-state listener.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		registerReceiver(actionReceiver, intentFilter);

		mNotificationUtils = new NotificationUtils(getApplicationContext());
		mNotificationUtils.extractColors();

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"myWiFiLock");
		// Not reference counted, so one release undoes any number of acquires from repeated RESUME
		// or initializePlayer calls.
		wifiLock.setReferenceCounted(false);
	}

	@Override
	public void onDestroy() {
		// Quitting the loopers drops pending PLAY or UPDATE messages; the reset after that still
		// saves the elapsed position.
		unregisterReceiver(actionReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(
				actionReceiver.phoneListener, PlayerPhoneStateListener.LISTEN_NONE);
		mUpdateThread.mHandler.getLooper().quit();
		mPlayerController.mHandler.getLooper().quit();
		resetMediaPlayer();
		super.onDestroy();
	}

	public StatefulMediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	/**
	 * Runs on the controller thread from PLAY. prepare() is synchronous, and startMediaPlayer only
	 * posts RESUME, so the seek below runs before playback starts. It resumes 5 s before the saved
	 * spot, clamped at 0: a saved 12000 ms seeks to 7000, and a saved 3000 seeks to 0.
	 */
	private void initializePlayer(Podcast podcast) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		// Without focus nothing is loaded; the service leaves the foreground and reports an error.
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			stopForeground(true);
			FlurryUtils.error("player_audiofocus_request_not_granted");
			if (mClient != null)
				mClient.onError();
			else
				errorNotification();
			return;
		}

		if (mClient != null)
			mClient.onInitializePlayerStart("Connecting...");
		if (mMediaPlayer == null)
			mMediaPlayer = new StatefulMediaPlayer(podcast);
		else {
			// Resetting first stores the old track's elapsed time before the new stream replaces
			// it.
			resetMediaPlayer();
			mMediaPlayer.setStreamStation(podcast, mCache);
		}
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnInfoListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setWakeMode(getApplicationContext(),
				PowerManager.PARTIAL_WAKE_LOCK);

		// Loading the stream can leave the player in ERROR; then it is not prepared and no error
		// is reported here.
		if (mMediaPlayer.getState() == StatefulMediaPlayer.MPStates.ERROR)
			return;

		try {
			wifiLock.acquire();
			mMediaPlayer.prepare();
			if (mClient != null)
				mClient.onInitializePlayerSuccess();
			startMediaPlayer();
			int elapsed = mStorage.getPodcastElapsed(podcast);
			elapsed -= 5 * 1000;
			if (elapsed < 0)
				elapsed = 0;
			mMediaPlayer.seekTo(elapsed);
		} catch (IOException e) {
			mMediaPlayer.reset();
			stopForeground(true);
			FlurryUtils.error("player_ioexception");
			if (mClient != null)
				mClient.onError();
			else
				errorNotification();
			wifiLock.release();
		} catch (IllegalStateException e) {
			FlurryUtils.error("player_illegalstateException");
			mMediaPlayer.reset();
			stopForeground(true);
			if (mClient != null)
				mClient.onError();
			else
				errorNotification();
			wifiLock.release();
		}
	}

	/**
	 * Any received broadcast, including the noisy one, registers the call listener; only the
	 * noisy-audio action pauses.
	 */
	public class ActionReceiver extends BroadcastReceiver {
		private final PlayerPhoneStateListener phoneListener = new PlayerPhoneStateListener();

		@Override
		public void onReceive(Context context, Intent intent) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneListener,
					PlayerPhoneStateListener.LISTEN_CALL_STATE);
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				pauseMediaPlayer();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class MediaPlayerBinder extends Binder {
		public MediaPlayerService getService() {
			return MediaPlayerService.this;
		}
	}

	/**
	 * Converts percent into milliseconds of duration. For example, 40 percent of 600000 ms gives
	 * 240000. It is 0 while getDuration reports 0.
	 */
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mClient != null)
			mClient.onBufferingProgress((int) (percent * .01 * getDuration()));
	}

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mMediaPlayer.reset();
		stopForeground(true);
		wifiLock.release();

		if (mClient != null)
			mClient.onError();
		else
			errorNotification();
		return true;
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	public void onPrepared(MediaPlayer mp) {
		if (mClient != null)
			mClient.onInitializePlayerSuccess();
		startMediaPlayer();
	}

	/**
	 * Stops at the last item or on an empty list, so completion never wraps around to the start
	 * the way playNext does.
	 */
	public void onCompletion(MediaPlayer mp) {
		wifiLock.release();
		if (mCurrentPosition == (mPlayList.size() - 1) || mPlayList.isEmpty())
			stopForeground(true);
		else
			playNext();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	public void seek(int i) {
		if (!mMediaPlayer.isEmpty())
			mMediaPlayer.seekTo(i);
	}

	public int elapsed() {
		return !mMediaPlayer.isEmpty() ? mMediaPlayer.getCurrentPosition() : 0;
	}

	/**
	 * Gives 0 unless playing or paused, when the player has a valid duration.
	 */
	public int getDuration() {
		return (mMediaPlayer.isPlaying() || mMediaPlayer.isPaused()) ? mMediaPlayer
				.getDuration() : 0;
	}

	/**
	 * Returns the live list, so changes by the caller affect playback order.
	 */
	public ArrayList<Podcast> getTrackList() {
		return mPlayList;
	}

	/**
	 * Returns false if a client is already set; on success it starts the 100 ms progress loop.
	 */
	public boolean setClient(IMediaPlayerServiceClient client) {
		if (mClient != null)
			return false;

		mClient = client;
		mUpdateThread.shouldUpdate = true;
		mUpdateThread.mHandler.sendEmptyMessage(UpdateThread.UPDATE);
		return true;
	}

	public void removeClient() {
		// Clearing inside the lock keeps updateClient from calling a client that is being removed.
		mUpdateThread.shouldUpdate = false;
		synchronized (mPlayList) {
			mClient = null;
		}
	}

	/**
	 * Runs on the update thread; a missing client ends the loop by clearing shouldUpdate.
	 */
	private void updateClient() {
		synchronized (mPlayList) {
			if (mClient == null)
				mUpdateThread.shouldUpdate = false;
			else if (!mMediaPlayer.isEmpty() && !mPlayList.isEmpty())
				mClient.onProgressUpdate(mPlayList.get(mCurrentPosition),
						mMediaPlayer.getCurrentPosition());
		}
	}

	public void resetMediaPlayer() {
		Podcast podcast = mMediaPlayer.getCurrentTrack();
		// The position must be read before reset(), which discards it.
		if (podcast != null && !mMediaPlayer.isEmpty())
			mStorage.putPodcastElapsed(mMediaPlayer.getCurrentTrack(), elapsed());
		stopForeground(true);
		mMediaPlayer.reset();
		wifiLock.release();
	}

	public void pauseMediaPlayer() {
		mPlayerController.mHandler.sendEmptyMessage(PAUSE);
	}

	/**
	 * Replaces the whole playlist with this single track.
	 */
	public void playTrack(Podcast podcast) {
		synchronized (mPlayList) {
			mCurrentPosition = 0;
			mPlayList.clear();
			mPlayList.add(podcast);
		}
		mPlayerController.mHandler.sendEmptyMessage(PLAY_IT);
	}

	public void playInPlayList(Podcast podcast) {
		// Found by equals; a podcast that is not in the list is ignored.
		int index = mPlayList.indexOf(podcast);
		if (index != -1) {
			mCurrentPosition = index;
			mPlayerController.mHandler.sendEmptyMessage(PLAY_IT);
		}
	}

	/**
	 * Wraps around, so size 3 at position 2 moves to 0; a single-item list does nothing.
	 */
	public void playNext() {
		if (mPlayList.size() > 1) {
			int index = mCurrentPosition + 1;
			if (index >= mPlayList.size())
				index = 0;

			mCurrentPosition = index;
			mPlayerController.mHandler.sendEmptyMessage(PLAY_IT);
		}
	}

	/**
	 * Wraps backwards, so size 3 at position 0 moves to 2.
	 */
	public void playPrevious() {
		if (mPlayList.size() > 1) {
			int index = mCurrentPosition - 1;
			if (index < 0)
				index = mPlayList.size() - 1;

			mCurrentPosition = index;
			mPlayerController.mHandler.sendEmptyMessage(PLAY_IT);
		}
	}

	public void addToPlayList(Podcast podcast) {
		if (!mPlayList.contains(podcast))
			mPlayList.add(podcast);

		// Starts automatically only when this is the first queued item and nothing is playing or
		// paused.
		if (mPlayList.size() == 1 && !mMediaPlayer.isPlaying()
				&& !mMediaPlayer.isPaused()) {
			mCurrentPosition = 0;
			mPlayerController.mHandler.sendEmptyMessage(PLAY_IT);
		}
	}

	public void startMediaPlayer() {
		mPlayerController.mHandler.sendEmptyMessage(RESUME);
	}

	/**
	 * Serializes every player state change on one looper thread.
	 */
	class PlayerController extends Thread {
		public Handler mHandler;

		public void run() {
			Looper.prepare();
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					synchronized (this) {
						// Copies the message, because the original is recycled after handling,
						// then drops queued duplicates of the same code. A burst of PLAY_IT
						// requests within 1.5 s collapses into one PLAY, which reads
						// mCurrentPosition as it is when PLAY fires.
						msg = this.obtainMessage(msg.what);
						this.removeMessages(msg.what);
					}
					switch (msg.what) {
					case (PLAY_IT):
							msg.what = PLAY;
							this.sendMessageDelayed(msg, 1500);
							break;
					case (PLAY):
							Podcast newtrack;
							synchronized (mPlayList) {
								if (mPlayList.isEmpty())
									break;
								newtrack = mPlayList.get(mCurrentPosition);
							}
							Podcast currenttrack = mMediaPlayer
									.getCurrentTrack();
							// Loads only if nothing is loaded or the chosen track differs from the
							// loaded one, so repeated requests do not restart it.
							if (mMediaPlayer.isEmpty()
									|| currenttrack == null
									|| (newtrack != null && newtrack.getGUID() != currenttrack
											.getGUID()))
								initializePlayer(newtrack);
							break;
					case PAUSE:
						// Saves the position and leaves the foreground, so a paused service shows
						// no ongoing notification.
						if (!mMediaPlayer.isEmpty()) {
							mMediaPlayer.pause();
							mStorage.putPodcastElapsed(
									mMediaPlayer.getCurrentTrack(), elapsed());
							stopForeground(true);
							wifiLock.release();
						}
						break;
					case RESUME:
						// Resumes only from the prepared or paused state; the notification is
						// built before start so the service is in the foreground while playing.
						if (mMediaPlayer.isPrepared()
								|| mMediaPlayer.isPaused()) {
							startNotification();
							mMediaPlayer.start();
							mMediaPlayer.setVolume(1f, 1f);
							wifiLock.acquire();
						}
						break;
					default:
						break;
					}
				}
			};
			mThreadsReady.countDown();
			Looper.loop();
		}
	}

	public class PlayerPhoneStateListener extends PhoneStateListener {
		/**
		 * Ensures that returning to idle only resumes playback that ringing paused.
		 */
		private boolean pausedByRinging = false;

		@Override
		public void onCallStateChanged(final int state,
				final String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				if (mMediaPlayer.isPlaying()) {
					pauseMediaPlayer();
					pausedByRinging = true;
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				if (pausedByRinging) {
					startMediaPlayer();
					pausedByRinging = false;
				}
				break;
			}
		}
	}

	/**
	 * Posts UPDATE to itself every 100 ms while shouldUpdate holds; setClient starts the loop and
	 * removeClient stops it.
	 */
	class UpdateThread extends Thread {
		public static final int UPDATE = 100;
		public Handler mHandler;
		public boolean shouldUpdate = false;

		public void run() {
			Looper.prepare();
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == UpdateThread.UPDATE) {
						updateClient();
					}
					if (shouldUpdate)
						this.sendEmptyMessageDelayed(UPDATE, 100);
				}
			};
			mThreadsReady.countDown();
			Looper.loop();
		}
	}

	/**
	 * The error notification uses a separate id, so stopForeground never removes it.
	 */
	public static int NOTIFICATION_ID = 111;
	private static int NOTIFICATION_ERROR_ID = 110;
	private NotificationUtils mNotificationUtils;

	public void updateNotification() {
		// Has no effect until startNotification has created the view; the cover is set only if it
		// is already on disk.
		if (mNotificationView != null) {
			Podcast podcast = mMediaPlayer.getCurrentTrack();
			if (podcast != null) {
				Bitmap b = mImageCache.getBitmapFromDiskCache(podcast
						.getImageUrl(mCoverWidthPixels));
				if (b != null)
					mNotificationView.setImageViewBitmap(
							R.id.notification_image, b);
				mNotificationView.setTextViewText(R.id.notification_title,
						podcast.getTitle());
				mNotificationUtils.setTextViewStyle(mNotificationView, R.id.notification_title);
			}
		}
	}

	/**
	 * Builds an ongoing notification with the custom layout, whose tap opens Main, and puts the
	 * service in the foreground.
	 */
	private void startNotification() {
		Notification notification = new Notification(R.drawable.ic_launcher,
				"", System.currentTimeMillis());
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		mNotificationView = new RemoteViews(getPackageName(),
				R.layout.notification_play);

		Intent intent = new Intent(this, Main.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		notification.setLatestEventInfo(this, "", "", pendingIntent);

		updateNotification();

		notification.contentView = mNotificationView;
		startForeground(NOTIFICATION_ID, notification);
	}

	/**
	 * Used in place of client.onError when no client is attached, so playback failures stay
	 * visible.
	 */
	private void errorNotification() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(
				android.R.drawable.stat_notify_error,
				getString(R.string.error_play), System.currentTimeMillis());

		Intent notificationIntent = new Intent(this, Main.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(getApplicationContext(),
				getText(R.string.error_play),
				getString(R.string.error_play), contentIntent);

		mNotificationManager.notify(NOTIFICATION_ERROR_ID, notification);
	}
}
