/*
 * Holds a process model (id, name, notes, icon, variables and forms) and converts it to and from
 * the ProtoBpmn byte form that the IBpmn store keeps. The nested Var, Form, Field, CardField and
 * CardLinkView types each have a proto()/bytes() method and an of() factory that undo each other,
 * and the top-level proto() and of(byte[]) walk that tree. The inner action classes (Create, Del,
 * Update, SetJson, Publish, Start, StartAPI, Stop, SetRights) extend LogEvent.ActBpmn and read or
 * overwrite the enclosing instance's id and name. Each one supplies the store call in run() plus
 * the values used for logging and rights checks. A few static helpers read process data, finish a
 * task or fetch a stored model's name.
 */
package datamaster.db.dataobjects;

import datamaster.bpmnprocessor.model.bpmn.BpmnModel;
import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.db.BPMNRunner;
import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.IBpmn;
import datamaster.db.logs.LogEvent;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoBpmn;
import datamaster.utils.structs.ProtoBpmnCardField;
import datamaster.utils.structs.ProtoBpmnCardLinkView;
import datamaster.utils.structs.ProtoBpmnField;
import datamaster.utils.structs.ProtoBpmnForm;
import datamaster.utils.structs.ProtoBpmnTask;
import datamaster.utils.structs.ProtoBpmnVar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sorted and printed by name only; the id plays no part in ordering or in toString.
 */
public class Bpmn implements Comparable<Bpmn> {
	/**
	 * -1 means not stored yet; Create.run overwrites it with the id returned by the store and
	 * treats -1 as failure.
	 */
	public int id = -1;
	public String name = "";
	public String notes = "";
	/**
	 * May stay null; proto() writes an empty array in its place, so a stored icon never comes back
	 * as null.
	 */
	public byte[] icon = null;
	public List<Var> vars = null;
	public List<Form> forms = null;
	public boolean active = false;
	
	public static Bpmn of(int id, String name) {
		Bpmn bld = new Bpmn();
		bld.id = id;
		bld.name = name;
		return bld;
	}

	/**
	 * Serialises the snapshot from proto(); setActive and Update.run store this value through
	 * IBpmn.set.
	 */
	public byte[] bytes() {
		return DMUtils.toBytes(proto());
	}

	public static final class Fields {
		/**
		 * Type codes kept in Field.type; no constant has the value 5. They decide which side data
		 * Field.proto/of carries in the option bytes: button types carry buttonParams, DICT
		 * carries dict, and LINK, LINK_LIST, USER and USER_LIST carry cardField.
		 */
		public static final int STR = 0, TXT = 1, DICT = 2, INT = 3, DECIMAL = 4, DATE = 6, TIME = 7, DATE_TIME = 8, FLAG = 9, IMG = 10, LINK = 11, LINK_LIST = 12, USER=13, USER_LIST=14, BUTTON = 15, BUTTON_OK = 16;
	}

	/**
	 * A process variable whose startValue StartAPI uses when the caller passes no value for that
	 * name.
	 */
	public static class Var {
		public String name = "";
		public String notes = "";
		public String startValue = "";
		public static Var of(String name) {
			Var var = new Var();
			var.name = name;
			return var;
		}
		public static Var of(ProtoBpmnVar pbv) {
			Var var = new Var();
			var.name = pbv.name;
			var.notes = pbv.notes;
			var.startValue = pbv.startValue;
			return var;
		}
		public ProtoBpmnVar proto() {
			ProtoBpmnVar pbv = new ProtoBpmnVar();
			pbv.name = name;
			pbv.notes = notes;
			pbv.startValue = startValue;
			return pbv;
		}
	}

