/*
 * Lists each file cell of a type with its extension filter and lets the user tune a row in
 * ImportDirFilterTuneDlg. Input.of turns the saved filter arrays into rows and numbers the type's
 * file cells by position. rows() builds a grid row for every cell whose id is 0. On save, each row
 * is collected back into an Object[], and the list goes to the caller's consumer.
 */
package welvilio.actions.importdata;

import com.vaadin.flow.component.Component;

import datamaster.db.dataobjects.Type;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Настройка файловых фильтров для файлов
 */

public class ImportDirFilterDlg extends Dlg {
    // таблица фильтров и условий
    private final GridFlow<ImportFilterRow> tbl;
    /**
     * Receives the collected filter arrays when save runs.
     */
    private final Consumer<List<Object[]>> consumer;

    // старт
    public static void show(Input filters, Consumer<List<Object[]>> result) {
        new ImportDirFilterDlg(filters, result).open();
    }

    private final Locale LC = Locale.OF();

    // конструктор
    private ImportDirFilterDlg(Input input, Consumer<List<Object[]>> consumer) {
        super(600, 500);
        setTitle(LC.fileFilterCustom);
        this.consumer = consumer;
        content.span(input.info).withMargin(8, 8);
        tbl = content.grid();
        tbl.colCtrl(row -> rowLayout((ImportFilterRow) row));
        tbl.addAll(input.rows());
    }

    @Override
    protected boolean save() {
        consumer.accept(tbl.stream().mapList(ImportFilterRow::collect));
        return true;
    }

    private Component rowLayout(ImportFilterRow item) {
        LayoutVG hor = LayoutVG.hor(26);
        hor.span(item.cell).withMargin(8).withEllipsis().withMinWidth(200).withWidth(200);

        // No filter shows the any-type text and a skip row shows the no-fill text. Otherwise the
        // filter is shown in bold, with a red NOT in front when it excludes.
        if (DMUtils.isEmpty(item.filter))
            hor.span(LC.anyType).withWidthFull();
        else if (item.isSkip())
            hor.span(LC.noFill).withWidthFull();
        else {
            if (item.exclude) {
                SpanCtrl sc = hor.span(LC.neg).withWidth(50);
                Styles.setColor(sc, "red");
            }
            hor.spanBold(item.filter).withEllipsis().withWidthFull();
        }

        // The tune dialog gets the row initialised against the whole grid and refreshes only this
        // row afterwards.
        hor.imageEdit(LC.tune, () -> ImportDirFilterTuneDlg.show(item.init(tbl), () -> tbl.refresh(item)));
        return hor.ctrl();
    }

    // ================= Input data

    public static class Input {
        List<ImportFilterRow> rowFilters;       // настроечное значение
        List<Type> cells;                       // ячейки типа файлов
        String info;

        // преобразование из начального массива настроек колонок в лист таблицы
        static Input of(List<Object[]> filters, int type, String info) {
            Input input = new Input();
            // Null entries in the saved filters are dropped before conversion.
            input.rowFilters = StreamDM.streamDM(filters).filter(Objects::nonNull).mapList(ImportFilterRow::of);
            input.cells = FDL.conf().fileCells(type);
            // Each cell's order becomes its index in the list, so the third cell gets 2.
            StreamDM.intRange(0, input.cells.size(), i -> input.cells.get(i).order = i);
            input.info = info;
            return input;
        }

        private List<ImportFilterRow> rows() {
            // One flag is shared by all ImportFilterRow.of calls that build these rows.
            AtomicBoolean ab = new AtomicBoolean(false);
            return StreamDM.streamDM(cells)
                    .filter(cell -> (cell.id == 0))
                    .mapList(cell -> ImportFilterRow.of(cell, rowFilters, ab));
        }
    }

    // ============== LOCALE

    private static class Locale {
        public String fileFilterCustom = "Настройка фильтров файлов",
                anyType = "любой тип",
                noFill = "не заполнять",
                neg = "НЕ",
                tune = "Настроить";

        private static Locale OF() {
            return (Locale) DmData.LC("import.dirFilter", Locale.class);
        }
    }
}
