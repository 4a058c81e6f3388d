/*
 * Builds a home screen list whose headers show two featured programs (author and partner), a row
 * of navigation shortcuts and up to three news podcasts, followed by the user's favorite programs.
 * Each block is restored from the saved Bundle when present, otherwise filled by one of four
 * loaders: onCreateLoader picks the loader by id and onLoadFinished routes each result into its
 * views. The checked state of the three news rows lives in mSelectedNews, keyed 0 to 2, and is
 * shared by the checkbox listeners, isActionMode and the action mode callback. Checking the first
 * news row opens a contextual action mode, unchecking the last one closes it, and closing the mode
 * clears all selections. onActivityCreated adds the header views before a real adapter is set, so
 * the favorites rows start after three header positions.
 */
package name.eltebex.podster.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import name.eltebex.podster.Activity.IPodsterActivity;
import name.eltebex.podster.Activity.TrackListActivity;
import name.eltebex.podster.Cache.Cache;
import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Data.Program;
import name.eltebex.podster.LazyAdapter.LazyAdapter;
import name.eltebex.podster.Main;
import name.eltebex.podster.Media.MediaPlayerClientActivity;
import name.eltebex.podster.PodsterApi;
import name.eltebex.podster.R;
import name.eltebex.podster.Storage.Storage;
import name.eltebex.podster.Utils.FlurryUtils;
import name.eltebex.podster.Utils.ImageFetcher;

import org.json.JSONException;

/**
 * One raw ArrayList LoaderCallbacks pair serves the news, program and favorites loaders, so
 * results are told apart only by loader id.
 */
public class NewsFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<ArrayList> {
    private final static int ID_SAVE = 0;
    private final static int ID_DELETE = 1;

    /**
     * Bundle keys are the class simple name plus a suffix; go by the constant, not its suffix,
     * since the news key ends in ".favorites" and the favorites key ends in ".list".
     */
    private static final String KEY_SAVED_PROGRAM_FAVORITES =
            NewsFragment.class.getSimpleName() + ".list";
    private static final String KEY_SAVE_PROGRAM_AUTHOR =
            NewsFragment.class.getSimpleName() + ".program_author";
    private static final String KEY_SAVE_PROGRAM_PARTNER =
            NewsFragment.class.getSimpleName() + ".program_partner";
    private static final String KEY_SAVE_PODCAST_NEWS =
            NewsFragment.class.getSimpleName() + ".favorites";
    private static final String KEY_SAVE_SELECTED =
            NewsFragment.class.getSimpleName() + ".selected";

    private static final int ITEM_LAYOUT = R.layout.layout_author_list_item;

    /**
     * Loader ids are registered on the activity's support LoaderManager, not the fragment's, so
     * they share one id space with anything else that uses that manager.
     */
    private static final int LOADER_ID_NEWS = 0;
    private static final int LOADER_ID_PROGRAMS_PARTNERS = 1;
    private static final int LOADER_ID_PROGRAMS_AUTHORS = 2;
    private static final int LOADER_ID_FAVORITES = 3;

    private Cache mCache;
    private ActionMode mActionMode;
    private Podcast mSelectedPodcast = null;

    /**
     * Size token from PodsterApi.GetImageSize for the screen density, passed to every getImageUrl
     * call so covers are requested at one size.
     */
    private String mCoverWidthPixels;

    private Program mAuthorProgram;
    private ImageView mAuthorProgramImage;
    private TextView mAuthorProgramText;
    private View mAuthorProgramView;

    private Program mPartnerProgram;
    private ImageView mPartnerProgramImage;
    private TextView mPartnerProgramText;
    private View mPartnerProgramView;

    private View mNews;
    /**
     * News podcasts in loaded order; a podcast's index here is its key in mSelectedNews and the
     * order the action mode walks.
     */
    private ArrayList<Podcast> mNewsList;
    /**
     * Maps news row index 0, 1 or 2 to its checked state; isActionMode unboxes all three keys, so
     * all three must be present before it runs.
     */
    private HashMap<Integer, Boolean> mSelectedNews = new HashMap();
    /**
     * Row checkboxes, found in setNews; they stay null until news is shown, which is why
     * deselectAllNews checks each one.
     */
    private CheckBox mFirstNew;
    private CheckBox mSecondNew;
    private CheckBox mThirdNew;