	public static class Form {
		public String name = "";
		public String notes = "";
		public List<Field> fields = null;
		public static Form of(String name) {
			Form form = new Form();
			form.name = name;
			return form;
		}
		public ProtoBpmnForm proto() {
			ProtoBpmnForm pbv = new ProtoBpmnForm();
			pbv.name = name;
			pbv.notes = notes;
			// Each field is converted with Field.proto, so type-specific side data is packed into
			// its option bytes.
			pbv.fields = StreamDM.streamDM(fields).map(Field::proto).toArray(ProtoBpmnField[]::new);
			return pbv;
		}
		public static Form of(ProtoBpmnForm pbf) {
			Form form = new Form();
			form.name = pbf.name;
			form.notes = pbf.notes;
			form.fields = StreamDM.streamDM(pbf.fields).mapList(Field::of);
			return form;
		}
	}

	/**
	 * A form field; only the side data that matches type survives a round trip through
	 * proto()/of().
	 */
	public static class Field {
		public int type = 0;
		public String defValue = "";
		public String var = "";
		/**
		 * Field human-description or hint
		 */
		public String notes = "";
		public String caption = "";
		public byte[] icon = null;
		public CardField cardField = null;
		public List<String> dict = null;
		public Map<String, String> buttonParams = null;
		public boolean required = false;
		/**
		 * Deep copy: collections and nested card data are rebuilt rather than shared. An icon,
		 * dict or buttonParams that is empty in the source stays null in the copy rather than
		 * becoming an empty copy.
		 */
		public Field copy() {
			Field copy = new Field();
			copy.type = type;
			copy.defValue = defValue;
			copy.var = var;
			copy.notes = notes;
			copy.caption = caption;
			if (!DMUtils.isEmpty(icon)) copy.icon = Arrays.copyOf(icon, icon.length);
			copy.required = required;
			if (DMUtils.isNotEmpty(dict)) {
				copy.dict = new ArrayList<>(dict);
			}
			if (!DMUtils.isEmpty(buttonParams)) {
				copy.buttonParams = new HashMap<>();
				copy.buttonParams.putAll(buttonParams);
			}
			// The card field is rebuilt member by member, and each view becomes a new
			// CardLinkView, so later edits to the copy leave the source's views untouched.
			if (cardField != null) {
				copy.cardField = new CardField();
				copy.cardField.linkAttr = cardField.linkAttr;
				copy.cardField.mode = cardField.mode;
				copy.cardField.style = cardField.style;
				if (DMUtils.isNotEmpty(cardField.views)) {
					copy.cardField.views = new ArrayList<>();
					cardField.views.forEach(clv -> {
						CardLinkView cl = new CardLinkView();
						cl.type = clv.type;
						cl.view = clv.view;
						copy.cardField.views.add(cl);
					});
				}
			}
			return copy;
		}
		public ProtoBpmnField proto() {
			ProtoBpmnField pbf = new ProtoBpmnField();
			pbf.type = type;
			pbf.defValue = defValue;
			pbf.var = var;
			pbf.notes = notes;
			pbf.caption = caption;
			// Null icon becomes an empty array for the proto.
			pbf.icon = icon == null ? new byte[0] : icon;
			// Only the side data matching the type is written; for types such as STR or INT the
			// code sets no option, and any dict, buttonParams or cardField they hold is dropped.
			if (type == Fields.BUTTON || type == Fields.BUTTON_OK) {
				pbf.option = buttonParams == null ? new byte[0] : DMUtils.toBytes(buttonParams);
			} else if (type == Fields.DICT) {
				pbf.option = dict == null ? new byte[0] : DMUtils.toBytes(dict);
			} else if (type == Fields.LINK || type == Fields.LINK_LIST || type == Fields.USER || type == Fields.USER_LIST) {
				pbf.option = cardField == null ? new byte[0] : cardField.bytes();
			}
			pbf.required = required;
			return pbf;
		}
		/**
		 * Inverse of proto(): the option bytes are decoded by type. For example, type DICT (2)
		 * decodes option into dict, and buttonParams and cardField stay null.
		 */
		public static Field of(ProtoBpmnField pbf) {
			Field field = new Field();
			field.type = pbf.type;
			field.defValue = pbf.defValue;
			field.var = pbf.var;
			field.notes = pbf.notes;
			field.caption = pbf.caption;
			// The icon array is taken as it is, not copied.
			field.icon = pbf.icon;
			if (pbf.type == Fields.BUTTON || pbf.type == Fields.BUTTON_OK) {
				field.buttonParams = DMUtils.toMap(String.class, String.class, pbf.option);
			} else if (pbf.type == Fields.DICT) {
				field.dict = DMUtils.toListStr(pbf.option);
			} else if (pbf.type == Fields.LINK || pbf.type == Fields.LINK_LIST || pbf.type == Fields.USER || pbf.type == Fields.USER_LIST) {
				field.cardField = CardField.of(pbf.option);
			}
			field.required = pbf.required;
			return field;
		}
		/**
		 * Example: notes "**Enter amount" gives true.
		 */
		public boolean readOnly() {
			return notes.startsWith("**");
		}
		public String parseNotes() {
			// Strips the two-character marker: "**Enter amount" becomes "Enter amount".
			return readOnly() ? notes.substring(2) : notes;
		}
		/**
		 * setNotes("Hint", true) stores "**Hint". The data is not escaped, so text that already
		 * begins with "**" reads back as read-only even when isReadonly is false.
		 */
		public void setNotes(String data, boolean isReadonly) {
			notes = (isReadonly ? "**" : "") + data;
		}
		/**
		 * Returns def when caption is empty; var(def) below follows the same rule for var.
		 */
		public String caption(String def) {
			return DMUtils.isEmpty(caption) ? def : caption;
		}
		public String var(String def) {
			return DMUtils.isEmpty(var) ? def : var;
		}
	}
	
