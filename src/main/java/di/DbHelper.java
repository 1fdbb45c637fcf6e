/*
 * Opens configs.db at version 1 and, when it is first created, makes two tables of the same shape:
 * a unique name, an integer added timestamp and the stored bytes.
 */
package di;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the imported indication and reader configurations, each stored as its
 * file under a unique name.
 */
public final class DbHelper extends SQLiteOpenHelper {

    private static final String NAME = "configs.db";
    private static final int VERSION = 1;

    public DbHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // NAME is UNIQUE in each table, so inserting a second row with an existing name fails.
        for (String table : new String[] {"IND_CONFIGURATIONS", "MR_CONFIGURATIONS"})
            db.execSQL("CREATE TABLE " + table + " ("
                    + "NAME TEXT NOT NULL UNIQUE, "
                    + "ADDED_TIMESTAMP INTEGER NOT NULL, "
                    + "DATA BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
