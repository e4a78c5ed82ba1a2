/*
 * JDBC helpers the SQL clients extend, all running on the connection the client was made with.
 * SQL and where clauses take their args in one of two ways: a text with ? placeholders binds the
 * args as parameters in order, any other text is a String.format template (%d, %s) filled with
 * them; a text without args is used as it is. Query helpers log a failure and return their
 * default (empty collection, -1, "", false or null). Commands return false when they failed.
 */
package datamaster.utils.sql;

import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

public class JdbcClient {

    protected final Connection connection;
    /** Rows changed by the last runSql / runSqlParams (0 after a failure). */
    protected int resCount;

    public JdbcClient(Connection connection) {
        this.connection = connection;
    }

    //--------------------- QUERIES ---------------------
    public <T> List<T> list(String sql, Function<ISqlRow, T> fn, Object... args) {
        List<T> res = new ArrayList<>();
        if (!queried(sql, args, false, row -> res.add(fn.apply(row)))) {
            res.clear();
        }
        return res;
    }

    public void rows(String sql, Consumer<ISqlRow> fn, Object... args) {
        query(sql, args, false, fn);
    }

    /** fn applied to the first row, def when there is no row or the query failed. */
    public <T> T scalar(String sql, Function<ISqlRow, T> fn, T def, Object... args) {
        List<T> res = new ArrayList<>(1);
        query(sql, args, true, row -> res.add(fn.apply(row)));
        return res.isEmpty() ? def : res.get(0);
    }

    public <T> Set<T> set(String sql, Function<ISqlRow, T> fn, Object... args) {
        Set<T> res = new HashSet<>();
        if (!queried(sql, args, false, row -> res.add(fn.apply(row)))) {
            res.clear();
        }
        return res;
    }

    public <K, V> Map<K, V> map(String sql, Function<ISqlRow, K> key, Function<ISqlRow, V> val, Object... args) {
        Map<K, V> res = new HashMap<>();
        if (!queried(sql, args, false, row -> res.put(key.apply(row), val.apply(row)))) {
            res.clear();
        }
        return res;
    }

    public String sscalar(String sql, Object... args) {
        return scalar(sql, ISqlRow::sval0, "", args);
    }

    /** SELECT col FROM table WHERE where. */
    public String sscalar(String table, String col, String where, Object... args) {
        return sscalar("SELECT " + col + " FROM " + table + " WHERE " + where, args);
    }

    public int iscalar(String sql, Object... args) {
        return scalar(sql, row -> row.ival(0), -1, args);
    }

    /** As iscalar, but NULL or no row give 0 (counts, sums). */
    public int iscalar0(String sql, Object... args) {
        return scalar(sql, row -> row.ival(0, 0), 0, args);
    }

    public long lscalar(String sql, Object... args) {
        return scalar(sql, row -> row.lval(0), -1L, args);
    }

    public long lscalar0(String sql, Object... args) {
        return scalar(sql, row -> row.lval(0, 0L), 0L, args);
    }

    public boolean bscalar(String sql, Object... args) {
        return scalar(sql, row -> row.bool(0), false, args);
    }

    public byte[] binscalar(String sql, Object... args) {
        return scalar(sql, row -> row.bytes(0), null, args);
    }

    /** A zipped (IOWorker.zip) blob, unzipped; null when there is none. */
    public byte[] unzipScalar(String sql, Object... args) {
        byte[] buf = binscalar(sql, args);
        return buf == null ? null : IOWorker.unzip(buf);
    }

    public boolean exists(String sql) {
        return scalar(sql, row -> true, false);
    }

    /** Whether SELECT col FROM table WHERE where gives a row. */
    public boolean exists(String col, String table, String where, Object... args) {
        return scalar("SELECT " + col + " FROM " + table + " WHERE " + where, row -> true, false, args);
    }

    //--------------------- COMMANDS ---------------------
    public IInsertCmd insert(String table) {
        return new InsertJdbc(connection, table);
    }

    public IUpdateCmd update(String table, String where, Object... args) {
        return new UpdateJdbc(connection, table, where, args);
    }

    public IDelCmd delCmd(String table, String where, Object... args) {
        return new DelJdbc(connection, table, where, args);
    }

    public boolean del(String table, String where, Object... args) {
        return delCmd(table, where, args).run();
    }

    /** Runs del (if any), then ins (if any) in one transaction. */
    public boolean delInsert(IDelCmd del, IInsertCmd ins) {
        return delInsert(del, ins == null ? null : List.of(ins));
    }

    public boolean delInsert(IDelCmd del, List<IInsertCmd> ins) {
        return transaction(connection, () -> (del == null || del.run())
                && (ins == null || ins.stream().allMatch(IInsertCmd::run)));
    }

