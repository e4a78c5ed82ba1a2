/*
 * Creates an "Order" type with Amount, Total and Status attributes once, stores event and button
 * scripts for it, runs them on fresh nodes and checks both the returned Script.Result and the card
 * values the scripts wrote. Actions form a tree: a parent id of -1 puts an action at top level,
 * another action's id nests it there, and order ranks siblings. In a condition, mode 1 keeps the
 * value as given, while mode 2 evaluates it with <attr> placeholders filled from the card. A
 * script record is created first to get an id, and its actions are then stored under that id.
 */
package datamaster.db.script;

import static org.junit.jupiter.api.Assertions.*;

import datamaster.db.JobEnv;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.Type;
import datamaster.db.logs.LogEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Type event scripts as ScriptRunner runs them (FDL.mine().runScript / resumeScript), with the engine's actions. */
class ScriptRunTest {
    /**
     * Ids set once in start() and shared by every test; the scripts and nodes refer to them.
     */
    static Client c;
    static int order, amount, total, status;

    @BeforeAll
    static void start() throws Exception {
        // The environment is started before an admin client is taken from it.
        JobEnv.start();
        c = JobEnv.admin();
        order = c.conf().setType(Type.of(-1, "Order"));
        amount = c.conf().addAttr(Attr.integer(-1, "Amount").ofType(order));
        total = c.conf().addAttr(Attr.integer(-1, "Total").ofType(order));
        status = c.conf().addAttr(Attr.str(-1, "Status").ofType(order));
    }

    /** A script bound to an event of the type, as the configurator stores it. */
    static void typeScript(int event, Script.Action... actions) {
        // Passing -1 as the script id creates a new record bound to the Order type and the given
        // event. The id it returns is the one setScriptData stores the actions under.
        int id = c.mine().setScript(Script.ofType(-1, order, event), LogEvent.of(712));
        Script data = Script.ofId(id).init(null);
        data.actions = new ArrayList<>(List.of(actions));
        assertTrue(c.mine().setScriptData(id, data, LogEvent.of(713)));
    }

    /**
     * Object is fixed at 0 here. A caller needing another target overrides it afterwards, as the
     * button test does with 1.
     */
    static Script.Action act(int type, int id, int parent, int order, String mess, Script.Cond... conds) {
        Script.Action a = Script.Action.create(type, id, "");
        a.object = 0; a.parent = parent; a.order = order; a.mess = mess;
        a.conds = new ArrayList<>(List.of(conds));
        return a;
    }

    /**
     * Mode 1 keeps the value as given, as with "big". Mode 2 evaluates it with placeholders, so
     * "<Amount>*2" on Amount 150 gives 300.
     */
    static Script.Cond cond(int attr, int op, int mode, String value) {
        Script.Cond cd = new Script.Cond();
        cd.attr = attr; cd.op = op; cd.mode = mode; cd.value = value;
        return cd;
    }

    /**
     * Only Amount is written to the card, so Total and Status start unset. The cancelled-question
     * case relies on this when it expects Status to read as "".
     */
    static long node(int amountVal) {
        long n = c.node().addNode(Node.of(-1, order, "o" + amountVal), 0);
        c.node().setCard(n, new HashMap<>(Map.of(amount, amountVal)));
        return n;
    }

    @Test
    void afterSaveScriptBranchesAndSetsCard() {
        // IF <amount> > 100 THEN status = big ELSE status = small; total = <amount>*2; RETURN "Total <total>"
        typeScript(3, act(5, 1, -1, 0, "", cond(amount, 4, 1, "100")),
                act(6, 2, 1, 0, ""), act(2, 3, 2, 0, "", cond(status, 0, 1, "big")),
                act(7, 4, 1, 1, ""), act(2, 5, 4, 0, "", cond(status, 0, 1, "small")),
                act(2, 6, -1, 1, "", cond(total, 0, 2, "<" + amount + ">*2")),
                act(9, 7, -1, 2, "Total <" + total + ">"));
        // 150 takes the THEN branch (Status "big", Total 300, message "Total 300"). 40 takes the
        // ELSE branch (Status "small", Total 80).
        for (int val : new int[]{150, 40}) {
            long n = node(val);
            // Event 3 matches the event the script was stored under. resMode 20 is what the
            // closing return action yields.
            Script.Result res = c.mine().runScript(ScriptRun.ofMode(n, -1, 3));
            assertEquals(20, res.resMode);
            assertEquals("Total " + val * 2, res.message);
            assertEquals(val * 2, c.node().attrVal(total, n));
            assertEquals(val > 100 ? "big" : "small", c.node().attrVal(status, n));
        }
        // no script for the event: nothing runs
        assertNull(c.mine().runScript(ScriptRun.ofMode(node(1), -1, 5)));
    }

