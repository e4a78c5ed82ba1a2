/*
 * Identifies a form layout by type, optionally narrowed to a role or a view, and groups the
 * configuration actions on it as inner LogEvent.ActConf subclasses. Each action stores its
 * arguments, performs the change through con.iconf() in run, and builds log text. The variant of
 * that text depends on whether a role, a view or only the type is set. The hBaseField methods
 * derive storage field names from the same distinction, and clearDeletedCtrls removes stored
 * controls that are no longer listed for the form.
 */
package datamaster.db.dataobjects;

import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.IConf;
import datamaster.db.logs.LogEvent;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Form {
	
	public int type;
	/**
	 * A role of -1L and a view of -1 mean absent, and of(type) builds a plain type form. Role is
	 * checked before view everywhere, so a form with both is treated as a role form.
	 */
	public long role;
	public int view;
	
	public static Form of(int type) {return of(type, -1L, -1);}
	public static Form of(int type, long role, int view) {
		Form form = new Form();
		form.type = type;
		form.role = role;
		form.view = view;
		return form;
	}
	
	/**
	 * Returns type only when no view is set, and -1 for a view form.
	 */
	public int typeByView() {return view == -1 ? type : -1;}
	public boolean isView() {return view != -1;}
	public boolean isRole() {return role != -1L;}
	
	/**
	 * Role 5 gives "r5ctrls", view 2 with no role gives "v2ctrls", and otherwise the result is
	 * "ctrls". The Vis and En variants use the same prefixes.
	 */
	public String hBaseFieldCtrls() {
		return isRole() ? "r" + role + "ctrls" : (isView() ? "v" + view + "ctrls" : "ctrls");
	}
	
	public String hBaseFieldVis() {
		return isRole() ? "r" + role + "ctrlsCondsVis" : (isView() ? "v" + view + "ctrlsCondsVis" : "ctrlsCondsVis");
	}
	public String hBaseFieldEn() {
		return isRole() ? "r" + role + "ctrlsCondsEn" : (isView() ? "v" + view + "ctrlsCondsEn" : "ctrlsCondsEn");
	}
	
	/**
	 * Form bytes are copied unchanged, while the toolbar is passed through IOWorker.zip. Each part
	 * is written only when non-null, so this method leaves that part of the target untouched
	 * otherwise.
	 */
	public void copyTypeViewForms(Form to, ConnectItem con) {
		byte[] bytes = con.iconf().form(this);
		if (bytes!=null)
			con.iconf().setForm(to, bytes);
		byte[] tb = IOWorker.zip(con.iconf().toolbar(this));
		if (tb!=null)
			con.iconf().setToolbar(to, tb);
	}
	
	private String viewName(ConnectItem con) {return con.iconf().viewName(view, type);}
	private String typeName(ConnectItem con) {return con.iconf().typeName(type);}
	private String roleName(ConnectItem con) {return con.iadmin().role(role).name;}
	
	public class CopyType extends LogEvent.ActConf {
		private final String typeName;
		private int res;
		public CopyType(ConnectItem con, String typeName) {
			super(con);
			this.typeName = typeName;
		}
		@Override protected int logEvent() {return 704;}
		@Override protected long logId() {return res;}
		@Override protected String logInfo() {
			return item(1, typeName, Form.this.typeName(con));
		}
		/**
		 * Stores the id that copyType returns, where -1 means failure, so logId and result both
		 * report the copy.
		 */
		@Override protected boolean run() {
			res = con.iconf().copyType(Form.this, typeName);
			return res != -1;
		}
		public int result() {
			act();
			return res;
		}
	}
	
	public class CopyView extends LogEvent.ActConf {
		private final Form from;
		public CopyView(ConnectItem con, Form from) {
			super(con);
			this.from = from;
		}
		@Override protected int logEvent() {return 706;}
		@Override protected long logId() {return Form.this.type;}
		@Override protected String logInfo() {return item(31, from.typeName(con));}
		/**
		 * Logs the source and target role and view as strings through DMUtils.assertNull.
		 */
		@Override protected String logDetails() {
			return item(8, DMUtils.assertNull(from.role), DMUtils.assertNull(from.view),
						DMUtils.assertNull(Form.this.role), DMUtils.assertNull(Form.this.view));
		}
		@Override protected boolean run() {
			con.iconf().copyForm(from, Form.this);
			return true;
		}
	}
	
	public class SetXml extends LogEvent.ActConf {
		private final String xml;
		public SetXml(ConnectItem con, String xml) {
			super(con);
			this.xml = xml;
		}
		/**
		 * View forms use event 706, like the other form edits here, while type and role forms use
		 * 735.
		 */
		@Override protected int logEvent() {return isView()
			? 706 : 735;}
		@Override protected long logId() {return Form.this.type;}
		@Override protected String logInfo() {
			return isView() ? item(8, viewName(con), typeName(con))
				: (isRole() ? item(1, typeName(con), roleName(con))
					: item(0, typeName(con)));
		}
		@Override protected boolean run() {
			return con.iconf().setForm(Form.this, IOWorker.zip(xml));
		}
	}
	
	public class SetToolbar extends LogEvent.ActConf {
		private final String toolbar;
		public SetToolbar(ConnectItem con, String toolbar) {
			super(con);
			this.toolbar = toolbar;
		}
		@Override protected int logEvent() {return 706;}
		@Override protected long logId() {return Form.this.type;}
		@Override protected String logInfo() {
			return isView() ? item(9, viewName(con), typeName(con))
				: (isRole() ? item(11, typeName(con), roleName(con))
					: item(10, typeName(con)));
		}
		@Override protected boolean run() {
			return con.iconf().setToolbar(Form.this, IOWorker.zip(toolbar));
		}
	}
	
	public class AddCtrl extends LogEvent.ActConf {
		private final String ctrl;
		private final int attr;
		private final int param;
		private String info = "";
		public AddCtrl(ConnectItem con, String ctrl, int attr, int param) {
			super(con);
			this.ctrl = ctrl;
			this.attr = attr;
			this.param = param;
		}
		@Override protected int logEvent() {return 706;}
		@Override protected long logId() {return Form.this.type;}
		/**
		 * Also stores the text in info so that log can reuse it.
		 */
		@Override protected String logInfo() {
			String aName = con.iconf().attrName(attr);
			String tName = con.iconf().typeName(Form.this.type);
			if (isRole()) {
				info = item(13, ctrl, aName, roleName(con), tName);
			} else if (isView()) {
				// Each views entry is read as a name at index 0 and a view id string at index 1.
				// The first entry whose id equals this view supplies the name, and "" is used when
				// none matches.
				List<List<String>> lst = con.iconf().views(Form.this.type);
				String sView = DMUtils.assertNull(Form.this.view);
				String vName = lst == null ? "" : StreamDM.streamDM(lst)
					.filter(subList -> sView.equals(subList.get(1))).mapFirst(subList -> subList.get(0), "");
				info = item(14, ctrl, aName, vName, tName);
			} else {
				info = item(12, ctrl, aName, tName);
			}
			return info;
		}
		/**
		 * After the normal entry, writes a second event keyed by the attribute and carrying the
		 * same text. info holds that text only if logInfo has already run; otherwise it is empty.
		 */
		@Override protected void log() {
			super.log();
			LogEvent.of(727).withId(attr).withInfo(info).write(con);
		}
		/**
		 * Passes -1 as the parent attribute, the argument that SetCtrlSubcard fills with its own
		 * parentAttr.
		 */
		@Override protected boolean run() {return con.iconf().setCtrl(ctrl, attr, -1, param, Form.this);}
	}
	
	public class SetCtrlSubcard extends LogEvent.ActConf {
		private final String ctrl;
		private final int attr;
		private final int parentAttr;
		private final int param;
		public SetCtrlSubcard(ConnectItem con, String ctrl, int attr, int parentAttr, int param) {
			super(con);
			this.ctrl = ctrl;
			this.attr = attr;
			this.parentAttr = parentAttr;
			this.param = param;
		}
		@Override protected int logEvent() {return 706;}
		@Override protected long logId() {return Form.this.type;}
		@Override protected String logInfo() {
			if (isRole()) return item(23, ctrl, typeName(con), roleName(con));
			if (isView()) return item(24, ctrl, typeName(con), viewName(con));
			return item(22, ctrl, typeName(con));
		}
		@Override protected boolean run() {return con.iconf().setCtrl(ctrl, attr, parentAttr, param, Form.this);}
	}
	
	public class DelCtrl extends LogEvent.ActConf {
		private final String ctrl;
		private final boolean withConds;
		public DelCtrl(ConnectItem con, String ctrl, boolean withConds) {
			super(con);
			this.ctrl = ctrl;
			this.withConds = withConds;
		}
		@Override protected int logEvent() {return 706;}
		@Override protected long logId() {return Form.this.type;}
		@Override protected String logInfo() {
			if (isRole()) return item(16, ctrl, roleName(con), typeName(con));
			if (isView()) return item(17, ctrl, viewName(con), typeName(con));
			return item(15, ctrl, typeName(con));
		}
		@Override protected boolean run() {return con.iconf().delCtrl(ctrl, Form.this, withConds);}
	}
	
	public class SetCtrlConds extends LogEvent.ActConf {
		private final int right;
		private final String ctrl;
		private final List<Cond> conds;
		private final boolean hasOldConds;

		public SetCtrlConds(ConnectItem con, int right, String ctrl, List<Cond> conds) {
			super(con);
			this.right = right;
			this.ctrl = ctrl;
			this.conds = conds;
			// Read before run replaces the conditions, so log can tell whether old ones existed.
			this.hasOldConds = DMUtils.isNotEmpty(con.iconf().ctrlConds(ctrl, right, Form.this));
		}

		@Override protected int logEvent() {return 706;}
		@Override protected long logId() {return Form.this.type;}
		@Override protected String logInfo() {
			// A right of 0 and any other value select different texts in each of the role, view
			// and plain cases.
			if (isRole()) return item(right==0?27:28, ctrl, typeName(con), roleName(con));
			if (isView()) return item(right==0?29:30, ctrl, typeName(con), viewName(con));
			return item(right==0?25:26, ctrl, typeName(con));
		}
		@Override protected String logDetails() {
			// A null list logs a text without conditions; otherwise the list's toString is
			// included.
			return conds==null ? item(6)
				: item(7, conds.toString());
		}
		/* only logged when conditions are set or old ones are removed */
		@Override protected void log() {
			if (conds != null || hasOldConds) {
				super.log();
			}
		}
		@Override protected boolean run() {return con.iconf().setCtrlConds(right, ctrl, conds, Form.this);}
	}
	
	/**
	 * First deletes, together with its conditions, every stored control of this form whose id is
	 * not in allIds. Then it deletes the remaining condition entries whose ids are not in allIds,
	 * and returns false if any deletion reported false. For example, with stored controls a, b and
	 * c and allIds [a, c], only b is deleted.
	 */
	public boolean clearDeletedCtrls(List<String> allIds, IConf iConf) {
		boolean resF = true;
		List<String> ctrls = iConf.ctrls(this);
		// Copies the listings into sets, so removing allIds never changes the lists that iConf
		// returned. A null listing skips its step.
		Set<String> cList = ctrls == null ? null : new HashSet<>(ctrls);
		List<String> hlpCtrls = iConf.ctrlsWithConds(this);
		Set<String> cHelpList = hlpCtrls == null ? null : new HashSet<>(hlpCtrls);
		if (cList != null) {
			allIds.forEach(cList::remove);
			for (String skey : cList)
				if (!iConf.delCtrl(skey, this, true))
					resF = false;
		}
		if (cHelpList != null) {
			allIds.forEach(cHelpList::remove);
			for (String skey : cHelpList)
				if (!iConf.delCtrlConds(skey, this))
					resF = false;
		}
		return resF;
	}
	
}
