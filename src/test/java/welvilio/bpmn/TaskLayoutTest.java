package welvilio.bpmn;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.Component;
import datamaster.db.JobEnv;
import datamaster.db.dataobjects.Bpmn;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ui.JobUI;
import datamaster.utils.DMUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** H3: the answer of a task form's dictionary field reaches the process as its text, which the runner can store. */
class TaskLayoutTest {

    static Stream<Component> all(Component c) {
        return Stream.concat(Stream.of(c), c.getChildren().flatMap(TaskLayoutTest::all));
    }

    @Test
    void dictionaryAnswer() throws Exception {
        JobEnv.start();
        JobUI.open(JobEnv.admin());
        Bpmn.Field answer = new Bpmn.Field(), ok = new Bpmn.Field();
        answer.type = Bpmn.Fields.DICT;
        answer.var = "answer";
        answer.caption = "Answer";
        answer.dict = List.of("yes", "no");
        ok.type = Bpmn.Fields.BUTTON_OK;
        ok.caption = "OK";
        Bpmn.Form form = Bpmn.Form.of("checkForm");
        form.fields = List.of(answer, ok);
        List<Map<String, Object>> sent = new ArrayList<>();
        TaskLayout layout = new TaskLayout(form, null, (vars, io) -> sent.add(vars), null, null); // BpmnRoute's task panel
        all(layout.ctrl()).filter(c -> c instanceof ComboCtrl).map(c -> (ComboCtrl) c).findFirst().get().withValue("yes");
        all(layout.ctrl()).filter(c -> c instanceof BtnCtrl).map(c -> (BtnCtrl) c).findFirst().get().click();
        assertThat(sent.get(0)).containsEntry("answer", "yes");
        assertThat(DMUtils.toBytes(new HashMap<>(sent.get(0)))).isNotNull(); // RunProcess.toByteArray keeps the vars
    }
}
