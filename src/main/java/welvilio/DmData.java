/*
 * Holds per-UI state for the application, stored as component data on the current UI so the static
 * data() can reach it from any code running for that UI. The constructor wires the Starter, a
 * ClientViewFlow built from URL parameters, a heartbeat listener and two browser scripts, then
 * reads the client session. Start-up runs through processClientSession, which resumes a session,
 * shows the configuration table or calls start(conf). startUI then picks the route, and setCard
 * finally creates the top CardWorker and drops clientLoader. The class also handles token logon,
 * rights checks with logging for the admin and BPMN routes, role mirroring into sessionStorage,
 * and localized text objects.
 */
package welvilio;

import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.HeartbeatListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServlet;
import com.vaadin.flow.server.VaadinServletRequest;
import com.vaadin.flow.server.VaadinSession;

import datamaster.db.ClientsManager;
import datamaster.db.DBData;
import datamaster.db.Starter;
import datamaster.db.clients.Client;
import datamaster.db.clients.ClientWrapper;
import datamaster.db.dataobjects.StartData;
import datamaster.db.logs.LogEvent;
import datamaster.db.structs.DMConfig;
import datamaster.uiflow.FDL;
import datamaster.uiflow.dlg.LoginDlg;
import datamaster.uiflow.ui.BundleDM;
import datamaster.uiflow.ui.RES;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.card.CardWorker;

import java.io.Serializable;
import java.net.URL;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@SuppressWarnings("serial")
public class DmData extends UIData {

	/**
	 * init must run before data() is used; until then data() returns null, which is what loaded()
	 * tests.
	 */
	public static void init(URL url , Consumer<Long> loader) {
		ComponentUtil.setData(UI.getCurrent(), UIData.class, new DmData(url, loader));
	}

	public static DmData data() {
		return (DmData) ComponentUtil.getData(UI.getCurrent(), UIData.class);
	}
	
	private  ClientViewFlow clientLoader;
	private  CardWorker topCardWorker;
	/**
	 * Resolved once when the class loads, from the servlet current at that moment, and shared by
	 * all instances.
	 */
	private static final String vRealPath;
	static {
		vRealPath = VaadinServlet.getCurrent().getServletContext().getRealPath("");
	}
	private DmData(URL url , Consumer<Long> loader)  {
		// Called first so URL_PATH is cached while the current request is still available.
		urlPath();
		starter = Starter.of(this::exitLight).withApp(1000, host(VaadinSession.getCurrent().getBrowser()));
		clientLoader = new ClientViewFlow(new DMConfig(RES.urlParameters(url)), loader);

		// Every client heartbeat calls alive().
		UI.getCurrent().getInternals().addHeartbeatListener((HeartbeatListener & Serializable) e -> alive());

		readClientSession(false);
		executeJs("setTimeout(function(){ var divs = document.getElementsByTagName('vaadin-devmode-gizmo'); if(divs.length > 0) divs[0].parentNode.removeChild(divs[0]); }, 1000);");
		// Browser back and forward navigation is forwarded to the server method popState of the
		// "mainView" element.
		executeJs("window.onpopstate = function(e){ document.getElementById('mainView').$server.popState(document.location)};");

	}
	
	public static boolean loaded() {
		return data() != null;
	}
	
	/**
	 * Ignored until setCard has created topCardWorker.
	 */
	public void popState(String state) {
		if (topCardWorker != null)
			topCardWorker.popState(state);
	}

	public void exit()  {
		exit(this::setSessionQuit);
	}
	
	/**
	 * Clears browser session storage, flags the session as quit, then reloads the page. The quit
	 * flag makes setConfig drop the default login, password and role on the next start.
	 */
	public void exitLight() {
		executeJs("window.sessionStorage.clear();");
		setSessionQuit();
		executeJs("window.location.reload();");
	}
	
	private void setSessionQuit() {
		// The attribute is written inside UI.access, so it is applied under the session lock.
		UI.getCurrent().access((Command & Serializable) ()-> VaadinSession.getCurrent().setAttribute("quit", "1"));
	}

	@Override
	public String icon(String code) {
	    String name;
	    // For example, "logo" resolves to "img/logo.png", while "a.GIF" passes the lowercased
	    // check and stays "img/a.GIF".
	    if (DMUtils.lower (code).endsWith ("gif") || DMUtils.lower (code).endsWith ("png"))
	        name = code;
	    else
	        name = code + ".png";
	    return VaadinService.getCurrent().resolveResource("img/" + name);
	}

