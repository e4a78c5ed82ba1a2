/*
 * Lets an administrator merge differing text values of one attribute into a single normalized
 * value, or convert them to a number type. The user picks an object type and a textual attribute,
 * and may pick a parent node and a search substring. loadData then fills the left grid with each
 * distinct value, and distinctValues maps each value to the node ids that hold it. The arrow
 * buttons move rows between the left grid and the normalize grid. save either writes the chosen
 * value to every node behind the selected rows, or switches to changeAttrType when the value typed
 * is "int" or "float".
 */
package welvilio.admin;

import com.vaadin.flow.component.grid.Grid;

import datamaster.db.dataobjects.Attr;
import datamaster.db.logs.LogEvent;
import datamaster.uiflow.FDL;
import datamaster.uiflow.UtilConsts;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.common.NodeSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * «Нормализация данных»
 */
public class NormalizeDlg extends Dlg {
    /**
     * Stays -1 until a node is picked in NodeSelector, and is passed as is to distinctValues.
     */
    private long parent = -1; // родительский узел
    /**
     * Keyed by the value text that each grid row carries in element 0. save and changeAttrType
     * find a row's node ids here, so the map has to come from the same loadData call that built
     * the rows.
     */
    private Map<String, List<Long>> distinctValues; // все уникальные значения
    private final ComboCtrl cbTypes;
    private final ComboCtrl cbAttrs; // все текстовые аттрибуты выбранного типа
    private final GridFlow<String[]> tblValues; // таблица всех уникальных значений текстового аттрибута
    private final GridFlow<String[]> tblNormalize; // значения для нормализации
    private final ComboCtrl cbNormValue; // Нормализованное значение
    private final EditCtrl tfQuery; // Поиск по вхождению
    private final EditCtrl tfPath; // Родительский узел, путь
    private final Locale LC = Locale.OF();

    /**
     * Дополнительные методы для нормализации числовых значений - переключить текстовый атрибут в числовой,
     * при невозможности конвертировать, значение будет очищено
     * Значения 1 и 1,0 будут преобразованы в одно значение 1
     */

    public static void show() {
        new NormalizeDlg().open();
    }

    private NormalizeDlg() {
        super(866, 750);
        setTitle(LC.normalization);

        // Holds the type icon to the left of the type combo; the combo's changer refreshes it.
        LayoutVG hor = content.layoutHBorder(LC.objectType).withMinHeight(52);
        ImageCtrl im = hor.image("", 20).withMargin(4, 4);
        cbTypes = hor.combo(true).withMargin(4).withTypesRenderer().
                withItems(StreamDM.streamDM(FDL.conf().types()).sorted(ti -> ti.name).toList(), t -> t.id, t -> t.name).
                withChanger(type -> {
                    im.withValue(FDL.conf().typeIcon(type));
                    typeChanged(type);
                });
        tblValues = new GridFlow<>();
        tblValues.setSelectionMode(Grid.SelectionMode.MULTI);

        hor = content.layoutHBorder(LC.attr).withMinHeight(52);
        // Rows and the normalize list loaded for the previous attribute no longer match, so both
        // are emptied.
        cbAttrs = hor.combo(true).withChanger(a -> {
            tblValues.clear(true);
            clear();
        });

        // родительский узел
        hor = content.layoutHBorder(LC.parentNode);
        tfPath = hor.edit(true).withPlaceholder(LC.ignore);
        // The path is read-only; parent changes only through the node selector callback setParent.
        tfPath.setEnabled(false);
        hor.anchorTune(() -> NodeSelector.show(this::setParent)).
                withMargin(8, -6).withMinWidth(40);

        // поиск по вхождению
        tfQuery = content.edit(LC.searchByEntry, "").withPlaceholder(LC.searchHint);
        // отобразить данные
        content.btn(LC.displayData, this::loadData).withRightAlign().asStandart();

        // таблица всех значение атрибута
        tblValues.withColStr(LC.allUniqueDBValues, s -> s[0]);

        LayoutVG lUp = LayoutVG.horFull();
        content.splitHorPanel(tblValues, lUp.ctrl(), 56.0F);

        // кнопки
        LayoutVG ver = lUp.layoutV().withWidth(40).withHeightFull();
        // >
        ver.anchor(">", () -> add()).withFontL().
                withMargin(12, 24);
        // <
        ver.anchor("<", this::del).withFontL().
                withMargin(12);

        // таблица нормализация значений
        ver = lUp.layoutVFull().withHeightFull(-2);
        tblNormalize = ver.grid();
        tblNormalize.setSelectionMode(Grid.SelectionMode.MULTI);

        // Нормализованное значение
        hor = ver.layoutVBorder(LC.normalizedValue).withMinHeight(56);
        cbNormValue = hor.combo(true).withAllowCustomValue();

        tblNormalize.withColStr(LC.valuesToNormalize, s -> s[0]);

        ok.setText(LC.normalize);
        ok.withWidth(130);
        cancel.setText(LC.close);

        // Selecting a row in the normalize grid puts its text into the normalized-value combo, so
        // an existing value can be picked as the target; null or empty rows are ignored.
        tblNormalize.selector(val -> {
            if (val != null && DMUtils.isNotEmpty(val[0])) cbNormValue.withValueAdd(val[0]);
        });
    }

