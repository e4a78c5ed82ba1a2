/*
 * Edits one filter row through a radio choice between filtering and not filling, an extension
 * field and an exclude check box. In not-fill mode the field and check box are hidden. On save the
 * extensions are checked unless not-fill is chosen, then the row is updated and the caller's
 * refresh runs.
 */
package welvilio.actions.importdata;

import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.ComboItem;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.RadioCtrl;
import datamaster.uiflow.dlg.Dlg;

import welvilio.DmData;

/**
 * Настройка файловых фильтров для файлов
 */

public class ImportDirFilterTuneDlg extends Dlg {
    private final EditCtrl tfFilter;
    private final CheckCtrl chbExclude;
    private final RadioCtrl rgFilter;
    private final ImportFilterRow item;
    private final Runnable refresh;
    private final Locale LC = Locale.OF();

    // старт
    public static void show(ImportFilterRow item, Runnable refresh) {
        new ImportDirFilterTuneDlg(item, refresh).open();
    }

    // конструктор
    private ImportDirFilterTuneDlg(ImportFilterRow item, Runnable refresh) {
        super(300, 220);
        setTitle(LC.customize + " '" + item.cell + "'");
        this.refresh = refresh;
        this.item = item;
        rgFilter = content.radioS(new String[]{LC.filter, LC.noFill});
        tfFilter = content.edit("", item.dlgFilter()).withPlaceholder(LC.fileExtInstance);
        chbExclude = content.check(LC.exclude, item.exclude);

        // действия при смене режима фильтра
        rgFilter.withChangerKey(key -> {
                    tfFilter.withVisible(key == 0);
                    chbExclude.withVisible(key == 0);
                })
                .withValue(item.notFill() ? 1 : 0);
        rgFilter.setItemEnabledProvider(value ->
        {
            ComboItem fi = (ComboItem) value;
            // The not-fill option is enabled only when the row allows it; the filter option is
            // always enabled.
            return (fi.key != 1) || item.canNotFill();
        });
    }

    @Override
    protected boolean save() {
        boolean noFill = (rgFilter.valueKey() == 1);
        String exts = tfFilter.getValue();
        // When the check fails, save returns before edit, so the row stays unchanged and refresh
        // does not run.
        if (!noFill && item.wrongExts(exts, LC)) return false;
        item.edit(noFill, exts, chbExclude.getValue());
        refresh.run();
        return true;
    }

    // ============== LOCALE

    static class Locale {
        public String customize = "Настройка",
                filter = "Фильтр",
                noFill = "не заполнять",
                fileExtInstance = "Образец: doc docx rtf txt",
                exclude = "Исключить",
                valInCell = "Значение '%s' уже присутствует в ячейке '%s'";

        private static Locale OF() {
            return (Locale) DmData.LC("import.dirFilterTune", Locale.class);
        }
    }
}
