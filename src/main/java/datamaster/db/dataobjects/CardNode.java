/*
 * Builds the state a card needs before it is shown: its type, whether an unload script exists, the
 * view actually used, the loaded form, a deleted flag, navigation node ids and access rights. init
 * copies these from a CardHelp and the connection's configuration. navNodes is called from init
 * after the form load, which receives this node, so it sees whatever toolbar that load left. The
 * resolved view is written both to the helper and to resView.
 */
package datamaster.db.dataobjects;

import datamaster.db.clients.CardHelp;
import datamaster.db.clients.ConnectItem;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CardNode {
    public byte[]				form = null;
    public List<CardAttr> attrs = null;
    public List<String> nvisible = null;
    public List<String> nenable	= null;
    public List<Long> nav = null;
    public long right = 0;
    public boolean deleted = false;
    public String toolbar = "";
    public int type = -1;
    public boolean hasUnloadScript = false;
    public int resView = -1;
    private long idn;

    /**
     * Matched with contains, so a toolbar string that includes this empty toolbar counts as having
     * no toolbar.
     */
    public static final String EMPTY_TB_CLASSIC = "&lt;?xml version=\"1.0\" encoding=\"UTF-8\"?&gt;&lt;System.Windows.Forms.ToolStrip version=\"1.0\"&gt;&lt;Items/&gt;&lt;/System.Windows.Forms.ToolStrip&gt;";

    /**
     * Must run before nav, resView or right are read. idn is kept in a field because navNodes uses
     * it.
     */
    public void init(CardHelp helper, long idn, ConnectItem con) {
        type = helper.type;
        this.idn = idn;
        hasUnloadScript = con.imine().hasTypeScript(type, 6) >= 0;
        helper.realView = helper.startView;
        if(helper.startView != -1) {
            int idt = con.iconf().viewType(helper.startView, this);
            // The start view belongs to another type, so its name is looked up in that type's view
            // list (entries are name then id) and the view with the same name on this card's type
            // is used. If no name matches, realView stays -1.
            if(idt != -1 && idt != type) {
                List<List<String>> viewsDt = con.iconf().views(idt);
                List<List<String>> viewsCurrent = con.iconf().views(type);
                String sName = (String) StreamDM.streamDM(viewsDt).filter(lst -> helper.startView == DMUtils.parseInt(lst.get(1))).mapFirst(lst -> lst.get(0), "");
                helper.realView = -1;
                if(viewsCurrent != null && !sName.isEmpty()) {
                    helper.realView = (Integer) StreamDM.streamDM(viewsCurrent).filter(lst -> sName.equals(lst.get(0))).mapFirst(lst -> DMUtils.parseInt(lst.get(1)), -1);
                }
                con.iconf().formLoad(helper.form(), this);
            }
        } else
            con.iconf().formLoad(helper.form(), this);

        deleted = 100 == helper.mode;
        nav = navNodes(helper, con);
        resView = helper.realView;
        // Only a logged-in, non-admin user on an existing node gets the helper's node rights;
        // otherwise right is Integer.MAX_VALUE.
        right = con.user() != -1 && !con.isAdmin() && idn != -1 ? helper.nodeRights() : Integer.MAX_VALUE;
    }

    /**
     * Always returns a fresh mutable list. A new node (idn -1) gets six -1 placeholders.
     */
    private List<Long> navNodes(CardHelp helper, ConnectItem con) {
        if(idn == -1)
            return new ArrayList<>(List.of(-1L, -1L, -1L, -1L, -1L, -1L));
        if(helper.navNodes != null) {
            return new ArrayList<>(helper.navNodes);
        }

        // Only checked when the card's own toolbar is empty. If the card toolbar contains the
        // empty marker, this stays true and the placeholders are returned.
        boolean noDefToolbar = true;
        if(DMUtils.isEmpty(toolbar)) {
            String defToolBar = con.iconf().toolbar(-1L);
            noDefToolbar = DMUtils.isEmpty(defToolBar) || DMUtils.assertNull(defToolBar).contains(EMPTY_TB_CLASSIC);
        }

        if ((DMUtils.isEmpty(toolbar) || DMUtils.assertNull(toolbar).contains(EMPTY_TB_CLASSIC)) && noDefToolbar) {
            return new ArrayList<>(List.of(-1L, -1L, -1L, -1L, -1L, -1L));
        }
        Set<String> groups = con.iadmin().userGroups();
        // Appends the first child and the parent after the navigation level ids, so their
        // positions are fixed at the end of the list.
        List<Long> lnodes = Node.navLevel(idn, con.solrAttr().children(helper.parent, groups));
        lnodes.add(con.solrAttr().childFirst(idn, groups));
        lnodes.add(helper.parent);
        return lnodes;
    }
}