    /**
     * Empties the normalize grid and the combo's choices, then its current value, so no earlier
     * target value survives into a new load.
     */
    private void clear() {
        tblNormalize.clear(true);
        cbNormValue.withStrings(new ArrayList<>());
        cbNormValue.withNullValue();
    }

    /**
     * Rebuilds the attribute combo with only the textual attributes of the new type and selects
     * the first one. Loaded values are dropped because they belonged to the old type.
     */
    private void typeChanged(int type) {
        cbAttrs.clear();
        tblValues.clear();
        clear();
        cbAttrs.withItemsA(StreamDM.streamDM(FDL.conf().attrs(type)).filterList(ai -> AttrTypes.isTextual(ai.atp)));
        cbAttrs.withValueFirst();
        tblValues.refreshAll();
    }

    /**
     * The previous rows and target values are cleared first, so a failed or empty query leaves
     * empty grids rather than stale ones.
     */
    private void loadData() {
        tblValues.clear();
        clear();
        int type = cbTypes.valueKey();
        int attr = cbAttrs.valueKey();
        // A key of -1 from either combo stops the load; only the empty grid is refreshed.
        if (type == -1 || attr == -1) {
            tblValues.getDataProvider().refreshAll();
            return;
        }
        // все уникальные значение всех узлов параметрами для фильтрации
        distinctValues = FDL.node().distinctValues(attr, parent, tfQuery.getValue(), type);
        // The dictionary entries for the attribute go into the combo only when at least one value
        // was found.
        if (!DMUtils.isEmpty(distinctValues)) {
            tblValues.addAll(StreamDM.streamDM(distinctValues.keySet()).sorted().mapList(s -> new String[]{s}));
            // словарь
            StreamDM.streamDM(FDL.admin().dictStrsSort(attr)).forEach(cbNormValue::add);
        }
        tblValues.refreshAll();
    }

    private void setParent(long id) {
        parent = id;
        tfPath.setValue(FDL.node().path(parent));
        // сброс всех данных
        tblValues.clear(true);
        clear();
    }

    // перемещает все выделенные элементы
    private void move(GridFlow<String[]> from, GridFlow<String[]> to) {
        Set<String[]> ids = from.multiSelected();
        if (ids.isEmpty()) return;
        ids.forEach(row -> {
            to.add(row);
            from.remove(row);
        });
        from.refreshAll();
        to.refreshAll();
        from.deselectAll();
        to.deselectAll();
    }

    // добавить в список для нормализации
    private void add() {
        move(tblValues, tblNormalize);
        tblNormalize.deselectAll();
    }

    // удалить из списока для нормализации
    private void del() {
        move(tblNormalize, tblValues);
    }

    // попытка конвертировать в число
    private Object convertNumber(String val, int atp) {
        Object oRes;
        try {
            oRes = atp == 1 ? (double) DMUtils.parseInt(val) : Double.parseDouble(val.replace(',', '.'));
        } catch (Exception ex) {
            oRes = null;
        }
        return oRes;
    }

    /**
     * Смена типа атрибута
     *
     * @param isInt true - переключить в целый, false - переключить в float
     */
    private void changeAttrType(boolean isInt) {
        int attr = cbAttrs.valueKey();
        if (!tblValues.isEmpty()) {
            FDL.error(LC.changeAttrTypeEmpty);
            return;
        }

        // переключить тип
        final int attrTypeTo = isInt ? 1 : 11;
        String cnf = String.format(LC.changeAttrTypeConfirm, FDL.conf().attrName(attr), isInt ? LC.integer : LC.floatS);
        // Nothing changes until the user confirms. The type change is logged first; if setAttrType
        // reports failure, no node values are touched.
        FDL.confirm(cnf, () -> {
            // log
            FDL.admin().writeLog(LogEvent.
                    of(727).withId(attr).
                    withInfo(24, new String[]{FDL.conf().attrName(attr), DMUtils.assertNull(attr)}));
            if (!FDL.conf().setAttrType(Attr.of(attr, "", attrTypeTo), UtilConsts::attrTypeName)) {
                FDL.error(LC.changeAttrTypeErr);
                return;
            }
            // удаляем старые значения
            List<String[]> ores2 = tblNormalize.stream().toList();
            if (ores2 == null) return;
            // Every node that held the old text is blanked, then given the converted number. For
            // example, under float "1,0" on three nodes writes 1.0 to all three. A value that
            // fails to convert leaves its nodes empty.
            ores2.forEach(sv -> {
                List<Long> al = distinctValues.get(sv[0]);
                Object iTemp = convertNumber(sv[0], attrTypeTo);
                // удаляем все значения
                al.forEach(iNode -> FDL.node().setCardValue(attr, iNode, ""));
                if (iTemp != null) {
                    // все значения, у которых удалось конвертировать вставляем в таблицу
                    al.forEach(iNode -> FDL.node().setCardValue(attr, iNode, iTemp));
                }
            });
        });
    }

