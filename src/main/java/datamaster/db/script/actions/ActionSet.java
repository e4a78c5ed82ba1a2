/*
 * Applies a script set action by writing values computed from the action's conditions into node
 * attributes, user accounts, groups, Excel cells, or a description of a modal dialog, depending on
 * the target object. run picks the target node or nodes, changeAttr routes by object kind, and
 * each setter evaluates conditions through condVal and persists through the services reached via
 * con(), inode() and iadmin(). Node values written to the script's current object (context object
 * 0) are also copied into the in-memory card through conf, so later actions see them. Group and
 * node right names are turned into bit masks by two lookup tables that are built on first use.
 */
package datamaster.db.script.actions;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Bpmn;
import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Role;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.Table;
import datamaster.db.dataobjects.User;
import datamaster.db.script.ScriptComplexParser;
import datamaster.db.script.ScriptVarsParser;
import datamaster.db.structs.AttrType;
import datamaster.db.structs.Catalog;
import datamaster.db.structs.DataTable;
import datamaster.db.structs.ExcelSheets;
import datamaster.utils.AttrTypes;
import datamaster.utils.IOWorker;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.assertNullList;
import static datamaster.utils.DMUtils.emptyObject;
import static datamaster.utils.DMUtils.entry;
import static datamaster.utils.DMUtils.is1;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.lower;
import static datamaster.utils.DMUtils.md5Pwd;
import static datamaster.utils.DMUtils.parseDouble;
import static datamaster.utils.DMUtils.parseInt;
import static datamaster.utils.DMUtils.parseLocalDateTime;
import static datamaster.utils.DMUtils.parseLong;
import static datamaster.utils.DMUtils.strDateFull;
import static datamaster.utils.DMUtils.strDateShort;
import static datamaster.utils.DMUtils.time;
import static datamaster.utils.DMUtils.wrapped;
import static datamaster.utils.StreamDM.intRange;
import static datamaster.utils.StreamDM.singleList;
import static datamaster.utils.StreamDM.streamDM;
import static datamaster.utils.StreamMap.streamMap;

public class ActionSet extends Action {
    /**
     * Built once on first call to groupRightTitles; holds lowercase right names mapped to
     * single-bit flags for group rights.
     */
    private static Map<String, Long> mpGroupRights = null;

    /**
     * Returns the group right table; every value is a distinct power of two, so masks combine with
     * OR and are removed with AND NOT.
     */
    private static Map<String, Long> groupRightTitles() {
        if (mpGroupRights == null) {
            mpGroupRights = Map.ofEntries(
                    entry("adminlog", 1L),
                    entry("adminreports", 2L),
                    entry("admincatalog", 4L),
                    entry("userreports", 8L),
                    entry("search", 16L),
                    entry("wordreports", 32L),
                    entry("importpack", 128L),
                    entry("exportpack", 256L),
                    entry("importdir", 64L),
                    entry("conflog", 512L),
                    entry("notree", 1024L),
                    entry("admindicts", 2048L),
                    entry("bpmntune", 4096L),
                    entry("bpmnnon", 8192L)
            );
        }
        return mpGroupRights;
    }

    private static Map<String, Long> mpNodeRights = null;

    /**
     * Returns the node right table, used for rights a group holds on a node; like the group table,
     * each entry is one distinct bit.
     */
    private static Map<String, Long> nodeRightTitles() {
        if (mpNodeRights == null) {
            mpNodeRights = Map.ofEntries(
                    entry("visible", 524288L),
                    entry("property", 4194304L),
                    entry("view", 16384L),
                    entry("rename", 1024L),
                    entry("edit", 32768L),
                    entry("create", 4096L),
                    entry("delete", 2048L),
                    entry("copy", 2097152L),
                    entry("permissions", 8192L),
                    entry("reports", 8388608L),
                    entry("fileview", 262144L),
                    entry("fileedit", 1048576L),
                    entry("fileattach", 65536L),
                    entry("filedelete", 131072L),
                    entry("fileviewfirst", 67108864L)
            );
        }
        return mpNodeRights;
    }

    @Override
    public int run() {
        // The object descriptor is read before the id check because every branch below needs it.
        Script.Object aoi = scriptObject(action.object);
        // An object index of zero or less means the action targets the node the script runs on,
        // not a listed object.
        if (action.object <= 0) {
            setNodeAttr(node(), aoi);
            return 0;
        }
        if (aoi.MODAL()) {
            // When the script resumes after the dialog, the controls are not rebuilt, so the
            // dialog is described only once.
            if (!resumed()) {
                setModalData(aoi);
            }
            return 0;
        }
        long ido = objectId();
        // An id of -2 stands for a set of objects, and each one gets the same changes.
        if (ido == -2L) objectIds().forEach(inode -> changeAttr(inode, aoi));
        else changeAttr(ido, aoi);
        return 0;
    }

