/*
 * The cells to write into one row, for HBaseClient.put(table, cmd): add(col, val) stores val with
 * DMUtils.toBytes, a null val deletes the cell. of(key) writes into the family of every table;
 * new PutCmd(key bytes, family) names another family (e.g. "d" of "node").
 */
package datamaster.utils.hbase;

import datamaster.utils.DMUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class PutCmd {

    final byte[] key;
    final byte[] family;
    /** Column name to value bytes, null for a delete. */
    final Map<String, byte[]> cells = new LinkedHashMap<>();

    public PutCmd(byte[] key, byte[] family) {
        this.key = key;
        this.family = family == null ? HBaseClient.FAMILY : family;
    }

    public static PutCmd of(Object key) {
        return new PutCmd(HBaseClient.key(key), HBaseClient.FAMILY);
    }

    public PutCmd add(String col, Object val) {
        cells.put(col, DMUtils.toBytes(val));
        return this;
    }
}
