/*
 * Base for script actions: the static factory picks a subclass by action type and gives it the
 * run's data, context and shared result object, after which the caller invokes run(). Subclasses
 * use the helpers here to resolve object slots, attribute values and condition operands.
 * checkConds combines these into a left-to-right condition check that can stop early.
 */
package datamaster.db.script.actions;

import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.IAdmin;
import datamaster.db.clients.IConf;
import datamaster.db.clients.INode;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.User;
import datamaster.db.script.ScriptComplexParser;
import datamaster.db.script.ScriptContext;
import datamaster.db.script.ScriptData;
import datamaster.db.script.ScriptRun;
import datamaster.db.script.ScriptSimpleParser;
import datamaster.db.structs.AttrParser;
import datamaster.utils.DMUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public abstract class Action {
	
	/**
	 * Maps action type codes to subclass constructors; built on the first call to of and reused
	 * afterwards.
	 */
	private static Map<Integer, Supplier<Action>> initializer; 
	
	/**
	 * Script definition of this action; its object index and conds feed most helpers below.
	 */
	Script.Action action;

	/**
	 * Returns null when the type has no registered subclass, so callers must check the result
	 * before calling run.
	 */
	public static Action of(Script.Action action, ScriptRun script, ScriptData conf, ScriptContext context) {
		if (initializer == null) initializer = Map.ofEntries(
				DMUtils.entry(2, ActionSet::new),
				DMUtils.entry(0, ActionAdd::new),
				DMUtils.entry(1, ActionDel::new),
				DMUtils.entry(7, ActionElse::new),
				DMUtils.entry(9, ActionReturn::new),
				DMUtils.entry(3, ActionFind::new),
				DMUtils.entry(4, ActionCycle::new),
				DMUtils.entry(5, ActionIf::new),
				DMUtils.entry(6, ActionThen::new),
				DMUtils.entry(8, ActionGoto::new),
				DMUtils.entry(10, ActionCatalog::new),
				DMUtils.entry(11, ActionFileWork::new),
				DMUtils.entry(12, ActionRun::new),
				DMUtils.entry(13, ActionLog::new),
				DMUtils.entry(14, ActionService::new),
				DMUtils.entry(16, ActionMail::new),
				DMUtils.entry(15, ActionRest::new),
				DMUtils.entry(19, ActionKafka::new),
				DMUtils.entry(17, ActionFun::new),
				DMUtils.entry(18, ActionSign::new),
				DMUtils.entry(20, ActionSleep::new)
				);
		Supplier<Action> supplier = initializer.get(action.type);
		Action instance = supplier == null ? null : supplier.get();
		if (instance == null) return null;
		instance.action = action;
		instance.context = context;
		instance.conf = conf;
		instance.script = script;
		// The result is the script run's own object, so anything an action writes to it (errors,
		// modes, modal controls) is seen by the run.
		instance.result = script.result;
		return instance;
	}

	/**
	 * These four fields are filled only by of, so helpers that read them assume the instance came
	 * from there.
	 */
	ScriptContext context = null;
	ScriptData conf;
	ScriptRun script;
	Script.Result result;

	public ConnectItem con() {return conf.con();}
	IConf iconf() {return con().iconf();}
	INode inode() {return con().inode();}
	IAdmin iadmin() {return con().iadmin();}
	public long node() {return conf.node();}
	/**
	 * True when the context marks this action as the one to continue, which lets run take a short
	 * path instead of executing again.
	 */
	boolean resumed() {return context.isActionToResume(action);}
	
	Object cardMember(Object key) {return conf.cardMember(key);}
	
	List<Script.Cond> conds() {return action.conds;} 
	
	public abstract int run();

	public long objectId() {return context.objectId(action.object);}
	public List<Long> objectIds() {return context.getListObject(action.object);}
	void setObject(Object val) {context.setObject(action.object, val);}
	/**
	 * Converts the operand to a string with DMUtils.assertNull; the one-argument overload uses
	 * node -1 and type 0.
	 */
	String condValStr(Script.Cond cond, long node, int atp) {return DMUtils.assertNull(condVal(cond, node, atp));}
	public String condValStr(Script.Cond cond) {return condValStr(cond, -1, 0);}
	public Script.Object scriptObject(int idx) {return conf.scriptObject(idx);}
	public String exchangeAttrIds(String term) {return AttrParser.namesToIds(term, conf.attrIdsByNames());}
	@SuppressWarnings("rawtypes")
	public Object modalValue(int idxObj, String sInt) {
		Object obj = context.getObject(idxObj);
		if (obj instanceof HashMap) return ((Map)obj).getOrDefault(sInt, null);
		if (obj instanceof Integer) {
			Object val = conf.cardMember(obj);
			if (val instanceof byte[]) {
				Map<String, String> map = DMUtils.toMap(String.class, String.class, (byte[])val);
				if (map != null && map.containsKey(sInt)) return map.get(sInt);
			}
		}
		return null;
	}
	/**
	 * Resolves attr in priority order: ids at or below -1000 are context variables; when first is
	 * set, a non-binary card value wins; then a stored aggregate for attr and node; otherwise the
	 * attribute is read from the node through the connection, or decoded from the card's bytes
	 * when the card held a byte[].
	 */
	public Object attrVal(int attr, long node, boolean first, boolean isCycleTable) {
		if (attr <= -1000) return context.varValue(attr);
		Object startValue = !first ? null : cardMember(attr); 
		if (startValue != null && !(startValue instanceof byte[])) return startValue;
		if (context.hasAggregate(attr, node)) return context.getAggregate(attr, node);
		Attr attrObj = Attr.of(attr, iconf().attrType(attr));
		if (startValue == null) return attrObj.scriptVal(node, con(), isCycleTable);
		return attrObj.scriptVal((byte[]) startValue);
	}
	public boolean hasVar(Object var) {return conf.containsKey(var);}
	public Map<Object, Object> getScriptCard() {return conf.card();}
	/**
	 * Falls back to def when slot no has no id, that is when objectId returns a negative value;
	 * def 5 with an empty slot gives 5.
	 */
	public long objectId(long def, int no) {
		long nd = context.objectId(no);
		return nd >= 0 ? nd : def;
	}
	public Map<Integer, Object> getScriptVars() {return script.scriptVars();}
	public List<String> excelRow(int idx) {return context.scriptExcel().row(idx);}
	/**
	 * Chooses the operand by cond.mode: 0 returns a workbook loaded in slot valueObject or else
	 * that slot's id with valueAttr as default, 3 reads attribute valueAttr from the run's node, 1
	 * and 2 run the simple or complex parser over cond.value, and other modes give null.
	 */
	Object condVal(Script.Cond cond, long node, int atp) {
		if (cond.mode == 0) {
			if (context.scriptExcel().hasWorkbook(cond.valueObject)) {
				return context.scriptExcel().workbookData(cond.valueObject);
			}
			return objectId(cond.valueAttr, cond.valueObject);
		}
		// An attribute type of -200 switches attrVal into its cycle-table read.
		if (cond.mode == 3) return attrVal(cond.valueAttr, node(), true, atp == -200);
		// Checked after modes 0 and 3, which ignore cond.value, so an empty text expression yields
		// an empty string instead of being parsed.
		if (DMUtils.isEmpty(cond.value)) return "";
		if (cond.mode == 1) return ScriptSimpleParser.of(cond.value, atp, this).parse();
		if (cond.mode == 2) return ScriptComplexParser.of(cond, node, atp, this).parse(); 
		return null;
	}
	/**
	 * Evaluates conds against node; oType -7 and -8 read the right-hand value from a user or group
	 * instead of through attrVal.
	 */
	boolean checkConds(List<Script.Cond> conds, long node, boolean first, int oType) {
		// A lone label condition with empty value and op 1 or 8 is answered by whether the node
		// exists, without comparing any values.
		if (conds.size() == 1 && conds.get(0).attr == -1) {
			Script.Cond cond = conds.get(0);
			if (cond.attr == -1 && DMUtils.isEmpty(cond.value) && 
					(cond.op == 1 || cond.op == 8))
				return con().inode().exists(node);
		}
		boolean resbool = true;
		for (Script.Cond cond : conds) {
			int atp = cond.attr >= 0 ? iconf().attrType(cond.attr) : 0;
			// For attribute type 9 no left operand is computed and the check receives null.
			Object val = atp == 9 ? null : condVal(cond, node, atp);
			Object rightVal;
			if (oType == -7) {
				rightVal = User.of(node).attrVal(cond.attr, con());
			} else if (oType == -8) {
				rightVal = Group.of(node).attrVal(cond.attr, con());
			} else {
				rightVal = attrVal(cond.attr, node, first, false);
			}
			resbool = cond.check(atp, val, rightVal);
			// Evaluation is strictly left to right with no precedence: a true result on a cond
			// with nonzero andor, or a false one with andor 0, stops the loop; otherwise the last
			// cond checked decides. Example: A (andor 0) true, B (andor 1) false, C true gives
			// true.
			if (cond.andor != 0 && resbool ||
					cond.andor == 0 && !resbool) break;
		}
		return resbool;
	}
	
	public void setExcelLoadResult(Object[] extra) {
		// Mode 7 marks the shared result for the caller, with the given array attached as its
		// extra data.
		result.resMode = 7;
		result.extra = extra;
	}
	
	// Parses "<attr>" and "[object]" tags: returns {attr, node of the object, object index}
	long[] parseTags(String term) {
		StringBuilder sb = new StringBuilder();
		long[] iarray = {-1, -1, 0};
		term.chars().forEach(ch -> {
			// The text inside brackets skips its first character and is read as a one-based index,
			// so [O2] yields index 1.
			if (ch == ']') iarray[2] = sb.length() > 0 ? DMUtils.parseLong(sb.substring(1), 1) - 1 : 0;
			if (ch == '>') iarray[0] = sb.length() > 0 ? DMUtils.parseLong(sb.toString()) : -1;
			if (ch == '[' || ch == '<' || ch == ']' || ch == '>') {
				sb.setLength(0);
				return;
			}
			sb.append((char)ch);
		});
		// Trace of "[O2]<15>": index 1, attr 15, and node set to slot 1's id when it has one;
		// without brackets the index stays 0, so slot 0 is looked up, and without angle brackets
		// attr stays -1.
		if (iarray[2] >= 0) {
			long nd = context.objectId((int)iarray[2]);
			if (nd >= 0) iarray[1] = nd;
		}
		return iarray;
	}
	
}