    /**
     * Routes by object kind: a type of zero or above is a node type; otherwise the descriptor says
     * whether the target is a user, a group or an Excel sheet. Other kinds are ignored.
     */
    private void changeAttr(long id, Script.Object aoi) {
        if (isEmpty(action.conds)) return;
        if (aoi.type >= 0) setNodeAttr(id, aoi);
        else if (aoi.USER()) setUserAttr(id);
        else if (aoi.GROUP()) setGroupAttr(id);
        else if (aoi.EXCEL()) setExcelAttr();
    }

    /**
     * Evaluates each condition and writes it to the node. A node of -1 writes only to the card.
     * Simple values are batched into one save when there are several conditions, and user-specific
     * card entries set to "usernull" are removed at the end.
     */
    private void setNodeAttr(long node, Script.Object aoi) {
        if (isEmpty(action.conds)) return;
        List<Integer> userAttrs = new ArrayList<>();
        List<Node.AttrVal> dtAttrs = new ArrayList<>();
        // With a single condition the value is saved at once; with more than one, saves are
        // collected in dtAttrs and written together after the loop.
        boolean multiChange = action.conds.size() > 1;
        // Holds pre-read values when every condition copies from the same source object, so the
        // loop skips one condVal per condition.
        Map<Script.Cond, Object> mpOptimize = canOptimize(action.conds);
        for (Script.Cond aaci : action.conds) {
            // Conditions flagged with intParam 1 are passed over and not written.
            if (aaci == null || aaci.intParam == 1) continue;
            Node.AttrVal av = Node.AttrVal.of(aaci, con());
            // "usernull" clears the value on the card, and for simple attributes on a real node it
            // queues the attribute for removal from the user's own card.
            if ("usernull".equalsIgnoreCase(aaci.value)) {
                if (node != -1L && av.isSimpleAttr()) userAttrs.add(aaci.attr);
                setCardMember(node, aaci.attr, null);
                continue;
            }
            Object aVal;
            if (mpOptimize != null && mpOptimize.containsKey(aaci)) aVal = mpOptimize.get(aaci);
            else aVal = condVal(aaci, node, av.atp);
            av.setVal(aVal);
            // The "recalc#" marker asks for a computed value, so the node type is needed to find
            // the calculation.
            if ("recalc#".equals(av.val)) {
                int tp = -1;
                // A descriptor with at most one type gives that type directly; a descriptor with
                // several types needs the node's own type.
                if (aoi.types == null || aoi.types.size() <= 1) tp = aoi.type;
                if (tp == -1) tp = inode().type(node);
                av.calcAttr = context.calcAttr(av.attr, tp, con());
            }
            // Variable targets fill script variables and never touch the node.
            if (av.isVar()) av.fillVar(getScriptVars());
            else {
                av.prepareNullFlags();
                if (node == -1L) {
                    conf.setCardVal(aaci.attr, av.val);
                } else if (av.attr < 0) { //особые атрибуты
                    if (av.isLabel()) av.saveLabel(node, con(), () -> Catalog.of(node, inode().type(node)).calc(con()).label);
                    else if (av.isMoving()) av.move(node, con());
                    else if (av.isTypeChanging()) av.changeType(node, con());
                } else if (AttrTypes.isTable(av.atp) || av.atp == 9) {
                    setTableAttr(aaci, av, node);
                } else if (av.isSimpleAttrOrLink()) {
                    // mode 1 is passed to prepareVal as its flag before the value is saved and
                    // mirrored to the card.
                    av.prepareVal(aaci.mode == 1);
                    av.save(node, multiChange ? dtAttrs : null, con());
                    setCardMember(node, aaci.attr, av.val);
                }
            }
        }
        if (isNotEmpty(dtAttrs)) Node.of(node).setAttrs(dtAttrs, con());
        if (isNotEmpty(userAttrs)) {
            String sCard = inode().userCard(node, con().user());
            if (isNotEmpty(sCard)) {
                List<Object[]> dt = DataTable.USER_ATTR().fromXml(sCard, true);
                // Card rows keep the attribute id in column 0, so every row for a cleared
                // attribute is dropped.
                dt.removeIf(ovals -> userAttrs.contains(parseInt(ovals[0].toString())));
                // An empty string is stored when no rows remain, instead of an empty XML table.
                inode().setUserCard(node, isEmpty(dt) ? "" : DataTable.USER_ATTR().toXml(dt));
            }
        }
    }

