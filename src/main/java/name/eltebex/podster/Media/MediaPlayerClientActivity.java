/*
 * Base activity for screens that control playback through a bound MediaPlayerService and queue
 * downloads through TrackDownloderService. onResume binds to both services, starting the player
 * service first if it is not running. onPause detaches this activity as a client and unbinds both.
 * Playback calls are passed to the service only while mBound is true; queries return 0 or an empty
 * list otherwise. The service reports progress back through onProgressUpdate, which shows or hides
 * the mini-player that subclasses supply in mSimplePlayer and mSimplePlayerContainer. The class
 * also builds the search and settings menu and keeps the ImageFetcher that list adapters use.
 */
package name.eltebex.podster.Media;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;

import java.util.ArrayList;

import name.eltebex.podster.Activity.Preference;
import name.eltebex.podster.Activity.TrackListActivity;
import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Data.Program;
import name.eltebex.podster.Fragments.ProgramInfoFragment;
import name.eltebex.podster.Fragments.SimplePlayerFragment;
import name.eltebex.podster.Fragments.TrackInfoFragment;
import name.eltebex.podster.Fragments.TrackListFragment;
import name.eltebex.podster.Media.MediaPlayerService.MediaPlayerBinder;
import name.eltebex.podster.R;
import name.eltebex.podster.Services.TrackDownloderService;
import name.eltebex.podster.Utils.ImageFetcher;

/*
 * Данный класс предоставляет доступ к плееру и
 * делает возможным управление воспроизведением
 * */
