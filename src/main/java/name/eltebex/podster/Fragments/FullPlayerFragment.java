/*
 * Drives the full-screen player: a cover-flow gallery of the service's track list, a large cover,
 * the title, the elapsed time and a seek bar. The host activity must be a
 * MediaPlayerClientActivity, and it supplies the track list, playback position, image fetcher and
 * playback commands. update is called with the current track. It refreshes the time and seek bar,
 * and when the track changes it also refreshes the cover, title and gallery selection. The seek
 * listener and update share updateSeek and countToWait, so polling does not overwrite the bar
 * while the user drags it or just after release.
 */
package name.eltebex.podster.Fragments;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Media.MediaPlayerClientActivity;
import name.eltebex.podster.PodsterApi;
import name.eltebex.podster.R;
import name.eltebex.podster.Utils.Formatter;
import name.eltebex.podster.Utils.ImageFetcher;
import name.eltebex.podster.Views.CoverFlow;

public class FullPlayerFragment extends SherlockFragment {

    private static final String SAVE_GALLERY_POSITION = "save_gallery_position";

    private CoverAdapter mAdapter;
    private CoverFlow mHorizontalView;
    private TextView mTextTimeElapsed;
    private TextView mTextTitle;
    private ImageView mCover;
    private SeekBar mSeekBar;
    private ImageFetcher mImageFetcher;
    private MediaPlayerClientActivity mActivity;
    /**
     * Size string from PodsterApi.GetImageSize for the screen density, passed to getImageUrl for
     * the large cover and for each gallery cover.
     */
    private String mCoverWidthPixels;
    private boolean created = false;
    private Podcast mCurrentPodcast;
    private String mCurrentTitle = "";
    /**
     * False while the user drags the seek bar; update then leaves the bar's max and progress
     * alone.
     */
    private boolean updateSeek = true;
    /**
     * Number of further update calls that skip the seek bar after a drag ends. It is set to 4 on
     * release and counted down to 0 in update.
     */
    int countToWait = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCoverWidthPixels = PodsterApi.GetImageSize(getResources().getDisplayMetrics().densityDpi);
        mImageFetcher = ((MediaPlayerClientActivity) getActivity()).getImageFetcher();
        mActivity = (MediaPlayerClientActivity) getActivity();

        View v = inflater.inflate(R.layout.layout_player_track, null);

        mSeekBar = (SeekBar) v.findViewById(R.id.player_time_line);
        mTextTimeElapsed = (TextView) v.findViewById(R.id.player_time_elapsed);
        mTextTitle = (TextView) v.findViewById(R.id.player_title);

        mSeekBar.setOnSeekBarChangeListener(new TimeLineChangeListener());

        mCover = (ImageView) v.findViewById(R.id.player_cover_single);

        mHorizontalView = (CoverFlow) v.findViewById(R.id.player_covers_view);
        // A negative spacing makes adjacent covers overlap by 40 pixels.
        mHorizontalView.setSpacing(-40);

        mHorizontalView.setAnimationDuration(1000);
        // Selection callbacks are held back during a fling, so a play request is made once the
        // gallery settles rather than for each cover passed.
        mHorizontalView.setCallbackDuringFling(false);

