/*
 * Runs the add action for one script object: Excel sheets, modal dialogs, users and groups each
 * take their own branch, and other objects become a new or copied tree node under the node of
 * their parent object. Conditions carry the inputs, keyed by cond.attr: non-negative ids are
 * attribute values, and negative ids select the label, copy source, sheet, template, password or
 * rights flag. A created id is stored into the action's object slot so later actions can refer to
 * it. Failures in run are reported through error codes on the shared result instead of being
 * thrown.
 */
package datamaster.db.script.actions;

import static datamaster.utils.StreamDM.streamDM;

import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.Modal;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.User;
import datamaster.db.structs.DataTable;
import datamaster.utils.DMUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

@SuppressWarnings("unchecked")
public class ActionAdd  extends Action{


	@Override
	public int run() {

		try {
			Script.Object object = scriptObject(action.object);
			
			// When the action is resumed nothing is created again; non-modal objects get result
			// mode 20 unless the context's reply check passes.
			if (resumed()) {
				if (!object.MODAL() && !context.checkReply()) result.resMode = 20;
				return 0; 
			}
			
			if (object.EXCEL()) {
				createExcel(object);
				return 0;
			} else if (object.MODAL()) {
				createModal(object);
				return 0;
			} else if (object.USER()) {
				createUser();
				return 0;
			} else if (object.GROUP()) {
				createGroup();
				return 0;
			}
			
			// A parent slot of -1, or a slot with no id yet, leaves nowhere to attach the node and
			// is reported as error 3.
			long parent = object.parentObject == -1 ? -1 : objectId(-1, object.parentObject);
			if (parent == -1) {
				result.setError(3);
				return 0;
			}
			
			List<Node.AttrVal> attrs = new ArrayList<>();
			// Only conditions on real attributes whose value is simple or a link become initial
			// values; their operand is computed with node -1, since the node does not exist yet.
			streamDM(action.conds).withAll(c -> c.attr >= 0, cond -> {
				Node.AttrVal attrValue = Node.AttrVal.of(cond, con());
				if (attrValue.isSimpleAttrOrLink()) {
					attrValue.setVal(condVal(cond, -1, attrValue.atp));
					attrValue.prepareVal(false);
					attrValue.save(attrs);
				}
			}); 

			long node = createNode(parent, object.type, attrs);
			if (node == -1) {
				result.setError(2);
				return 0;
			}
			
			// The after-add script is started before the new id is written to the object slot.
			script.startAfterAddScript(node, object.type, parent);
			
			setObject(node);
			
		} catch (Exception ex) {
			// Any exception is logged with the run's log data and turned into error 2, so run
			// returns 0 in every case.
			DMUtils.toLog("ActionAdd.run", ex, new Object[] {conf.logData()});
			result.setError(2);
		}

		return 0;
	}

	/**
	 * valueObject -1 means valueAttr itself is the id; otherwise the slot's id is used with
	 * valueAttr as default.
	 */
	private long condObjectId(Script.Cond cond) {
		if (cond.valueObject == -1) return cond.valueAttr;
		return objectId(cond.valueAttr, cond.valueObject);
	}
	/**
	 * The label comes from the first attr -1 condition, empty if none. An attr -4 condition makes
	 * this a copy of another node, whose id must be above 1 or the method returns -1; a copy gets
	 * the attributes afterwards, only when there are some. Otherwise a fresh node is created and,
	 * if an attr -3 condition reads NORIGHTS in any letter case, its rights are removed.
	 */
	private long createNode(long parent, int type, List<Node.AttrVal> attrs) {
		String label = streamDM(action.conds).filter(c -> c.attr == -1)
				.mapFirst(this::condValStr, "");
		Node node = Node.of(-1, type, label);
		if (streamDM(action.conds).anyMatch(c -> c.attr == -4)) {
			long copyNode = streamDM(action.conds).filter(c -> c.attr == -4) 
					.mapFirst(this::condObjectId, -1L);
			if (copyNode > 1) {
				node.id = inode().copy(copyNode, parent, 1, new HashSet<>());
				if (node.id != -1 && DMUtils.isNotEmpty(attrs)) node.setAttrs(attrs, con());
			} else return -1;
		} else {
			node.create(parent, attrs, con());
			if (node.id != -1) {
				boolean norights = streamDM(action.conds).anyMatch(c -> c.attr == -3 && "NORIGHTS".equalsIgnoreCase(c.value));
				if (norights) iadmin().delNodeRights(node.id);
			}
		}
		return node.id;
	}
	
