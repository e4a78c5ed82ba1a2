/*
 * Describes a node of a configuration folder tree, which is either a folder or an entry tied to a
 * type and an attribute. Each change to that tree is wrapped in an inner LogEvent.ActConf action.
 * Every action reads the enclosing Folder's fields, performs the change through con.iconf() in
 * run, and supplies the event code, id and text used for logging. Throughout, a type of -1 selects
 * the log variant that has no type name.
 */
package datamaster.db.dataobjects;

import datamaster.db.clients.ConnectItem;
import datamaster.db.logs.LogEvent;

import java.util.List;
import java.util.Set;

public class Folder {
	
	public String name = "";
	/**
	 * A value of -1 in type, attr, id or parent marks that value as unset. When type is -1, every
	 * log text also switches to its variant without a type name.
	 */
	public int type = -1;
	public int attr = -1;
	public int atp = 0;
	
	public int id = -1;
	public boolean hasChild = false;
	public boolean isFolder = false;
	public int order = 0;
	public int parent = -1;
	
	public static Folder of(int id) {return of(id, "");}
	public static Folder of(int id, String name) {
		Folder folder = new Folder();
		folder.id = id;
		folder.name = name;
		return folder;
	}
	public static Folder of(int id, String name, int parent) {
		Folder folder = of(id, name);
		folder.parent = parent;
		return folder;
	}
	/**
	 * Sets every field except order and parent, which keep their defaults.
	 */
	public static Folder of(int id, boolean isFolder, int idt, int ida, int atp, 
			String name, boolean hasChild) {
		Folder tafi = new Folder();
		tafi.id = id;
		tafi.isFolder = isFolder;
		tafi.type = idt;
		tafi.attr = ida;
		tafi.atp = atp;
		tafi.name = name;
		tafi.hasChild = hasChild;
		return tafi;
	}
	public static Folder of(int id, int type, int attr) {
		Folder folder = new Folder();
		folder.id = id;
		folder.type = type;
		folder.attr = attr;
		return folder;
	}
	
	public Folder withType(int type) {
		this.type = type;
		return this;
	}
	public Folder withName(String name) {
		this.name = name;
		return this;
	}
	
	/**
	 * Recursively adds to folderAttrs the attr of every non-folder entry under folder for the
	 * given type, descending into each subfolder by its id. Only the arguments are used, not this
	 * object's fields, and a null listing ends that branch.
	 */
	public void initFolderAttrs(int type, int folder, Set<Integer> folderAttrs, ConnectItem con) {
		List<Folder> types = con.iconf().folders(type, folder);
		if (types!=null) {
			types.forEach(tafi -> {
				if (!tafi.isFolder) {
					folderAttrs.add(tafi.attr);
				} else {
					initFolderAttrs(type, tafi.id, folderAttrs, con);
				}
			});
		}
	}
	
