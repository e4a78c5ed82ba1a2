/*
 * Represents a typed catalog entry, with id, name and extra parameters, and converts between it
 * and the `ProtoType` transport form. It also offers queries and removal of the type's nodes
 * through a `ConnectItem`. Each inner action class extends a `LogEvent` action base. Its
 * constructor captures the stored state before the change, `run` applies the change through the
 * configuration or admin client, and the log methods describe the event from the captured and new
 * values. The classes with a `result()` call `act()` and then return the id or view id the store
 * produced, or -1.
 */
package datamaster.db.dataobjects;

import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.IConf;
import datamaster.db.logs.LogEvent;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class Type implements Comparable<Type> {
    public String name = "";
    public int id = -1;
    public String strParam = "";
    public boolean boolParam = false;

    public int order = 0;
    /**
     * -1 is the default. `Update.logDetails` skips the file-mode comparison when this is -2.
     */
    public int fileMode = -1;
    /**
     * Null means child types are not being set. An empty list means no constraints, per
     * `withParams`.
     */
    public List<Integer> childTypes = null;

    @Override
    public String toString() {
        return name;
    }

    /**
     * Orders types alphabetically by name, case-sensitively, via `String.compareTo`.
     */
    @Override
    public int compareTo(Type tp) {
        return name.compareTo(tp.name);
    }

    /**
     * Null input gives null rather than an empty list, and `listProto` does the same.
     */
    public static List<Type> list(List<ProtoType> ptypes) {
        return ptypes == null ? null : StreamDM.streamDM(ptypes).mapList(Type::of);
    }

    public static Type of(int id) {
        return of(id, "");
    }

    public static Type of(int id, String name) {
        Type ti = new Type();
        ti.id = id;
        ti.name = name;
        return ti;
    }

    /**
     * Copies id, name, order, `boolParam` and `strParam`. `fileMode` and `childTypes` keep their
     * defaults.
     */
    private static Type of(ProtoType ptype) {
        Type ti = of(ptype.id, ptype.name, ptype.order);
        ti.boolParam = ptype.boolParam;
        ti.strParam = ptype.strParam;
        return ti;
    }

    public static Type empty() {
        return of(0, "");
    }

    /**
     * Mutates this instance and returns it for chaining. A list holding only -1 is replaced by a
     * new empty list, meaning unrestricted child types.
     */
    public Type withParams(int fileMode, List<Integer> childTypes) {
        this.fileMode = fileMode;
        this.childTypes = childTypes;
        if (this.childTypes != null && this.childTypes.size() == 1 && this.childTypes.get(0) == -1)
            this.childTypes = new ArrayList<>(); // without constraints
        return this;
    }

    /**
     * Reverse of `of(ProtoType)`. `fileMode` and `childTypes` are not carried over.
     */
    private static ProtoType proto(Type type) {
        ProtoType ti = ProtoType.OF(type.id, type.name);
        ti.boolParam = type.boolParam;
        ti.strParam = type.strParam;
        ti.order = type.order;
        return ti;
    }

    /**
     * A catalog rule reuses `Type`, with `boolParam` holding the `alf` flag.
     */
    public static Type catalogRule(int id, String name, boolean alf) {
        Type rule = of(id, name);
        rule.boolParam = alf;
        return rule;
    }

    public static Type of(int id, String name, int order) {
        Type ti = of(id, name);
        ti.order = order;
        return ti;
    }

    public static List<ProtoType> listProto(List<Type> types) {
        return types == null ? null : StreamDM.streamDM(types).mapList(Type::proto);
    }

    /**
     * Indexes 0–3 select an extra icon column, for example 2 reads "iconimage". Any other index,
     * such as -1, falls back to the type's main icon.
     */
    public byte[] icon(int idx, IConf ic) {
        String[] lFields = StreamDM.arrayDM("iconsel", "iconfile", "iconimage", "iconfileimage");
        if (idx >= 0 && idx < lFields.length) return ic.typeIconExtra(id, lFields[idx]);
        else return ic.typeIcon(id);
    }

    /**
     * Fetches the node ids of this type and deletes each one. `Node.del` gathers the affected node
     * ids into `nodes`.
     */
    public void delNodes(ConnectItem con) {
        List<Long> al = con.solrAttr().typeIds(id);
        if (!DMUtils.isEmpty(al)) {
            Set<Long> nodes = new HashSet<>();
            al.forEach(idn -> Node.of(idn).del(nodes, con) );
            // The type name is looked up once. Each collected node id is logged exactly once,
            // since the set drops duplicates.
            if (!nodes.isEmpty()) {
                String typeName = con.iconf().typeName(id);
                nodes.forEach(ldn -> LogEvent.of(306).withId(ldn)
                        .withInfo(0, DMUtils.assertNull(ldn), typeName).write(con));
            }
        }
    }

    /**
     * If this type has no result attributes, the default set stored under id -1 is used. The check
     * on `id` avoids querying -1 twice.
     */
    public List<Attr> resultAttrs(ConnectItem con) {
        List<Attr> attrs = con.imine().resultAttrs(id);
        if (id != -1 && DMUtils.isEmpty(attrs)) {
            attrs = con.imine().resultAttrs(-1);
        }
        return attrs;
    }

    public String typeName(ConnectItem con) {
        return con.iconf().typeName(id);
    }

    public String viewName(int view, ConnectItem con) {
        return con.iconf().viewName(view, id);
    }

    /* Actions */

    public class SetCatalogMode extends LogEvent.ActAdmin {
        private final int mode;
        private final String label;
        private final Type old;

        public SetCatalogMode(int mode, String label, ConnectItem con) {
            super(con);
            this.mode = mode;
            this.label = label;
            // The current catalog mode arrives as a `Type` whose `id` is the mode and whose `name`
            // is the label. Both are compared with the new values.
            old = con.iadmin().catalogMode(id);
            name = con.iconf().typeName(id);
        }

        @Override
        protected boolean noChanges() {
            // True only when both the mode and the label match the stored ones.
            return !(old.id != mode || !old.name.equals(label));
        }

        @Override
        protected String illegalInfo() {
            return itemIllegal(507, name);
        }

        @Override
        protected int logEvent() {
            return 507;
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
            // Either or both of the mode change and the label change may be appended.
            StringBuilder details = new StringBuilder();
            if (old.id != mode) {
                details.append(item(1, DMUtils.assertNull(old.id),
                        DMUtils.assertNull(mode)));
            }
            if (!old.name.equals(label)) details.append(item(2, old.name, label));
            return details.toString();
        }

        @Override
        protected boolean run() {
            return con.iadmin().setCatalogMode(id, mode, label);
        }

    }

    public class SetCatalogRules extends LogEvent.ActAdmin {
        private final List<Type> rules;
        private final List<Type> old;

        public SetCatalogRules(List<Type> rules, ConnectItem con) {
            super(con);
            this.rules = rules;
            old = con.iadmin().catalogRules(id);
            name = con.iconf().typeName(id);
        }

        @Override
        protected boolean noChanges() {
            // Null and empty lists count as the same, so clearing already-empty rules is a no-op.
            if (DMUtils.isEmpty(rules) && DMUtils.isEmpty(old)) return true;
            // Compares in order by id, `boolParam` and name, with `strParam` ignored. Rules [A,B]
            // against stored [B,A] therefore count as a change.
            return rules != null && old != null &&
                    rules.size() == old.size() &&
                    StreamDM.intRange(0, rules.size()).allMatch(i ->
                            rules.get(i).id == old.get(i).id &&
                                    rules.get(i).boolParam == old.get(i).boolParam &&
                                    rules.get(i).name.equals(old.get(i).name)
                    );

        }

        @Override
        protected String illegalInfo() {
            return itemIllegal(507, name);
        }

        @Override
        protected int logEvent() {
            return 507;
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
            return item(3, DMUtils.assertNull(rules));
        }

        @Override
        protected boolean run() {
            return con.iadmin().setCatalogRules(id, rules);
        }

    }

    public class Del extends LogEvent.ActConf {
        private final String old;
        public Del(ConnectItem con) {
            super(con);
            // The name is read before deletion, since the type is gone after `run`.
            old = typeName(con);
        }

        @Override
        protected int logEvent() {
            return 708;
        }

        @Override
        protected String logInfo() {
                return item(0, old);
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected boolean run() {
            return con.iconf().delType(id);
        }

    }

    public class Update extends LogEvent.ActConf {
        private Type old = null;
        public Update(ConnectItem con) {
            super(con);
            // The previous state is loaded only for an existing type. `old` staying null marks the
            // save as new, picking the event code and empty details.
            if (id != -1) {
                old = Type.of(id, con.iconf().typeName(id));
                old.fileMode = con.iconf().typeFileMode(id);
                old.childTypes = con.iconf().allowAddTypeIds(id);
            }
        }

        @Override
        protected int logEvent() {
            return old == null ? 704 : 706;
        }

        @Override
        protected String logInfo() {
            return item(0, name);
        }

        @Override
        protected String logDetails() {
            if (old == null) return "";
            StringBuilder sb = new StringBuilder();
            // A `fileMode` of -2 means the mode was not supplied and is left out of the details.
            if ((fileMode != -2) && (old.fileMode != fileMode))
                sb.append(item(1, DMUtils.assertNull(old.fileMode),
                        DMUtils.assertNull(fileMode)));
           // Child types are logged only when supplied. A stored null is treated as an empty list,
           // and the comparison is order-sensitive.
           if (childTypes != null) {
               if (old.childTypes == null) old.childTypes = new ArrayList<>();
               if (!Arrays.equals(old.childTypes.toArray(), childTypes.toArray())) {
                   sb.append(item(2, DMUtils.assertNull(old.childTypes), DMUtils.assertNull(childTypes)));
               }
           }
           return sb.toString();
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected boolean run() {
            // The id returned by the store replaces `id`, which is -1 when saving failed.
            id = con.iconf().setType(Type.this);
            return id != -1;
        }

        public int result() {
            act(); return id;
        }

    }

    public class SetIcon extends LogEvent.ActConf {
        private final String field;
        private final byte[] icon;

        public SetIcon(ConnectItem con, String field, byte[] icon) {
            super(con);
            this.field = field;
            this.icon = icon;
        }

        @Override
        protected int logEvent() {
            return 706;
        }

        @Override
        protected String logInfo() {
            return item(0, typeName(con));
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected String logDetails() {
            return item(3, field);
        }

        @Override
        protected boolean run() {
            return con.iconf().setTypeIcon(id, field, icon);
        }
    }

    public class SetName extends LogEvent.ActConf {
        private final String old;

        public SetName(ConnectItem con) {
            super(con);
            // The current name is read before renaming. The log entry shows it next to the new
            // `name`.
            old = typeName(con);
        }

        @Override
        protected int logEvent() {
            return 705;
        }

        @Override
        protected String logInfo() {
            return item(0, old, name);
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected boolean run() {
            return con.iconf().setTypeName(Type.this);
        }
    }

    public class SetAllowSearch extends LogEvent.ActConf {
        private final boolean allow;

        public SetAllowSearch(ConnectItem con, boolean allow) {
            super(con);
            this.allow = allow;
        }

        @Override
        protected int logEvent() {
            return 706;
        }

        @Override
        protected String logInfo() {
            // The message index differs depending on whether search is being allowed or
            // disallowed.
            return item(allow ? 18 : 1, typeName(con));
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected boolean run() {
            return con.iconf().setTypeAllowSearch(id, allow);
        }
    }

    public class AddView extends LogEvent.ActConf {
        private final String viewName;
        private int res = -1;

        public AddView (ConnectItem con, String viewName) {
            super(con);
            this.viewName = viewName;
        }

        @Override
        protected int logEvent() {
            return 706;
        }

        @Override
        protected String logInfo() {
            return item(2, viewName, typeName(con));
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected boolean run() {
            res = con.iconf().addView(id, viewName);
            return res != -1;
        }

        /**
         * Returns the new view id from `run`, or -1 if adding failed or `run` did not execute.
         */
        public int result() {
            act(); return res;
        }
    }

    public class CopyView extends LogEvent.ActConf {
        private final int view;
        private final String viewName;
        private int res = -1;

        public CopyView (ConnectItem con, int view, String viewName) {
            super(con);
            this.view = view;
            this.viewName = viewName;
        }

        @Override
        protected int logEvent() {
            return 706;
        }

        @Override
        protected String logInfo() {
            return item(3, viewName, viewName(view, con));
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected boolean run() {
            res = con.iconf().addViewCopy(id, view, viewName);
            return res != -1;
        }

        public int result() {
            act(); return res;
        }
    }

    public class DelView extends LogEvent.ActConf {
        private final int view;
        private final String old;

        public DelView (ConnectItem con, int view) {
            super(con);
            this.view = view;
            // The view name is read before deletion so the log can still show it.
            old = viewName(view, con);
        }

        @Override
        protected int logEvent() {
            return 706;
        }

        @Override
        protected String logInfo() {
            return item(4, old, typeName(con));
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected boolean run() {
            return con.iconf().delView(view, id);
        }
    }

    public class UpdateView extends LogEvent.ActConf {
        private final int view;
        private final String viewName;
        private final String old;

        public UpdateView(ConnectItem con, int view, String viewName) {
            super(con);
            this.view = view;
            this.viewName = viewName;
            old = viewName(view, con);
        }

        @Override
        protected int logEvent() {
            return 706;
        }

        @Override
        protected String logInfo() {
            // When the view had no stored name, the log uses the view number instead of the old
            // name.
            if (DMUtils.isEmpty(old))
                return item(5, DMUtils.assertNull(view), viewName);
            return item(6, typeName(con), old, viewName);
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected boolean run() {
            return con.iconf().setViewName(view, viewName, id);
        }
    }

    public class SetFileCells extends LogEvent.ActConf {
        private final List<Type> cells;

        public SetFileCells(ConnectItem con, List<Type> cells) {
            super(con);
            this.cells = cells;
        }

        @Override
        protected int logEvent() {
            return 706;
        }

        @Override
        protected String logInfo() {
            return item(7, typeName(con));
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected String logDetails() {
            // A null cell list is logged with its own message, separate from a listing of the
            // cells.
            return cells == null ? item(4) : item(5, DMUtils.assertNull(cells));
        }

        @Override
        protected boolean run() {
            return con.iconf().setFileCells(id, cells);
        }

    }

}
