package datamaster.db.clients.ext;

import static org.assertj.core.api.Assertions.assertThat;

import datamaster.db.JobEnv;
import datamaster.db.clients.Client;
import datamaster.db.conf.ConfCommonDataExt;
import datamaster.db.conf.ConfParams;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.StartData;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileNode;
import datamaster.db.logs.LogEvent;
import datamaster.db.logs.LogFilter;
import datamaster.db.structs.SecQuery;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Workspace, properties, rights and history jobs through client.admin()/node(). */
class ExtAdminNodeTest {
    Client c;

    @BeforeEach
    void setUp() throws Exception {
        JobEnv.start();
        JobEnv.needSolr();
        c = JobEnv.admin();
    }

    long add(long parent, String label) {
        return c.node().addNode(Node.of(-1, 0, label).withRecalc(), parent);
    }

    static List<String> labels(Client cl, long parent) {
        cl.runC(q -> q.solrAttr().commit());
        return cl.node().childrenTop(parent, 200).stream().map(n -> n.label).toList();
    }

    @Test
    void startParams() {
        ConfCommonDataExt conf = new ConfCommonDataExt(c);
        conf.setTitle("Archive");
        conf.setTopMenu("<menu/>");
        conf.setContextMenu("{\"type\":1,\"style\":\"\",\"data\":\"<cm/>\"}");
        conf.setTopToolbar("<tb/>");
        c.admin().setNavigator("{\"tree\":2,\"nav\":3}");
        c.admin().setUserSideMenu(1);
        long n = add(0, "Last");
        c.node().card(n, -1, null);
        // the workspace of the administrator (no role): title, user, last opened node
        StartData st = c.admin().startParams();
        assertThat(st.title).isEqualTo("Archive");
        assertThat(st.userName).isEqualTo("Administrator");
        assertThat(st.tree).isTrue();
        assertThat(st.startNode).isEqualTo(n);
        // navigator modes, side menu state
        assertThat(List.of(st.treeMode, st.navMode)).containsExactly(2, 3);
        assertThat(st.isSideMenuOpened).isTrue();
        // menu, tree context menu and toolbar as MenuToolbar.initMenu splits them
        assertThat(ConfParams.parseMenu(st.menu)).containsExactly("<menu/>", "{\"type\":1,\"style\":\"\",\"data\":\"<cm/>\"}", "<tb/>");
    }

    @Test
    void propertiesAndRights() {
        long a = add(0, "A"), s = add(a, "S");
        Client guest = JobEnv.login(2, "guest", false);
        // new nodes take the groups' rights of their parent: Users may see, not edit
        assertThat(labels(guest, 0)).containsExactly("A");
        assertThat(guest.admin().hasNodeRight(524288L, s)).isTrue();
        assertThat(guest.admin().hasNodeRight(32768L, s)).isFalse();
        // without rights 1024/2048/2097152/4096 rename, delete, copy and drop are refused
        assertThat(guest.node().setLabel(Node.of(s, "X"))).isFalse();
        assertThat(guest.node().moveNode(s, 1)).isFalse();
        assertThat(guest.node().copyNode(s, 0)).isEqualTo(-1);
        assertThat(guest.admin().hasNodeRight(4096L, a)).isFalse();
        assertThat(guest.node().card(s, -1, null).right & 2048L).isZero();
        assertThat(c.node().label(s)).isEqualTo("S");
        assertThat(c.admin().nodeGroups(a)).filteredOn(g -> g.id == 2).extracting(g -> g.rights).containsExactly(802816L);
        // security tab: edit right on A only, then no rights on A and its subnodes
        c.admin().setNodeRights(802816L | 32768L, 2, a, false);
        assertThat(guest.admin().hasNodeRight(32768L, a)).isTrue();
        assertThat(guest.admin().hasNodeRight(32768L, s)).isFalse();
        c.admin().setNodeRights(0, 2, a, true);
        assertThat(labels(guest, 0)).isEmpty();
        assertThat(guest.admin().nodeRights(s)).isZero();
        assertThat(c.node().parentVisible(s, 2)).isFalse();
        assertThat(labels(c, 0)).containsExactly("A");
        // common tab: type change
        int doc = c.conf().setType(Type.of(-1, "Doc").withParams(2, null));
        assertThat(c.node().setType(a, doc)).isTrue();
        assertThat(c.node().type(a)).isEqualTo(doc);
        c.runC(q -> q.solrAttr().commit());
        assertThat(c.node().childrenTop(0, 200).get(0).type).isEqualTo(doc);
        // files tab: the node's own cells, a linked file moved up when the first cell goes
        assertThat(c.node().setFileNodeCells(a, List.of(Type.of(1, "One"), Type.of(1, "Two")))).isTrue();
        c.node().setFile(FileNode.of(a, 1001), "/docs/two.pdf", 0);
        c.storage().moveFileCells(a, 1001, 1000);
        assertThat(c.node().setFileNodeCells(a, List.of(Type.of(1, "Two")))).isTrue();
        assertThat(c.node().fileNodeCells(a)).extracting(t -> t.name).containsExactly("Two");
        assertThat(c.node().file(FileNode.of(a, 1000))).isEqualTo("/docs/two.pdf");
    }

    @Test
    void history() throws Exception {
        long a = add(0, "A");
        c.node().setLabel(Node.of(a, "B"));
        c.admin().writeLog(LogEvent.of(202).withId(a).withInfo(0, new String[]{c.node().path(a)}));
        JobEnv.get("/" + JobEnv.DB + "_log/update?commit=true");
        // HistoryDlg: the node's events, newest first
        SecQuery q = new SecQuery(List.of(LogFilter.of(3, String.valueOf(a)).withOp(0)));
        assertThat(c.admin().logCount(q)).isEqualTo(3);
        assertThat(c.admin().logPage(q.withSort(1, true).witOffset(0, 2))).extracting(e -> e.event).containsExactly(202, 303);
        // the configuration version shown by BuildInfoDlg
        c.admin().setOption(3, 5, "7");
        assertThat(c.admin().option(3, 5)).isEqualTo("7");
    }
}