    // When every condition copies an attribute of the same object, all values are read at once
    private Map<Script.Cond, Object> canOptimize(List<Script.Cond> conds) {
        if (conds.size() < 2) return null;
        // Every condition must be mode 2 with a value that starts with "[" and ends with ">", or
        // the batch read is not used.
        if (streamDM(conds).anyMatch(cnd -> cnd.mode != 2 || !cnd.value.startsWith("[") || !cnd.value.endsWith(">")))
            return null;
        int idx = conds.get(0).value.indexOf("]");
        if (idx == -1) return null;
        // The object number is the text between the second character and "]", and it counts from
        // 1; when that text is 3, context object index 2 is read.
        String sObj = conds.get(0).value.substring(2, idx);
        int nObj = parseInt(sObj);
        if (nObj <= 0) return null;
        long nd = context.objectId(nObj - 1);
        // sStart is the whole bracket prefix including "]", and every other condition must begin
        // with the same prefix to share the read.
        String sStart = conds.get(0).value.substring(0, idx + 1);
        Map<Script.Cond, Integer> mp = new HashMap<>();
        List<Integer> attrs = new ArrayList<>();
        for (Script.Cond cnd : conds) {
            if (!cnd.value.startsWith(sStart)) return null;
            String sAttr = cnd.value.substring(sStart.length());
            // Conditions whose rest is not one "<id>" are left out of the map, so condVal
            // evaluates them in the loop.
            if (!(sAttr.startsWith("<") && sAttr.endsWith(">"))) continue;
            int ida = parseInt(sAttr.substring(1, sAttr.length() - 1));
            if (ida < 0) continue;
            int atp = iconf().attrType(ida);
            // Type 17 attributes are skipped and left to condVal.
            if (atp == 17) continue;
            mp.put(cnd, ida);
            attrs.add(ida);
        }
        if (isEmpty(attrs)) return null;
        Map<Script.Cond, Object> res = new HashMap<>();
        // One call fetches the raw bytes for all collected attributes, and each is decoded by its
        // own attribute type.
        Map<Integer, byte[]> mpAttrs = inode().attrBytes(nd, attrs);
        mp.forEach((cnd, ida) -> {
            int atp = iconf().attrType(ida);
            res.put(cnd, AttrType.of(atp).fromDB(mpAttrs.get(ida)));
        });
        return res;
    }

    /**
     * Writes table-like values: type 9 adds or removes single links, type 17 sets one cell, and
     * type 7 replaces, clears, appends to or copies a whole table.
     */
    private void setTableAttr(Script.Cond cond, Node.AttrVal av, long node) {
        if (av.atp == 9) {
            av.setLinkTbl(node, cond, con(), (val, isAdd) -> {
                // The link value drops its first four characters and its last one; what is left is
                // either a 1-based object number after an O prefix or a plain node id.
                String sint = val.substring(4, val.length() - 1);
                long lval;
                if ((sint.startsWith("O") || sint.startsWith("О"))) { //EN and RU
                    int nobj = parseInt(sint.substring(1)) - 1;
                    lval = context.objectId(nobj);
                } else lval = parseLong(sint);
                // Negative ids are ignored, so an unknown object writes no link.
                if (lval >= 0) {
                    if (isAdd) Attr.of(cond.attr).addLinks(node, singleList(lval), con());
                    else Attr.of(cond.attr).delLinks(node, singleList(lval), con());
                    setCardMemberLink(node, cond.attr, lval, isAdd);
                }
            });
        } else if (av.atp == 17) {
            // The computed value must be an array of column, value and row; the cell is written
            // only when the value parses as a double.
            if (cond.mode == 2 && av.val instanceof Object[]) {
                Object[] array = (Object[]) av.val;
                parseDouble(array[1].toString(), dv -> Table.of(cond.attr).setCell(node, (Integer) array[2], (Integer) array[0], dv, con()));
            }
        } else if (av.atp == 7) {
            // A ready list replaces the table as it is.
            if (av.val instanceof ArrayList) Attr.of(cond.attr).setVal(node, av.val, con());
            else if (cond.mode == 1 && (emptyObject(av.val) || "null".equalsIgnoreCase(assertNull(av.val)))) {
                Table.of(cond.attr).clear(node, con());
            } else if (cond.mode == 2) calcTable(cond, node);
            else if (cond.mode == 3) Table.of(cond.attr).copy((long) context.getObject(0), node, con());
        }
    }

