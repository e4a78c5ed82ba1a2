/*
 * Dialog for clearing a log viewer's records, either up to a chosen date or all of them. A radio
 * choice drives the date control, and on confirmation the control's value, a date or null, goes to
 * viewer.clear. Labels come from UIData under "log.erase", with Russian defaults in the nested
 * Locale class.
 */
package datamaster.uiflow.logs;

import datamaster.uiflow.ctrl.DateCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.ui.UIData;

import java.time.LocalDate;

public class LogErase extends Dlg {
	
	private final LogViewer viewer;
	private final DateCtrl df;
	
	public static void show(LogViewer viewer) {new LogErase(viewer).open();}
	
	private LogErase(LogViewer viewer) {
		
		super(300, 200);
		
		Locale LC = Locale.OF();
		
		setTitle(LC.erasing);
		
		this.viewer = viewer; ok.setText(LC.clear);
		
		df = content.date().withNow().withWidthFull().withMargin(null, 4);
		
		// Choice 1 ("all") empties and disables the date so save passes null; choice 0 restores
		// today. withValue(0) starts on the dated option.
		content.radio(LC.eraseUntil, LC.eraseAll).withChangerKey(key -> {
			
			boolean allErase = key == 1;
			
			df.setValue(allErase ? null : LocalDate.now());
			df.setEnabled(!allErase);
			
		}).withValue(0);
	}
	
	@Override protected boolean save() {
		
		viewer.clear((LocalDate)df.getValue());
		return true;
	}
	
	
	private static class Locale {
	
		/**
		 * Looks up the texts under the "log.erase" key; the public field defaults hold the labels.
		 */
		private static Locale OF() {return (Locale)UIData.LC("log.erase", Locale.class);}
		
		public String erasing = "Очистка журнала";
		public String clear = "Очистить";
		public String eraseUntil = "Очистить журнал до указанной даты";
		public String eraseAll = "Очистить весь журнал";
	}
}
