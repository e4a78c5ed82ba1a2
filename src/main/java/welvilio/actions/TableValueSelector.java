/*
 * Shows a selection dialog over a list of table rows. show builds it, and the constructor lays out
 * an optional search bar, the grid and an optional clear-link anchor. initTable then fills the
 * grid with one Object[] per RowResult: its cells follow tableCols and its last element is the
 * row's node. That trailing value is what lastLong(row) is compared with and passed on for:
 * preselecting start, looking up face styles in faceData, and handing to selector. A double click
 * on a grid row or a cell label, and the dialog's save, all go through okClick.
 */
package welvilio.actions;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.function.ValueProvider;

import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Table;
import datamaster.db.structs.RowResult;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.AttrTypes;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.actions.search.Searcher;
import welvilio.attrs.AttrTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.checkContains;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.lastLong;
import static datamaster.utils.DMUtils.strDate;
import static datamaster.utils.StreamDM.streamDM;
import static welvilio.attrs.searchtable.STBase.doubleFormatVal;

public class TableValueSelector extends Dlg {
    /**
     * The field values are the default texts; OF() obtains an instance through DmData.LC under the
     * key "dlg.tblSelector".
     */
    static private class Locale {
        public String selectVal    = "Выбрать значение";
        public String hint         = "введите значение для поиска";
        public String find         = "Найти";
        public String clear        = "Очистить";
        public String clearLink    = "Сбросить ссылку";
        public String gotoS        = "Перейти";
        public String notSelectedVal = "Значение не выбрано";

        private static Locale OF() {
            return DmData.LC("dlg.tblSelector", Locale.class);
        }
    }

    /**
     * start is the node id to preselect, or -1 for none. clearLink may be null, in which case no
     * reset anchor is shown. selector may be null, and a pick then only reports success to the
     * caller.
     */
    static public void show(int attr, List<RowResult> rows, long start, List<Table.Col> tableCols, boolean filter, Runnable clearLink, BiConsumer<Long, Object[]> selector) {
        new TableValueSelector(attr, rows, start, tableCols, filter, clearLink, selector).open();
    }

    private final  List<Table.Col> tableCols;
    /**
     * Header names are built one at a time by AttrTable.realColName, which also receives this list
     * of names built so far.
     */
    private List<String> cols = null;
    private GridFlow<Object[]> tbl;
    private final long start;
    private final List<RowResult> rows;
    private final BiConsumer<Long, Object[]> selector;
    private EditCtrl tfFilter;
    /**
     * Maps a node id to its style and is created lazily. It stays null when no face styles are
     * configured or every row's style is -1, and is then passed as null to DivCtrl.wrapStyle.
     */
    private Map<Long, Integer> faceData;
    private final Locale LC = Locale.OF();

    private TableValueSelector(int attr, List<RowResult> rows, long start, List<Table.Col> tableCols, boolean filter, Runnable clearLink, BiConsumer<Long, Object[]> selector) {
        super(700, 400);

        setTitle(LC.selectVal);
        this.start = start;
        this.rows = rows;
        this.tableCols = tableCols;
        this.selector = selector;

        List<String> faceStyles = FDL.conf().tableFaceStyles(attr);

        if (filter) {
            LayoutVG hl = content.layoutH(30).withMargin(null, 4);
            tfFilter = hl.edit(true).withPlaceholder(LC.hint);
            // The lambda gives the filter the text of cell i of a row, via assertNull on that
            // cell.
            hl.btn(LC.find, () -> tbl.setFilter(tfFilter.getValue(), (array, i) -> assertNull(array[i]))).withMinWidth(80).withMargin(0, 0).asStandart();
            hl.btn(LC.clear, () -> {
                // Emptying the field also changes rendering, because the label renderer only
                // builds HTML while the field has text.
                tfFilter.setValue("");
                tbl.setFilter(null, null);
            }).withMinWidth(90).withMargin(8, 0).asStandart();

            tbl = content.grid();
        } else {
            tbl = content.grid();
            tbl.withMargin(null, 4);
        }
        // The anchor runs clearLink and closes the dialog without calling selector.
        if (clearLink != null) {
            Styles.set(downAnchor(LC.clearLink, () -> {
                clearLink.run();
                close();
            }, 0), "flex", "auto");
        }

        initTable(faceStyles);
    }

    @Override
    protected boolean save() {
        // Returns false and shows the not-selected error when no row is selected.
        return okClick(tbl.selected());
    }