    /**
     * Builds one row from the XML in the condition, one entry per table column, and appends it to
     * the stored table. Each cell is a row command, a card variable in braces, or an expression
     * passed to the complex parser.
     */
    private void calcTable(Script.Cond cond, long node) {
        if (cond.value.isEmpty()) return;
        List<Table.Col> cols = iconf().tableCols(cond.attr);
        if (isEmpty(cols)) return;
        // Blank or unreadable row XML leaves the table unchanged.
        Object[] row = DataTable.COLUMNS(cols.size()).rowFromXml(cond.value, true);
        if (isEmpty(row)) return;
        List<String> lvalues = new ArrayList<>();
        intRange(0, cols.size(), i -> {
            // Cells are checked for commands after the object prefix is removed and the text is
            // lowercased, so commands match in any case.
            String val = delObjectPrefix(assertNull(row[i]));
            if (isEmpty(val)) lvalues.add(null);
            else if (!tryRowCommand(node, lower(val), lvalues::add)) {
                val = row[i].toString();
                // A braced cell that names a variable takes the card value: null becomes empty, a
                // list of ids becomes user names joined by ", " (login when the name is empty),
                // and anything else becomes its text.
                if (wrapped(val, "{", "}")) {
                    String sVal = val.substring(1, val.length() - 1);
                    if (hasVar(sVal)) {
                        Object oVal = cardMember(sVal);
                        if (oVal == null) val = "";
                        else if (oVal instanceof List) {
                            val = streamDM((List<Long>) oVal).map(iVal -> iadmin().user(iVal, false)).filter(Objects::nonNull)
                                    .map(ui -> isEmpty(ui.name) ? ui.login : ui.name).join(", ");
                        } else val = oVal.toString();
                    }
                } else {
                    // Any other cell, including a braced one that names no variable, is evaluated
                    // as an expression.
                    ScriptComplexParser sd = ScriptComplexParser.of(val, this);
                    val = assertNull(sd.parse());
                }
                lvalues.add(val);
            }
        });
        Attr tbl = Attr.of(cond.attr);
        List<List<String>> data = tbl.valList(node, con());
        if (data == null) data = new ArrayList<>();
        // The table keeps its size bounded: past 5000 rows the oldest row is dropped before the
        // new one is added.
        if (data.size() > 5000) data.remove(0);
        // The row number is the size after any drop plus one; with 3 rows the placeholder becomes
        // "4", and with 5001 rows it becomes "5001".
        String srow = assertNull(data.size() + 1);
        // "#row" cells, produced by the "<-2>" command, get the computed row number.
        data.add(streamDM(lvalues).mapList(sreal -> ("#row".equals(sreal)) ? srow : sreal));
        tbl.setVal(node, data, con());
    }

    /**
     * Works on a StringBuilder because ScriptVarsParser.delObjectPrefix edits the builder in
     * place.
     */
    private String delObjectPrefix(String val) {
        StringBuilder sb = new StringBuilder(val);
        ScriptVarsParser.delObjectPrefix(sb);
        return sb.toString();
    }

    /**
     * Handles the fixed row keywords: it passes the value to resCommand and returns true, or
     * returns false so the caller parses the cell instead.
     */
    private boolean tryRowCommand(long ido, String val, Consumer<String> resCommand) {
        // "today" adds a zero time to the short date, so both date keywords give a full timestamp.
        if ("now".equals(val)) resCommand.accept(strDateFull());
        else if ("today".equals(val)) resCommand.accept(strDateShort() + " 00:00:00");
        else if ("user_id".equals(val)) resCommand.accept(assertNull(con().user()));
        else if ("user_login".equals(val)) resCommand.accept(iadmin().login(con().user()));
        else if ("user_author".equals(val)) resCommand.accept(inode().nodeAuthor(ido));
        else if ("<-2>".equals(val)) resCommand.accept("#row");
        else if ("role".equals(val)) {
            long role = con().role();
            // A role of -1 means none, and an empty string is written.
            Role ri = role == -1L ? null : iadmin().role(role);
            resCommand.accept(ri == null ? "" : ri.name);
        } else if ("user".equals(val)) {
            User ui = User.load(con());
            resCommand.accept(ui == null ? "" : ui.toString());
        } else if ("user_full_name".equals(val)) {
            User ui = User.load(con());
            resCommand.accept(ui == null ? "" : ui.name);
        } else if ("user_first_name".equals(val)) {
            User ui = User.loadFull(con());
            resCommand.accept(ui == null ? "" : ui.personal.firstName);
        } else if ("user_last_name".equals(val)) {
            User ui = User.loadFull(con());
            resCommand.accept(ui == null ? "" : ui.personal.lastName);
        } else if ("user_middle_name".equals(val)) {
            User ui = User.loadFull(con());
            resCommand.accept(ui == null ? "" : ui.personal.middleName);
        } else return false;
        return true;
    }

    private void setCardMember(long node, int attr, Object val) {
        // Only the script's current object has a card in memory, and the "recalc#" marker is not
        // copied into it.
        if (node == (long) context.getObject(0) && (val == null || !"recalc#".equals(assertNull(val))))
            conf.setCardVal(attr, val);
    }

