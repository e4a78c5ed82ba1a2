/*
 * Describes a form with a name, caption, modal flag, order, folder and icon, and wraps each
 * configuration change to forms and form folders in an inner class extending LogEvent.ActConf.
 * Each action gives an event code, the id to log and an info item, and makes its store call
 * through the connection's configuration interface in run. Several constructors first reload the
 * stored name into the outer object, so the log shows the stored name. The folder actions reuse
 * the outer id and name as the folder's id and name. Update and CreateFolder write the new id
 * back, which result returns after act.
 */
package datamaster.db.dataobjects;

import datamaster.db.clients.ConnectItem;
import datamaster.db.logs.LogEvent;
import datamaster.utils.IOWorker;
import datamaster.utils.sql.ISqlRow;

public class Modal {
    public int id = 0;
    public String name = "";
    public String caption = "";
    public boolean isModal = false;
    public int order = 0;
    /**
     * -1 is the default, used here for a form without a folder.
     */
    public int folder = -1;
    public byte[] icon;

    public static Modal of(int id) {
        return of(id, "");
    }

    public static Modal of(int id, String name) {
        Modal m = new Modal();
        m.id = id;
        m.name = name;
        return m;
    }

    public static Modal initRow(int id, ISqlRow row) {
        Modal m = new Modal();
        m.id = id;
        m.name = row.sval0();
        // The caption is read from column 2, with the name passed as sval's second argument; the
        // modal flag comes from column 1.
        m.caption = row.sval(2, m.name);
        m.isModal = row.bool(1);
        return m;
    }

    public class Update extends LogEvent.ActConf {
        final String oldName;
        final boolean isNew;
        public Update(ConnectItem con) {
            super(con);
            // Decided once at construction, so the event code and info item still describe a
            // create after run has assigned a real id.
            isNew = id == -1;
            // The stored name is read before run saves, so logInfo can tell a rename from another
            // edit.
            oldName = isNew ? "" : con.iconf().modal(id).name;
        }

        @Override
        protected int logEvent() {
            return isNew ? 736 : 737;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected String logInfo() {
            if (isNew) return item(0, name);
            // Item 4 carries the old and new names when a rename happened; item 5 logs other edits
            // with the current name.
            if (!oldName.equals(name)) return item(4, oldName, name);
            else return item(5, name);
        }

        @Override
        protected boolean run() {
            // The id returned by the store replaces this form's id, which is -1 when the save
            // fails.
            id = con.iconf().setModal(Modal.this);
            return id != -1;
        }

        public int result() {
            act();
            // Returns the id that run stored, or the previous id if act did not reach run.
            return id;
        }
    }

    public class SetXml extends LogEvent.ActConf {
        private final String xml;
        public SetXml(ConnectItem con, String xml) {
            super(con);
            this.xml = xml;
            // Overwrites the outer form's name with the stored one, so any unsaved name edit is
            // lost before logInfo runs.
            Modal.this.name = con.iconf().modal(id).name;
        }

        @Override
        protected int logEvent() {
            return 735;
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
        protected boolean run() {
            // The XML is compressed with IOWorker.zip before it is stored; the id comes first
            // here, unlike the toolbar call.
            return con.iconf().setModalForm(id, IOWorker.zip(xml));
        }
    }

    public class SetToolbar extends LogEvent.ActConf {
        private final String toolbar;
        public SetToolbar(ConnectItem con, String toolbar) {
            super(con);
            this.toolbar = toolbar;
            name = con.iconf().modal(id).name;
        }

        @Override
        protected int logEvent() {
            return 737;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected String logInfo() {
            return item(6, name);
        }

        @Override
        protected boolean run() {
            // The toolbar text is zipped the same way, but setModalToolbar takes the data before
            // the id.
            return con.iconf().setModalToolbar(IOWorker.zip(toolbar), id);
        }
    }

    public class Move extends LogEvent.ActConf {
        private final int parent;

        public Move(ConnectItem con, int parent) {
            super(con);
            this.parent = parent;
            name = con.iconf().modal(id).name;
        }

        @Override
        protected int logEvent() {
            return 737;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected String logInfo() {
            // A parent of -1 logs item 2 with only the form's name; any other parent logs item 3
            // with the target folder's name as well.
            return parent == -1 ? item(2, name) : item(3, name, con.iconf().formFolderName(parent));
        }

        @Override
        protected boolean run() {
            return con.iconf().moveModal(id, parent);
        }
    }

    public class Del extends LogEvent.ActConf {
        public Del(ConnectItem con) {
            super(con);
            name = con.iconf().modal(id).name;
        }

        @Override
        protected int logEvent() {
            return 738;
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
            return con.iconf().delModal(id);
        }
    }

    public class CreateFolder extends LogEvent.ActConf {
        private final int parent;
        /**
         * Shadows the outer form's name, so logInfo and run use the new folder's name and leave
         * the form object's name as it is.
         */
        private final String name;
        public CreateFolder(ConnectItem con, int parent, String name) {
            super(con);
            this.parent = parent;
            this.name = name;
        }

        @Override
        protected int logEvent() {
            return 731;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected String logInfo() {
            return parent == -1 ? item(2, name) : item(3, name, con.iconf().formFolderName(parent));
        }

        @Override
        protected boolean run() {
            // The new folder's id is written into the outer object's id, so result returns the
            // folder id, or -1 when the store fails.
            id = con.iconf().addModalFolder(parent, name);
            return id != -1;
        }

        public int result() {
            act();
            return id;
        }
    }

    public class UpdateFolder extends LogEvent.ActConf {
        private final String old;
        public UpdateFolder(ConnectItem con) {
            super(con);
            // Here the outer id is a folder id; the stored folder name is captured so noChanges
            // can skip a save when the name is the same.
            old = con.iconf().formFolderName(id);
        }

        @Override
        protected boolean noChanges() {
            return name.equals(old);
        }

        @Override
        protected int logEvent() {
            return 732;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected String logInfo() {
            return item(7, old, name);
        }

        @Override
        protected boolean run() {
            return con.iconf().setModalFolderName(id, name);
        }
    }

    public class DelFolder extends LogEvent.ActConf {
        public DelFolder(ConnectItem con) {
            super(con);
            // Replaces the outer name with the stored folder name, so the log names the folder
            // that is removed.
            name = con.iconf().formFolderName(id);
        }

        @Override
        protected int logEvent() {
            return 733;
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
            return con.iconf().delModalFolder(id);
        }
    }

    /**
     * Static, so it uses no outer form and works only with the given folder and parent ids.
     */
    public static class MoveFolder extends LogEvent.ActConf {
        private final int folder;
        private final int parent;
        public MoveFolder(ConnectItem con, int folder, int parent) {
            super(con);
            this.folder = folder;
            this.parent = parent;
        }

        @Override
        protected int logEvent() {
            return 737;
        }

        @Override
        protected long logId() {
            return folder;
        }

        @Override
        protected String logInfo() {
            // Both folder names are looked up when the info is built; a parent of -1 logs item 0
            // with the folder name alone, and any other parent logs item 1 with both names.
            String ts = con.iconf().formFolderName(folder);
            return parent == -1 ? item(0, ts) : item(1, ts, con.iconf().formFolderName(parent));
        }

        @Override
        protected boolean run() {
            return con.iconf().moveModalFolder(folder, parent);
        }
    }
}
