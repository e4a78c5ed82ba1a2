/*
 * Builds one collapsible filter group for a chart search: a title row with an expand icon, and a
 * value panel below it. Expanding fills the panel in one of two ways. For param 1 items it shows
 * an operator or interval editor; otherwise it shows checkboxes for the values that
 * parent.specialFilter loads on a background thread and caches in dbVals. Both modes pre-fill from
 * parent.currentFilter and hand control to parent.findFilter when a value changes or Apply is
 * clicked. collect turns the controls into Attr entries and puts a count on the title, while clear
 * drops the cache and collapses the panel so the next expand reloads.
 */
package welvilio.charts;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.binder.Validator;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;

import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Chart;
import datamaster.db.dataobjects.Type;
import datamaster.uiflow.FDL;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.DateCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.IconsDM;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class SearchFilterPanel {
    /**
     * Toggled only by expandFilter; clear reads it to decide whether a collapse is needed.
     */
    private boolean expanded;
    private final LayoutVG valPanel;
    private final ImageCtrl expandImg;
    private final Chart.Search.Item item;
    /**
     * Attribute type, looked up only for interval items and left at -1 otherwise; the code
     * branches on 1 (integer validation in interval mode) and 4 (date pickers).
     */
    private int atp = -1;
    /**
     * Null until the background load finishes. A non-null value lets expandFilter reuse the list
     * instead of reloading it, and clear resets it to force a reload.
     */
    private List<Type> dbVals;
    /**
     * Number of the latest load; a finished load whose number differs is discarded. clear bumps
     * it so a running load is dropped.
     */
    private int loadSeq;
    /**
     * Loads still running; polling is turned off when this drops to zero.
     */
    private int pendingLoads;
    private final ChartSearchRunner parent;
    private final SpanCtrl titleLabel;
    /**
     * A non-null value puts collect into interval mode; it is set only by loadInterval and reset
     * by clear.
     */
    private LayoutVG intervalLayout;
    private ComboCtrl intervalCombo;
    /**
     * Value rows currently shown, so the search box can remove exactly these rows and keep itself.
     */
    private final List<LayoutVG> checkPanels = new ArrayList<>();
    /**
     * The order matches combo keys 0–5 in loadInterval; the list is used to tell whether a stored
     * filter begins with an operator.
     */
    private static final List<String> ops = List.of("=", "<>", ">", ">=", "<", "<=");
    /**
     * Each checkbox maps to the Attr it contributes to collect when ticked.
     */
    private final Map<CheckCtrl, Attr> checks = new HashMap<>();
    private final SearchFilterPanel.Locale LC = SearchFilterPanel.Locale.OF();
    private String vname = "";

    public SearchFilterPanel(ChartSearchRunner parent, Chart.Search.Item item) {
        this.parent = parent;
        this.item = item;
        if (item.param == 1)
            atp = FDL.conf().attrType(item.attr);
        // Both rows are appended to the parent's vlFilter, so groups appear in construction order.
        LayoutVG filterTopPanel = parent.vlFilter.layoutH(36);
        titleLabel = filterTopPanel.span(item.caption).withWidthFull();
        parent.setStyle(titleLabel, ".v-label-specialFilterGroup");
        expandImg = filterTopPanel.image(IconsDM.downSrc(), 20, LC.expand, this::expandFilter)
                .withMargin(16, null, 16, null);
        valPanel = parent.vlFilter.layoutVFull();
        ((HasSize) valPanel.ctrl()).setHeight(null);
        valPanel.withMinHeight(20);
    }

    /**
     * Every toggle empties the panel, so collapsing discards the controls and expanding rebuilds
     * them from parent.currentFilter.
     */
    private void expandFilter() {
        expandImg.setSrc(expanded ? IconsDM.downSrc() : IconsDM.upSrc());
        expanded = !expanded;
        valPanel.removeAll();
        if (expanded) {
            if (item.param == 1)
                loadInterval();
            else if (dbVals != null)
                loadChecks();
            else
                lazyLoadFilter();
        }
    }

    /**
     * Normalises a stored number through the "0.#" pattern, for example "12.50" becomes "12.5" and
     * "3.0" becomes "3". av stays null unless parseDouble invokes the callback.
     */
    private String checkFloat(String val) {
        AtomicReference<String> av = new AtomicReference<>();
        DMUtils.parseDouble(val, dbl -> av.set(new DecimalFormat("0.#").format(dbl)));
        return av.get();
    }

    // the binder only serves to validate the field; vname is a dummy bound property
    private void setValidation(EditCtrl tf, Validator<String> v) {
        // A fresh Binder is made per field and not kept; all fields write into the same vname.
        new Binder<String>()
                .forField((HasValue<?, String>) tf).withValidator(v)
                .bind((Serializable & ValueProvider<String, String>) c -> vname,
                        (Serializable & Setter<String, String>) (bean, value) -> vname = value);
    }

    private void loadInterval() {
        LayoutVG layout = valPanel.layoutV(114);
        // Keys 0–5 are the operators in ops order, and key 6 switches to a from/to pair.
        intervalCombo = layout.combo().withFill(0, "=", 1, "<>", 2, ">", 3, ">=", 4, "<", 5, "<=", 6, LC.interval);
        intervalLayout = layout.layoutH(true);
        // An empty input passes. Integer attributes parse with Integer.MIN_VALUE as the failure
        // default, and all other types parse as double with Double.MIN_VALUE as the failure
        // default.
        Validator<String> v = (Validator<String> & Serializable) (value, context) -> {
            String str = value;
            if (DMUtils.isEmpty(str))
                return ValidationResult.ok();
            if (atp == 1) {
                int ival = DMUtils.parseInt(str, Integer.MIN_VALUE);
                if (ival == Integer.MIN_VALUE)
                    return ValidationResult.error(LC.validateIntErr);
                else
                    return ValidationResult.ok();
            } else {
                double dval = DMUtils.parseDouble(str, Double.MIN_VALUE);
                if (dval == Double.MIN_VALUE)
                    return ValidationResult.error(LC.validateDblErr);
                else
                    return ValidationResult.ok();
            }
        };
        // Rebuilds the input fields for the chosen key. The "fromctrl"/"toctrl" id prefixes are
        // what collect later uses to find the values.
        intervalCombo.withChanger(key -> {
            intervalLayout.removeAll();
            List<String> current = parent.currentFilter(item.attr);
            // A stored interval is [from, to], so it is read at indexes 0 and 1. A missing or
            // unparseable stored date yields -1 and an empty picker.
            if (key == 6) {
                intervalLayout.span(LC.from);
                if (atp == 4) {
                    long ld = DMUtils.isEmpty(current) ? -1L : DMUtils.parseLong(current.get(0), -1L);
                    LocalDate ld1 = ld == -1L ? null : DMUtils.localDateWin(ld).toLocalDate();
                    intervalLayout.date().withWidth(100).withValue(ld1).setId("fromctrl" + item.attr);
                    ld = DMUtils.isEmpty(current) ? -1L : DMUtils.parseLong(current.get(1), -1L);
                    LocalDate ld2 = ld == -1L ? null : DMUtils.localDateWin(ld).toLocalDate();
                    intervalLayout.span(LC.to);
                    intervalLayout.date().withWidth(100).withValue(ld2).setId("toctrl" + item.attr);
                } else {
                    EditCtrl tf1 = intervalLayout.edit().withWidth(100).withBorder().withHeight(20).withValue(DMUtils.isEmpty(current) ? "" : checkFloat(current.get(0)));
                    tf1.setId("fromctrl" + item.attr);
                    intervalLayout.span(LC.to);
                    EditCtrl tf2 = intervalLayout.edit().withWidth(100).withBorder().withHeight(20).withValue(DMUtils.isEmpty(current) ? "" : checkFloat(current.get(1)));
                    tf2.setId("toctrl" + item.attr);
                    // In interval mode, only integer attributes get a validator.
                    if (atp == 1) {
                        setValidation(tf1, v);
                        setValidation(tf2, v);
                    }
                }
            } else {
                // A stored operator filter is [op, value], so the value comes from index 1. For
                // example, [">=", "10"] selects key 3 and fills the field with "10".
                if (atp == 4) {
                    LocalDate ld1 = DMUtils.isEmpty(current) ? null : DMUtils.localDateWin(Long.parseLong(current.get(1))).toLocalDate();
                    intervalLayout.date().withValue(ld1).withWidth(140).setId("fromctrl" + item.attr);
                } else {
                    EditCtrl tf3 = intervalLayout.edit().withWidth(140).withBorder().withHeight(20).withValue(DMUtils.isEmpty(current) ? "" : checkFloat(current.get(1)));
                    tf3.setId("fromctrl" + item.attr);
                    setValidation(tf3, v);
                }
            }
        });
        // Apply passes control to parent.findFilter.
        layout.anchor(LC.apply, parent::findFilter);
        // A stored list whose first entry is an operator selects that operator. Any other
        // non-empty stored list means an interval and selects key 6, and an empty one selects the
        // first entry.
        List<String> current = parent.currentFilter(item.attr);
        if (DMUtils.isNotEmpty(current) && ops.contains(current.get(0)))
            intervalCombo.withValue(current.get(0));
        else
        if (DMUtils.isNotEmpty(current))
            intervalCombo.withValue(6);
        else
            intervalCombo.withValueFirst();
    }

    /**
     * Shows an indeterminate bar while the values load on a new thread. The UI is captured first
     * because UI.getCurrent is tied to the request thread.
     */
    private void lazyLoadFilter() {
        LayoutVG layout = valPanel.layoutV(50);
        ProgressBar pb = new ProgressBar();
        pb.setWidth("230px");
        pb.setIndeterminate(true);
        layout.add(pb);
        UI ui = UI.getCurrent();
        final int seq = ++loadSeq;
        pendingLoads++;
        new Thread(() -> {
            UI.setCurrent(ui);
            List<Type> vals = null;
            try {
                vals = parent.specialFilter(item.attr);
            } finally {
                List<Type> loaded = vals;
                // Runs under the session lock: it turns polling off with -1 once no load is
                // running, and for the latest load swaps the bar for the checkboxes if expanded.
                ui.access((Serializable & Command) () -> {
                    if (--pendingLoads == 0)
                        ui.setPollInterval(-1);
                    if (seq != loadSeq)
                        return;
                    dbVals = loaded;
                    if (expanded) {
                        valPanel.removeAll();
                        if (loaded != null)
                            loadChecks();
                    }
                });
            }
        }).start();
        // Polls every 200 ms so the client picks up the result of the access call.
        UI.getCurrent().setPollInterval(200);
    }

    /**
     * Collapses through expandFilter, which also empties the panel. The title is reset only when
     * the parent reports no filter at all.
     */
    public void clear() {
        dbVals = null;
        loadSeq++;
        if (expanded)
            expandFilter();
        if (parent.isEmptyFilter())
            titleLabel.setText(item.caption);
        intervalLayout = null;
        intervalCombo = null;
    }

    /**
     * Finds the dbVals entry with this name and returns its id, or 0 if absent; filterValPanel
     * shows a positive id as a count badge.
     */
    private int countFlt(String s) {
        Type type = StreamDM.streamDM(dbVals).filterFirst(tp -> tp.name.equals(s));
        return type == null ? 0 : type.id;
    }

    /**
     * Shows at most five values, taken from all values or from those matching startVal. It then
     * appends ticked rows for the selected names that were not shown.
     */
    private void loadChecksVals(String startVal) {
        checkPanels.clear();
        checks.clear();
        List<String> parentFilter = parent.currentFilter(item.attr);
        // A copy is made because filterValPanel removes each shown name from it.
        List<String> current = parentFilter == null ? new ArrayList<>() : new ArrayList<>(parentFilter);
        if (DMUtils.isEmpty(startVal))
            StreamDM.streamDM(dbVals).limit(5).forEach(val -> filterValPanel(val, current));
        else
            StreamDM.streamDM(dbVals).filter(pt -> DMUtils.checkContains(pt.name, startVal)).limit(5).forEach(val -> {
                filterValPanel(val, current);
            });
        // Remaining names pass a null current, so their rows are ticked. For example, if "A" and
        // "Z" are selected and only "A" is among the five shown, "Z" is appended ticked.
        StreamDM.streamDM(current).forEach(s -> filterValPanel(Type.of(countFlt(s), s), null));
    }

    private void loadChecks() {
        // The search box appears only for more than five values. Each keystroke removes the value
        // rows and rebuilds them for the typed text.
        if (dbVals != null && dbVals.size() > 5)
            valPanel.edit("")
                    .eagerChangedMode()
                    .withPlaceholder(LC.enterText)
                    .withChanger(val -> {
                        StreamDM.streamDM(checkPanels).forEach(lv -> valPanel.remove(lv.ctrl()));
                        loadChecksVals(val);
                    });
        loadChecksVals("");
    }

    private void filterValPanel(Type val, List<String> current) {
        LayoutVG layout = valPanel.layoutH(true);
        checkPanels.add(layout);
        // A null current means the row is ticked; ticking or unticking calls parent.findFilter at
        // once.
        CheckCtrl cc = layout.check("", current == null || current.contains(val.name)).withWidth(20).withMargin(null, -4)
                .withChanger(bval -> parent.findFilter());
        checks.put(cc, Attr.of(item.attr, val.name));
        if (current != null)
            current.remove(val.name);
        // An empty name shows the not-specified label, while the Attr still carries the empty
        // name.
        SpanCtrl sc = layout.span(DMUtils.isEmpty(val.name) ? LC.notSpecified : val.name).withWidth(130).withHeight(32).withHint(val.name);
        parent.setStyle(sc, ".v-label-filterVal");
        if (val.id > 0)
            parent.setStyle(layout.span(DMUtils.assertNull(val.id)), ".v-label-filterCount");
    }

    /**
     * An edit field is parsed as a double and stored via toString, so "5" becomes "5.0". A date
     * becomes timeWin of its start of day, and unparsed or empty input leaves s1 as "".
     */
    private void collectIntervalField(Component c, AtomicReference<String> s1) {
        if (c instanceof EditCtrl)
            DMUtils.parseDouble(((EditCtrl)c).getValue(), dbl -> s1.set(dbl.toString()));
        else
        if (c instanceof DateCtrl) {
            DateCtrl df = (DateCtrl)c;
            if (df.getValue() != null)
                s1.set(DMUtils.assertNull(DMUtils.timeWin(df.getValue().atStartOfDay())));
        }
    }

    /**
     * full-filter collect
     * @param res - receives the filter parameters
     */
    public void collect(List<Attr> res) {
        // Interval mode collects the from and to values by id prefix before deciding what to emit.
        if (intervalLayout != null) {
            int key = intervalCombo.valueKey();
            AtomicReference<String> s1 = new AtomicReference<>("");
            AtomicReference<String> s2 = new AtomicReference<>("");
            List<Component> children = FormBuilder.childStream(intervalLayout.ctrl()).toList();
            for (Component c : children) {
                if (c.getId().isPresent() && c.getId().get().startsWith("fromctrl"))
                    collectIntervalField(c, s1);
                else
                if (c.getId().isPresent() && c.getId().get().startsWith("toctrl"))
                    collectIntervalField(c, s2);
            }
            // Key 6 emits [from, to] only when both are set. Other keys emit [operator label,
            // value]; for example ">=" with 10 gives ">=" and "10.0". Either case marks the title
            // " (1)".
            if (key == 6) {
                if (DMUtils.isNotEmpty(s1.get()) && DMUtils.isNotEmpty(s2.get())) {
                    res.add(Attr.of(item.attr, s1.get()));
                    res.add(Attr.of(item.attr, s2.get()));
                    titleLabel.setText(item.caption + " (1)");
                } else
                    titleLabel.setText(item.caption);
            }
            else
            if (DMUtils.isNotEmpty(s1.get())) {
                res.add(Attr.of(item.attr, intervalCombo.valueLabel()));
                res.add(Attr.of(item.attr, s1.get()));
                titleLabel.setText(item.caption + " (1)");
            } else
                titleLabel.setText(item.caption);
        } else {
            // Checkbox mode emits one Attr per ticked box in HashMap order, which need not match
            // the display order, and appends the count to the title.
            AtomicInteger cnt = new AtomicInteger(0);
            checks.forEach((k, v) -> {
                if (k.getValue()) {
                    res.add(v);
                    cnt.set(cnt.get() + 1);
                }
            });
            titleLabel.setText(cnt.get() == 0 ? item.caption : item.caption + " " + DMUtils.wrapRnd(cnt));
        }
    }

    /**
     * Holds the default UI texts; OF obtains the instance from DmData.LC under
     * "chart.searchFilter".
     */
    private static class Locale {
        public String from = "от";
        public String to = "до";
        public String expand = "Развернуть";
        public String interval = "интервал";
        public String validateIntErr = "Значением должно быть целое число в диапазоне от -2147483648 до 2147483647";
        public String validateDblErr = "Значением должно быть число с плавающей точкой";
        public String apply = "применить";
        public String enterText = "Введите текст";
        public String notSpecified = "не задано";

        private static SearchFilterPanel.Locale OF() {
            return DmData.LC("chart.searchFilter", SearchFilterPanel.Locale.class);
        }
    }

}
