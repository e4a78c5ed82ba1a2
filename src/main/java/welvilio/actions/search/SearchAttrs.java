/*
 * Searches by attributes: the user picks types and builds conditions in SearchAttrsLayout, and
 * find copies those conditions into conds before the base search pages results through loadPage.
 * Changing the types rebuilds the condition panel. A saved template restores both the type
 * selection and its conditions. Rows with extra values get a link that fetches them on click.
 */
package welvilio.actions.search;

import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.data.provider.ListDataProvider;

import datamaster.db.dataobjects.SolrCond;
import datamaster.db.dataobjects.Type;
import datamaster.db.structs.SearchQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.List;

/**
 * Панель аттрибутного поиска
 */
public class SearchAttrs extends Searcher {

    private final MultiSelectComboBox<Type> typeSelector;
    private final SearchAttrsLayout attrLayout;
    /**
     * Set only by find; isEmpty and loadPage read it.
     */
    private List<SolrCond> conds;

    SearchAttrs(LayoutVG searchPanel, MultiSelectComboBox<Type> typesSelector) {

        typeSelector = typesSelector;

        LayoutVG vext = searchPanel.layoutV(582);

        attrLayout = SearchAttrsLayout.search(this::loadTemplate);
        vext.add(attrLayout.ctrl());

        LayoutVG alRes = vext.layoutH(30).withMargin(null, null, null, 12);
        lblCount = alRes.spanBold(LC.found + "0").withMargin(4, 4).withWidth(400);
        cbSort = alRes.combo().withWidth(300);
        initSortCombo();

        initResultTable(vext);

        // Runs after attrLayout exists, so the condition panel matches the types already chosen in
        // the shared selector.
        setTypes(collect(typeSelector));

    }

    private void loadTemplate(List<byte[]> data, String name) {
        // Element 0 holds the type ids and element 1 the conditions; this local list shadows the
        // field, which only find updates.
        List<SolrCond> conds =  SolrCond.parseList(data.get(1));
        types = DMUtils.toList(Integer.class, data.get(0));
        List<Type> items = StreamDM.streamDM(((ListDataProvider) typeSelector.getDataProvider()).getItems()).toList();
        // Only items in the selector's list provider whose id is among the template types get
        // selected.
        typeSelector.setValue(StreamDM.streamDM(items).filterSet(t -> types.contains(t.id)));
        attrLayout.clearAttrs(types, this::find);
        // clearAttrs first resets the panel for the types, and then the saved conditions are
        // filled in.
        if (DMUtils.isNotEmpty(conds)) attrLayout.initConds(conds);
    }

    @Override
    protected boolean isEmpty() {
        return conds.isEmpty();
    }

    @Override
    void find() {
        conds = attrLayout.query();
        super.find();
    }

    @Override
    public void setTypes(List<Integer> types) {
        super.setTypes(types);
        attrLayout.clearAttrs(types, this::find);
    }

    @Override
    SearchResult loadPage(int start, int limit) {
        // Each page asks for limit hits from start, using the chosen types, the conditions and the
        // sort.
        return SearchResult.attrs(FDL.mine().find(SearchQuery.attrs(types, conds).withInterval(start, limit).withSort(sortMode)));
    }

    @Override
    protected void initAttrCell(ResultItem item, LayoutVG layout) {

        ResultAttrItem srai = (ResultAttrItem) item;
        if (srai.hasExtra) {
            AnchorCtrl ac = layout.anchor(LC.optionally).withMargin(100);
            Styles.setFontXS(ac);
            ac.withClick(a -> {
                Notification notification = new Notification();
                notification.setPosition(Notification.Position.MIDDLE);
                LayoutVG ver = LayoutVG.ver().withWidth(400).withHeight(300);
                ver.imageDel(notification::close).withRightAlign();
                // Extra values are fetched on each click, not together with the page.
                StreamDM.streamDM(FDL.node().extraResult(item.nd.id)).forEach(aval -> {
                    ver.spanBold(parseAttrname(aval.name)).withWidthFull().withEllipsis();
                    ver.span(DMUtils.isEmpty(aval.val) ? LC.undefined : aval.val).withWidthFull().withEllipsis();
                });
                notification.add(ver.ctrl());
                notification.open();

            });
        }
    }

    private String parseAttrname(String name) {
        // Three reserved names are shown as localized labels; any other name passes through
        // unchanged.
        if ("<-2>".equals(name)) return LC.objectType;
        if ("<-3>".equals(name)) return LC.creationDate;
        if ("<-4>".equals(name)) return LC.changingDate;
        return name;
    }

}
