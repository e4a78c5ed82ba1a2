/*
 * Reads start-up parameters from the page URL and decides what the user sees first. The options
 * are opening a file directly, picking a role, choosing a database configuration, or showing the
 * login dialog. DmData builds one instance per UI and calls into it during start-up. It writes
 * startRoute before startUI reads it. showRole ends either in a RolesDlg or directly in start,
 * which stores the role and then passes startNode to the loader callback.
 */
package welvilio;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.function.ValueProvider;

import datamaster.db.ClientsManager;
import datamaster.db.dataobjects.Role;
import datamaster.db.files.FileNode;
import datamaster.db.structs.DMConfig;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.dlg.LoginDlg;
import datamaster.utils.DMUtils;

import welvilio.common.FileWorker;

import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

public class ClientViewFlow {
	/**
	 * Receives startNode; it is called only from start, after the client role has been written.
	 */
	final Consumer<Long> loader;
	private final  long startNode;
	private final  DMConfig argsConfig;
	String startRoute = "";

	ClientViewFlow(DMConfig argsConfig, Consumer<Long> loader) {
		this.loader = loader;
		this.argsConfig = argsConfig;
		// The value is -1 when the URL has no "node" parameter; it is used both for a direct file
		// open and for the loader.
		startNode =  argsConfig.intVal("node", -1);
	}

	/**
	 * A "forder" parameter means the URL points straight at a file. For example, forder=3 opens
	 * FileNode.of(startNode, 3, sversion), and the method returns true so callers skip normal
	 * start-up.
	 */
	boolean checkStartFileOpen() {
		int pos = argsConfig.intVal("forder", -1);
		if(pos != -1) {
			String version = argsConfig.str("sversion");
			FileWorker.openFile(null, FileNode.of(startNode, pos, version), false);
		}
		return pos != -1;
	}
	
	void showRole(String role) {
		// Writes the "*NS" marker to sessionStorage first; start later overwrites it with the real
		// role.
		DmData.data().setNoSetClientRole();
		List<Role> roles = FDL.admin().initRoles(role);
		Locale LC = Locale.OF();
		// The dialog is skipped when there are no roles or the stored role equals the localized
		// without-role text.
		if(DMUtils.isEmpty(roles) || DMUtils.assertNull(role).equals(LC.withoutRole))
			start();
		else
			new RolesDlg(roles ,LC).open();
	}
	
	@SuppressWarnings("serial")
	private class RolesDlg extends Dlg  {
		
		private RolesDlg(List<Role> roles, Locale LC) {
			super(LC.selectRole, 320, 180, true);
			content.span(LC.role).withMargin(8, 16);
			ComboCtrl cb = content.combo(true).withMargin(8, 8, 8, null).withWidthFull(-16)
					.withItemsL(roles, r->r.id , r->r.name).withValueFirst().withHeight(28);
			Styles.setBorder(cb, true);
			// Order matters: the chosen role id is stored through FDL.client().setRole before
			// start, because start reads it back via setClientRole.
			BtnCtrl btn = content.ok(()->{
				close();
				FDL.client().setRole(cb.valueKeyL()); 
				ClientViewFlow.this.start(); 
				})
			.withText(LC.toLogin).withMargin(8, 16, 8, null).withWidthFull(-16);
			Styles.setBorderRadius(btn, "4px");
			// Enter activates the login button.
			btn.addClickShortcut(Key.ENTER);
		}
		
	}

	
	void start() {
		// The role must be written before the loader builds the view.
		DmData.data().setClientRole();
		loader.accept(startNode);
	}
	
	void showConfsTable() {
		new ConfsDlg().open();
	}
	
	@SuppressWarnings("serial")
	private static class  ConfsDlg  extends Dlg  {
		private ConfsDlg() {
			super("DATAMASTER", 0, 0, true);
			setSizeFull();
			GridFlow<String[]> tbl = content.grid();
			// Each row is a String array of database, notes, logo, admin flag and BPMN flag; a
			// flag is true only for exactly "1".
			tbl.withMargin(null, 16)
				.colCtrl((ValueProvider<String[], Component> & Serializable)  
					row -> rowLayout(row[0], row[1], row[2], 
							"1".equals(row[3]), "1".equals(row[4])));
			tbl.addAll(ClientsManager.MAIN.startPageRows());
		}
		
		/**
		 * Only "postgresql" or "hbase" logos (any case) get an icon. Clicking the name starts with
		 * no route, while the admin and BPMN icons pass a route that DmData.start stores in
		 * startRoute.
		 */
		private Component rowLayout(String db, String notes, String logo , boolean admin, boolean bpmn) {
			LayoutVG layout = LayoutVG.hor(55);
			if("postgresql".equalsIgnoreCase(logo))
				layout.image(Icons.postgre());
			else if("hbase".equalsIgnoreCase(logo))
				layout.image(Icons.hbase());
			LayoutVG ver = layout.layoutV().withWidth(400).withHeightFull().withMargin(16);
			ver.anchor(db, ()->{
				close();
				DmData.data().start(db);
			}).withFontL().withWidthFull().withEllipsis();
			if(DMUtils.isNotEmpty(notes))
				ver.span(notes).withMargin(null, 4).withWidthFull().withEllipsis();
			if(admin)
				layout.image(IconsDM.admin()).withMargin(16 , 16).withCmd(()->{
					close();
					DmData.data().start(db, "admin");
				});
			if(bpmn) 
				layout.image(IconsDM.bpmnProc()).withMargin(16 , 16).withCmd(()->{
					close();
					DmData.data().start(db, "bpmn");
				});
			return layout.ctrl();
		}
	}
	
	void showLogon() {
		LoginDlg.show(null);
	}
	
	String startSpecialQuery() {
		return argsConfig.str("q");
	}

	String urlConf() {
		return argsConfig.str("conf");
	}

	String oaethCode() {
		return argsConfig.str("code");
	}

	String oaethName() {
		return argsConfig.str("oaeth");
	}
	
	/**
	 * These are default texts, replaced by bundle values under "dlg.roleLog" for the current
	 * cookie locale.
	 */
	private static class Locale {
		public String	
		withoutRole = "Без роли",
		selectRole = "Выберите роль для работы",
		role = "Роль",
		toLogin = "ВХОД";

		private static Locale OF() {
			return DmData.LC("dlg.roleLog", Locale.class);
		}
		
		
	}
}
