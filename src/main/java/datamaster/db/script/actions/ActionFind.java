/*
 * Finds one id for a script object and stores it with setObject, or -1 when nothing matches.
 * Modal, Excel, user and group objects each take their own path, and object types 0 and 1 store
 * the type number itself. Other objects are found by a search whose conditions start with the
 * parent restriction from initLuceneCond, which ActionCycle also uses. A direct node condition or
 * the parent shortcut in findParent can settle the result before any search. ActionDel runs this
 * method when it has no id.
 */
package datamaster.db.script.actions;

import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.SolrCond;
import datamaster.db.dataobjects.User;
import datamaster.db.structs.SearchQuery;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActionFind extends Action {

    @Override
    public int run() {
        Script.Object scriptObj = scriptObject(action.object);
        if (scriptObj.MODAL()) {
            setObject(scriptObj.parentNode);
            return 0;
        }
        if (scriptObj.EXCEL())
            return context.scriptExcel().start(action, scriptObj.typeCaption, this);
        if (scriptObj.USER()) {
            setObject(findUsers());
            return 0;
        }
        if (scriptObj.GROUP()) {
            setObject(findGroup());
            return 0;
        }
        // Type 0 or 1 with at most one listed type stores the type number as the object without
        // searching.
        if ((scriptObj.type == 0 || scriptObj.type == 1) &&
                (DMUtils.isEmpty(scriptObj.types) || scriptObj.types.size() <= 1)) {
            setObject(scriptObj.type);
            return 0;
        }
        setObject(-1);

        long idp = -1;
        // A parent object with no id ends the search with the object at -1.
        if (scriptObj.parentObject != -1) {
            idp = context.objectId(scriptObj.parentObject);
            if (idp < 0) return 0;
        }

        List<SolrCond> qc = initLuceneCond(idp, scriptObj);
        // The single type is used when no list is given. With type -1, the list is kept even if it
        // is empty.
        List<Integer> types = DMUtils.isEmpty(scriptObj.types) && scriptObj.type != -1 ?
                StreamDM.singleList(scriptObj.type) : scriptObj.types;

        if (DMUtils.isEmpty(action.conds))
            setObject(SearchQuery.of(types).withConds(qc).findFromScript(con()));
        else {
            Script.Cond nodeCond = (Script.Cond) StreamDM.streamDM(action.conds)
                    .filterFirst(c -> c.attr == -4 && (c.op == 0 || c.op == 6));
            if (nodeCond != null)
                findNode(nodeCond);
            else {
                AtomicBoolean alltypes = new AtomicBoolean(false);
                for (Script.Cond condition : action.conds) {
                    // findParent returns true for a qualifying condition even when the parent's
                    // type does not fit, and then the object stays -1.
                    if (findParent(condition, types)) return 0;
                    int attrtype = condition.attr >= 0 ? iconf().attrType(condition.attr) : 0;
                    Object val = condVal(condition, -1, attrtype);
                    // Unlike ActionCycle, any nonzero Integer counts as true for a type 5
                    // attribute.
                    if (attrtype == 5 && val instanceof Integer) val = ((int) val) != 0;
                    if (val != null && DMUtils.isEmpty(val.toString())) val = null;
                    if (condition.attr == -2) alltypes.set(true);
                    SolrCond cond = SolrCond.scriptCond(condition, attrtype, val, conf.parent(), con());
                    if (cond != null) {
                        cond.isAnd = condition.andor == 0;
                        qc.add(cond);
                    }
                }
                // When an attr -2 condition was seen and the object lists no types, the search is
                // limited to the first type.
                types = alltypes.get() && DMUtils.isEmpty(scriptObj.types) && !DMUtils.isEmpty(types) ? StreamDM.singleList(types.get(0)) : types;
                long res = SearchQuery.of(types).withConds(qc).findFromScript(con());
                setObject(res);
            }
        }
        return 0;
    }

    private boolean findParent(Script.Cond cond, List<Integer> types) {
        // Only a mode 0 condition on attr -2 with op 0 or 6, valueObject 0 and a known parent
        // qualifies.
        if (cond.mode == 0 && cond.valueObject == 0 && conf.parent() != -1 && cond.attr == -2 &&
                (cond.op == 0 || cond.op == 6)) {
            if (types.contains(inode().type(conf.parent())))
                setObject(conf.parent());
            return true;
        }
        return false;
    }

    private void findNode(Script.Cond cond) {
        setObject(parseNode(processStartVars(condVal(cond))));
    }

    private Object condVal(Script.Cond cond) {
        int atp = cond.attr >= 0 ? iconf().attrType(cond.attr) : 0;
        return condVal(cond, -1, atp);
    }

    private Object processStartVars(Object val) {
        // "CARD" resolves to the card variable CARD, otherwise to variable -100, otherwise stays
        // as typed. "{name}" resolves to the first element of that card member when the card has
        // it.
        if (getScriptCard() == null || val == null) return val;
        String sv = val.toString();
        if ("CARD".equalsIgnoreCase(sv))
            return hasVar("CARD") ? cardMember("CARD") :
                    hasVar(Integer.valueOf(-100)) ? cardMember(Integer.valueOf(-100)) : val;
        if (DMUtils.wrapped(sv, "{", "}")) {
            String sVal = val.toString().substring(1, sv.length() - 1);
            if (hasVar(sVal))
                return checkFirstElem(cardMember(sVal));
        }
        return val;
    }

    private long parseNode(Object val) {
        // A list gives its first element and numbers are used directly. Text with commas uses the
        // first non-blank of its first two pieces, so " ,42" gives 42.
        if (DMUtils.emptyObject(val)) return -1;
        val = checkFirstElem(val);
        if (val instanceof Long)
            return (long) val;
        else if (val instanceof Integer)
            return ((int) val);
        if (val.toString().contains(",")) {
            String[] svals = val.toString().split(",");
            if (DMUtils.isNotEmpty(svals[0].trim()))
                return DMUtils.parseLong(svals[0].trim());
            else if (svals.length > 1 && DMUtils.isNotEmpty(svals[1].trim()))
                return DMUtils.parseLong(svals[1].trim());
            else return -1;
        } else
            return DMUtils.parseLong(val.toString());
    }

    private Object checkFirstElem(Object val) {
        if (val instanceof List && !((List) val).isEmpty())
            return (((List) val).get(0));
        else return val;
    }

    private long findGroup() {
        Group res = (Group) StreamDM.streamDM(iadmin().groups())
                .filterFirst(group -> DMUtils.isEmpty(conds()) || group.accept(conds(), this::condValStr));
        return res == null ? -1 : res.id;
    }

    private long findUsers() {
        User res = (User) StreamDM.streamDM(iadmin().users(true))
                .filterFirst(user -> DMUtils.isEmpty(conds()) || user.accept(conds(), this::condValStr));
        return res == null ? -1 : res.id;
    }

    /**
     * With a parent, one condition is added whose value is the parent id as text and whose attr is
     * -11 for allLevels objects and -15 otherwise. Without a parent the list starts empty, and
     * callers append to it.
     */
    static List<SolrCond> initLuceneCond(long parent, Script.Object scriptObject) {
        List<SolrCond> qc = new ArrayList<>();
        if (parent != -1) {
            SolrCond lc = new SolrCond();
            lc.moreVal = DMUtils.assertNull(parent);
            lc.isAnd = true;
            lc.attr = scriptObject.allLevels ? -11 : -15;
            qc.add(lc);
        }
        return qc;
    }
}
