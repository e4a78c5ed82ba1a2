/*
 * UPDATE builder returned by JdbcClient.update: col/colNow collect columns, set adds the last column
 * and runs. Values are bound as parameters.
 */
package datamaster.utils.sql;

public interface IUpdateCmd {

    IUpdateCmd col(String col, Object val);

    /** The column takes the database's current time. */
    IUpdateCmd colNow(String col);

    /** Adds the column and runs the statement. */
    boolean set(String col, Object val);

    /** Runs the statement; false when it failed (the error is logged). */
    boolean run();
}
