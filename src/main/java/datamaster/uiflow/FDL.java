/*
 * Static shortcuts for the current UI session. Every data accessor reaches the session's Client
 * through UIData.data(), and the extension getters simply delegate to that client. All message
 * methods funnel into one private builder that opens a ConfirmDialog. The builder reports the
 * pressed button to a Consumer<Integer>: 1 for OK or Yes, 0 for the reject button, and 2 for the
 * extra Cancel. No new dialog is opened while the session already reports a stored confirm dialog.
 */
package datamaster.uiflow;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.icon.Icon;

import datamaster.db.clients.Client;
import datamaster.db.clients.ext.ExtAdmin;
import datamaster.db.clients.ext.ExtBpmn;
import datamaster.db.clients.ext.ExtConf;
import datamaster.db.clients.ext.ExtMine;
import datamaster.db.clients.ext.ExtNode;
import datamaster.db.clients.ext.ExtStorage;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ui.UIData;

import java.io.Serializable;
import java.util.function.Consumer;

public class FDL {

	/** Клиент, отвечающий за запросы из данной БД */
	public static Client client() {
		// Every accessor below needs UIData.data() to be set for the calling session; only db()
		// checks it for null.
		return UIData.data().dataClient();
	}

	/** Класс конфигурации */
	public static ExtConf conf() {
		return client().conf();
	}

	/** Класс управления */
	public static ExtAdmin admin() {
		return client().admin();
	}

	/** Работа с процессами */
	public static ExtBpmn bpmn() {
		return client().bpmn();
	}

	/** Работа с данными */
	public static ExtMine mine() {
		return client().mine();
	}
	
	/** Работа с узлами */
	public static ExtNode node() {
		return client().node();
	}
	
	/** Работа с хранилищем */
	public static ExtStorage storage() {
		return client().storage();
	}

	/** GUID текущей user-сессии */
	public static String guid() {
		return client().guid();
	}

	/** Код текущей роли */
	public static long roleID() {
		return client().role();
	}

	/** Код текущего пользователя */
	public static Long user() {
		return client().user();
	}
	
	/** Псевдоним БД */
	public static String db() {
		// Returns an empty string instead of failing when no session data exists.
		return UIData.data() == null ? "" : client().configDB();
	}
	
	/** true если текущий пользователь admin, т.е. он имеет полный доступ */
    public static boolean isAdmin() {
    	return client().isAdmin();
    }
    
	/** Текстовое сообщение */
	public static void info(String txt) {
		message(txt, null, null, false);
	}
	
	/** Сообщение об ошибке */
	public static void error(String txt) {
		message(txt, null, Icons.ERROR(), false);
	}
	
	/** Ошибка работы с базой данных */
	public static void errorDb() {
		error("Ошибка работы с базой данных. Обратитесь в службу поддержки");
	}
	
	/** Диалоговое сообщение OK, Cancel */
	public static void confirm(String message, Consumer<Boolean> result) {
		// Only code 1 (OK) becomes true; the reject code 0 becomes false.
		message(message, iRes -> result.accept(iRes == 1), null, false);
	}
	
	/** Диалоговое сообщение OK, Cancel, если ок - успешная обработка событием */
	public static void confirm(String message, Runnable success) {
		// Nothing runs when the answer is false; the success action fires only on OK.
		confirm(message, res -> { if(res) success.run(); });
	}
	
	/** Диалоговое сообщение Yes, No */
	public static void confirmYesNo(String message, Consumer<Boolean> result) {
		// Same mapping as confirm, but yesNow is true, so the buttons are labelled Yes and No
		// instead of OK and Cancel.
		message(message, iRes -> result.accept(iRes == 1), null, true);
	}
	
	/** Диалоговое сообщение Yes, No, Cancel */
	public static void confirmYesNoCancel(String message, Consumer<Integer> result) {
		// Passes the raw code through: 1 for Yes, 0 for No, 2 for Cancel.
		message(message, result, null, true, true);
	}

	/** Диалоговое сообщение с кнопками Yes, No/Cancel */
	private static void message(String message, Consumer<Integer> result, Icon icon, boolean yesNow) {
		message(message, result, icon, yesNow, false);
	}

	/** Диалоговое сообщение с кнопками Yes, No/Cancel */
	private static void message(String message, Consumer<Integer> result, Icon icon, boolean yesNow, boolean hasCancel) {
		// The message is dropped if the session already holds a confirm dialog, and the caller
		// then gets no callback at all.
		if(UIData.data().hasConfirmDlg())	return;

	    UtilConsts.Locale LC = UtilConsts.Locale.OF();
	    
		ConfirmDialog dlg = new ConfirmDialog();
		
		DivCtrl header = DivCtrl.of();
		Styles.set(header, "display", "flex", "align-items", "center");
		if (icon != null) {
			Styles.setWidth(icon, 20);
			Styles.setHeight(icon, 20);
			header.add(icon);
		}
		header.add(SpanCtrl.bold(LC.attention).withFontL());
		dlg.setHeader(header);
		
		dlg.setText(message);
		// With no callback, as for info and error, only the OK button is shown.
		if(result != null) {
			// The Cancel button reporting 2 exists only in the Yes/No/Cancel form.
			if(yesNow && hasCancel) {
		        dlg.setCancelable(true);
		        dlg.setCancelButton(LC.cancel, (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) (e -> {
		        	result.accept(2);
		        }));
			}
	        dlg.setRejectable(true);
	        // The reject button always reports 0; it is labelled No in Yes/No mode and Cancel
	        // otherwise.
	        BtnCtrl reject = BtnCtrl.of(yesNow ? LC.no : LC.cancel).asStandart().withClick(() -> result.accept(0));
	        dlg.setRejectButton(reject);
		}
		BtnCtrl ok = BtnCtrl.of(yesNow ? LC.yes : "OK").asOk().withClick(() -> {
			// OK reports 1 only when a callback was given.
			if(result != null)	result.accept(1);
		});
		// Pressing Enter in the dialog triggers the confirm button.
		ok.addClickShortcut(Key.ENTER);
        dlg.setConfirmButton(ok);
        // The dialog is stored before it opens, so the check at the top blocks a second dialog.
        UIData.data().setConfirmDlg(dlg);
        dlg.open();
        // A ConfirmDialog can't hold other components: a dialog opened while the message shows (a wait window, the
        // next dialog of a resumed script) goes beside it, so the message takes no server-side modality.
        UI ui = UI.getCurrent();
        ui.beforeClientResponse(ui, ctx -> ui.setChildComponentModal(dlg, false));
	}

}
