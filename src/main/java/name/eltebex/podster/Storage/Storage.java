/*
 * Wraps the provider's tables in typed read and write calls for programs, rubrics, authors and
 * podcasts, going through the ContentResolver of the given Context rather than the database. Items
 * are saved as JSON next to their val_id, and reads rebuild each model from that JSON, then set
 * favourite flags from separate columns. Writes follow an update-then-insert pattern: an update
 * filtered by val_id runs first, and only when it changes no rows is a new row inserted with the
 * id added. Podcasts also carry a status string and a paused-at position that are written and read
 * apart from their JSON.
 */
package name.eltebex.podster.Storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import name.eltebex.podster.Data.Author;
import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Data.Program;
import name.eltebex.podster.Data.Rubric;
import name.eltebex.podster.Utils.FlurryUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Storage {
    /**
     * Column order fixes the cursor indexes read below: in these three, index 0 is json and index
     * 1 the favorite flag, while baseProjection has only json at index 0.
     */
    private static final String programProjection[] = new String[]{Vars.COLUMN_JSON, Vars.Programs.COLUMN_FAVORITE};
    private static final String rubricProjection[] = new String[]{Vars.COLUMN_JSON, Vars.Rubrics.COLUMN_FAVORITE};
    private static final String authorProjection[] = new String[]{Vars.COLUMN_JSON, Vars.Authors.COLUMN_FAVORITE};
    private static final String baseProjection[] = new String[]{Vars.COLUMN_JSON};
    /**
     * Used by getPodcastElapsed and getElapsed; the second returns (val_id, paused_at) pairs so
     * its results can be keyed by podcast id.
     */
    private static final String elapsedProjection[] = new String[]{Vars.Podcasts.COLUMN_PAUSED_AT};
    private static final String elapsedManyProjection[] = new String[]{Vars.COLUMN_VALUE_ID, Vars.Podcasts.COLUMN_PAUSED_AT};
    /**
     * Supplies the content resolver and display metrics; whatever Context is passed stays
     * referenced for this object's lifetime.
     */
    private Context mContext;

    public Storage(Context context) {
        mContext = context;
    }


    /**
     * Takes each program's type from its row rather than from an argument, since favourites may
     * span types; every result is marked favourite because the where clause admits only rows with
     * favorite=1. A row whose JSON fails to parse is skipped with a stack trace and the loop goes
     * on.
     */
    public ArrayList<Program> getFavoritePrograms(){
        String where = Vars.Programs.COLUMN_FAVORITE + "=1";
        String[] projection = new String[]{Vars.COLUMN_JSON, Vars.Programs.COLUMN_TYPE};

        Cursor c;
        ArrayList<Program> result = new ArrayList<Program>();
        c = mContext.getContentResolver().query(Vars.Programs.CONTENT_URI, projection, where, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    try {
                        Program program = new Program(new JSONObject(c.getString(0)),c.getString(1), mContext.getResources().getDisplayMetrics().densityDpi);
                        program.setFavorite(true);

                        result.add(program);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
            }

            c.close();
        }

        return result;
    }

    /**
     * Only the favorite column changes; if no rubric row with this id exists, the update touches
     * nothing and no row is created. Example: a favourite rubric with id 12 sets favorite=1 where
     * val_id = 12.
     */
    public void setRubricFavorite(Rubric rubric) {
        ContentValues cv = new ContentValues();
        String where = Vars.COLUMN_VALUE_ID + " = " + rubric.getId();

        int fav = (rubric.isFavorite()) ? 1 : 0;
        cv.put(Vars.Rubrics.COLUMN_FAVORITE, fav);
        mContext.getContentResolver().update(Vars.Rubrics.CONTENT_URI, cv, where, null);
    }

    public void setProgramFavorite(Program program) {
        ContentValues cv = new ContentValues();
        // Programs may share a val_id across types, so this updates every programs row with the
        // id, whatever its type.
        String where = Vars.COLUMN_VALUE_ID + " = " + program.getId();

        int fav = (program.isFavorite()) ? 1 : 0;

        // An add or remove event is logged before the write, whether or not the update then finds
        // a row.
        if(program.isFavorite()) {
            FlurryUtils.logProgram(FlurryUtils.ID_PROGRAM_FAVORITES_ADD, program);
        }else {
            FlurryUtils.logProgram(FlurryUtils.ID_PROGRAM_FAVORITES_REMOVE, program);
        }
        cv.put(Vars.Programs.COLUMN_FAVORITE, fav);
        mContext.getContentResolver().update(Vars.Programs.CONTENT_URI, cv, where, null);

    }

    public void setAuthorFavorite(Author author) {
        ContentValues cv = new ContentValues();
        String where = Vars.COLUMN_VALUE_ID + " = " + author.getId();

        int fav = (author.isFavorite()) ? 1 : 0;

        cv.put(Vars.Authors.COLUMN_FAVORITE, fav);
        mContext.getContentResolver().update(Vars.Authors.CONTENT_URI, cv, where, null);

    }

    /**
     * type is bound through the ? placeholder rather than concatenated; each program gets that
     * same type, and any value above 0 in column 1 counts as favourite.
     */
    public ArrayList<Program> getPrograms(String type) {
        String where = Vars.Programs.COLUMN_TYPE + "=?";

        Cursor c;
        ArrayList<Program> result = new ArrayList<Program>();
        c = mContext.getContentResolver().query(Vars.Programs.CONTENT_URI, programProjection, where, new String[]{type}, null);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    try {
                        Program program = new Program(new JSONObject(c.getString(0)), type, mContext.getResources().getDisplayMetrics().densityDpi);
                        program.setFavorite(c.getInt(1) > 0);
                        result.add(program);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
            }

            c.close();
        }

        return result;
    }

    /**
     * Returns all stored rubrics in the provider's default order; an empty table or a null cursor
     * gives an empty list.
     */
    public ArrayList<Rubric> getRubrics() {
        Cursor c;
        ArrayList<Rubric> result = new ArrayList<Rubric>();
        c = mContext.getContentResolver().query(Vars.Rubrics.CONTENT_URI, rubricProjection, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    try {
                        Rubric rubric = new Rubric(new JSONObject(c.getString(0)));
                        rubric.setFavorite(c.getInt(1) > 0);
                        result.add(rubric);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
            }

            c.close();
        }

        return result;
    }

    /**
     * Same flow as getRubrics, over the authors table.
     */
    public ArrayList<Author> getAuthors() {
        Cursor c;
        ArrayList<Author> result = new ArrayList<Author>();
        c = mContext.getContentResolver().query(Vars.Authors.CONTENT_URI, authorProjection, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    try {
                        Author author = new Author(new JSONObject(c.getString(0)));
                        author.setFavorite(c.getInt(1) > 0);

                        result.add(author);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
            }

            c.close();
        }

        return result;
    }

    /**
     * Shared reader for plain JSON rows: where is passed without arguments, so callers build it
     * with literal values, and rows whose JSON cannot be parsed are dropped.
     */
    private ArrayList<JSONObject> get(Uri contentUri, String where) {
        Cursor c;
        ArrayList<JSONObject> result = new ArrayList<JSONObject>();
        c = mContext.getContentResolver().query(contentUri, baseProjection, where, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    try {
                        result.add(new JSONObject(c.getString(0)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
            }

            c.close();
        }

        return result;
    }


    /**
     * synchronized so two calls on this instance cannot both see 0 updated rows for one id and
     * both insert; a second insert of a unique val_id would make the provider throw. Only json is
     * rewritten on update, so a stored favorite flag survives a refresh.
     */
    public synchronized void putRubrics(ArrayList<Rubric> rubrics) {
        for (Rubric r : rubrics) {
            ContentValues cv = new ContentValues();
            cv.put(Vars.COLUMN_JSON, r.toJson().toString());

            int updated = mContext.getContentResolver().update(Vars.Rubrics.CONTENT_URI, cv, Vars.COLUMN_VALUE_ID + "=" + r.getId(), null);

            if (updated < 1) {
                // val_id is added only for the insert; the update path matches on it through the
                // where clause instead.
                cv.put(Vars.COLUMN_VALUE_ID, r.getId());
                mContext.getContentResolver().insert(Vars.Rubrics.CONTENT_URI, cv);
            }
        }
    }

    /**
     * Each program row also records its rubric id, its author ids and the given type. The try
     * wraps the whole loop, so an exception from any item, such as a failing insert, stops the
     * remaining programs from being stored.
     */
    public synchronized void putPrograms(ArrayList<Program> programs, String type) {
        try {
            for (Program r : programs) {
                ContentValues cv = new ContentValues();
                cv.put(Vars.COLUMN_JSON, r.toJson().toString());
                cv.put(Vars.Programs.COLUMN_RUBRIC_ID, r.getRubric().getId());
                cv.put(Vars.Programs.COLUMN_AUTHORS, r.getAuthorsIds());
                cv.put(Vars.Programs.COLUMN_TYPE, type);

                int updated = mContext.getContentResolver().update(Vars.Programs.CONTENT_URI, cv, Vars.COLUMN_VALUE_ID + "=" + r.getId(), null);

                if (updated < 1) {
                    cv.put(Vars.COLUMN_VALUE_ID, r.getId());


                    mContext.getContentResolver().insert(Vars.Programs.CONTENT_URI, cv);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Podcast> getAllDownloaded() {
        // Selects podcasts whose status is stored and rebuilds them from the JSON saved when each
        // row was first inserted.
        ArrayList<JSONObject> jsonArray = get(Vars.Podcasts.CONTENT_URI, Vars.Podcasts.COLUMN_STATE + " = '" + Vars.Podcasts.STATE_STORED + "'");

        ArrayList<Podcast> result = new ArrayList<Podcast>();
        for (JSONObject o : jsonArray) {
            try {
                result.add(new Podcast(o,mContext.getResources().getDisplayMetrics().densityDpi));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Picks the oldest queued podcast: rows with status downloading, ordered by _id ascending,
     * with limit 1 carried inside the sort string, which ends up after ORDER BY. Returns null when
     * nothing is queued; a JSONException reaches the caller, and the finally block still closes
     * the cursor.
     */
    public Podcast getNextForDownload() throws JSONException {
        Cursor c;
        String where = Vars.Podcasts.COLUMN_STATE + " = '" + Vars.Podcasts.STATE_DOWNLOADING + "'";
        String afterWhere = "_id asc limit 1";
        c = mContext.getContentResolver().query(Vars.Podcasts.CONTENT_URI, baseProjection, where, null, afterWhere);
        Podcast result = null;

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    JSONObject json = new JSONObject(c.getString(0));
                    result = new Podcast(json,mContext.getResources().getDisplayMetrics().densityDpi);
                }
            } finally {
                c.close();
            }
        }

        return result;
    }

    public void putPodcastAsStored(Podcast podcast) {
        putPodcast(podcast, Vars.Podcasts.STATE_STORED);
    }

    /**
     * Sets only the status of an existing row, so its JSON and paused_at stay as they were; a new
     * row gets status, id and the current JSON, with paused_at at its default 0. Example:
     * putPodcastAsStored on an unseen podcast inserts it as stored, and a later
     * putPodcastAsDeleted just switches the status to web.
     */
    public void putPodcast(Podcast podcast, String state) {
        ContentValues cv = new ContentValues();
        cv.put(Vars.Podcasts.COLUMN_STATE, state);

        int updated = mContext.getContentResolver().update(Vars.Podcasts.CONTENT_URI, cv, Vars.COLUMN_VALUE_ID + "=" + podcast.getId(), null);

        if (updated < 1) {
            cv.put(Vars.COLUMN_VALUE_ID, podcast.getId());
            cv.put(Vars.COLUMN_JSON, podcast.toJson().toString());

            mContext.getContentResolver().insert(Vars.Podcasts.CONTENT_URI, cv);
        }
    }

    public void putPodcastAsDeleted(Podcast podcast) {
        // Deleting marks the row web instead of removing it, so its pause position is kept.
        putPodcast(podcast, Vars.Podcasts.STATE_WEB);
        FlurryUtils.logPodcast(FlurryUtils.ID_PODCAST_DELETED, podcast);
    }

    /**
     * A null podcast is ignored. A podcast without a row is inserted with status web, since status
     * is NOT NULL without a default, and web keeps it out of both the downloaded list and the
     * download queue.
     */
    public void putPodcastElapsed(Podcast podcast, int elapsed){
        if(podcast!=null) {
            ContentValues cv = new ContentValues();
            cv.put(Vars.Podcasts.COLUMN_PAUSED_AT, elapsed);

            int updated = mContext.getContentResolver().update(Vars.Podcasts.CONTENT_URI, cv, Vars.COLUMN_VALUE_ID + "=" + podcast.getId(), null);

            if (updated < 1) {
                cv.put(Vars.Podcasts.COLUMN_STATE, Vars.Podcasts.STATE_WEB);
                cv.put(Vars.COLUMN_VALUE_ID, podcast.getId());
                cv.put(Vars.COLUMN_JSON, podcast.toJson().toString());
                mContext.getContentResolver().insert(Vars.Podcasts.CONTENT_URI, cv);
            }
        }
    }

    /**
     * Returns 0 both when the podcast has no row and when its stored position is 0; podcast must
     * not be null, since its id is read first.
     */
    public int getPodcastElapsed(Podcast podcast){
        String where = Vars.COLUMN_VALUE_ID + " = " + podcast.getId();

        Cursor c;
        int result = 0;
        c = mContext.getContentResolver().query(Vars.Podcasts.CONTENT_URI, elapsedProjection, where, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                result = c.getInt(0);
            }
            c.close();
        }
        return result;
    }


    /**
     * Maps val_id to paused_at for the given podcasts in one query; podcasts without a row are
     * absent from the map. An empty list returns at once, which also avoids building an empty "in
     * ()" clause.
     */
    public HashMap<Integer, Integer> getElapsed(ArrayList<Podcast> podcasts) {
        HashMap<Integer,Integer> result = new HashMap<Integer, Integer>();
        Cursor c;

        if (podcasts.isEmpty())
            return result;

        StringBuilder where = new StringBuilder();

        where.append(Vars.COLUMN_VALUE_ID).append(" in (");

        // Example: ids 5 and 9 build "val_id in (5, 9, ", and the two deletions plus the closing
        // bracket turn it into "val_id in (5, 9)".
        for(Podcast podcast: podcasts){
            where.append(podcast.getId()).append(", ");
        }

        // drop the trailing ", "
        where.deleteCharAt(where.length() - 1);
        where.deleteCharAt(where.length() - 1);
        where.append(")");

        c = mContext.getContentResolver().query(Vars.Podcasts.CONTENT_URI, elapsedManyProjection, where.toString(), null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                if (c.getCount() == 0)
                    return result;

                do {
                    result.put(c.getInt(0), c.getInt(1));
                }while (c.moveToNext());
            }

            c.close();
        }

        return result;
    }


}
