/*
 * Pairs SQL text with positional arguments. bindTo gives each argument, in order, to a
 * StatementBinder, choosing the binder method from the argument's Java type.
 */
package app.sqlite;

public final class SqlQuery implements Query {
    private final String sql;

    private final Object[] bindArgs;

    /**
     * Float and Double go to bindDouble; Long, Integer, Short and Byte go to bindLong; Boolean
     * becomes 1 or 0; byte[] becomes a blob. Any other type throws IllegalArgumentException.
     */
    private static void bindArgument(StatementBinder sqliteStatement, int position, Object o) {
        if (o == null) sqliteStatement.bindNull(position);
        else if (o instanceof byte[]) sqliteStatement.bindBlob(position, (byte[]) o);
        else if (o instanceof Float) sqliteStatement.bindDouble(position, (float) o);
        else if (o instanceof Double) sqliteStatement.bindDouble(position, (double) o);
        else if (o instanceof Long) sqliteStatement.bindLong(position, (long) o);
        else if (o instanceof Integer) sqliteStatement.bindLong(position, (int) o);
        else if (o instanceof Short) sqliteStatement.bindLong(position, (short) o);
        else if (o instanceof Byte) sqliteStatement.bindLong(position, (byte) o);
        else if (o instanceof String) sqliteStatement.bindString(position, (String) o);
        else if (o instanceof Boolean) {
            boolean realValue = (Boolean) o;
            sqliteStatement.bindLong(position, realValue ? 1 : 0);
        } else {
            throw new IllegalArgumentException("Cannot bind " + o + " at index " + position
                    + " Supported types: null, byte[], float, double, long, int, short, byte," +
                    " string");
        }
    }

    public static void bindAll(StatementBinder sqliteStatement, Object[] bindArgs) {
        // A null array, as produced by the one-argument constructor, binds nothing.
        if (bindArgs == null) return;
        int count = 0;
        for (Object bindArg : bindArgs) {
            // Positions start at 1 because of the pre-increment: arguments {"a", 5} bind "a" at 1
            // and 5 at 2.
            bindArgument(sqliteStatement, ++count, bindArg);
        }

    }

    @Override
    public void bindTo(StatementBinder sqliteStatement) {
        bindAll(sqliteStatement, bindArgs);
    }

    @Override
    public String sql() {
        return sql;
    }

    public SqlQuery(String sql, Object[] args) {
        this.sql = sql;
        // The array is stored as given, so later changes to it alter what bindTo binds.
        bindArgs = args;
    }

    public SqlQuery(String sql) {
        this(sql, null);
    }
}