    private FavoriteAdapter mAdapter;
    private ImageFetcher mImageFetcher;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Work that needs the activity happens here, after it is created, since the fetcher and
        // loader manager come from it.
        super.onActivityCreated(savedInstanceState);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        mCoverWidthPixels = PodsterApi.GetImageSize(displayMetrics.densityDpi);

        setEmptyText(getString(R.string.list_is_empty));

        mCache = new Cache(getActivity().getApplicationContext());
        // The host activity must be a MediaPlayerClientActivity, otherwise this cast throws; its
        // shared ImageFetcher loads every cover on this screen.
        mImageFetcher = ((MediaPlayerClientActivity) getActivity()).getImageFetcher();

        LayoutInflater inflater = (LayoutInflater)
                getActivity().getApplicationContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent because the view is added to the list as a header later, not
        // attached here.
        View programView = inflater.inflate(R.layout.layout_two_programs, null);
        mAuthorProgramView = programView.findViewById(R.id.news_author_program_view);
        mPartnerProgramView = programView.findViewById(R.id.news_partner_program_view);
        mAuthorProgramImage = (ImageView) programView.findViewById(R.id.news_author_program_image);
        mPartnerProgramImage = (ImageView) programView.findViewById(R.id.news_partner_program_image);
        mAuthorProgramText = (TextView) programView.findViewById(R.id.news_author_program_text);
        mPartnerProgramText = (TextView) programView.findViewById(R.id.news_partner_program_text);

        View menu = inflater.inflate(R.layout.layout_menu, null);

