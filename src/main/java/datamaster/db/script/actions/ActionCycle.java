/*
 * Builds the list of ids that a script loop walks over and returns its size through
 * context.cycleSize. run picks the source from the kind of script object: an Excel import, users,
 * groups, ids read from a card member or a map object, or a search. The search starts from the
 * parent restriction of ActionFind.initLuceneCond and adds the action's conditions. Each branch
 * stores its result with setObject, with -1 standing for an empty result. runSearch also applies
 * the paging, sorting and total-count variables named in the action's message, and it passes the
 * found ids to context.checkAggregate.
 */
package datamaster.db.script.actions;

import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.SolrCond;
import datamaster.db.script.ScriptComplexParser;
import datamaster.db.structs.DataTable;
import datamaster.db.structs.SearchQuery;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionCycle extends Action {

    @Override
    public int run() {
        // Aggregates from an earlier pass are cleared first, so the checkAggregate call in
        // runSearch starts fresh.
        context.clearAggregate();
        // Without a script object there is nothing to iterate. The conditions are checked against
        // the current node, and the loop runs once (1) or not at all (0).
        if (action.object <= 0)
            return checkConds(action.conds, node(), true, 0) ? 1 : 0;
        Script.Object scriptObj = scriptObject(action.object);
        // The object starts as -1 so that a path that finds nothing, including the early parent
        // return below, leaves an empty cycle.
        setObject(-1);
        if (scriptObj.EXCEL())
            return context.scriptExcel().start(action, scriptObj.typeCaption, this);
        if (scriptObj.USER())
            return findUser();
        if (scriptObj.GROUP())
            return findGroups();
        if (isNodesofSearchtable()) {
            return stCycle();
        }

        long idp = -1;
        // A parent equal to the object's own order is ignored. When a real parent has no id yet,
        // the loop ends with the object still at -1.
        if (scriptObj.parentObject != -1 && scriptObj.parentObject != scriptObj.order) {
            idp = context.objectId(scriptObj.parentObject);
            if (idp < 0) return context.cycleSize(action.object);
        }

        List<Integer> types = DMUtils.isEmpty(scriptObj.types) ? StreamDM.singleList(scriptObj.type) : scriptObj.types;
        List<SolrCond> qc = ActionFind.initLuceneCond(idp, scriptObj);

        if (DMUtils.isEmpty(action.conds))
            setObject(runSearch(types, qc));
        else if (DMUtils.isNotEmpty(action.conds)
                && action.conds.size() == 1 && action.conds.get(0).attr == -4) {
            Object val = condVal(action.conds.get(0), -1, -200);
            List<Long> list = new ArrayList<>();
            if (!DMUtils.emptyObject(val))
                if (val.toString().contains(","))
                    StreamDM.streamDM(val.toString().split(",")).forEach(sv -> DMUtils.parseLong(sv, list::add));
                else DMUtils.parseLong(val.toString(), list::add);
            setObject(list.isEmpty() ? -1 : list);
        } else {
            boolean isNode = false;
            for (Script.Cond condition : action.conds) {
                int attrType = condition.attr >= 0 ? iconf().attrType(condition.attr) : 0;
                Object val = condVal(condition, -1, attrType);
                if ("SKIP".equals(DMUtils.assertNull(val)))
                    continue;
                else if (attrType == 5 && val instanceof Integer)
                    val = ((int) val) == 1;
                else if (attrType == 1 && val instanceof String) {
                    int ival = DMUtils.parseInt(val.toString(), Integer.MIN_VALUE);
                    if (ival != Integer.MIN_VALUE) val = ival;
                }
                if (DMUtils.isEmpty(DMUtils.assertNull(val))) val = null;
                // A mode 3 condition with no value is dropped rather than searched as null.
                if (val == null && condition.mode == 3) continue;

                SolrCond cond = SolrCond.scriptCond(condition, attrType, val, conf.parent(), con());
                if (cond != null) {
                    // With a known parent, a script condition on attr -15 is skipped, so the
                    // parent restriction already built by initLuceneCond stays the only one.
                    if (idp > 0 && cond.attr == -15) continue;
                    cond.isAnd = condition.andor == 0;
                    qc.add(cond);
                } else if (condition.attr == -4)
                    isNode = true;
            }
            // If no condition produced a query part, the search runs unfiltered. The exception is
            // when an attr -4 condition was seen: then the object stays -1.
            if (qc.isEmpty()) {
                if (!isNode)
                    setObject(runSearch(types, null));
            } else {
                List<Long> found = runSearch(types, qc);
                setObject(found == null ? -1 : found);
            }
        }
        return context.cycleSize(action.object);
    }

    private List<Long> runSearch(List<Integer> types, List<SolrCond> conds) {
        SearchQuery sq = SearchQuery.of(types).withConds(conds);
        // A message starting with "<rs>" holds five script variable indexes: start, page size,
        // sort attribute, sort direction and total count. An index of -1 means that setting is
        // unused.
        Object[] row = action.mess.startsWith("<rs>") ? DataTable.SCRIPT_SEARCH().rowFromXml(action.mess) : null;
        int startIndexVar = row == null ? -1 : DMUtils.parseIntO(row[0]);
        int pageCountVar = row == null ? -1 : DMUtils.parseIntO(row[1]);
        int sortAttrVar = row == null ? -1 : DMUtils.parseIntO(row[2]);
        int sortDescVar = row == null ? -1 : DMUtils.parseIntO(row[3]);
        int allCountVar = row == null ? -1 : DMUtils.parseIntO(row[4]);
        int startIndex = startIndexVar == -1 ? 0 : DMUtils.parseIntO(getScriptVars().get(startIndexVar));
        int pageCount = pageCountVar == -1 ? 0 : DMUtils.parseIntO(getScriptVars().get(pageCountVar));
        // Paging is applied only when the start or the page size is positive, so 0 and 0 return
        // every hit.
        if (startIndex > 0 || pageCount > 0) {
            sq.withInterval(startIndex, pageCount);
        }
        // A positive value is the sort attribute itself. Any other value except -1 reads the
        // attribute from the variable at -value - 1000, so -1005 reads variable 5.
        int sortAttr = sortAttrVar == -1 ? -1 :
                sortAttrVar > 0 ? sortAttrVar : DMUtils.parseIntO(getScriptVars().get(-sortAttrVar - 1000));
        boolean sortDesc = sortDescVar != -1 && DMUtils.parseIntO(getScriptVars().get(sortDescVar)) == 1;
        if (sortAttr != -1)
            sq.setSortAttr(sortAttr, sortAttr >= 0 ? iconf().attrType(sortAttr) : 0, sortDesc);

        List<Long> nodes = sq.findIdsFromScript(con(), false);
        // totalFound is stored after the search, so the variable holds the full hit count rather
        // than the page length.
        if (allCountVar != -1) getScriptVars().put(allCountVar, sq.totalFound);
        context.checkAggregate(nodes, action, con());
        // An empty hit list comes back as null, so callers store -1.
        return DMUtils.isEmpty(nodes) ? null : nodes;
    }

    private boolean isNodesofSearchtable() {
        // Matches a single mode 2, attr -4 condition whose value contains "nodesofsearchtable" and
        // ends with ')'.
        return DMUtils.isNotEmpty(action.conds) && action.conds.size() == 1
                && action.conds.get(0).mode == 2 && action.conds.get(0).attr == -4
                && DMUtils.checkContains(action.conds.get(0).value, "nodesofsearchtable")
                && action.conds.get(0).value.charAt(action.conds.get(0).value.length() - 1) == ')';
    }

    private int stCycle() {
        Script.Cond condition = action.conds.get(0);
        String strfunc = condition.value;
        // The argument is the text between the first '(' and the first ')'. If it has no '>',
        // nothing is set and the object stays -1 from run.
        String oper = strfunc.substring(strfunc.indexOf('(') + 1, strfunc.indexOf(')'));
        if (oper.contains(">")) {
            int idxObj = 0;
            if (ScriptComplexParser.hasObjectPrefix(oper)) {
                // The number after the prefix's first two characters, up to ']', is a 1-based
                // object index. An unparsable number defaults to 1, which becomes index 0.
                idxObj = DMUtils.parseInt(oper.substring(2, oper.indexOf("]")), 1) - 1;
            }
            // The name between '<' and '>' is a card member id for index 0, or a map key for the
            // other objects.
            String fcontrol = oper.substring(oper.indexOf('<') + 1, oper.indexOf('>'));
            if (idxObj == 0) {
                int id = DMUtils.parseInt(fcontrol);
                Object member = cardMember(id);
                // A list is used as it is and text is split on commas. Bytes are first decoded as
                // a long list, with comma text as the fallback when that list is empty.
                if (member instanceof ArrayList)
                    setObject(member);
                else if (member instanceof String)
                    splitArray(member.toString());
                else if (member instanceof byte[]) {
                    List<Long> lst = DMUtils.toList(Long.class, (byte[]) member);
                    if (DMUtils.isNotEmpty(lst))
                        setObject(lst);
                    else
                        splitArray(DMUtils.toStr((byte[]) member));
                }
            } else if (context.getObject(idxObj) instanceof HashMap) {
                Map<String, Object> mp = (Map<String, Object>) context.getObject(idxObj);
                if (mp.containsKey(fcontrol))
                    splitArray(DMUtils.assertNull(mp.get(fcontrol)));
            }
        }
        return context.cycleSize(action.object);
    }

    private int findGroups() {
        // With no conditions every group is taken; otherwise only the groups whose accept passes
        // using condValStr.
        List<Long> res = StreamDM.streamDM(iadmin().groups())
                .filter(group -> DMUtils.isEmpty(conds()) || group.accept(conds(), this::condValStr))
                .mapList(ui -> ui.id);
        setObject(res.isEmpty() ? -1L : res);
        return context.cycleSize(action.object);
    }

    private int findUser() {
        List<Long> res = StreamDM.streamDM(iadmin().users(true))
                .filter(user -> DMUtils.isEmpty(conds()) || user.accept(conds(), this::condValStr))
                .mapList(ui -> ui.id);
        setObject(res.isEmpty() ? -1L : res);
        return context.cycleSize(action.object);
    }

    private void splitArray(String stmp) {
        // Pieces that DMUtils.parseLong maps to -1 are dropped. If none remain, the object is left
        // unchanged.
        List<Long> al = StreamDM.streamDM(stmp.split(","))
                .map(DMUtils::parseLong)
                .filterList(ival -> ival != -1);
        if (!al.isEmpty()) setObject(al);
    }
}
