/*
 * Builds the full-screen player from three fragments (the track view with covers, the play list
 * and the controls) and passes the player callbacks from MediaPlayerClientActivity on to them. The
 * fragments are added only on a fresh start. After recreation the FragmentManager has already
 * restored them, so both paths end by looking all three up by container id.
 */
package name.eltebex.podster.Activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Fragments.FullPlayerFragment;
import name.eltebex.podster.Fragments.PlayListFragment;
import name.eltebex.podster.Fragments.PlayerFragment;
import name.eltebex.podster.Media.MediaPlayerClientActivity;
import name.eltebex.podster.R;

/*
 * Полноэкранный плеер: обложки с временем, плейлист и кнопки управления.
 */
public class PlayerActivity extends MediaPlayerClientActivity implements IPodsterActivity {
    private FullPlayerFragment mFullPlayer;
    private PlayListFragment mPlayList;
    private PlayerFragment mPlayerControls;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.player);

	FragmentManager fm = getSupportFragmentManager();
	if (savedInstanceState == null) {
	    fm.beginTransaction().replace(R.id.player_track_container, new FullPlayerFragment())
		    .replace(R.id.player_play_list_container, new PlayListFragment())
		    .replace(R.id.player_controls_container, new PlayerFragment()).commit();
	    // Runs the commit at once, so the findFragmentById calls below get the new fragments and
	    // not null.
	    fm.executePendingTransactions();
	}
	mFullPlayer = (FullPlayerFragment) fm.findFragmentById(R.id.player_track_container);
	mPlayList = (PlayListFragment) fm.findFragmentById(R.id.player_play_list_container);
	mPlayerControls = (PlayerFragment) fm.findFragmentById(R.id.player_controls_container);
    }

    @Override
    public void onProgressUpdate(final Podcast podcast, int progress) {
	// The three fragment updates touch views, so they are posted to the UI thread together, in
	// this order.
	runOnUiThread(new Runnable() {
	    public void run() {
		mFullPlayer.update(podcast);
		mPlayList.update(podcast);
		mPlayerControls.update(podcast);
	    }
	});
    }

    @Override
    public void onBufferingProgress(int percent) {
	// Only the track view shows buffering; percent is passed on as it came.
	mFullPlayer.bufferingProgressUpdate(percent);
    }
}
