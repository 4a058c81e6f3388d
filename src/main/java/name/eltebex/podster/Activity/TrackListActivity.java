package name.eltebex.podster.Activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;

import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Fragments.SimplePlayerFragment;
import name.eltebex.podster.Fragments.TrackListFragment;
import name.eltebex.podster.Media.MediaPlayerClientActivity;
import name.eltebex.podster.R;
import name.eltebex.podster.Services.TrackDownloderService;

/*
 * Список подкастов рубрики, программы, новостей или поиска.
 * Параметры интента становятся аргументами TrackListFragment.
 */
public class TrackListActivity extends MediaPlayerClientActivity implements IPodsterActivity {

    private TrackDownloderService mDownloadService;
    private Intent startDownloadService;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
	    mDownloadService = ((TrackDownloderService.TrackServicerBinder) service).getService();
	    startService(startDownloadService);
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
	    mDownloadService = null;
	}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.track_list);
	mSimplePlayerContainer = findViewById(R.id.main_fragment_simple_player);
	startDownloadService = new Intent(this, TrackDownloderService.class);

	FragmentManager fm = getSupportFragmentManager();
	if (savedInstanceState == null) {
	    TrackListFragment tracks = new TrackListFragment();
	    tracks.setArguments(getIntent().getExtras());
	    mSimplePlayer = new SimplePlayerFragment();
	    fm.beginTransaction().replace(R.id.track_list_fragment_container, tracks)
		    .replace(R.id.main_fragment_simple_player, mSimplePlayer).commit();
	} else {
	    mSimplePlayer = (SimplePlayerFragment) fm.findFragmentById(R.id.main_fragment_simple_player);
	}
    }

    // Добавляет подкаст в закачку через сервис загрузки.
    public void downloadPodcast(Podcast podcast) {
	mDownloadService.addToDownload(podcast);
    }

    @Override
    protected void onResume() {
	super.onResume();
	bindService(startDownloadService, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
	super.onPause();
	unbindService(mServiceConnection);
    }
}
