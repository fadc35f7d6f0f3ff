/*
 * A compiled statement that takes bound arguments and runs as an insert or an update/delete.
 */
package app.sqlite;

public interface Statement extends StatementBinder {
    long executeInsert();

    int executeUpdateDelete();
}
