/*
 * HBase helpers the HBase clients extend. server (DATA_SERVER) is the ZooKeeper quorum of the
 * cluster, "host" or "host:port" (port 2181 when none is given); db names the namespace holding the
 * tables, which are created on first use with the family "v" ("node" also gets the family "d").
 * Keys are int, long or String: numbers are stored as 8-byte big-endian longs (DMUtils.toBytes of a
 * Long), so int and long keys of one table meet, strings as UTF-8; byte[] keys are taken as they
 * are. Values are written with DMUtils.toBytes, a null value deletes the cell. Row callbacks get an
 * HBaseRow whose column i is the i-th requested column. Reads log a failure and return their
 * default ("", -1, false, null or nothing), writes return false when they failed.
 */
package datamaster.utils.hbase;

import datamaster.utils.DMUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.RegionMetrics;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.Size;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FirstKeyOnlyFilter;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;

public class HBaseClient {

    /** The family of every table. */
    public static final byte[] FAMILY = DMUtils.toBytes("v");
    /** The second family of "node" (inheritance lists dp<attr>). */
    static final byte[] FAMILY_D = DMUtils.toBytes("d");
    private static final int ZK_PORT = 2181;

    /** One connection per server, shared by all clients until closePools. */
    private static final Map<String, Connection> pools = new ConcurrentHashMap<>();
    /** "server/ns:table" of the tables known to exist. */
    private static final Set<String> ready = ConcurrentHashMap.newKeySet();
    private static final AtomicLong clock = new AtomicLong();

    protected final String ns;
    private final String server;

    public HBaseClient(String server, String db) {
        this.server = server;
        this.ns = db;
    }

    /** A failure closing one connection is logged and the others still close. */
    public static void closePools() {
        pools.values().forEach(con -> {
            try {
                con.close();
            } catch (Exception ex) {
                DMUtils.toLog("HBaseClient.closePools", ex);
            }
        });
        pools.clear();
        ready.clear();
    }

    /**
     * Time stamp of a write: the clock, but strictly increasing in this JVM, so that a cell written
     * right after its delete (same millisecond) is not masked by the delete marker.
     */
    static long stamp() {
        return clock.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }

    Connection connection() throws IOException {
        try {
            return pools.compute(server, (srv, con) -> con != null && !con.isClosed() ? con : open(srv));
        } catch (UncheckedIOException ex) {
            throw ex.getCause();
        }
    }

