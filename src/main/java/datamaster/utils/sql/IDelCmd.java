/*
 * DELETE command returned by JdbcClient.delCmd, run on its own or first in JdbcClient.delInsert.
 */
package datamaster.utils.sql;

public interface IDelCmd {

    /** Runs the statement; false when it failed (the error is logged). */
    boolean run();
}
