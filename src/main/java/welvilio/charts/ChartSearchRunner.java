/*
 * Builds and runs a full-text search chart. It has a query field with word hints, optional
 * source-attribute checkboxes, top region flags and a dictionary combo, sort buttons, a paged
 * result list and a side filter column. Every control writes into the one shared MorphQuery in
 * searchParams; changing a control calls find(), and applying filter panels calls findFilter().
 * Both end in reload(), which loads page 0 on a background thread under lockObject and pushes rows
 * to the UI through UI.access while the client polls. Scrolling to the bottom loads the next page.
 * Clicking a result link can switch the panel into a two-tab view with a card.
 */
package welvilio.charts;

import com.vaadin.componentfactory.Autocomplete;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.server.Command;

import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Chart;
import datamaster.db.dataobjects.Form;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileNode;
import datamaster.db.structs.AllResults;
import datamaster.db.structs.MorphQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.Styles;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.CheckboxCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.ComboItem;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.RadioCtrl;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ctrl.TabsCtrl;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;

import welvilio.IconsDM;
import welvilio.card.ICard;
import welvilio.common.FileWorker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChartSearchRunner extends ChartBaseRunner {
    private LayoutVG                main;
    private LayoutVG                runPanel;
    /**
     * Stays null until openCardTab first builds the tab strip, and the tab close handler sets it
     * back to null, so it also tells whether the card tab exists.
     */
    private TabsCtrl                mainTabs;      //только при первом открытии карт.
    private LayoutVG                tabContent; 
    private LayoutVG                cardLayout;
    private ICard                   parentCard;
    private LayoutVG                vlResult;
    
    /**
     * Stays hidden until an unfiltered first page returns rows, and setInterface makes it
     * read-only while a page loads.
     */
    LayoutVG                        vlFilter;
    
    private CheckboxCtrl            chgAttrs;
    private CheckboxCtrl            chgTopFilterFlag;
    private ComboCtrl               cbTopFilterDict;
    private RadioCtrl               cdmSort;
    private BtnCtrl               bOk;
    /**
     * Holds one panel per entry of startParams.data.filter. find() clears them all, and
     * collectFilter() gathers their values into the query filter.
     */
    private final List<SearchFilterPanel>   filterPanels = new ArrayList<>();
    private SpanCtrl                lblCount;
    private SpanCtrl                lblFilter;

    private final StartParams       startParams;
    /**
     * Shared mutable query that every control writes into. loadPage sets its start offset right
     * before each request, so all pages use the same settings.
     */
    private final MorphQuery        searchParams = new MorphQuery(20);
    /**
     * Background page loads synchronize on this object, so two morphFind calls from this runner
     * never overlap.
     */
    private final Object            lockObject = new Object();
    /**
     * Offset just after the last loaded row. lazyLayoutNext compares it with allCount to decide
     * whether another page exists.
     */
    private int                     currentCount = 0;
    /**
     * True while a page is loading. scrollResultBottom checks it so a scroll event does not start
     * a second load.
     */
    private boolean                 isSearch = false;
    /**
     * Resolved once in run() and applied to each styled control by setStyle.
     */
    private String                  cssData;

    //нужно для открытия табов
    LayoutVG                        searchFieldLayout;
    
    /**
     * Passes null to the base class, builds the config wrapper and seeds searchParams with form
     * conditions and extra attribute ids before any UI exists.
     */
    public ChartSearchRunner(Chart.Search data) {
        super(null);
        startParams = StartParams.of(data, LC);
        startParams.initSearchParams(searchParams);
    }

    /**
     * Each init step appends a row to main, so the call order is the visual top-to-bottom order.
     * If initSearchField took a start query from the card, the search runs at once. Any exception
     * replaces the panel content with an error.
     */
    @Override
    public void run(long node, LayoutVG runPanel, ICard iCard) {
        parentCard = iCard;
        this.runPanel = runPanel; //to open "tabs"
        main = runPanel.layoutVFull();
        try {
            String css = startParams.data.css;
            // With no configured CSS the default special style is used. Otherwise the named CSS is
            // looked up in the configuration.
            cssData = DMUtils.isEmpty(css) ? Styles.specialDefault() : FDL.conf().css(css);
            setStyle(main.ctrl(),".specialnoborder");
            
            // This value holds only when the source checkbox panel is absent, because that panel's
            // selectAll listener overwrites it.
            searchParams.maskAttrs = startParams.mask();
            initSearchFlagsPanel();
            initTopFilter();
            initSearchField();
            
            initSortPanel();
            initResultsFilter();
            
            if(DMUtils.isNotEmpty(searchParams.term))
                find();
        }
        catch (Exception ex) {
            FDL.error(LC.chartBuildErr);
            runPanel.removeAll();
        }        
    }

    void setStyle(Component ctrl, String className) {
        // Only the Autocomplete gets the dm font-size flag; all other controls are styled without
        // it.
        boolean dmFontSize = ((ctrl instanceof Autocomplete));
        Styles.setCtrlCssData(ctrl, cssData, dmFontSize, className);
    }
    
    private void initSearchFlagsPanel() {
        // Shown only when bTopAttrs is set and more than one source attribute exists.
        if(startParams.sourceAttrsPanel()) { // > 1 
            LayoutVG sourcePanel = main.layoutH(30).withMargin(8);
            sourcePanel.span(startParams.sourceTitle()).withMargin(null, 6).withMinWidth(100);
            chgAttrs = sourcePanel.checkboxCtrl(false).withItems(startParams.maskAttrs());
            chgAttrs.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e-> {
                Set<ComboItem> stVal = (Set<ComboItem>) e.getValue();
                // Builds a bit mask from the keys of the checked items, and those keys start at 1.
                // Checking keys 1 and 3 gives 1<<1 | 1<<3 = 2 | 8 = 10. The AtomicInteger only
                // serves as a mutable holder inside the lambda.
                AtomicInteger mask = new AtomicInteger(0);
                StreamDM.streamDM(stVal).forEach(cp-> mask.set(mask.get() | 1<<cp.key));
                searchParams.maskAttrs = mask.get();
                findNotEmpty();
            });
            // This fires the listener above, which sets the mask to all bits. The term is still
            // empty at this point because initSearchField runs later, so no search starts.
            chgAttrs.selectAll(); 
            Styles.set(chgAttrs,"font-family","inherit");
        }
    }
    
    private void initTopFilter() {
        // An empty region list means no region restriction in the query.
        searchParams.regions.clear();
        boolean bFlags = startParams.bTopFilterFlag();
        boolean bDict = startParams.bTopFilterDict();
        if(bFlags || bDict) {
            // The panel is 72 px tall when it holds both the combo and the flags, and 32 px when
            // it holds only one of them.
            int hMG = bDict && bFlags ? 72: 32;
            LayoutVG topFilterPanel = main.layoutV(hMG); 
            if(bDict) {
                List<String> vals = startParams.topFilterDictVals();
                cbTopFilterDict = topFilterPanel.combo().withBorder().withHeight(32).withMargin(108, 8)
                    .withItems(StreamDM.intRange(0,vals.size()).mapList(i-> ComboItem.of(i, vals.get(i))));
                // Key -2 is a sentinel "all values" item, appended last and preselected. Choosing
                // it sets module to an empty string, while any other item sends its label.
                cbTopFilterDict.add(ComboItem.of(-2,startParams.topFilterDictTitle()));
                cbTopFilterDict.withValue(-2);
                cbTopFilterDict.withChangerItem(ci-> {
                    searchParams.module = ci.key==-2 ? "" : ci.label;
                    findNotEmpty();
                });
            }
            if(bFlags) {
                chgTopFilterFlag = topFilterPanel.checkboxCtrl(false);
                Styles.set(chgTopFilterFlag,"font-family","inherit");
                Styles.setMargin(chgTopFilterFlag,108, null, null, null);
                List<String> lRegions = startParams.topFilterFlagVals();
                List<ComboItem> lst =
                        StreamDM.intRange(0,lRegions.size()).mapList(i-> ComboItem.of(i,lRegions.get(i)));
                chgTopFilterFlag.withItems(lst);
                // All flags start checked, and the listener treats a full selection as no
                // restriction, so regions starts empty.
                chgTopFilterFlag.select(lst);
                chgTopFilterFlag.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e-> {
                    Set<ComboItem> stVal = (Set<ComboItem>) e.getValue();
                    searchParams.regions.clear();
                    // The query receives the flag labels, not their indexes.
                    StreamDM.streamDM(stVal).forEach(cp-> searchParams.regions.add(cp.label));
                    //все значения отмечены - без ограничения
                    if(searchParams.regions.size() == lRegions.size())
                        searchParams.regions.clear();
                    findNotEmpty();
                });
            }
        }
    }

    private void initSearchField() {
        // The row is created only on the first call. Later calls get a row that the caller has
        // already emptied with removeAll.
        if(searchFieldLayout==null)
            searchFieldLayout = main.layoutH(48).withMargin(4, 8);
        
        // A fresh field is made on every call, so typed text is lost when the row is rebuilt after
        // a tab switch.
        Autocomplete tfCond = new Autocomplete();
        tfCond.setWidthFull();
        tfCond.setHeight("40px");
        tfCond.setLimit(7);
        tfCond.setPlaceholder(LC.enterText);
        // Each change calls findHints on the request thread, which can block it for up to 500 ms.
        tfCond.addChangeListener((ComponentEventListener<Autocomplete.AucompleteChangeEvent>)e-> 
            tfCond.setOptions(findHints(e.getValue())));
        Styles.set(tfCond,"--dm-tf-height","32px"); 
        setStyle(tfCond,".v-textfield-specialField");
        searchFieldLayout.add(tfCond);
        
        // The button copies the field text into the query before searching. The Enter shortcut
        // below runs the same click.
        bOk = searchFieldLayout.btn(LC.find, ()-> {
            searchParams.term = tfCond.getValue();
            find();
        }).withHeight(40).withMinWidth(100).withMargin(null, 2, 8, null);
        setStyle(bOk,".v-button-specialButton");
        bOk.addClickShortcut(Key.ENTER);
        
        // The card's start query is applied on every rebuild, including after a tab close or tab
        // switch. It sets term but does not search here.
        String startQuery = parentCard.startSpecialQuery();
        if(DMUtils.isNotEmpty(startQuery)) { //начальный запрос, переданный карточкой
            tfCond.setValue(startQuery);
            searchParams.term = tfCond.getValue();
        }
    }
    
    private void initSortPanel() {
        // With one sort option or none, no panel is shown and the sort settings stay as
        // initSearchParams and MorphQuery left them.
        if(startParams.sorts.size() > 1) {
            LayoutVG sortPanel = main.layoutH(36).withMargin(8);
            sortPanel.span(LC.sort).withMargin(null, 7).withMinWidth(100);
            cdmSort = sortPanel.radioS().withItems(startParams.sorts)
                    .withChangerItem(ci-> {
                searchParams.sortParam = ci.key;
                // The direction is looked up by both attribute and caption, because one attribute
                // can appear in several sort items.
                searchParams.sortAsc = startParams.sortAsc(searchParams.sortParam, ci.label);
                findNotEmpty();
            });
            Styles.set(cdmSort,"font-family","inherit");
            // Preselects the first option. Any exception from this is ignored.
            try {cdmSort.withValueFirst();}catch(Exception e){}
        }
    }
    
    private void initResultsFilter() { //результаты, фильтр
        // The count labels exist only when bTopFound is set, so later code checks lblCount and
        // lblFilter for null.
        boolean bFound = startParams.data.bTopFound;
        if(bFound) {
            LayoutVG hor = main.layoutH(30).withMargin(8);
            lblCount = hor.span(startParams.found(0));
            setStyle(lblCount,".v-label-specialLabel");
            lblFilter = hor.span(startParams.shownFilter(0)).withMargin(16).withVisible(false);
            setStyle(lblFilter,".v-label-specialLabel");
        }
        //bottom panel with results+filter
        LayoutVG horParent = main.layoutHFull().withHeightFull(-26);
        // This scroll container calls scrollResultBottom when it reaches the bottom, which loads
        // the next page.
        SpecScrollLayout resParent = new SpecScrollLayout();
        horParent.add(resParent);
        vlResult = LayoutVG.verFull().withScroll();
        resParent.add(vlResult.ctrl());

        // The filter column width comes from filterWidth(), which is 250 when no positive width is
        // configured.
        LayoutVG resParentFilter = horParent.layoutV().withHeightFull().withWidthAndMin(startParams.filterWidth()).withMargin(16);
        Styles.set(resParentFilter.ctrl(),"overflow","auto","scrollbar-color","#E87722 #e5e8e9","scrollbar-width","thin");
        vlFilter = resParentFilter.layoutVFull().withScroll();
        
        LayoutVG filterTopTitle = vlFilter.layoutH(30).withMargin(null, null, null, 16);
        setStyle(filterTopTitle.span(LC.filter).withWidthFull(),".v-label-specialFilterTop");
        // Drops the filter entirely and calls find(), which clears the panels and reloads from row
        // 0 with the plain count label.
        AnchorCtrl ac = filterTopTitle.anchor(LC.reset, ()-> { //-- сброс всех условий -> перейти к состоянию "найдено..." и грузить по всем результатам сначала
            searchParams.filter = null;
            find();
        }).withMargin(null, null, 8, null);
        setStyle(ac,".v-button-specialClear");
        // Each panel gets this runner so it can call back into specialFilter, currentFilter and
        // findFilter.
        StreamDM.streamDM(startParams.data.filter).forEach(item-> 
                filterPanels.add(new SearchFilterPanel(this, item)));
        // Stays hidden until loadPage finds results for an unfiltered first page.
        vlFilter.withVisible(false);
    }
    
