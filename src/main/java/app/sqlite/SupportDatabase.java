/*
 * Database interface that offers transactions, statement compilation, raw SQL execution and cursor
 * queries. Query objects supply the SQL together with its bindings. It extends Closeable, so
 * callers release it with close.
 */
package app.sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

public interface SupportDatabase extends Closeable {
    void beginTransaction();

    void endTransaction();

    Statement compileStatement(String sql);

    void execSQL(String sql, Object[] bindArgs) throws SQLException;

    void execSQLNoArgs(String sql) throws SQLException;

    void setTransactionSuccessful();

    boolean isOpen();

    List<Pair<String, String>> getAttachedDbs();

    Cursor rawQueryWithQuery(Query query);

    Cursor queryWithSignal(Query query, CancellationSignal signal);

    String getPath();

    boolean inTransaction();

    Cursor rawQuery(String sql);
}