    private void initTable(List<String> faceStyles) {
        tbl.dblClicker((item, col) -> {
            if (okClick(item)) {
                close();
            }
        });
        // When tableCols is null the grid gets no columns and no rows.
        if (tableCols != null) {
            cols = new ArrayList<>();
            StreamDM.intRange(0, tableCols.size(), i -> {
                Table.Col tci = tableCols.get(i);
                String colname = AttrTable.realColName(tci, tableCols, cols);
                Grid.Column<Object[]> column;
                // Non-numeric columns whose intParam2 is not 5 or 4 and whose intParam1 is not -3
                // or -4 get a clickable label. All other columns render the raw cell through
                // wrapFace.
                if (!AttrTypes.isNumeric(tci.intParam2) && tci.intParam2 != 5) {
                    if (tci.intParam2 != 4 && tci.intParam1 != -3 && tci.intParam1 != -4) {
                        column = tbl.colCtrl((ValueProvider<Object[], ?> & Serializable) row -> {
                            // Node cells show their label, and other cells go through assertNull
                            // to a string.
                            String val = row[i] instanceof Node? ((Node)row[i]).label : assertNull(row[i]);
                            if (tci.intParam1 == -5) {
                                val = isEmpty(val) ? "" : "+";
                            }
                            SpanCtrl lbl;
                            // The filter text is read each time a cell renders. Value and filter
                            // are both HTML-escaped before the value is passed to
                            // Searcher.highlightFilter. For example, value "a<b" with filter "<"
                            // becomes "a&lt;b" with filter "&lt;".
                            if (tfFilter != null && isNotEmpty(tfFilter.getValue())) {
                                String sfilter = tfFilter.getValue();
                                String html = escapeHtml(val);
                                if (isNotEmpty(val) && checkContains(val, sfilter)) {
                                    html = Searcher.highlightFilter(html, escapeHtml(sfilter));
                                }
                                lbl = SpanCtrl.of("").asHtml(html);
                            } else {
                                lbl = SpanCtrl.of(val);
                            }
                            lbl.withHint(val);
                            lbl.withSizeFull();
                            // The label handles its own clicks. A single click selects the row,
                            // comparing by reference and changing the selection only when it
                            // differs. A double click confirms and closes, like the grid's
                            // dblClicker.
                            lbl.addClickListener(e -> {
                                if (e.getClickCount() > 1) {
                                    if (okClick(row)) {
                                        close();
                                    }
                                } else {
                                    if (tbl.selected() != row) {
                                        tbl.deselectAll();
                                        tbl.select(row);
                                    }
                                }
                            });

                            return wrapFace(lbl, lastLong(row), faceStyles, tci);
                        });
                    } else {
                        column = tbl.colCtrl((ValueProvider<Object[], ?> & Serializable) row -> wrapFace(row[i], lastLong(row), faceStyles, tci));
                    }
                } else {
                    column = tbl.colCtrl((ValueProvider<Object[], ?> & Serializable) row -> wrapFace(row[i], lastLong(row), faceStyles, tci));
                }
                column.setHeader(colname);
                if (tci.width != -1) {
                    column.setWidth(tci.width + "px");
                }
                column.setSortable(true);
            });

            tbl.withColsResizable();

            rows.forEach(rr -> {
                // Cells are taken from the RowResult by each column's intParam1, so row[i] lines
                // up with grid column i.
                List<Object> lst = streamDM(tableCols).mapList(tc -> rr.cell(tc.intParam1));
                // the node id goes last in each row
                lst.add(rr.node);
                if (isNotEmpty(faceStyles) && rr.style != -1) {
                    if (faceData == null) {
                        faceData = new HashMap<>();
                    }
                    faceData.put(rr.node, rr.style);
                }

                tbl.add(lst.toArray());
            });

            if (start != -1) {
                // Finds the first row whose trailing id equals start, then scrolls to that row's
                // index so the preselected row is visible.
                Object[] val = (Object[]) tbl.stream().filterFirst(row -> lastLong(row) == start);
                if (val != null) {
                    tbl.select(val);
                    tbl.scrollToIndex(tbl.index(val));
                }
            }
        }
    }

    Component wrapFace(Object obj, long id, List<String> faceStyles, Table.Col col) {
        // A strParam of one character or "-1" falls back to "dd.MM.yyyy". For example, "R0.00" is
        // kept, and because it starts with R the span is right-aligned.
        String format = col.strParam.length() > 1 && !"-1".equals(col.strParam) ? col.strParam : "dd.MM.yyyy";
        Component ctrl;
        // Components built by the label renderer pass through unchanged; only plain values are
        // formatted.
        if (obj instanceof Component) {
            ctrl = (Component) obj;
        } else {
            if (obj instanceof Double) {
                // A Double is first formatted by doubleFormatVal, and strDate is then applied to
                // that result with the same format.
                obj = doubleFormatVal(obj, format);
            }
            ctrl = SpanCtrl.of(strDate(obj, format)).withMargin(4);
            if (isNotEmpty(format) && format.startsWith("R")) {
                Styles.set(ctrl, "float", "right", "text-align", "right", "margin-right", "4px");
            }
        }
        return DivCtrl.wrapStyle(ctrl, faceStyles, faceData, id);
    }

    /**
     * A null row shows the error and returns false. Otherwise selector gets the row's trailing id
     * and the whole row, and true tells the callers to close.
     */
    private boolean okClick(Object[] row) {
        if (row != null) {
            if (selector != null) {
                selector.accept(lastLong(row), row);
            }
            return true;
        } else {
            FDL.error(LC.notSelectedVal);
        }
        return false;
    }


    /**
     * Escapes the five HTML-special characters one at a time, so "a&b" becomes "a&amp;b". Null
     * stays null.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Applies fixed widths to cols through Table.Col.initFixedWidthCols, using the table params
     * configured for attr.
     */
    static public void initFixedWidth(List<Table.Col> cols, int attr) {
        Table.Col.initFixedWidthCols(cols, FDL.conf().tableParams(attr));
    }
}
