/*
 * Shows the play, next and previous controls and forwards each press to the host activity, which
 * must be a MediaPlayerClientActivity. update switches the play button's image to match the player
 * state.
 */
package name.eltebex.podster.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragment;

import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Media.MediaPlayerClientActivity;
import name.eltebex.podster.Media.StatefulMediaPlayer;
import name.eltebex.podster.R;

public class PlayerFragment extends SherlockFragment {
    MediaPlayerClientActivity mActivity;

    private ImageButton mNextButton;
    private ImageButton mPlayButton;
    private ImageButton mPrevButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (MediaPlayerClientActivity) getActivity();

        View playerView = inflater.inflate(R.layout.layout_player_controls, null);

        mNextButton = (ImageButton) playerView.findViewById(R.id.player_button_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.playNext();
            }
        });

        mPrevButton = (ImageButton) playerView.findViewById(R.id.player_button_prev);
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.playPrevious();
            }
        });

        mPlayButton = (ImageButton) playerView.findViewById(R.id.player_button_play);
        // Pause or resume is chosen from the activity's state at click time, so the button acts
        // correctly even before update has swapped its image.
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mActivity.isPlaying()) {
                    mActivity.pause();
                } else {
                    mActivity.resume();
                }
            }
        });

        return playerView;
    }

    /**
     * The button image follows the activity's StatefulMediaPlayer: the pause image while it plays,
     * the play image otherwise. Nothing changes while the activity has no player.
     */
    public void update(Podcast track) {
        StatefulMediaPlayer mp = mActivity.getMediaPlayer();
        if (mp != null) {
            if (mp.isPlaying()) {
                mPlayButton.setBackgroundResource(R.drawable.pause_button);
            } else {
                mPlayButton.setBackgroundResource(R.drawable.play_button);
            }
        }
    }

}