	/**
	 * Does nothing, and leaves the slot unset, when the login is empty or already taken; an empty
	 * or missing password stores no hash.
	 */
	private void createUser() {
		String label = ugName(c -> c.attr == -11); 
		if (DMUtils.isEmpty(label) || iadmin().userIdByLogin(label) != -1) return;
		Script.Cond pwdCond = streamDM(action.conds).filterFirst(c -> c.attr == -25);
		String pwd = pwdCond != null ? condValStr(pwdCond) : "";
		byte[] pwdHash = pwd.isEmpty() ? null : DMUtils.md5Pwd(pwd); 
		long id = iadmin().setUser(User.of(-1, label), null, pwdHash);
		setObject(id);
		
	}
	
	private void createGroup() {
		String label = ugName(c -> c.attr == -11); 
		if (DMUtils.isEmpty(label) || iadmin().groupIdByName(label) != -1) return;
		long id = iadmin().setGroup(Group.of(-1, label), null);
		setObject(id);
	}
	
	private String ugName(Predicate<Script.Cond> pCond) {
		Script.Cond cond = streamDM(action.conds).filterFirst(pCond);
		return cond == null ? null : condValStr(cond);
	}
	
	/**
	 * Starts from a default sheet name, takes the name from an attr -2 condition and a base64
	 * template from an attr -3 condition, and prepares the sheet at the object's order position.
	 */
	private void createExcel(Script.Object object) {
		String sheetName = "Лист 1";
		Script.Cond cndSheet = streamDM(action.conds).filterFirst(cnd -> cnd.attr == -2);
		if (cndSheet != null) sheetName = condValStr(cndSheet);
		Script.Cond cndTemplate = streamDM(action.conds).filterFirst(cnd -> cnd.attr == -3);
		String base64Template = "";
		if (cndTemplate != null) base64Template = condValStr(cndTemplate);
		context.scriptExcel().prepareSheet(object.order, sheetName, base64Template);
	}