    /** Sets col of the row keyCol = key, inserting the row when it is missing. */
    public boolean updateInsert(String table, String keyCol, Object key, String col, Object val) {
        String where = keyCol + " = ?";
        return exists(keyCol, table, where, key) ? update(table, where, key).set(col, val)
                : insert(table).col(keyCol, key).col(col, val).run();
    }

    public boolean runSql(String sql, Object... args) {
        return runSqlParams(sqlOf(sql, args), binds(sql, args).toArray());
    }

    /** Runs sql binding params to its ? placeholders. */
    public boolean runSqlParams(String sql, Object... params) {
        try (PreparedStatement ps = prepare(connection, sql, Arrays.asList(params))) {
            ps.execute();
            resCount = Math.max(ps.getUpdateCount(), 0);
            return true;
        } catch (Exception ex) {
            resCount = 0;
            DMUtils.toLog("JdbcClient.runSql", ex, sql);
            return false;
        }
    }

    /** Runs the statements as one batch in one transaction. */
    public boolean runMultiSql(List<String> sqls) {
        return transaction(connection, () -> {
            try (Statement st = connection.createStatement()) {
                for (String sql : sqls) {
                    st.addBatch(sql);
                }
                st.executeBatch();
            }
            return true;
        });
    }

    public boolean transact(String... sqls) {
        return runMultiSql(Arrays.asList(sqls));
    }

    /** Repeats the statement until it changes no row (e.g. deletes a tree leaves first). */
    public boolean runCycle(String sql) {
        try (Statement st = connection.createStatement()) {
            while (st.executeUpdate(sql) > 0) {
                // next round
            }
            return true;
        } catch (Exception ex) {
            DMUtils.toLog("JdbcClient.runCycle", ex, sql);
            return false;
        }
    }

    //--------------------- INTERNALS ---------------------
    private void query(String sql, Object[] args, boolean first, Consumer<ISqlRow> fn) {
        queried(sql, args, first, fn);
    }

    /** Runs the query feeding each row to fn; false when it failed. */
    private boolean queried(String sql, Object[] args, boolean first, Consumer<ISqlRow> fn) {
        try (PreparedStatement ps = prepare(connection, sqlOf(sql, args), binds(sql, args))) {
            if (first) {
                ps.setMaxRows(1);
            }
            try (ResultSet rs = ps.executeQuery()) {
                Row row = new Row(rs);
                while (rs.next()) {
                    fn.accept(row);
                }
            }
            return true;
        } catch (Exception ex) {
            DMUtils.toLog("JdbcClient.query", ex, sql);
            return false;
        }
    }

    /** The text to run: a template filled with args, unless it binds them through ?. */
    static String sqlOf(String sql, Object[] args) {
        return args.length == 0 || sql.indexOf('?') >= 0 ? sql : String.format(Locale.ROOT, sql, args);
    }

    /** The parameters to bind: the args of a text with ? placeholders, else none. */
    static List<Object> binds(String sql, Object[] args) {
        return sql.indexOf('?') >= 0 ? Arrays.asList(args) : List.of();
    }

