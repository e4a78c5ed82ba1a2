/*
 * INSERT builder returned by JdbcClient.insert. Values are bound as parameters; columns come either
 * one by one (col, colNow) or as cols(...) followed by vals(...) in the same order.
 */
package datamaster.utils.sql;

public interface IInsertCmd {

    IInsertCmd col(String col, Object val);

    /** The column takes the database's current time. */
    IInsertCmd colNow(String col);

    IInsertCmd cols(String... cols);

    IInsertCmd vals(Object... vals);

    /**
     * Appends "ON CONFLICT " + clause; the clause takes its args like a where clause of JdbcClient
     * (? placeholders bound after the values, or a %-template).
     */
    IInsertCmd onConflict(String clause, Object... args);

    /** Runs the statement; false when it failed (the error is logged). */
    boolean run();
}
