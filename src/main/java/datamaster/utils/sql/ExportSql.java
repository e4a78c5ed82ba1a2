/*
 * Exports the configuration tables (types, attributes, forms and controls, tables, folders, modals,
 * REST entries, scripts, reports, tasks, views, styles, menus, BPMN models), which ImportSqlDM3 reads back.
 * Every table is taken whole as its column names followed by its rows, each value as text (bytea
 * as Base64, NULL kept). Format 0 packs all tables in one binary block; format 1 is a zip archive
 * with one JSON file "<table>.json" per table, an array of rows whose first row holds the names.
 */
package datamaster.utils.sql;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExportSql {

    public static final int FORMAT_TXT = 1;
    /** Header of the binary format. */
    static final String MAGIC = "DMCONF";

    /** The configuration tables, exported and replaced on import in this order. */
    static final List<String> TABLES = List.of("itemtypes", "itemtype_ref", "itemtypes_tree", "attrs",
            "type_attr", "child_attrs", "virtual_attrs", "virtual_conds", "attr_functions", "dictionaries",
            "biblio_attrcard", "controls_xml", "controls_condition", "role_forms", "type_views", "faceconfig",
            "filesconfig", "catalog_types", "catalog_rules", "tableconfig", "table_cols", "searchtables",
            "searchtable_vis", "searchtable_visconds", "charts", "reports", "forms", "forms_folder", "rest",
            "rest_folder", "styles", "tasks", "events", "events_types", "events_attrs", "options", "bpmn");

    public static byte[] confBinary(Connection con, int format) throws SQLException, IOException {
        Map<String, List<String[]>> conf = new LinkedHashMap<>();
        for (String table : TABLES) {
            conf.put(table, read(con, table));
        }
        return write(conf, format);
    }

    /** The export file of the tables' rows: a zip of "<table>.json" files (FORMAT_TXT) or the binary format. */
    public static byte[] write(Map<String, List<String[]>> conf, int format) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (format == FORMAT_TXT) {
            ObjectMapper json = new ObjectMapper();
            try (ZipOutputStream zip = new ZipOutputStream(buf)) {
                for (Map.Entry<String, List<String[]>> tbl : conf.entrySet()) {
                    zip.putNextEntry(new ZipEntry(tbl.getKey() + ".json"));
                    zip.write(json.writeValueAsBytes(tbl.getValue()));
                    zip.closeEntry();
                }
            }
        } else {
            DataOutputStream out = new DataOutputStream(buf);
            out.writeUTF(MAGIC);
            out.writeInt(conf.size());
            for (Map.Entry<String, List<String[]>> tbl : conf.entrySet()) {
                out.writeUTF(tbl.getKey());
                out.writeInt(tbl.getValue().size());
                for (String[] row : tbl.getValue()) {
                    out.writeInt(row.length);
                    for (String val : row) {
                        // -1 marks NULL, else the length of the UTF-8 bytes
                        byte[] bytes = val == null ? null : val.getBytes(StandardCharsets.UTF_8);
                        out.writeInt(bytes == null ? -1 : bytes.length);
                        if (bytes != null) {
                            out.write(bytes);
                        }
                    }
                }
            }
        }
        return buf.toByteArray();
    }

    private static List<String[]> read(Connection con, String table) throws SQLException {
        List<String[]> rows = new ArrayList<>();
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnName(i + 1);
            }
            rows.add(names);
            while (rs.next()) {
                String[] row = new String[names.length];
                for (int i = 0; i < names.length; i++) {
                    if (isBinary(md.getColumnType(i + 1))) {
                        byte[] val = rs.getBytes(i + 1);
                        row[i] = val == null ? null : Base64.getEncoder().encodeToString(val);
                    } else {
                        row[i] = rs.getString(i + 1);
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    static boolean isBinary(int sqlType) {
        return sqlType == Types.BINARY || sqlType == Types.VARBINARY || sqlType == Types.LONGVARBINARY
                || sqlType == Types.BLOB;
    }
}
