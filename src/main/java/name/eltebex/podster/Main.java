/*
 * Hosts the main screens of the app in one layout and switches between them from the action bar's
 * drop-down list. onCreate finds a container view per screen, reattaches fragments saved across
 * recreation or creates the missing ones in a single transaction, sets up the program pager, then
 * installs the navigation list. Each selection reaches switchTo through ListFragmentManager, which
 * hides the previous container, shows the chosen one and refreshes some of the fragments.
 * onSaveInstanceState writes the selected position and fragment references under the same keys
 * onCreate reads back. Download callbacks refresh the stored-podcasts list.
 */
package name.eltebex.podster;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.viewpagerindicator.TitlePageIndicator;

import name.eltebex.podster.Activity.IPodsterActivity;
import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Fragments.FavoritesFragment;
import name.eltebex.podster.Fragments.NewsFragment;
import name.eltebex.podster.Fragments.ProgramFragmentAdapter;
import name.eltebex.podster.Fragments.RubricFragment;
import name.eltebex.podster.Fragments.SimplePlayerFragment;
import name.eltebex.podster.Fragments.StoredFragment;
import name.eltebex.podster.Media.MediaPlayerClientActivity;
import name.eltebex.podster.Services.TrackDownloderService;
import name.eltebex.podster.Utils.FlurryUtils;

/* 
 * Главная активити приложения.
 * 
 * Используется пэйджер вьюшки для навигации на начальном экране.
 * Отдельный списковый адаптер для управления экранами с помощью actionbar navigation.
 * 
 */