    /**
     * Keeps a list-valued card attribute in step with a link just added or removed; non-list
     * values are left alone.
     */
    private void setCardMemberLink(long node, int attr, long ival, boolean add) {
        if (node == (long) context.getObject(0)) {
            Object ob = cardMember(attr);
            if (ob instanceof ArrayList) {
                List<Long> lst = (List<Long>) ob;
                // ival is a long, so it is boxed and the matching Long element is removed, not the
                // element at an index.
                if (add) lst.add(ival);
                else lst.remove(ival);
            }
        }
    }

    /**
     * Turns each condition into a dialog control: the row XML gives the control name, an
     * expression for its start value, and optional tags naming an attribute and a node.
     */
    private void setModalData(Script.Object aoi) {
        List<Object[]> attrs = new ArrayList<>();
        streamDM(action.conds).forEach(cond -> {
            Object[] data = DataTable.MODAL().rowFromXml(cond.value, true);
            if (isNotEmpty(data)) {
                // A synthetic mode 2 condition on attribute -4 lets condVal evaluate the start
                // value expression with no node (-4).
                Script.Cond aaci = new Script.Cond();
                aaci.andor = 0;
                aaci.intParam = -1;
                aaci.attr = -4;
                aaci.op = 0;
                aaci.mode = 2;
                aaci.valueObject = -1;
                aaci.valueAttr = -1;
                aaci.value = assertNull(data[1]);
                attrs.add(new Object[]{data[0], condVal(aaci, -4L, 0), data[2]});
            }
        });
        if (isNotEmpty(attrs)) {
            // resMode 3 with the parent node tells the caller to show a modal; nothing is set when
            // no control was parsed.
            result.resMode = 3;
            result.modal = aoi.parentNode;
            result.controls = streamDM(attrs).mapList(arr -> {
                Script.Result.Control sc = new Script.Result.Control();
                sc.name = arr[0].toString();
                sc.startValue = assertNull(arr[1]);
                // Tag element 0 is the attribute id and element 1 the node; without tags both are
                // -1 and so is the attribute type.
                long[] sels = emptyObject(arr[2]) ? null : parseTags(arr[2].toString());
                sc.attr = sels == null ? -1 : (int) sels[0];
                sc.atp = sc.attr == -1 ? -1 : iconf().attrType(sc.attr);
                sc.node = sels == null ? -1 : sels[1];
                return sc;
            });
        }
    }

    /**
     * Applies user conditions in a fixed order: roles, lock state, start node, then account and
     * personal fields on a freshly loaded user.
     */
    private void setUserAttr(long id) {
        // Roles are loaded once, all -32 (add) and -34 (remove) conditions are applied in order,
        // and the result is saved in one call.
        if (streamDM(conds()).anyMatch(this::changedUserRoles)) {
            List<Role> roles = assertNullList(iadmin().userRoles(id));
            streamDM(conds()).withAll(this::changedUserRoles, aaci -> {
                long role = checkRole(condVal(aaci, id, 0));
                if (role == -1) return;
                if (aaci.attr == -34) roles.removeIf(ur -> ur.id == role);
                else if (streamDM(roles).noneMatch(ur -> ur.id == role)) roles.add(Role.of(role));
            });
            iadmin().setUserRoles(id, roles);
        }
        // Only the first lock condition counts.
        streamDM(conds()).withFirst(aaci -> aaci.attr == -28, aaci -> {
            Object oLock = condVal(aaci, id, 5);
            if (oLock != null) {
                // The lock value may be an Integer (1 means locked), a Boolean, or text checked by
                // is1.
                boolean isDisabled = oLock instanceof Integer ? (int) oLock == 1 :
                        oLock instanceof Boolean ? (boolean) oLock : is1(oLock.toString());
                iadmin().lockUser(id, isDisabled);
            }
        });
        streamDM(conds()).withFirst(aaci -> aaci.attr == -30, aaci -> {
            Object oStartNode = condVal(aaci, id, 0);
            // The start node may come as a Long or as text parsed to a long.
            if (oStartNode != null) iadmin().setStartNode(id, oStartNode instanceof Long ? (long) oStartNode : parseLong(oStartNode.toString()));
        });
        // The user is loaded after the changes above, and the same object is shared by the next
        // two calls, so the name and login set in setUserCommon are already in it when setPersonal
        // runs.
        User ui = iadmin().user(id, true);
        setUserCommon(id, ui);
        setUserPersonal(id, ui);
    }

