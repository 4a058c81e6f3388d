/*
 * Exposes five SQLite tables through a ContentProvider. Each table stores fetched items keyed by
 * val_id together with their JSON, plus per-table extras such as favourite flags or a podcast's
 * download state and pause position. sUriMatcher maps an incoming URI to a table code, and query,
 * insert, update and delete switch on that code to pick the table name, throwing
 * IllegalArgumentException for anything else. The inner DBHelper creates the schema on first open
 * and migrates older databases, and onCreate must build it before any other call uses mDBHelper.
 * Successful writes notify the content resolver, and query cursors are tied to their URI so
 * observers see those changes.
 */
package name.eltebex.podster.Storage;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class PodsterContentProvider extends ContentProvider {

    private static final String DATABASE_NAME = "storage.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored number on the next open,
     * and onUpgrade only has a step for reaching 7, so any higher value needs a matching step
     * there.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * Match codes returned by sUriMatcher: each odd code stands for a whole table, and the even
     * code after it for the same table with a trailing numeric id.
     */
    private static final int FAVOURITES = 1;
    private static final int FAVOURITES_ID = 2;

    private static final int PODCASTS = 3;
    private static final int PODCASTS_ID = 4;

    private static final int RUBRICS = 5;
    private static final int RUBRICS_ID = 6;

    private static final int PROGRAMS = 7;
    private static final int PROGRAMS_ID = 8;

    private static final int AUTHORS = 9;
    private static final int AUTHORS_ID = 10;


    /**
     * Shared by all provider methods; match returns NO_MATCH (-1) for an unregistered path, and
     * that value lands in each switch's default branch.
     */
    public static final UriMatcher sUriMatcher = new

            UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each table gets two paths: the bare table name, and table/# where # matches digits only,
        // e.g. podcasts/12.
        sUriMatcher.addURI(Vars.AUTHORITY, Vars.Favourites.TABLE_NAME, FAVOURITES);
        sUriMatcher.addURI(Vars.AUTHORITY, Vars.Favourites.TABLE_NAME + "/#", FAVOURITES_ID);

        sUriMatcher.addURI(Vars.AUTHORITY, Vars.Podcasts.TABLE_NAME, PODCASTS);
        sUriMatcher.addURI(Vars.AUTHORITY, Vars.Podcasts.TABLE_NAME + "/#", PODCASTS_ID);

        sUriMatcher.addURI(Vars.AUTHORITY, Vars.Rubrics.TABLE_NAME, RUBRICS);
        sUriMatcher.addURI(Vars.AUTHORITY, Vars.Rubrics.TABLE_NAME + "/#", RUBRICS_ID);

        sUriMatcher.addURI(Vars.AUTHORITY, Vars.Programs.TABLE_NAME, PROGRAMS);
        sUriMatcher.addURI(Vars.AUTHORITY, Vars.Programs.TABLE_NAME + "/#", PROGRAMS_ID);

        sUriMatcher.addURI(Vars.AUTHORITY, Vars.Authors.TABLE_NAME, AUTHORS);
        sUriMatcher.addURI(Vars.AUTHORITY, Vars.Authors.TABLE_NAME + "/#", AUTHORS_ID);
    }

    /**
     * Set in onCreate; the database itself is opened lazily by getWritableDatabase inside each
     * operation.
     */
    private DBHelper mDBHelper;

    // Класс по созданию и управлению БД
    private class DBHelper extends SQLiteOpenHelper {

        /**
         * Passing a null CursorFactory gives default cursors; the name and version decide which
         * file is opened and whether onCreate or onUpgrade runs.
         */
        public DBHelper(Context context) {
            // конструктор суперкласса
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when storage.db does not yet exist. All five statements are built first and
         * then executed, and SQLiteOpenHelper runs this call inside a transaction, so a failing
         * statement leaves no partial schema.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder favouritesBuilder = new StringBuilder();
            // The same val_id may appear under different types, but the pair (val_id, type) may
            // appear only once, so a second insert of the same pair makes insert below throw
            // SQLException.
            favouritesBuilder.append("CREATE TABLE ")
                    .append(Vars.Favourites.TABLE_NAME).append(" (")
                    .append(Vars.COLUMN_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append(Vars.COLUMN_VALUE_ID).append(" INTEGER NOT NULL,")
                    .append(Vars.Favourites.COLUMN_TYPE).append(" TEXT NOT NULL,")
                    .append("CONSTRAINT uc_var_id UNIQUE (").append(Vars.COLUMN_VALUE_ID).append(",")
                    .append(Vars.Favourites.COLUMN_TYPE).append(")")
                    .append(");");

            StringBuilder podcastsBuilder = new StringBuilder();
            podcastsBuilder.append("CREATE TABLE ")
                    .append(Vars.Podcasts.TABLE_NAME).append(" (");
            // true makes val_id unique, so each podcast id has at most one row; addColumns leaves
            // no trailing comma, hence the leading comma on the next append.
            addColumns(podcastsBuilder, true);
            // paused_at defaults to 0, so new rows start from the beginning without the caller
            // setting it; status has no default and must be supplied on every insert.
            podcastsBuilder.append(",")
                    .append(Vars.Podcasts.COLUMN_STATE).append(" TEXT NOT NULL").append(" ,")
                    .append(Vars.Podcasts.COLUMN_PAUSED_AT).append(" INTEGER NOT NULL DEFAULT ").append("0")
                    .append(");");

            StringBuilder rubricsBuilder = new StringBuilder();
            rubricsBuilder.append("CREATE TABLE ")
                    .append(Vars.Rubrics.TABLE_NAME).append(" (");
            addColumns(rubricsBuilder, true);
            // favorite holds 0 or 1 as written by Storage, and defaults to 0, so freshly stored
            // rubrics are not favourites.
            rubricsBuilder.append(", ")
                    .append(Vars.Rubrics.COLUMN_FAVORITE).append(" INTEGER NOT NULL DEFAULT 0");

            rubricsBuilder.append(");");

            StringBuilder programsBuilder = new StringBuilder();
            programsBuilder.append("CREATE TABLE ")
                    .append(Vars.Programs.TABLE_NAME).append(" (");
            // Programs pass false: one val_id may occur in several rows as long as the triple
            // (val_id, rubric_id, type) differs, e.g. the same program stored under two types.
            addColumns(programsBuilder, false);
            programsBuilder
                    .append(",").append(Vars.Programs.COLUMN_RUBRIC_ID).append(" INTEGER NOT NULL, ")
                    .append(Vars.Programs.COLUMN_AUTHORS).append(" TEXT NOT NULL, ")
                    .append(Vars.Programs.COLUMN_TYPE).append(" TEXT NOT NULL,")
                    .append(Vars.Programs.COLUMN_FAVORITE).append(" INTEGER NOT NULL DEFAULT 0,")
                    .append("CONSTRAINT uc_var_id UNIQUE (").append(Vars.COLUMN_VALUE_ID).append(", ")
                    .append(Vars.Programs.COLUMN_RUBRIC_ID).append(", ")
                    .append(Vars.Programs.COLUMN_TYPE).append(")")
                    .append(");");

            StringBuilder authorsBuilder = new StringBuilder();
            authorsBuilder.append("CREATE TABLE ")
                    .append(Vars.Authors.TABLE_NAME).append(" (");
            // Authors follow the rubrics layout: a unique val_id and a favorite flag defaulting to
            // 0.
            addColumns(authorsBuilder, true);
            authorsBuilder
                    .append(", ").append(Vars.Authors.COLUMN_FAVORITE).append(" INTEGER NOT NULL DEFAULT 0");

            authorsBuilder.append(");");

            db.execSQL(favouritesBuilder.toString());
            db.execSQL(podcastsBuilder.toString());
            db.execSQL(rubricsBuilder.toString());
            db.execSQL(programsBuilder.toString());
            db.execSQL(authorsBuilder.toString());
        }

        /**
         * Appends the three columns every item table shares and ends without a comma; with true it
         * yields "_id INTEGER PRIMARY KEY AUTOINCREMENT,val_id INTEGER UNIQUE NOT NULL,json TEXT
         * NOT NULL".
         */
        private void addColumns(StringBuilder s, boolean uniqueValueId) {
            s.append(Vars.COLUMN_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append(Vars.COLUMN_VALUE_ID).append(uniqueValueId ? " INTEGER UNIQUE NOT NULL," : " INTEGER NOT NULL,")
                    .append(Vars.COLUMN_JSON).append(" TEXT NOT NULL")
            ;
        }


        /**
         * Receives the stored version and DATABASE_VERSION. A database at version 6 or below gains
         * the column, with 0 filled into existing rows. Fresh installs already have the column
         * from onCreate and never reach this method for it.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {
            // version 7 added the paused_at column to podcasts
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE " + Vars.Podcasts.TABLE_NAME + " ADD COLUMN " + Vars.Podcasts.COLUMN_PAUSED_AT + " INTEGER NOT NULL DEFAULT 0");
            }
        }
    }

    /**
     * Only constructs the helper, so the cost of creating or opening the database falls on the
     * first query or write.
     */
    @Override
    public boolean onCreate() {
        mDBHelper = new DBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Only the FROM table is set; projection, selection and sort order pass through unchanged
        // from the caller.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
            case FAVOURITES:
                qb.setTables(Vars.Favourites.TABLE_NAME);

                break;

            case PODCASTS:
                qb.setTables(Vars.Podcasts.TABLE_NAME);
                break;

            case RUBRICS:
                qb.setTables(Vars.Rubrics.TABLE_NAME);
                break;

            case PROGRAMS:
                qb.setTables(Vars.Programs.TABLE_NAME);
                break;

            case AUTHORS:
                qb.setTables(Vars.Authors.TABLE_NAME);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A writable handle serves reads too; SQLiteOpenHelper keeps it open, so repeated calls
        // reuse the same database object.
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs,
                null, null, sortOrder);
        // Ties the cursor to the requested URI, so a notifyChange from insert, update or delete
        // can prompt observers of this cursor to requery.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }


    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        Uri rowUri;
        switch (sUriMatcher.match(uri)) {
            case FAVOURITES:
                // SQLiteDatabase.insert returns the new row id, or -1 on failure such as a
                // duplicate unique val_id; only a positive id yields a row URI, e.g. id 5 gives
                // the table's CONTENT_URI with /5 appended.
                long rowID = db.insert(Vars.Favourites.TABLE_NAME, null, values);

                if (rowID > 0) {
                    rowUri = ContentUris.withAppendedId(Vars.Favourites.CONTENT_URI, rowID);
                    // The notification goes to the new row's URI, not to the table URI passed in.
                    getContext().getContentResolver().notifyChange(rowUri, null);

                    return rowUri;
                }

                break;

            case PODCASTS:
                long rowIDPodcasts = db.insert(Vars.Podcasts.TABLE_NAME, null, values);

                if (rowIDPodcasts > 0) {
                    rowUri = ContentUris.withAppendedId(Vars.Podcasts.CONTENT_URI, rowIDPodcasts);
                    getContext().getContentResolver().notifyChange(rowUri, null);

                    return rowUri;
                }

                break;

            case RUBRICS:
                long rowIDRubrics = db.insert(Vars.Rubrics.TABLE_NAME, null, values);

                if (rowIDRubrics > 0) {
                    rowUri = ContentUris.withAppendedId(Vars.Rubrics.CONTENT_URI, rowIDRubrics);
                    getContext().getContentResolver().notifyChange(rowUri, null);

                    return rowUri;
                }

                break;

            case PROGRAMS:
                long rowIDPrograms = db.insert(Vars.Programs.TABLE_NAME, null, values);

                if (rowIDPrograms > 0) {
                    rowUri = ContentUris.withAppendedId(Vars.Programs.CONTENT_URI, rowIDPrograms);
                    getContext().getContentResolver().notifyChange(rowUri, null);

                    return rowUri;
                }

                break;

            case AUTHORS:
                long rowIDAuthors = db.insert(Vars.Authors.TABLE_NAME, null, values);

                if (rowIDAuthors > 0) {
                    rowUri = ContentUris.withAppendedId(Vars.Authors.CONTENT_URI, rowIDAuthors);
                    getContext().getContentResolver().notifyChange(rowUri, null);

                    return rowUri;
                }

                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reached only when a matched branch's insert failed, because unknown URIs have already
        // thrown in the default branch.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case FAVOURITES:
                // A null where removes every row of the chosen table.
                count = db.delete(Vars.Favourites.TABLE_NAME, where, whereArgs);
                break;

            case PODCASTS:
                count = db.delete(Vars.Podcasts.TABLE_NAME, where,
                        whereArgs);
                break;



            case RUBRICS:
                 count = db.delete(Vars.Rubrics.TABLE_NAME, where,
                        whereArgs);
                break;



            case PROGRAMS:
                 count = db.delete(Vars.Programs.TABLE_NAME, where,
                        whereArgs);
                break;


            case AUTHORS:
                count = db.delete(Vars.Authors.TABLE_NAME, where,
                        whereArgs);
                break;

              default: throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Fires even when count is 0, so observers may requery although nothing changed.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        int count;

        switch (sUriMatcher.match(uri)) {
            case FAVOURITES:
                // Only the columns present in values are changed; the others, such as favorite
                // flags or JSON, keep their stored values.
                count = db.update(Vars.Favourites.TABLE_NAME, values, where, whereArgs);
                break;
            case PODCASTS:
                count = db.update(Vars.Podcasts.TABLE_NAME, values, where, whereArgs);
                break;
            case RUBRICS:
                count = db.update(Vars.Rubrics.TABLE_NAME, values, where, whereArgs);
                break;

            case PROGRAMS:
                count = db.update(Vars.Programs.TABLE_NAME, values, where, whereArgs);
                break;

            case AUTHORS:
                count = db.update(Vars.Authors.TABLE_NAME, values, where, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }


        getContext().getContentResolver().notifyChange(uri, null);

        // Storage's put methods treat a result below 1 as "row absent" and fall back to insert.
        return count;
    }
}
