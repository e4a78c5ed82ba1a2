/*
 * A dialog with three password fields: old, new and confirmation. On save it passes the three
 * values to the admin service and turns the integer result into a message. A result of 0 shows an
 * info message and closes the dialog. Each code from -9 to -1 shows its own error and leaves the
 * dialog open for another try.
 */
package welvilio.actions;

import com.vaadin.flow.component.textfield.PasswordField;

import datamaster.db.logs.LogEvent;
import datamaster.uiflow.FDL;
import datamaster.uiflow.dlg.Dlg;

import welvilio.DmData;

import java.util.Arrays;

public class ChangePwdDlg extends Dlg {

    private final PasswordField pfOld;
    private final PasswordField pfNew;
    private final PasswordField pfConfirm;

    public ChangePwdDlg() {
        super(332, 272);
        setTitle(LC.pwdChanging);
        pfOld = content.pwdField(LC.oldPwd, "");
        pfNew = content.pwdField(LC.newPwd, "");
        pfConfirm = content.pwdField(LC.confirmation, "");
    }

    /**
     * Java runs instance field initializers after super(...) returns and before the rest of the
     * constructor. That is why LC is already set when setTitle uses it, even though it is declared
     * below the constructor.
     */
    private final Locale LC = Locale.OF();

    @Override
    protected boolean save() {
        // setPwd gets the values in a fixed order: old password, new password, then confirmation.
        int res = FDL.admin().setPwd(Arrays.asList(pfOld.getValue(), pfNew.getValue(), pfConfirm.getValue()));
        switch (res) {
            case -9:
                FDL.error(LC.changePwdErr);
                break;
            case -8:
                FDL.error(LC.changePwdDBErr);
                break;
            case -7:
                FDL.error(LC.pwdNotStrongDif);
                break;
            case -6:
                FDL.error(LC.pwdNotStrongWords);
                break;
            case -5:
                FDL.error(LC.pwdNotStrongLength);
                break;
            case -4:
                FDL.error(LC.pwdTooShort);
                break;
            case -3:
                FDL.error(LC.pwdWrongConfirm);
                break;
            case -2:
                FDL.error(LC.emptyPwd);
                break;
            // A wrong old password is the only failure that also writes a log entry, with event
            // 604 and info 0.
            case -1:
                FDL.error(LC.wrongPwd);
                FDL.admin().writeLog(LogEvent.of(604).withInfo(0));
                break;
            case 0:
                FDL.info(LC.pwdChanged);
                close();
                break;
        }
        // Returns true on every path, including failures and any code without a case, which shows
        // no message at all. The dialog closes only through the explicit close() on success.
        return true;
    }

    private static class Locale {
        public String pwdChanging = "Смена пароля";
        public String oldPwd = "Старый пароль";
        public String newPwd = "Новый пароль";
        public String confirmation = "Подтверждение";

        public String wrongPwd = "Неправильный пароль. Введите правильный пароль";
        public String emptyPwd = "Пароль не может быть пустым";
        public String pwdWrongConfirm = "Новое значение пароля не совпадает с подтверждением. Повторите ввод";
        public String pwdTooShort = "Введеная Вами комбинация не соответствует требованиям стойкого ко взлому пароля. Пароль не должен быть короче 8 символов";
        public String pwdNotStrongLength = "Введеная Вами комбинация не соответствует требованиям стойкого ко взлому пароля. Количество используемых символов в пароле меньше 4-х";
        public String pwdNotStrongWords = "Введеная Вами комбинация не соответствует требованиям стойкого ко взлому пароля. Отсутствие трех рядом стоящих знаков из стандартных последовательностей";
        public String pwdNotStrongDif = "Введеная Вами комбинация не соответствует требованиям стойкого ко взлому пароля. В пароле должны присутствовать цифры и буквы(малые или большие)";
        public String changePwdDBErr = "Ошибка при работе с БД. Пароль не изменен";
        public String changePwdErr = "Ошибка при проверке или изменении пароля. Пароль не изменен";
        public String pwdChanged = "Пароль успешно изменен";

        /**
         * Fetches the texts for the key dlg.changePwd through DmData.LC and casts the result. The
         * field values above are the texts written into the class itself.
         */
        private static Locale OF() {
            return (Locale) DmData.LC("dlg.changePwd", Locale.class);
        }
    }
}