public abstract class MediaPlayerClientActivity extends SherlockFragmentActivity implements IMediaPlayerServiceClient,
	TrackDownloderService.DownloadingProgressListener {

	/**
	 * Set on connection and kept after unbinding; mBound, not this field, tells whether calls may
	 * go through.
	 */
	private MediaPlayerService 	mService;
	private StatefulMediaPlayer mMediaPlayer;
	/**
	 * True from onServiceConnected until onPause or onServiceDisconnected. Binding is
	 * asynchronous, so it is still false right after bindToService returns, and calls made in that
	 * gap are silently dropped.
	 */
	private boolean 			mBound;
	/**
	 * Result of the service's setClient; onResume tries registering again while this is false.
	 */
	private boolean 	mClientIsSet = false;	
	private ImageFetcher		mImageFetcher;
	protected SimplePlayerFragment mSimplePlayer;
	protected View mSimplePlayerContainer;
	private TrackDownloderService mDownloadService;
	/**
	 * One connection object reused on every resume, so the unbind in onPause matches the bind in
	 * onResume.
	 */
	private ServiceConnection mDownloadServiceConnection = new DownloaderServiceConnection();
	/**
	 * Used both to bind the download service and to start it once it first connects.
	 */
	private Intent startDownloadService;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Must be set here because LazyAdapter reads it through getImageFetcher in its
		// constructors.
		mImageFetcher = ImageFetcher.getInstance(this);
		startDownloadService = new Intent(this, TrackDownloderService.class);
    }

	public ImageFetcher getImageFetcher(){
		return mImageFetcher;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		// Search item whose action view is a collapsible edit text; its handlers look up that text
		// field each time they run.
		menu.add("Search")
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public boolean onMenuItemClick(final MenuItem item) {
					// The editor listener is attached on click, so the field only reacts to submit
					// once the item has been tapped.
					final EditText searchEditText = (EditText)item.getActionView().findViewById(R.id.search_edit_text);
					
					//*** Start search when submitted
					searchEditText.setOnEditorActionListener(new OnEditorActionListener()
		            {
		                @Override
		                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		                	// Returning false for an empty query lets the editor carry out its
		                	// default action instead of searching.
		                	if (TextUtils.isEmpty(searchEditText.getText().toString())) {
		                		return false;
		                	}
		
		                	String query = searchEditText.getText().toString();
		                	
		                	// For example, submitting "jazz" opens the track list with title
		                	// "jazz", the search source and search query "jazz".
		                	Intent intent = new Intent(MediaPlayerClientActivity.this, TrackListActivity.class);
		        			intent.putExtra(TrackListFragment.EXTRA_TITLE, query);
		        			intent.putExtra(TrackListFragment.EXTRA_TRACKS_SOURCE, TrackListFragment.TRACK_SOURCE_SEARCH);
		        			intent.putExtra(TrackListFragment.EXTRA_SEARCH_QUERY, query);
		        			// Clears and collapses the field before leaving, so it is empty when
		        			// the user returns.
		        			searchEditText.getText().clear();
		        			item.collapseActionView();
		                	startActivity(intent);
		        			
		                    return true;
		                }
		            });
					
					return true;
				}
			})
			.setOnActionExpandListener(new OnActionExpandListener() {
		        @SuppressWarnings("deprecation")
				@Override
		        public boolean onMenuItemActionExpand(MenuItem item) {
		        	final EditText searchEditText = (EditText)item.getActionView().findViewById(R.id.search_edit_text);
		        	// Posted so focus and the keyboard are requested after the expanded view is
		        	// attached.
		        	searchEditText.post(new Runnable() {

						@Override
						public void run() {
							searchEditText.requestFocus();
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
						}
					});
		            return true;
		        }

		        @SuppressWarnings("deprecation")
				@Override
		        public boolean onMenuItemActionCollapse(MenuItem item) {
		        	final EditText searchEditText = (EditText)item.getActionView().findViewById(R.id.search_edit_text);
		        	// Also posted, so the keyboard is hidden using the field's window token after
		        	// collapse.
		        	searchEditText.post(new Runnable() {

						@Override
						public void run() {
							searchEditText.clearFocus();
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
						}
					});

		            return true;
		        }
		    })
			.setIcon(R.drawable.ic_search)
			.setActionView(R.layout.collapsible_edittext)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add("Settings")
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(MediaPlayerClientActivity.this, Preference.class);
					startActivity(intent);
	                return true;
				}
			})
			.setIcon(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
        return super.onCreateOptionsMenu(menu);
    }

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
		    // The cast holds only for the in-process MediaPlayerService binder; the player and
		    // client registration are taken here once it is available.
		    MediaPlayerBinder binder = (MediaPlayerBinder) service;
		    mService = binder.getService();
		    mClientIsSet = mService.setClient( MediaPlayerClientActivity.this );
		    mMediaPlayer = mService.getMediaPlayer();
		    mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		    // Only clears the flag; mService keeps its old reference.
		    mBound = false;
		}
	};

	/**
	 * Refreshes mMediaPlayer from the service before playing, so getMediaPlayer reflects the
	 * current player.
	 */
	public void play(Podcast podcast) {
		if (mBound){
			mMediaPlayer = mService.getMediaPlayer();
			mService.playTrack(podcast);
		}
	}

	public void playInPlayList(Podcast podcast) {
		if (mBound){
			mService.playInPlayList(podcast);
		}
	}

	public void addToPlayList(Podcast podcast) {
		if (mBound){
			mService.addToPlayList(podcast);
		}
	}

	public void seek(int msec) {
		if (mBound){
			mService.seek(msec);
		}
	}

	/**
	 * Elapsed time and duration are 0 while unbound, so callers cannot tell "not connected" from
	 * "at the start".
	 */
	public int elapsed() {
		return (mBound)? mService.elapsed() : 0;
	}

	public int getDuration() {
		return (mBound)? mService.getDuration() : 0;
	}

	public void playNext() {
		if (mBound){
			mService.playNext();
		}
	}

	public void playPrevious() {
		if (mBound){
			mService.playPrevious();
		}
	}

	/**
	 * Returns a new empty list when unbound, never null.
	 */
	public ArrayList<Podcast> getTrackList() {
		return (mBound)? mService.getTrackList() : new ArrayList<Podcast>();
	}

	public void resume() {
		if (mBound){
			mService.startMediaPlayer();
		}
	}

	public void stop() {
		if (mBound){
			mService.resetMediaPlayer();
		}
	}

	public void pause() {
		if (mBound){
			mService.pauseMediaPlayer();
		}
	}
	
	public boolean isPlaying() {
		boolean result = false;
		if (mBound){
			// Re-read from the service because it can hand out a different player object.
			mMediaPlayer = mService.getMediaPlayer();
			result = mMediaPlayer.isPlaying();
		}
		return result;
	}

	/**
	 * Null until the first connection, and may be stale after unbinding.
	 */
	public StatefulMediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if ( !mBound )
			bindToService();
		// Registers this activity as the client if an earlier setClient returned false while the
		// binding stayed up.
		if ( mBound && !mClientIsSet && mService != null )
			mClientIsSet = mService.setClient( MediaPlayerClientActivity.this );
		// Binds the download service on every resume, matched by the unbind in onPause.
		bindService(startDownloadService, mDownloadServiceConnection, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// removeClient stops the service from calling into this paused activity.
		if (mBound) {
			// Delete reference to activity in service
			mService.removeClient();
	        mBound = false;
	    }
		// Detach service
		unbindService(mConnection);
		// The listener is removed before unbinding, while the service reference is still held.
		if(mDownloadService != null)
			mDownloadService.unregisterListener(this);

		unbindService(mDownloadServiceConnection);
	}
	
	
	public void bindToService() {
		// Bind to MediaPlayerService
		Intent intent = new Intent(this, MediaPlayerService.class) ;
	    // A service started with startService keeps running after its clients unbind, so playback
	    // can continue when no activity is in front.
	    if ( MediaPlayerServiceRunning() ){
	    	bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	    }
	    else{
	    	startService(intent);
	    	bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	    }
	}

	private boolean MediaPlayerServiceRunning(){
    	boolean running = false;
    	ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
    	// Scans every running service and compares class names with MediaPlayerService.
    	for(RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)){
    		if(MediaPlayerService.class.getName().equals(service.service.getClassName()))
    			running = true;
    	}
    	return running;
    }
	
	public void showProgramInfo(Program program) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// Removes an existing dialog with the same tag so only one program dialog shows; the back
		// stack entry lets Back dismiss it.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("program_info");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// The program goes to the dialog as a Serializable argument, so it survives the fragment
		// being recreated.
		DialogFragment programInfo = new ProgramInfoFragment();
		Bundle args = new Bundle();
		args.putSerializable(ProgramInfoFragment.PARAM_PROGRAM, program);
		programInfo.setArguments(args);
		programInfo.show(ft, "program_info");
	}

	public void showTrackInfo(Podcast podcast) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// Same pattern as showProgramInfo, using the "podcast_info" tag and the podcast as the
		// argument.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("podcast_info");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		DialogFragment trackInfo = new TrackInfoFragment();
		Bundle args = new Bundle();
		args.putSerializable(TrackInfoFragment.PARAM_PODCAST, podcast);
		trackInfo.setArguments(args);
		trackInfo.show(ft, "podcast_info");
	}

	@Override
	public void onProgressUpdate(final Podcast podcast, int progress) {
		// The service may call this off the main thread, so view changes are posted to the UI
		// thread.
		MediaPlayerClientActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				// A null podcast hides the mini-player; a non-null one shows it and refreshes its
				// content. Both views must already be set by the subclass.
				if (podcast == null) {
					if (mSimplePlayerContainer.getVisibility() == View.VISIBLE)
						mSimplePlayerContainer.setVisibility(View.GONE);
				} else {
					if (mSimplePlayerContainer.getVisibility() == View.GONE)
						mSimplePlayerContainer.setVisibility(View.VISIBLE);
					mSimplePlayer.update(podcast);
				}
			}
		});
	}

	@Override
	public void onInitializePlayerStart(String description) {

	}

	@Override
	public void onInitializePlayerSuccess() {
	}

	@Override
	public void onBufferingProgress(int percent) {

	}

	// Добавляет подкаст в закачку через сервис загрузки.
	public void downloadPodcast(Podcast podcast) {
		// Needs the download service to be connected; mDownloadService is set only in
		// DownloaderServiceConnection.
		mDownloadService.addToDownload(podcast);
	}

	private final class DownloaderServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// On first connection the reference is cached and the service is also started, so it
			// keeps running after onPause unbinds it.
			if (mDownloadService == null) {
				mDownloadService = ((TrackDownloderService.TrackServiceBinder) service).getService();
				MediaPlayerClientActivity.this.startService(startDownloadService);
			}
			// Registers on every connection, pairing with the unregister in onPause.
			mDownloadService.registerListener(MediaPlayerClientActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared so onPause skips unregistering from a service that is gone.
			mDownloadService = null;

		}
	}

	@Override
	public void onProgress(int percentage, Podcast podcast) {

	}

	@Override
	public void onSuccess(Podcast podcast) {
	}

	@Override
	public void onError(Podcast podcast) {
	}

	@Override
	public void onError() {
		// Uses the application context, so the toast does not depend on the activity's window.
		Toast.makeText(getApplicationContext(), R.string.error_play, Toast.LENGTH_LONG).show();
	}
	
}