	/**
	 * Adds this folder when act runs it. res stays -1 on failure and otherwise holds the returned
	 * id, which both logId and result report.
	 */
	public class Create extends LogEvent.ActConf {
		private int res = -1;
		public Create(ConnectItem con) {super(con);}
		@Override protected int logEvent() {return 731;}
		@Override protected long logId() {return res;}
		@Override protected String logInfo() {
			return Folder.this.type==-1 ? item(0, Folder.this.name)
				: item(1, Folder.this.name, con.iconf().typeName(Folder.this.type));
		}
		@Override protected boolean run() {
			res = con.iconf().addFolder(Folder.this);
			return res != -1;
		}
		public int result() {
			act();
			return res;
		}
	}
	public class CreateTypeAttr extends LogEvent.ActConf {
		int res = -1;
		public CreateTypeAttr(ConnectItem con) {super(con);}
		@Override protected int logEvent() {return 731;}
		@Override protected long logId() {return res;}
		@Override protected String logInfo() {
			// Labels the folder by the id that run returned, not by this object.
			String label = con.iconf().folderLog(Folder.of(res));
			return Folder.this.type==-1 ? item(6, label)
				: item(7, label, con.iconf().typeName(Folder.this.type));
		}
		@Override protected boolean run() {
			res = con.iconf().addFolderTypeAttr(Folder.this);
			return res != -1;
		}
	}
	public class Del extends LogEvent.ActConf {
		private final String old;
		public Del(ConnectItem con) {
			super(con);
			// The label is read at construction, before run deletes the folder, so the log can
			// still name it. The action must therefore be built before the folder is deleted.
			this.old = con.iconf().folderLog(Folder.this);
		}
		@Override protected int logEvent() {return 733;}
		@Override protected long logId() {return Folder.this.id;}
		@Override protected String logInfo() {
			return Folder.this.type==-1 ? item(2, old)
				: item(3, old, con.iconf().typeName(Folder.this.type));
		}
		@Override protected boolean run() {return con.iconf().delFolder(Folder.this);}
	}
	public class SetAllowSearch extends LogEvent.ActConf {
		private final boolean allow;
		public SetAllowSearch(ConnectItem con, boolean allow) {
			super(con);
			this.allow = allow;
		}
		@Override protected int logEvent() {return 732;}
		@Override protected long logId() {return Folder.this.id;}
		@Override protected String logInfo() {
			return allow ? Folder.this.logFolder(4, 13, con)
				: Folder.this.logFolder(5, 14, con);
		}
		@Override protected boolean run() {return con.iconf().setFolderAllowSearch(Folder.this, allow);}
	}
	public class Move extends LogEvent.ActConf {
		private final int parent;
		public Move(ConnectItem con, int parent) {
			super(con);
			this.parent = parent;
		}
		@Override protected int logEvent() {return 732;}
		@Override protected long logId() {return Folder.this.id;}
		@Override protected String logInfo() {
			// When parent is -1, logs through logFolder with no new parent named. Otherwise both
			// the moved folder and the target parent are labelled.
			if (parent == -1) {
				return Folder.this.logFolder(1, 10, con);
			} else {
				String label = con.iconf().folderLog(Folder.this);
				String newParent = con.iconf().folderLog(Folder.of(parent));
				return Folder.this.type == -1 ? item(2, label, newParent)
					: item(11, label, con.iconf().typeName(Folder.this.type), newParent);
			}
		}
		@Override protected boolean run() {return con.iconf().moveFolder(Folder.this, parent);}
	}
	public class SetName extends LogEvent.ActConf {
		private final String old;
		public SetName(ConnectItem con) {
			super(con);
			// Captured before run renames the folder, so the log shows the old label next to the
			// new name held in this object.
			this.old = con.iconf().folderLog(Folder.this);
		}
		@Override protected int logEvent() {return 732;}
		@Override protected long logId() {return Folder.this.id;}
		@Override protected String logInfo() {
			return Folder.this.type == -1 ? item(3, old, Folder.this.name)
				: item(12, old, con.iconf().typeName(Folder.this.type), Folder.this.name);
		}
		@Override protected boolean run() {return con.iconf().setFolderName(Folder.this);}
	}
	public class MoveAttr extends LogEvent.ActConf {
		public MoveAttr(ConnectItem con) {super(con);}
		@Override protected int logEvent() {return Folder.this.type==-1 ? 706 : 727;}
		@Override protected long logId() {return Folder.this.attr;}
		/**
		 * When type is -1, attr is looked up with typeName instead of attrName. Otherwise an id of
		 * -1 selects the text that has no folder label.
		 */
		@Override protected String logInfo() {
			if (Folder.this.type == -1) {
				return item(32, con.iconf().typeName(Folder.this.attr), con.iconf().folderLog(Folder.this));
			} else {
				String aName = con.iconf().attrName(Folder.this.attr);
				String tName = con.iconf().typeName(Folder.this.type);
				return Folder.this.id == -1 ? item(15, aName, tName)
					: item(16, aName, tName, con.iconf().folderLog(Folder.of(Folder.this.id)));
			}
		}
		@Override protected boolean run() {return con.iconf().moveFolderAttr(Folder.this);}
	}
	
	/**
	 * Shared by SetAllowSearch and Move. num is used when type is -1, and num2 when a type name is
	 * added.
	 */
	private String logFolder(int num, int num2, ConnectItem con) {
		String label = con.iconf().folderLog(this);
		return type == -1 ? LogEvent.lgItem(num, label)
			: LogEvent.lgItem(num2, label, con.iconf().typeName(type));
	}
}
