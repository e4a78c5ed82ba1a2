/*
 * One row of a query result, read by column index from 0. NULL conventions: int/long NULL give -1,
 * a string NULL gives "", a boolean NULL gives false, bytes, dates and arrays give null. The
 * consumer forms run only for a non-NULL value. The derived forms are defaults on top of the
 * accessors an implementation supplies (JdbcClient for SQL, HBaseRow for HBase).
 */
package datamaster.utils.sql;

import datamaster.utils.DMUtils;

import java.sql.Array;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

public interface ISqlRow {

    int ival(int col, int def);

    void ival(int col, IntConsumer fn);

    long lval(int col, long def);

    void lval(int col, LongConsumer fn);

    String sval(int col, String def);

    boolean bool(int col);

    byte[] bytes(int col);

    LocalDateTime localDate(int col);

    /** Key of the row: the first column for SQL, the row key for HBase. */
    int ikey();

    long lkey();

    default int ival(int col) {
        return ival(col, -1);
    }

    default long lval(int col) {
        return lval(col, -1L);
    }

    default String sval(int col) {
        return sval(col, "");
    }

    default void sval(int col, Consumer<String> fn) {
        String val = sval(col, (String) null);
        if (val != null) {
            fn.accept(val);
        }
    }

    default String sval0() {
        return sval(0);
    }

    /** Runs fn only for a non-empty string. */
    default void svalNE(int col, Consumer<String> fn) {
        String val = sval(col);
        if (!val.isEmpty()) {
            fn.accept(val);
        }
    }

    /** A string used as a key (login, name): trimmed, NULL gives "". */
    default String skey(int col) {
        return sval(col).trim();
    }

    default void bytes(int col, Consumer<byte[]> fn) {
        byte[] val = bytes(col);
        if (val != null) {
            fn.accept(val);
        }
    }

    default Timestamp timestamp(int col) {
        LocalDateTime val = localDate(col);
        return val == null ? null : Timestamp.valueOf(val);
    }

    /** The date formatted with the pattern, "" for NULL. */
    default String strDate(int col, String format) {
        LocalDateTime val = localDate(col);
        return val == null ? "" : val.format(DateTimeFormatter.ofPattern(format));
    }

    /** The date as Java time (epoch milliseconds), def for NULL. */
    default long dJava(int col, long def) {
        Timestamp val = timestamp(col);
        return val == null ? def : val.getTime();
    }

    default void dJava(int col, LongConsumer fn) {
        Timestamp val = timestamp(col);
        if (val != null) {
            fn.accept(val.getTime());
        }
    }

    /** An SQL array column; only rows of SQL results have them. */
    default Array array(int col) {
        throw new UnsupportedOperationException("no SQL arrays in " + getClass().getSimpleName());
    }

    /** The date as "Windows time" (DMUtils.timeWin), only for a non-NULL value. */
    default void dWin(int col, LongConsumer fn) {
        LocalDateTime val = localDate(col);
        if (val != null) {
            fn.accept(DMUtils.timeWin(val));
        }
    }
}
