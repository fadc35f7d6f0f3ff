package app.sqlite;

/**
 * Pairs SQL text with the arguments for its placeholders.
 */
public interface Query {
    /**
     * @return The SQL query to bind arguments to
     */
    String sql();

    /**
     * Binds arguments to the query.
     *
     * @param statement the binder that receives the arguments
     */
    void bindTo(StatementBinder statement);
}
