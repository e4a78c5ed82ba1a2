/*
 * One HBase row as an ISqlRow: column i is the i-th column the query named, read back with the
 * DMUtils byte forms the values were written with (a missing cell is NULL). The key is the row key:
 * ikey/lkey read it as a number, skey as text.
 */
package datamaster.utils.hbase;

import datamaster.utils.DMUtils;
import datamaster.utils.sql.ISqlRow;
import org.apache.hadoop.hbase.client.Result;

import java.time.LocalDateTime;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

public class HBaseRow implements ISqlRow {

    private final Result res;
    private final byte[] family;
    private final byte[][] cols;

    HBaseRow(Result res, byte[] family, byte[][] cols) {
        this.res = res;
        this.family = family;
        this.cols = cols;
    }

    @Override
    public byte[] bytes(int col) {
        return col < cols.length ? res.getValue(family, cols[col]) : null;
    }

    @Override
    public int ival(int col, int def) {
        byte[] val = bytes(col);
        return val == null ? def : DMUtils.toInt(val);
    }

    @Override
    public void ival(int col, IntConsumer fn) {
        byte[] val = bytes(col);
        if (val != null) {
            fn.accept(DMUtils.toInt(val));
        }
    }

    @Override
    public long lval(int col, long def) {
        byte[] val = bytes(col);
        return val == null ? def : DMUtils.toLong(val);
    }

    @Override
    public void lval(int col, LongConsumer fn) {
        byte[] val = bytes(col);
        if (val != null) {
            fn.accept(DMUtils.toLong(val));
        }
    }

    /** Same as lval: a long cell, given to fn only when present. */
    public void bytesLong(int col, LongConsumer fn) {
        lval(col, fn);
    }

    @Override
    public String sval(int col, String def) {
        byte[] val = bytes(col);
        return val == null ? def : DMUtils.toStr(val);
    }

    @Override
    public boolean bool(int col) {
        return DMUtils.toBool(bytes(col));
    }

    @Override
    public LocalDateTime localDate(int col) {
        return DMUtils.toLocalDate(bytes(col));
    }

    @Override
    public int ikey() {
        return (int) lkey();
    }

    @Override
    public long lkey() {
        return DMUtils.toLong(res.getRow());
    }

    public String skey() {
        return DMUtils.toStr(res.getRow());
    }
}
