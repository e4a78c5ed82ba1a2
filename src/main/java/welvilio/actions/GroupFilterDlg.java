/*
 * Edits a ReportBuilderDlg.GroupFilter in place: grouping level, value range, interval and row
 * background colour. The constructor builds controls by attribute type: a date attribute gets date
 * pickers and a days/months/years radio, other numeric-date types get text fields and an interval
 * field, and the rest get only level and colour. setFilter loads the filter into the controls, and
 * on save fillGroupData writes them back into the same object before saver runs.
 */
package welvilio.actions;

import datamaster.uiflow.ctrl.Ctrls;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.RadioCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;

import welvilio.DmData;
import welvilio.attrs.AttrControl;

import java.awt.Color;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicReference;

import org.vaadin.addons.tatu.ColorPicker;

public class GroupFilterDlg extends Dlg
 {
    /**
     * Mutated directly by fillGroupData, so the caller sees the new values through its own
     * reference.
     */
    private final ReportBuilderDlg.GroupFilter filter;
    private final EditCtrl tfLevel;
    private final ColorPicker color;
    /**
     * acFrom and acTo stay null when hasInterval is false; ogInterval exists only for type 4 and
     * tfInterval only for other interval types.
     */
    private AttrControl acFrom;
    private AttrControl acTo;
    private RadioCtrl ogInterval;
    private EditCtrl tfInterval;
    private final Runnable saver;

    public static void show(ReportBuilderDlg.GroupFilter filter, Runnable saver)
    {
        new GroupFilterDlg(filter, saver).open();
    }

    private GroupFilterDlg(ReportBuilderDlg.GroupFilter filter, Runnable saver)
    {
        // The dialog is taller (340 instead of 220) only when the range and interval rows are
        // added.
        super(400, hasInterval(filter) ? 340 : 220);
        final GroupFilterDlg.Locale LC = GroupFilterDlg.Locale.OF();
        setTitle(LC.createNode);
        this.filter = filter;
        this.saver = saver;

        // A level of zero or less is shown as an empty field.
        this.tfLevel = this.content.edit(LC.groupingLevel, this.filter.level > 0 ? DMUtils.assertNull(Integer.valueOf(this.filter.level)) : "");
        if (hasInterval(filter)) {
            LayoutVG alay = this.content.layoutHBorder(LC.range);
            alay.span(LC.from).withMargin(4, 4);
            // attribute type 4 is a date
            if (filter.atp == 4)
            {
                this.acFrom = new AttrControl(alay
                        .date()
                        .withWidth(140).withMargin(8, null)
                        .withValue((LocalDate) filter.from)
                );
                alay.span(LC.before).withMargin(8, 4);
                this.acTo = new AttrControl(alay
                        .date()
                        .withWidth(140).withMargin(8, null)
                        .withValue((LocalDate) filter.to)
                );
            }
            else {
                this.acFrom = new AttrControl(alay
                        .edit(DMUtils.assertNull(filter.from)).withWidth(140).withMargin(8));
                alay.span(LC.before).withMargin(8, 4);
                this.acTo = new AttrControl(alay
                        .edit(DMUtils.assertNull(filter.to)).withWidth(140).withMargin(8));
            }
            if (filter.atp == 4)
                this.ogInterval = this.content
                        .radioS(new String[]{LC.byDays, LC.byMonths, LC.byYears})
                        .withValue(DMUtils.parseIntO(filter.interval));
            else
                this.tfInterval = this.content.edit(LC.interval, DMUtils.assertNull(filter.interval));
        }
        this.color = this.content.layoutHBorder(LC.lineBackColor, 75).colorPicker();
        if (filter.color != null)
            this.color.setValue(Ctrls.colorString(filter.color));
        // Reloads every control from the filter after construction, so setFilter decides what is
        // finally shown.
        setFilter();
    }
    private static boolean hasInterval(ReportBuilderDlg.GroupFilter filter) {
        return AttrTypes.isNumericDate(filter.atp);
    }

    @Override
    protected boolean save()
    {
        // Writing back happens before saver runs, so saver always sees the edited filter; save
        // never reports failure.
        fillGroupData();
        this.saver.run();
        return true;
    }
    private void setFilter()
    {
        this.tfLevel.setValue(this.filter.level > 0 ? DMUtils.assertNull(Integer.valueOf(this.filter.level)) : "");
        if (acFrom != null) acFrom.setValue(this.filter.from);
        if (acTo != null) acTo.setValue(this.filter.to);
        // For dates the stored interval is a Double radio key, e.g. 2.0 selects key 2; a null
        // interval selects 0.
        if (this.filter.atp == 4)
            this.ogInterval.withValue(this.filter.interval == null ? 0 : ((Double)this.filter.interval).intValue());
        else if (AttrTypes.isNumeric(this.filter.atp))
            this.tfInterval.setValue(DMUtils.assertNull(this.filter.interval));
        this.color.setValue(Ctrls.colorString(this.filter.color));
    }
    private Double doubleVal(Object val)
    {
        // AtomicReference is only a holder the method reference can set; the result stays null
        // unless parseDouble calls the setter.
        AtomicReference<Double> adbl = new AtomicReference<>(null);
        DMUtils.parseDouble(DMUtils.assertNull(val), adbl::set);
        return adbl.get();
    }
    private void fillGroupData()
    {
        // Everything is cleared first, so an early return leaves no stale colour, range or
        // interval.
        this.filter.color = null;
        this.filter.from = this.filter.to = this.filter.interval = null;
        // Empty or unparsable level text parses to 0.
        this.filter.level = DMUtils.parseInt(this.tfLevel.getValue(), 0);
        // Level 0 means no grouping: the filter keeps only null colour, range and interval.
        if (this.filter.level == 0) return;
        String hex = (String)this.color.getValue();
        // Color.decode reads the picker's hex string, e.g. "#ff8000" gives RGB 255,128,0; a
        // malformed string throws NumberFormatException.
        this.filter.color = Color.decode(hex);
        if (this.filter.atp == 4) {
            this.filter.from = this.acFrom.value();
            this.filter.to = this.acTo.value();
            // The chosen radio key is stored as a Double, matching the cast used in setFilter.
            this.filter.interval = doubleVal(this.ogInterval.valueKey());
        }
        else if (AttrTypes.isNumeric(this.filter.atp)) {
            // Numeric bounds and interval are stored as Double, or null when the text does not
            // parse.
            this.filter.from = doubleVal(this.acFrom.value());
            this.filter.to = doubleVal(this.acTo.value());
            this.filter.interval = doubleVal(this.tfInterval.getValue());
        }
    }

    /**
     * Default Russian labels; OF asks DmData.LC for the instance under the key "dlg.groupFilter".
     */
    private static class Locale
    {
        public String createNode = "Создать раздел";
        public String groupingLevel = "Уровень группировки";
        public String range = "Диапазон";
        public String from = "От";
        public String before = "до";
        public String byDays = "по дням";
        public String byMonths = "по месяцам";
        public String byYears = "по годам";
        public String interval = "Интервал";
        public String lineBackColor = "Цвет фона строки";

        private static GroupFilterDlg.Locale OF() {
            return (GroupFilterDlg.Locale)DmData.LC("dlg.groupFilter", GroupFilterDlg.Locale.class);
        }
    }

}
