/*
 * Holds one scheduled task's settings and works out whether it is due to run now. `init` fills the
 * fields from a result row, and `nextRunDelay` reads them with the last-run timestamps to return
 * the seconds until the next run, or -1 when the task is not due. Only the time of day of each
 * timestamp matters, except for weekly and monthly tasks, which also compare dates. The inner
 * action classes save or delete the task through the configuration client, record a log event and
 * keep `id` updated from the store.
 */
package datamaster.db.dataobjects;

import datamaster.db.clients.ConnectItem;
import datamaster.db.logs.LogEvent;
import datamaster.utils.DMUtils;
import datamaster.utils.sql.ISqlRow;

import java.time.LocalDateTime;

@SuppressWarnings("WeakerAccess")
public class Task {
    public int id = 0;
    public String name = "";
    public boolean enabled = false;
    public int repeated = 0;
    public int action = 0;
    /**
     * `timeStart` and `timeEnd` are timestamps whose time of day alone is used. `timeInterval` is
     * read as a time of day for interval tasks, but as a weekday or day-of-month number for weekly
     * and monthly tasks.
     */
    public long timeStart = 0;
    public long timeEnd = 0;
    public long timeInterval = 0;
    public int attr = 0;
    public String attrStr = "";
    public long runTime = 0;
    public long lastTime = 0;

    /**
     * An `id` equal to this makes `Update` log the save as a new task.
     */
    private static final int NOT_INITIALIZED = -1;
    /**
     * A start time counts as due when it falls within this many seconds from now.
     */
    private static final long DELAY_THRESHOLD = 65L; // seconds

    private static final int REPEATED_ONCE = 0;
    private static final int REPEATED_INTERVAL = 1;
    private static final int REPEATED_DAILY = 2;
    private static final int REPEATED_WEEKLY = 3;
    private static final int REPEATED_MONTHLY = 4;

    @Override
    public String toString() {
        return "name = '" + name + "', attr = '" + attr + "'";
    }

    public static Task of(int id) {
        Task o = new Task();
        o.id = id;
        return o;
    }

    public static Task of(int id, String name, int attr, int action, String param) {
        Task o = of(id);
        o.name = name;
        o.attr = attr;
        o.action = action;
        o.attrStr = param;
        return o;
    }

    protected boolean isRepeated(int val) {
        return repeated == val;
    }

    /**
     * Returns 0 or a positive delay in seconds when the task should start within the threshold
     * window, and -1 otherwise. A `lastRun` of -1 means never run. A `lastStartTime` of -1 makes
     * interval tasks measure from `lastRun` instead.
     */
    public long nextRunDelay(long lastRun, long lastStartTime) {
        // Any unknown repeat mode is never scheduled.
        if (repeated < REPEATED_ONCE || repeated > REPEATED_MONTHLY) return -1;

        LocalDateTime lastRunDateTime = (lastRun == -1) ? null : DMUtils.localDateWin(lastRun);

        LocalDateTime now = LocalDateTime.now();
        long currentSeconds = seconds(now);
        long taskStartSeconds = seconds(timeStart);

        // Stays 0 when there is no last run, and the checks below treat 0 as never run.
        long lastRunTime = (lastRunDateTime == null) ? 0 : DMUtils.time(lastRunDateTime);

        // Interval tasks run only while the time of day is between the start and end times. The
        // gap since the last execution is compared with `timeInterval`, which is read as a
        // duration in seconds of day.
        if (isRepeated(REPEATED_INTERVAL)) {
            long taskEndSeconds = seconds(timeEnd);
            boolean inInterval = taskStartSeconds <= currentSeconds && currentSeconds <= taskEndSeconds;
            if (inInterval) {
                long lastExecutionSeconds = (lastStartTime == -1) ? seconds(lastRunTime) : seconds(lastStartTime);
                long ts1 = seconds(timeInterval);
                long ts2 = currentSeconds - lastExecutionSeconds;
                // Handles a gap that crosses midnight: a last run at 23:59:00 (86340) and now
                // 00:01:00 (60) gives -86280, and adding 86400 gives 120.
                if (ts2 < 0) ts2 += 24 * 3600;
                if (lastRunTime == 0 || ts2 < 0 || ts1 <= ts2) return 0;
                else if (ts1 + DELAY_THRESHOLD > ts2) return ts1 - ts2;
            }
            return -1;
        }

        // Example: a start of 10:00:00 is 36000, and now 09:59:30 is 35970. 35970 ≤ 36000 and
        // 35970+65 > 36000, so the task is due with a delay of 30.
        boolean shouldRunSeconds = (currentSeconds <= taskStartSeconds) && (currentSeconds + DELAY_THRESHOLD) > taskStartSeconds;
        long delay = taskStartSeconds - currentSeconds;
        // Near midnight, unless the start is still due today, it is taken on the next day. With now 23:59:30 (86370) and a start
        // of 00:00:20 (20), 86435 > 86420 is true and the delay is 20+86400−86370 = 50. `now`
        // moves to tomorrow for the day checks below.
        if (!shouldRunSeconds && currentSeconds + DELAY_THRESHOLD >= 24 * 3600) {
            shouldRunSeconds = (currentSeconds + DELAY_THRESHOLD) > (taskStartSeconds + 24 * 3600);
            delay = taskStartSeconds + 24 * 3600 - currentSeconds;
            now = now.plusDays(1);
        }

        if (isRepeated(REPEATED_ONCE)) {
            if (lastRunTime == 0 && shouldRunSeconds) return delay;
            else return -1;
        }

        long lastRunDay = (lastRunDateTime == null) ? 0 : lastRunDateTime.getDayOfYear();
        long currentDay = now.getDayOfYear();
        // Daily, weekly and monthly tasks fire once per calendar day. They are due only if they
        // never ran or last ran on a different day of the year.
        boolean dayTimeChecked = ((lastRunTime == 0) || currentDay != lastRunDay) && shouldRunSeconds;

        if (isRepeated(REPEATED_DAILY) && dayTimeChecked) return delay;
        // `getDayOfWeek().getValue()` is ISO numbering, so `timeInterval` 1 means Monday and 7
        // means Sunday.
        if (isRepeated(REPEATED_WEEKLY) &&
                now.getDayOfWeek().getValue() == timeInterval // Mon = 1
                && dayTimeChecked) return delay;
        if (isRepeated(REPEATED_MONTHLY)) {
            int lastRunMonthValue = lastRunDateTime == null ? -1 : lastRunDateTime.getMonthValue();
            // Monthly tasks fire on day `timeInterval` of the month, at most once per month value,
            // and skip `dayTimeChecked`.
            if (now.getDayOfMonth() == timeInterval && now.getMonthValue() != lastRunMonthValue && shouldRunSeconds)
                return delay;
        }
        return -1;
    }

