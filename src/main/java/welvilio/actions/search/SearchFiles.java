/*
 * Searches file contents: find sends the term to FileWorker.search, keeps each hit's hint keyed by
 * file, and stores the distinct file names zipped into one byte array. loadPage unzips that list
 * for every page and asks for the nodes holding those files, limited by types. Result rows show a
 * file icon, the cell text, and the hint with its bold marks turned into highlighted spans.
 */
package welvilio.actions.search;

import com.vaadin.flow.component.Key;

import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;

import welvilio.IconsDM;
import welvilio.common.FileWorker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Панель поиска по файлам
 */
public class SearchFiles extends Searcher {

    /**
     * Zipped list of matched file names, rebuilt on each find and read by every loadPage.
     */
    private byte[] zipFiles = null;
    private Map<String, String> hints = null;

    SearchFiles(LayoutVG searchPanel, List<Integer> types) {

        LayoutVG hor = searchPanel.layoutH(36);

        EditCtrl tfCond = hor.edit("").withWidthFull();
        Styles.setBorder(tfCond, true);
        hor.btn(LC.find, () -> { term = tfCond.getValue(); find(); })
                .asOk().withMargin(4, 0).withHeight(34).addClickShortcut(Key.ENTER);

        lblCount = searchPanel.spanBold(LC.found + "0").withMargin(4, 4).withWidth(400);

        initResultTable(searchPanel);

        this.types = types;
    }

    @Override
    protected boolean isEmpty() {
        return DMUtils.isEmpty(term);
    }

    @Override
    void find() {
        if (checkEmpty()) return;
        // Reset first, so an empty result leaves no hints from an earlier term.
        hints = null;
        List<String[]> files = FileWorker.search(term);
        if (!DMUtils.isEmpty(files)) {
            hints = new HashMap<>();
            // Index 0 is the file name and index 1 its hint; for a repeated name, the last hint
            // wins.
            files.forEach(sf -> hints.put(sf[0], sf[1]));
            zipFiles = IOWorker.zip(DMUtils.toBytes(StreamDM.streamDM(files).map(sf -> sf[0]).distinct().toList()));
            // A one-row page is fetched only to learn the total count.
            allCount = loadPage(0, 1).count;
        } else {
            allCount = 0;
        }
        lazyResults.refreshAll();
        setCount();
    }

    @Override
    SearchResult loadPage(int start, int limit) {
        return SearchResult.files(start, FDL.node().nodesByFiles(DMUtils.toListStr(IOWorker.unzip(zipFiles)), types, start, limit), hints);
    }

    @Override
    void initAttrCell(ResultItem item, LayoutVG layout) {
    }

    @Override
    protected SpanCtrl initFileCell(ResultItem item, LayoutVG layout) {
        ResultFileItem srfi = (ResultFileItem) item;
        LayoutVG hor = layout.layoutH(30);
        hor.image(IconsDM.fileIcon(srfi.ext, true)).withMargin(8);
        SpanCtrl lLabel = hor.spanBold(parseCell(srfi.cell)).withWidth(200).withMargin(8).withEllipsis();
        if (DMUtils.isNotEmpty(srfi.hint)) {
            // The hint is escaped first, then only the escaped b and B tags are swapped for
            // highlight spans; for example, "a <b>x</b>" ends up as "...a <span ...>x</span>...".
            String sval = "..." + Searcher.escapeHtml(srfi.hint).replace("&lt;b&gt;", "<span style='background-color:#FFFFCC'>").replace("&lt;/b&gt;", "</span>")
                    .replace("&lt;B&gt;", "<span style='background-color:#FFFFCC'>").replace("&lt;/B&gt;", "</span>") + "...";
            hor.spanXS("").withWidthFull().asHtml(sval);
        }
        return lLabel;
    }

    private String parseCell(String cell) {
        // Placeholders in the cell text are replaced by localized words.
        return cell.replace("{undefined}", LC.undefined).replace("{version}", LC.version);
    }

}
