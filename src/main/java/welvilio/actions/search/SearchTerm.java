/*
 * Searches by plain text: Find or Enter copies the field into term and runs the base find, which
 * pages results through loadPage with the selected types and sort. A term passed in at creation is
 * put in the field and searched at once. Rows that matched inside content get a link listing the
 * matched field names. Clicking that link opens a popup with each matched text.
 */
package welvilio.actions.search;

import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.notification.Notification;

import datamaster.db.structs.SearchQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.utils.DMUtils;

import java.util.List;
import java.util.StringJoiner;

/**
 * Панель поиска простым текстом
 */
public class SearchTerm extends Searcher {

    SearchTerm(LayoutVG searchPanel, String term, List<Integer> types) {

        LayoutVG hor = searchPanel.layoutH(36);
        //панель ввода условия поиска
        EditCtrl tfCond = hor.edit("").withWidthFull();
        Styles.setBorder(tfCond, true);
        hor.btn(LC.find, () -> { this.term = tfCond.getValue(); find(); })
                .asOk().withMargin(4, 0).withHeight(34).addClickShortcut(Key.ENTER);


        hor = searchPanel.layoutH(40);
        //поле для результата
        lblCount = hor.spanBold(LC.found + "0").withMargin(4, 4).withWidth(400);
        cbSort = hor.combo().withWidth(300);
        initSortCombo();

        initResultTable(searchPanel);
        // An empty starting term leaves the panel waiting for input.
        if (DMUtils.isNotEmpty(term)) {
            tfCond.setValue(term);
            this.term = term;
            find();
        }
        this.types = types;
    }

    @Override
    protected boolean isEmpty() {
        // Counts as empty only when both term and types are empty, so a type choice without a term
        // still counts as a query.
        return DMUtils.isEmpty(term) && DMUtils.isEmpty(types);
    }

    @Override
    SearchResult loadPage(int start, int limit) {
        SearchQuery query = SearchQuery.of(types).withTerm(term).withInterval(start, limit).withSort(sortMode);
        return SearchResult.simple(FDL.mine().find(query));
    }

    @Override
    protected void initAttrCell(ResultItem item, LayoutVG layout) {
        ResultSimpleItem srsi = (ResultSimpleItem) item;
        if (DMUtils.isNotEmpty(srsi.content)) {
            LayoutVG hor = layout.layoutH(26);
            hor.spanXS(LC.foundIn).withMinWidth(64).withMargin(64);
            // Each content entry is a name and a text; for example, entries named Title and Note
            // give the caption "Title, Note".
            StringJoiner caption = new StringJoiner(", ");
            srsi.content.forEach(aVal -> caption.add(aVal[0]));
            AnchorCtrl ac = hor.anchor(caption.toString()).withWidthFull().withMaxWidth(700);
            Styles.setFontXS(ac);
            Styles.setColor(ac, "#197de1");
            ac.withClick(a -> {
                Notification notification = new Notification();
                notification.setPosition(Notification.Position.MIDDLE);
                LayoutVG ver = LayoutVG.ver().withWidth(400).withHeight(300);
                ver.imageDel(notification::close).withRightAlign();
                srsi.content.forEach(aVal -> {
                    ver.spanBold(aVal[0]).withWidthFull().withEllipsis();
                    // highlightFilter receives the text and the current term, which changes only
                    // when find runs, so the popup follows the last search.
                    ver.span("").withWidthFull().withEllipsis().asHtml(highlightFilter(aVal[1], term));
                });
                notification.add(ver.ctrl());
                notification.open();
            });
        }
    }


}
