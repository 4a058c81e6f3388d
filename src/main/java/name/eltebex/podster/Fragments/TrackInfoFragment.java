/*
 * Shows one podcast's title, description and cover image in an untitled dialog. The podcast comes
 * from the fragment arguments under PARAM_PODCAST, and the image is loaded through the hosting
 * MediaPlayerClientActivity's image fetcher at a size chosen from the screen density.
 */
package name.eltebex.podster.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Media.MediaPlayerClientActivity;
import name.eltebex.podster.PodsterApi;
import name.eltebex.podster.R;

public class TrackInfoFragment extends SherlockDialogFragment {

    public static String PARAM_PODCAST = "podcast";

    private String mCoverWidthPixels;

    private Podcast mPodcast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The size is worked out once from the display density and is then used to build the cover
        // image URL.
        mCoverWidthPixels = PodsterApi.GetImageSize(getResources()
                .getDisplayMetrics().densityDpi);
        // The arguments must hold a Podcast under PARAM_PODCAST; it is read again each time the
        // fragment is created.
        mPodcast = (Podcast) getArguments().getSerializable(PARAM_PODCAST);
        setStyle(STYLE_NO_TITLE, R.style.Theme_Sherlock_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so the dialog supplies the layout's container.
        View v = inflater.inflate(R.layout.layout_program_info, null, false);

        ImageView image = (ImageView) v.findViewById(R.id.info_program_image);
        TextView title = (TextView) v.findViewById(R.id.info_program_text);
        TextView description = (TextView) v
                .findViewById(R.id.info_program_description);

        title.setText(mPodcast.getListTitle());
        description.setText(mPodcast.getDescription());

        ((MediaPlayerClientActivity) getActivity()).getImageFetcher()
                .loadImage(mPodcast.getImageUrl(mCoverWidthPixels), image);

        return v;
    }
}
