/*
 * Holds the provider authority and the table, column and state names shared by
 * PodsterContentProvider, which builds its schema and URI matcher from them, and by Storage, which
 * queries through them. Each nested class describes one table and its content URI, formed as
 * SCHEME + AUTHORITY + "/" + the table name.
 */
package name.eltebex.podster.Storage;

import android.net.Uri;

public class Vars {
    /**
     * The provider's sUriMatcher registers its paths under this authority, so URIs built from it
     * are the ones the provider recognises.
     */
    public final static String AUTHORITY = "name.eltebex.podster.Storage.PodsterContentProvider";
    public final static String SCHEME = "content://";

    /**
     * The autoincrement key; getNextForDownload also spells it literally in its sort order.
     */
    public final static String COLUMN_ID = "_id";
    public final static String COLUMN_JSON = "json";
    /**
     * Holds the model's own getId() value, used for lookups and update-then-insert, as opposed to
     * the row key _id.
     */
    public final static String COLUMN_VALUE_ID = "val_id";

    public static class Favourites {
        public final static String TABLE_NAME = "favourites";

        public final static String COLUMN_TYPE = "type";

        public final static Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + "/" + TABLE_NAME);
    }

    public static class Podcasts {
        public final static String TABLE_NAME = "podcasts";

        public final static String COLUMN_STATE = "status";
        public final static String COLUMN_PAUSED_AT = "paused_at";

        /**
         * Values of the status column: downloading marks queued rows, stored marks downloaded
         * ones, and web is set on deletion and when only a pause position is saved.
         */
        public final static String STATE_DOWNLOADING = "downloading";
        public final static String STATE_STORED = "stored";
        public final static String STATE_WEB = "web";

        public final static Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + "/" + TABLE_NAME);
    }

    public static class Rubrics {
        public final static String TABLE_NAME = "rubrics";

        public static final String COLUMN_FAVORITE = "favorite";

public final static Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + "/" + TABLE_NAME);
                               }

    public static class Programs {
        public final static String TABLE_NAME = "programs";

        public final static String COLUMN_TYPE = "type";
        public final static String COLUMN_FAVORITE = "favorite";
        public final static String COLUMN_AUTHORS = "authors";
        public static final String COLUMN_RUBRIC_ID = "rubric_id";
        public final static Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + "/" + TABLE_NAME);
    }

    public static class Authors {
        public final static String TABLE_NAME = "authors";

        public static final String COLUMN_FAVORITE = "favorite";

        public final static Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + "/" + TABLE_NAME);
    }
}
