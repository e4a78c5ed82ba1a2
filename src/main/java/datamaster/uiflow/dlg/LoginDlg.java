/*
 * Shows a login dialog that sends the entered user name and password to UIData.data().checkLogin
 * and acts on the returned errCode. A positive code shows a message and keeps the dialog open.
 * Zero or a negative code closes it and moves on to an optional second-factor step. There, CodeDlg
 * collects the code if one is required; otherwise, or once a code matches, successStart receives
 * guid, user name and password and the caller's loader runs.
 */
package datamaster.uiflow.dlg;

import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.textfield.PasswordField;

import datamaster.db.clients.ClientWrapper;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.Ctrls;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;

public class LoginDlg extends Dlg {
	private final Locale LC = Locale.OF();

	public static void show(Runnable loader) {
		new LoginDlg(loader).open();
	}

	private LoginDlg(Runnable loader) {
		super(360, 260);
		this.setTitle(LC.title);
		down.withVisible(false);

		content.span(LC.login).withMargin(16, 16);
		EditCtrl login = content.edit("", true).withMargin(16, 8, 16, null).withWidthFull(-32).withPaddingTop(4);
		login.setId("username");
		Styles.setBorder(login, true);
		// Fixed name, id and autocomplete attributes on both fields let the browser offer saved
		// credentials.
		Styles.setProperty(login, "name", "username", "id", "username", "autocomplete", "on");
		content.span(LC.pwd).withMargin(16, 8);
		PasswordField pf = (PasswordField) content.add(Ctrls.pwd(""));
		Styles.setBorder(pf, true);
		Styles.setMargin(pf, 16, 8, 16, null);
		Styles.setHeight(pf, 26);
		Styles.setWidthFull(pf, -32);
		pf.setId("password");
		Styles.setProperty(pf, "name", "password", "id", "password", "autocomplete", "on");
		pf.setRevealButtonVisible(true);
		BtnCtrl btn = content.ok(() -> {
			ClientWrapper res = UIData.data().checkLogin(login.getValue(), pf.getValue());
			int code = res.errCode;
			if(code > 0) {
				String smess = "";
				// Code 2 gets the locked-account text with the user name filled in; any other
				// positive code falls back to errorMess.
				if(code==2) {
					smess = String.format(LC.lockedAccount, login.getValue());
				}
				if( smess.isEmpty() )
					smess = errorMess(code);
				FDL.info(smess);
			} else {
				// negative codes down to -7 report the days left on the licence
				if(code<0 && code>=-7){
					// For example, code -3 shows the expiring text followed by 3 and login then
					// continues; code 0 or a code below -7 continues with no message.
					FDL.info(LC.expiring+ DMUtils.assertNull(-code));
				}
				this.close();
				// The array order guid, user name, password is what successStart receives as its
				// three arguments in both branches of checkSecondAuth.
				checkSecondAuth(loader, new String[] {res.guid, login.getValue(), pf.getValue()});
			}
		}).withText(LC.toLogin).withWidthFull().withMargin(16, 32, 16, null).withWidthFull(-32);
		Styles.setBorderRadius(btn, "4px");
		btn.addClickShortcut(Key.ENTER);
	}

	/**
	 * Maps a positive errCode to a message, and unlisted codes get the server connection error.
	 * Code 2 drops the quoted name placeholder from the locked-account text, as no name is known
	 * here.
	 */
	public static String errorMess(int code) {
		Locale LC = Locale.OF();
		String smess;
		switch (code){
			case 15: smess = LC.noRights; break;
			case 1: smess = LC.acountPwdErr; break;
			case 14: smess = LC.noDB; break;
			case 2: smess = LC.lockedAccount.replace("'%s' ",""); break;
			case 12: smess = LC.noGroups; break;
			case 13: smess = LC.noNodes; break;
			case 7: smess = LC.noLicense; break;
			default: smess = LC.srvErr;
		}
		return smess;
	}

	private void checkSecondAuth(Runnable loader, String[] params) {
		// A null answer ends the flow silently: the login dialog is already closed and neither
		// successStart nor loader runs.
		Boolean required = UIData.data().secondAuthCodeRequired();
		if( required==null )
			return;
		if( required ) {
			new CodeDlg(loader, params, LC).open();
		}
		else {
			UIData.data().successStart(params[0], params[1], params[2]);
			if( loader!=null )
				loader.run();
		}
	}

	private static class CodeDlg extends Dlg {
		private final EditCtrl codeEdit;
		private final Runnable loader;
		private final String[] params;
		private boolean successCode = false;

		private CodeDlg(Runnable loader, String[] params, Locale LC) {
			super(LC.title, 280, 150);
			this.loader = loader;
			this.params = params;
			this.codeEdit = content.edit(LC.accessCode, "").withPlaceholder(LC.enterCode);
			addOpenedChangeListener(e -> {
				if( !e.isOpened() ) {
					if( !successCode ) {
						// если нет кода - нет и входа
						UIData.data().exit();
					}
				}
			});
		}
		/**
		 * Returns true whether or not the code matched; only a match starts the session, runs
		 * loader and sets successCode, which the close listener checks before calling exit.
		 */
		@Override
		protected boolean save() {
			if( UIData.data().secondAuthCodeCheck(codeEdit.getValue()) ) {
				UIData.data().successStart(params[0], params[1], params[2]);
				if( loader!=null )
					loader.run();
				successCode = true;
			}
			return true;
		}
	}

	/**
	 * Default texts; OF asks UIData.LC for the dlg.login set, mapped onto these public fields.
	 */
	private static class Locale {
		private static Locale OF(){
			return UIData.LC("dlg.login", Locale.class);
		}

		public String title = "ДАТАМАСТЕР";
		public String pwd = "Пароль";
		public String lockedAccount = "Учетная запись '%s' заблокирована. Обратитесь к администратору";
		public String login = "Логин";

		public String noRights = "Недостаточно прав для входа";
		public String expiring = "Количество дней до окончания действия лицензии: ";
		public String toLogin = "ВХОД";
		public String acountPwdErr = "Имя пользователя или пароль заданы неверно";
		public String noDB = "База данных не найдена";
		public String noGroups = "Пользователь не принадлежит ни к одной группе. Работа невозможна";
		public String noNodes = "Нет доступных разделов. Работа невозможна";
		public String noLicense = "Не удалось проверить лицензию. Обратитесь к разработчикам";
		public String srvErr = "Невозможно соединиться с сервером БД";
		public String accessCode = "Код доступа";
		public String enterCode = "введите код";
	}
}