    /**
     * Each condition holds JSON with the value, row, column and cell params; it is resolved to a
     * 0-based cell and written to the script's Excel sheet for this object.
     */
    private void setExcelAttr() {
        if (isEmpty(conds())) return;
        for (Script.Cond aaci : conds()) {
            // A copy is edited, so the action's own condition keeps its JSON text.
            Script.Cond cnd = Script.Cond.copy(aaci);
            JsonNode on = null;
            if (isNotEmpty(cnd.value) && cnd.value.startsWith("{"))
                on = JsonWorker.jsonNode(cnd.value);
            if (on == null) continue;
            cnd.value = on.get("val").textValue();
            int rowKey = on.get("rowId").intValue();
            int rowId;
            // A negative row key names a script variable: key -1003 reads variable 3, and its
            // value is the row number.
            if (rowKey < 0) {
                rowId = parseInt(assertNull(getScriptVars().getOrDefault(-rowKey - 1000, "")));
            }
            else rowId = parseInt(on.get("rowLabel").textValue());
            int colKey = on.get("colId").intValue();
            String colStr;
            if (colKey < 0) colStr = assertNull(getScriptVars().getOrDefault(-colKey - 1000, ""));
            else colStr = on.get("colLabel").textValue();
            // Column letters are tried first; when they give -1 the label is read as a 1-based
            // number, so "3" becomes column 2.
            int colId = ExcelSheets.excelCol(colStr);
            if (colId == -1) colId = parseInt(colStr) - 1;
            if (rowId < 0) continue;
            // Row labels count from 1, so row 5 becomes index 4; 0 stays 0 and negative rows were
            // skipped above.
            if (rowId > 0) rowId--;
            List<String[]> params = new ArrayList<>();
            if (on.has("params")) {
                ArrayNode an = (ArrayNode) on.get("params");
                intRange(0, an.size(), i -> {
                    String cmd = an.get(i).get("field").asText();
                    String s1 = an.get(i).get("val").asText();
                    // A Copy value that parses below zero is taken as a variable name; when that
                    // variable exists and its value parses to zero or more, that number is used.
                    if ("Copy".equals(cmd)) {
                        int iVal = parseInt(s1);
                        if (iVal < 0) {
                            int varId = conf.varIdByName(s1);
                            if (varId >= 0)
                                varId = parseInt(assertNull(getScriptVars().getOrDefault(varId, "")));
                            if (varId >= 0) s1 = assertNull(varId);
                        }
                    }
                    // A Merge value that names a variable is replaced by the variable's text.
                    if ("Merge".equals(cmd)) {
                        int varId = conf.varIdByName(s1);
                        if (varId >= 0) s1 = assertNull(getScriptVars().getOrDefault(varId, ""));
                    }
                    params.add(new String[]{cmd, s1});
                });
            }
            Object val;
            // A Format param containing "f" but not equal to "formula" has the value evaluated as
            // type 11 instead of 0.
            if (streamDM(params).anyMatch(param -> "Format".equals(param[0]) && param[1].contains("f") && !param[1].equals("formula")))
                val = condVal(cnd, -1L, 11);
            else
                val = condVal(cnd, -1L, 0);
            context.scriptExcel().update(action.object, rowId, colId, val, params);
        }
    }