	public Client dataClient() {
		dataConfigClient();
		// Without a usable session, only an IIS logon can re-authorize. Otherwise exitLight
		// reloads the page and the current dataClient is still returned.
		if(dataClient == null || dataClient.noSession()) {
			if(DMUtils.isNotEmpty(iisLogon)) {
				ClientWrapper cl =  starter.withIISLogon(iisLogon).authorize();
				if(!cl.active)
					exitLight();
				else {
					dataClient = starter.getClient(cl.guid);
					setJSSessionGuid(cl.guid);
				}
			} else {
				exitLight();
			}
		} 
		return dataClient;
	}
	
	public String urlPath() {
	    if(DMUtils.isEmpty(URL_PATH)) {
	    	VaadinServletRequest request = (VaadinServletRequest) VaadinService.getCurrentRequest();
	    	String referer = request.getHeader("referer");
	    	if(DMUtils.isEmpty(referer))
	    		referer = request.getRequestURL().toString();
	        if (referer.contains("?"))
	            referer = referer.substring(0, referer.indexOf('?'));
	        int idx = referer.lastIndexOf("/");
	        URL_PATH = referer.substring(0, idx);
	    }
	    return URL_PATH;
	}

	@Override
	public String realPath() {
		return vRealPath;
	}

	private void setConfig() {
		VaadinSession session = UI.getCurrent().getSession();
		setConfigData();
		// A quit flag of "1" clears the defaults and resets the flag to "0", so only the first
		// start after a quit is affected.
		if(DMUtils.is1(session.getAttribute("quit"))) {
			defLogin = "";
			defPwd = "";
			role = "";
			session.setAttribute("quit", "0");
		} 
		setClientSession();
	}

	public void goNode(long node) {
		if(topCardWorker != null)
			topCardWorker.goNode(node);
	}

	public void runIdScript(String logInfo, int id) {
		if(topCardWorker != null)
			topCardWorker.runIdScript(logInfo, id);
	}

	public String setCard(VerticalLayout parent , long node) {
		StartData startData = FDL.admin().startParams();
		if(clientLoader != null) 
			startData.startSpecialQuery = clientLoader.startSpecialQuery();
		clientLoader = null;
		// For example, title "Sales" gives "Sales - " plus the user name; an empty title gives the
		// user name alone.
		String prefix = DMUtils.isEmpty(startData.title) ? "" : startData.title + " - ";
		BundleDM.initDM(cookieLocale); 
		BundleDM.initUI(cookieLocale); 
		topCardWorker = CardWorker.of(parent, node, startData);
		if(DMUtils.isNotEmpty(startData.viewport))
			executeJs("document.head.innerHTML = document.head.innerHTML + '" + startData.viewport + "'");

		return prefix +  startData.userName;
	}
	
	
	protected  void startUI() { 
		cookieLocale = dataClient().locale(cookieLocale);
		BundleDM.initDM(cookieLocale); 
		BundleDM.initUI(cookieLocale); 
		String route = clientLoader.startRoute;
		// Nothing more happens if a file was opened or the route is "selector". The "admin" and
		// "bpmn" routes navigate directly; any other route goes to role selection.
		if(!clientLoader.checkStartFileOpen() && !"selector".equals(route))
			if("admin".equals(route) || "bpmn".equals(route)) 
				UI.getCurrent().navigate(route); 
			else 
				clientLoader.showRole(role);
	}
	
	protected  void processClientSession() { 
		String urlConf = clientLoader.urlConf();
		// Test mode handles start-up itself, calling back into start.
		if(ClientsManager.MAIN.checkTestMode(urlConf, this::start))
			return;
		
		// A resumed session skips the configuration table and startUI, so it reads the texts of
		// its locale here; it then either opens the start file or starts the loader and reconnects.
		if(resumeSession()) {
			setConfigData();
			BundleDM.initDM(cookieLocale);
			if(clientLoader.checkStartFileOpen())
				return;
			clientLoader.start();
			reconnectConfig();
			return;
		}
		
		// checkUrl either shows the configuration table or starts the given configuration.
		ClientsManager.MAIN.checkUrl(urlConf, () ->clientLoader.showConfsTable(), this::start);
	}


	
	void start(String startConf) {
		start(startConf, null);
	}
	
	void start(String startConf, String sParam) {
		// sParam becomes the route that startUI reads later.
		if(DMUtils.isNotEmpty(sParam))
			clientLoader.startRoute = sParam;
		starter.setDb(startConf);
		DBData dbData = starter.dbData(); 
		// Only in test mode are default credentials taken from DBData; a role from DBData
		// overrides the current one in any mode.
		if(ClientsManager.MAIN.testMode()) {
			defLogin = dbData.getDefLogin();
			defPwd = dbData.getDefPwd();
		}
		if(DMUtils.isNotEmpty(dbData.getRole()))
			role = dbData.getRole();
		setConfig();
		// Stores the chosen configuration in sessionStorage under 'start'.
		UI.getCurrent().getPage().executeJs("window.sessionStorage.setItem('start', $0);", startConf);
		if(noDefLogin())
			clientLoader.showLogon();
		reconnectConfig();
	}