	/**
	 * Decodes the whole ProtoBpmn just to read its name, and returns "" when decoding gives null.
	 */
	public static String parseName(byte[] data) {
		ProtoBpmn pb = DMUtils.toClass(ProtoBpmn.class, data);
		return pb == null ? "" : pb.name;
	}
	
	/**
	 * A process task as stored in the IBpmn store; bytes() and of() convert it to and from
	 * ProtoBpmnTask.
	 */
	public static class Task {
		public int id = 0;
		public long user = 0;
		public int model = 0;
		public String bpmnGuid = "";
		public String bpmnName = "";
		/**
		 * Process
		 */
		public String guid = "";
		/**
		 * Task
		 */
		public String name = "";
		public String startUser = "";
		public long startDate = 0;
		public long dueDate = 0;
		public String form = "";
		public int priority = 0;
		/**
		 * Variable values; bytes() writes an empty array when this is empty.
		 */
		public Map<String, String> vars = null;
		public long endDate = 0;
		/**
		 * Returns null when the data cannot be decoded, so callers must check for it.
		 */
		public static Task of(byte[] data) {
			ProtoBpmnTask pbt = DMUtils.toClass(ProtoBpmnTask.class, data);
			if (pbt == null) return null;
			final Task task = new Task();
			task.id = pbt.id;
			task.user = pbt.user;
			task.model = pbt.model;
			task.bpmnGuid = pbt.bpmnGuid;
			task.bpmnName = pbt.bpmnName;
			task.guid = pbt.guid;
			task.name = pbt.name;
			task.startUser = pbt.startUser;
			task.startDate = pbt.startDate;
			task.dueDate = pbt.dueDate;
			task.form = pbt.form;
			task.priority = pbt.priority;
			task.vars = DMUtils.toMap(String.class, String.class, pbt.vars);
			task.endDate = pbt.endDate;
			return task;
		}
		public byte[] bytes() {
			final ProtoBpmnTask pbt = new ProtoBpmnTask();
			pbt.id = id;
			pbt.user = user;
			pbt.model = model;
			pbt.bpmnGuid = bpmnGuid;
			pbt.bpmnName = bpmnName;
			pbt.guid = guid;
			pbt.name = name;
			pbt.startUser = startUser;
			pbt.startDate = startDate;
			pbt.dueDate = dueDate;
			pbt.form = form;
			pbt.priority = priority;
			pbt.vars = DMUtils.isEmpty(vars) ? new byte[0] : DMUtils.toBytes(vars);
			pbt.endDate = endDate;
			return DMUtils.toBytes(pbt);
		}
	}