    /**
     * Applies group conditions to one loaded group. A rename is saved at once, node rights are
     * saved per condition, and notes, members and group rights are saved together at the end.
     */
    private void setGroupAttr(long id) {
        if (isEmpty(conds())) return;
        Group oldGroup = iadmin().group(id);
        if (oldGroup == null) return;
        List<User> lUsers = oldGroup.users(con());
        if (lUsers == null) lUsers = new ArrayList<>();
        // Only notes, members and group-right conditions need the final save; a rename alone does
        // not trigger it.
        boolean isUpdateGroup = streamDM(conds()).anyMatch(aaci -> aaci.attr == -12 ||
                aaci.attr == -14 || aaci.attr == -13 || aaci.attr == -17
                || aaci.attr == -16 || aaci.attr == -15);
        for (Script.Cond aaci : conds()) {
            String val = condValStr(aaci, id, 0);
            switch (aaci.attr) {
                case -11 -> {
                    // A rename is skipped when the value is empty, equals the current name
                    // ignoring case, or is already used by another group.
                    if (val.isEmpty() || oldGroup.name.equalsIgnoreCase(val)) break;
                    long exGroup = iadmin().groupIdByName(val);
                    if (exGroup == -1) {
                        iadmin().renameGroup(Group.of(id, val));
                        oldGroup.name = val;
                    }
                }
                case -12 -> oldGroup.notes = val;
                // -15 replaces the whole mask, while -16 and -17 add or remove one named right.
                case -15 -> oldGroup.rights = setRightMask(val, groupRightTitles());
                case -13, -14 -> {
                    // -13 adds the member once; -14 removes every entry with that id; names
                    // resolve through checkUser.
                    long user = checkUser(val);
                    if (user == -1) break;
                    if (aaci.attr == -13) {
                        if (streamDM(lUsers).noneMatch(ug -> ug.id == user)) lUsers.add(User.of(user, ""));
                    } else lUsers.removeIf(ug -> ug.id == user);
                }
                case -16 -> oldGroup.rights = addRight(oldGroup.rights, val, groupRightTitles());
                case -17 -> oldGroup.rights = delRight(oldGroup.rights, val, groupRightTitles());
                // -18 allows the BPMN model named by the value for this group and -19 disallows
                // it; unknown names are ignored.
                case -18, -19 -> {
                    int model = checkModel(val);
                    if (model != -1) con().ibpmn().setAllowGroup(0, model, id, aaci.attr == -18);
                }
                // -20 and -23 replace the group's rights on the node given by intParam; -23 also
                // applies them to children.
                case -23, -20 -> {
                    if (aaci.intParam == -1) break;
                    long node = context.objectId(aaci.intParam);
                    if (node < 0) break;
                    long rights = setRightMask(val, nodeRightTitles());
                    boolean children = aaci.attr == -23;
                    Node.of(node).new SetRights(rights, id, children, con()).act();
                }
                // -22 and -25 remove one right from the group's current rights on the node; -25
                // includes children.
                case -25, -22 -> {
                    if (aaci.intParam == -1) break;
                    long node = context.objectId(aaci.intParam);
                    if (node < 0) break;
                    long rights = delRight(iadmin().groupNodeRights(node, id), val, nodeRightTitles());
                    boolean children = aaci.attr == -25;
                    Node.of(node).new SetRights(rights, id, children, con()).act();
                }
                // -21 and -24 add one right; -24 includes children. With "edit" on rights 16384
                // the result is 49152.
                case -24, -21 -> {
                    if (aaci.intParam == -1) break;
                    long node = context.objectId(aaci.intParam);
                    if (node < 0) break;
                    long rights = addRight(iadmin().groupNodeRights(node, id), val, nodeRightTitles());
                    boolean children = aaci.attr == -24;
                    Node.of(node).new SetRights(rights, id, children, con()).act();
                }
                default -> {
                }
            }
        }
        if (isUpdateGroup) iadmin().setGroup(oldGroup, lUsers);
    }

    private boolean changedUserRoles(Script.Cond cond) {
        return cond.attr == -32 || cond.attr == -34;
    }

    private boolean changedUserGroups(Script.Cond cond) {
        return cond.attr == -33 || cond.attr == -31;
    }

    private boolean changedUserPersonal(Script.Cond cond) {
        return cond.attr == -17 || cond.attr == -29 || cond.attr == -22 || cond.attr == -15
                || cond.attr == -27 || cond.attr == -14 || cond.attr == -16 || cond.attr == -18
                || cond.attr == -26 || cond.attr == -20;
    }

    /**
     * Turns a date-like value into a long: Date gives epoch milliseconds, Long is kept,
     * LocalDateTime and text pass through time(); empty gives -1.
     */
    private long checkDateLong(Object val) {
        if (emptyObject(val)) return -1;
        if (val instanceof LocalDateTime) return time((LocalDateTime) val);
        if (val instanceof Date) return ((Date) val).getTime();
        if (val instanceof Long) return (Long) val;
        return time(parseLocalDateTime(val.toString()));
    }

    private long checkLong(Object val) {
        // Integer and Long are widened; anything else is parsed from its text.
        return val instanceof Integer || val instanceof Long ? ((Number) val).longValue() : parseLong(val.toString());
    }

    private long checkRole(Object val) {
        if (emptyObject(val)) return -1;
        long iVal = checkLong(val);
        // A result of -1 is treated as a name and matched against role names ignoring case; with
        // no match the result stays -1.
        if (iVal == -1) {
            List<Role> roles = iadmin().roles();
            return roles == null ? -1 : streamDM(roles).filter(ri -> ri.name.equalsIgnoreCase(val.toString())).mapFirst(ri -> ri.id, -1L);
        }
        return iVal;
    }

    private long checkUser(Object val) {
        if (emptyObject(val)) return -1;
        long iVal = checkLong(val);
        // When the value does not yield an id, it is looked up as a login.
        return iVal == -1 ? iadmin().userIdByLogin(val.toString()) : iVal;
    }

    private long checkGroup(Object val) {
        if (emptyObject(val)) return -1;
        long iVal = checkLong(val);
        // When the value does not yield an id, it is looked up as a group name.
        return iVal == -1 ? iadmin().groupIdByName(val.toString()) : iVal;
    }

    private int checkModel(String val) {
        if (val.isEmpty()) return -1;
        List<Bpmn> lModels = con().ibpmn().all(false, 1L, true);
        // Models are matched by name ignoring case; null entries and a null list give -1.
        return lModels == null ? -1 : streamDM(lModels).filter(bi -> bi != null && bi.name.equalsIgnoreCase(val)).mapFirst(bi -> bi.id, -1);
    }

