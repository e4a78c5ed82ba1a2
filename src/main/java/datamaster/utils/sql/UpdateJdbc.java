/*
 * The UPDATE builder of JdbcClient.update. After running, resCount holds the number of rows changed.
 */
package datamaster.utils.sql;

import java.sql.Connection;
import java.util.StringJoiner;

public class UpdateJdbc extends JdbcClient.Cmd implements IUpdateCmd {
    private final String table;
    private final String where;

    UpdateJdbc(Connection connection, String table, String where, Object[] args) {
        super(connection);
        this.table = table;
        // With ? placeholders the where text is kept and its args go to tail, bound after the SET
        // values; otherwise it is filled as a format template and tail stays empty. E.g. where "id
        // = ?" with 7 gives WHERE id = ? and tail [7].
        this.where = JdbcClient.sqlOf(where, args);
        tail = JdbcClient.binds(where, args).toArray();
    }

    @Override
    public IUpdateCmd col(String col, Object val) {
        names.add(col);
        values.add(val);
        return this;
    }

    @Override
    public IUpdateCmd colNow(String col) {
        return col(col, NOW);
    }

    @Override
    public boolean set(String col, Object val) {
        return col(col, val).run();
    }

    @Override
    String sql() {
        StringJoiner sets = new StringJoiner(", ");
        for (int i = 0; i < names.size(); i++) {
            // colNow columns get CURRENT_TIMESTAMP here and exec drops them from the parameters,
            // so the ? marks still line up with the values bound.
            sets.add(names.get(i) + " = " + mark(i));
        }
        return "UPDATE " + table + " SET " + sets + " WHERE " + where;
    }
}
