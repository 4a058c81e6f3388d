/*
 * A title-less dialog showing one program's title, subtitle and cover image. The Program arrives
 * as a Serializable under PARAM_PROGRAM in the fragment arguments, and onCreate reads it before
 * the view is built. The host activity must be a MediaPlayerClientActivity, whose ImageFetcher
 * loads the cover.
 */
package name.eltebex.podster.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import name.eltebex.podster.Data.Program;
import name.eltebex.podster.Media.MediaPlayerClientActivity;
import name.eltebex.podster.PodsterApi;
import name.eltebex.podster.R;
import name.eltebex.podster.Storage.Storage;

public class ProgramInfoFragment extends SherlockDialogFragment {
    public static String PARAM_PROGRAM = "program";
    private Storage mStorage;
    private String mCoverWidthPixels;
    private Program mProgram;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get cover image size
        mCoverWidthPixels = PodsterApi.GetImageSize(getResources().getDisplayMetrics().densityDpi);

        Bundle args = getArguments();
        // The arguments must exist and hold a Program, because onCreateView dereferences mProgram
        // with no check.
        mProgram = (Program)args.getSerializable(PARAM_PROGRAM);

        setStyle(STYLE_NO_TITLE, R.style.Theme_Sherlock_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_program_info, null, false);
        ImageView image = (ImageView) v.findViewById(R.id.info_program_image);
        TextView title = (TextView) v.findViewById(R.id.info_program_text);
        TextView description = (TextView) v.findViewById(R.id.info_program_description);

        title.setText(mProgram.getListTitle());
        description.setText(mProgram.getListSubtitle());
        ((MediaPlayerClientActivity)getActivity()).getImageFetcher().loadImage(mProgram.getImageUrl(mCoverWidthPixels), image);

        return v;
    }

}
