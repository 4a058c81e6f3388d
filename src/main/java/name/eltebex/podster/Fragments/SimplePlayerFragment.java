/*
 * A compact player bar that shows the current track's title and description and a play/pause
 * button. The host must be a MediaPlayerClientActivity, which supplies the player state and the
 * play/pause actions. The bar's visibility is first set from whether playback is running, then
 * adjusted by update() as the player state changes. Tapping the bar or its full-screen button
 * opens PlayerActivity.
 */
package name.eltebex.podster.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import name.eltebex.podster.Activity.PlayerActivity;
import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Media.MediaPlayerClientActivity;
import name.eltebex.podster.Media.StatefulMediaPlayer;
import name.eltebex.podster.R;

public class SimplePlayerFragment extends SherlockFragment {
    /**
     * Id of the track whose text is shown. It starts at 0, so update() rewrites the text only when
     * a track id differs from the last one shown.
     */
    private int currentTrackId;
    private MediaPlayerClientActivity mActivity;
    private ImageButton mPlayButton;
    private TextView mTitle;
    private TextView mDescription;
    private View mPlayerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (MediaPlayerClientActivity)getActivity();

        mPlayerView = inflater.inflate(R.layout.layout_player_simple, null);
        mPlayerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Go to player
                Intent intent = new Intent(SimplePlayerFragment.this.getActivity().getApplicationContext(), PlayerActivity.class);
                intent.setAction("podcast_player");
                SimplePlayerFragment.this.getActivity().startActivity(intent);
            }
        });

        mPlayButton = (ImageButton)mPlayerView.findViewById(R.id.player_button_play);
        mTitle = (TextView)mPlayerView.findViewById(R.id.player_title);
        mDescription = (TextView)mPlayerView.findViewById(R.id.player_description);
        // Bind event handlers
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaPlayerClientActivity clientActivity = (MediaPlayerClientActivity)SimplePlayerFragment.this.getActivity();
                // The button only hands off to the activity. Its icon changes in update(), not
                // here.
                if(clientActivity.isPlaying())
                    clientActivity.pause();
                else
                    clientActivity.resume();
            }
        });

        MediaPlayerClientActivity audioPlayer = (MediaPlayerClientActivity)getActivity();
        // At creation the bar is visible only while playback is running. A paused player leaves it
        // hidden until update() runs.
        if(!audioPlayer.isPlaying()) {
            mPlayerView.setVisibility(View.GONE);
        }
        else {
            mPlayerView.setVisibility(View.VISIBLE);
        }

        View fullScreen = mPlayerView.findViewById(R.id.player_button_full_screen);
        fullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Go to player
                Intent intent = new Intent(SimplePlayerFragment.this.getActivity().getApplicationContext(), PlayerActivity.class);
                // Same intent and action as the bar's own click handler, so both routes open the
                // player the same way.
                intent.setAction("podcast_player");
                SimplePlayerFragment.this.getActivity().startActivity(intent);
            }
        });

        return mPlayerView;
    }

    /**
     * Syncs the bar with the player. It does nothing while the activity has no player, and
     * otherwise track must not be null. Playing shows the pause icon and paused shows the play
     * icon, and both force the bar visible.
     */
    public void update(Podcast track) {
        StatefulMediaPlayer mp = mActivity.getMediaPlayer();
        if (mp != null) {
            if (mp.isPlaying()) {
                mPlayButton.setImageResource(R.drawable.pause_button);
                if(mPlayerView.getVisibility() == View.GONE){
                    mPlayerView.setVisibility(View.VISIBLE);
                }
            }
            else if(mp.isPaused()) {
                mPlayButton.setImageResource(R.drawable.play_button);
                if(mPlayerView.getVisibility() == View.GONE){
                    mPlayerView.setVisibility(View.VISIBLE);
                }
            }
            else{
                // Neither playing nor paused: the bar hides only if the activity's track list is
                // empty, and otherwise stays visible so playback can be restarted.
                if(mActivity.getTrackList().isEmpty()){
                    mPlayerView.setVisibility(View.GONE);
                }
                else{
                    if(mPlayerView.getVisibility() == View.GONE){
                        mPlayerView.setVisibility(View.VISIBLE);
                    }
                }
            }
            // The text views are rewritten only when the track changes, not on every state update.
            if(track.getId() != currentTrackId){
                mTitle.setText(track.getTitle());
                mDescription.setText(track.getDescription());
                currentTrackId = track.getId();
            }
        }
    }
}