	public List<DBData.OaethConfig> getOaeths() {
		return starter.dbData().getOaeths();
	}

	/**
	 * Returns true when the logon has been handled here. With only token logon allowed and no code
	 * yet, it redirects to the first configuration's link. Otherwise a "code" parameter whose "oaeth" name
	 * matches a configuration is authorized by token; on success startUI runs. Error code 12 shows
	 * the no-groups message, and other failures return false.
	 */
	protected boolean checkOAeth() {
		if(DMUtils.isEmpty(starter.getDb()))
			return false;
		DBData dc = starter.dbData();
		List<DBData.OaethConfig> oaeths = dc.getOaeths();
		if(DMUtils.isEmpty(oaeths))
			return false;
		if(dc.onlyOAETH() && DMUtils.isEmpty(clientLoader.oaethCode())) {
			UI.getCurrent().getPage().setLocation(oaeths.get(0).getLink());
			return true;
		}
		String code = clientLoader.oaethCode();
		String oaethName = clientLoader.oaethName();
		if(DMUtils.isNotEmpty(code) && StreamDM.streamDM(oaeths).anyMatch(oae->oaethName.equals(oae.getCode()))) {
			ClientWrapper cl = starter.withToken(oaethName, code).authorize();
			if(cl.active) { 
				setJSSessionGuid(cl.guid);
				startUI();
				return true;
			} else if(dc.onlyOAETH()) {
				FDL.error(LoginDlg.errorMess(cl.errCode));
				return true;
			} else if(cl.errCode == 12) {
				FDL.error(Locale.OF().logonNoGroups);
				return true;
			}
		} 
		return false;
	}

	public boolean enterBpmn() {
		Locale LC = Locale.OF();
		String err = "";
		// Missing right 4096 logs event 108; a successful entry logs 107.
		if(!FDL.admin().hasRight(4096L)) {
			err = LC.noRightsBpmn;
			toLog(108);
		}
		return afterRoute(err, 107);
	}
	
	public boolean enterAdmin() {
		Locale LC = Locale.OF();
		String err = "";
		// Missing right 1 logs event 105; a successful entry logs 104.
		if(!FDL.admin().hasRight(1L)) {
			err = LC.noRightsAdmin;
			toLog(105);
		}
		return afterRoute(err, 104);
	}
	
	// On error shows it and returns to the main route, otherwise logs the entry event
	private boolean afterRoute(String err, int event) {
		if(DMUtils.isNotEmpty(err)) {
			FDL.error(err);
			UI.getCurrent().navigate("");
			return true;
		}
		toLog(event);
		return false;
	}
	
	private void toLog(int event) {
		FDL.admin().writeLog(LogEvent.of(event));
	}
	
	public void setClientRole() {
		// A role id of -1 stores an empty role; the value is URL-encoded into sessionStorage
		// 'config0'.
		long rid = FDL.client().role();
		role = rid == -1 ? "" : FDL.admin().roleName(rid);
		executeJs("window.sessionStorage.setItem('config0', '" + DMUtils.urlEncode(role) + "');");
	}
	
	public void setNoSetClientRole() {
		executeJs("window.sessionStorage.setItem('config0', '" + DMUtils.urlEncode("*NS") + "');");
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T LC(String key, Class<?> cl) {
		return (T) data().lcObject(key, cl, ()-> BundleDM.defClassInstance(cl));
	}
	
	private Object lcObject(String key, Class<?> cl, Supplier<Object> def) {
		return BundleDM.keyClassDM(cookieLocale, key, cl, def);
	}

	public static boolean  isAdmins(String val) {
		return "administrators".equalsIgnoreCase(val);
	}

	/**
	 * Default texts, replaced by bundle values under "dm.main".
	 */
	static class Locale {
		public String	
		logonNoGroups = "Пользователь не принадлежит ни к одной группе. Работа невозможна",
		noRightsBpmn = "Нет прав доступа в BPMN процессор",
		noLicenseBpmn = "Лицензия на право использования BPMN процессора не установлена",
		noRightsAdmin =	"Нет прав доступа в Администратор",
		noLicenseAdmin = "Лицензия на администрирование не установлена",
		sendLinkEmail = "Отправить ссылку по e-mail",
		menu = "Меню",
		run = "Запустить",
		refresh = "Обновить",
		saveTextFile = "Сохранить в текстовый файл",
		saveAllLog = "Сохранить весь журнал",
		info = "Информация",
		log = "Журнал",
		stop = "Остановить",
		map = "Карта",
		varValues = "Значения переменных",
		select = "Выбрать";


		public static Locale OF() {
			return LC("dm.main", Locale.class);
		}
	}

}