	/**
	 * Fills the shared result with the modal id and one control per non-empty condition; nothing
	 * is set when the modal is not configured.
	 */
	private void createModal(Script.Object object) {
		Modal modal = iconf().modal(object.parentNode);
		if (modal == null) return;
		result.modal = object.parentNode;

		
		
		if (DMUtils.isNotEmpty(action.conds)) {
			result.controls = new ArrayList<>();
			for (Script.Cond cond : action.conds) {
				if (cond.value.isEmpty()) continue;
				// Each condition value is an XML row holding name, value expression, attribute
				// tag, child link, child attribute, required flag and child-edit flag in columns 0
				// to 6.
				Object[] row = DataTable.MODAL().rowFromXml(cond.value, true);
				if (DMUtils.isEmpty(row)) continue;
				String ctrl = DMUtils.assertNull(row[1]); 
				String attrStr = DMUtils.assertNull(row[2]); 
				String childLink = DMUtils.assertNull(row[3]);
				String childAttr = DMUtils.assertNull(row[4]);
				Script.Result.Control control = new Script.Result.Control();
				control.name = row[0].toString();
				control.required = row[5] != null && DMUtils.is1(row[5]);
				control.childAttrEdit = row[6] != null && DMUtils.is1(row[6]);
				control.attr = -1; control.node = -1; 
				if (DMUtils.isNotEmpty(attrStr)) {
					long[] ids = parseTags(attrStr);
					control.attr = Long.valueOf(ids[0]).intValue();
					control.node = ids[1];
					control.tag = DMUtils.assertNull(ids[2]);
				}
				control.atp = control.attr != -1 ? iconf().attrType(control.attr) : -1;
				control.childAttr = -1; control.childParent = -1; 
				if (DMUtils.isNotEmpty(childLink) && DMUtils.isNotEmpty(childAttr)) {
					control.childAttr = DMUtils.parseInt(childAttr);
					// The child parent id is the last piece between angle brackets: "[O1]<25>"
					// splits into "[O1]" and "25", giving 25; the tag is then replaced by the
					// child link's object index.
					String[] parts = childLink.split("[<>]");
					control.childParent = DMUtils.parseLong(parts[parts.length - 1]);
					control.tag = DMUtils.assertNull(parseTags(childLink)[2]);
				}
				// Keeps the previous condition lists when the XML holds no rows for that table.
				control.visConds = parseConds(cond.value, DataTable.CONDS_VIS(), control.visConds);
				control.enConds = parseConds(cond.value, DataTable.CONDS_EN(), control.enConds);
				Object val;
				// For type 17 with a value starting with a Latin or Cyrillic O, the rest is a
				// one-based slot number whose id, or comma-joined id list, becomes the value.
				if (control.atp == 17 && (DMUtils.upper(ctrl).startsWith("O") || DMUtils.upper(ctrl).startsWith("\u041e"))) {
					int idx = DMUtils.parseInt(ctrl.substring(1)) - 1;
					Object obj = context.getObject(idx);
					if (obj instanceof Integer || obj instanceof Long) val = DMUtils.assertNull(obj);
					else if (obj instanceof ArrayList) {
						val = streamDM(context.getListObject(idx)).map(Object::toString).join(",");
					} else val = "";
				} else {
					// The expression is evaluated on a copy forced to mode 2, so the original
					// condition keeps its own value and mode.
					Script.Cond calcCond =  Script.Cond.copy(cond);
					calcCond.value = ctrl;
					calcCond.mode = 2;
					val = condVal(calcCond, -1, 0);
					// Type 17 values, whether a list of rows or base64 bytes of one, become the
					// last column of each row joined by commas.
					if (control.atp == 17) {
						if (val instanceof List) {
							List<List<String>> lst = (List<List<String>>) val;
							val = streamDM(lst).map(l -> l.get(l.size() - 1)).join(",");
						} else {
							String strVal = DMUtils.assertNull(val);
							byte[] bytes = DMUtils.fromBase64(strVal);
							if (!DMUtils.isEmpty(bytes)) {
								List<List<String>> lst = DMUtils.toDList(String.class, bytes);
								val = streamDM(lst).map(l -> l.get(l.size() - 1)).join(",");
							}
						}
					}
				}
				// Text attributes of type 0 have newlines escaped as backslash-n before becoming
				// the start value.
				if (control.attr != -1 && control.atp == 0) {
					String sVal = DMUtils.assertNull(val); 
					if (sVal.contains("\n")) val = sVal.replace("\n", "\\n");
				}
				control.startValue = val instanceof LocalDateTime ? DMUtils.strDateFullMin(val) : 
					val instanceof byte[] ? DMUtils.toBase64((byte[])val) : DMUtils.assertNull(val);
				result.controls.add(control);
			}
		}
		// Mode 2 is set even when no controls were built, and the context records which object
		// slot asked for the modal.
		result.resMode = 2;
		context.setQueryModal(action.object);
		
	}
	
	private List<Cond> parseConds(String xml, DataTable table, List<Cond> conds) {
		List<Object[]> loaded = table.fromXml(xml, true);
		return DMUtils.isEmpty(loaded) ? conds : streamDM(loaded).mapList(Cond::of);
	}

}
