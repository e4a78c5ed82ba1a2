/*
 * Holds a user group's id, name, rights bit mask and notes, and bundles the admin actions on a
 * group as inner classes that read and change it through the connection's admin interface. Each
 * action (Rename, Create, Update, Del) extends LogEvent.ActAdmin and supplies an event code, the
 * id to log, an info item, the store call in run and sometimes its own log step. Actions that need
 * a before-state read it from the store in their constructor, so they must be built before the
 * change is saved. updateRights and updateUsers turn before/after differences into extra log
 * events, and accept checks filter conditions against id and name.
 */
package datamaster.db.dataobjects;

import datamaster.db.clients.ConnectItem;
import datamaster.db.logs.LogEvent;
import datamaster.db.structs.Enums;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class Group implements Comparable<Group>, Serializable {
    private static final long serialVersionUID = 1000L;
    /**
     * -1 marks a group not yet stored; users() returns an empty list for it without asking the
     * server.
     */
    public long id = -1;
    /**
     * Bit mask tested with &, both per right in updateRights and with 0x1000L in userBpmnGroups.
     */
    public long rights = 0;
    public String name = "";
    public String notes = "";

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo (Group g2) {
        // Orders groups by name only, so two groups with the same name compare as equal.
        return name.compareTo(g2.name);
    }

    public String title() {
        // With no notes the title is just the name; otherwise the notes come first, followed by
        // the name passed through DMUtils.wrapRnd.
        return DMUtils.isEmpty(notes) ? name : notes + DMUtils.wrapRnd(name);
    }

    /**
     * The of overloads chain, so each one sets its own fields on top of the shorter form; unset
     * fields keep their defaults.
     */
    public static Group of(long id) {
        Group res = new Group();
        res.id = id;
        return res;
    }

    public static Group of(long id, String name) {
        Group res = of(id);
        res.name = name;
        return res;
    }

    public static Group of(long id, String name, long rights, String notes) {
        Group res = of(id, name);
        res.rights = rights;
        res.notes = notes;
        return res;
    }

    public List<User> users(ConnectItem con) {
        return id == -1 ? new ArrayList<>() : con.iadmin().groupUsers(id, false);
    }

    public static List<Long> userBpmnGroups(ConnectItem con) {
        List<Group> grs = con.iadmin().groups(con.user());
        // Keeps the current user's groups whose rights have bit 0x1000 set, always leaving out the
        // group with id 1, and returns their ids.
        return StreamDM.streamDM(grs).filter(gr -> gr.id != 1 && (gr.rights & 0x1000L) == 0x1000L).mapList(gr -> gr.id);
    }

    public class Rename extends LogEvent.ActAdmin {
        private final String old;
        public Rename(ConnectItem con) {
            super(con);
            // The old name is read from the store, not from this object, because this object
            // already holds the new name when the action is built.
            old = con.iadmin().group(id).name;
        }

        @Override
        protected boolean noChanges() {
            // Reports no change when the stored name equals the new one.
            return old.equals(name);
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected int logEvent() {
            return 607;
        }

        @Override
        protected String logInfo() {
            // Info item 1 records both the old and the new name.
            return item(1, old, name);
        }

        @Override
        protected boolean run() {
            return con.iadmin().renameGroup(Group.this);
        }
    }

    public class Create extends LogEvent.ActAdmin {
        private final List<User> users;
        public Create(List<User> users, ConnectItem con) {
            super(con);
            this.users = users;
        }

        @Override
        protected boolean run() {
            return con.iadmin().setGroup(Group.this, users) != -1;
        }

        @Override
        protected int logEvent() {
            return 606;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected String logInfo() {
            return item(2, name);
        }

        @Override
        protected void log() {
            // Writes the base event first. Passing 0 as the old rights makes every right now set
            // count as changed, and the empty list serves as the previous members.
            super.log();
            updateRights(0L, con);
            updateUsers(users, new ArrayList<>(), con);
        }
    }

    public class Update extends LogEvent.ActAdmin {
        private final List<User> users;
        private final Group old;
        private final List<User> oldUsers;
        public Update(List<User> users, ConnectItem con) {
            super(con);
            this.users = users;
            // Both snapshots are taken here, before run saves the new state, so log can compare
            // against them.
            old = con.iadmin().group(id);
            oldUsers = users(con);
        }

        @Override
        protected boolean run() {
            return con.iadmin().setGroup(Group.this, users) != -1;
        }

        @Override
        protected int logEvent() {
            return 607;
        }

        @Override
        protected long logId() {
            return id;
        }

        /**
         * Does not call super.log(); instead it writes a separate 607 entry for a name change and
         * for a notes change, then rights and membership differences.
         */
        @Override
        protected void log() {
            if (!old.name.equals(name))
                LogEvent.of(607).withId(id).withInfo(1, old.name, name).write(con);
            if (!old.notes.equals(notes))
                LogEvent.of(607).withId(id).withInfo(2, old.name).withDetails(1, old.notes, notes).write(con);
            updateRights(old.rights, con);
            updateUsers(users, oldUsers, con);
        }
    }

    public class Del extends LogEvent.ActAdmin {
        private final List<User> users;
        public Del(ConnectItem con) {
            super(con);
            // Members are read before run deletes the group, so log can still name each one.
            users = users(con);
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected int logEvent() {
            return 608;
        }

        @Override
        protected String logInfo() {
            return item(0, title());
        }

        @Override
        protected boolean run() {
            return con.iadmin().delGroup(id);
        }

        @Override
        protected void log() {
            super.log();
            // Writes one 602 event per former member, logged under the user's id with the group's
            // title in the details.
            StreamDM.streamDM(users).forEach(ui -> LogEvent.of(602).withId(ui.id).withInfo(10, ui.title()).withDetails(21, title()).write(con));
        }
    }

    /**
     * Writes nothing when the mask is unchanged. Otherwise, for each right in GROUP_RIGHTS whose
     * bit differs, it appends item i+4 if the right is now set and i+18 if it was removed. For
     * example, a right at index 2 that was granted adds item 6, and one that was revoked adds item
     * 20. One 607 event then carries all the items, even when only bits outside GROUP_RIGHTS
     * changed and the list is empty.
     */
    public void updateRights(long old, ConnectItem con) {
        if (old != rights) {
            StringBuilder sb = new StringBuilder();
            StreamDM.intRange(0, Enums.GroupRights.GROUP_RIGHTS.size(), i -> {
                long right = Enums.GroupRights.GROUP_RIGHTS.get(i).longValue();
                if ((old & right) != (rights & right)) {
                    int detailsId;
                    if ((rights & right) == right) detailsId = i + 4;
                    else detailsId = i + 18;
                    sb.append(LogEvent.lgItem(detailsId));
                }
            });
            LogEvent.of(607).withId(id).withInfo(3, name).withDetails(sb.toString()).write(con);
        }
    }

    public void updateUsers(List<User> users, List<User> old, ConnectItem con) {
        // These info codes and the three event codes are handed unchanged to
        // LogEvent.ugrListChange, which compares the new and old member lists.
        List<Integer> infos = List.of(10, 22, 10, 21, 4, 2, 3);
        LogEvent.ugrListChange(con, users, old, name, infos, id, 602, 602, 607);
    }

    public String strVal(String term, ConnectItem con) {
        if (term.equals("#ID"))
            return DMUtils.assertNull(id);
        // Name and notes are fetched again from the store by id, not taken from this object, and
        // an empty string is returned when no group is found.
        if (term.equals("#LOGIN") || term.equals("#Логин")) {
            Group ug = con.iadmin().group(id);
            return ug == null ? "" : ug.name;
        }
        else if (term.equals("#DESCRIPTION") || term.equals("#Описание")) {
            Group ug = con.iadmin().group(id);
            return ug == null ? "" : ug.notes;
        }
        return "";
    }

    public Object attrVal(int attrGroup, ConnectItem con) {
        // -10 asks for the id, boxed as a Long; -11 asks for the stored name; any other value
        // yields an empty string.
        if (attrGroup == -10) return id;
        if (attrGroup == -11) {
            Group ug = con.iadmin().group(id);
            return ug == null ? "" : ug.name;
        }
        return "";
    }

    public boolean accept(List<Script.Cond> conds, Function<Script.Cond, String> condVal) {
        List<Boolean> resPart = new ArrayList<>(), isAnd = new ArrayList<>();
        conds.forEach(cond -> {
            String r = condVal.apply(cond);
            // Only attr -10 (id as text) and -11 (name) have a left value; any other attr is
            // compared against an empty string.
            String lv = cond.attr == -10 ? DMUtils.assertNull(Long.valueOf(id)) : cond.attr == -11 ? name : "";
            isAnd.add(cond.andor == 0);
            // Op 7 is true when the left value starts with r and op 8 when it does not, both
            // ignoring case; for example op 7 with r "Adm" against "administrators" is true. Op 1
            // is true on a case-insensitive mismatch, and every other op is true on a
            // case-insensitive match.
            if (cond.op == 7 || cond.op == 8) resPart.add(cond.op == 7 == DMUtils.lower(lv).startsWith(DMUtils.lower(r)));
            else resPart.add(cond.op != 1 == r.equalsIgnoreCase(lv));});
        // Each condition's andor of 0 marks it as AND, and Cond.shrinkAndOr folds the
        // per-condition results with these flags.
        return Cond.shrinkAndOr(isAnd, resPart);

    }
}
