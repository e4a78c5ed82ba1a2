/*
 * Gathers everything the start window needs for the connected user and role in one pass. init()
 * creates the object and fills it through load(), which reads role, user settings, navigator JSON,
 * menu, toolbar and options, and records the user's entry time as a side effect.
 */
package datamaster.db.dataobjects;

import com.fasterxml.jackson.databind.JsonNode;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.clients.ConnectItem;
import datamaster.db.structs.DataTable;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.List;

/**
 * data to create start window
 */
public class StartData {
    public boolean tree = false;
    public long startNode = 0;
    public String menu = "";
    public String toolbar = "";
    public String title = "";
    public String userName = "";
    public int treeMode = 0;
    public int navMode = 0;
    public String viewport = "";
    public boolean noStatusBar = false;
    public boolean isSideMenuOpened = false;
    public String startSpecialQuery = "";

    /**
     * create and load start data
     */
    public static StartData init(ConnectItem con) {
        StartData st = new StartData();
        st.load(con);
        return st;
    }

    private void load(ConnectItem con) {
        long role = con.role();
        long user = con.user();
        long roleNode = -1L;
        tree = true;
        // With no role (-1) the tree stays on and there is no role start node; a role with
        // intParam 1 hides the tree.
        if (role != -1) {
            Role r = con.iadmin().role(role);
            tree = r.intParam != 1;
            roleNode = r.startNode;
        }
        // Start node order: the user's own, then the role's, then the user's last node, else 0;
        // e.g. user -1 and role 42 give 42.
        long node = con.iadmin().startNode(user);
        if ((node == -1L) && (roleNode != -1L))
            node = roleNode;
        if (node == -1L)
            node = con.iadmin().lastNode(user);
        startNode = node == -1L ? 0 : node;
        String json = con.iadmin().navigator();
        treeMode = 1;
        navMode = 0;
        if (tree && con.iadmin().notShowTree(user, role))
            tree = false;
        // treeMode and navMode keep 1 and 0 unless the navigator JSON parses.
        JsonNode jn = JsonWorker.jsonNode(json);
        if (jn != null) {
            treeMode = jn.get("tree").asInt(1);
            navMode = jn.get("nav").asInt(0);
        }
        menu = con.iconf().menu(role, false);
        toolbar = con.iconf().toolbar(role);
        isSideMenuOpened = con.iadmin().userSideMenuParam(user) == 1;
        String sVP = con.iadmin().option(4, 5);
        String title = con.iadmin().option(3, 4);
        // The viewport option is used only if its text contains ROLES and IDROLE. The row whose
        // first column equals the role id supplies the viewport, and a non-empty third column
        // other than "0" hides the status bar.
        if (DMUtils.isNotEmpty(sVP) && sVP.contains("ROLES") &&
                sVP.contains("IDROLE")) {
            String srole = DMUtils.assertNull(role);
            List<Object[]> ids = DataTable.ROLES().fromXml(sVP);
            Object[] orole = DMUtils.isNotEmpty(ids) ?
                    StreamDM.streamDM(ids)
                            .filterFirst(oar -> srole.equals(oar[0].toString())) : null;
            if (orole != null) {
                viewport = DMUtils.assertNull(orole[1]);
                String footer = DMUtils.assertNull(orole[2]);
                noStatusBar = DMUtils.isNotEmpty(footer) && !footer.equals("0");
            }
        }
        this.title = DMUtils.assertNull(title);
        userName = DMUtils.assertNull(con.iadmin().userTitle(user));
        // Entry time is written only for a real user, so every init() call for that user records
        // it.
        if (user != -1L)
            con.iadmin().setEnterTime(user);
    }
}