	/**
	 * Side data for link and user field types, carried inside Field's option bytes.
	 */
	public static class CardField {
		public int linkAttr = 0;
		public List<CardLinkView> views = null;
		public String style = "";
		public int mode = 0;
		public CardField() {
		}
		/**
		 * Returns null when decoding fails, so Field.of can leave cardField null for a link or
		 * user field.
		 */
		public static CardField of(byte[] data) {
			ProtoBpmnCardField pbcf = DMUtils.toClass(ProtoBpmnCardField.class, data);
			if (pbcf == null) return null;
			CardField field = new CardField();
			field.linkAttr = pbcf.linkAttr;
			field.style = pbcf.style;
			field.mode = pbcf.mode;
			field.views = StreamDM.streamDM(pbcf.views).mapList(CardLinkView::of);
			return field;
		}
		public byte[] bytes() {
			final ProtoBpmnCardField pbcf = new ProtoBpmnCardField();
			pbcf.linkAttr = linkAttr;
			pbcf.style = style;
			pbcf.mode = mode;
			pbcf.views = StreamDM.streamDM(views).map(CardLinkView::proto).toArray(ProtoBpmnCardLinkView[]::new);
			return DMUtils.toBytes(pbcf);
		}
	}

	public static class CardLinkView {
		public int type = 0;
		public int view = 0;
		public CardLinkView() {
		}
		public static CardLinkView of(int type, int view) {
			CardLinkView clv = new CardLinkView();
			clv.type = type;
			clv.view = view;
			return clv;
		}
		public static CardLinkView of(ProtoBpmnCardLinkView pbcf) {
			CardLinkView view = new CardLinkView();
			view.type = pbcf.type;
			view.view = pbcf.view;
			return view;
		}
		public ProtoBpmnCardLinkView proto() {
			ProtoBpmnCardLinkView pbv = new ProtoBpmnCardLinkView();
			pbv.type = type;
			pbv.view = view;
			return pbv;
		}
	}