    @Override
    @SuppressWarnings("ExplicitArrayForVarargs")
    protected boolean save() {
        // проверка
        String normVal = DMUtils.assertNull(cbNormValue.valueLabel());
        // An empty target value stops the save with an error.
        if (normVal.isEmpty()) {
            FDL.error(LC.setValsForNormalize);
            return false;
        }

        // смена типа данных
        if ("int".equalsIgnoreCase(normVal) || "float".equalsIgnoreCase(normVal)) {
            changeAttrType("int".equalsIgnoreCase(normVal));
            return false;
        }

        // нормализация текстовых данных
        FDL.confirm(String.format(LC.normalizeConfirm, normVal), () -> {
            // log
            int ida = cbAttrs.valueKey();
            FDL.admin().writeLog(LogEvent.
                    of(513).withId(ida).
                    withInfo(0, new String[]{FDL.conf().attrName(ida), DMUtils.assertNull(ida)}));
            Set<String[]> ores = tblNormalize.multiSelected();
            if (DMUtils.isEmpty(ores)) {
                FDL.error(LC.notSelectedVal);
                return;
            }
            // Atomic counters are used because the lambdas below cannot assign to local variables.
            // For example, two selected values on 3 and 2 nodes with one failed write report 4
            // normalized and 1 failed.
            AtomicInteger cnt = new AtomicInteger(0);
            AtomicInteger badCnt = new AtomicInteger(0);
            // Each selected row is mapped to its node ids through distinctValues, and every one of
            // those nodes gets normVal.
            StreamDM.streamDM(ores).
                    withMap(oid -> distinctValues.get(oid[0]),
                            lNodes -> lNodes.forEach(idn -> {
                                // установка Нормализованное значение
                                if (FDL.node().setCardValue(ida, idn, normVal)) {
                                    cnt.incrementAndGet();
                                } else {
                                    badCnt.incrementAndGet();
                                }
                            }));
            // The normalize list and the combo choices are emptied after the write. The left grid
            // is not reloaded, so loadData has to run again to see the new distinct values.
            tblNormalize.clear(true);
            FDL.info(String.format(LC.normalizedCount, DMUtils.assertNull(cnt.get()), DMUtils.assertNull(badCnt.get())));

            cbNormValue.withStrings(new ArrayList<>());
        });
        return false;
    }

    /**
     * Texts for the dialog; OF gets the instance from DmData.LC under the "admin.normalize" key.
     */
    private static class Locale {
        public String normalization = "Нормализация данных";
        public String objectType = "Тип объекта";
        public String attr = "Атрибут";
        public String parentNode = "Родительский узел";
        public String ignore = "не учитывать";
        public String searchByEntry = "Поиск по вхождению";
        public String searchHint = "введите строку поиска";
        public String displayData = "Отобразить данные";
        public String allUniqueDBValues = "Все уникальные значения в базе данных";
        public String normalizedValue = "Нормализованное значение:";
        public String valuesToNormalize = "Значения для нормализации";
        public String normalize = "Нормализовать";
        public String close = "Закрыть";
        public String changeAttrTypeEmpty = "Для изменения типа атрибута перенесите все значения атрибута в список для нормализации";
        public String changeAttrTypeErr = "Ошибка изменения типа атрибута. Проверьте права на конфигурирование";
        public String changeAttrTypeConfirm = "Изменить тип атрибута '%s' ('%s')?";
        public String integer = "Целое число";
        public String floatS = "Число с плавающей точкой";
        public String setValsForNormalize = "Задайте значения для нормализации";
        public String notSelectedVal = "Значение не выбрано";
        public String normalizeConfirm = "Все значения атрибута из списка 'Значения для нормализации'\nбудут заменены на %s. " +
                "Нормализованные значения невозможно будет восстановить, продолжить?";
        public String normalizedCount = "Нормализовано значений %s\n" +
                "Не удалось нормализовать %s";
        // --
        private static NormalizeDlg.Locale OF() {
            return DmData.LC("admin.normalize", NormalizeDlg.Locale.class);
        }
    }
}
