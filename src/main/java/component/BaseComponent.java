/*
 * Holds the two things every component needs, the connection it talks over and its interface id.
 * It leaves the callback methods to the ComponentCallback defaults.
 */
package component;

import java.util.Objects;

import ble.GattConnection;

/**
 * A reader interface spoken over one connection. The id is the interface id the reader knows it
 * by: v1 frames select it with {@code [00, id LE16]}, v2 frames start with {@code id LE16}, and
 * error codes carry it.
 */
public abstract class BaseComponent implements ComponentCallback {

    private final GattConnection connection;
    private final int id;

    protected BaseComponent(GattConnection connection, int id) {
        // A null connection fails here, at construction, instead of at first use.
        this.connection = Objects.requireNonNull(connection);
        this.id = id;
    }

    public GattConnection getConnection() {
        return connection;
    }

    public int getId() {
        return id;
    }
}