    private void setUserCommon(long id, User ui) {
        // Groups (-31 add, -33 remove), password (-25) and display name (-13) are saved together
        // in one setUser call when any is present.
        if (streamDM(conds()).anyMatch(aaci -> changedUserGroups(aaci) || aaci.attr == -25 || aaci.attr == -13)) {
            List<Group> lGroups = assertNullList(iadmin().groups(id));
            streamDM(conds()).withAll(this::changedUserGroups, aaci -> {
                long group = checkGroup(condVal(aaci, id, 0));
                if (group == -1) return;
                if (aaci.attr == -33) lGroups.removeIf(ug -> ug.id == group);
                else if (streamDM(lGroups).noneMatch(ug -> ug.id == group)) lGroups.add(Group.of(group));
            });
            Object oPwd = streamDM(conds()).filter(aaci -> aaci.attr == -25).findFirst().map(aaci -> condVal(aaci, id, 0)).orElse(null);
            // An empty password gives null bytes; any other value is hashed by md5Pwd first.
            byte[] bdv = emptyObject(oPwd) ? null : md5Pwd(oPwd.toString());
            streamDM(conds()).withFirst(aaci -> aaci.attr == -13, aaci -> ui.name = condValStr(aaci, id, 0));
            iadmin().setUser(ui, lGroups, bdv);
        }
        // A login rename is done only when the new login is not empty, differs ignoring case, and
        // is not used by another user; ui.login is then updated as well.
        streamDM(conds()).withFirst(aaci -> aaci.attr == -11, aaci -> {
            String sLogin = condValStr(aaci, id, 0);
            if (sLogin.isEmpty() || ui.login.equalsIgnoreCase(sLogin)) return;
            long exUser = iadmin().userIdByLogin(sLogin);
            if (exUser == -1) {
                iadmin().renameUser(User.of(id, sLogin));
                ui.login = sLogin;
            }
        });
    }

    private void setUserPersonal(long id, User ui) {
        if (streamDM(conds()).anyMatch(this::changedUserPersonal)) {
            streamDM(conds()).withAll(this::changedUserPersonal, aaci -> {
                // -17 and -29 are dates stored as longs (birthday, expiry); an empty value stores
                // -1.
                if (aaci.attr == -17 || aaci.attr == -29) {
                    long dVal = checkDateLong(condVal(aaci, id, 4));
                    if (aaci.attr == -17) ui.personal.birthday = dVal;
                    else ui.personal.expires = dVal;
                    return;
                } else if (aaci.attr == -22) {
                    Object val = condVal(aaci, id, 16);
                    // The photo is unzipped from bytes; any other value clears it to an empty
                    // array.
                    ui.personal.photo = val instanceof byte[] ? IOWorker.unzip((byte[]) val) : new byte[0];
                    return;
                }
                String sval = condValStr(aaci, id, 0);
                if (aaci.attr == -20) ui.personal.mail = sval;
                else if (aaci.attr == -15) ui.personal.firstName = sval;
                else if (aaci.attr == -27) ui.personal.notes = sval;
                else if (aaci.attr == -14) ui.personal.lastName = sval;
                else if (aaci.attr == -16) ui.personal.middleName = sval;
                else if (aaci.attr == -18) ui.personal.phone = sval;
                else if (aaci.attr == -26) ui.personal.source = sval.isEmpty() ? -1 : is1(sval) ? 1 : 0;
            });
            iadmin().setPersonal(ui);
        }
    }

    /**
     * Builds a mask from comma-separated names, trimmed and lowercased, ignoring unknown names:
     * "Search, AdminLog" gives 16 | 1 = 17.
     */
    private long setRightMask(String mask, Map<String, Long> titles) {
        final String[] ssplit = mask.split("[,]");
        Set<String> sRights = streamDM(ssplit).mapSet(st -> lower(st).trim());
        AtomicLong res = new AtomicLong(0L);
        streamMap(titles).filterKey(sRights::contains).forEach((key, val) -> res.set(res.get() | val));
        return res.get();
    }

    /**
     * Sets one named bit, such as 17 with "notree" giving 1041; an unknown name leaves the mask as
     * it was.
     */
    private long addRight(long result, String sRight, Map<String, Long> titles) {
        String right = lower(sRight).trim();
        return titles.containsKey(right) ? result | titles.get(right) : result;
    }

    /**
     * Clears one named bit, such as 17 without "search" giving 1; an unknown name leaves the mask
     * as it was.
     */
    private long delRight(long result, String sRight, Map<String, Long> titles) {
        String right = lower(sRight).trim();
        return titles.containsKey(right) ? result & ~titles.get(right) : result;
    }

}
