/*
 * Imports a configuration file and replaces the current configuration with it. An upload goes to
 * uploaded, which picks the format: a .zip file is converted by IOWorker.zip and kept as text
 * format. Any other file is read as a list of byte blocks, where block 0 holds five info strings
 * and block 1 holds the payload. The run anchor is enabled only after an upload is accepted. After
 * the user confirms, importRun works on a background thread: it takes a backup, applies the new
 * data, writes a log entry on success, or restores the backup on failure. onUpdate runs when the
 * dialog closes.
 */
package datamaster.uiflow.actions;

import com.vaadin.flow.component.dialog.Dialog;

import datamaster.db.logs.LogEvent;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.UploadCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;

import java.util.List;

public class ImportConfFlow extends Dlg {

	/**
	 * Set on the background thread in importRun; it is true only when setConf accepted the
	 * uploaded data.
	 */
	public boolean successed = false;
	private final AnchorCtrl bRun;
	private EditCtrl tfServer, tfDb, tfAuthor, tfDate, taNotes;
	/**
	 * data and importFormat are always set together by uploaded and read together by importRun.
	 */
	private byte[] data = null;
	private int importFormat = 0;
	/**
	 * Five "-" placeholders that setInfo overwrites for binary files, so a .zip import is logged
	 * with "-" details.
	 */
	private final String[] details = "-,-,-,-,-".split(",");
	// Модель импорта ===
	private static final int FORMAT_BINARY = 0;
	private static final int FORMAT_TXT = 1;

	private final Locale LC = Locale.OF();

	public ImportConfFlow(boolean adminModule, Runnable onUpdate) {
		// The non-admin dialog is taller because it also shows the panel with the file's info
		// fields.
		super("", 500, adminModule?330:580, true);
		setTitle(LC.importConf);
		content.add(UploadCtrl.of().withWidthFull().withHeight(48).withFinished(this::uploaded));
		CheckCtrl chbDicts, chbReports, chbTasks;
		// In admin mode the info edits are never created and stay null; setInfo relies on this.
		if (!adminModule) {
			LayoutVG pinfo = content.layoutV(true).withMargin(null, 24);
			pinfo.span(LC.importConfInfo);
			tfServer = pinfo.edit(LC.srv, "");
			tfDb = pinfo.edit(LC.db, "");
			tfAuthor = pinfo.edit(LC.author, "");
			tfDate = pinfo.edit(LC.importDate, "");
			taNotes = pinfo.edit(LC.comment, "");
			chbDicts = pinfo.check(LC.importDicts);
			chbReports = pinfo.check(LC.importReports);
			chbTasks = pinfo.check(LC.importTasks);
		} else {
			chbDicts = content.check(LC.importDicts).withMargin(null, 24);
			chbReports = content.check(LC.importReports);
			chbTasks = content.check(LC.importTasks);
		}
		bRun = content.anchor(LC.run, () -> {
			// Catches a file that produced empty data, for example an empty result from the zip
			// conversion.
			if (DMUtils.isEmpty(data)) {
				FDL.error(LC.fileCorrupted);
				return;
			}
			// Checkbox values are read when the user confirms and passed in the order dicts,
			// reports, tasks.
			FDL.confirm(LC.confirm, () -> importRun(adminModule, new boolean[] { chbDicts.getValue(), chbReports.getValue(), chbTasks.getValue() }));
		}).withRightAlign();
		bRun.setEnabled(false);
		if (onUpdate != null)
			addOpenedChangeListener(event -> {
				if (!event.isOpened())
					onUpdate.run();
			});
	}

