/*
 * Shows the query results of a card attribute in a grid or tree grid. On load it picks one STBase
 * variant (grouped, tree, file, statistic or classic), then sends paging, filtering, context-menu
 * commands, export and the reading of selections through that variant. In the usual flow,
 * showModalValue may wrap the control with a filter field or swap in a TreeGridFlow. It then calls
 * show to store the control and load to build searchTable. page turns the filter text, columns,
 * interval and sort into an STQuery and fetches rows through FDL.mine(). The shared state is
 * searchTable, filter and tableParams, and selected rows are always turned into node ids by
 * reading the last element of each row array.
 */
package welvilio.attrs;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.selection.MultiSelectionEvent;
import com.vaadin.flow.data.selection.SelectionListener;

import datamaster.db.conf.ConfParams;
import datamaster.db.dataobjects.CardAttr;
import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Table;
import datamaster.db.dataobjects.TableParams;
import datamaster.db.structs.DataTable;
import datamaster.db.structs.RowResults;
import datamaster.db.structs.STQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.Styles;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.ContextMenuCtrl;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.TreeGridFlow;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.ui.RES;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.actions.SystemCommands;
import welvilio.actions.importdata.ExportFiles;
import welvilio.attrs.searchtable.STBase;
import welvilio.attrs.searchtable.STClassic;
import welvilio.attrs.searchtable.STFiles;
import welvilio.attrs.searchtable.STGroup;
import welvilio.attrs.searchtable.STStat;
import welvilio.attrs.searchtable.STTree;
import welvilio.card.ICard;
import welvilio.card.ModalWin;
import welvilio.common.ExcelExport;
import welvilio.common.FileWorker;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class AttrSearchTable extends AttrBase {

    /**
     * Holds the variant that load chose. It stays null until load runs with a non-empty column
     * list, so menus, saveProfile, setStartNodes and selectedWithFlag all assume load has already
     * built it.
     */
    private STBase searchTable;
    /**
     * Holds the CSS class for context menus, computed once by Styles.standartCss(1) on the first
     * menu. Null means it has not been computed yet, and an empty result means no class is
     * applied.
     */
    private String cmStyleCss = null;
    /**
     * Only initFilterControls creates this field. page reads a null filter as empty filter text,
     * so tables without a filter field query unfiltered.
     */
    private EditCtrl filter;


    public AttrSearchTable(ICard pcard, CardAttr cai) {
        super(pcard, cai);
    }

    public ICard card() {
        return card;
    }

    public boolean canChange() {
        return changable;
    }

    public int intParam1() {
        return cardAttr.intParam2;
    }

    public EditCtrl filter() {
        return filter;
    }

    /**
     * Creates TableParams lazily from the attribute id, then loads it from configuration while its
     * loaded flag is false. Later calls reuse the same instance, so the configuration is read at
     * most once per load state.
     */
    public List<String> faceStyles() {
        if (tableParams == null) {
            tableParams = new TableParams(cardAttr.id, "", false);
        }
        if (!tableParams.loaded) {
            FDL.conf().tableParamsLoad(tableParams);
        }
        return tableParams.faceStyles;
    }


    /**
     * Does nothing when table() returns null.
     */
    public void refresh() {
        if (table() != null) {
            table().refreshAll();
        }
    }

    /**
     * Returns null when cell is null or its id is -1. Otherwise the anchor shows the cell label
     * and passes cell.id to navLink on click.
     */
    public static AnchorCtrl initLinkControl(Node cell, Consumer<Long> navLink) {
        AnchorCtrl oRes = null;
        if (cell != null && cell.id != -1L) {
            oRes = AnchorCtrl.of(cell.label).withCmd(() -> navLink.accept(cell.id));
        }
        return oRes;
    }

    /**
     * Columns are removed only for a plain grid. Resetting loaded lets load get past its guard and
     * choose a variant again from fresh results.
     */
    public void reload() {

        if (ctrl().isTable()) {
            ctrl().table().removeAllColumns();
        }
        loaded = false;
        load();
    }


    /**
     * loaded is set before the column check, so an attribute with no columns stays marked loaded
     * with a null searchTable until reload. The variant is chosen in this order: a non-empty
     * grouper gives STGroup with no prefetched results, a tree control gives STTree with its own
     * data, and otherwise the first page decides. For example, a result that is not a file table
     * and has statAttr 3 selects STStat.
     */
    @Override
    public void load() {

        if (loaded) return;
        loaded = true;
        if (DMUtils.isEmpty(tableCols())) {
            return;
        }
        RowResults stResults;

        if (DMUtils.isNotEmpty(tableParams.grouper)) {
            searchTable = new STGroup(this, ctrl());
            stResults = null;
        } else if (ctrl().isTreeTable()) {
            searchTable = new STTree(this, ctrl());
            stResults = searchTable.stData();
        } else {
            stResults = firstPage();

            if (stResults.isFileTable) {
                searchTable = new STFiles(this, ctrl());
            } else if (stResults.statAttr > 0) {
                searchTable = new STStat(this, ctrl());
            } else {
                searchTable = new STClassic(this, ctrl());
            }
        }

        // Only the non-grouped paths fetch results, so only they can push calculated attribute
        // values to the card.
        if (stResults != null) {
            if (stResults.calcedMap != null) {
                card().showCalcAttrs(stResults.calcedMap);
            }
        }

        searchTable.load(stResults, false);
    }


    /**
     * Reruns the query from row zero with the current filter text, passing true to mark it as a
     * filter load, and then saves the profile. The search icon and clearing the field both trigger
     * this.
     */
    private void loadFilter() {

        searchTable.load(ctrl().isTreeTable() ? searchTable.stData() : firstPage(), true);
        searchTable.saveProfile();

    }

    /**
     * Fetches the first 50 rows with sort index -1 and the ascending flag false.
     */
    private RowResults firstPage() {
        return page(0, 50, -1, false);
    }

    /**
     * Rows come from one of three sources. A card that is not a ModalWin queries with its card
     * map. A ModalWin with non-empty data queries from the start nodes in that comma-separated
     * list, dropping -1, so "12,-1,40" gives [12, 40]. Any other ModalWin runs the plain paged
     * query.
     */
    public RowResults page(int start, int cnt, int sort, boolean sortasc) {

        String filterVal = filter == null ? "" : DMUtils.assertNull(filter.getValue());

        STQuery query = STQuery.of(attr(), node(), card.type()).withCols(tableCols()).
                withFilter(filterVal).
                withInterval(start, cnt).withSort(sort, sortasc).withCalcFaceType().withTableParams(tableParams);


        RowResults stData;
        if (!(card() instanceof ModalWin)) {
            stData = FDL.mine().stPage(query.withCard(card().cardMap()));
        } else if (DMUtils.isNotEmpty(DMUtils.assertNull(data))) {
            List<Long> startNodes = StreamDM.streamDM(DMUtils.assertNull(data).split(",")).map(DMUtils::parseLong).filterList(l -> l != -1L);
            stData = FDL.mine().stNodes(query, startNodes);
        } else {
            stData = FDL.mine().stPage(query);
        }

        return stData;
    }


    @Override
    public void show(Component ctrl, Component bctrl) {
        // Only grids and tree grids become this attribute's control. Any other component is hidden
        // and leaves the stored control unchanged.
        if (ctrl instanceof GridFlow || ctrl instanceof TreeGridFlow) {
            setCtrl(ctrl);
        } else {
            ctrl.setVisible(false);
        }
    }

    /**
     * Appends "name:value;" only when the element has that style, so a width of 300px adds
     * "width:300px;" and a missing one adds nothing.
     */
    private void fillStyle(Component ctrl, String param, StringBuilder sb) {
        String sParam = Styles.elemCss(ctrl, param);
        if (DMUtils.isNotEmpty(sParam)) {
            sb.append(param).append(":").append(sParam).append(";");
        }
    }

    /**
     * Collects the size and position of the control as an inline CSS string, for example
     * "width:100%;top:10px;", so a replacement component can take over its place.
     */
    private String ctrlParams(Component ctrl) {
        StringBuilder sb = new StringBuilder();
        fillStyle(ctrl, "width", sb);
        fillStyle(ctrl, "height", sb);
        fillStyle(ctrl, "top", sb);
        fillStyle(ctrl, "left", sb);
        fillStyle(ctrl, "right", sb);
        fillStyle(ctrl, "bottom", sb);

        return sb.toString();
    }

    /**
     * With no captured geometry, the component fills its container. The cast assumes the component
     * implements HasSize.
     */
    private void setCtrlParams(Component ctrl, DivCtrl layout, String css) {
        if (DMUtils.isEmpty(css)) {
            ((HasSize) ctrl).setSizeFull();
            layout.add(ctrl);
        } else {
            layout.add(ctrl, css);
        }
    }


    /**
     * The original geometry is captured before the control moves into the vertical layout with the
     * filter, so the layout can take over the control's place in the DivCtrl. When the params ask
     * for a tree or a grouper, a TreeGridFlow with the same id replaces the control in whichever
     * parent holds it at that point. It takes the geometry in a DivCtrl and full size in a
     * VerticalLayout. Reassigning ctrl makes show store the tree grid rather than the removed
     * control.
     */
    @Override
    public void showModalValue(Component ctrl, Object... args) {
        boolean hasFilter = FDL.conf().hasFilterField(attr());
        if (hasFilter && ctrl.getParent().isPresent() && ctrl.getParent().get() instanceof DivCtrl) {
            DivCtrl parent = (DivCtrl) ctrl.getParent().get();
            String params = ctrlParams(ctrl);
            LayoutVG vcontrol = LayoutVG.ver();
            initFilterControls(vcontrol, ctrl, "", "");
            Styles.set(ctrl, "position", "relative");
            setCtrlParams(vcontrol.ctrl(), parent, params);
        }

        if (tableParams != null && (tableParams.isTree || tableParams.grouper != null)) {
            TreeGridFlow<Object[]> tt = new TreeGridFlow<>();
            tt.setId(FormBuilder.ctrlId(ctrl));

            if (ctrl.getParent().isPresent() && ctrl.getParent().get() instanceof DivCtrl) {
                DivCtrl hc = (DivCtrl) ctrl.getParent().get();
                setCtrlParams(tt, hc, ctrlParams(ctrl));
                hc.remove(ctrl);

            } else if (ctrl.getParent().isPresent() && ctrl.getParent().get() instanceof VerticalLayout) {
                VerticalLayout hc = (VerticalLayout) ctrl.getParent().get();
                tt.setSizeFull();
                hc.add(tt);
                hc.remove(ctrl);
            }
            ctrl = tt;
        }


        show(ctrl, null);
        load();
    }

    /**
     * Adds no listener unless a child panel is configured. In multi-select mode, the child card
     * shows the id of the first added row, or of the first removed row when nothing was added, so
     * deselecting a row also opens its card. In single-select mode an empty row passes -1.
     */
    public void initChildCards(Grid<Object[]> tbl) {
        if (DMUtils.isNotEmpty(childPanel)) {
            if (tableParams != null && tableParams.hasMultiSelect) {
                tbl.addSelectionListener((SelectionListener & Serializable) e -> {
                    MultiSelectionEvent<Grid<Object[]>,Object[]> me = (MultiSelectionEvent)e;
                    Long litem = null;
                    if (DMUtils.isNotEmpty(me.getAddedSelection())) {
                        litem = StreamDM.streamDM(me.getAddedSelection()).map(DMUtils::lastLong).first(null);
                    } else if (DMUtils.isNotEmpty(me.getRemovedSelection())) {
                        litem = StreamDM.streamDM(me.getRemovedSelection()).map(DMUtils::lastLong).first(null);
                    }
                    if (litem != null) {
                        showChildCard(litem);
                    }
                });
            } else {
                tbl.addSelectionListener((SelectionListener & Serializable) e -> e.getFirstSelectedItem()
                        .ifPresent(item -> showChildCard(DMUtils.isEmpty(item) ? -1L : DMUtils.lastLong(item))));
            }


        }
    }

    /**
     * Style values from the CSS class are read first, and entries of sStyle such as "a:b;c:d"
     * override them. Entries that do not split into exactly two parts, like "x" or "a:b:c", are
     * ignored. The field starts with the saved table filter. Defaults apply when keys are absent:
     * max-width 400px, height 28px, a built-in placeholder and the search icon. A custom icon
     * value is used as base64 PNG data. Typed text runs a query only through the icon click, and
     * after that the grid control is added below the field at full size.
     */
    public void initFilterControls(LayoutVG layout, Component ctrl, String className, String sStyle) {
        Map<String, String> mp = Styles.fillCssMap(className);
        if (DMUtils.isNotEmpty(sStyle)) {
            StreamDM.streamDM(sStyle.split("[;]")).forEach(st -> {
                String[] sSplit = st.split("[:]");
                if (sSplit.length == 2) {
                    mp.put(sSplit[0].trim(), sSplit[1].trim());
                }
            });
        }
        filter = layout.edit(true).withBorder().withClearBtn().withValue(tableParams == null ? "" : tableParams.tableFilter);
        if (mp.containsKey("--dm-grid-filter-font-family")) {
            Styles.set(filter, "font-family", mp.get("--dm-grid-filter-font-family"));
        }
        if (mp.containsKey("--dm-grid-filter-font-size")) {
            Styles.set(filter, "--dm-tf-fontsize", mp.get("--dm-grid-filter-font-size"));
        }
        if (mp.containsKey("--dm-grid-filter-font-weight")) {
            Styles.set(filter, "font-weight", mp.get("--dm-grid-filter-font-weight"));
        }
        if (mp.containsKey("--dm-grid-filter-margin")) {
            Styles.set(filter, "margin", mp.get("--dm-grid-filter-margin"));
        } else {
            filter.withMargin(null, null, null, 2);
        }
        Styles.set(filter, "padding", "0", "max-width", mp.getOrDefault("--dm-grid-filter-width", "400px"));
        String sH = mp.getOrDefault("--dm-grid-filter-height", "28px");
        Styles.set(filter, "height", sH, "--dm-tf-height", sH);
        filter.withPlaceholder(mp.getOrDefault("--dm-grid-filter-placeholder", "Введите запрос"));
        if (mp.containsKey("--dm-grid-filter-background-color")) {
            Styles.set(filter, "--dm-tf-back-color", mp.get("--dm-grid-filter-background-color"));

        }
        if (mp.containsKey("--dm-grid-filter-color")) {
            Styles.set(filter, "color", mp.get("--dm-grid-filter-color"));
        }
        ImageCtrl suffixImg;
        if (mp.containsKey("--dm-grid-filter-icon")) {
            suffixImg = ImageCtrl.of("data:image/png;base64," + mp.get("--dm-grid-filter-icon")).withSize(16);
        } else {
            suffixImg = Icons.search();
        }

        if (mp.containsKey("--dm-grid-filter-icon-margin")) {
            Styles.set(suffixImg, "margin", mp.get("--dm-grid-filter-icon-margin"));
        } else {
            suffixImg.withMargin(null, null, 4, null);
        }

        filter.setSuffixComponent(suffixImg.withCmd(this::loadFilter));
        // reload the table when the user clears the filter
        filter.addValueChangeListener(e -> {
            if (e.isFromClient() && DMUtils.isEmpty(e.getValue())) {
                loadFilter();
            }
        });


        ((HasSize) ctrl).setSizeFull();
        layout.add(ctrl);

    }

    /**
     * Returns null when no menu XML is configured for the attribute. The condition maps are filled
     * only when mpVisConds is non-null, and mpEnConds is passed through as given.
     */
    public static List<Object[]> tableMenu(int idAttr, Map<String, List<Cond>> mpVisConds, Map<String, List<Cond>> mpEnConds) {
        String sxml = FDL.conf().tableMenu(idAttr);
        if (DMUtils.isEmpty(sxml)) return null;

        List<Object[]> lst = DataTable.CONTEXT_MENU_TYPES().fromXml(sxml);
        if (mpVisConds != null) {
            ConfParams.parseCtrlConds(sxml, mpVisConds, mpEnConds, true, true);
        }
        return lst;
    }

    /**
     * A negative intParam2 uses the configured XML menu. It picks the first entry whose first
     * element equals the node type of the selected row, and with no selection the type is -1. If
     * nothing matches, the default {-1, ""} yields an empty string and no menu is built. Script
     * items run a card command with a formatted log string, and system items are checked for
     * access before being wired. A non-negative intParam2 builds the stored table menu instead.
     */
    private void showMenu(ContextMenuCtrl.GridCM<Object[]> gcm, long node) {

        if (cmStyleCss == null) {
            cmStyleCss = Styles.standartCss(1);
        }
        if (DMUtils.isNotEmpty(cmStyleCss)) {
            gcm.setClassName(cmStyleCss);
        }
        if (cardAttr.intParam2 <0) {

            Map<String, List<Cond>> mpVisConds = new HashMap<>();
            Map<String, List<Cond>> mpEnConds = new HashMap<>();
            List<Object[]> lst = tableMenu(attr(), mpVisConds, mpEnConds);
            int idt = node == -1L ? -1 : FDL.node().type(node);
            String sm = lst == null ? "" : StreamDM.streamDM(lst).filterFirst(olst -> idt == DMUtils.parseInt(olst[0].toString()), new Object[]{-1, ""})[1].toString();
            if (sm.isEmpty()) return;

            gcm.construct(sm, mpVisConds, node);
            gcm.scriptItems.forEach((cmi, value) -> cmi.addMenuItemClickListener((ComponentEventListener & Serializable) event -> card.runCommand(String.format(Locale.OF().logCmdST, DMUtils.assertNull(node()), value[0]), value[1], false, node, this)));
            gcm.systemItems.forEach((cmi, value) -> {
                SystemCommands.checkAccess(value, node, StreamDM.singleList(cmi));
                cmi.addMenuItemClickListener((ComponentEventListener & Serializable) event -> card.systemCommand(value, this, node));
            });
        } else {
            gcm.constructTable(cardAttr.intParam2);
            // system command codes of the table context menu
            gcm.systemItems.forEach((cmi, value) -> {
                switch (value) {
                    // Records the node before running the command, then refreshes the provider
                    // from the first page so the grid shows the command's effect.
                    case 1002:
                        cmi.addMenuItemClickListener((ComponentEventListener & Serializable) event -> {
                            card().setTableNode(attr(), node);
                            card.systemCommand(value, this, node);
                            searchTable.setProvider(firstPage());
                        });
                        break;
                    case 1010:
                        cmi.addMenuItemClickListener((ComponentEventListener & Serializable) event -> card.systemCommand(value, null, node));
                        break;
                    case 1071:
                        cmi.addMenuItemClickListener((ComponentEventListener & Serializable) event -> {
                            navigate(node);
                            card().setTableNode(attr(), node);
                        });
                        break;
                    case 1075:
                        // Adds expand and collapse items only for the grouped variant. Other
                        // system codes get no listener.
                        cmi.addMenuItemClickListener((ComponentEventListener & Serializable) event -> printTable());
                        if (searchTable instanceof STGroup) {
                            cmi.getContextMenu().addItem(extraCMItem("Раскрыть все"),
                                    (ComponentEventListener & Serializable) event -> ((STGroup) searchTable).expand(true));
                            cmi.getContextMenu().addItem(extraCMItem("Свернуть все"),
                                    (ComponentEventListener & Serializable) event -> ((STGroup) searchTable).expand(false));
                        }
                        break;
                    case 1093:
                        cmi.addMenuItemClickListener((ComponentEventListener & Serializable) event -> exportFiles());
                        break;
                    default:
                        break;
                }
            });
        }
    }

    /**
     * Builds a horizontal layout holding a single span that truncates with an ellipsis, used as a
     * menu item.
     */
    private Component extraCMItem(String title) {
        LayoutVG hor = LayoutVG.hor(true);

        hor.span(title).withMargin(4).withEllipsis();
        return hor.ctrl();
    }

    /**
     * Node ids are read from the selection each time a callback runs. Any grid that is not a
     * GridFlow is cast to TreeGridFlow. Only the grouped tree variant gets a header menu.
     */
    public void initContextMenu(Grid<Object[]> tbl) {
        if (tbl instanceof GridFlow){
            GridFlow<Object[]> tblFlow = (GridFlow<Object[]>)tbl;
            tblFlow.contextMenu(cm -> showMenu(ContextMenuCtrl.GridCM.of(cm), longValue(tbl)),cm->searchTable.showHeaderMenu(cm));
        }
        else{
            TreeGridFlow<Object[]> tblFlow = (TreeGridFlow<Object[]>)tbl;
            if (searchTable instanceof STGroup) {
                tblFlow.contextMenu((cm, item) -> showMenu(ContextMenuCtrl.GridCM.of(cm), longValue(tbl)),cm->searchTable.showHeaderMenu(cm));
            } else {
                tblFlow.contextMenu((cm, item) -> showMenu(ContextMenuCtrl.GridCM.of(cm), longValue(tbl)));
            }
        }
    }

    /**
     * Exports the plain grid, or the tree grid when there is none, on a background thread. Totals
     * are turned off only for a plain grid without a footer, so a tree export always keeps them.
     */
    public void printTable() {
        Grid<?> tbl = table();
        Grid<?> grd = tbl == null ? ctrl().treeTable() : tbl;
        if (grd != null) {
            Dlg.thread(waitWin -> {
                ExcelExport excelExport = new ExcelExport(grd, Locale.OF().table);
                if (table() != null && !table().hasFooter()) {
                    excelExport.withDisplayTotals(false);
                }
                Dlg.finishThread(waitWin, excelExport::export);
            });
        }

    }


    /**
     * Each row becomes a Node whose id is the last element and whose label is the first. The UI
     * and export path are captured on the request thread because the callback runs inside
     * Dlg.thread and needs UI.setCurrent before ExportFiles.start. The callback array holds the
     * ids, a sign flag and file positions per id. A null result shows an error, and any other
     * result opens the produced zip as export.zip.
     */
    public void exportFiles() {

        List<Object[]> data = table().nodes();
        List<Node> nodes = StreamDM.streamDM(data).mapList(val -> Node.of((long)val[val.length - 1], DMUtils.assertNull(val[0])));
        UI currentUI = UI.getCurrent();
        String path = RES.exportPath();
        ExportFiles.showNodes(nodes, true, array -> Dlg.thread(waitWin -> {
            List<Long> ids = (List<Long>) array[0];
            boolean flagSign = (boolean)array[1];
            Map<Long, List<Integer>> mpFilesPos = (Map<Long, List<Integer>>) array[2];
            UI.setCurrent(currentUI);
            String res = ExportFiles.start(ids, flagSign, mpFilesPos, path);

            Dlg.finishThread(waitWin, () -> {

                if (res != null) {
                    UI.getCurrent().getPage().open(FileWorker.fileUrl(new File(res), "export.zip"));
                    FDL.info(Locale.OF().exportSuccess);
                } else {
                    FDL.error(Locale.OF().exportError);
                }

            });
        }));
    }

    @Override
    public AttrControl changedCtrl() {
        // Reports a change only after load has created a variant that says it changed.
        return searchTable != null && searchTable.changed() ? ctrl() : null;
    }

    @Override
    public void save(Map<Integer, Object> saveData, boolean dbSave) {
        // The variant returns the new value of data, which replaces the old one, so nothing is
        // saved before load.
        if (searchTable !=null) {
            data = searchTable.save(saveData, dbSave, data);
        }
    }

    @Override
    public void collect(Map<Object, Object> collectData) {
        // Stores the selected ids under the attribute id only when a plain grid exists.
        GridFlow<Object[]> tbl = table();
        if (tbl != null) {
            collectData.put(attr(), selectedWithFlag());
        }
    }


    /**
     * Takes the first selected row in the set's iteration order, so with several rows selected the
     * choice follows that order. It returns -1 when nothing is selected or the last element is not
     * a Long.
     */
    private static long longValue(Grid<Object[]> table) {

        Set<Object[]> values = table.getSelectedItems();

        Object[] value = DMUtils.isEmpty(values) ? null :
                StreamDM.streamDM(values).first(null);
        return value != null && value[value.length - 1] instanceof Long ? (Long) value[value.length - 1] : -1L;
    }

    /**
     * Joins the selected ids with commas, so [5, 9] gives "5,9" and an empty selection gives "".
     */
    public String stringValue() {
        return StreamDM.streamDM(selectedWithFlag()).map(Object::toString).join(",");
    }

    /**
     * Assumes load has already set searchTable.
     */
    public void setStartNodes(List<Long> nodes) {
        searchTable.setStartNodes(nodes);
    }

    /**
     * Returns an empty list when there are no columns or nothing is selected, even in checkbox
     * mode. Checkbox mode scans every row, not just the selection, and keeps ids whose edited
     * value reads "true" in any case, so rows that were never edited are excluded. In multi-select
     * mode it keeps the order of lastData, and since arrays compare by reference, only the same
     * row instances match the selection.
     */
    @SuppressWarnings("unchecked")
    private List<Long> selectedWithFlag() {

        if (DMUtils.isEmpty(tableCols()) || DMUtils.isEmpty(table().getSelectedItems())) {
            return new ArrayList<>();
        } else {
            Table.Col tc = tableCols().get(0);
            // checkbox column: return the rows whose edited flag is true
            if (tc.coltype == 5) {
                List<Object[]> nodeVals = table().nodes();
                return StreamDM.streamDM(nodeVals).map(DMUtils::lastLong).filterList(id -> {
                    if (searchTable.mpEditedCells !=null && searchTable.mpEditedCells.containsKey(id)) {
                        Object[] ov = searchTable.mpEditedCells.get(id);
                        return DMUtils.isNotEmpty(ov) && ov[0] != null && "true".equalsIgnoreCase(ov[0].toString());
                    } else {
                        return false;
                    }
                });
            } else if (tableParams.hasMultiSelect) {
                Set<Object[]> selected = table().getSelectedItems();
                if (searchTable.lastData == null) {
                    return (List<Long>)(Object)StreamDM.streamDM(selected).mapList(DMUtils::lastLong);
                } else {
                    return (List<Long>)(Object)StreamDM.streamDM(searchTable.lastData).filter(selected::contains).mapList(DMUtils::lastLong);
                }
            } else {
                return (List<Long>)(Object)StreamDM.streamDM(table().getSelectedItems()).mapList(DMUtils::lastLong);
            }
        }
    }
}
