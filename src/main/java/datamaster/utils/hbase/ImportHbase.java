/*
 * Imports a configuration written by ExportHbase (format 0 binary, format 1 zip of JSON files) into
 * the configuration tables of an HBase namespace: each table present in the data loses its
 * configuration cells and gets those of the data; tables the data lacks keep theirs. params are
 * the choices of the import dialog: {dictionaries, report templates, task settings}; an unchecked
 * one leaves its part as it is (the "dict*" columns of attrs, the tables reports and tasks). The
 * whole file is decoded before anything is written. Tables that are not HBase configuration
 * tables (e.g. of an SQL export) are skipped: the rest is imported, then an exception whose message
 * starts with "errorMessages:" names them (callers count that as a partial success).
 */
package datamaster.utils.hbase;

import datamaster.utils.sql.ImportSqlDM3;
import datamaster.utils.DMUtils;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportHbase {

    public static void confBinary(HBaseClient client, String ns, byte[] buf, int format, boolean[] params)
            throws IOException {
        Map<String, List<String[]>> conf = ImportSqlDM3.read(buf, format);
        List<String> skipped = new ArrayList<>();
        Map<String, Map<byte[], Map<byte[], byte[]>>> puts = new LinkedHashMap<>();
        for (Map.Entry<String, List<String[]>> tbl : conf.entrySet()) {
            String table = tbl.getKey();
            List<String[]> rows = tbl.getValue();
            if (!ExportHbase.TABLES.contains(table) || rows.isEmpty() || !ExportHbase.KEY.equals(rows.get(0)[0])) {
                skipped.add(table);
            } else if (!(("reports".equals(table) && !param(params, 1)) || ("tasks".equals(table) && !param(params, 2)))) {
                puts.put(table, decode(table, rows, params));
            }
        }
        for (Map.Entry<String, Map<byte[], Map<byte[], byte[]>>> tbl : puts.entrySet()) {
            write(client, ns, tbl.getKey(), tbl.getValue(), params);
        }
        if (!skipped.isEmpty()) {
            throw new IOException("errorMessages: tables not in the HBase configuration: " + String.join(", ", skipped));
        }
    }

    private static boolean param(boolean[] params, int i) {
        return params == null || params.length <= i || params[i];
    }

    /** Whether the import replaces the column (dictionaries only when params[0] is set). */
    private static boolean imported(String table, String col, boolean[] params) {
        return ExportHbase.isConf(table, col) && !("attrs".equals(table) && col.startsWith("dict") && !param(params, 0));
    }

    /** Row key to the cells the import writes. */
    private static Map<byte[], Map<byte[], byte[]>> decode(String table, List<String[]> rows, boolean[] params) {
        String[] names = rows.get(0);
        Map<byte[], Map<byte[], byte[]>> res = new LinkedHashMap<>();
        for (String[] row : rows.subList(1, rows.size())) {
            Map<byte[], byte[]> cells = new LinkedHashMap<>();
            for (int i = 1; i < names.length; i++) {
                if (row[i] != null && imported(table, names[i], params)) {
                    cells.put(DMUtils.toBytes(names[i]), Base64.getDecoder().decode(row[i]));
                }
            }
            if (!cells.isEmpty()) {
                res.put(Base64.getDecoder().decode(row[0]), cells);
            }
        }
        return res;
    }

    /** Deletes the replaced cells of every row (whole rows when nothing else is in them), then puts. */
    private static void write(HBaseClient client, String ns, String table, Map<byte[], Map<byte[], byte[]>> rows,
            boolean[] params) throws IOException {
        try (Table tbl = client.table(ns, table)) {
            long ts = HBaseClient.stamp();
            List<Delete> dels = new ArrayList<>();
            try (ResultScanner rs = tbl.getScanner(new Scan().addFamily(HBaseClient.FAMILY))) {
                for (Result res : rs) {
                    Delete del = new Delete(res.getRow(), ts);
                    int kept = 0;
                    for (byte[] q : res.getFamilyMap(HBaseClient.FAMILY).keySet()) {
                        if (imported(table, DMUtils.toStr(q), params)) {
                            del.addColumns(HBaseClient.FAMILY, q);
                        } else {
                            kept++;
                        }
                    }
                    if (kept == 0) {
                        dels.add(new Delete(res.getRow(), ts));
                    } else if (!del.isEmpty()) {
                        dels.add(del);
                    }
                }
            }
            tbl.delete(dels);
            long tsPut = HBaseClient.stamp();
            List<Put> puts = new ArrayList<>();
            rows.forEach((key, cells) -> {
                Put put = new Put(key, tsPut);
                cells.forEach((q, v) -> put.addColumn(HBaseClient.FAMILY, q, v));
                puts.add(put);
            });
            tbl.put(puts);
        }
    }
}