    /**
     * Converts a timestamp to seconds since midnight. Zero or negative yields 0.
     */
    private long seconds(long date) {
        return date > 0 ? seconds(DMUtils.localDate(date)) : 0;
    }

    private long seconds(LocalDateTime time) {
        return time.getHour() * 60L * 60L + time.getMinute() * 60L + time.getSecond();
    }

    /**
     * Maps columns by fixed index, so the query's column order must match. `lastTime` defaults to
     * -1, which means no recorded run.
     */
    public void init(ISqlRow row) {
        name = row.sval0();
        action = row.ival(1);
        enabled = row.bool(3);
        repeated = row.ival(4, 0);
        attr = row.ival(2);
        timeStart = row.lval(5, 0L);
        timeEnd = row.lval(6, 0L);
        timeInterval = row.lval(7, 0L);
        runTime = row.lval(8, 0L);
        lastTime = row.lval(9, -1L);

        attrStr = row.sval(10);
    }

    /* Actions */

    public class Update extends LogEvent.ActConf {
        private final boolean isNew;

        public Update(ConnectItem con) {
            super(con);
            // Whether the save counts as new is fixed at construction, before `run` replaces `id`.
            isNew = Task.this.id == NOT_INITIALIZED;
        }

        @Override
        protected int logEvent() {
            return isNew ? 725 : 511;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected String logInfo() {
            return item(0, name);
        }

        @Override
        protected String logDetails() {
            return isNew ? "" : Task.this.toString();
        }

        @Override
        protected boolean run() {
            // Stores the id returned by the store, which is -1 on failure, and success is judged
            // by that value.
            id = con.iconf().setTask(Task.this);
            return id != -1;
        }

        /**
         * Runs the action through `act()` and returns the resulting id, -1 if saving failed.
         */
        public int result() {
            act();
            return id;
        }
    }

    public class Del extends LogEvent.ActConf {
        public Del(ConnectItem con) {
            super(con);
            // Loads the stored name for this id at construction so the log entry shows it.
            name = con.iconf().task(id).name;
        }

        @Override
        protected int logEvent() {
            return 726;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected String logInfo() {
            return item(0, name);
        }

        @Override
        protected boolean run() {
            return con.iconf().delTask(id);
        }
    }

    public class SetSchedule extends LogEvent.ActAdmin {
        public SetSchedule(ConnectItem con) {
            super(con);
            name = con.iconf().task(id).name;
        }

        @Override
        protected int logEvent() {
            return 511;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected String logInfo() {
            return item(1, name);
        }

        @Override
        protected String logDetails() {
            return Task.this.toString();
        }

        @Override
        protected boolean run() {
            // Any non-negative id returned by the store counts as success.
            return con.iconf().setTask(Task.this) >= 0;
        }
    }

}
