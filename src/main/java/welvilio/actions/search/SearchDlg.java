/*
 * Builds a search dialog with a shared type selector above three tabs, and creates one Searcher
 * for the active tab in the panel below. Any change in the selected types is passed, as a list of
 * ids, to whichever searcher is current.
 */
package welvilio.actions.search;

import com.vaadin.flow.component.combobox.MultiSelectComboBox;

import datamaster.db.dataobjects.Type;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.actions.TabButtons;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import java.util.List;

/**
 * Диалоговая панель поиска по хранилищу
 */
public class SearchDlg extends Dlg {

    /**
     * Opens a non-modal dialog; term reaches only the first tab built.
     */
    public static void show(String term) {
        new SearchDlg(term).open();
    }

    private String term;
    private final LayoutVG panel;
    private final MultiSelectComboBox<Type> typesSelector;
    private Searcher searcher;

    private SearchDlg(String term) {

        super("", 890, 700, true);
        Locale LC = Locale.OF();
        setTitle(LC.search);
        this.term = term;

        LayoutVG typePanel = content.layoutH(30);

        typePanel.spanBold(LC.toSearch).withMargin(4, 5);
        typesSelector = new MultiSelectComboBox<>();
        typesSelector.setClearButtonVisible(true);
        typesSelector.setWidthFull();
        typesSelector.setPlaceholder(LC.typesHint);
        List<Type> typeList = FDL.mine().searchTypes();
        typesSelector.setItems(typeList);
        typesSelector.setItemLabelGenerator(tp -> tp.name);
        Styles.setMargin(typesSelector, 8, null);
        typePanel.add(typesSelector);

        //слушатель изменений в группе выбора типов
        typesSelector.addValueChangeListener(event -> {
            // Guards the time before tab(0) assigns the first searcher.
            if (searcher != null)
                searcher.setTypes(StreamDM.streamDM(event.getValue()).mapList(t -> t.id));
        });

        //панель вкладок
        TabButtons tabs = new TabButtons(this::tab, LC.searchSimple, LC.searchAttrs, LC.searchFiles);
        content.add(tabs.withHeight(50));
        panel = content.layoutVFull();

        tab(0);
        // Cleared after the first tab is built, so tabs opened later get null instead of the
        // starting term.
        this.term = null;
        // The base was built as modal; this turns that off so the rest of the page stays usable.
        setModal(false);
    }

    private void tab(int idx) {
        // Each switch replaces searcher with a new one built for that index.
        searcher = Searcher.of(idx, panel, term, typesSelector);
    }

    private static class Locale {

        public String search = "   Поиск";
        public String toSearch = "Искать";
        public String typesHint = "выберите одно или несколько значений";
        public String searchSimple = "Простой поиск";
        public String searchAttrs = "Поиск по атрибутам";
        public String searchFiles = "Поиск по файлам";

        private static Locale OF() {
            return (Locale) DmData.LC("search.dlg", Locale.class);
        }
    }

}