        mHorizontalView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, final int i, long l) {
                mHorizontalView.disableTouched();
                // The play request runs off the UI thread. Playback starts only if
                // isScrollingProgrammatically returns false at the moment the thread runs.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mHorizontalView.isScrollingProgrammatically()) {
                            mActivity.playInPlayList(mAdapter.getItem(i));
                        }
                    }
                }).start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mAdapter = new CoverAdapter(getActivity());
        mHorizontalView.setAdapter(mAdapter);

        loadList();

        // The saved gallery position is applied after loadList has filled the adapter, so the
        // index refers to the reloaded list.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_GALLERY_POSITION)) {
            int position = savedInstanceState.getInt(SAVE_GALLERY_POSITION);
            mHorizontalView.setSelection(position);
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAVE_GALLERY_POSITION, mHorizontalView.getSelectedItemPosition());

        super.onSaveInstanceState(outState);
    }

    public void update(Podcast track) {
        // With no current track, the gallery is emptied if it holds anything; the time, seek bar,
        // cover and title keep their last values.
        if (track == null) {
            if (!mAdapter.isEmpty())
                mAdapter.setPodcasts(null);
            return;
        }
        int elapsedMillis = mActivity.elapsed();
        final String elapsed = Formatter.formatTimeFromMillis(elapsedMillis);
        int duration = mActivity.getDuration();

        // Example: after a drag ends, countToWait is 4, so the next four calls only count it down
        // to 0, and the fifth call again sets max to the duration and progress to the elapsed
        // milliseconds. During the drag, updateSeek is false and nothing is written.
        if (updateSeek) {
            if (countToWait > 0) {
                countToWait--;
            } else {
                mSeekBar.setMax(duration);
                mSeekBar.setProgress(elapsedMillis);
            }
        }

        mTextTimeElapsed.setText(elapsed);
        // Cover, title and gallery selection are refreshed only when the gallery is empty, no
        // track has been shown yet, or the track id differs from the one last shown.
        if (mAdapter.getCount() == 0 || mCurrentPodcast == null || mCurrentPodcast.getId() != track.getId()) {
            mImageFetcher.loadImage(track.getImageUrl(mCoverWidthPixels), mCover);
            mCurrentPodcast = track;
            mTextTitle.setText(track.getTitle());

            if (mAdapter.getCount() == 0)
                loadList();
            // indexOf depends on Podcast equality; the gallery then scrolls to that index with
            // animation.
            int i = mAdapter.mPodcasts.indexOf(track);
            mHorizontalView.setSelection(i, true);
        }
    }

    /**
     * Shows how much of the stream is buffered as the seek bar's secondary progress.
     */
    public void bufferingProgressUpdate(int percent) {
        mSeekBar.setSecondaryProgress(percent);
    }

    private void loadList() {
        ArrayList<Podcast> fromService = mActivity.getTrackList();
        // The adapter is reset only when the service list differs from the one shown, since
        // setPodcasts clears it and triggers a full redraw.
        if (!fromService.equals(mAdapter.mPodcasts)) {
            mAdapter.setPodcasts(fromService);
            mHorizontalView.invalidate();
        }
    }

    /**
     * Serves one ImageView per gallery position and caches it under the position concatenated with
     * the cover URL. A cover is therefore inflated and fetched once per position and URL pair; the
     * view the gallery offers for reuse is ignored.
     */
    private class CoverAdapter extends BaseAdapter {
        private ArrayList<Podcast> mPodcasts = new ArrayList<Podcast>();
        private HashMap<String, ImageView> mViews = new HashMap<String, ImageView>();
        private LayoutInflater mInflater;
        private Activity mActivity;

        private CoverAdapter(Activity activity) {
            mInflater = LayoutInflater.from(activity.getApplicationContext());
            this.mActivity = activity;
        }

        /**
         * Copies the given list into mPodcasts; a null list leaves it empty.
         */
        public void setPodcasts(List podcasts) {
            mPodcasts.clear();
            if (podcasts != null)
                mPodcasts.addAll(podcasts);

            notifyDataSetChanged();
        }

        @Override
        public Podcast getItem(int position) {
            return mPodcasts.get(position);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            String url = getItem(i).getImageUrl(mCoverWidthPixels);
            ImageView cover = mViews.get(i + url);
            if (cover == null) {
                cover = (ImageView) mInflater.inflate(R.layout.layout_cover_item, null);
                mImageFetcher.loadImage(url, cover);
                // Each cover is laid out at 400 by 400 pixels and scaled to fit inside without
                // cropping.
                cover.setLayoutParams(new Gallery.LayoutParams(400, 400));
                cover.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                ((BitmapDrawable) cover.getDrawable()).setAntiAlias(true);
                mViews.put(i + url, cover);
            }

            return cover;
        }

        @Override
        public int getCount() {
            return mPodcasts.size();
        }
    }

    /**
     * Turns user drags into debounced seeks. Each change cancels the pending timer and schedules a
     * new seek 170 ms later, so only the last position of a quick drag reaches the player.
     */
    public class TimeLineChangeListener implements SeekBar.OnSeekBarChangeListener {

        private Timer delayedSeekTimer;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                scheduleSeek(progress);
            }
        }

        private void scheduleSeek(final int progress) {
            if (delayedSeekTimer != null) {
                delayedSeekTimer.cancel();
            }

            delayedSeekTimer = new Timer();
            // The seek runs on the Timer's own thread, not on the UI thread.
            delayedSeekTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mActivity.seek(progress);
                }
            }, 170);
        }


        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            updateSeek = false;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            updateSeek = true;
            countToWait = 4;
        }
    }

}
