/*
 * Adapts a database blob to ConfigSource. Each open call asks the helper for a readable database
 * and hands it to a new SqliteBlobInputStream, which reads the value chunk by chunk and closes
 * that database when the stream is closed. The configured table, column, selection and arguments
 * are reused unchanged for every open.
 */
package app.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.InputStream;
import java.util.Objects;

import source.ConfigSource;

/**
 * Reads data from a specific column of a single record of an SQLite database in chunks.
 */
public class SqliteBlobOpener implements ConfigSource {

    private final SQLiteOpenHelper helper;
    private final String table;
    private final String column;
    private final String selection;
    private final String[] selectionArgs;
    private final int bufferSize;

    /**
     * Creates a new database blob opener.
     * This will read a buffer of 1024 bytes at a time.
     *
     * @param helper    the open helper to use
     * @param table     the table to read from
     * @param column    the column to read from
     * @param selector  the SQL "WHERE" clause to use to fetch the corresponding record
     * @param args      the arguments to use with the SQL "WHERE" clause
     */
    public SqliteBlobOpener(
            SQLiteOpenHelper helper,
            String table,
            String column,
            String selector,
            String[] args
    ) {
        // Defaults to 1024-byte chunks, which means one query per 1024 bytes read.
        this(helper, table, column, selector, args, 1024);
    }

    /**
     * Creates a new database blob opener.
     *
     * @param helper    the open helper to use
     * @param table     the table to read from
     * @param column    the column to read from
     * @param selection the SQL "WHERE" clause to use to fetch the corresponding record
     * @param args      the arguments to use with the SQL "WHERE" clause
     * @param bufSize   the maximum amount of data to read at a time
     */
    public SqliteBlobOpener(
            SQLiteOpenHelper helper,
            String table,
            String column,
            String selection,
            String[] args,
            int bufSize
    ) {
        this.helper = Objects.requireNonNull(helper);
        this.table = Objects.requireNonNull(table);
        this.column = Objects.requireNonNull(column);
        // Unlike SqliteBlobInputStream, this class requires a selection and its arguments, so
        // every stream targets a specific record.
        this.selection = Objects.requireNonNull(selection);
        this.selectionArgs = Objects.requireNonNull(args);
        // bufSize is not checked here; a non-positive value only surfaces as an
        // IllegalArgumentException when open builds the stream.
        bufferSize = bufSize;
    }

    @Override
    public InputStream open() {
        // The database is fetched on every open rather than once, because each returned stream
        // closes the database it receives.
        SQLiteDatabase db = helper.getReadableDatabase();
        return new SqliteBlobInputStream(db, table, column, selection, selectionArgs, bufferSize);
    }
}
