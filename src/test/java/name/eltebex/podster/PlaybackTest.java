package name.eltebex.podster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import name.eltebex.podster.Activity.PlayerActivity;
import name.eltebex.podster.Activity.TrackListActivity;
import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Fragments.NewsFragment;
import name.eltebex.podster.Fragments.TrackListFragment;
import name.eltebex.podster.Media.MediaPlayerClientActivity;
import name.eltebex.podster.Media.MediaPlayerService;
import name.eltebex.podster.Media.StatefulMediaPlayer;

/**
 * Playback through MediaPlayerClientActivity and MediaPlayerService; ShadowMediaPlayer is the device, which
 * plays the sources registered with it (podcast id lasts 600 + id seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The id of the service's playback notification; Host.notification returns null for it once
     * the notification is cancelled.
     */
    static final int NOTIFICATION = MediaPlayerService.NOTIFICATION_ID;

    /**
     * Set by startMain; open pauses this controller before building the next activity.
     */
    private ActivityController<Main> controller;
    private Main main;

    static DataSource audio(int id) {
        return DataSource.toDataSource(Host.audio(id));
    }

    /**
     * The duration is in milliseconds with no preparation delay; podcast 59, for example, lasts
     * (600 + 59) * 1000 = 659000 ms, which is the seek bar maximum checked later. It has to be
     * registered before the app sets that source.
     */
    static ShadowMediaPlayer.MediaInfo playable(DataSource source, int id) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((600 + id) * 1000, 0);
        ShadowMediaPlayer.addMediaInfo(source, info);
        return info;
    }

    /**
     * Both checks are needed: a different podcast that is playing, or the right one while paused,
     * fails.
     */
    static boolean plays(MediaPlayerClientActivity activity, int id) {
        return activity.isPlaying() && audio(id).equals(shadowOf(activity.getMediaPlayer()).getDataSource());
    }

    static Host.Condition playing(final MediaPlayerClientActivity activity, final int id) {
        return new Host.Condition() {
            public boolean done() {
                return plays(activity, id);
            }
        };
    }

    /** Paused, and the service done with it (position stored, notification removed). */
    static Host.Condition paused(final MediaPlayerClientActivity activity) {
        // Requiring the notification to be gone ensures the service has finished handling the
        // pause, not just that the player state changed.
        return new Host.Condition() {
            public boolean done() {
                return activity.getMediaPlayer().isPaused() && Host.notification(NOTIFICATION) == null;
            }
        };
    }

    /**
     * Finds the view by id anywhere in the activity's window; it throws if that view isn't a
     * TextView.
     */
    static String text(Activity activity, int id) {
        return Host.text(activity.getWindow().getDecorView(), id);
    }

    /** The width of the image shown: the stand-in's covers are 4 px wide. */
    static int cover(ImageView view) {
        // The cast requires the shown drawable to be a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    /**
     * Reaches the ListFragment list inside the given container through its android.R.id.list
     * child.
     */
    static ListView list(Activity activity, int container) {
        return (ListView) activity.findViewById(container).findViewById(android.R.id.list);
    }

    /**
     * Builds a fresh row from the adapter instead of taking an on-screen child, so it works before
     * the list has laid anything out.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static void tap(ListView list, int position) {
        // Passes the built row, its position and the adapter's id, so the item click listener runs
        // as it would on a user's tap.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    private Main startMain() {
        controller = Host.startMain();
        main = controller.get();
        return main;
    }

    private View header(int position) {
        NewsFragment news = (NewsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.main_news_fragment_container);
        return row(news.getListView(), position);
    }

    private View news(int id) {
        return header(2).findViewById(id);
    }

    /** Opens the activity Main started, as the device would: Main pauses, the new one resumes. */
    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call to open takes the
        // next activity Main started.
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller.pause();
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void tappingANewsPodcastPlaysItWithTitleInTheMiniPlayerAndNotificationWhichPausesAndResumes() {
        playable(audio(60), 60);
        startMain();
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                return cover((ImageView) news(R.id.news_first).findViewById(R.id.list_item_image)) == 4;
            }
        });
        // The mini player stays hidden until something plays.
        assertFalse(main.findViewById(R.id.player_title).isShown());
        news(R.id.news_first).performClick();
        Host.await(new Host.Condition() {
            public boolean done() {
                return plays(main, 60) && text(main, R.id.player_title).equals("Episode 60 Jazz");
            }
        });
        assertTrue(main.findViewById(R.id.player_title).isShown());
        // Inflates the notification's RemoteViews against Main so their texts and image can be
        // read.
        View shown = Host.notification(NOTIFICATION).contentView.apply(main, null);
        assertEquals("Episode 60 Jazz", Host.text(shown, R.id.notification_title));
        assertEquals(4, cover((ImageView) shown.findViewById(R.id.notification_image)));

        // Reads the service's wifiLock through the activity's mService field; it must be held
        // while playing and released on pause.
        WifiManager.WifiLock wifi = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mService"), "wifiLock");
        assertTrue(wifi.isHeld());
        main.findViewById(R.id.player_button_play).performClick();
        Host.await(paused(main));
        assertFalse(wifi.isHeld());
        main.findViewById(R.id.player_button_play).performClick();
        Host.await(playing(main, 60));

        // a transient loss of the audio focus pauses it, the focus regained resumes it
        Application app = RuntimeEnvironment.getApplication();
        // The listener the app passed with its last audio focus request; calling it directly
        // stands in for the system.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.await(paused(main));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.await(playing(main, 60));

        // phone state broadcasts register one listener; a call pauses it, the call ended resumes it
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The first broadcast makes the app register a phone state listener; the second must keep
        // the same one and not register another.
        main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        PhoneStateListener listener = shadowOf(phone).getListener();
        main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(listener, shadowOf(phone).getListener());
        // Ringing has to pause, and going back to idle has to resume the same podcast.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Host.await(paused(main));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Host.await(playing(main, 60));

        // a service destroyed leaves no receiver behind
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        // A fresh service is created and destroyed; an unchanged receiver count shows that
        // destroying it unregisters each receiver it registered on creation.
        Robolectric.buildService(MediaPlayerService.class).create().destroy();
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void twoAddedToThePlayListPlayByNextPreviousTapAndTheEndOfTheOneBeforeInTheFullPlayerWhichSeeks() {
        playable(audio(60), 60);
        playable(audio(59), 59);
        playable(audio(58), 58);
        startMain();
        // Tapping the first slot plays 60, and the two checked slots (59 and 58) go to the play
        // list through the action mode item.
        news(R.id.news_first).performClick();
        news(R.id.news_second).findViewById(R.id.checkbox_side).performClick();
        news(R.id.news_third).findViewById(R.id.checkbox_side).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Host.click(main, "Add to play list");
        Host.await(playing(main, 60));

        main.findViewById(R.id.player_button_full_screen).performClick();
        // peekNextStartedActivity leaves the intent in place, so open can still take it next.
        assertEquals("podcast_player", shadowOf(main).peekNextStartedActivity().getAction());
        final PlayerActivity player = open(PlayerActivity.class).get();
        final ListView playList = list(player, R.id.player_play_list_container);
        // The full player's play list holds all three, with 58 in row 2.
        Host.await(new Host.Condition() {
            public boolean done() {
                return playList.getCount() == 3 && text(player, R.id.player_title).equals("Episode 60 Jazz");
            }
        });
        assertEquals("Episode 58", Host.text(row(playList, 2), R.id.list_item_title));

        player.findViewById(R.id.player_button_next).performClick();
        Host.await(new Host.Condition() {
            public boolean done() {
                return plays(player, 59) && text(player, R.id.player_title).equals("Episode 59");
            }
        });
        player.findViewById(R.id.player_button_prev).performClick();
        Host.await(new Host.Condition() {
            public boolean done() {
                return plays(player, 60) && text(player, R.id.player_title).equals("Episode 60 Jazz");
            }
        });
        // Tapping play-list row 1 switches to 59, whose bar maximum of 659000 shows its duration
        // reached the seek bar.
        tap(playList, 1);
        final SeekBar bar = (SeekBar) player.findViewById(R.id.player_time_line);
        Host.await(new Host.Condition() {
            public boolean done() {
                return plays(player, 59) && bar.getMax() == 659000;
            }
        });

        // drag the seek bar to its middle: 329.5 s
        long t = SystemClock.uptimeMillis();
        // A down and an up at half the bar's width seek to 659000 / 2 = 329500 ms, which is
        // displayed as 5:29.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 1, 0));
        Host.await(new Host.Condition() {
            public boolean done() {
                return text(player, R.id.player_time_elapsed).startsWith("5:");
            }
        });
        // The upper bound of 332000 leaves room for the 100 ms steps await advances while it
        // waits.
        assertTrue(player.elapsed() >= 329000 && player.elapsed() < 332000);

        // at its end the next one plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(330));
        Host.await(new Host.Condition() {
            public boolean done() {
                return plays(player, 58) && text(player, R.id.player_title).equals("Episode 58");
            }
        });
    }

    @Test
    public void pausingStoresThePositionWhichThePodcastResumes5sBeforeAndTheTrackListShowsAsPercent() throws Exception {
        // Registers 55 to 60 so that any podcast the partner program's list shows can play.
        for (int id = 55; id <= 60; id++) {
            playable(audio(id), id);
        }
        startMain();
        // The partner program view in header row 0 starts a TrackListActivity, which open brings
        // to the front.
        header(0).findViewById(R.id.news_partner_program_view).performClick();
        ActivityController<TrackListActivity> tracksController = open(TrackListActivity.class);
        final TrackListActivity tracks = tracksController.get();
        final ListView list = list(tracks, R.id.track_list_fragment_container);
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                return list.getCount() == 3;
            }
        });
        final int first = ((Podcast) list.getItemAtPosition(0)).getId();
        final int second = ((Podcast) list.getItemAtPosition(1)).getId();

        tap(list, 0);
        Host.await(playing(tracks, first));
        // About 60 s of play; the pause then stores the position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        tracks.findViewById(R.id.player_button_play).performClick();
        Host.await(paused(tracks));
        tap(list, 1);
        Host.await(playing(tracks, second));
        // Going back to the first resumes it 5 s before the stored position, about 60 − 5 = 55 s,
        // so the window of 55000 to 57000 ms allows for the await steps.
        tap(list, 0);
        Host.await(playing(tracks, first));
        int elapsed = tracks.elapsed();
        assertTrue("resumed at " + elapsed, elapsed >= 55000 && elapsed < 57000);

        // the list opened again shows 60 s of 600 + id as 9 %
        tracksController.pause();
        TrackListActivity again = Robolectric.buildActivity(TrackListActivity.class, tracks.getIntent()).setup().get();
        final ListView list2 = list(again, R.id.track_list_fragment_container);
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                return list2.getCount() == 3;
            }
        });
        // About 60 s played of 600 + id seconds (at least 655 s) is a little over 9 %.
        assertEquals("9%", Host.text(row(list2, 0), R.id.list_item_percent));
        assertEquals("0%", Host.text(row(list2, 1), R.id.list_item_percent));
        // and one of unknown (0) duration as 0 %
        Podcast unknown = new Podcast(((Podcast) list2.getItemAtPosition(0)).toJson().put("duration", 0), 160);
        ((TrackListFragment.TrackLazyAdapter) list2.getAdapter()).addToList(new ArrayList<Podcast>(Arrays.asList(unknown)));
        // Row 3 is the added podcast, placed after the three that were loaded.
        assertEquals("0%", Host.text(row(list2, 3), R.id.list_item_percent));
    }

    @Test
    public void aDownloadedPodcastPlaysFromItsCacheFileAndTheSavedScreenShowsItsPercent() {
        startMain();
        // Checks the first slot (60) and stores it through the Download action, then switches to
        // the saved screen and waits for its one row.
        news(R.id.news_first).findViewById(R.id.checkbox_side).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Host.click(main, "Download");
        main.getSupportActionBar().setSelectedNavigationItem(Main.ITEM_SAVED);
        final ListView saved = list(main, R.id.main_stored_fragment_container);
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                return saved.getCount() == 1;
            }
        });
        // the device plays the files the app stored (not the stream: its URL isn't registered)
        Context app = RuntimeEnvironment.getApplication();
        // Files in either cache dir that are exactly 64 * 1024 bytes long are taken as the stored
        // podcast, and each is registered to play with 60's duration.
        ArrayList<DataSource> files = new ArrayList<DataSource>();
        for (File dir : new File[] { app.getCacheDir(), app.getExternalCacheDir() }) {
            // getExternalCacheDir returns null when external storage isn't available, and then
            // there is nothing to scan.
            File[] list = dir == null ? new File[0] : dir.listFiles();
            for (File file : list) {
                if (file.length() == 64 * 1024) {
                    files.add(DataSource.toDataSource(file.getAbsolutePath()));
                    playable(files.get(files.size() - 1), 60);
                }
            }
        }
        // Exactly one stored file must be found, or the data source check below has nothing to
        // match.
        assertEquals(1, files.size());

        tap(saved, 0);
        Host.await(new Host.Condition() {
            public boolean done() {
                return main.isPlaying();
            }
        });
        assertEquals(files.get(0), shadowOf(main.getMediaPlayer()).getDataSource());

        // 60 s played and paused; switching to the main screen and back makes the saved screen
        // show the new position, 60 of 660 s, as 9%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        main.findViewById(R.id.player_button_play).performClick();
        Host.await(paused(main));
        main.getSupportActionBar().setSelectedNavigationItem(Main.ITEM_MAIN);
        shadowOf(Looper.getMainLooper()).idle();
        main.getSupportActionBar().setSelectedNavigationItem(Main.ITEM_SAVED);
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                return Host.text(row(saved, 0), R.id.list_item_percent).equals("9%");
            }
        });
    }

    @Test
    public void aSourceThatCantBeSetPlaysNothingAndAnErrorWhilePlayingShowsTheToastOrTheNotification() {
        // 60 and 58 are registered to fail 1 s into play; 59 is not registered, so its source
        // can't be set.
        playable(audio(60), 60).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        playable(audio(58), 58).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        startMain();
        // The second slot is 59; setting its source fails, the player enters ERROR, and no
        // notification is left.
        news(R.id.news_second).performClick();
        Host.await(new Host.Condition() {
            public boolean done() {
                return main.getMediaPlayer().getState() == StatefulMediaPlayer.MPStates.ERROR;
            }
        });
        assertFalse(main.isPlaying());
        assertNull(Host.notification(NOTIFICATION));

        // With Main in front, the error during 60's play is shown as the error_play toast and
        // leaves no notification.
        news(R.id.news_first).performClick();
        Host.await(new Host.Condition() {
            public boolean done() {
                return main.getString(R.string.error_play).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(main.isPlaying());
        assertNull(Host.notification(NOTIFICATION));

        // with no activity in front the error is told by a notification
        news(R.id.news_third).performClick();
        Host.await(playing(main, 58));
        controller.pause();
        Host.await(new Host.Condition() {
            public boolean done() {
                return Host.notification(110) != null;
            }
        });
        // The second error added no toast; the one counted is from 60.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
