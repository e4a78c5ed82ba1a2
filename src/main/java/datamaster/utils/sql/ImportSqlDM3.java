/*
 * Imports a configuration written by ExportSql (format 0 binary, format 1 zip of JSON files) and
 * replaces the configuration tables with it in one transaction: each table present in the data is
 * emptied and refilled; tables the data lacks keep their rows. params are the choices of the
 * import dialog: {dictionaries, report templates, task settings}; an unchecked one leaves its table
 * as it is. Values are bound by the column types of this database. Columns unknown here are
 * skipped: the rest is imported and committed, then an exception whose message starts with
 * "errorMessages:" names them (callers count that as a partial success). Any other failure rolls
 * everything back and is thrown.
 */
package datamaster.utils.sql;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImportSqlDM3 {

    /** The tables behind params[0], params[1], params[2]. */
    private static final List<String> OPTIONAL = List.of("dictionaries", "reports", "tasks");

    public static void confBinary(Connection con, String dialect, byte[] buf, int format, boolean[] params)
            throws SQLException, IOException {
        Map<String, List<String[]>> conf = read(buf, format);
        List<String> skipped = new ArrayList<>();
        con.setAutoCommit(false);
        try {
            for (String table : ExportSql.TABLES) {
                int opt = OPTIONAL.indexOf(table);
                List<String[]> rows = conf.get(table);
                if (rows != null && !rows.isEmpty() && (opt < 0 || params == null || params[opt])) {
                    write(con, table, rows, skipped);
                }
            }
            con.commit();
        } catch (SQLException | RuntimeException ex) {
            con.rollback();
            throw ex;
        } finally {
            con.setAutoCommit(true);
        }
        if (!skipped.isEmpty()) {
            throw new SQLException("errorMessages: columns missing in the " + dialect + " database: "
                    + String.join(", ", skipped));
        }
    }

    private static void write(Connection con, String table, List<String[]> rows, List<String> skipped)
            throws SQLException {
        Map<String, Integer> types = new HashMap<>();
        try (Statement st = con.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    types.put(md.getColumnName(i).toLowerCase(Locale.ROOT), md.getColumnType(i));
                }
            }
            st.executeUpdate("DELETE FROM " + table);
        }
        // file columns kept (those this table has), with their types here
        String[] names = rows.get(0);
        List<Integer> idx = new ArrayList<>();
        List<Integer> colTypes = new ArrayList<>();
        StringJoiner cols = new StringJoiner(", ");
        StringJoiner marks = new StringJoiner(", ");
        for (int i = 0; i < names.length; i++) {
            String col = String.valueOf(names[i]).toLowerCase(Locale.ROOT);
            if (types.containsKey(col)) {
                idx.add(i);
                colTypes.add(types.get(col));
                cols.add(col);
                marks.add("?");
            } else {
                skipped.add(table + "." + names[i]);
            }
        }
        if (idx.isEmpty()) {
            return;
        }
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + "(" + cols + ") VALUES(" + marks + ")")) {
            for (String[] row : rows.subList(1, rows.size())) {
                for (int k = 0; k < idx.size(); k++) {
                    String val = row[idx.get(k)];
                    int type = colTypes.get(k);
                    if (val == null) {
                        ps.setNull(k + 1, type);
                    } else if (ExportSql.isBinary(type)) {
                        ps.setBytes(k + 1, Base64.getDecoder().decode(val));
                    } else {
                        ps.setObject(k + 1, val, type);
                    }
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /** The tables' rows of an export file that ExportSql.write made. */
    public static Map<String, List<String[]>> read(byte[] buf, int format) throws IOException {
        try {
            return format == ExportSql.FORMAT_TXT ? fromZip(buf) : fromBinary(buf);
        } catch (EOFException ex) {
            // with a message: ConfSql.setConf reads it to tell a partial import
            throw new IOException("not a configuration export: the data ends early", ex);
        }
    }

    private static Map<String, List<String[]>> fromZip(byte[] buf) throws IOException {
        Map<String, List<String[]>> conf = new LinkedHashMap<>();
        ObjectMapper json = new ObjectMapper();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(buf))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // "<table>.json", possibly inside a folder of the archive
                String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                if (name.endsWith(".json")) {
                    conf.put(name.substring(0, name.length() - 5),
                            Arrays.asList(json.readValue(zip.readAllBytes(), String[][].class)));
                }
            }
        }
        return conf;
    }

    private static Map<String, List<String[]>> fromBinary(byte[] buf) throws IOException {
        Map<String, List<String[]>> conf = new LinkedHashMap<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
        if (!ExportSql.MAGIC.equals(in.readUTF())) {
            throw new IOException("not a configuration export");
        }
        for (int t = in.readInt(); t > 0; t--) {
            String table = in.readUTF();
            List<String[]> rows = new ArrayList<>();
            for (int r = in.readInt(); r > 0; r--) {
                String[] row = new String[in.readInt()];
                for (int i = 0; i < row.length; i++) {
                    int len = in.readInt();
                    byte[] bytes = len < 0 ? null : in.readNBytes(len);
                    if (bytes != null && bytes.length < len) {
                        throw new EOFException();
                    }
                    row[i] = bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
                }
                rows.add(row);
            }
            conf.put(table, rows);
        }
        return conf;
    }
}