public class Main extends MediaPlayerClientActivity implements IPodsterActivity,
	TrackDownloderService.DownloadingProgressListener {
    /**
     * switchTo compares these values directly with the action bar list position, so they must
     * follow the order of entries in R.array.main_menu; reordering only one of the two shows the
     * wrong container.
     */
    public static final int ITEM_MAIN = 0;
    public static final int ITEM_FAVORITES = 1;
    public static final int ITEM_SAVED = 2;
    public static final int ITEM_RUBRICS = 3;
    public static final int ITEM_PROGRAMS = 4;

    // Для каждого экрана - отдельный фрагмент.
    private NewsFragment mNewsFragment;
    private RubricFragment mRubricFragment;
    private StoredFragment mStoredFragment;
    private FavoritesFragment mFavoritesFragment;

    /**
     * All screens are inflated together in the main layout and switchTo only toggles their
     * visibility, so each fragment stays attached while its container is hidden.
     */
    private View mNewsFragmentContainer;
    private View mRubricsFragmentContainer;
    private View mFavoritesFragmentContainer;
    private View mProgramsFragmentContainer;
    private View mStoredFragmentContainer;

    private ListFragmentManager mListManager;

    /**
     * Bundle key for the selected navigation position, written in onSaveInstanceState and read at
     * the end of onCreate.
     */
    private static final String KEY_SAVE_CURRENT_ITEM = "current_item";

    /**
     * -1 matches no ITEM_* value, so the first navigation callback always passes the inequality
     * check in switchTo; the view stays null until then, so that first call hides nothing.
     */
    private int mCurrentFragmentId = -1;
    private View mCurrentFragmentView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	// The theme is set before super.onCreate and setContentView so that the inflated layout
	// already uses it.
	setTheme(R.style.app_theme);

	super.onCreate(savedInstanceState);
	setContentView(R.layout.main);

	mNewsFragmentContainer = findViewById(R.id.main_news_fragment_container);
	mRubricsFragmentContainer = findViewById(R.id.main_rubrics_fragment_container);
	mFavoritesFragmentContainer = findViewById(R.id.main_favorites_fragment_container);
	mStoredFragmentContainer = findViewById(R.id.main_stored_fragment_container);
	mProgramsFragmentContainer = findViewById(R.id.main_programs_fragment_container);
	mSimplePlayerContainer = findViewById(R.id.main_fragment_simple_player);

	// Создаем фрагменты. Если была ориентация - нужно восстановить, чтобы
	// не создавать новые.
	FragmentManager fm = getSupportFragmentManager();
	FragmentTransaction ft = fm.beginTransaction();

	// After recreation, fragments are looked up under the same keys onSaveInstanceState used; a
	// restored fragment is non-null and skips the replace below, so its container does not get a
	// second instance.
	if (savedInstanceState != null) {
	    mNewsFragment = (NewsFragment) getSupportFragmentManager().getFragment(savedInstanceState,
		    NewsFragment.class.getName());
	    mRubricFragment = (RubricFragment) getSupportFragmentManager().getFragment(savedInstanceState,
		    RubricFragment.class.getName());
	    mStoredFragment = (StoredFragment) getSupportFragmentManager().getFragment(savedInstanceState,
		    StoredFragment.class.getName());
	    mFavoritesFragment = (FavoritesFragment) getSupportFragmentManager().getFragment(savedInstanceState,
		    FavoritesFragment.class.getName());
	    // This key joins two class names and must stay identical to the one in
	    // onSaveInstanceState, or the player is recreated on every rotation.
	    mSimplePlayer = (SimplePlayerFragment) getSupportFragmentManager().getFragment(savedInstanceState,
		    SimplePlayerFragment.class.getName() + Main.class.getName());
	}

	if (mNewsFragment == null) {
	    mNewsFragment = new NewsFragment();
	    ft.replace(R.id.main_news_fragment_container, mNewsFragment);
	}

	if (mRubricFragment == null) {
	    mRubricFragment = new RubricFragment();
	    ft.replace(R.id.main_rubrics_fragment_container, mRubricFragment);
	}

	if (mFavoritesFragment == null) {
	    mFavoritesFragment = new FavoritesFragment();
	    ft.replace(R.id.main_favorites_fragment_container, mFavoritesFragment);
	}

	if (mStoredFragment == null) {
	    mStoredFragment = new StoredFragment();
	    ft.replace(R.id.main_stored_fragment_container, mStoredFragment);
	}

	if (mSimplePlayer == null) {
	    mSimplePlayer = new SimplePlayerFragment();
	    ft.replace(R.id.main_fragment_simple_player, mSimplePlayer);
	}

	// One commit covers every fragment created above; if all of them were restored, the
	// transaction is empty.
	ft.commit();

	// Пэйджер для вкладок со списками программ.
	ViewPager pager = (ViewPager) findViewById(R.id.main_programs_pager);
	TitlePageIndicator pageIndicator = (TitlePageIndicator) findViewById(R.id.main_program_titles);
	pager.setAdapter(new ProgramFragmentAdapter(getSupportFragmentManager(), getApplicationContext()));
	// The pager opens on the adapter's second page (index 1), not the first.
	pager.setCurrentItem(1);
	pageIndicator.setViewPager(pager);
	pageIndicator.setSelectedBold(true);
	pageIndicator.setBackgroundColor(getResources().getColor(R.color.grey_head));

	// Активити решает простую задачу - переключить вьюшки на основании
	// выбора navigation. Поэтому здесь и navigation и view-switcher
	mListManager = new ListFragmentManager();

	getSupportActionBar().setDisplayShowTitleEnabled(false);
	// Инициируем список для навигации - на экранные фрагменты.
	ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(getApplicationContext(), R.array.main_menu,
		R.layout.sherlock_spinner_item);
	list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
	getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
	// From here on, every selection in the list goes through mListManager to switchTo; the
	// setSelectedNavigationItem calls below and in onBackPressed rely on this to do the actual
	// switch.
	getSupportActionBar().setListNavigationCallbacks(list, mListManager);

	// A restored position takes priority. Without saved state, an offline device opens on the
	// saved-podcasts screen, because news cannot load without a network. When online, no item is
	// forced here.
	if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SAVE_CURRENT_ITEM)) {
	    getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt(KEY_SAVE_CURRENT_ITEM));
	} else if (!isOnline()) {
	    // Если не онлайн - предлагаем пользователю скачанные подкасты
	    // (смысла показывать новости нет )
	    getSupportActionBar().setSelectedNavigationItem(ITEM_SAVED);
	}
    }

    @Override
    protected void onStop() {
	super.onStop();
	// Paired with startSession in onStart, so each visible period of the activity opens and closes
	// one session.
	FlurryUtils.stopSession(this);
    }

    @Override
    protected void onStart() {
	super.onStart();
	FlurryUtils.startSession(this);
    }

    /**
     * Returns true in every case, so the action bar treats the selection as handled. Selecting the
     * position already shown changes nothing. Example: going from ITEM_MAIN to ITEM_SAVED sets the
     * news container to GONE, makes the stored container VISIBLE and sends a refresh message to
     * the stored list.
     */
    public boolean switchTo(int itemPosition) {
	if (itemPosition != mCurrentFragmentId) {

	    if (mCurrentFragmentView != null)
		mCurrentFragmentView.setVisibility(View.GONE);

	    mCurrentFragmentId = itemPosition;

	    // A position that matches no case still updates mCurrentFragmentId, but the previous
	    // container is already hidden, so no screen is shown.
	    switch (itemPosition) {
	    case ITEM_MAIN:
		mCurrentFragmentView = mNewsFragmentContainer;
		mNewsFragmentContainer.setVisibility(View.VISIBLE);
		// News and favorites are refreshed on every switch so that favorites changed on another
		// screen show up; rubrics and programs are not refreshed.
		mNewsFragment.updateFavorites();
		break;
	    case ITEM_RUBRICS:
		mCurrentFragmentView = mRubricsFragmentContainer;
		mRubricsFragmentContainer.setVisibility(View.VISIBLE);
		break;
	    case ITEM_FAVORITES:
		mCurrentFragmentView = mFavoritesFragmentContainer;
		mFavoritesFragmentContainer.setVisibility(View.VISIBLE);
		mFavoritesFragment.update();
		break;
	    case ITEM_PROGRAMS:
		mCurrentFragmentView = mProgramsFragmentContainer;
		mProgramsFragmentContainer.setVisibility(View.VISIBLE);
		break;
	    case ITEM_SAVED:
		mCurrentFragmentView = mStoredFragmentContainer;
		mStoredFragmentContainer.setVisibility(View.VISIBLE);
		// The refresh is posted as an empty message with what 0 through the fragment's handler,
		// the same way the download callbacks below trigger it.
		mStoredFragment.mUpdateHandler.sendEmptyMessage(0);
		break;
	    }
	}
	return true;

    }

    // Делаем так, что по кнопке BACK всегда приходим на новостной
    // фрагмент.
    @Override
    public void onBackPressed() {
	// From any other screen, Back selects ITEM_MAIN through the navigation listener. Only on the
	// news screen does Back fall through to the default behavior.
	if (mCurrentFragmentId != ITEM_MAIN)
	    getSupportActionBar().setSelectedNavigationItem(ITEM_MAIN);
	else
	    super.onBackPressed();
    }

    /**
     * Bridges the action bar callback to switchTo; only the position is used and itemId is
     * ignored.
     */
    public class ListFragmentManager implements ActionBar.OnNavigationListener {

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
	    return switchTo(itemPosition);
	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	outState.putInt(KEY_SAVE_CURRENT_ITEM, mCurrentFragmentId);

	// Fragment references are stored under their class names so that onCreate can reattach the
	// same instances instead of building new ones.
	if (mNewsFragment != null) {
	    getSupportFragmentManager().putFragment(outState, NewsFragment.class.getName(), mNewsFragment);
	}

	if (mRubricFragment != null) {
	    getSupportFragmentManager().putFragment(outState, RubricFragment.class.getName(), mRubricFragment);
	}

	if (mStoredFragment != null) {
	    getSupportFragmentManager().putFragment(outState, StoredFragment.class.getName(), mStoredFragment);
	}

	if (mFavoritesFragment != null) {
	    getSupportFragmentManager().putFragment(outState, FavoritesFragment.class.getName(), mFavoritesFragment);
	}

	if (mSimplePlayer != null) {
	    getSupportFragmentManager().putFragment(outState,
		    SimplePlayerFragment.class.getName() + Main.class.getName(), mSimplePlayer);
	}

	super.onSaveInstanceState(outState);
    }

    @Override
    public void onSuccess(Podcast podcast) {
	// A finished download and a failed one both change what the stored list should show, so both
	// refresh it the same way.
	mStoredFragment.mUpdateHandler.sendEmptyMessage(0);
    }

    @Override
    public void onError(Podcast podcast) {
	mStoredFragment.mUpdateHandler.sendEmptyMessage(0);
    }

    /**
     * A connection that is still being established counts as online; with no active network,
     * getActiveNetworkInfo returns null and the result is false.
     */
    public boolean isOnline() {
	ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }
}