	private void importRun(boolean adminModule, boolean[] params) {
		Dlg.thread(dlg -> {
			// A backup in format 0 is taken first; if it is empty, the import stops before
			// anything is changed.
			byte[] backup = FDL.conf().conf(0);
			if (DMUtils.isEmpty(backup)) {
				finish(dlg, () -> FDL.error(LC.backupError));
				return;
			}
			successed = FDL.conf().setConf(data, importFormat, params);
			if (successed) {
				// The log event id depends on the module, and the details are the five info
				// strings from the file.
				FDL.admin().writeLog(LogEvent.of(adminModule ? 311 : 707).withInfo(0).withDetails(0, details));
				finish(dlg, () -> FDL.info(LC.success));
			} else if (!DMUtils.isEmpty(backup)) {
				// Restores the backup with the same section flags; the message tells whether that
				// restore worked.
				boolean hasBackup = FDL.conf().setConf(backup, 0, params);
				finish(dlg, () -> FDL.error(hasBackup ? LC.errorRestore : LC.errorNotRestore));
			}
		});
	}

	private void finish(Dialog dlg, Runnable action) {
		Dlg.finishThread(dlg, () -> {
			// The message action runs before the dialog is closed, inside the thread-finishing
			// wrapper.
			action.run();
			close();
		});
	}

	private void uploaded(byte[] bytes, String fn) {
		// A null upload leaves the run anchor disabled.
		if (bytes == null) {
			FDL.error(LC.checkFileContent);
			return;
		}
		List<byte[]> si;
		List<String> packData;
		// The extension check is case-insensitive, because the name is lowered first.
		if (DMUtils.lower(fn).endsWith(".zip")) {
			importFormat = FORMAT_TXT;
			data = IOWorker.zip(bytes);
		} else {
			si = DMUtils.toListBytes(bytes);
			packData = DMUtils.isEmpty(si)?null:DMUtils.toListStr(si.get(0));
			// Anything other than exactly five info strings in block 0 rejects the file, and run
			// stays disabled.
			if (packData == null || packData.size() != 5 || si.size() < 2) {
				FDL.error(LC.badFile);
				return;
			}
			importFormat = FORMAT_BINARY;
			data = si.get(1);
			setInfo(packData);
		}
		bRun.setEnabled(true);
	}

	private void setInfo(List<String> packData) {
		// Keeps the info strings for the log entry even when no info fields are shown.
		StreamDM.intRange(0, 5, i -> details[i] = packData.get(i));
		if (tfServer != null) {
			tfServer.setValue(packData.get(0));
			tfDb.setValue(packData.get(1));
			tfAuthor.setValue(packData.get(2));
			tfDate.setValue(packData.get(3));
			taNotes.setValue(packData.get(4));
			// The fields only display what the file contains, so the user cannot edit them.
			List.of(tfServer, tfDb, tfAuthor, tfDate, taNotes).forEach(cmp -> cmp.setReadOnly(true));
		}
	}

	// Fields: LOCALE ===
	private static class Locale {
		public String comment = "Комментарий";
		public String importConf = "Импорт(обновление) конфигурации";
		public String importConfInfo = "Информация из файла импорта";
		public String srv = "Сервер";
		public String db = "База данных";
		public String author = "Автор";
		public String importDate = "Дата импорта";
		public String importDicts = "Импортировать словари";
		public String importReports = "Импортировать шаблоны отчетов";
		public String importTasks = "Импортировать настройки заданий";
		public String run = "Запустить";
		public String fileCorrupted = "Файл импорта не загружен или поврежден";
		public String confirm = "В результате импорта произойдет полная замена конфигурации на конфигурацию из файла. Продолжить?";
		public String backupError = "Не удалось создать резервную копию конфигурации, процесс остановлен";
		public String success = "Обновление конфигурации проведено успешно";
		public String errorRestore = "При обновлении конфигурации возникли ошибки, конфигурация восстановлена на момент начала обновления";
		public String errorNotRestore = "При обновлении конфигурации возникли ошибки, восстановить конфигурацию не удалось, обратитесь в службу поддержки";
		public String checkFileContent = "Проверьте содержимое файла";
		public String badFile = "Файл не является файлом обновления конфигурации, продолжение невозможно";

		private static ImportConfFlow.Locale OF() {
			return (Locale) UIData.LC("dlg.importConf", ImportConfFlow.Locale.class);
		}
	}
}
