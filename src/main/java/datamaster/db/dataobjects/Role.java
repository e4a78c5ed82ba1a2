/*
 * Holds one role record and the actions that change it. Each change is an inner action class bound
 * to the enclosing role. Its constructor reads from storage whatever the log will need, and its
 * run() writes the outer role's fields through con.iadmin() or con.iconf(). update() chooses
 * Create when id is -1 and Update otherwise, and Create writes the stored id back into this role.
 * initRoles picks a role for a client from a list of candidates and either applies it or returns
 * the list to the caller.
 */
package datamaster.db.dataobjects;

import datamaster.db.clients.Client;
import datamaster.db.clients.ConnectItem;
import datamaster.db.logs.LogEvent;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;

import java.util.List;

public class Role implements Comparable<Role> {

    public long id = 0;
    public String name = "", notes = "";
    public long startNode = 0; // if > 0
    /**
     * initDef removes roles whose value here is above 1 when no default role name is given.
     */
    public int intParam = 0;  // 1 - tree not shown

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(Role rl) {
        // Orders by name only, case-sensitively, so two roles with the same name compare as equal
        // whatever their ids.
        return name.compareTo(rl.name);
    }

    /**
     * return Role(id)
     */
    public static Role of(long id) {
        return of(id, "");
    }

    /**
     * return Role(id, name)
     */
    public static Role of(long id, String name) {
        Role ri = new Role();
        ri.id = id;
        ri.name = name;
        return ri;
    }

    public static Role empty() {
        // The id -1 keeps this placeholder out of rolesCode and makes update() treat it as not yet
        // stored.
        return of(-1L, "Без роли");
    }

    public String title() {
        // With no notes the bare name is returned; otherwise the notes come first, then the name
        // passed through DMUtils.wrapRnd.
        return DMUtils.isEmpty(notes) ? name : notes + " " + DMUtils.wrapRnd(name);
    }

    /**
     * return Roles code
     */
    public static String rolesCode(List<Role> roles) {
        // Roles with negative ids, such as empty(), are skipped, and the rest are sorted by
        // lowercased name so the code does not depend on list order; e.g. b(3), A(5) and empty()
        // give "A==5==b==3".
        return StreamDM
                .streamDM(roles)
                .filter(ri -> ri.id >= 0)
                .sorted(ri -> DMUtils.lower(ri.name))
                .map(ri -> ri.name + "==" + ri.id)
                .join("==");
    }

    /**
     * find role by rolename an initialize
     *
     * @return not empty list if not found
     */
    public List<Role> initRoles(String defRole, List<Role> roles, Client client) {
        // On success the chosen role is set on the client and null is returned; on failure the
        // list, possibly shortened by initDef, is returned so the caller can choose.
        if (initDef(defRole, roles)) {
            client.setRole(id);
            return null;
        }
        return roles;
    }

    /**
     * set role id if found one
     * remove privileged if no defRole
     *
     * @return false if not found or more than one
     */
    private boolean initDef(String defRole, List<Role> roles) {
        // A null or empty list leaves id unchanged and counts as success.
        if (DMUtils.isNotEmpty(roles)) {
            if (DMUtils.isEmpty(defRole)) {
                // With no default name, roles with intParam above 1 are removed from the caller's
                // own list, so the list stays shorter after this call.
                roles.removeIf(ri -> ri.intParam > 1);
            }
            if (roles.size() != 1) {
                if (DMUtils.isNotEmpty(defRole)) {
                    // With several roles, or none left after removal, only a case-insensitive name
                    // match sets id, and the first match wins.
                    StreamDM.streamDM(roles)
                            .filter(ri -> ri.name.equalsIgnoreCase(defRole))
                            .findFirst()
                            .ifPresent(dr -> id = dr.id);
                }
                // Success here only means id is not -1, so when nothing matches the result depends
                // on the id this role held before the call.
                return id != -1L;
            }
            // A single remaining role is taken when no default is named or its name matches
            // ignoring case; e.g. [Admin(intParam 2), Clerk] with no default drops Admin and takes
            // Clerk's id. A mismatch is not found, as with several roles.
            if (DMUtils.isEmpty(defRole) ||
                    roles.get(0).name.equalsIgnoreCase(defRole)) {
                id = roles.get(0).id;
            } else
                return false;
        }
        return true;
    }

    //=== DATA CHANGE OPERATIONS ======================================
    public long update(ConnectItem con) {
        // An id of -1 means the role is not stored yet; Create then fills id from the store.
        if (id == -1L) {
            if (new Role.Create(con).act()) {
                return id;
            } else {
                return -1L;
            }
        }
        if (!new Role.Update(con).act()) {
            return -1L;
        }
        return id;
    }

    /**
     * Inserts the role; run() puts the id returned by setRole into the outer role, so logId and
     * later update() calls see the new id.
     */
    public class Create extends LogEvent.ActConf {
        public Create(ConnectItem con) {
            super(con);
        }

        @Override
        protected boolean run() {
            id = con.iadmin().setRole(Role.this);
            return id != -1L;
        }