//-- c новыми параметрами результаты
    private void findNotEmpty() {
        // Control changes do nothing until a term exists, so adjusting settings before the first
        // search sends no request.
        if(DMUtils.isNotEmpty(searchParams.term))
            find();
    }
    
//-- кликнули поиск - сброс всех условий -> перейти к состоянию "найдено..." и грузить по всем результатам сначала
    private void find() {
        // The conditions are dropped and the panel UI is cleared first, so the panels show no
        // stale selections when the new results arrive.
        searchParams.filter = null;
        clearFilterPanel();
        reload();
    }

    private void reload() {
        // The count label is reset only without a filter, because with a filter it keeps the
        // unfiltered total. No request is sent when the term is empty.
        vlResult.removeAll();
        if(DMUtils.isEmpty(searchParams.filter) && lblCount!=null)
            lblCount.setText(startParams.found(0));
        if(DMUtils.isNotEmpty(searchParams.term))
            lazyLayoutStart(0);
    }
    
//-- кликнули фильтр - перейти к состоянию "найдено по фильтру" и грузить по результатам фильтра сначала
    void findFilter() {
        // Unlike find(), this keeps the panel selections and turns them into the query filter
        // before reloading from row 0.
        searchParams.setFilter(collectFilter());
        reload();
    }
    
    private void setInterface(boolean val) {
        // Wrapped in UI.access because it is also called from inside the background load. The
        // isSearch flag below is set at once, outside the access block.
        UI.getCurrent().access((Command & Serializable)()-> {
            if(chgAttrs!=null) chgAttrs.setEnabled(val);
            if(cdmSort!=null) cdmSort.setEnabled(val);
            if(chgTopFilterFlag!=null) chgTopFilterFlag.setEnabled(val);
            if(cbTopFilterDict!=null) cbTopFilterDict.setEnabled(val);
            bOk.setEnabled(val);
            // The filter column is made read-only instead of disabled, in the same step as the
            // other controls.
            FormBuilder.setReadonly(vlFilter.ctrl(), !val, null);
        });
        isSearch = !val;
    }
    
    /**
     * Disables the controls and shows the spinner on the request thread, then runs the blocking
     * load on a new thread. The indicator is removed and polling stopped only after loadPage has
     * queued its own UI update.
     */
    private void lazyLayoutStart(int start) {
        setInterface(false);
        Component indicator = lazyIndicator();
        UI ui = UI.getCurrent();
        new Thread(()-> {
            // UI.getCurrent is thread-local, so without this step the calls in loadPage would find
            // no UI.
            UI.setCurrent(ui);
            synchronized(lockObject) {
                try {
                    loadPage(start);
                } finally {
                    UI.getCurrent().access((Command & Serializable)()-> {
                        vlResult.remove(indicator);
                        UI.getCurrent().setPollInterval(-1);
                    });
                }
            }
        }).start();
        // Polling every 200 ms lets the client receive changes made from the background thread.
        // The -1 interval set after loading turns polling off again.
        UI.getCurrent().setPollInterval(200);
    }

    private Component lazyIndicator() {
        // The spinner row is appended after existing rows, so on later pages it appears below the
        // results already shown.
        LayoutVG indLayout = vlResult.layoutH(50);
        indLayout.image(Icons.loading().withOpacity());
        indLayout.span(LC.search).withMargin(16, 12);
        return indLayout.ctrl();
    }
    
    private void lazyLayoutNext() {
        // Loads only while fewer rows are shown than the server reported in total.
        if(currentCount < allCount)
            lazyLayoutStart(currentCount);
    }
    
    private void loadPage(int start) {
        searchParams.start = start;
        // Blocking server call, made only on the background thread.
        AllResults result =FDL.mine().morphFind(searchParams);
        UI.getCurrent().access((Command & Serializable)()-> {
            if(result!=null && result.total > 0) {
                StreamDM.streamDM(result.rows).forEach(row-> vlResult.add(new ResultItemPanel(row)));
                // Example: start 20 with 20 rows gives 40; if the total is 53, the next scroll
                // loads from 40.
                currentCount = start + result.rows.size();
            }
            // A null result is treated as zero hits.
            allCount = result==null ? 0 : result.total;
            
            // Labels and filter-column visibility change only on page 0. Unfiltered searches show
            // the total and reveal filters when hits exist, while filtered searches show the
            // filtered count instead.
            if(start == 0) { // первая страница
                if(DMUtils.isEmpty(searchParams.filter)) {
                    if(lblCount!=null) lblCount.setText(startParams.found(allCount));
                    if(lblFilter!=null) lblFilter.setVisible(false);
                    vlFilter.withVisible(allCount > 0);
                }
                else {
                    if(lblFilter!=null) {
                        lblFilter.setText(startParams.shownFilter(allCount));
                        lblFilter.setVisible(true);
                    }
                }
            }
            // Re-enables the controls in the same UI update that adds the rows.
            setInterface(true);
        });
    }
    
