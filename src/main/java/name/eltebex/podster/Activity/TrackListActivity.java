/*
 * Shows a TrackListFragment, whose arguments are the intent's extras, with a SimplePlayerFragment
 * beneath it. It fills the inherited mSimplePlayerContainer and mSimplePlayer fields.
 */
package name.eltebex.podster.Activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import name.eltebex.podster.Fragments.SimplePlayerFragment;
import name.eltebex.podster.Fragments.TrackListFragment;
import name.eltebex.podster.Media.MediaPlayerClientActivity;
import name.eltebex.podster.R;

/*
 * Список подкастов рубрики, программы, новостей или поиска.
 * Параметры интента становятся аргументами TrackListFragment.
 */
public class TrackListActivity extends MediaPlayerClientActivity implements IPodsterActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.track_list);
	mSimplePlayerContainer = findViewById(R.id.main_fragment_simple_player);

	FragmentManager fm = getSupportFragmentManager();
	if (savedInstanceState == null) {
	    TrackListFragment tracks = new TrackListFragment();
	    // Extras such as tracks_sourse pass to the fragment unchanged; getExtras() returns null
	    // for an intent without extras.
	    tracks.setArguments(getIntent().getExtras());
	    mSimplePlayer = new SimplePlayerFragment();
	    fm.beginTransaction().replace(R.id.track_list_fragment_container, tracks)
		    .replace(R.id.main_fragment_simple_player, mSimplePlayer).commit();
	} else {
	    // The FragmentManager has restored the mini-player, so the inherited field is pointed at
	    // that instance and no second one is created.
	    mSimplePlayer = (SimplePlayerFragment) fm.findFragmentById(R.id.main_fragment_simple_player);
	}
    }
}
