/*
 * Dialog that creates a catalog node either under the given node or beside it, under that node's
 * parent. The radio switch picks the level, and each change refills the type combo with the types
 * FDL.conf() allows under the chosen parent's type. Picking a type updates the icon next to the
 * combo. On confirm, save checks that a type is chosen and the name is not blank, then hands the
 * node to CardWorker.addNode.
 */
package welvilio.actions;

import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.ctrl.RadioCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;

import welvilio.DmData;
import welvilio.card.CardWorker;

public class AddNodeDlg extends Dlg {
    private final long node;
    private final long parent;
    private final int type;
    private final int parentType;
    private final CardWorker cardWorker;
    private final RadioCtrl parentSwitcher;
    private final ComboCtrl cbTypes;
    private final MemoCtrl taLabel;

    public static void show(long node, CardWorker cardWorker){
        new AddNodeDlg(node, cardWorker).open();
    }

    private final Locale LC = Locale.OF();

    private AddNodeDlg(long node, CardWorker cardWorker){
        super(406, 272);
        setTitle(LC.createNode);

        this.node = node;
        this.cardWorker = cardWorker;
        this.type = FDL.node().type(node);
        this.parent = FDL.node().parent(node);
        // A parent of -1 means the node is at the top level, so parentType is -1 and adding beside
        // it is disabled.
        this.parentType = parent == -1 ? -1 : FDL.node().type(parent);

        LayoutVG hor = content.layoutHBorder(LC.type);
        ImageCtrl im = hor.image("", 20).withMargin(4, 4);
        cbTypes = hor.combo(true).withMargin(4)
                .withTypesRenderer()
                .withChanger(type -> im.withValue(FDL.conf().typeIcon(type)));

        taLabel = content.memo(LC.catalogName, "", 70).withPlaceholder();

        parentSwitcher = content.radioS(new String[]{LC.currentLevel, LC.nextLevel})
                .withValue(1)
                .withEnabledProvider(key -> key != 0 || parentType != -1)
                .withChanger(key -> refreshItemTypes());

        taLabel.focus();
        // Fills the combo for the default key 1, so the types offered are those allowed under this
        // node's own type.
        refreshItemTypes();
    }

    private boolean nextLevel(){
        return parentSwitcher.valueKey() == 0;
    }

    @Override
    protected boolean save() {
        int idt = cbTypes.valueKey();
        // A type of -1 means none is chosen; the name is checked trimmed but passed on untrimmed.
        if (idt != -1 && !DMUtils.isEmpty(taLabel.getValue().trim())){
            cardWorker.addNode(nextLevel() ? parent : node, idt, taLabel.getValue(), true, true);
            return true;
        }
        // If the type and the name are both missing, only the missing-type error is shown.
        FDL.error(idt == -1 ? LC.noObjectType : LC.noCatalogName);
        return false;
    }

    private void refreshItemTypes() {
        cbTypes.clear();
        cbTypes.withItems(FDL.conf().allowAddTypes(nextLevel() ? parentType : type), t -> t.id, t -> t.name);
        // Selects the first allowed type so the combo isn't left empty after a refill.
        cbTypes.withValueFirst();
    }

    private static class Locale{
        public String catalogName = "Название в каталоге";
        public String createNode = "Создать раздел";
        public String type = "Тип";
        public String currentLevel = "Текущий уровень";
        public String nextLevel = "Следующий уровень";
        public String noObjectType = "Тип объекта не выбран";
        public String noCatalogName = "Название в каталоге не заполнено";

        private static Locale OF(){
            return DmData.LC("dlg.addNode", Locale.class);
        }
    }
}
