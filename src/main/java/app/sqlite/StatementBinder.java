package app.sqlite;

import java.io.Closeable;

/**
 * Used by {@link Query#bindTo(StatementBinder)} in order to bind arguments.
 */
public interface StatementBinder extends Closeable {

    /**
     * Positions start at 1, matching how SqlQuery.bindAll numbers them.
     */
    void bindNull(int position);

    void bindLong(int position, long value);

    void bindDouble(int position, double value);

    void bindString(int position, String value);

    void bindBlob(int position, byte[] value);
}