    @Test
    void buttonScriptAddsChild() {
        // the script of a button attribute: ADD object 2 (an Order under the card's node), RETURN its id
        int button = c.conf().addAttr(Attr.str(-1, "Copy").ofType(order));
        // The button attribute's own script is fetched or made. Its data is then rebuilt from that
        // id, so only the objects and actions set below are stored.
        Script scr = c.mine().attrScriptOrCreate(button);
        Script data = Script.ofId(scr.id).init(null);
        // Object 1 is an Order whose parentObject 0 is the card's node. The later parent check
        // confirms the new node lands under n.
        Script.Object child = Script.Object.of(order, -1, 1, "");
        child.parentObject = 0;
        data.objects.add(child);
        // The condition on attribute -1 sets the new node's label, giving "child of 70". The
        // Amount condition gives 70+1 = 71.
        Script.Action add = act(0, 1, -1, 0, "", cond(-1, 0, 2, "child of <" + amount + ">"), cond(amount, 0, 2, "<" + amount + ">+1"));
        add.object = 1;
        data.actions = List.of(add, act(9, 2, -1, 1, "[O2]"));
        assertTrue(c.mine().setScriptData(scr.id, data, LogEvent.of(713)));
        // ScriptRunner.runtAttrIdScript (command 2/<attr>)
        long n = node(70);
        // The script is found through the button attribute id, since the script id is -1. The
        // returned message is then parsed as the added node's id.
        Script.Result res = c.mine().runScript(ScriptRun.of(n, -1, button, -1).withCard(new HashMap<>()).withInfoLog("Copy"));
        long added = Long.parseLong(res.message);
        assertEquals(n, c.node().parent(added));
        assertEquals("child of 70", c.node().label(added));
        assertEquals(71, c.node().attrVal(amount, added));
        // a menu item "1/<id>" runs the same script by its id
        res = c.mine().runScript(ScriptRun.of(added, scr.id, -1, -1).withCard(new HashMap<>()));
        assertEquals(added, c.node().parent(Long.parseLong(res.message)));
    }

    @Test
    void questionPausesAndReplyResumes() {
        // before save: IF the user confirms "Save <amount>?" THEN status = confirmed ELSE RETURN "cancelled"
        typeScript(2, act(5, 1, -1, 0, "", cond(-5, 0, 1, "Save <" + amount + ">?")),
                act(6, 2, 1, 0, ""), act(2, 3, 2, 0, "", cond(status, 0, 1, "confirmed")),
                act(7, 4, 1, 1, ""), act(9, 5, 4, 0, "cancelled"));
        for (boolean reply : new boolean[]{true, false}) {
            long n = node(70);
            // The card passed in carries Amount 70, and that fills the question text "Save 70?".
            Script.Result res = c.mine().runScript(ScriptRun.ofMode(n, -1, 2).withCard(new HashMap<>(Map.of(amount, 70))));
            // resMode 1 means the script stopped at the question. res.script holds the state that
            // resumeScript continues from.
            assertEquals(1, res.resMode);
            assertEquals("Save 70?", res.message);
            res = c.mine().resumeScript(res.script.withResumeReply(reply));
            // A yes runs THEN and ends with resMode 0 and an empty message. A no reaches the
            // return, giving 20 and "cancelled", and leaves Status unset.
            assertEquals(reply ? 0 : 20, res.resMode);
            assertEquals(reply ? "" : "cancelled", res.message);
            assertEquals(reply ? "confirmed" : "", c.node().attrVal(status, n));
        }
    }
}