	public static Bpmn of(int id) {
		return of(id, "");
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Uses plain String order, which is case-sensitive. Two models with the same name compare as 0
	 * whatever their ids.
	 */
	@Override
	public int compareTo(Bpmn b) {
		return name.compareTo(b.name);
	}

	public ProtoBpmn proto() {
		ProtoBpmn pb = new ProtoBpmn();
		pb.id = id;
		pb.name = name;
		pb.notes = notes;
		pb.icon = icon == null ? new byte[0] : icon;
		pb.vars = StreamDM.streamDM(vars).map(Var::proto).toArray(ProtoBpmnVar[]::new);
		pb.forms = StreamDM.streamDM(forms).map(Form::proto).toArray(ProtoBpmnForm[]::new);
		pb.active = active;
		return pb;
	}

	/**
	 * Inverse of proto(); returns null when the bytes cannot be decoded.
	 */
	public static Bpmn of(byte[] data) {
		ProtoBpmn pb = DMUtils.toClass(ProtoBpmn.class, data);
		if (pb == null) return null;
		final Bpmn bpmn = of(pb.id, pb.name);
		bpmn.notes = pb.notes;
		bpmn.icon = pb.icon;
		bpmn.vars = StreamDM.streamDM(pb.vars).mapList(Var::of);
		bpmn.forms = StreamDM.streamDM(pb.forms).mapList(Form::of);
		bpmn.active = pb.active;
		return bpmn;
	}

	/**
	 * Reloads the stored model by id, flips active on that copy and writes it back, so this
	 * instance's own active field and any unsaved edits are ignored. Does nothing if no model is
	 * stored under id.
	 */
	public void setActive(boolean val, ConnectItem ci) {
		Bpmn bi = ci.ibpmn().item(id);
		if (bi != null) {
			bi.active = val;
			ci.ibpmn().set(id, bi.bytes());
		}
	}
	
	/**
	 * A substring test on the raw JSON text, not a parse. On a match it returns a model with the
	 * given id and the name read from data; otherwise it returns null.
	 */
	public static Bpmn startMessageEvent(String json, int id, byte[] data) {
		if (DMUtils.assertNull(json).contains("\"id\":\"StartMessageEvent\"")) {
			return of(id, Bpmn.parseName(data));
		}
		return null;
	}

	/**
	 * Live process data is tried first. If there is none, the archive from solrBpmn is used and
	 * archive=true is passed on to RunProcess.response. If neither source has the guid, three
	 * empty strings come back; if restore fails, the result is null.
	 */
	public List<String> response(String guid, ConnectItem con) {
		byte[] buf = con.ibpmn().processData(guid);
		boolean archive = buf == null;
		if (archive) buf = con.solrBpmn().process(guid);
		if (buf == null) return List.of("", "", "");
		RunProcess rp = RunProcess.restore(buf);
		return rp == null ? null : rp.response(archive);
	}
	
	/**
	 * Returns false when the task is missing. Null vars keep the task's stored variables, endDate
	 * is stamped in epoch milliseconds, and the task's timers are deleted before finishTask is
	 * called with both the given vars and the updated task.
	 */
	public static boolean finishTask(String guid, int task, Map<String, String> vars, IBpmn ib) {
		Task bti = ib.task(task, guid);
		if (bti == null) return false;
		if (vars != null) bti.vars = vars;
		bti.endDate = new Date().getTime();
		ib.delTimers(guid, task);
		return ib.finishTask(guid, task, vars, bti);
	}
	
	/**
	 * An inner class, so run() writes the new id straight into the enclosing Bpmn.
	 */
	public class Create extends LogEvent.ActBpmn {
		public Create(ConnectItem con) {
			super(con);
		}
		@Override
		protected long logId() {
			return Bpmn.this.id;
		}
		@Override
		protected int logEvent() {
			return 739;
		}
		@Override
		protected String logInfo() {
			return item(0, Bpmn.this.name);
		}
		@Override
		protected boolean run() {
			Bpmn.this.id = con.ibpmn().add(Bpmn.this.name);
			return Bpmn.this.id != -1;
		}
		/**
		 * Calls act() and then returns the enclosing id, which run() has set from IBpmn.add.
		 */
		public int result() {
			act();
			return Bpmn.this.id;
		}
	}
	/**
	 * The constructor replaces the enclosing name with the stored one, so the log and illegal
	 * messages use the stored name rather than the caller's.
	 */
	public class Del extends LogEvent.ActBpmn {
		public Del(ConnectItem con) {
			super(con);
			Bpmn.this.name = con.ibpmn().name(Bpmn.this.id);
		}
		@Override
		protected String illegalInfo() {
			return itemIllegal(741, Bpmn.this.name);
		}
		@Override
		protected long logId() {
			return Bpmn.this.id;
		}
		@Override
		protected int logEvent() {
			return 741;
		}
		@Override
		protected String logInfo() {
			return item(0, Bpmn.this.name);
		}
		@Override
		protected boolean run() {
			return con.ibpmn().del(Bpmn.this.id);
		}
	}
	/**
	 * old is read from the store in the constructor, before run() overwrites it, so logDetails
	 * compares against the state before the update.
	 */
	public class Update extends LogEvent.ActBpmn {
		final private Bpmn old;
		public Update(ConnectItem con) {
			super(con);
			old = con.ibpmn().item(Bpmn.this.id);
		}
		@Override
		protected long logId() {
			return Bpmn.this.id;
		}
		@Override
		protected int logEvent() {
			return 740;
		}
		@Override
		protected String logInfo() {
			return item(0, Bpmn.this.name);
		}
		/**
		 * Builds the change list. It covers name, notes and icon; variables removed or added by
		 * name; removed forms; and, for each form still present, notes and fields matched by
		 * caption. Example: old form "A" with fields x and y, new "A" with x (type changed) and z,
		 * gives item(7,y,A), item(8,x,A) and item(9,z,A).
		 */
		@Override
		protected String logDetails() {
			StringBuilder sb = new StringBuilder();
			if (!Bpmn.this.name.equals(old.name)) sb.append(item(0, old.name, Bpmn.this.name));
			if (!Bpmn.this.notes.equals(old.notes)) sb.append(item(1, old.notes, Bpmn.this.notes));
			// Null and empty icons are treated as equal by mapping both to an empty array.
			byte[] bOld = DMUtils.isEmpty(old.icon) ? new byte[0] : old.icon;
			byte[] bNew = DMUtils.isEmpty(Bpmn.this.icon) ? new byte[0] : Bpmn.this.icon;
			if (!Arrays.equals(bOld, bNew)) sb.append(item(2));
			StreamDM.streamDM(old.vars).withAll(vi -> StreamDM.streamDM(Bpmn.this.vars).noneMatch(vn -> vn.name.equals(vi.name)), vi -> sb.append(item(3, vi.name)));
			StreamDM.streamDM(Bpmn.this.vars).withAll(vn -> StreamDM.streamDM(old.vars).noneMatch(vi -> vn.name.equals(vi.name)), vn -> sb.append(item(4, vn.name)));
			StreamDM.streamDM(old.forms).withAll(vi -> StreamDM.streamDM(Bpmn.this.forms).noneMatch(vn -> vn.name.equals(vi.name)), vi -> sb.append(item(5, vi.name)));
			StreamDM.streamDM(Bpmn.this.forms).forEach(vn -> {
				Form viFind = StreamDM.streamDM(old.forms).filterFirst(vi -> vn.name.equals(vi.name));
				if (viFind != null) {
					if (!vn.notes.equals(viFind.notes)) sb.append(item(6, vn.name, viFind.notes, vn.notes));
					StreamDM.streamDM(viFind.fields).withAll(fo -> StreamDM.streamDM(vn.fields).noneMatch(fn -> fn.caption.equals(fo.caption)),
							fo -> sb.append(item(7, fo.caption, vn.name)));
					StreamDM.streamDM(vn.fields).forEach(fn -> {
						Field foFind = StreamDM.streamDM(viFind.fields).filterFirst(fo -> fn.caption.equals(fo.caption));
						if (foFind != null) {
							// Only notes, defValue, var and type are compared, so changes to icon,
							// dict or required are not logged. A renamed caption shows as one
							// field removed and one added.
							if (!fn.notes.equals(foFind.notes) || !fn.defValue.equals(foFind.defValue) || !fn.var.equals(foFind.var) || fn.type != foFind.type) sb.append(item(8, fn.caption, vn.name));
						} else sb.append(item(9, fn.caption, vn.name));
					});
				} else sb.append(item(10, vn.name));
			});
			return sb.toString();
		}
		@Override
		protected boolean run() {
			return con.ibpmn().set(Bpmn.this.id, Bpmn.this.bytes());
		}
	}
	/**
	 * Stores the raw data through setJson without decoding it; the constructor loads the stored
	 * name for the log.
	 */
	public class SetJson extends LogEvent.ActBpmn {
		final private byte[] data;
		public SetJson(ConnectItem con, byte[] data) {
			super(con);
			this.data = data;
			Bpmn.this.name = con.ibpmn().name(Bpmn.this.id);
		}
		@Override
		protected long logId() {
			return Bpmn.this.id;
		}
		@Override
		protected int logEvent() {
			return 740;
		}
		@Override
		protected String logInfo() {
			return item(1, Bpmn.this.name);
		}
		@Override
		protected boolean run() {
			return con.ibpmn().setJson(Bpmn.this.id, data);
		}
	}
	/**
	 * val chooses both the publish flag passed to the store and the log item (2 or 3).
	 */
	public class Publish extends LogEvent.ActBpmn {
		final private boolean val;
		public Publish(ConnectItem con, boolean val) {
			super(con);
			this.val = val;
			Bpmn.this.name = con.ibpmn().name(Bpmn.this.id);
		}
		@Override
		protected long logId() {
			return Bpmn.this.id;
		}
		@Override
		protected int logEvent() {
			return 740;
		}
		@Override
		protected String logInfo() {
			return item(val ? 2 : 3, Bpmn.this.name);
		}
		@Override
		protected boolean run() {
			return con.ibpmn().publish(Bpmn.this.id, val);
		}
	}
	/**
	 * Starts a process that the caller has already built: its bytes are stored under its guid,
	 * then BPMNRunner resumes it on a copy of the connection.
	 */
	public class Start extends LogEvent.ActBpmn {
		final private RunProcess process;
		public Start(ConnectItem con, RunProcess process) {
			super(con);
			this.process = process;
			// the runner names the process only when it resumes it, after this event's log
			Bpmn.this.name = con.ibpmn().name(Bpmn.this.id);
		}
		@Override
		protected boolean illegal() {
			// Admins skip the rights check. A denied non-admin gets a separate log entry, and
			// illegal() returns true so run() is not reached.
			if (!con.isAdmin() && con.ibpmn().denyProcessRight(con.user(), false, 0, Bpmn.this.id)) {
				LogEvent.of(610).withInfoIllegal(313, Bpmn.this.name).write(con);
				return true;
			}
			return false;
		}
		@Override
		protected long logId() {
			return Bpmn.this.id;
		}
		@Override
		protected int logEvent() {
			return 313;
		}
		@Override
		protected String logInfo() {
			return item(0, Bpmn.this.name, process.guid);
		}
		@Override
		protected boolean run() {
			con.ibpmn().start(con.user(), process.guid, process.toByteArray());
			BPMNRunner.resume(con.copy(), process.guid);
			return true;
		}
	}
	/**
	 * Starts a process from outside the UI with a start node and variable values; result() returns
	 * the new guid.
	 */
	public class StartAPI extends LogEvent.ActBpmn {
		final private long node;
		final private Map<String, String> vars;
		private String guid = "";
		public StartAPI(ConnectItem con, long node, Map<String, String> vars) {
			super(con);
			this.node = node;
			this.vars = vars;
			Bpmn.this.name = con.ibpmn().name(Bpmn.this.id);
		}
		@Override
		protected boolean illegal() {
			// Unlike Start, the admin flag is passed into denyProcessRight instead of skipping the
			// check.
			if (con.ibpmn().denyProcessRight(con.user(), con.isAdmin(), 0, Bpmn.this.id)) {
				LogEvent.of(610).withId(Bpmn.this.id).withInfoIllegal(313, Bpmn.this.name).write(con);
				return true;
			}
			return false;
		}
		@Override
		protected long logId() {
			return Bpmn.this.id;
		}
		@Override
		protected int logEvent() {
			return 313;
		}
		@Override
		protected String logInfo() {
			return item(0, Bpmn.this.name, guid);
		}
		@Override
		protected boolean run() {
			// Fails when the model JSON has a start form, since this path supplies no form input.
			if (BpmnModel.hasStartForm(con.ibpmn().json(Bpmn.this.id))) return false;
			Map<String, Object> mp = new HashMap<>();
			mp.put("SYS_STARTOBJECT", node);
			Bpmn bi = con.ibpmn().item(Bpmn.this.id);
			if (bi != null) {
				// The caller's value wins over startValue, and caller keys that the model does not
				// declare are dropped. Example: declared a (start "1") and b (start "2") with vars
				// {b:"9", c:"x"} give a="1" and b="9"; c is ignored.
				StreamDM.streamDM(bi.vars).forEach(bvi -> mp.put(bvi.name, vars.containsKey(bvi.name) ? vars.get(bvi.name) : bvi.startValue));
			}
			final RunProcess process = RunProcess.start(con.user(), Bpmn.this.id, mp);
			// infoMap is set to an empty map before the process is serialised.
			process.infoMap = new HashMap<>();
			byte[] buf = process.toByteArray();
			// If serialisation fails, nothing is stored and no runner is resumed.
			if (buf == null) return false;
			con.ibpmn().start(con.user(), process.guid, buf);
			BPMNRunner.resume(con.copy(), process.guid);
			// guid is set only after a successful start, so result() returns "" on failure.
			guid = process.guid;
			return true;
		}
		public String result() {
			act();
			return guid;
		}
	}
	/**
	 * The process is reloaded from stored data by the given guid. If nothing is stored, process is
	 * null and noChanges reports true.
	 */
	public class Stop extends LogEvent.ActBpmn {
		private final RunProcess process;
		public Stop(ConnectItem con, RunProcess process) {
			super(con);
			byte[] bproc = con.ibpmn().processData(process.guid);
			this.process = RunProcess.restore(bproc);
		}
		@Override
		protected boolean illegal() {
			if (!con.isAdmin() && con.user() != this.process.startUser) {
				LogEvent.of(610).withId(Bpmn.this.id).withInfoIllegal(314, this.process.processName, this.process.guid).write(con);
				return true;
			}
			return false;
		}
		@Override
		protected boolean noChanges() {
			return this.process == null;
		}
		@Override
		protected long logId() {
			return Bpmn.this.id;
		}
		@Override
		protected int logEvent() {
			return 314;
		}
		@Override
		protected String logInfo() {
			return item(0, this.process.processName, this.process.guid);
		}
		@Override
		protected boolean run() {
			// A process the runner is currently working on only gets a stop request. Otherwise it
			// is terminated here: the user termination is recorded, a waiting parent is resumed,
			// the process is terminated, removed from the live store and then archived to Solr.
			if (con.ibpmn().isResumed(this.process.guid)) {
				con.ibpmn().stopRequest(this.process.guid);
			}
			else {
				this.process.userTerminate(47, this.process.processName, con.login());
				if (DMUtils.isNotEmpty(this.process.parentGuid)) BPMNRunner.resumeSubProcess(con.copy(), this.process, null);
				BPMNRunner.bpmnTerminate(this.process, con);
				con.ibpmn().stop(this.process.guid);
				this.process.addToSolr(con);
			}
			return true;
		}
	}
	/**
	 * op 0 selects log items 4 or 6 and any other op selects 5 or 7; allow picks between the two
	 * pairs.
	 */
	public class SetRights extends LogEvent.ActBpmn {
		final private int op;
		final private long group;
		final private boolean allow;
		public SetRights(ConnectItem con, int op, long group, boolean allow) {
			super(con);
			this.op = op;
			this.group = group;
			this.allow = allow;
			Bpmn.this.name = con.ibpmn().name(Bpmn.this.id);
		}
		@Override
		protected long logId() {
			return Bpmn.this.id;
		}
		@Override
		protected int logEvent() {
			return 740;
		}
		@Override
		protected String logInfo() {
			// The group title is looked up when the log entry is built, not in the constructor.
			final String sgroup = con.iadmin().group(this.group).title();
			if (allow) return item(op == 0 ? 4 : 5, Bpmn.this.name, sgroup);
			else return item(op == 0 ? 6 : 7, Bpmn.this.name, sgroup);
		}
		@Override
		protected boolean run() {
			return con.ibpmn().setAllowGroup(op, Bpmn.this.id, this.group, this.allow);
		}
	}
}
