/*
 * Writes a version-6 database by hand, whose podcasts table lacks paused_at, then opens it through
 * Storage. It checks that the file is now at version 7, that a podcast's elapsed time starts at 0
 * and reads back as written, and that the news track list shows that time as a percent of the
 * duration. The old file must be closed before Storage opens it, so the version change runs on
 * that data.
 */
package name.eltebex.podster;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import name.eltebex.podster.Activity.TrackListActivity;
import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Storage.Storage;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void aVersion6DatabaseGainsPausedAtOnUpgradeAndTheListShowsTheElapsedPercent() throws Exception {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        // The database of the version before: its podcasts table has no paused_at.
        File path = app.getDatabasePath("storage.db");
        path.getParentFile().mkdirs();
        // Opening the file directly with SQLiteDatabase skips any open helper, so the table is
        // made exactly as the older schema had it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE podcasts (_id INTEGER PRIMARY KEY AUTOINCREMENT, val_id INTEGER UNIQUE NOT NULL,"
                + " json TEXT NOT NULL, status TEXT NOT NULL)");
        JSONObject json = new JSONObject().put("id", 60).put("name", "Episode 60 Jazz").put("lead", "Partner show 6")
                .put("descr", "Вечер джаза").put("pubdate", "02.03.13").put("url", "").put("download_url", "")
                .put("cover_url", "").put("duration", 660).put("size", 65536);
        ContentValues row = new ContentValues();
        row.put("val_id", 60);
        row.put("json", json.toString());
        row.put("status", "web");
        old.insert("podcasts", null, row);
        // setVersion sets the SQLite user_version, the number a version-checked open compares. It
        // is set to 6 here, and 7 is asserted once Storage has used the file.
        old.setVersion(6);
        old.close();

        Storage storage = new Storage(app);
        Podcast podcast = new Podcast(json, 160);
        // A podcast with no stored position reads as 0.
        assertEquals(0, storage.getPodcastElapsed(podcast));
        // 330000 ms against a duration of 660 s (660000 ms) is half, which the list must show as
        // "50%" below.
        storage.putPodcastElapsed(podcast, 330000);
        assertEquals(330000, storage.getPodcastElapsed(podcast));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(7, db.getVersion());
        db.close();

        // The news list (as "more" opens it) shows how far podcast 60 was heard.
        Intent news = new Intent(app, TrackListActivity.class).putExtra("tracks_sourse", 5);
        final ListView list = TrackListTest.list(Robolectric.buildActivity(TrackListActivity.class, news).setup().get());
        // The first item must be non-null and more than one child laid out, because row() reads an
        // on-screen child by position.
        Host.idleUntil(new Host.Condition() {
            public boolean done() {
                return list.getAdapter().getItem(0) != null && list.getChildCount() > 1;
            }
        });
        assertEquals("50%", ((TextView) TrackListTest.row(list, 0, R.id.list_item_percent)).getText().toString());
    }
}
