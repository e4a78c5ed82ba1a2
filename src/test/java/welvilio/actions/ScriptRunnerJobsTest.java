/*
 * Checks that a type script whose single action message starts with "?" opens a confirmation
 * dialog, and that the user's answer reaches the callback passed to runTypeScript. The test builds
 * a job environment with a type, a script and a node, then opens the UI and runs the script. It
 * reads the dialog from a private UIData field, walks its component tree to click one button, and
 * expects exactly one recorded answer. Vaadin thread-local state is cleared after each test.
 */
package welvilio.actions;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.internal.CurrentInstance;

import datamaster.db.JobEnv;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.Type;
import datamaster.db.logs.LogEvent;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ui.JobUI;
import datamaster.uiflow.ui.UIData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A delete script answering "?..." asks the user, and the answer reaches the delete. */
class ScriptRunnerJobsTest {

    @AfterEach
    void close() {
        // JobUI.open puts the UI into Vaadin's thread-local instances, so clearing them keeps the
        // next test on this thread from seeing this UI.
        CurrentInstance.clearAll();
    }

    static Stream<Component> all(Component c) {
        // Depth-first walk that yields the component itself and then every descendant, so a button
        // nested at any depth of the dialog is found.
        return Stream.concat(Stream.of(c), c.getChildren().flatMap(ScriptRunnerJobsTest::all));
    }

    @Test
    void deleteScriptQuestion() throws Exception {
        JobEnv.start();
        JobEnv.needSolr();
        Client c = JobEnv.admin();
        int doc = c.conf().setType(Type.of(-1, "Doc"));
        int id = c.mine().setScript(Script.ofType(-1, doc, 4), LogEvent.of(712));
        Script.Action ret = Script.Action.create(9, 1, "");
        ret.mess = "?Sure";
        ret.parent = -1;
        Script data = Script.ofId(id).init(null);
        data.actions = List.of(ret);
        c.mine().setScriptData(id, data, LogEvent.of(713));
        long d = c.node().addNode(Node.of(-1, doc, "D1"), 0);
        JobUI.open(c);
        List<Boolean> answers = new ArrayList<>();
        // The run returns true while the question is still open; the answer reaches answers::add
        // only when a dialog button is clicked below.
        assertThat(new ScriptRunner(null).runTypeScript(d, doc, 4, Map.of(), answers::add)).isTrue();
        // the question is open; the user answers No, which lets the delete go on
        var field = UIData.class.getDeclaredField("confirmDialog");
        field.setAccessible(true);
        ConfirmDialog dlg = (ConfirmDialog) field.get(UIData.data());
        all(dlg).filter(BtnCtrl.class::isInstance).map(BtnCtrl.class::cast).filter(b -> "Нет".equals(b.getText()))
                .findFirst().orElseThrow().click();
        // Clicking the button labelled "Нет" must record exactly one answer, true.
        assertThat(answers).containsExactly(true);
    }
}