    private static Connection open(String server) {
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.zookeeper.quorum", server);
        conf.setInt("hbase.zookeeper.property.clientPort", ZK_PORT);
        // fail in seconds rather than minutes when the cluster is down
        conf.setInt("hbase.client.retries.number", 5);
        conf.setInt("zookeeper.recovery.retry", 1);
        try {
            return ConnectionFactory.createConnection(conf);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    Table table(String name) throws IOException {
        return table(ns, name);
    }

    /** The table of the namespace, with the namespace and the table created when missing. */
    Table table(String ns, String name) throws IOException {
        TableName tn = TableName.valueOf(ns, name);
        Connection con = connection();
        if (!ready.contains(server + "/" + tn)) {
            try (Admin admin = con.getAdmin()) {
                try {
                    admin.getNamespaceDescriptor(ns);
                } catch (NamespaceNotFoundException ex) {
                    admin.createNamespace(NamespaceDescriptor.create(ns).build());
                }
                if (!admin.tableExists(tn)) {
                    TableDescriptorBuilder td = TableDescriptorBuilder.newBuilder(tn)
                            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY));
                    if ("node".equals(name)) {
                        td.setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY_D));
                    }
                    try {
                        admin.createTable(td.build());
                    } catch (TableExistsException ex) {
                        // made by another client meanwhile
                    }
                }
            }
            ready.add(server + "/" + tn);
        }
        return con.getTable(tn);
    }

    static byte[] key(Object key) {
        if (key instanceof Integer || key instanceof Long || key instanceof Short) {
            return DMUtils.toBytes(((Number) key).longValue());
        }
        return key instanceof byte[] ? (byte[]) key : DMUtils.toBytes(String.valueOf(key));
    }

    private static byte[][] qualifiers(String[] cols) {
        byte[][] res = new byte[cols.length][];
        for (int i = 0; i < cols.length; i++) {
            res[i] = DMUtils.toBytes(cols[i]);
        }
        return res;
    }

    private static Map<String, byte[]> cells(Result res) {
        Map<String, byte[]> mp = new LinkedHashMap<>();
        NavigableMap<byte[], byte[]> fm = res.getFamilyMap(FAMILY);
        if (fm != null) {
            fm.forEach((q, v) -> mp.put(DMUtils.toStr(q), v));
        }
        return mp;
    }

    //--------------------- READS ---------------------
    private Result get(String table, Object key, byte[] family, String... cols) throws IOException {
        Get get = new Get(key(key));
        if (cols.length == 0) {
            get.addFamily(family);
        }
        for (byte[] col : qualifiers(cols)) {
            get.addColumn(family, col);
        }
        try (Table tbl = table(table)) {
            return tbl.get(get);
        }
    }

    /** fn gets every row holding one of cols (every row when no cols are given) until it returns false. */
    private void scanRows(String table, Function<Result, Boolean> fn, String... cols) throws IOException {
        Scan scan = new Scan().setCaching(500);
        if (cols.length == 0) {
            scan.addFamily(FAMILY);
        }
        for (byte[] col : qualifiers(cols)) {
            scan.addColumn(FAMILY, col);
        }
        try (Table tbl = table(table); ResultScanner rs = tbl.getScanner(scan)) {
            for (Result res : rs) {
                if (!fn.apply(res)) {
                    break;
                }
            }
        }
    }

    /** The rows of the keys that exist, in the order of the keys. */
    private void getRows(String table, Collection<?> keys, Consumer<Result> fn, String... cols) throws IOException {
        if (DMUtils.isEmpty(keys)) {
            return;
        }
        List<Get> gets = new ArrayList<>(keys.size());
        byte[][] qs = qualifiers(cols);
        for (Object key : keys) {
            Get get = new Get(key(key));
            if (qs.length == 0) {
                get.addFamily(FAMILY);
            }
            for (byte[] col : qs) {
                get.addColumn(FAMILY, col);
            }
            gets.add(get);
        }
        try (Table tbl = table(table)) {
            for (Result res : tbl.get(gets)) {
                if (!res.isEmpty()) {
                    fn.accept(res);
                }
            }
        }
    }

    public byte[] binScalar(String table, String col, Object key) {
        return binScalar(table, col, key, FAMILY);
    }

    public byte[] binScalar(String table, String col, Object key, byte[] family) {
        try {
            return get(table, key, family, col).getValue(family, DMUtils.toBytes(col));
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.binScalar", ex, table, col, key);
            return null;
        }
    }

    public String sscalar(String table, String col, Object key) {
        byte[] val = binScalar(table, col, key);
        return val == null ? "" : DMUtils.toStr(val);
    }

    public int iscalar(String table, String col, Object key) {
        byte[] val = binScalar(table, col, key);
        return val == null ? -1 : DMUtils.toInt(val);
    }

    public long lscalar(String table, String col, Object key) {
        return DMUtils.toLong(binScalar(table, col, key));
    }

    /** A long cell (counter, date), -1 when missing. */
    public long binScalarLong(String table, String col, Object key) {
        return DMUtils.toLong(binScalar(table, col, key));
    }

    public boolean boolScalar(String table, String col, Object key) {
        return DMUtils.toBool(binScalar(table, col, key));
    }

    /** Time (epoch ms) of the oldest cell of the row, 0 when there is no row. */
    public long timestamp(String table, Object key) {
        try {
            Result res = get(table, key, FAMILY);
            long time = 0;
            if (!res.isEmpty()) {
                time = Long.MAX_VALUE;
                for (var cell : res.rawCells()) {
                    time = Math.min(time, cell.getTimestamp());
                }
            }
            return time;
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.timestamp", ex, table, key);
            return 0;
        }
    }

    public boolean existsKey(String table, Object key) {
        try (Table tbl = table(table)) {
            return tbl.exists(new Get(key(key)));
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.existsKey", ex, table, key);
            return false;
        }
    }

    public int countKeys(String table) {
        return allKeys(table).size();
    }

    public List<byte[]> allKeys(String table) {
        List<byte[]> res = new ArrayList<>();
        Scan scan = new Scan().setCaching(1000)
                .setFilter(new FilterList(new FirstKeyOnlyFilter(), new KeyOnlyFilter()));
        try (Table tbl = table(table); ResultScanner rs = tbl.getScanner(scan)) {
            rs.forEach(r -> res.add(r.getRow()));
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.allKeys", ex, table);
            res.clear();
        }
        return res;
    }

    /** Every cell of the row by column name, null when there is no row. */
    public Map<String, byte[]> getAll(String table, Object key) {
        try {
            Result res = get(table, key, FAMILY);
            return res.isEmpty() ? null : cells(res);
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.getAll", ex, table, key);
            return null;
        }
    }

    /** fn applied to the row, def when the row has none of cols or the read failed. */
    public <T> T scalar(String table, Object key, Function<? super HBaseRow, ? extends T> fn, T def, String... cols) {
        Result res;
        try {
            res = get(table, key, FAMILY, cols);
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.scalar", ex, table, key);
            return def;
        }
        return res.isEmpty() ? def : fn.apply(new HBaseRow(res, FAMILY, qualifiers(cols)));
    }

    /** fn runs on the row when it has one of cols. */
    public void rowScalar(String table, Object key, Consumer<? super HBaseRow> fn, String... cols) {
        scalar(table, key, row -> {
            fn.accept(row);
            return null;
        }, null, cols);
    }

    public void rows(String table, Consumer<? super HBaseRow> fn, String... cols) {
        rowsFind(table, row -> {
            fn.accept(row);
            return true;
        }, cols);
    }

    /** As rows, stopping at the first row for which fn returns false; false when the scan failed. */
    public boolean rowsFind(String table, Function<? super HBaseRow, Boolean> fn, String... cols) {
        byte[][] qs = qualifiers(cols);
        try {
            scanRows(table, res -> fn.apply(new HBaseRow(res, FAMILY, qs)), cols);
            return true;
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.rows", ex, table);
            return false;
        }
    }

    /** Empty when the scan failed, rather than the rows read before the failure. */
    public <T> List<T> list(String table, Function<? super HBaseRow, ? extends T> fn, String... cols) {
        List<T> res = new ArrayList<>();
        if (!rowsFind(table, row -> res.add(fn.apply(row)), cols))
            res.clear();
        return res;
    }

    public void scanKeys(String table, Collection<?> keys, Consumer<? super HBaseRow> fn, String... cols) {
        byte[][] qs = qualifiers(cols);
        try {
            getRows(table, keys, res -> fn.accept(new HBaseRow(res, FAMILY, qs)), cols);
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.scanKeys", ex, table);
        }
    }

    /** fn gets key and value of col for every row that has it. */
    public void scan(String table, String col, BiConsumer<byte[], byte[]> fn) {
        byte[] q = DMUtils.toBytes(col);
        try {
            scanRows(table, res -> {
                fn.accept(res.getRow(), res.getValue(FAMILY, q));
                return true;
            }, col);
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.scan", ex, table, col);
        }
    }

    /** fn gets key and all cells of every row. */
    public void scanAll(String table, BiConsumer<byte[], Map<String, byte[]>> fn) {
        try {
            scanRows(table, res -> {
                fn.accept(res.getRow(), cells(res));
                return true;
            });
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.scanAll", ex, table);
        }
    }

    public void scanAllKeys(String table, Collection<?> keys, BiConsumer<byte[], Map<String, byte[]>> fn) {
        try {
            getRows(table, keys, res -> fn.accept(res.getRow(), cells(res)));
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.scanAllKeys", ex, table);
        }
    }

    /** Bytes held by the tables of the namespace (store files and memstores). */
    public long sizeDB() {
        double size = 0;
        try (Admin admin = connection().getAdmin()) {
            for (TableName tn : admin.listTableNamesByNamespace(ns)) {
                for (ServerName sn : admin.getRegionServers()) {
                    for (RegionMetrics rm : admin.getRegionMetrics(sn, tn)) {
                        size += rm.getStoreFileSize().get(Size.Unit.BYTE) + rm.getMemStoreSize().get(Size.Unit.BYTE);
                    }
                }
            }
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.sizeDB", ex, ns);
            return -1;
        }
        return (long) size;
    }

    //--------------------- WRITES ---------------------
    public boolean put(String table, Object key, String col, Object val) {
        return put(table, PutCmd.of(key).add(col, val));
    }

    /** Writes the cells of cmd and deletes its null ones, in one row mutation. */
    public boolean put(String table, PutCmd cmd) {
        long ts = stamp();
        Put put = new Put(cmd.key, ts);
        Delete del = new Delete(cmd.key, ts);
        cmd.cells.forEach((col, val) -> {
            if (val == null) {
                del.addColumns(cmd.family, DMUtils.toBytes(col));
            } else {
                put.addColumn(cmd.family, DMUtils.toBytes(col), val);
            }
        });
        try (Table tbl = table(table)) {
            if (put.isEmpty() && !del.isEmpty()) {
                tbl.delete(del);
            } else if (del.isEmpty() && !put.isEmpty()) {
                tbl.put(put);
            } else if (!put.isEmpty()) {
                tbl.mutateRow(RowMutations.of(List.of(put, del)));
            }
            return true;
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.put", ex, table, cmd.cells.keySet());
            return false;
        }
    }

    /** A long in 8 bytes, as inc counts it. */
    public boolean putLong(String table, Object key, String col, long val) {
        return put(table, key, col, val);
    }

    /** Sets col of every key to val (null deletes it). */
    public boolean putBatch(String table, String col, List<?> keys, byte[] val) {
        return putBatch(table, col, keys, i -> val);
    }

    /** Sets col of keys[i] to vals[i] (a null value deletes it). */
    public boolean putBatch(String table, String col, List<?> keys, List<?> vals) {
        return putBatch(table, col, keys, i -> DMUtils.toBytes(vals.get(i)));
    }

    private boolean putBatch(String table, String col, List<?> keys, IntFunction<byte[]> val) {
        if (DMUtils.isEmpty(keys)) {
            return true;
        }
        byte[] q = DMUtils.toBytes(col);
        List<Put> puts = new ArrayList<>();
        List<Delete> dels = new ArrayList<>();
        long ts = stamp();
        for (int i = 0; i < keys.size(); i++) {
            byte[] bval = val.apply(i);
            if (bval == null) {
                dels.add(new Delete(key(keys.get(i)), ts).addColumns(FAMILY, q));
            } else {
                puts.add(new Put(key(keys.get(i)), ts).addColumn(FAMILY, q, bval));
            }
        }
        try (Table tbl = table(table)) {
            if (!puts.isEmpty()) {
                tbl.put(puts);
            }
            if (!dels.isEmpty()) {
                tbl.delete(dels);
            }
            return true;
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.putBatch", ex, table, col);
            return false;
        }
    }

    /** Adds 1 to the long in col and returns the new value (a missing cell counts as 0). */
    public Long inc(String table, String col, Object key) throws IOException {
        try (Table tbl = table(table)) {
            return tbl.incrementColumnValue(key(key), FAMILY, DMUtils.toBytes(col), 1);
        }
    }

    /** Deletes the whole row. */
    public boolean del(String table, Object key) {
        return del(table, List.of(key));
    }

    public boolean del(String table, List<?> keys) {
        if (DMUtils.isEmpty(keys)) {
            return true;
        }
        List<Delete> dels = new ArrayList<>(keys.size());
        long ts = stamp();
        keys.forEach(key -> dels.add(new Delete(key(key), ts)));
        try (Table tbl = table(table)) {
            tbl.delete(dels);
            return true;
        } catch (Exception ex) {
            DMUtils.toLog("HBaseClient.del", ex, table, keys);
            return false;
        }
    }
}
