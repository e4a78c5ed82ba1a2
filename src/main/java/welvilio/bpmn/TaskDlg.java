/*
 * Starts a process: without a start form it starts at once, and otherwise it opens a dialog
 * holding that form. The form's submit callback, startProcess, merges the entered values with the
 * process's default variables, starts the run and closes the dialog only on success.
 */
package welvilio.bpmn;

import datamaster.bpmnprocessor.model.bpmn.BpmnModel;
import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.db.dataobjects.Bpmn;
import datamaster.uiflow.FDL;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import java.util.Map;

/**
 * --TaskDlg запускает процесс через модальный диалог с формой запуска
 */
public class TaskDlg extends Dlg {
	private final int guid;
	private final Locale LC = Locale.OF();


	/**
	 * --show(guid, name): запуск процесса на выполнение с учетом формы запуска, если она задана
	 *
	 * @param guid идентификатор процесса
	 * @param name название процесса
	 */
	public static void show(int guid, String name) {
		BpmnModel model = BpmnModel.recover(FDL.bpmn().json(guid));
		// A model that cannot be recovered is treated like one without a start form and is started
		// directly.
		String startKey = (model == null) ? "" : model.startEvent().formKey;
		if (DMUtils.isEmpty(startKey)) {
			FDL.bpmn().startSilent(guid, 0);
			FDL.info(Locale.OF().processStarted);
		} else
			new TaskDlg(guid, name, startKey).open();
	}

	/**
	 * --TaskDlg(guid, name, startKey): конструктор: отображает форму запуска процесса на экране и позволяет
	 * ввести требуемые для запуска параметры
	 *
	 * @param guid     идентификатор процесса
	 * @param name     название процесса
	 * @param startKey ключ формы запуска процесса
	 */
	private TaskDlg(int guid, String name, String startKey) {
		super("", 600, 400, true);
		setTitle(LC.runProcess + name);
		this.guid = guid;
		Bpmn bpmn = FDL.bpmn().item(guid);
		// The form is matched by name against the start event's form key; when none matches, a
		// notice is shown and the dialog stays empty.
		Bpmn.Form form = StreamDM.streamDM(bpmn.forms).filterFirst(frm -> startKey.equals(frm.name));
		if (form != null)
			restore(form);
		else
			FDL.info(String.format(LC.noStartForm, startKey));
	}

	/**
	 * --restore(): размещает в диалоге форму запуска процесса
	 *
	 * @param form форма запуска процесса
	 */
	private void restore(Bpmn.Form form) {
		setWidth("600px");
		// Drops the fixed height given in the constructor so that the dialog follows the form.
		setHeight(null);
		content.add(new TaskLayout(
				form, this::startProcess, null, null, null
		));
	}

	/**
	 * --startProcess(): стартует процесс "вручную" с подготовкой его контекста
	 *
	 * @param outVars   выходные переменные для запуска процесса
	 * @param outParams выходные параметры
	 */
	private void startProcess(Map<String, Object> outVars, Map<String, String> outParams) {
		// Variables entered on the form take priority, and each process variable missing from them
		// gets its start value. For example, a form giving a, for a process with vars a and b,
		// adds only b. If the process record is not found, only the form values are used.
		Bpmn bi = FDL.bpmn().item(guid);
		if (bi != null)
			// заполнить начальными значениями переменные, не заданные через форму запуска
			StreamDM.streamDM(bi.vars).withAll(
					bvi -> !outVars.containsKey(bvi.name),
					bvi -> outVars.put(bvi.name, bvi.startValue)
			);
		// стартовать процесс
		RunProcess process = RunProcess.start(FDL.user(), guid, outVars);
		process.infoMap = outParams;
		// On failure the dialog stays open instead of closing.
		if (!FDL.bpmn().start(process)) {
			FDL.error(LC.startErr);
			return;
		}
		close();
	}

	// Locale - локализуемые строки
	private static class Locale {

		public String processStarted = "Процесс запущен";
		public String runProcess = "Запуск процесса: ";
		public String noStartForm = "Форма запуска процесса '%s' не найдена";
		public String startErr = "Ошибка запуска процесса. Обратитесь в службу поддержки";

		private static TaskDlg.Locale OF() {
			return (TaskDlg.Locale) DmData.LC("bpmn.task", TaskDlg.Locale.class);
		}
	}
}