        // заполняем меню
        View menuItem = menu.findViewById(R.id.news_menu_favorites);
        // Each shortcut only switches the action bar navigation to a section index defined in
        // Main; the fragment does no loading for it.
        menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionBar actionBar = getSherlockActivity().getSupportActionBar();
                actionBar.setSelectedNavigationItem(Main.ITEM_FAVORITES);
            }
        });
        menuItem = menu.findViewById(R.id.news_menu_program);
        menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionBar actionBar = getSherlockActivity().getSupportActionBar();
                actionBar.setSelectedNavigationItem(Main.ITEM_PROGRAMS);
            }
        });
        menuItem = menu.findViewById(R.id.news_menu_rubrics);
        menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionBar actionBar = getSherlockActivity().getSupportActionBar();
                actionBar.setSelectedNavigationItem(Main.ITEM_RUBRICS);
            }
        });
        menuItem = menu.findViewById(R.id.news_menu_saved);
        menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionBar actionBar = getSherlockActivity().getSupportActionBar();
                actionBar.setSelectedNavigationItem(Main.ITEM_SAVED);
            }
        });

        // загрузка / восстановление новостей
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SAVE_SELECTED)) {
            // Restores which news rows were checked; the else branch fills keys 0 to 2 with false,
            // and at this point the checkboxes are still null, so only the map changes.
            mSelectedNews = (HashMap) savedInstanceState.getSerializable(KEY_SAVE_SELECTED);
        } else {
            deselectAllNews();
        }
        mNews = inflater.inflate(R.layout.layout_three_news, null);
        TextView more = (TextView) mNews.findViewById(R.id.news_more);
        // "More" opens the full news list in TrackListActivity instead of growing the three rows
        // here.
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getSherlockActivity(), TrackListActivity.class);
                intent.putExtra(TrackListFragment.EXTRA_TRACKS_SOURCE, TrackListFragment.TRACK_SOURCE_NEWS);
                startActivity(intent);
            }
        });
        // Saved news skips the network; otherwise initLoader returns the existing loader for this
        // id if one exists, and forceLoad is needed because AsyncTaskLoader does not start loading
        // on its own.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SAVE_PODCAST_NEWS)) {
            mNewsList = (ArrayList<Podcast>) savedInstanceState.getSerializable(KEY_SAVE_PODCAST_NEWS);
            setNews(mNewsList);
        } else {
            getSherlockActivity().getSupportLoaderManager().initLoader(LOADER_ID_NEWS, null, this).forceLoad();
        }
        // загрузка / восстановление основного автора и редакцию
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SAVE_PROGRAM_AUTHOR)) {
            // Author program lookup runs from saved state, then the Storage database, and only
            // then the network, so a restart with stored programs makes no request.
            mAuthorProgram = (Program) savedInstanceState.getSerializable(KEY_SAVE_PROGRAM_AUTHOR);
        }
        if (mAuthorProgram != null) {
            setAuthorProgramView();
        } else {
            // смотрим есть ли в БД
            ArrayList<Program> authorPrograms = new Storage(
                    getActivity().getApplicationContext()).getPrograms(Program.TYPE_AUTHOR);
            // An empty database result means no earlier ProgramLoader run has stored author
            // programs yet; the program type travels to the loader in the Bundle.
            if (authorPrograms.isEmpty()) {
                // нигде нет такого - грузим из Net
                Bundle extra = new Bundle();
                extra.putString(ProgramLoader.TYPE, Program.TYPE_AUTHOR);
                getSherlockActivity().getSupportLoaderManager().
                        initLoader(LOADER_ID_PROGRAMS_AUTHORS, extra, this).forceLoad();
            } else {
                // Есть - в БД
                setAuthorProgramView(authorPrograms);
            }
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SAVE_PROGRAM_PARTNER)) {
            mPartnerProgram = (Program) savedInstanceState.getSerializable(KEY_SAVE_PROGRAM_PARTNER);
        }
        // Same three-step lookup as the author program, for the partner program and its own loader
        // id.
        if (mPartnerProgram != null) {
            setPartnerProgramView();
        } else {
            // смотрим есть ли в БД
            ArrayList<Program> partnerPrograms = new Storage(
                    getActivity().getApplicationContext()).getPrograms(Program.TYPE_PARTNER);
            if (partnerPrograms.isEmpty()) {
                // нигде нет такого - грузим из Net
                Bundle extra = new Bundle();
                extra.putString(ProgramLoader.TYPE, Program.TYPE_PARTNER);
                getSherlockActivity().getSupportLoaderManager().
                        initLoader(LOADER_ID_PROGRAMS_PARTNERS, extra, this).forceLoad();
            } else {
                // Есть - в БД
                setPartnerProgramView(partnerPrograms);
            }
        }

        // Headers are added while the list has no adapter, because older ListView versions reject
        // addHeaderView after a non-header adapter is set; each header is passed as
        // non-selectable, so only its own listeners react to taps.
        setListAdapter(null);
        getListView().addHeaderView(programView, null, false);
        getListView().addHeaderView(menu, null, false);
        getListView().addHeaderView(mNews, null, false);

        // The adapter is set after the three headers, so list position 3 is the first favorite
        // row.
        mAdapter = new FavoriteAdapter(getActivity());
        setListAdapter(mAdapter);
        // During a fling, image loading is paused so scrolling is not slowed by decoding; any
        // other scroll state resumes it.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == SCROLL_STATE_FLING) {
                    mImageFetcher.setPauseWork(true);
                } else {
                    mImageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });

        // load / create избранное
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SAVED_PROGRAM_FAVORITES)) {
            // Saved favorites are shown at once; otherwise the list shows its progress state until
            // the favorites loader finishes in onLoadFinished.
            setListShown(true);
            ArrayList<Program> list = (ArrayList<Program>)
                    savedInstanceState.getSerializable(KEY_SAVED_PROGRAM_FAVORITES);
            mAdapter.setList(list);
            mAdapter.notifyDataSetChanged();
        } else {
            setListShown(false);
            getSherlockActivity().getSupportLoaderManager().
                    initLoader(LOADER_ID_FAVORITES, null, this).forceLoad();
        }

        // A color hint of 0 is transparent, so the list does not draw a solid background behind
        // rows while scrolling.
        getListView().setCacheColorHint(0);

        // If any news row was checked before recreation, the action mode is opened again;
        // mSelectedNews was already filled above, so isActionMode can read all three keys.
        if (isActionMode()) {
            mActionMode = getSherlockActivity().
                    startActionMode(new NewsActionModeProperties());
        }
    }

    /**
     * The map is cleared before the checkboxes, so any checkbox listener fired by
     * setChecked(false) already sees no selection.
     */
    private void deselectAllNews() {
        mSelectedNews.put(0, false);
        mSelectedNews.put(1, false);
        mSelectedNews.put(2, false);
        if(mFirstNew != null) {
            mFirstNew.setChecked(false);
        }
        if(mSecondNew != null) {
            mSecondNew.setChecked(false);
        }
        if(mThirdNew != null) {
            mThirdNew.setChecked(false);
        }
    }

    /**
     * True when at least one of the three news rows is checked; each get unboxes a Boolean, so
     * keys 0, 1 and 2 must all exist.
     */
    private boolean isActionMode() {
        return mSelectedNews.get(0) || mSelectedNews.get(1) || mSelectedNews.get(2);
    }

    /**
     * Reloads the favorite programs list
     */
    public void updateFavorites(){
        // Reuses the favorites loader if it exists and reruns its query; the new list reaches the
        // adapter through onLoadFinished.
        getSherlockActivity().getSupportLoaderManager().
                initLoader(LOADER_ID_FAVORITES, null, this).forceLoad();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Programs are saved even when null; favorites and news are saved only when non-empty, so
        // an empty list is loaded again after recreation.
        outState.putSerializable(KEY_SAVE_PROGRAM_AUTHOR, mAuthorProgram);
        outState.putSerializable(KEY_SAVE_PROGRAM_PARTNER, mPartnerProgram);
        if (getListAdapter() != null) {
            // getList is the stored list, which the placeholder row of FavoriteAdapter does not
            // add to.
            ArrayList<Program> list = ((LazyAdapter) getListAdapter()).getList();
            if (!list.isEmpty()) {
                outState.putSerializable(KEY_SAVED_PROGRAM_FAVORITES, list);
            }
        }
        if (mNewsList != null && !mNewsList.isEmpty()) {
            outState.putSerializable(KEY_SAVE_PODCAST_NEWS, mNewsList);
        }
        // Selection is always saved so a recreated fragment can reopen its action mode.
        outState.putSerializable(KEY_SAVE_SELECTED, mSelectedNews);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // With no favorites the only row is the placeholder, so taps on it open nothing.
        if (!mAdapter.getList().isEmpty()) {
            // Positions count the three headers; for example, position 4 gives newPos 1, the
            // second favorite.
            int newPos = position - getListView().getHeaderViewsCount();
            Intent intent = new Intent(getActivity().getApplicationContext(),
                    TrackListActivity.class);
            intent.putExtra(TrackListFragment.EXTRA_TRACKS_SOURCE, TrackListFragment.TRACK_SOURCE_PROGRAM);
            intent.putExtra(TrackListFragment.EXTRA_PLAY_LIST, mAdapter.getItem(newPos));
            intent.putExtra(TrackListFragment.EXTRA_TITLE, mAdapter.getList().get(newPos).getListTitle());
            startActivity(intent);
        }
    }

    /**
     * Expects at least one podcast; rows beyond the list size are hidden, so a two-item list hides
     * the third row. setNew reads mNewsList, so callers set it before calling here.
     */
    private void setNews(ArrayList<Podcast> list) {
        View view1 = mNews.findViewById(R.id.news_first);
        mFirstNew = (CheckBox) view1.findViewById(R.id.list_item_select);
        View view2 = mNews.findViewById(R.id.news_second);
        mSecondNew = (CheckBox) view2.findViewById(R.id.list_item_select);
        View view3 = mNews.findViewById(R.id.news_third);
        mThirdNew = (CheckBox) view3.findViewById(R.id.list_item_select);

        setNew(view1, list.get(0));
        // Visibility is set on every call so rows hidden by an earlier, shorter list reappear.
        view2.setVisibility(list.size() > 1 ? View.VISIBLE : View.GONE);
        view3.setVisibility(list.size() > 2 ? View.VISIBLE : View.GONE);
        if (list.size() > 1) {
            setNew(view2, list.get(1));
        }
        if (list.size() > 2) {
            setNew(view3, list.get(2));
        }
    }

    /**
     * Used when the news load returns nothing; all three rows stay in place and show the
     * cannot-load text.
     */
    private void setEmptyNews() {
        View view1 = mNews.findViewById(R.id.news_first);
        View view2 = mNews.findViewById(R.id.news_second);
        View view3 = mNews.findViewById(R.id.news_third);
        setEmptyNew(view1);
        setEmptyNew(view2);
        setEmptyNew(view3);
    }

    private void setEmptyNew(View view){
        // The row's progress indicator is hidden so the failure text replaces it.
        view.findViewById(R.id.list_item_progress).setVisibility(View.GONE);

        TextView titleTextView = (TextView) view.findViewById(R.id.list_item_title);
        titleTextView.setText("");

        TextView subtitleTextView = (TextView) view.findViewById(R.id.list_item_subtitle);
        subtitleTextView.setText(getString(R.string.cant_load));

        // Checkbox and info button are hidden so a failed row cannot be selected or inspected.
        view.findViewById(R.id.list_item_select).setVisibility(View.GONE);
        view.findViewById(R.id.list_item_info).setVisibility(View.GONE);
        // The click listener is replaced with a no-op so a play listener from an earlier setNew no
        // longer fires on this row.
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {

                    }
                }
        );
    }

    /**
     * Binds one podcast to a news row: text and cover, a tap that plays or toggles selection, the
     * checkbox tied to mSelectedNews, and the info button.
     */
    private void setNew(final View view, final Podcast podcast) {
        view.findViewById(R.id.list_item_progress).setVisibility(View.GONE);

        TextView titleTextView = (TextView) view.findViewById(R.id.list_item_title);
        titleTextView.setText(podcast.getTitle());

        TextView subtitleTextView = (TextView) view.findViewById(R.id.list_item_subtitle);
        subtitleTextView.setText(podcast.getDescription());

        ImageView cover = (ImageView) view.findViewById(R.id.list_item_image);
        mImageFetcher.loadImage(podcast.getImageUrl(mCoverWidthPixels), cover);

        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // While the action mode is open a row tap toggles its checkbox instead of
                        // playing, which runs the checkbox listener below.
                        if (isActionMode()) {
                            CheckBox checkBox = (CheckBox) view.findViewById(R.id.list_item_select);
                            if (checkBox != null) {
                                checkBox.setChecked(!checkBox.isChecked());
                            }

                        } else {
                            // play this
                            FlurryUtils.logPodcast(FlurryUtils.ID_PODCAST_PLAY_NEWS, podcast);
                            // Playback goes through the host activity, which must be a
                            // MediaPlayerClientActivity.
                            MediaPlayerClientActivity serviceConnector = (MediaPlayerClientActivity) getActivity();
                            serviceConnector.play(podcast);
                        }
                    }
                }
        );
        // indexOf compares with equals; a podcast not found gives -1, and then its checked state
        // is neither restored nor recorded.
        final int i = mNewsList.indexOf(podcast);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.list_item_select);
        // The listener is removed first so restoring the saved state does not start the action
        // mode or change the map.
        checkBox.setOnCheckedChangeListener(null);
        if(i >= 0 && i < 3) {
            checkBox.setChecked(mSelectedNews.get(i));
        }
        //отменяю бесконечный цикл слушателей
        checkBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton,
                                                 boolean b) {
                        // isActionMode is read before the map is updated, so only the first check
                        // opens the mode; for example, checking row 0 with nothing selected starts
                        // it, then records 0 as true.
                        if (b && !isActionMode()) {
                            // when any item selected
                            mActionMode = getSherlockActivity().
                                    startActionMode(new NewsActionModeProperties());
                        }
                        if(i >= 0 && i < 3) {
                            mSelectedNews.put(i, b);
                        }
                        // Runs after the update: unchecking the last checked row, e.g. row 2 when
                        // it alone was true, leaves all false and finishes the mode.
                        if (!b && !isActionMode()) {
                            // when all items deselected
                            mActionMode.finish();
                        }
                    }
                }
        );
        // The checkbox side area toggles the same checkbox, so its listener handles all selection
        // logic.
        final View chkSide = view.findViewById(R.id.checkbox_side);
        if (chkSide != null) {
            chkSide.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            // setChecked() invokes listener
                            // because of view has CheckBox
                            CheckBox chk = (CheckBox) view.findViewById(R.id.list_item_select);
                            if (chk != null) {
                                chk.setChecked(!chk.isChecked());
                            }
                        }
                    }
            );
        }
        // info button shows track details
        ImageView infoButton = (ImageView) view.findViewById(R.id.list_item_info);
        // The info button is made visible here because setEmptyNew may have hidden it on an
        // earlier failed load.
        infoButton.setVisibility(View.VISIBLE);
        infoButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        ((IPodsterActivity) getActivity()).showTrackInfo(podcast);
                    }
                }
        );
    }

    /**
     * Shows the author program in its header slot; the click listener reads mAuthorProgram when
     * tapped, so a later reassignment changes what opens.
     */
    private void setAuthorProgramView(){
        if (mAuthorProgram != null) {
            mImageFetcher.loadImage(mAuthorProgram.getImageUrl(mCoverWidthPixels), mAuthorProgramImage);
            mAuthorProgramText.setText(mAuthorProgram.getListTitle());
            mAuthorProgramView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FlurryUtils.logProgram(FlurryUtils.ID_PROGRAM_OPEN_MAIN_AUTHOR, mAuthorProgram);
                    Intent intent = new Intent(getActivity()
                            .getApplicationContext(), TrackListActivity.class);
                    intent.putExtra(TrackListFragment.EXTRA_TRACKS_SOURCE, TrackListFragment.TRACK_SOURCE_PROGRAM);
                    intent.putExtra(TrackListFragment.EXTRA_PLAY_LIST, mAuthorProgram);
                    intent.putExtra(TrackListFragment.EXTRA_TITLE, mAuthorProgram.getListTitle());
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Picks one program at random from the list; for five programs the index is 0 to 4. An empty
     * list leaves the current program and header unchanged.
     */
    private void setAuthorProgramView(ArrayList<Program> list) {
        if(!list.isEmpty()) {
            Random rand = new Random();
            int index = rand.nextInt(list.size());
            mAuthorProgram = list.get(index);
            setAuthorProgramView();
        }
    }

    /**
     * Partner counterpart of setAuthorProgramView, binding the partner image, title and click
     * target.
     */
    private void setPartnerProgramView(){
        if (mPartnerProgramView != null) {
            mImageFetcher.loadImage(mPartnerProgram.getImageUrl(mCoverWidthPixels), mPartnerProgramImage);
            mPartnerProgramText.setText(mPartnerProgram.getListTitle());
            mPartnerProgramView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FlurryUtils.logProgram(FlurryUtils.ID_PROGRAM_OPEN_MAIN_PARTNER, mPartnerProgram);
                    Intent intent = new Intent(getActivity().getApplicationContext(),
                            TrackListActivity.class);
                    intent.putExtra(TrackListFragment.EXTRA_TRACKS_SOURCE, TrackListFragment.TRACK_SOURCE_PROGRAM);
                    intent.putExtra(TrackListFragment.EXTRA_PLAY_LIST, mPartnerProgram);
                    intent.putExtra(TrackListFragment.EXTRA_TITLE, mPartnerProgram.getListTitle());
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Random pick, as for the author program; an empty list changes nothing.
     */
    private void setPartnerProgramView(ArrayList<Program> list) {
        if(!list.isEmpty()) {
            Random rand = new Random();
            int index = rand.nextInt(list.size());
            mPartnerProgram = list.get(index);
            setPartnerProgramView();
        }
    }

    /**
     * Both program ids share ProgramLoader, which takes its program type from the Bundle given to
     * initLoader; any other id throws.
     */
    @Override
    public Loader<ArrayList> onCreateLoader(int id, Bundle bundle) {
        AsyncTaskLoader loader;
        switch (id) {
            case LOADER_ID_NEWS:
                loader = new NewsDownloader(getActivity());
                break;
            case LOADER_ID_PROGRAMS_AUTHORS:
            case LOADER_ID_PROGRAMS_PARTNERS:
                loader = new ProgramLoader(getActivity().getApplicationContext(), bundle);
                break;
            case LOADER_ID_FAVORITES:
                loader = new FavoritesLoader(getActivity().getApplicationContext());
                break;
            default:
                throw new IllegalArgumentException("wrong loader id");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList> arrayListLoader, ArrayList arrayList) {
        // News results replace mNewsList only when non-empty; an empty result, which is also what
        // a failed download returns, shows the cannot-load rows instead.
        if(arrayListLoader.getId() == LOADER_ID_NEWS) {
            if (!arrayList.isEmpty()) {
                mNewsList = arrayList;
                setNews(arrayList);
            } else {
                setEmptyNews();
            }

        } else if (arrayListLoader.getId() == LOADER_ID_PROGRAMS_AUTHORS) {
            // Program results are applied only while resumed; ProgramLoader has already stored
            // them, so a later onActivityCreated finds them in Storage.
            if(isResumed()) {
                setAuthorProgramView(arrayList);
            }

        } else if (arrayListLoader.getId() == LOADER_ID_PROGRAMS_PARTNERS) {
            if(isResumed()) {
                setPartnerProgramView(arrayList);
            }

        } else if (arrayListLoader.getId() == LOADER_ID_FAVORITES) {
            // set new data into data adapter
            LazyAdapter<Program> adapter = (LazyAdapter<Program>) getListAdapter();
            // The loader result replaces the adapter list; the cast relies on mAdapter having been
            // set in onActivityCreated.
            adapter.setList(arrayList);

            // UI stuff
            if (isResumed()) {
                // Animates the switch from the progress state only while resumed, and switches
                // without animation otherwise.
                setListShown(true);
            } else{
                setListShownNoAnimation(true);
            }
            // refresh data into view
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList> arrayListLoader) {
        // Only the favorites loader feeds the adapter, so only its reset clears the list.
        if (arrayListLoader.getId() == LOADER_ID_FAVORITES) {
            mAdapter.setList(null);
        }
    }

    /**
     * Is loading news from Net
     */
    private static class NewsDownloader extends AsyncTaskLoader<ArrayList> {
        /**
         * Static nested loader, so it holds no reference to the fragment; results reach the
         * fragment only through the loader callbacks.
         */
        private final Activity mActivity;
        private final PodsterApi mPodsterApi;
        private final Cache mCache;


        public NewsDownloader(Activity activity) {
            super(activity.getApplicationContext());
            mActivity = activity;
            mPodsterApi = new PodsterApi();
            mCache = new Cache(activity.getApplicationContext());
        }

        @Override
        public ArrayList<Podcast> loadInBackground() {
            try {
                return mPodsterApi.getMainPage(getContext(),
                        3, 0);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new ArrayList<Podcast>();
        }
    }

    /**
     * Is loading set of programs from Net and saving it into storage
     */
    private static class ProgramLoader extends AsyncTaskLoader<ArrayList> {
        /**
         * Bundle key under which onActivityCreated passes the program type to this loader.
         */
        public static final String TYPE = "program_type";

        private String mType;
        private PodsterApi mPodsterApi;
        private Storage mStorage;

        private ProgramLoader(Context context, Bundle extras) {
            super(context);
            mType = extras.getString(TYPE);
            mPodsterApi = new PodsterApi();
            mStorage = new Storage(context);
        }

        @Override
        public ArrayList loadInBackground() {
            ArrayList<Program> result;
            try {
                result = mPodsterApi.getPrograms(getContext(), mType);
                if(result != null && !result.isEmpty()) {
                    mStorage.putPrograms(result, mType);
                }
                return result;
            } catch (IOException e) {
                e.printStackTrace();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new ArrayList<Program>();
        }
    }

    // адаптер избранных программ; при пустом списке показывает один пустой элемент
    private static class FavoriteAdapter extends ProgramFragment.ProgramLazyAdapter {
        /**
         * Placeholder row, inflated once, shown as the only row when there are no favorites.
         */
        private View mEmptyView;

        public FavoriteAdapter(FragmentActivity activity) {
            super(activity);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                    Activity.LAYOUT_INFLATER_SERVICE);
            mEmptyView = inflater.inflate(R.layout.layout_empty_list_item, null);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With no favorites, the placeholder is returned for the one row; a recycled
            // placeholder, recognized by its empty_list_item id, is not passed to the parent
            // adapter, which gets null and inflates a fresh program row.
            return super.getCount() == 0 ?
                    mEmptyView :
                    super.getView(
                            position,
                            convertView != null && convertView.getId() == R.id.empty_list_item ?
                                    null :
                                    convertView,
                            parent);
        }

        @Override
        public long getItemId(int i) {
            // The single placeholder row gets a fixed id of 1.
            return super.getCount() == 0 ? 1 : super.getItemId(i);
        }

        @Override
        public int getCount() {
            // Never reports zero rows: for example, zero favorites gives a count of 1, which is
            // the placeholder.
            return super.getCount() == 0 ? 1 : super.getCount();
        }
    }
        /**
         * Reads the favorite programs from Storage on the loader's background thread.
         */
        public static class FavoritesLoader extends AsyncTaskLoader<ArrayList>{
        private Storage mStorage;
        public FavoritesLoader(Context context) {
            super(context);
            mStorage = new Storage(context);
        }

        @Override
        public ArrayList loadInBackground() {
            return mStorage.getFavoritePrograms();
        }
    }

    /**
     * Contextual menu for the checked news rows; each action walks mNewsList by index and acts on
     * the indices marked true in mSelectedNews.
     */
    private final class NewsActionModeProperties implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add("Add to play list").
                    setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem _menuItem) {
                                    // containsKey guards the unboxing in case the map lacks an
                                    // index; only checked podcasts are logged and queued.
                                    for (int i = 0; i < mNewsList.size(); i++) {

                                        Podcast selected = mNewsList.get(i);
                                        if(selected != null) {
                                            if((mSelectedNews.containsKey(i) ) && mSelectedNews.get(i)){
                                                FlurryUtils.logPodcast(FlurryUtils.ID_PODCAST_ADD_LIST, selected);
                                                ((MediaPlayerClientActivity) getActivity()).addToPlayList(selected);
                                            }
                                        }
                                    }
                                    // The toast is shown after the loop even when no row was
                                    // queued.
                                    Toast.makeText(getActivity().getApplication(),
                                            R.string.podcast_added_to_playlist, Toast.LENGTH_SHORT).show();
                                    // Returning false leaves the click unconsumed, so it also
                                    // reaches onActionItemClicked, which finishes the mode.
                                    return false;
                                    }
                            }
            ).setIcon(R.drawable.av_add_to_queue_white).
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            menu.add("Download").
                    setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem _menuItem) {
                                    // Downloading goes through the host activity, which here must
                                    // be Main, or the cast throws.
                                    for (int i = 0; i < mNewsList.size(); i++) {
                                        Podcast selected = mNewsList.get(i);
                                        if(selected != null) {
                                            if((mSelectedNews.containsKey(i) ) && mSelectedNews.get(i)){
                                                FlurryUtils.logPodcast(FlurryUtils.ID_PODCAST_DOWNLOAD_STARTED, selected);
                                                ((Main) getActivity()).downloadPodcast(selected);
                                            }
                                        }
                                    }
                                    return false;
                                }
                            }
                    ).setIcon(R.drawable.av_download_alpha).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            // Returning true lets the action mode be shown with the two items added above.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the action mode that the menu was not changed, since it never changes
            // after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Reached after each item's own listener returns false, so every action ends the mode
            // once it has acted.
            mActionMode.finish();
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the mode by any route clears all news selections and unchecks the rows.
            deselectAllNews();
        }
    }
}
