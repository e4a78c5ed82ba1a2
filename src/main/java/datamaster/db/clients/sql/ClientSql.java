/*
 * Implements the SQL-backed operations of a database client: account lock checks, firing of due
 * BPMN timers, reading counters and stored settings, and keeping serialized user sessions in the
 * clients table under a guid key. Every method opens its own connection through the subclass's
 * connection(), wraps it in a JdbcClient and closes it on exit. A failure never propagates; it is
 * logged and the method returns a fallback value instead (true, -1, 0 or null, depending on the
 * method).
 */
package datamaster.db.clients.sql;

import datamaster.db.BPMNRunner;
import datamaster.db.DBData;
import datamaster.db.Session;
import datamaster.db.clients.Client;
import datamaster.utils.DMUtils;
import datamaster.utils.sql.JdbcClient;

import java.sql.Connection;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ClientSql extends Client {

    protected ClientSql(DBData dbData) {
        super(dbData);
    }

    /**
     * Supplies a new connection on each call; every caller closes it through try-with-resources.
     */
    protected abstract Connection connection();

    /**
     * If b_disabled is false but when_expires has passed, or falls within the same calendar day,
     * the user is switched to disabled in the database before the method returns true. For
     * example, with expiry at 23:00 and now at 10:00 on the same day, h is 13 and the user is
     * locked. With expiry at 02:00 tomorrow and now at 22:00, h is 4 but the day of month differs,
     * so the user stays unlocked.
     */
    @Override
    public boolean checkLocked(long user) {
        try (Connection con = connection()) {
            JdbcClient jdbcClient = new JdbcClient(con);
            return jdbcClient.scalar(
                    "SELECT b_disabled, when_expires FROM users WHERE id_user = " + user,
                    row -> {
                        boolean isLocked = row.bool(0);
                        if (!isLocked) {
                            Timestamp texp = row.timestamp(1);
                            if (texp != null) {
                                LocalDateTime dtm = texp.toLocalDateTime();
                                LocalDateTime now = LocalDateTime.now();
                                // Integer division truncates the difference to whole hours, so it
                                // can be negative only once the expiry is more than an hour past.
                                long h = (DMUtils.time(dtm) -  DMUtils.time(now)) / 3600000;
                                if (h < 0 || h < 24 && dtm.getDayOfMonth() == now.getDayOfMonth()) {
                                    jdbcClient.update("users","id_user = " + user).col("b_disabled", true).run();
                                    isLocked = true;
                                }
                            }
                        }
                        return isLocked;
                    }, true);
        } catch (Exception ex) {
            DMUtils.toLog("ClientSql.checkLocked", ex, configDB());
            // A failed lookup is treated as a locked account.
            return true;
        }
    }

    @Override
    public void checkBpmnTimers() {
        try (Connection con = connection()) {
            JdbcClient jdbcClient = new JdbcClient(con);
            // Ids and resume data are first gathered inside the row callback. The deletes and
            // resumes run only after the SELECT has been fully read.
            List<Integer> deletedTimers = new ArrayList<>();
            List<Object[]> proceedTimers = new ArrayList<>();
            // timers marked -1 are dropped; expired timers are dropped and resumed
            jdbcClient.rows("SELECT id_timer, id_task, process_guid, timedata, timer_guid FROM bpmn_timers",
                row -> {
                    long lTime = row.lval(3);
                    if (lTime == -1) {
                        deletedTimers.add(row.ival(0));
                    } else if (lTime < (new Date()).getTime()) {
                        deletedTimers.add(row.ival(0));
                        // Holds id_task, process_guid and timer_guid, in the order resumeTimer
                        // below takes them apart.
                        proceedTimers.add(new Object[]{(row.ival(1)), row.sval(2), row.sval(4)});
                    }
                });
            for (int idTimer: deletedTimers) {
                // Expired timers are deleted before they are resumed, so a later call does not
                // find and fire them again.
                jdbcClient.del("bpmn_timers", "id_timer = " + idTimer);
            }
            proceedTimers.forEach(timerData -> {
                // Each resumed timer gets a connect item from a fresh copy of this client rather
                // than sharing the connection being closed here.
                BPMNRunner.resumeTimer(copy().connectItem(), timerData[1].toString(), timerData[2].toString(), (Integer)timerData[0]);
            });
        } catch (Exception ex) {
            DMUtils.toLog("ClientSql.checkBpmnTimers", ex, configDB());
        }
    }

    @Override
    public long seq() {
        try (Connection con = connection()) {
            return new JdbcClient(con).lscalar("SELECT dlong FROM seq_params WHERE id = 4");
        } catch (Exception ex) {
            DMUtils.toLog("ClientSql.seq", ex, configDB());
            // -1 signals a failed read to the caller.
            return -1;
        }
    }

    @Override
    public long confSeq() {
        try (Connection con = connection()) {
            return new JdbcClient(con).lscalar("SELECT dlong FROM seq_params WHERE id = 3");
        } catch (Exception ex) {
            DMUtils.toLog("ClientSql.confSeq", ex, configDB());
            return -1;
        }
    }

    @Override
    public int accounts() {
        try (Connection con = connection()) {
            return new JdbcClient(con).scalar("SELECT count(id_user) FROM users",
                row -> { int cnt = row.ival(0); return cnt > 0 ? cnt - 2 : 0; }, 0);
        } catch (Exception ex) {
            DMUtils.toLog("ClientSql.accounts", ex, configDB());
            return 0;
        }
    }

    @Override
    public long objects() {
        try (Connection con = connection()) {
            return new JdbcClient(con).scalar("SELECT count(id_node) FROM node",
                    row -> { long cnt = row.lval(0); return cnt > 0 ? cnt - 2 : 0; }, 0L);
        } catch (Exception ex) {
            DMUtils.toLog("ClientSql.objects", ex, configDB());
            return 0;
        }
    }

    @Override
    public List<String> changeDates() {
        try (Connection con = connection()) {
            // Indexed by seq_params.id, which the WHERE clause limits to 0, 1 and 2. An id with no
            // row leaves its slot at 0.
            long[] resdates = new long[]{0L,0L,0L};
            new JdbcClient(con).rows("SELECT id, dlong"
                    + " FROM seq_params WHERE id in(0, 1, 2)", row -> resdates[row.ival(0)] = row.lval(1));
            // The returned order is id 1, then id 0, then id 2, not the order the ids are stored
            // in.
            return List.of(DMUtils.strDateLic(DMUtils.localDateWin(resdates[1])),
                    DMUtils.strDateLic(DMUtils.localDateWin(resdates[0])),
                    DMUtils.strDateLic(DMUtils.localDateWin(resdates[2])));
        } catch (Exception ex) {
            DMUtils.toLog("ClientSql.changeDates", ex, configDB());
            return null;
        }
    }

    @Override
    public List<byte[]> dbInfo() {
        try (Connection con = connection()) {
            // The stored value is base64 text holding a serialized list of byte arrays. An empty
            // or missing value gives null, not an empty list.
            return new JdbcClient(con).scalar("SELECT val FROM asconf WHERE id = 4",
                    row -> {
                        String encoded = row.sval0();
                        return DMUtils.isEmpty(encoded) ? null : DMUtils.toListBytes(DMUtils.fromBase64(encoded));
                    }, null);
        } catch (Exception ex) {
            DMUtils.toLog("ClientSql.dbInfo", ex, configDB());
            return null;
        }
    }

    @Override
    public void setDbInfo(List<byte[]> info) {
        try (Connection con = connection()) {
            JdbcClient jdbcClient = new JdbcClient(con);
            // Always deletes the existing row. The insert is null for an empty info, so an empty
            // list clears the entry and dbInfo() then returns null.
            jdbcClient.delInsert(
                    jdbcClient.delCmd("asconf", "id = 4"),
                    DMUtils.isEmpty(info) ? null :
                            jdbcClient.insert("asconf").col("id", 4).col("val", DMUtils.toBase64(DMUtils.toBytes(info)))
            );
        } catch (Exception ex) {
            DMUtils.toLog("ClientSql.setDbInfo", ex, configDB());
        }
    }

    @Override
    public void addSession(String guid, Session session) {
        try (Connection con = connection()) {
            // The session is stored as a serialized byte blob in the data column, keyed by guid.
            new JdbcClient(con).insert("clients")
                    .col("guid", guid).col("data", DMUtils.toBytes(session)).run();
        } catch (Exception ex) {
            DMUtils.toLog("ClientSql.addSession", ex, configDB());
        }
    }

    @Override
    public void closeSession(String guid) {
        try (Connection con = connection()) {
            new JdbcClient(con).del("clients", "guid = ?", guid);
        } catch (Exception ex) {
            DMUtils.toLog("ClientSql.closeSession", ex, configDB());
        }
    }

    @Override
    public Session session(String guid) {
        try (Connection con = connection()) {
            // Restores the session from the data blob that addSession and saveSession wrote.
            return Session.restore(new JdbcClient(con).binscalar("SELECT data FROM clients WHERE guid = ?", guid));
        } catch (Exception ex) {
            DMUtils.toLog("ClientSql.session", ex, configDB());
        }
        return null;
    }

    @Override
    public void saveSession(String guid, Session session) {
        try (Connection con = connection()) {
            new JdbcClient(con).update("clients", "guid = ?", guid)
                    .col("data", DMUtils.toBytes(session)).run();
        } catch (Exception ex) {
            DMUtils.toLog("ClientSql.saveSession", ex, configDB());
        }
    }
    @Override
    public void notify(String guid) {
        updateSession(guid, true);
    }

    @Override
    public Session setActTime(String guid) {
        return updateSession(guid, false);
    }

    /**
     * Reads the session, applies setNotify() or act() to it, and writes the whole blob back. The
     * updated session is returned; null means no stored session or a failure. A missing guid is
     * never inserted.
     */
    private Session updateSession(String guid, boolean notify) {
        try (Connection con = connection()) {
            JdbcClient jdbcClient = new JdbcClient(con);
            Session session = Session.restore(jdbcClient.binscalar("SELECT data FROM clients WHERE guid = ?", guid));
            if (session != null) {
                if (notify) { session.setNotify(); } else { session.act(); }
                jdbcClient.update("clients", "guid = ?", guid).col("data", DMUtils.toBytes(session)).run();
            }
            return session;
        } catch (Exception ex) {
            DMUtils.toLog("ClientSql.updateSession", ex, configDB());
        }
        return null;
    }

    @Override
    public Map<String, Session> allSessions() {
        // Sessions are keyed by the guid column and restored from the blob in column 1.
        Map<String, Session> sessions = new HashMap<>();
        try (Connection con = connection()) {
            new JdbcClient(con).rows("SELECT guid, data FROM clients",
                    row -> sessions.put(row.sval0(), Session.restore(row.bytes(1))));
        } catch (Exception ex) {
            DMUtils.toLog("ClientSql.allSessions", ex);
            // Any failure discards the rows already read and returns null rather than a partial
            // map.
            return null;
        }
        return sessions;
    }
}
