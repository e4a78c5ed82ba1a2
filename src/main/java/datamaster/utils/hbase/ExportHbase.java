/*
 * Exports the configuration tables of an HBase namespace (types, attributes with their forms,
 * views and dictionaries, tables, modals, REST entries, tasks, charts, reports, scripts, styles and
 * the options rows), which ImportHbase reads back. The file format is that of ExportSql: every
 * table as its column names followed by its rows; here the first column is "key" and every value
 * (row key and cells) is Base64 of its bytes, a missing cell null. Format 0 packs all tables in
 * one binary block, format 1 is a zip archive with one JSON file "<table>.json" per table. The
 * counters, change dates and database info in the options rows (columns dlong, val) belong to the
 * database and are left out.
 */
package datamaster.utils.hbase;

import datamaster.utils.sql.ExportSql;
import datamaster.utils.DMUtils;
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
import java.util.TreeSet;

public class ExportHbase {

    static final String KEY = "key";

    /** The configuration tables, exported and replaced on import in this order. */
    static final List<String> TABLES = List.of("types", "attrs", "forms", "rest", "tasks", "charts", "reports",
            "events", "styles", "options");

    /** Whether the column is part of the configuration. */
    static boolean isConf(String table, String col) {
        return !("options".equals(table) && ("dlong".equals(col) || "val".equals(col)));
    }

    public static byte[] confBinary(HBaseClient client, String ns, int format) throws IOException {
        Map<String, List<String[]>> conf = new LinkedHashMap<>();
        for (String table : TABLES) {
            conf.put(table, read(client, ns, table));
        }
        return ExportSql.write(conf, format);
    }

    private static List<String[]> read(HBaseClient client, String ns, String table) throws IOException {
        Map<byte[], Map<String, byte[]>> data = new LinkedHashMap<>();
        TreeSet<String> cols = new TreeSet<>();
        try (Table tbl = client.table(ns, table); ResultScanner rs = tbl.getScanner(new Scan().addFamily(HBaseClient.FAMILY))) {
            for (Result res : rs) {
                Map<String, byte[]> cells = new LinkedHashMap<>();
                res.getFamilyMap(HBaseClient.FAMILY).forEach((q, v) -> {
                    String col = DMUtils.toStr(q);
                    if (isConf(table, col)) {
                        cells.put(col, v);
                        cols.add(col);
                    }
                });
                if (!cells.isEmpty()) {
                    data.put(res.getRow(), cells);
                }
            }
        }
        List<String[]> rows = new ArrayList<>();
        List<String> names = new ArrayList<>(cols);
        names.add(0, KEY);
        rows.add(names.toArray(new String[0]));
        data.forEach((key, cells) -> {
            String[] row = new String[names.size()];
            row[0] = Base64.getEncoder().encodeToString(key);
            for (int i = 1; i < row.length; i++) {
                byte[] val = cells.get(names.get(i));
                row[i] = val == null ? null : Base64.getEncoder().encodeToString(val);
            }
            rows.add(row);
        });
        return rows;
    }
}