    static PreparedStatement prepare(Connection con, String sql, List<?> params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            for (int i = 0; i < params.size(); i++) {
                Object val = params.get(i);
                if (val == null) {
                    ps.setNull(i + 1, Types.NULL);
                } else {
                    ps.setObject(i + 1, val);
                }
            }
        } catch (SQLException ex) {
            ps.close();
            throw ex;
        }
        return ps;
    }

    interface SqlWork {
        boolean run() throws SQLException;
    }

    /** Runs work in a transaction: commit when it returns true, rollback when false or failed. */
    static boolean transaction(Connection con, SqlWork work) {
        try {
            con.setAutoCommit(false);
            try {
                boolean ok = work.run();
                if (ok) {
                    con.commit();
                } else {
                    con.rollback();
                }
                return ok;
            } catch (Exception ex) {
                con.rollback();
                throw ex;
            } finally {
                con.setAutoCommit(true);
            }
        } catch (Exception ex) {
            DMUtils.toLog("JdbcClient.transaction", ex);
            return false;
        }
    }

    /** A statement built from columns and values bound as parameters, plus trailing args. */
    abstract static class Cmd {
        static final Object NOW = new Object();
        final Connection connection;
        final List<String> names = new ArrayList<>();
        final List<Object> values = new ArrayList<>();
        Object[] tail = {};
        /** Rows changed by the last run (0 after a failure). */
        public int resCount;

        Cmd(Connection connection) {
            this.connection = connection;
        }

        abstract String sql();

        String mark(int i) {
            return values.get(i) == NOW ? "CURRENT_TIMESTAMP" : "?";
        }

        int exec() throws SQLException {
            List<Object> params = new ArrayList<>(values);
            params.removeIf(val -> val == NOW);
            params.addAll(Arrays.asList(tail));
            try (PreparedStatement ps = prepare(connection, sql(), params)) {
                return resCount = ps.executeUpdate();
            }
        }

        public boolean run() {
            try {
                exec();
                return true;
            } catch (Exception ex) {
                resCount = 0;
                DMUtils.toLog("JdbcClient.run", ex, sql());
                return false;
            }
        }
    }

    static final class InsertJdbc extends Cmd implements IInsertCmd {
        private final String table;
        private String conflict = "";

        InsertJdbc(Connection connection, String table) {
            super(connection);
            this.table = table;
        }

        @Override
        public IInsertCmd col(String col, Object val) {
            names.add(col);
            values.add(val);
            return this;
        }

        @Override
        public IInsertCmd colNow(String col) {
            return col(col, NOW);
        }

        @Override
        public IInsertCmd cols(String... cols) {
            names.addAll(Arrays.asList(cols));
            return this;
        }

        @Override
        public IInsertCmd vals(Object... vals) {
            values.addAll(Arrays.asList(vals));
            return this;
        }

        @Override
        public IInsertCmd onConflict(String clause, Object... args) {
            conflict = " ON CONFLICT " + sqlOf(clause, args);
            tail = binds(clause, args).toArray();
            return this;
        }

        @Override
        String sql() {
            StringJoiner marks = new StringJoiner(", ");
            for (int i = 0; i < values.size(); i++) {
                marks.add(mark(i));
            }
            return "INSERT INTO " + table + "(" + String.join(", ", names) + ") VALUES(" + marks + ")" + conflict;
        }
    }

    static final class DelJdbc extends Cmd implements IDelCmd {
        private final String sql;

        DelJdbc(Connection connection, String table, String where, Object[] args) {
            super(connection);
            sql = "DELETE FROM " + table + " WHERE " + sqlOf(where, args);
            tail = binds(where, args).toArray();
        }

        @Override
        String sql() {
            return sql;
        }
    }

    /** A result row; column i is ResultSet column i + 1. */
    private static final class Row implements ISqlRow {
        private final ResultSet rs;

        Row(ResultSet rs) {
            this.rs = rs;
        }

        private interface Get<T> {
            T get() throws SQLException;
        }

        private static <T> T read(Get<T> get) {
            try {
                return get.get();
            } catch (SQLException ex) {
                throw new IllegalStateException(ex);
            }
        }

        private Integer intOf(int col) {
            return read(() -> {
                int val = rs.getInt(col + 1);
                return rs.wasNull() ? null : val;
            });
        }

        private Long longOf(int col) {
            return read(() -> {
                long val = rs.getLong(col + 1);
                return rs.wasNull() ? null : val;
            });
        }

        @Override
        public int ival(int col, int def) {
            Integer val = intOf(col);
            return val == null ? def : val;
        }

        @Override
        public void ival(int col, IntConsumer fn) {
            Integer val = intOf(col);
            if (val != null) {
                fn.accept(val);
            }
        }

        @Override
        public long lval(int col, long def) {
            Long val = longOf(col);
            return val == null ? def : val;
        }

        @Override
        public void lval(int col, LongConsumer fn) {
            Long val = longOf(col);
            if (val != null) {
                fn.accept(val);
            }
        }

        @Override
        public String sval(int col, String def) {
            // text kept in bytea (the model JSON) reads as UTF-8, as the HBase rows do
            String val = read(() -> {
                if (rs.getMetaData().getColumnType(col + 1) != Types.BINARY)
                    return rs.getString(col + 1);
                byte[] b = rs.getBytes(col + 1);
                return b == null ? null : DMUtils.toStr(b);
            });
            return val == null ? def : val;
        }

        @Override
        public boolean bool(int col) {
            return read(() -> rs.getBoolean(col + 1));
        }

        @Override
        public byte[] bytes(int col) {
            return read(() -> rs.getBytes(col + 1));
        }

        @Override
        public LocalDateTime localDate(int col) {
            Timestamp val = read(() -> rs.getTimestamp(col + 1));
            return val == null ? null : val.toLocalDateTime();
        }

        @Override
        public Timestamp timestamp(int col) {
            return read(() -> rs.getTimestamp(col + 1));
        }

        @Override
        public Array array(int col) {
            return read(() -> rs.getArray(col + 1));
        }

        @Override
        public int ikey() {
            return ival(0);
        }

        @Override
        public long lkey() {
            return lval(0);
        }
    }
}
