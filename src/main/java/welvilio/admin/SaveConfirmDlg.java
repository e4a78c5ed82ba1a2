/*
 * Asks the user to confirm saving changed rights, with a checkbox for carrying the changes down to
 * subnodes. show opens the dialog and, once it closes, passes it to the callback, which reads bOk
 * and moveToChild to learn whether the user confirmed and whether to move the changes.
 */
package welvilio.admin;

import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.dlg.Dlg;

import welvilio.DmData;

import java.util.function.Consumer;

public class SaveConfirmDlg extends Dlg {
    private final CheckCtrl chbMove;
    boolean bOk = false;

    public static void show(boolean clear, Consumer<SaveConfirmDlg> okWin) {
        SaveConfirmDlg dlg = new SaveConfirmDlg(clear);
        // The callback runs on every close, not only after confirmation, so it must check bOk
        // itself.
        dlg.addOpenedChangeListener(e -> {
            if (!e.isOpened())
                okWin.accept(dlg);
        });
        dlg.open();
    }

    private SaveConfirmDlg(boolean clear) {
        super(280, 155);
        Locale LC = Locale.OF();
        setTitle(LC.saving);
        content.span(LC.editRightsConfirm).withWidthFull().withMargin(null, 6);
        chbMove = content.check(LC.moveChangesToSubnodes, false);
        if (clear) {
            chbMove.setValue(true);      //по умолчанию перенос включен
            chbMove.setEnabled(false);   //но его нельзя снять
        }
    }

    boolean moveToChild() {return chbMove.getValue();}

    /**
     * Setting bOk here is what tells the close callback that the user confirmed; returning true
     * accepts the save.
     */
    protected boolean save() {
        bOk = true;
        return true;
    }

    private static class Locale {     //локализуемые
        public String  saving = "Сохранение";
        public String  editRightsConfirm = "Вы изменили права. Если хотите сохранить изменения нажмите: OK";
        public String  moveChangesToSubnodes = "Перенести изменения на подразделы";

        private static Locale OF() {
            return DmData.LC("admin.saveConfirm", Locale.class);
        }

    }

}
