package datamaster.db.clients.ext;

import static org.assertj.core.api.Assertions.assertThat;

import datamaster.db.JobEnv;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CardAttr;
import datamaster.db.dataobjects.CardNode;
import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.Form;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.Type;
import datamaster.db.logs.LogEvent;
import datamaster.db.script.ScriptRun;
import datamaster.db.structs.Catalog;
import datamaster.db.structs.DataTable;
import datamaster.utils.DMUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Cards and type scripts through the calls Card and CardWorker make; the type is set up by the configurator's calls. */
class ExtNodeCardTest {
    Client c;
    int doc, title, num, note;

    @BeforeEach
    void setUp() throws Exception {
        JobEnv.start();
        JobEnv.needSolr();
        c = JobEnv.admin();
        doc = c.conf().setType(Type.of(-1, "Doc").withParams(0, null));
        title = c.conf().addAttr(Attr.str(-1, "Title").ofType(doc));
        num = c.conf().addAttr(Attr.integer(-1, "Num").ofType(doc));
        note = c.conf().addAttr(Attr.str(-1, "Note").ofType(doc));
        c.conf().setAttrParam2(Attr.ofType(note, doc), 127 | 1024); // a user attribute
        c.conf().setType(Type.of(0, "Folder").withParams(-2, List.of(0, doc)));
        Form form = Form.of(doc);
        c.conf().addCtrl("eTitle", title, 0, form);
        c.conf().addCtrl("eNum", num, 0, form);
        c.conf().addCtrl("eNote", note, 0, form);
        // eNote is shown while Num > 3
        c.conf().setCtrlConds("eNote", List.of(Cond.of("<" + num + ">", "3", 2, true)), null, form);
    }

    static Object val(CardNode card, int attr) {
        return card.attrs.stream().filter(a -> a.id == attr).findFirst().map(CardAttr::data).orElse(null);
    }

    @Test
    void createEditAndViewCard() {
        // the create dialog offers the types the parent's type allows
        assertThat(c.conf().allowAddTypes(0)).extracting(t -> t.id).contains(doc);
        long d = c.node().addNode(Node.of(-1, doc, "D1").withRecalc(), 0);
        // save: regular attributes through setCard, user attributes as USER_ATTR xml
        assertThat(c.node().setCard(d, new HashMap<>(Map.of(title, "Hello", num, 5)))).isEqualTo(0);
        c.node().setUserCard(d, DataTable.USER_ATTR().toXml(List.<Object[]>of(new Object[]{note, DMUtils.toBase64(DMUtils.toBytes("mine"))})));
        // open the card
        CardNode card = c.node().card(d, -1, null);
        assertThat(card.type).isEqualTo(doc);
        assertThat(card.deleted).isFalse();
        assertThat(card.nvisible).isNull();
        assertThat(val(card, title)).isEqualTo("Hello");
        assertThat(val(card, num)).isEqualTo(5);
        assertThat(val(card, note)).isEqualTo("mine");
        // the condition on the pending values while editing, and on the stored ones when opening
        assertThat(c.node().calcCtrlConds("eNote", d, new HashMap<>(Map.of(num, 2)), 0)).isFalse();
        // without right 32768: one value at a time
        assertThat(c.node().setCardValue(num, d, 2)).isTrue();
        card = c.node().card(d, -1, null);
        assertThat(val(card, num)).isEqualTo(2);
        assertThat(card.nvisible).containsExactly("eNote");
        // an empty card of the type
        assertThat(c.node().card(-doc, -1, null).type).isEqualTo(doc);
    }

    @Test
    void newCardByCatalogRules() {
        // label from Title, parent folder found or made from Num
        c.admin().setCatalogMode(doc, 1, "<" + title + ">");
        c.admin().setCatalogRules(doc, List.of(Type.catalogRule(0, "N<" + num + ">", false)));
        // the menu Создать offers the type
        assertThat(c.node().allowAddTypes(0)).extracting(t -> t.id).containsExactly(doc);
        Node nd = Catalog.of(-1, doc).withCard(Map.of(title, "Report", num, 7)).calc(c);
        assertThat(nd.label).isEqualTo("Report");
        assertThat(c.node().label(nd.id)).isEqualTo("N7");
        long d = c.node().addNode(Node.of(-1, doc, nd.label), nd.id);
        assertThat(c.node().path(d)).endsWith("N7\\Report");
        c.runC(q -> q.solrAttr().commit()); // folders are looked up in the tree (Solr)
        assertThat(Catalog.of(-1, doc).withCard(Map.of(title, "Other", num, 7)).calc(c).id).isEqualTo(nd.id);
        // an empty label is refused
        assertThat(Catalog.of(-1, doc).withCard(Map.of(num, 7)).calc(c).id).isEqualTo(-1);
        // saving a card with a label rule renames the node
        assertThat(c.node().setCard(d, new HashMap<>(Map.of(title, "Renamed")))).isEqualTo(1);
        assertThat(c.node().label(d)).isEqualTo("Renamed");
    }

    @Test
    void navigateByPathAndNeighbours() {
        long f = c.node().addNode(Node.of(-1, 0, "F"), 0);
        long a = c.node().addNode(Node.of(-1, doc, "A"), f), b = c.node().addNode(Node.of(-1, doc, "B"), f);
        // the footer path field (the tree is read from Solr, the seed rows come in by a reindex)
        assertThat(c.admin().indexSearch()).isTrue();
        assertThat(c.node().idByPath(c.node().path(b))).isEqualTo(b);
        // first/prev/next/last/down/up as CatalogTree.navNodes gives them
        List<Long> nav = new ArrayList<>(Node.navLevel(a, List.of(a, b)));
        nav.add(-1L);
        nav.add(f);
        assertThat(c.node().card(a, -1, nav).nav).containsExactly(-1L, -1L, b, b, -1L, f);
    }

    /** A type script of one return action, bound to an event as the script editor stores it. */
    void typeScript(int event, String mess) {
        int id = c.mine().setScript(Script.ofType(-1, doc, event), LogEvent.of(712));
        Script.Action ret = Script.Action.create(9, 1, "");
        ret.mess = mess;
        ret.parent = -1;
        Script data = Script.ofId(id).init(null);
        data.actions = List.of(ret);
        assertThat(c.mine().setScriptData(id, data, LogEvent.of(713))).isTrue();
    }

    @Test
    void typeEventScripts() {
        long d = c.node().addNode(Node.of(-1, doc, "D1"), 0);
        // no script for the event: the caller goes on by itself
        assertThat(c.mine().runScript(ScriptRun.ofMode(d, doc, 4).withCard(Map.of()))).isNull();
        // a delete script answering "?..." makes CardWorker ask the user
        typeScript(4, "?Sure");
        Script.Result r = c.mine().runScript(ScriptRun.ofMode(d, doc, 4).withCard(Map.of()));
        assertThat(r.resMode).isEqualTo(20);
        assertThat(r.message).isEqualTo("?Sure");
        // events above 7 are stored one lower: copy (9) runs the script of 8, found by the node's type
        typeScript(8, "copied");
        assertThat(c.mine().runScript(ScriptRun.ofMode(d, -1, 9)).message).isEqualTo("copied");
    }
}
