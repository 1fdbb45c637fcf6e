/*
 * Streams one blob column lazily by running a new query for each chunk, using SQLite's substr to
 * fetch bufferSize bytes at a time from the current position. read serves bytes from the last
 * chunk and refills when it runs out, while position and bufferOffset together track how far into
 * the value it has read. Closing the stream closes the database it was given.
 */
package app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * Input stream which reads data from a specific column of a single record of an SQLite database
 * in chunks.
 */
public final class SqliteBlobInputStream extends InputStream {
    private final SQLiteDatabase database;
    private final String table;
    private final String column;
    private final String selection;
    private final String[] selectionArgs;
    private final int bufferSize;

    private byte[] buffer;
    private int position;
    private int bufferOffset;

    /**
     * Creates a new blob input stream.
     * 
     * @param database the database to use
     * @param table    the table to read from
     * @param column   the column to read from
     * @param selector the SQL "WHERE" clause to use to fetch the corresponding record
     * @param args     the arguments to use with the SQL "WHERE" clause
     * @param bufSize  the maximum amount of data to read at a time
     */
    public SqliteBlobInputStream(
            SQLiteDatabase database,
            String table,
            String column,
            String selector,
            String[] args,
            int bufSize
    ) {
        this.database = Objects.requireNonNull(database);
        this.table = Objects.requireNonNull(table, "Table is required.");
        this.column = Objects.requireNonNull(column, "Column is required.");
        selection = selector;
        selectionArgs = args;

        if (bufSize <= 0)
            throw new IllegalArgumentException("Buffer size must be positive");
        bufferSize = bufSize;

        // SQLite substr counts from 1, so the first chunk starts at position 1.
        position = 1;
        bufferOffset = 0;
        buffer = null;
    }

    @Override
    public void close() throws IOException {
        super.close();
        database.close();
    }

    @Override
    public int read() throws IOException {
        if (buffer == null || bufferOffset >= buffer.length) {
            // Here bufferOffset equals the previous chunk's length, so adding it moves to the next
            // unread byte. With bufSize 4 and a 10-byte value, the queries start at 1, 5, 9 and 11
            // and return 4, 4, 2 and 0 bytes; the empty chunk ends the stream.
            position += bufferOffset;
            String projection = "substr(" + column + ", " + position + ", " + bufferSize + ")";
            String[] columns = { projection };
            try (
                    Cursor cursor = database.query(
                            table,
                            columns,
                            selection,
                            selectionArgs,
                            null, null, null
                    )
            ) {
                // Only the first row of the selection is used, and either a missing row or a NULL
                // value is reported as an IOException.
                if (!cursor.moveToFirst())
                    throw new IOException("No record for selection " + selection);
                buffer = cursor.getBlob(0);
                if (buffer == null)
                    throw new IOException("Data for projection " + projection + " is null");
                if (buffer.length == 0) return -1;
                bufferOffset = 0;
            }
        }

        // The byte needs to be converted to an integer in the range 0 to 255 inclusive.
        return ((int) buffer[bufferOffset++]) & 0xff;
    }
}
