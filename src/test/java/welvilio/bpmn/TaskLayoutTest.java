package welvilio.bpmn;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.Component;
import datamaster.db.JobEnv;
import datamaster.db.dataobjects.Bpmn;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.DateCtrl;
import datamaster.uiflow.ctrl.TimeCtrl;
import datamaster.uiflow.ui.JobUI;
import datamaster.utils.DMUtils;
import datamaster.bpmnprocessor.runmodel.RunProcess;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** The answer of a task form's dictionary field reaches the process as its text, which the runner can store. */
class TaskLayoutTest {

    static Stream<Component> all(Component c) {
        return Stream.concat(Stream.of(c), c.getChildren().flatMap(TaskLayoutTest::all));
    }

    /** BpmnRoute's task panel for a form of one field and the OK button; sent gets the variables that OK hands on. */
    static TaskLayout layout(Bpmn.Field field, List<Map<String, Object>> sent) throws Exception {
        JobEnv.start();
        JobUI.open(JobEnv.admin());
        Bpmn.Field ok = new Bpmn.Field();
        ok.type = Bpmn.Fields.BUTTON_OK;
        ok.caption = "OK";
        Bpmn.Form form = Bpmn.Form.of("checkForm");
        form.fields = List.of(field, ok);
        return new TaskLayout(form, null, (vars, io) -> sent.add(vars), null, null);
    }

    static void clickOk(TaskLayout layout) {
        all(layout.ctrl()).filter(c -> c instanceof BtnCtrl).map(c -> (BtnCtrl) c).findFirst().get().click();
    }

    @Test
    void dictionaryAnswer() throws Exception {
        Bpmn.Field answer = new Bpmn.Field();
        answer.type = Bpmn.Fields.DICT;
        answer.var = "answer";
        answer.caption = "Answer";
        answer.dict = List.of("yes", "no");
        List<Map<String, Object>> sent = new ArrayList<>();
        TaskLayout layout = layout(answer, sent);
        all(layout.ctrl()).filter(c -> c instanceof ComboCtrl).map(c -> (ComboCtrl) c).findFirst().get().withValue("yes");
        clickOk(layout);
        assertThat(sent.get(0)).containsEntry("answer", "yes");
        assertThat(DMUtils.toBytes(new HashMap<>(sent.get(0)))).isNotNull(); // RunProcess.toByteArray keeps the vars
    }

    /** A date entered in a start form reaches the process as a date that later tasks and conditions read. */
    @Test
    void dateAnswer() throws Exception {
        Bpmn.Field due = new Bpmn.Field();
        due.type = Bpmn.Fields.DATE;
        due.var = "due";
        due.caption = "Due";
        List<Map<String, Object>> sent = new ArrayList<>();
        TaskLayout layout = layout(due, sent);
        all(layout.ctrl()).filter(c -> c instanceof DateCtrl).map(c -> (DateCtrl) c).findFirst().get().withValue(LocalDate.of(2026, 12, 17));
        clickOk(layout);
        RunProcess process = RunProcess.start(1, 1, new HashMap<>(sent.get(0)));
        assertThat(process.processDateVar("$due$", -1)).isEqualTo(new Date(DMUtils.time(LocalDate.of(2026, 12, 17))));
    }

    /** A date-time field hands on the chosen day at the chosen time. */
    @Test
    void dateTimeAnswer() throws Exception {
        Bpmn.Field due = new Bpmn.Field();
        due.type = Bpmn.Fields.DATE_TIME;
        due.var = "due";
        due.caption = "Due";
        List<Map<String, Object>> sent = new ArrayList<>();
        TaskLayout layout = layout(due, sent);
        all(layout.ctrl()).filter(c -> c instanceof DateCtrl).map(c -> (DateCtrl) c).findFirst().get().withValue(LocalDate.of(2026, 12, 17));
        all(layout.ctrl()).filter(c -> c instanceof TimeCtrl).map(c -> (TimeCtrl) c).findFirst().get().withValue(LocalTime.of(14, 30));
        clickOk(layout);
        assertThat(sent.get(0)).containsEntry("due", LocalDateTime.of(2026, 12, 17, 14, 30));
    }
}