        @Override
        protected int logEvent() {
            return 715;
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
            // The details always begin with ", " and list notes and startNode only when they are
            // set.
            StringBuilder sb = new StringBuilder(", ");
            if (DMUtils.isNotEmpty(notes)) {
                sb.append(item(0, notes));
            }
            if (startNode > 0) {
                sb.append(item(1, DMUtils.assertNull(Long.valueOf(startNode))));
            }
            return sb.toString();
        }
    }

    /**
     * Saves the outer role's fields over the stored copy and logs only the fields that differ.
     */
    public class Update extends LogEvent.ActAdmin {
        private final Role old;

        public Update(ConnectItem con) {
            super(con);
            // The stored version is read here, before run() overwrites it, so logDetails can
            // compare old and new values.
            old = con.iadmin().role(id);
        }

        @Override
        protected boolean run() {
            return con.iadmin().setRole(Role.this) != -1L;
        }

        @Override
        protected int logEvent() {
            return 716;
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
            StringBuilder sb = new StringBuilder();
            if (!name.equals(old.name))
                sb.append(item(0, old.name, name));
            if (!notes.equals(old.notes))
                sb.append(item(1, old.notes, notes));
            if (old.startNode != startNode) {
                sb.append(item(2, DMUtils.assertNull(Long.valueOf(old.startNode)),
                        DMUtils.assertNull(Long.valueOf(startNode))));
            }
            return sb.toString();
        }
    }

    /**
     * Deletes the role, then logs the deletion plus one entry for each user who had the role.
     */
    public class Del extends LogEvent.ActConf {
        private final List<User> users;

        public Del(ConnectItem con) {
            super(con);
            // Members are read at construction, before run() deletes the role, so log() gets the
            // list as it was.
            users = con.iadmin().roleUsers(id);
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected int logEvent() {
            return 717;
        }

        @Override
        protected String logInfo() {
            return item(0, name);
        }

        @Override
        protected boolean run() {
            // -1 is passed where DelCard passes a card type.
            return con.iadmin().delRole(id, -1);
        }

        @Override
        protected void log() {
            // The role's own entry is written first, then one entry for each former member, naming
            // the role.
            super.log();
            StreamDM.streamDM(users).forEach(ui ->
                    LogEvent.of(602).withId(ui.id)
                            .withInfo(8, ui.title())
                            .withDetails(23, name)
                            .write(con));
        }
    }

    /**
     * Replaces the role's member list with the given users and logs the difference between the old
     * and new lists.
     */
    public class SetUsers extends LogEvent.ActAdmin {

        private final List<User> users, old;

        /**
         * set users[] as role users
         */
        public SetUsers(ConnectItem con, List<User> users) {
            super(con);
            this.users = users;
            // The current members are read before run() replaces them, so log() can compare them
            // against users.
            this.old = con.iadmin().roleUsers(id);
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected int logEvent() {
            return 617;
        }

        @Override
        protected void log() {
            List<Integer> infos =
                    List.of(8, 24, 8, 23, 0, 3, 4);
            LogEvent.ugrListChange(con, users, old, title(),
                    infos, id,
                    602, 602, 617);
        }

        @Override
        protected boolean run() {
            return con.iadmin().setRoleUsers(id, users);
        }
    }

    /**
     * Removes one card type from the role and logs it under the same event number as Update, with
     * the type's name.
     */
    public class DelCard extends LogEvent.ActConf {
        final int type;

        public DelCard(int type, ConnectItem con) {
            super(con);
            this.type = type;
        }

        @Override
        protected boolean run() {
            return con.iadmin().delRole(id, type);
        }

        @Override
        protected int logEvent() {
            return 716;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected String logInfo() {
            return item(1, con.iconf().typeName(type), name);
        }
    }

    /**
     * Adds a card type to the role through addRoleType, also passing roleFrom.
     */
    public class AddCard extends LogEvent.ActConf {

        private final int type;
        private final long roleFrom;

        public AddCard(int type, long roleFrom, ConnectItem con) {
            super(con);
            this.type = type;
            this.roleFrom = roleFrom;
        }

        @Override
        protected boolean run() {
            return con.iadmin().addRoleType(id, type, roleFrom);
        }

        @Override
        protected int logEvent() {
            return 716;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected String logInfo() {
            return item(2, con.iconf().typeName(type), name);
        }
    }

    public class SetMenu extends LogEvent.ActConf {
        private final String menu;

        public SetMenu(ConnectItem con, String menu) {
            super(con);
            this.menu = menu;
        }

        @Override
        protected boolean run() {
            // The menu text is compressed with IOWorker.zip before it is stored.
            return con.iconf().setMenu(id, IOWorker.zip(menu), false);
        }

        @Override
        protected int logEvent() {
            return 729;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected String logInfo() {
            // The role name is read back from storage by id, not taken from this object's name
            // field.
            return item(0, con.iadmin().role(id).name);
        }
    }

    public class SetToolbar extends LogEvent.ActConf {
        private final String toolbar;

        public SetToolbar(ConnectItem con, String toolbar) {
            super(con);
            this.toolbar = toolbar;
        }

        @Override
        protected boolean run() {
            // As in SetMenu, the toolbar is zipped before storing and the logged name is read
            // again by id.
            return con.iconf().setToolbar(id, IOWorker.zip(toolbar));
        }

        @Override
        protected int logEvent() {
            return 730;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected String logInfo() {
            return item(0, con.iadmin().role(id).name);
        }
    }
}
