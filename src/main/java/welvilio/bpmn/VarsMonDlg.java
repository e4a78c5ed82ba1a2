/*
 * Shows a read-only table of process variables, with the name in one column and the notes field as
 * the value.
 */
package welvilio.bpmn;

import com.vaadin.flow.component.grid.Grid;

import datamaster.db.dataobjects.Bpmn;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.StreamDM;

import welvilio.DmData;

/**
 * --VarsMonDlg диалог отображения переменных процесса
 */
public class VarsMonDlg extends Dlg {

	public static void show(Bpmn.Var[] vars) {
		// An empty array opens nothing.
		if (vars.length > 0)
			new VarsMonDlg(vars).open();
	}

	private VarsMonDlg(Bpmn.Var[] vars) {
		super("", 400, 300, true);
		Locale LC = Locale.OF();
		// создать компоненты интерфейса
		setTitle(LC.varValues);
		GridFlow<Bpmn.Var> tbl = content.grid();
		tbl.withMargin(null, 4);
		// Rows cannot be selected, so the grid is for viewing only.
		tbl.setSelectionMode(Grid.SelectionMode.NONE);
		tbl.withColStr(LC.var, item -> item.name)
				.withColStr(LC.val, item -> item.notes)
				.addAll(StreamDM.streamDM(vars).toList());
	}

	// Locale - локализуемые строки
	private static class Locale {
		public String varValues = "Значения переменных";
		public String var = "Переменная";
		public String val = "Значение";

		private static Locale OF() {
			return (Locale) DmData.LC("bpmn.monVars", Locale.class);
		}
	}
}