//-- подсказки для последнего слова запроса
    private List<String> findHints(String query) {
        // Hints apply to the last space-separated word, and the earlier words are added back to
        // each hint. For "red big ca" the prefix is "red big" and the hints for "ca" become "red
        // big cat" and so on. A query of only spaces splits to length 0; an empty query gives one
        // empty word.
        String[] ssplit = query.split("[ ]");
        if(ssplit.length == 0) return new ArrayList<>();
        String prefix = ssplit.length == 1 ? "" : StreamDM.intRange(0, ssplit.length-1)
                .map(i -> ssplit[i]).join(" ");
        String res = ssplit[ssplit.length-1];
        List<String> hints = new ArrayList<>();
        
// запрос в отдельном потоке
        UI ui = UI.getCurrent();
        // A new single-thread executor is made per call. If the lookup takes over 500 ms or
        // throws, it is cancelled and an empty list is returned, and the executor is always shut
        // down.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<List<String>> future = executor.submit(new HintQuery(ui,res));
        try {
            hints = future.get(500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            future.cancel(true);
        }
        executor.shutdownNow();
        return StreamDM.streamDM(hints).mapList(str -> prefix.isEmpty() ? str : prefix + " " + str);
    }
    
    /**
     * Each panel appends its own conditions to the shared list in panel order.
     */
    private List<Attr> collectFilter() {
        List<Attr> res = new ArrayList<>();
        StreamDM.streamDM(filterPanels).forEach(fp-> fp.collect(res));
        return res;
    }

    private void clearFilterPanel() {
        StreamDM.streamDM(filterPanels).forEach(SearchFilterPanel::clear);
    }
    
//-- значения фильтра по атрибуту для текущего запроса
    List<Type> specialFilter(int attr) {
        // Asks the server for an attribute's filter values using the current query settings.
        return FDL.mine().morphFilter(attr, searchParams);
    }
    
//-- выбранные значения фильтра по атрибуту
    List<String> currentFilter(long id) {
        // The filter map is keyed by int attribute id. The method returns null both when there is
        // no filter and when this attribute has no selection.
        int aid = (int) id;
        return searchParams.filter == null ? null : (List<String>) searchParams.filter.getOrDefault(aid, null);
    }
    
    /**
     * Only null counts as empty here; a filter map with no entries does not.
     */
    boolean isEmptyFilter() {
        return searchParams.filter == null;
    }
    
//----INTERNAL classes
//-- for AutoComplete    
    private static class HintQuery implements Callable<List<String>> {
        private final UI ui;
        private final String term;

        HintQuery(UI ui, String term) {
            this.ui = ui;
            this.term = term;
        }
        
        @Override
        public List<String> call() {
            UI.setCurrent(ui);
            return FDL.mine().morphHints(MorphQuery.of(term));
        }
    }

    /**
     * Read-only wrapper around the chart configuration. It derives sort items, per-control
     * attributes and link markers once, at construction.
     */
    private static class StartParams {
        private final Chart.Search data;
        private final List<ComboItem> sorts;
        private final List<String[]> links;
        private final Map<String, Attr> ctrlAttrs;
        private final Locale LC;

        private static StartParams of(Chart.Search data, Locale LC) {
            return new StartParams(data, LC);
        }
        
        private StartParams(Chart.Search data, Locale LC) {
            this.data = data;
            this.LC = LC;
            
            sorts = StreamDM.streamDM(data.sortItems).mapList(item-> ComboItem.of(item.attr, item.caption));
            // Maps a control name in the result form to its attribute settings. It may be null,
            // and every use here checks for that except ResultItemPanel.
            ctrlAttrs = FDL.conf().ctrlAttrs(Form.of(data.objectType, -1, data.view)); //способы отображения
            links = new ArrayList<>();
            if(ctrlAttrs!=null) 
                ctrlAttrs.forEach((ctrl,attr)-> {
                    // Only controls whose intParam1 is neither 0 nor -1 count as links, marked "0"
                    // when negative and "1" when positive. For example, -5 gives "0", 7 gives "1",
                    // and -1 is skipped.
                    if(attr.intParam1 > 0 || attr.intParam1 < -1)
                        links.add(new String[]{ctrl,attr.intParam1 < 0?"0":"1"});
                });
        }
        
        private int mask() {
            // With exactly one attribute this returns 2, which equals 1<<1, the bit its key 1
            // would set in the checkbox listener.
            return data.attrs.size() > 1 ? 0 : 2;
        }
        
        private int filterWidth() {
            return data.filterWidth <=0 ? 250 : data.filterWidth;
        }
        
        private boolean sortAsc(int srt, String txt) {
            Chart.Search.Item iSort = StreamDM.streamDM(data.sortItems)
                    .filterFirst(item -> item.attr == srt && txt.equals(item.caption));
            // Defaults to ascending: it is descending only when a matching sort item has param 1.
            return iSort==null || iSort.param != 1;
        }

        /** Params for "Search Panel" */
        private boolean sourceAttrsPanel() {
            return data.bTopAttrs && data.attrs.size() > 1;
        }
        private String sourceTitle() {
            return DMUtils.isEmpty(data.topAttrsTitle) ? LC.source : data.topAttrsTitle;
        }
        private List<ComboItem> maskAttrs() {
            // Keys are one-based, so the listener's bits start at 1<<1.
            return StreamDM.intRange(0,data.attrs.size())
                    .mapList(i-> ComboItem.of(i+1,data.attrs.get(i).caption));
        }
        private boolean bTopFilterFlag() {
            // -1 means the flag filter is switched off.
            return data.topFilterFlagAttr != -1;
        }
        private boolean bTopFilterDict() {
            return data.topFilterDictAttr != -1;            
        }
        private String topFilterDictTitle() {
            return DMUtils.isEmpty(data.topFilterDictTitle) ? LC.allValues : data.topFilterDictTitle;
        }
        private List<String> topFilterFlagVals() {
            return FDL.admin().dictStrs(data.topFilterFlagAttr);
        }
        private List<String> topFilterDictVals() {
            return FDL.admin().dictStrs(data.topFilterDictAttr);
        }
        
        /** Params for "Results List" */
        private String found(int cnt) {
            // The localized label is joined to the count with no space, while a custom title gets
            // a space before it.
            if(DMUtils.isEmpty(data.topFoundTitle))
                return LC.found + cnt;
            return data.topFoundTitle + " " + cnt;
        }

        private String shownFilter(int cnt) {
            if(DMUtils.isEmpty(data.topFoundFilter))
                return LC.shownWithFilter + cnt;
            return data.topFoundFilter + " " + cnt;
        }
        
        /** Params for "Search method" */
        private void initSearchParams(MorphQuery searchParams) {
            // The extra attribute ids collected here are every control attribute id above 0, every
            // positive intParam1, and every number in angle brackets in the form's conditions.
            searchParams.data = data;
            searchParams.mconds = FDL.conf().visConds(Form.of(data.objectType,-1,data.view));
            
            Pattern p = Pattern.compile("<([^>]+)>");
            searchParams.extraAttrs = new HashSet<>();
            if(ctrlAttrs!=null) {
                ctrlAttrs.forEach((ctrl,attr)-> {
                    if(attr.id > 0) searchParams.extraAttrs.add(attr.id);
                    if(attr.intParam1 > 0) searchParams.extraAttrs.add(attr.intParam1);
                });
            }
            if(searchParams.mconds!=null)
                searchParams.mconds.forEach((ctrl,conds)-> {
                    StreamDM.streamDM(conds).forEach(cnd-> {        //value=<3>  или operand=<1>
                        regexAttr(p, cnd.operand, searchParams.extraAttrs);
                        regexAttr(p, cnd.value, searchParams.extraAttrs);
                    });  
                });
        }
        private void regexAttr(Pattern p,String val, Set<Integer> iattrs) {
            try {
                // Only the first bracketed number in each string is read, so "<3> and <5>" adds
                // only 3. A null string or a parse failure is ignored.
                Matcher m = p.matcher(val);
                if(m.find()) {
                    for(int i=0; i < m.groupCount(); i++)
                        DMUtils.parseInt(m.group(i+1),iattrs::add);
                }
            }catch(Exception e){
            }        
        }
    }

    /**
     * Renders one hit from the configured form XML. Controls named in ctrlAttrs get a field value
     * or a link action, and every input field is made read-only.
     */
    private class ResultItemPanel extends LayoutVG {
        private ResultItemPanel(AllResults.Row row) {
            super(false);
            withWidthFull().withHeight(startParams.data.viewHeight).withMinHeight(startParams.data.viewHeight);

            String xml = FDL.conf().form(Form.of(startParams.data.objectType,-1,startParams.data.view));
            // With no form XML, the row stays an empty panel of the configured height.
            if(DMUtils.isEmpty(xml)) return;
            // The height callback lets the form builder resize this panel after layout.
            Map<String,Component> allControls = FormBuilder.buildChartCard(new Script.Result(),xml,this,row.params,h-> {((HasSize)ctrl()).setHeight(h);},startParams.links);
            
            StreamMap.streamMap(allControls).forEach((key,control)-> {
                if(startParams.ctrlAttrs.containsKey(key)) { //отдельные контролы
                    Attr actrl = startParams.ctrlAttrs.get(key);
                    // This range matches the non-link case in StartParams: intParam1 of 0 or -1
                    // means a plain value.
                    if(actrl.intParam1 <=0 && actrl.intParam1 >= -1) {
                        Attr fval = StreamDM.streamDM(row.fields).filterFirst(fld-> fld.id == actrl.id);
                        // A field missing from the row is shown as an empty string.
                        setCtrlValue(actrl.id, fval == null ? "" : fval.name, control);
                    }
                    else
                        setLinkValue(actrl, row, control);
                }
                if(control instanceof AbstractField)
                    ((AbstractField)control).setReadOnly(true);
            });
        }
        
        private void setCtrlValue(int attr, String sVal, Object ctrl) {
            // Attribute -6 holds a snippet marked with b tags. The whole text is escaped first, so
            // only those tags are turned back into highlight spans. For example, a<b>x</b> becomes
            // ...a<span ...>x</span>...
            if(attr == -6) { // найденный фрагмент с тегами выделения "<b>"
                if(DMUtils.isNotEmpty(sVal)) {
                    sVal = escapeHtml(sVal).replace("&lt;b&gt;", "<span style='background-color:#FFFFCC'>")
                            .replace("&lt;/b&gt;","</span>")
                            .replace("&lt;B&gt;", "<span style='background-color:#FFFFCC'>")
                            .replace("&lt;/B&gt;","</span>");
                    sVal = "..."+sVal+"...";
                }
                if(ctrl instanceof SpanCtrl)
                    ((SpanCtrl)ctrl).asHtml(sVal);
            }
            // Image controls show a large file-type icon chosen by the value's extension.
            if(ctrl instanceof ImageCtrl) {
                String ext = FileNode.ext(sVal);
                ((ImageCtrl)ctrl).setSrc(IconsDM.fileIconLarge(ext));
            }
            else if(ctrl instanceof SpanCtrl && attr != -6)
                ((SpanCtrl)ctrl).setText(sVal);
        }

        private String escapeHtml(String s) {
            // Escapes the five HTML-special characters and copies every other character unchanged.
            StringBuilder sb = new StringBuilder(s.length());
            for (char c : s.toCharArray()) {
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
        
        private void setLinkValue(Attr actrl, AllResults.Row row, Object ctrl) {
            // The first field supplies the link text, and the field whose id equals intParam1
            // supplies a URL.
            Attr fval = StreamDM.streamDM(row.fields).filterFirst(fld-> fld.id == actrl.id);
            Attr fval2 = StreamDM.streamDM(row.fields).filterFirst(fld-> fld.id == actrl.intParam1);
            
            if(ctrl instanceof AnchorCtrl || ctrl instanceof BtnCtrl) {
                if(fval!=null) 
                    ((HasText)ctrl).setText(DMUtils.isEmpty(fval.name) ? row.node.label : fval.name);
                // The action is chosen by intParam1: -5 opens the node as a file, -10 opens its
                // card in view -1, and values below -1000 encode a view, so -1003 opens view 3.
                // Other values do nothing.
                Runnable cmd = ()-> {
                    if(actrl.intParam1 == -5) //Открыть файл
                        FileWorker.openFile(parentCard, FileNode.of(row.node.id,0), true);
                    else if(actrl.intParam1 == -10) //Карта node.id c текущим состоянием
                        openCardTab(row.node.id, -1);
                    else if(actrl.intParam1 < -1000) //Карта node с указанным состоянием
                        openCardTab(row.node.id, -actrl.intParam1-1000);
                };
                // An anchor with a URL only navigates. Without one it runs the action on click,
                // and buttons always run it; both recolor the control on click.
                if(ctrl instanceof AnchorCtrl && fval2!=null && DMUtils.isNotEmpty(fval2.name)) 
                    ((AnchorCtrl)ctrl).setHref(parseUrl(fval2.name));
                else if(ctrl instanceof AnchorCtrl)
                    ((AnchorCtrl)ctrl).withClick(ac-> {Styles.setColor(ac,"#900060"); cmd.run();});
                else //BtnCtrl
                    ((BtnCtrl)ctrl).addClickListener((ComponentEventListener & Serializable)e-> {
                        Styles.setColor(e.getSource(),"#900060");
                        cmd.run();
                    });
            }
        }
        private String parseUrl(String url) {
            // Non-http values containing "==" keep the part after the first "==", so "x==url==y"
            // yields "url".
            if(!url.startsWith("http") && url.contains("=="))
                url = url.split("==")[1];
            return url;
        }
        
//======= ПРОСМОТР КАРТ-ВЫРЕЗОК - ТАБ2 ============================================================
        private void openCardTab(long node, int view) {
            // On the first card open, main is moved behind a tab strip. Closing the card tab puts
            // main back and rebuilds the search field.
            if(mainTabs == null) { //+ tab2 : cards
                cardLayout = LayoutVG.verFull();
                runPanel.remove(main.ctrl());
                mainTabs = new TabsCtrl(false)
                        .withTab(LC.searchResults,"tab1")
                        .withTabClose(LC.card,"tab2", ()-> {
                            runPanel.removeAll();
                            mainTabs = null;
                            cardLayout = null;
                            tabContent = null;
                            runPanel.add(main.ctrl());
                            searchFieldLayout.removeAll();
                            initSearchField();
                        })
                        .withSelector(this::selectTab);
                runPanel.add(mainTabs);
                tabContent = runPanel.layoutVFull();
            }
            // Selects the card tab before the card renders into cardLayout.
            mainTabs.setSelectedIndex(1);
            parentCard.showChildren(cardLayout,node,view);
        }
        //SELECT
        private void selectTab(String stab) {
            // The tab content holds either the search view or the card. Returning to the search
            // tab also rebuilds the search field.
            tabContent.removeAll();
            if("tab1".equals(stab)) {
                tabContent.add(main);
                searchFieldLayout.removeAll();
                initSearchField();
            }
            else
                tabContent.add(cardLayout);            
        }

    }
    
    /**
     * A scroll container whose fixed element id lets the browser script find it and call the
     * server when it reaches the bottom.
     */
    @StyleSheet("context://font/font-humanist.css")
    private class SpecScrollLayout extends VerticalLayout {

        private SpecScrollLayout() {
            setSizeFull();
            setId("specResult");
            Styles.set(this,"overflow","auto","scrollbar-color","#E87722 #e5e8e9","scrollbar-width","thin");
            
            // Bottom is reached when offsetHeight + scrollTop >= scrollHeight. The script finds
            // the element by its id, so it relies on that id being unique on the page.
            getElement().executeJs(
            "let elem = document.getElementById('specResult');  elem.addEventListener('scroll', () => {  \n" +
            "  if (elem.offsetHeight + elem.scrollTop >= elem.scrollHeight) {  \n" +
            "    $0.$server.scrollResultBottom();  \n" +
            "  }  \n" +
            "})",getElement());
        }

        //ЗАПУСК ЕГО НЕ ОДНОВРЕМЕННЫЙ
        @ClientCallable
        private void scrollResultBottom() {
            // The flag is set before the load starts, so repeated bottom events during one load
            // are ignored until setInterface(true) clears it.
            if(isSearch == false) {
                isSearch = true;
                lazyLayoutNext();
            }
        }
    }
}
