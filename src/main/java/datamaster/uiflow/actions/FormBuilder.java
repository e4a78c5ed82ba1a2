/*
 * Turns an XML form description into a tree of Vaadin components for three callers: an object
 * card, a modal dialog for a script, and a chart card. Each static entry point creates a fresh
 * FormBuilder, calls readForm, and then reads the results back from the builder's fields
 * (controls, size, dialog buttons). readForm picks one of two recursive readers by the
 * designer="2" marker. readNChildren nests vertical and horizontal layouts, while readChildren
 * places controls absolutely inside DivCtrl containers and positions docked ones through
 * setWebDock and the dock helpers. Every created control passes through setAttr, which registers
 * it, hides or disables it and lets the card adjust it; containers are made read-only only after
 * the whole tree exists.
 */
package datamaster.uiflow.actions;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.ThemableLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.shared.HasClearButton;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.textfield.HasPrefixAndSuffix;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.validator.DateRangeValidator;
import com.vaadin.flow.data.validator.RegexpValidator;

import datamaster.db.conf.ConfParams;
import datamaster.db.dataobjects.Script;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.BtnDesignCtrl;
import datamaster.uiflow.ctrl.CKEditorCtrl;
import datamaster.uiflow.ctrl.CKEditorDesignCtrl;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.Ctrls;
import datamaster.uiflow.ctrl.DateCtrl;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.ICtrl;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutChip;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.ctrl.QRCtrl;
import datamaster.uiflow.ctrl.RadioCtrl;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ctrl.SplitCtrl;
import datamaster.uiflow.ctrl.TabsCtrl;
import datamaster.uiflow.ctrl.TimeCtrl;
import datamaster.uiflow.ctrl.TreeGridFlow;
import datamaster.uiflow.ctrl.UrlCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.ui.RES;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/**
 * Класс формирования форм Vaadin для компонентного дизайна
 */
public class FormBuilder {//NOSONAR

    /**
     * Точка входа для построения карточки объекта
     *
     * @param xml  xml описание формы
     * @param card описание карты объектов
     */
    public static void buildCard(String xml, CardCtrls card)
    {
        // A new builder per call keeps the control map, the disabled list and the dock map from
        // leaking between forms.
        FormBuilder self = new FormBuilder();
        // The card must be set before readForm, because setAttr, processDisabled, createCtrl and
        // the tab placement all consult it while the tree is being read.
        self.card = card;
        // The card's notVisible list is shared by reference, not copied, so setAttr hides every
        // control whose id is in it.
        self.visCtrls = card.notVisible;
        // Receives null when the xml is empty or cannot be read; in that case controls holds
        // whatever was registered before the failure, possibly nothing.
        card.designDiv = self.readForm(xml);
        // Only the components reach the card; the CtrlData wrappers with sid, style and mask stay
        // inside the builder.
        card.controls = StreamMap.streamMap(self.controls).toMap(k -> k, v -> v.ctrl);
    }

    /**
     * Через настройку закладки конфигурации
     * построение для скрипта
     *
     * @param scriptData скрипт
     * @param win     диалоговое окно
     */
    public static Map<String, CtrlData> buildModal(Script.Result scriptData, Dlg win, BiConsumer<BtnCtrl, Boolean> modalButtons)
    {
        // The Script.Result constructor fills modal and the set of link ids from the script before
        // anything is read.
        FormBuilder self = new FormBuilder(scriptData);
        // The form XML is chosen by the script's modal number; with a null scriptData the value -1
        // is passed.
        String xml = FDL.conf().modalForm(self.modal);
        Component design = self.readForm(xml);
        // When the form is missing or unreadable nothing is sized or reported, and the returned
        // map is empty.
        if (design != null) {
            // The window gets the DesignPanel size plus 30px of height, e.g. a 400 by 250 design
            // gives a 400 by 280 window; without a DesignPanel size both defaults of 100 apply.
            win.withSize(self.formWidth, self.formHeight + 30)//NOSONAR
                    .content.add(design);
            // The cancel button is reported with false even when no element had dialogResult 0, so
            // the callback can receive null here.
            modalButtons.accept(self.cancelButton, false);
            // Each button marked with dialogResult 1 is reported with true, in the order the
            // readers met them.
            StreamDM.streamDM(self.okButtons).forEach(btn -> modalButtons.accept(btn, true));
        }
        // Unlike the other entry points, this returns the full CtrlData map keyed by element id.
        return self.controls;
    }

    /**
     * построение диалогового окна выбора ветки
     *
     * @param scriptData скрипт
     * @param win диалоговое окно
     * @param parent контейнер диалога
     * @param xml форма  диалога
     * @param start начальное значение в диалоге
     * @return выбранное значение
     */
    public static Component buildModalSelector(Script.Result scriptData, Dlg win, LayoutVG parent,
            String xml, String start)
    {
        FormBuilder self = new FormBuilder(scriptData);
        // Set before readForm so createCtrl and createNCtrl build design variants (BtnDesignCtrl,
        // AnchorCtrl, CKEditorDesignCtrl) instead of working buttons, links and editors.
        self.isModalSelector = true;
        // Holds the control whose id equals start; a list is used because the lambda below cannot
        // assign a local variable.
        List<Component> selection = new ArrayList<>();
        // An explicit xml wins; only an empty one falls back to the form configured for the
        // script's modal number.
        if(DMUtils.isEmpty(xml)) {
            xml = FDL.conf().modalForm(self.modal);
        }
        Component design = self.readForm(xml);
        if (design != null) {
            // The selector window is 20px wider and 110px taller than the design, e.g. 400 by 250
            // becomes 420 by 360.
            win.withSize(self.formWidth+20, self.formHeight+110);//NOSONAR
            parent.add(design);
            if(!DMUtils.isEmpty(self.controls)) {
                // The whole design is made read-only so values can be picked but not edited; grids
                // are only skipped, since no grid callback is passed.
                setReadonly(design, true, null);
                self.controls.values().forEach(cd -> {
                    // An empty start selects nothing; otherwise the id is compared with each
                    // registered control's DOM id.
                    if(DMUtils.isNotEmpty(start) && start.equals(ctrlId(cd.ctrl))) {
                        selection.add(cd.ctrl);
                    }
                    // Radio groups are given the locale's selectAttr text through withItems.
                    if(cd.ctrl instanceof RadioCtrl) {
                        ((RadioCtrl)cd.ctrl).withItems(self.LC.selectAttr);
                    }
                });
            }
        }
        // Returns null when the form is empty, start is empty or no control carries that id.
        return DMUtils.isEmpty(selection)? null: selection.get(0);
    }
    /**
     * читает форму графика / диаграммы
     *
     * @param xml описание для чтения
     */
    public static Map<String, Component> buildChartCard(Script.Result scriptData, String xml, LayoutVG parent,
            List<String> notVisCtrls, Consumer<String> heightConsumer, List<String[]> links)
    {
        FormBuilder self = new FormBuilder(scriptData);
        // An empty list becomes null so setAttr skips the visibility check entirely.
        self.visCtrls = DMUtils.isEmpty(notVisCtrls) ? null: notVisCtrls;
        // Non-empty links replace the set built from the script, so only these ids turn UrlCtrl
        // into AnchorCtrl; empty links keep the script's set.
        if (DMUtils.isNotEmpty(links)) {
            self.buttons = StreamDM.streamDM(links).toSet();
        }
        // Unlike buildModal, this does not wire dialog buttons; only placement and the control map
        // are used.
        Component design = self.readForm(xml);
        if (design != null) {
            parent.add(design);
        }
        // The height is reported even when the design is null, then as the default 100px.
        heightConsumer.accept(self.formHeight+"px");
        // Returns components keyed by element id, without their CtrlData wrappers.
        return StreamMap.streamMap(self.controls).toMap(k -> k, v -> v.ctrl);
    }

    private FormBuilder()
    {
        // Keyed by XML id; setAttr fills it while the readers walk the tree.
        this.controls = new HashMap<>();
        // Locale texts are resolved once per builder and reused for every created control.
        this.LC = Locale.OF();
    }

    private FormBuilder(Script.Result scriptData)
    {
        // Runs the plain constructor first so controls and LC exist before the script data is
        // applied.
        this();
        // A null scriptData leaves modal at -1 and buttons null, so no link is swapped.
        if(scriptData!= null) {
            this.modal = scriptData.modal;
            // Every script control whose atp is 18 becomes an id pair with "0" as second element;
            // setAttr only compares the first element, and arrays compare by identity, so equal
            // pairs are not merged.
            this.buttons = StreamDM.streamDM(scriptData.controls)
                    .filter(ec -> ec.atp == 18)
                    .mapSet(ec -> new String[]{ec.name, "0"});
        }
    }

    //-----------------------------------------------------------------------------------------------
    //поля

    private Set<String[]> buttons; // ссылки, которые заменяются на AnchorCtrl
    /**
     * Index of the configured modal form; -1 means no script was given.
     */
    private int modal = -1; //использование закладки
    /**
     * Containers listed in the card's notEnable list; handled after the tree is complete because
     * their children are added only later.
     */
    private final List<Component> disabled = new ArrayList<>();// данные для установки выключенного состояния
    /**
     * Null for dialog and chart forms; every card-specific branch checks it before use.
     */
    private CardCtrls card = null; // результаты создания карточки объекта
    /**
     * Keyed by XML id; a later element with the same id replaces the earlier entry.
     */
    private final Map<String, CtrlData> controls; // набор контроллов формы
    /**
     * Ids to hide; for cards it is the card's own notVisible list, for charts a caller list or
     * null.
     */
    private List<String> visCtrls; // не видимые ключи
    /**
     * The default 100 remains when the DesignPanel has no width or, in the layout format, a
     * percentage width.
     */
    private int formWidth = 100;//ширина формы
    private int formHeight = 100;//высота формы
    /**
     * Filled in reading order from buttons with dialogResult 1.
     */
    private final List<BtnCtrl> okButtons = new ArrayList<>();//кнопки true
    /**
     * If several buttons have dialogResult 0, the last one read wins.
     */
    private BtnCtrl cancelButton = null;//кнопка false
    /**
     * Dock value per control id for the absolute format; one map serves every container of the
     * form and is read by calcDockLocation and recalcPositon.
     */
    private final Map<String, String> mpDocks = new HashMap<>();
    /**
     * Switches control creation to design placeholders; only buildModalSelector sets it.
     */
    private boolean isModalSelector = false; // для диалогов
    /**
     * Texts for default captions and validation messages.
     */
    private final Locale LC;
    //-----------------------------------------------------------------------------------------------
    //вспомогательные классы

    private static class MaskItem { //внутренний Бин для создания маски при чтении формы в FormBuilder
        /**
         * Holder bean: setMask never gives its Binder a bean, so the getter and setter only
         * satisfy bind while the validator runs on the field value.
         */
        private String val;

        public String getVal()
        {
            return val;
        }

        public void setVal(String val)
        {
            this.val = val;
        }

    }

    /**
     * аналог MaskItem, но для даты
     */
    private static class MaskDateItem {
        /**
         * Same role as MaskItem for date fields checked by DateRangeValidator.
         */
        private LocalDate val;

        public LocalDate getVal()
        {
            return val;
        }

        public void setVal(LocalDate val)
        {
            this.val = val;
        }

    }

    /**
     * Контейнер данных для создания элемента
     */
    public static class CtrlData {
        /**
         * The created control; setAttr may replace it through checkLinkCtrl, so the readers read
         * it back afterwards.
         */
        public Component ctrl;
        /**
         * XML id, also the key under which the control is stored in controls.
         */
        public String sid;
        /**
         * Inline style, either empty or ending with a semicolon; the readers read it back after
         * setAttr, so a value set by the card is what gets applied.
         */
        public String sstyle = "";
        /**
         * Format attribute, read only for spans and edit fields, empty for all others.
         */
        public String mask = "";
        /**
         * Class name from the layout format; empty in the absolute format.
         */
        public String className = "";
        /**
         * When non-null after setAttr, inline style and class CSS are applied to this component
         * instead of ctrl.
         */
        public Component oldTable;
        /**
         * When true, setText leaves the caption of spans and links untouched.
         */
        public boolean isAttr = false;
        /**
         * Answer to a mode 2 request: whether a button caption may overwrite its current text.
         */
        public boolean isSetText = false;
        /**
         * Tells card.setAttr what is being reported: 0 for each new control, 1 for a grid or image
         * to be made read-only, 2 for the button caption question; -1 means not set.
         */
        public int setMode = -1;

        public static CtrlData of(String sid, int mode)
        {
            // Used for card requests that concern only an id, not a freshly built control.
            CtrlData ctrlData = new CtrlData();
            ctrlData.sid = sid;
            ctrlData.setMode = mode;
            return ctrlData;
        }

        /**
         * Swaps a UrlCtrl for an empty AnchorCtrl with the same id; the old component is dropped
         * and any other control type is left as is.
         */
        public void checkLinkCtrl()
        {
            if(ctrl instanceof UrlCtrl) {
             ctrl = AnchorCtrl.of("");
             ctrl.setId(sid);
            }
        }

        /**
         * Changes this instance and returns it, so the card receives the same object the readers
         * keep using.
         */
        public CtrlData withMode(int mode)
        {
            setMode = mode;
            return this;
        }
    }
    /**
     * Root of the form being read; class CSS from checkClassName and Styles.setCtrlCss is
     * registered against it.
     */
    private Component parentDivDesign; // родительский див
    //--------------------------------------------------------------------------------------------------
    //Чтение xml описателей

    /**
     * Читает xml Описатель формы
     *
     * @param xml - описатель
     * @return созданный контейнер
     */
    private Component readForm(String xml)
    {
        // Any exception while reading is logged together with the xml and shown through FDL.error,
        // and null is returned.
        try {
            if (DMUtils.isEmpty(xml)) {
                return null;
            }
            // A plain substring test on the raw text: the attribute must appear exactly as
            // designer="2" with one leading space and double quotes to choose the layout format.
            boolean isNewFormat = xml.contains(" designer=\"2\"");
            Element topXmlElem = Ctrls.topXml(xml);
            // An unparsable document is reported and gives null without touching controls.
            if (topXmlElem == null) {
                FDL.error("read XML error");
                return null;
            }
            if (isNewFormat) {
                // The layout format starts from a full-size vertical layout that readNChildren
                // nests into.
                parentDivDesign = LayoutVG.ver().withSizeFull().ctrl();
                readNChildren(topXmlElem, parentDivDesign);
            } else {
                // The old format starts from a full-size absolute div; readChildren places
                // children by location and dock.
                parentDivDesign = DivCtrl.absolute().withSizeFull();
                readChildren(topXmlElem, parentDivDesign);
            }
            // Runs last so the collected containers already hold all their children when they are
            // made read-only.
            processDisabled();
            return parentDivDesign;
        } catch (Exception ex) {
            DMUtils.toLog("FormBuilder.readForm", ex, xml);
            FDL.error(ex.toString());
            return null;
        }
    }

    /**
     * Each collected container is made read-only recursively; grids inside it are not switched but
     * reported to the card in mode 1.
     */
    private void processDisabled()
    {
        // Disable record
        disabled.forEach(ctrl -> setReadonly(ctrl, true, gid -> {
            if (card != null) {
                card.setAttr(CtrlData.of(gid, 1));//save grid =1 = ReadOnly
            }
        }));
    }

    /**
     * Устанавливаем всему набору контроллеров режим только для чтения
     *
     * @param res  true/false
     * @param parent контейнер для всех контроллеров
     * @param gridCtrl обрабатывать решетку отдельно (изза костыля  = при клике  на решетке Grid перестает
     * разрешать режим клика)
     */
    public static void setReadonly(Component parent, boolean res, Consumer<String> gridCtrl)
    {
        // Depth first: a child's own subtree is processed before the child itself, and grid
        // subtrees are entered too; a grid is only reported through gridCtrl, never switched here,
        // and nothing happens to it when gridCtrl is null.
        childStream(parent).forEach(child -> {
            setReadonly(child, res, gridCtrl);//resursion
            if (child instanceof BtnCtrl) {
                BtnCtrl button = (BtnCtrl) child;
                button.withReadonly(res);
            } else if (child instanceof UrlCtrl) {
                ((UrlCtrl) child).setReadOnly(res);
            } else if (child instanceof Grid) {// KOSTIL выкл Grid
                if (gridCtrl != null) {
                    gridCtrl.accept(FormBuilder.ctrlId(child));
                }
            } else if (child instanceof AbstractField) {
                ((AbstractField) child).setReadOnly(res);
            } else if (child instanceof CKEditorCtrl) {
                ((CKEditorCtrl) child).setViewWithoutEditor(res);
            }
        });
    }

    /**
     * Команды для работы с элементами
     */

    /**
     * Поиск контрола по Id
     *
     * @param sid  идентификатор
     * @param root parent
     * @return найденный компонент
     */
    public static Component findCtrl(String sid, Component root)
    {
        // The root itself is never compared, only its descendants.
        Component cres;
        if (root == null) {
            return null;
        }
        // Pre-order search: each child is compared before its subtree and the first match in child
        // order wins; an empty sid matches the first child without an id, because ctrlId returns
        // an empty string for those.
        for (Component c : FormBuilder.childStream(root).toList()) {
            if (FormBuilder.ctrlId(c).equals(sid)) {
                return c;
            }
            if (FormBuilder.childStream(c).findAny().isPresent()) {
                cres = FormBuilder.findCtrl(sid, c);
                if (cres != null) {
                    return cres;
                }
            }
        }
        return null;
    }
    /**
     * Ищет все табличные компоненты на форме
     *
     * @param root корневой  компонент для поиска
     * @param checkDivAttrs функция для проверки на Attribulator
     * @return итоговый список
     */
    public static List<String> findTables(Component root, Function<String, Boolean> checkDivAttrs)
    {
        // Results come in document order, a parent before its descendants.
        List<String> res = new ArrayList<>();
        for (Component c : FormBuilder.childStream(root).toList()) {
            // Grids and chips are both collected, and the walk still descends into them when they
            // have children.
            if (c instanceof Grid || c instanceof LayoutChip) {
                res.add(FormBuilder.ctrlId(c));
            }
            // Divs count only when the callback confirms their id; with a null callback no div is
            // collected.
            if (c instanceof DivCtrl && checkDivAttrs != null && checkDivAttrs.apply(FormBuilder.ctrlId(c))) {//Attr
                res.add(FormBuilder.ctrlId(c));
            }
            //not Grid in Tabs, and is Childs
            if(c instanceof TabsCtrl || !childStream(c).findAny().isPresent())
                continue;
            // Subtrees of a TabsCtrl and childless components were skipped just above, so
            // recursion only enters other containers.
            List<String> tbls = findTables(c, checkDivAttrs);
            if(DMUtils.isNotEmpty(tbls)) {
                res.addAll(tbls);
            }
        }
        return res;
    }

    /**
     * вызов принудительного getId компонента если нет возвращаем пустую строку
     *
     * @param ctrl контрол
     * @return идентификатор
     */
    public static String ctrlId(Component ctrl)
    {
        // Never returns null: a null component and a component without id both give an empty
        // string.
        return ctrl == null? "": ctrl.getId().orElse("");
    }

    public static String ctrlId(Component ctrl, boolean delL)
    {
        // Same empty-string rule as the one-argument form.
        String sid = ctrl == null? "": ctrl.getId().orElse("");
        // With delL exactly one trailing lowercase l is cut, e.g. "totall" becomes "total"; any
        // other ending is kept.
        if(delL && sid.endsWith("l")) {
                sid = sid.substring(0, sid.length()-1);
        }
        return sid;
    }

    // Управление  размером и расположением компонентов

    private static boolean isTopedCtrl(Component ctrl)
    {
        // A control takes part in vertical stacking when it is visible, 100% wide and either has
        // no bottom offset or is also 100% high; every child must implement HasSize because
        // isFullWidth casts to it.
        String sBottom = Styles.elemCss(ctrl, "bottom");
        return ctrl.isVisible() &&
                FormBuilder.isFullWidth(ctrl) && (DMUtils.isEmpty(sBottom)
                || FormBuilder.isFullHeight(ctrl));
    }

    private static boolean isLeftedCtrl(Component ctrl)
    {
        // Horizontal counterpart of isTopedCtrl: visible, 100% high and either without a right
        // offset or also 100% wide.
        String sRight = Styles.elemCss(ctrl, "right");
        return ctrl.isVisible() && FormBuilder.isFullHeight(ctrl) && (DMUtils.isEmpty(sRight)
                || FormBuilder.isFullWidth(ctrl));
    }

    private static int topVal(Component ctrl)
    {
        // A missing top reads as 0, so such controls sort first.
        return locWithoutSuffix(Styles.elemCss(ctrl, "top"));
    }

    private static int leftVal(Component ctrl)
    {
        // Full-width controls get 10000 so they sort after all others.
        return isFullWidth(ctrl)? 10000 : locWithoutSuffix(Styles.elemCss(ctrl, "left"));
    }

    private static int locWithoutSuffix(String loc)
    {
        // Cuts one character from a percentage and two from anything else, e.g. "15px" gives 15
        // and "30%" gives 30; the unit itself is not checked.
        return DMUtils.isEmpty(loc)? 0: DMUtils.parseInt(loc.substring(0, loc.length() - ((loc.endsWith("%"))? 1: 2)));
    }

    /**
     * Выставляет top для видимых элементов во всю ширину
     * по порядку сверху вниз, пока не встретится элемент во всю высоту
     *
     * @param layout контейнер размещения Grid
     */
    public static void setTopValues(Component layout)
    {
        // Sorted by the current top so stacking keeps the existing vertical order.
        List<Component> topfillDocs = FormBuilder.childStream(layout)
                .filter(FormBuilder::isTopedCtrl)
                .sorted(Comparator.comparing(FormBuilder::topVal))
                .toList();
        // Running offset: each control gets the sum of the heights before it, e.g. heights 30px
        // and 40px give tops 0px, 30px and 70px for three controls.
        int top = 0;
        for (Component ctrl : topfillDocs) {
            Styles.set(ctrl, "top", top+"px");
            // A 100%-high control receives its top and ends the walk, so controls after it keep
            // their old top.
            if (isFullHeight(ctrl)) {
                break;
            }
            String sHeight = ((HasSize) ctrl).getHeight();
            top += FormBuilder.parsePXString(sHeight);
        }
    }

    /**
     * Aналог setTopValues для горизонтального размещения
     *
     * @param layout контейнер размещения Grid
     */
    public static void setLeftValues(Component layout)
    {
        // Sorted by the current left; full-width controls come last through leftVal's 10000.
        List<Component> leftDocs = FormBuilder.childStream(layout)
                .filter(FormBuilder::isLeftedCtrl)
                .sorted(Comparator.comparing(FormBuilder::leftVal))
                .toList();
        // Running offset as in setTopValues, e.g. widths 120px and 80px give lefts 0px, 120px and
        // 200px.
        int left = 0;
        for (Component ctrl : leftDocs) {
            Styles.set(ctrl, "left", left+"px");
            // A 100%-wide control receives its left and ends the walk.
            if (isFullWidth(ctrl)) {
                break;
            }
            String sWidth = ((HasSize) ctrl).getWidth();
            left += FormBuilder.parsePXString(sWidth);
        }
    }
    //--------------------------------------------------------------------------------------------------
    //атрибуты и Свойства

    /**
     * Получаем текстовый атрибут
     *
     * @param elem    - элемент XML
     * @param name - имя атрибута
     * @return значение атрибута или пусто
     */
    public static String attr(Element elem, String name)
    {
        // A missing attribute reads as an empty string rather than null, so callers can test it
        // with isEmpty.
        return elem.hasAttribute(name)? elem.getAttribute(name): "";
    }

    /**
     * Element.setTabIndx устанавливаем
     *
     * @param elem атрибуты
     * @param ctrl контрол
     */
    public static void setTabIndex(Element elem, Component ctrl)
    {
        // BtnDesignCtrl is accepted next to Focusable components; other controls never get a tab
        // index.
        if (ctrl instanceof Focusable || ctrl instanceof BtnDesignCtrl) {
            String sTabIndex = FormBuilder.attr(elem, "tabIndex");
            if (DMUtils.isNotEmpty(sTabIndex)) {
                // The attribute value is parsed with 0 as the fallback given to parseInt and
                // written as the DOM tabindex.
                ctrl.getElement().setAttribute("tabindex", DMUtils.assertNull(DMUtils.parseInt(sTabIndex, 0)));
            }
        }

    }

    /**
     * Element.setClearButton - установка кнопки удаления
     *
     * @param elem атрибуты
     * @param ctrl контрол
     */
    public static void setClearButton(Element elem, Component ctrl)
    {
        // Only the exact value "1" shows the button; any other value, including an absent
        // attribute, explicitly hides it.
        if (ctrl instanceof EditCtrl || ctrl instanceof MemoCtrl || ctrl instanceof DateCtrl) {
            String sVal = FormBuilder.attr(elem, "clearButton");
            ((HasClearButton) ctrl).setClearButtonVisible("1".equals(sVal));
        }
    }

    /**
     * Element.setSplitPosition
     *
     * @param elem атрибуты
     * @param ctrl контрол
     */
    public static void setSplitPosition(Element elem, Component ctrl)
    {
        if (ctrl instanceof SplitCtrl) {
            // The raw attribute, possibly empty, is handed to the split control unchanged.
            String sSplitPos = FormBuilder.attr(elem, "splitPosition");
            ((SplitCtrl) ctrl).withPosition(sSplitPos);
        }

    }

    /**
     * Устанавливает регулярные выражения для полей ввода и диапазон для дат
     *
     * @param elem атрибуты
     * @param cmp  формируемы контроль
     */
    private void setMask(Element elem, Component cmp)
    {
        // Edit fields get a pattern check, date fields a fixed range check; other controls are
        // untouched.
        if (cmp instanceof EditCtrl) {
            String sMask = FormBuilder.attr(elem, "regExMask");
            if (DMUtils.isNotEmpty(sMask)) {
                try {
                    // The third argument true requires the whole value to match the pattern, not
                    // just a part of it.
                    RegexpValidator regexpValidator = new RegexpValidator(LC.notValidated, sMask, true);
                    // A separate Binder per field only attaches the validator; no bean is ever set
                    // on it.
                    Binder<MaskItem> binder = new Binder<>();
                    binder.forField((EditCtrl) cmp)
                            .withValidator(regexpValidator).bind(MaskItem::getVal, MaskItem::setVal);
                } catch (Exception ex) {
                    // A pattern that cannot be used is printed and skipped so the form still
                    // builds.
                    System.out.print("FormBuilder.setMask(" + sMask + "): " + ex);
                }
            }
        } else if (cmp instanceof DateCtrl) {
            try {
                // Dates from 0001-01-01 through 2100-01-01 pass; others show the locale's
                // notValidated text.
                DateRangeValidator drv = new DateRangeValidator(LC.notValidated,
                        LocalDate.of(1, 1, 1), LocalDate.of(2100, 1, 1));
                Binder<MaskDateItem> binder = new Binder<>();
                binder.forField((DateCtrl) cmp)
                        .withValidator(drv).bind(MaskDateItem::getVal, MaskDateItem::setVal);

            } catch (Exception ignore) { }//NOSONAR
        }
    }

    private static void setPlaceHolder(Element elem, Component cmp)
    {
        if (cmp instanceof EditCtrl) {
            // An empty placeholder attribute leaves the edit field's current placeholder as it is.
            String sPh = FormBuilder.attr(elem, "placeHolder");
            if (DMUtils.isNotEmpty(sPh)) {
                ((EditCtrl) cmp).setPlaceholder(sPh);
            }
        }
    }

    /**
     * добавляем  для контрола панель
     *
     * @param panel контрол панель
     * @param ctrl  копруемый котрол
     */
    public static void addCtrlToPanel(VerticalLayout panel, Component ctrl)
    {
        ((HasSize) ctrl).setSizeFull();
        // Absolute position with visible overflow lets the control fill the panel while its own
        // content may extend past it.
        Styles.set(ctrl, "overflow", "visible", "position", "absolute");
        panel.add(ctrl);
    }

    /**
     * Установка ресурса для контрола
     *
     * @param base64 изображение в base64
     * @param ctrl   контрол
     */
    public static void setImageResource(String base64, Component ctrl)
    {
        // The base64 text is converted once; the branch then depends on the control type, and an
        // empty result clears the icon or prefix.
        String sres = RES.base64Image(base64);
        if (ctrl instanceof ImageCtrl) {
            ((ImageCtrl) ctrl).setSrc(DMUtils.assertNull(sres));
        } else if (ctrl instanceof BtnCtrl) {
            ((BtnCtrl) ctrl).setIcon(DMUtils.isEmpty(sres)? null: ImageCtrl.of(sres));
        } else if (ctrl instanceof BtnDesignCtrl) {
            ((BtnDesignCtrl) ctrl).setIcon(DMUtils.isEmpty(sres)? null: sres);
        } else if (ctrl instanceof HasPrefixAndSuffix) {
            ((HasPrefixAndSuffix) ctrl).setPrefixComponent(DMUtils.isEmpty(sres)? null: ImageCtrl.of(sres));
        }
    }

    /**
     * Ввод текстового значения в caption поле контроля
     *
     * @param txt    значение поля caption
     * @param ctrl   контрол
     * @param parent родительский контейнер
     * @param isAttr подключен к Attributator
     */
    public static void setText(String txt, Component ctrl, Component parent, boolean isAttr,
            Function<String, Boolean> btnSetTxt)
    {
        // Empty text changes nothing, and nothing is set when the parent is a TabsCtrl.
        if (!DMUtils.isEmpty(txt) && !(parent instanceof TabsCtrl)) {
            if (ctrl instanceof HasText) {
                HasText htc = (HasText) ctrl;
                // Spans bound to an attribute keep the text the attribute logic gives them.
                if (ctrl instanceof SpanCtrl) {
                    if (!isAttr) {
                        htc.setText(txt);
                    }
                } else if ((ctrl instanceof BtnCtrl) || ctrl instanceof AnchorCtrl) {
                    // When the callback refuses, the button text is filled only if it is empty or
                    // still the locale's default button label; with no callback, or when the
                    // callback allows it, the caption always replaces the text.
                    if (btnSetTxt != null && !btnSetTxt.apply(FormBuilder.ctrlId(ctrl))) {
                        if (DMUtils.isEmpty(htc.getText()) || htc.getText().equals(Locale.OF().button)) {
                            htc.setText(txt);
                        }
                    } else {
                        htc.setText(txt);
                    }
                } else if (ctrl instanceof UrlCtrl) {
                    // Links bound to an attribute keep their value; otherwise the caption becomes
                    // the link value.
                    if (!isAttr) {
                        ((UrlCtrl) ctrl).setVal(txt, null);
                    }
                } else {
                    htc.setText(txt);
                }
            } else if (ctrl instanceof ICtrl) {
                ((ICtrl) ctrl).setCaption(txt);
                // Controls that take a caption through ICtrl rather than HasText land here; a
                // MemoCtrl also gets a padding change once captioned.
                if (ctrl instanceof MemoCtrl) {
                    Styles.setPadding(ctrl, null, 4);
                }
            }
            // Label-capable fields are enlarged for the caption, see updateCtrlLabelHeight.
            if (canLabelCtrl(ctrl)) {
                updateCtrlLabelHeight(ctrl, true);
            }
        }
    }

    public static boolean canLabelCtrl(Component ctrl)
    {
        // Radio groups accept a caption label but are not in canLabelHeightCtrl.
        return canLabelHeightCtrl(ctrl) || ctrl instanceof RadioCtrl;
    }

    public static boolean canLabelHeightCtrl(Component ctrl)
    {
        return ctrl instanceof EditCtrl
                || ctrl instanceof MemoCtrl
                || ctrl instanceof ComboCtrl
                || ctrl instanceof DateCtrl
                || ctrl instanceof TimeCtrl;
    }

    /**
     * Увеличение высоты контрола на 22 px и сдвиг вверх на 19 px
     * (или обратное при grow = false)
     *
     * @param ctrl контрол
     * @param grow тип увеличения
     */
    public static void updateCtrlLabelHeight(Component ctrl, boolean grow)
    {
        // Grow and shrink use opposite deltas, so a grow followed by a shrink restores the
        // geometry, e.g. height 30px and top 50px become 52px and 31px and then 30px and 50px
        // again.
        int iGrowHeight = grow? 22: -22;
        int iGrowTop = (grow? -19: 19);
        String sHeight = compWidthHeight(ctrl, "height");
        // Only pixel heights are adjusted; percentage, calc and empty heights are left alone.
        if (sHeight != null && sHeight.endsWith("px")) {
            int iHeight = FormBuilder.parsePXString(sHeight);
            if (iHeight != -1) {
                if (ctrl instanceof HasSize) {
                    ((HasSize) ctrl).setHeight((iHeight+iGrowHeight)+"px");
                } else {
                    // Components without HasSize get the height through the element style instead.
                    Styles.setHeight(ctrl, iHeight+iGrowHeight);
                }
                // The custom property receives the height before the change, e.g. 30px on grow
                // from 30px.
                Styles.set(ctrl, "--dm-tf-height", iHeight+"px");
            }
        }
        String sTop = Styles.elemCss(ctrl, "top");
        // The top is moved only when it is a pixel value.
        if (sTop.endsWith("px")) {
            int iTop = FormBuilder.parsePXString(sTop);
            if (iTop != -1) {
                Styles.set(ctrl, "top", (iTop+iGrowTop)+"px");
            }
        }
    }

    /**
     * парсит строку формата РХ вернет число
     *
     * @param str строка
     * @return значение иначе = -1
     */
    public static int parsePXString(String str)
    {
        // Combines pxString with parseInt, e.g. " 24px" gives 24.
        return DMUtils.parseInt(pxString(str));
    }

    public static String pxString(String str)
    {
        // Only a lowercase px suffix is removed, and trimming happens afterwards, e.g. " 24px"
        // gives "24"; other units pass through unchanged.
        return ((str.endsWith("px"))? str.substring(0, str.length()-2): str).trim();
    }

    // установка заголовка компонента
    private static void setTooltip(Component ctrl, String tooltip)
    {
        // An empty tooltip leaves the title as it is.
        if (DMUtils.isNotEmpty(tooltip)) {
            // The marker #ATTR on a field is replaced by the field's value at build time; the
            // title is not updated when the value later changes.
            if (ctrl instanceof AbstractField && "#ATTR".equals(tooltip)) {
                Object sv = ((AbstractField) ctrl).getValue();
                tooltip = DMUtils.assertNull(sv);
            }
            Styles.setProperty(ctrl, "title", tooltip);
        }
    }

    //--------------------------------------------------------------------------------------------------
    // Обработчик элементов

    /**
     * Universal logic for set All Attr for control
     *
     * @param ctrlData обрабатываемый  компонент формы
     */
    private void setAttr(CtrlData ctrlData)
    {
        // Each control is reported to the card in mode 0 first; the readers then read ctrl, sstyle
        // and oldTable back, so whatever the card set there takes effect.
        if (card != null) {
            card.setAttr(ctrlData.withMode(0));//SaveAttr
        }
        // Only links whose id is in buttons are swapped; cards never pass such a set, so their
        // links stay UrlCtrl.
        if (buttons != null && ctrlData.ctrl instanceof UrlCtrl) {
            String[] ssr = StreamDM.streamDM(buttons).filterFirst(ss -> ss[0].equals(ctrlData.sid));
            if (ssr != null) {
                ctrlData.checkLinkCtrl();
            }
        }

        // Unknown tags give a null control, which is not registered.
        if (ctrlData.ctrl != null) {
            controls.put(ctrlData.sid, ctrlData);
        }
        // set invisible for ctrl
        if (visCtrls != null && visCtrls.contains(ctrlData.sid) && ctrlData.ctrl != null) {
            // Hiding happens on the control only; a hidden tab's Tab header is hidden separately
            // during tab placement.
            ctrlData.ctrl.setVisible(false);
        }

        // Disabling depends on the control type: links become read-only, containers are deferred
        // to processDisabled, buttons are disabled and dimmed, fields become read-only, and grids
        // or images are reported to the card in mode 1.
        if (card != null
                && card.notEnable != null) {
            if (card.notEnable.contains(ctrlData.sid)) {
                if (ctrlData.ctrl instanceof UrlCtrl) {
                    ((UrlCtrl) ctrlData.ctrl).setReadOnly(true);
                } else if (ctrlData.ctrl instanceof DivCtrl || ctrlData.ctrl instanceof HorizontalLayout ||
                        ctrlData.ctrl instanceof VerticalLayout) {
                    // A CKEditorCtrl reaching the container branch is also switched to view mode
                    // right away.
                    if (ctrlData.ctrl instanceof CKEditorCtrl) {
                        ((CKEditorCtrl) ctrlData.ctrl).setViewWithoutEditor(true);
                    }
                    disabled.add(ctrlData.ctrl);

                } else if (!(ctrlData.ctrl instanceof Grid)
                        && !(ctrlData.ctrl instanceof ImageCtrl)) {
                    if (ctrlData.ctrl instanceof BtnCtrl) {
                        ((BtnCtrl) ctrlData.ctrl).setEnabled(false);
                        // Half opacity marks the disabled button visually in addition to
                        // setEnabled(false).
                        Styles.set(ctrlData.ctrl, "opacity", "0.5");
                    } else if (ctrlData.ctrl instanceof AbstractField) {
                        ((AbstractField) ctrlData.ctrl).setReadOnly(true);
                    }
                } else {
                    // Grids and images are not switched here; the card is asked in mode 1 to
                    // handle them.
                    card.setAttr(ctrlData.withMode(1));
                }
            }
        }
    }

    /**
     * рассчитываем размеры контрола для версии десктопа
     *
     * @param cmp формирующийся контрол
     * @param sSize строка задания размера
     * @param  isDesign is designer
     */
    public static void setWidthHeightN(Component cmp, String sSize, boolean isDesign)
    {
        // Unlike setWidthHeight, location and dock are ignored: a percentage or px value is used
        // as is, a bare number gets px, e.g. 120 becomes 120px.
        Map<String, Object> initSize = parseStyle(sSize);
        // WIDTH
        String sWidth = null;
        if (initSize.containsKey("width") && initSize.get("width").toString().endsWith("%")) {
            sWidth = initSize.get("width").toString();
        } else if (initSize.containsKey("width") && initSize.get("width") != null) {
            String val = initSize.get("width").toString();
            sWidth = (!val.endsWith("%") && !val.endsWith("px"))? (val+"px"): val;
        }
        // The literal -1px means "leave this dimension alone"; a missing width gives null, which
        // clears the width of a HasSize control.
        if (!"-1px".equals(sWidth)) {
            if (cmp instanceof HasSize) {
                ((HasSize) cmp).setWidth(sWidth);
            } else if (DMUtils.isNotEmpty(sWidth)) {
                Styles.set(cmp, "width", sWidth);
            }
            // Buttons get the same value as minimum width so the layout cannot shrink them.
            if (cmp instanceof BtnCtrl) {
                ((BtnCtrl) cmp).setMinWidth(sWidth);
            }
        }
        // HEIGHT
        String sHeight = null;
        if (initSize.containsKey("height") && initSize.get("height").toString().endsWith("%")) {
            sHeight = initSize.get("height").toString();
        } else if (initSize.containsKey("height")) {
            // Non-percentage heights are always given a px suffix, e.g. 30 becomes 30px.
            sHeight = initSize.get("height").toString()+"px";
        }
        if (!"-1px".equals(sHeight)) {
            if (cmp instanceof HasSize) {
                ((HasSize) cmp).setHeight(sHeight);
            } else if (DMUtils.isNotEmpty(sHeight)) {
                Styles.set(cmp, "height", sHeight);
            }
            if (cmp instanceof BtnCtrl) {
                ((BtnCtrl) cmp).setMinHeight(sHeight);
            }
            // Edit-like fields also get their inner height property, see setShadowEditHeight.
            setShadowEditHeight(cmp, sHeight, isDesign);
        }
    }

    /**
     * Рассчитывает высоту и ширину в независимости от дизайнера
     *
     * @param cmp       формируемый объект
     * @param sSize     строка задания размера
     * @param sLocation размеры
     * @param sDock     позиция
     * @param isDesign дизайн
     */
    public static void setWidthHeight(Component cmp, String sSize, String sLocation, String sDock, boolean isDesign)
    {
        // Width priority: a percentage size, then left and right offsets in the location, then a
        // numeric size when the control is not docked or docked left or right.
        Map<String, Object> initSize = parseStyle(sSize);
        // WIDTH
        String sWidth = null;
        if (initSize.containsKey("width") && initSize.get("width").toString().endsWith("%")) {
            sWidth = initSize.get("width").toString();
        } else if (sLocation.contains("left:") && sLocation.contains("right:")) {
            Map<String, Object> mpLoc = FormBuilder.parseStyle(sLocation);
            int iLeft = FormBuilder.dropPx2(DMUtils.assertNull(mpLoc.get("left")));
            int iRight = FormBuilder.dropPx2(DMUtils.assertNull(mpLoc.get("right")));
            // Stretches between the offsets, e.g. left 10px and right 20px give calc(100% - 30px),
            // or calc(100% - 32px) in design mode.
            sWidth = "calc(100% - "+(iLeft+iRight+(isDesign? 2: 0))+"px)";
        } else if (initSize.containsKey("width") && initSize.get("width") != null &&
                (sDock.isEmpty() || dockLeft(sDock) || dockRight(sDock))) {
            String val = initSize.get("width").toString();
            sWidth = (!val.endsWith("%") && !val.endsWith("px"))? (val+"px"): val;
        }
        if (!"-1px".equals(sWidth)) {
            if (cmp instanceof HasSize) {
                ((HasSize) cmp).setWidth(sWidth);
            } else if (DMUtils.isNotEmpty(sWidth)) {
                Styles.set(cmp, "width", sWidth);
            }
            if (cmp instanceof BtnCtrl) {
                ((BtnCtrl) cmp).setMinWidth(sWidth);
            }
        }
        // HEIGHT
        String sHeight = null;
        // Height priority mirrors width: percentage, then top and bottom offsets, then a numeric
        // size when undocked or docked top or bottom.
        if (initSize.containsKey("height") && initSize.get("height").toString().endsWith("%")) {
            sHeight = initSize.get("height").toString();
        } else if (sLocation.contains("top:") && sLocation.contains("bottom:")) {
            Map<String, Object> mpLoc = FormBuilder.parseStyle(sLocation);
            int iTop = FormBuilder.dropPx2(DMUtils.assertNull(mpLoc.get("top")));
            int iBottom = FormBuilder.dropPx2(DMUtils.assertNull(mpLoc.get("bottom")));
            // Height between offsets is not widened in design mode, e.g. top 40px and bottom 0px
            // give calc(100% - 40px).
            sHeight = "calc(100% - "+(iTop+iBottom)+"px)";
        } else if (initSize.containsKey("height") &&
                (sDock.isEmpty() || dockTop(sDock) || dockBottom(sDock))) {
            // A px suffix is always appended here, e.g. 30 becomes 30px.
            sHeight = initSize.get("height").toString()+"px";
        }
        if (!"-1px".equals(sHeight)) {
            if (cmp instanceof HasSize) {
                ((HasSize) cmp).setHeight(sHeight);
            } else if (DMUtils.isNotEmpty(sHeight)) {
                Styles.set(cmp, "height", sHeight);
            }
            if (cmp instanceof BtnCtrl) {
                ((BtnCtrl) cmp).setMinHeight(sHeight);
            }
            // Called with the final height string, which may be a calc expression that
            // setShadowEditHeight skips.
            setShadowEditHeight(cmp, sHeight, isDesign);
        }
    }

    /**
     * Устанавливает css для определенных контров
     *
     * @param ctrl    тип контрола
     * @param sHeight размеры
     * @param  isDesign дизайн
     */
    public static void setShadowEditHeight(Component ctrl, String sHeight, boolean isDesign)
    {
        // Empty, calc and percentage heights are skipped because no pixel number can be read from them.
        if (DMUtils.isNotEmpty(sHeight) && !sHeight.startsWith("calc") && !sHeight.endsWith("%")) {//NOSONAR
            if (ctrl instanceof EditCtrl
                    || ctrl instanceof ComboCtrl
                    || ctrl instanceof DateCtrl
                    || ctrl instanceof TimeCtrl) {
                // The last two characters are dropped as the unit, e.g. "30px" gives 30.
                int iHeight = DMUtils.parseInt(sHeight.substring(0, sHeight.length()-2));
                if (!isDesign) {
                    // Outside design mode a TimeCtrl is made 2px taller, e.g. 30px becomes 32px.
                    if (ctrl instanceof TimeCtrl) {// табличный стиль
                        ((TimeCtrl) ctrl).setHeight((iHeight+2)+"px");
                    }
                }
                // With a label present the inner height leaves out 19px for it, e.g. 48px gives
                // --dm-tf-height 29px; without a label it equals the height.
                String label = Styles.getProperty(ctrl, "label");
                if (DMUtils.isEmpty(label)) {
                    Styles.set(ctrl, "--dm-tf-height", iHeight+"px");
                } else {
                    Styles.set(ctrl, "--dm-tf-height", (iHeight-19)+"px");
                }
            }
        }
    }

    /**
     * чтение  xml рекрсивный процесс при описании xml - TEXT VERSION!
     *
     * @param elem   элемент xml
     * @param parent компонент элемента
     */
    private void readChildren(Element elem, Component parent)
    {
        //Data
        String sClass = elem.getNodeName();
        // A missing id reads as an empty string through getAttribute.
        String sid = elem.getAttribute("id");
        // Form setting
        if ("DesignPanel".equals(sid)) {
            Map<String, Object> initSize = parseStyle(FormBuilder.attr(elem, "size"));
            if (initSize.containsKey("width")) {
                // Fractional sizes are truncated, e.g. 412.7 becomes 412; a percentage value makes
                // parseFloat throw, which ends the read through readForm's catch.
                formWidth = Float.valueOf(Float.parseFloat(initSize.get("width").toString())).intValue();
            }
            if (initSize.containsKey("height")) {
                formHeight = Float.valueOf(Float.parseFloat(initSize.get("height").toString())).intValue();
            }
            ConfParams.streamElements(elem).forEach(child -> readChildren(child, parent));
            return;
        }
        // Ctrl Creator
        Component cmp = createCtrl(sClass, sid);
        // data read
        String caption = FormBuilder.attr(elem, "caption");
        String style = FormBuilder.attr(elem, "style");
        String styleName = "";
        // A style starting with * names a CSS class instead of inline rules, e.g. "*header" gives
        // the class name "header" and no inline style.
        if (style.startsWith("*")) {
            styleName = style.substring(1);
            style = "";
        }
        // A trailing semicolon is ensured, e.g. "color: red" becomes "color: red;".
        if (DMUtils.isNotEmpty(style) && !style.endsWith(";")) {
            style += ";";
        }
        // Only spans and edit fields carry a display format.
        String sMask = (cmp instanceof SpanCtrl || cmp instanceof EditCtrl)? FormBuilder.attr(elem, "format"): "";
        CtrlData ctrlData = new CtrlData();
        ctrlData.ctrl = cmp;
        ctrlData.sid = sid;
        ctrlData.sstyle = style;
        ctrlData.mask = sMask;
        // Registration comes before sizing and placement, so card replacements and hidden or
        // disabled settings apply to the component that is placed.
        setAttr(ctrlData);
        style = ctrlData.sstyle;
        // Read back because setAttr may have swapped a UrlCtrl for an AnchorCtrl.
        cmp = ctrlData.ctrl;
        Component oldTable = ctrlData.oldTable;
        String sSize = FormBuilder.attr(elem, "size");
        String sDock = FormBuilder.attr(elem, "dock");
        String sLocation = FormBuilder.attr(elem, "location");
        // Controls are always sized with isDesign false here.
        FormBuilder.setWidthHeight(cmp, sSize, sLocation, sDock, false);//NOSONAR
        FormBuilder.checkComboStyle(cmp, elem);//NOSONAR
        // dialogResult 1 adds an OK button, 0 sets the cancel button, any other value leaves the
        // button unbound.
        if (cmp instanceof BtnCtrl) {
            String sDialogResult = FormBuilder.attr(elem, "dialogResult");
            if (DMUtils.is1(sDialogResult)) {
                okButtons.add((BtnCtrl) cmp);
            } else if (DMUtils.is0(sDialogResult)) {
                cancelButton = (BtnCtrl) cmp;
            }
        }
        if (cmp instanceof QRCtrl) {
            ((QRCtrl) cmp).setSize();
        }
        // Each of these setters checks the control type itself, so they are called for every
        // element.
        FormBuilder.setSplitPosition(elem, cmp);
        setMask(elem, cmp);
        setPlaceHolder(elem, cmp);
        FormBuilder.setTabIndex(elem, cmp);
        setClearButton(elem, cmp);
        FormBuilder.setTooltip(cmp, FormBuilder.attr(elem, "tooltip"));
        //Place Ctrl in designer
        if (parent instanceof VerticalLayout || parent instanceof HorizontalLayout) {
            // Inside a layout that already holds a TabsCtrl, the element becomes a tab: its
            // caption is the tab label and is then cleared so setText does not apply it again.
            if (parent instanceof VerticalLayout
                    && childStream(parent).anyMatch(chd -> chd instanceof TabsCtrl)) {
                TabsCtrl tc = (TabsCtrl) childStream(parent).filterFirst(chd -> chd instanceof TabsCtrl);
                if(tc != null) {
                    Tab tb = tc.addTab(caption, sid);
                    if (visCtrls != null && visCtrls.contains(sid)) {//NOSONAR
                        tb.setVisible(false);
                    }
                    caption = "";
                    String parentSid = ctrlId(parent);
                    // For cards, a DivCtrl tab is recorded with its Tab in card.tabs under the
                    // sheet id; only while that map is still empty is the div added to the sheet's
                    // content div, later tabs are only recorded.
                    if (card != null && card.tabs.containsKey(parentSid)
                            && cmp instanceof DivCtrl) {
                        if (DMUtils.isEmpty(card.tabs.get(parentSid))) {
                            DivCtrl div = (DivCtrl) childStream(parent).filterFirst(chd -> chd instanceof DivCtrl);
                            if(div != null) {
                                div.add(cmp);
                            }
                        }
                        ((HasSize)cmp).setSizeFull();
                        card.tabs.get(parentSid).put(sid, new Component[]{cmp, tb});
                    }
                }
            }else if (parent instanceof VerticalLayout) {
                // Other children of a vertical layout fill it through addCtrlToPanel.
                FormBuilder.addCtrlToPanel((VerticalLayout) parent, cmp);
            } else { // HorizontalLayout
                ((HasSize) cmp).setSizeFull();
                // Inside a horizontal layout the control is forced to full size and added through
                // the LayoutVG wrapper.
                LayoutVG.of(parent).add(cmp);
            }
        } else if (parent instanceof DivCtrl) {
            // Docked controls and those without a location start at left 10px and top 10px;
            // setWebDock moves docked ones later.
            String sLoc = "left: 10px; top: 10px;";
            if ((DMUtils.isEmpty(sDock) || "none".equals(sDock))
                    && DMUtils.isNotEmpty(sLocation)) {
                sLoc = sLocation;
            }
            ((DivCtrl) parent).add(cmp, sLoc);
        } else if (parent instanceof SplitCtrl) {
            ((SplitCtrl) parent).addNextChild(cmp);
        }
        // Additional data
        String image = FormBuilder.attr(elem, "image");
        // The image attribute is ignored for an ImageCtrl that already has a source.
        if (DMUtils.isNotEmpty(image) && (!(cmp instanceof ImageCtrl) || DMUtils.isEmpty(((ImageCtrl) cmp).getSrc()))) {
            FormBuilder.setImageResource(image, cmp);
        }
        if (cmp instanceof ImageCtrl) {
            String imageStyle = FormBuilder.attr(elem, "imageStyle");
            ((ImageCtrl) cmp).setObjectFit(imageStyle);
        }
        // read attr
        FormBuilder.setText(caption, cmp, parent, ctrlData.isAttr, bid -> {
            if (card != null) {
                CtrlData cd = CtrlData.of(bid, 2);
                card.setAttr(cd);
                return cd.isSetText;
            }
            return true;
        });
        // A button with an image and no caption loses its default label.
        if (cmp instanceof BtnCtrl && DMUtils.isEmpty(caption) && DMUtils.isNotEmpty(image)) {
            ((BtnCtrl) cmp).setText("");
        }
        // Прочитаем стили css
        if (DMUtils.isNotEmpty(style)) {
            // Inline style goes to oldTable when the card set one; divs use Styles.setAll, all
            // other controls Styles.setAllNoPadding.
            Component cStyle = (oldTable == null)? (cmp): oldTable;
            if (cStyle instanceof DivCtrl) {
                Styles.setAll(cStyle, style);
            } else {
                Styles.setAllNoPadding(cStyle, style);
            }
        }
        if (DMUtils.isNotEmpty(styleName)) {
            Styles.setCtrlCss((oldTable == null)? (cmp): oldTable, styleName, parentDivDesign);
        }
        // позиционирование по dock
        if (DMUtils.isNotEmpty(sDock)) {
            // Hidden controls are not docked, so they never enter the dock map and take no space
            // in later dock calculations.
            if (cmp.isVisible()) {
                setWebDock(cmp, sDock);
            }
        }
        // Вставка промежуточного канваса в контейнер с отступом
        if (cmp instanceof DivCtrl) {
            // A div with padding receives a full-size absolute inner div, and its XML children are
            // placed there instead of in the div itself.
            String padding = Styles.elemCss(cmp, "padding");
            if (DMUtils.isNotEmpty(padding)) {
                DivCtrl padDiv = DivCtrl.absolute().withSizeFull();
                ((DivCtrl) cmp).add(padDiv);
                cmp = padDiv;
            }
        }
        //full panel
        if (cmp instanceof VerticalLayout) {
            // A panel with no dock and neither height nor width fills its parent.
            String sHeight = ((HasSize) cmp).getHeight();
            String sWidth = ((HasSize) cmp).getWidth();
            if (DMUtils.isEmpty(sDock) && DMUtils.isEmpty(sHeight) && DMUtils.isEmpty(sWidth)) {
                ((VerticalLayout) cmp).setSizeFull();
            }
        }
        // add next Child
        if (cmp instanceof DivCtrl || cmp instanceof VerticalLayout
                || cmp instanceof HorizontalLayout || cmp instanceof SplitCtrl) {
            // Only containers recurse; the XML children of any other element are ignored.
            Component cmpLambda = cmp;
            ConfParams.streamElements(elem).forEach(child -> readChildren(child, cmpLambda));
        }
    }

    /**
     * Чтение дизайна
     *
     * @param elem   элемент XML
     * @param parent компонент-родитель
     */
    private void readNChildren(Element elem, Component parent)
    {

        //Data
        String sClass = elem.getNodeName();
        // A missing id reads as an empty string through getAttribute.
        String sid = elem.getAttribute("id");
        // Form setting
        if ("DesignPanel".equals(sid)) {
            Map<String, Object> initSize = parseStyle(FormBuilder.attr(elem, "size"));
            // Percentage sizes are skipped, leaving the default 100 for that dimension.
            if (initSize.containsKey("width") && !DMUtils.assertNull(initSize.get("width")).trim().endsWith("%")) {
                formWidth = Float.valueOf(Float.parseFloat(initSize.get("width").toString())).intValue();
            }
            if (initSize.containsKey("height") && !DMUtils.assertNull(initSize.get("height")).trim().endsWith("%")) {
                formHeight = Float.valueOf(Float.parseFloat(initSize.get("height").toString())).intValue();
            }
            // Children are read before spacing is set on the root.
            ConfParams.streamElements(elem).forEach(child -> readNChildren(child, parent));
            String space = FormBuilder.attr(elem, "space");
            // A space other than 0 or 0px becomes --lumo-space-m on the root and turns on padding
            // and spacing; the root must be a ThemableLayout, which the vertical root from
            // readForm is.
            if (DMUtils.isNotEmpty(space) && !"0px".equals(space) && !"0".equals(space)) {
                parent.getElement().getStyle().set("--lumo-space-m", space);
                ((ThemableLayout) parent).setPadding(true);
                ((ThemableLayout) parent).setSpacing(true);
            }
            Styles.set(parent, "overflow", "auto", "scrollbar-width", "thin");
            return;
        }

        // Ctrl Creator
        Component cmp = createNCtrl(sClass, sid);
        // Unknown tags are dropped together with their whole subtree, and nothing is registered
        // for them.
        if (cmp == null) {
            return;//NOSONAR
        }
        // data read
        String caption = FormBuilder.attr(elem, "caption");
        String style = FormBuilder.attr(elem, "style");//NOSONAR
        String styleName = "";
        if (style.startsWith("*")) {
            styleName = style.substring(1);
            style = "";
        }
        if (DMUtils.isNotEmpty(style) && !style.endsWith(";")) {
            style += ";";
        }
        String sMask = (cmp instanceof SpanCtrl || cmp instanceof EditCtrl)? FormBuilder.attr(elem, "format"): "";
        CtrlData ctrlData = new CtrlData();
        ctrlData.ctrl = cmp;
        ctrlData.sid = sid;
        ctrlData.sstyle = style;
        ctrlData.mask = sMask;
        // Kept in ctrlData as well so the card sees the class when the control is reported.
        String className = FormBuilder.attr(elem, "className");
        ctrlData.className = className;
        // As in readChildren, registration precedes sizing and placement, and the fields are read
        // back right after.
        setAttr(ctrlData);
        style = ctrlData.sstyle;
        cmp = ctrlData.ctrl;
        Component oldTable = ctrlData.oldTable;
        String sSize = FormBuilder.attr(elem, "size");
        String sDock = FormBuilder.attr(elem, "dock");
        String sLocation = FormBuilder.attr(elem, "location");
        // The layout format also sizes with isDesign false.
        FormBuilder.setWidthHeight(cmp, sSize, sLocation, sDock, false);//NOSONAR
        FormBuilder.checkComboStyle(cmp, elem);//NOSONAR
        if (cmp instanceof BtnCtrl) {
            String sDialogResult = FormBuilder.attr(elem, "dialogResult");
            if (DMUtils.is1(sDialogResult)) {
                okButtons.add((BtnCtrl) cmp);
            } else if (DMUtils.is0(sDialogResult)) {
                cancelButton = (BtnCtrl) cmp;
            }
        }
        if (cmp instanceof QRCtrl) {
            ((QRCtrl) cmp).setSize();
        }
        FormBuilder.setSplitPosition(elem, cmp);
        setMask(elem, cmp);
        setPlaceHolder(elem, cmp);
        FormBuilder.setTabIndex(elem, cmp);
        setClearButton(elem, cmp);
        FormBuilder.setTooltip(cmp, FormBuilder.attr(elem, "tooltip"));
        //Place Ctrl in designer
        if (parent instanceof VerticalLayout || parent instanceof HorizontalLayout) {
            // Tab placement as in readChildren, but tab content here is a VerticalLayout and the
            // first one goes into the sheet's inner VerticalLayout.
            if (parent instanceof VerticalLayout
                    && childStream(parent).anyMatch(chd -> chd instanceof TabsCtrl)) {
                TabsCtrl tc = (TabsCtrl) childStream(parent).filterFirst(chd -> chd instanceof TabsCtrl);
                if(tc != null) {
                    Tab tb = tc.addTab(caption, sid);
                    if (visCtrls != null && visCtrls.contains(sid)) {//NOSONAR
                        tb.setVisible(false);
                    }
                    caption = "";
                    String parentSid = ctrlId(parent);
                    if (card != null && card.tabs.containsKey(parentSid)
                            && cmp instanceof VerticalLayout) {
                        if (DMUtils.isEmpty(card.tabs.get(parentSid))) {
                            VerticalLayout div =
                                    (VerticalLayout) childStream(parent).filterFirst(chd -> chd instanceof VerticalLayout);
                            if(div != null) {
                                div.add(cmp);
                            }
                        }
                        ((HasSize)cmp).setSizeFull();
                        card.tabs.get(parentSid).put(sid, new Component[]{cmp, tb});
                    }
                }
            } else {
                // All other layout children are appended in order; this format has no absolute
                // placement and no dock handling.
                LayoutVG.of(parent).add(cmp);
            }
        } else if (parent instanceof SplitCtrl) {
            ((SplitCtrl) parent).addNextChild(cmp);
        }
        // Additional data
        String image = FormBuilder.attr(elem, "image");
        if (DMUtils.isNotEmpty(image) && (!(cmp instanceof ImageCtrl) || DMUtils.isEmpty(((ImageCtrl) cmp).getSrc()))) {
            FormBuilder.setImageResource(image, cmp);
        }
        if (cmp instanceof ImageCtrl) {
            String imageStyle = FormBuilder.attr(elem, "imageStyle");
            ((ImageCtrl) cmp).setObjectFit(imageStyle);
        }
        // Прочитаем стили css
        if (DMUtils.isNotEmpty(styleName)) {
            Styles.setCtrlCss((oldTable == null)? (cmp): oldTable, styleName, parentDivDesign);
        }
        // A className replaces the control's look: for a tab sheet or grid wrapper the class goes
        // on the inner TabsCtrl or GridFlow, existing classes are cleared except on grids, and
        // inline styles other than width and height are removed before the class is added.
        if (DMUtils.isNotEmpty(className)) {
            Component cmCtrl;
            if (cmp instanceof VerticalLayout && childStream(cmp).anyMatch(chd -> chd instanceof TabsCtrl)) {
                cmCtrl = (Component) childStream(cmp).filterFirst(chd -> chd instanceof TabsCtrl);
            } else if (cmp instanceof VerticalLayout && childStream(cmp).anyMatch(chd -> chd instanceof GridFlow)) {
                cmCtrl = (Component) childStream(cmp).filterFirst(chd -> chd instanceof GridFlow);
            } else {
                cmCtrl = cmp;
            }
            if (!(cmCtrl instanceof GridFlow)) {
                cmCtrl.getElement().getClassList().clear();
            }

            // Names are copied to a list first because styles are removed while they are being
            // walked.
            List<String> names = cmCtrl.getElement().getStyle().getNames().collect(Collectors.toList());
            StreamDM.streamDM(names)
                    .withAll(nm -> !"width".equalsIgnoreCase(nm) && !"height".equalsIgnoreCase(nm)
                    , nm -> cmCtrl.getElement().getStyle().remove(nm));
            cmCtrl.getElement().getClassList().add(className);
            // The class CSS is registered on the root only when configuration has CSS for it.
            checkClassName(cmCtrl, className);
        }

        // Прочитаем стили (расчет графики и выключения инпута)
        if (DMUtils.isNotEmpty(style)) {
            Component cStyle = (oldTable == null)? (cmp): oldTable;
            if (cStyle instanceof DivCtrl) {
                Styles.setAll(cStyle, style);
            } else {
                Styles.setAllNoPadding(cStyle, style);
            }
        }
        // read attr
        FormBuilder.setText(caption, cmp, parent, ctrlData.isAttr, bid -> {
            if (card != null) {
                CtrlData cd = CtrlData.of(bid, 2);
                card.setAttr(cd);
                return cd.isSetText;
            }
            return true;
        });
        if (cmp instanceof BtnCtrl && DMUtils.isEmpty(caption) && DMUtils.isNotEmpty(image)) {
            ((BtnCtrl) cmp).setText("");
        }
        //full panel
        if (cmp instanceof VerticalLayout || cmp instanceof HorizontalLayout) {
            // Layouts with neither height nor width fill their parent.
            String sHeight = ((HasSize) cmp).getHeight();
            String sWidth = ((HasSize) cmp).getWidth();
            if (DMUtils.isEmpty(sHeight) && DMUtils.isEmpty(sWidth)) {
                ((HasSize) cmp).setSizeFull();
            }
        }
        // add next Child
        if (cmp instanceof VerticalLayout || cmp instanceof HorizontalLayout || cmp instanceof SplitCtrl) {
            // Captured in a final local for the lambda; only layouts and split panels recurse.
            Component cmpLambda = cmp;
            ConfParams.streamElements(elem).forEach(child -> readNChildren(child, cmpLambda));
        }
        String space = FormBuilder.attr(elem, "space");//NOSONAR
        // The variable is set for any non-empty space, even 0, but padding and spacing only for
        // non-zero values; the DesignPanel branch above sets nothing for 0.
        if (DMUtils.isNotEmpty(space) && (cmp instanceof VerticalLayout || cmp instanceof HorizontalLayout)) {
            cmp.getElement().getStyle().set("--lumo-space-m", space);
            if (!"0px".equals(space) && !"0".equals(space)) {
                ((ThemableLayout) cmp).setPadding(true);
                ((ThemableLayout) cmp).setSpacing(true);
            }
        }
    }

    /**
     * Для проверки наличия стилей которые нужно назначить
     * и соответственно корректируем назначаемый класс
     * @param className - задаваемый класс
     */
    private void checkClassName(Component ctrl, String className)
    {
        // Only classes with configured CSS are registered on the root element; buttons also
        // receive that CSS through initReadOnlyStyle.
        String css = FDL.conf().css(className);
        if (DMUtils.isNotEmpty(css) ) {
                Styles.addClass(parentDivDesign.getElement(), className, css);
            if(ctrl instanceof BtnCtrl) {
             ((BtnCtrl) ctrl).initReadOnlyStyle(css);
            }
        }

    }

    /**
     * Проверяем доп параметры combo
     *
     * @param ctrl - комбо
     * @param elem - XML описатель формы
     */
    public static void checkComboStyle(Component ctrl, Element elem)
    {
        if (ctrl instanceof ComboCtrl) {
            // Every combo gets a clear button, whatever comboBoxStyle says.
            ComboCtrl combo = ((ComboCtrl) ctrl).withClearButton();
            String sCombo = FormBuilder.attr(elem, "comboBoxStyle");
            // Custom values are allowed unless comboBoxStyle reads as 0, so an absent attribute
            // allows them.
            if (!DMUtils.is0(sCombo)) {
                combo.withAllowCustomValue();
            } else {
                combo.setAllowCustomValue(false);
            }
        }
    }

    /**
     * Парсинг style из xml
     *
     * @param style - строка стилей
     * @return мапа параметров; для font-size значение число, для цветов RGB массив компонент
     */
    public static Map<String, Object> parseStyle(String style)
    {

        // Parts are split on ; and then on :, and parts without exactly one colon are dropped,
        // e.g. "width: 100; height: 50" gives width "100" and height "50", while "a:b:c" is
        // ignored; a later duplicate key overwrites an earlier one, and style must not be null.
        Map<String, Object> mp = new HashMap<>();
        StreamDM.streamDM(style.split("[;]"))
                .map(sPart -> sPart.trim().split("[:]"))
                .withAll(sPartSplit -> sPartSplit.length == 2, sPartSplit -> {
                    String sp1 = sPartSplit[0].trim();
                    String sp2 = sPartSplit[1].trim();
                    Object oVal;
                    if ("font-size".equals(sp1)) {
                        // Cuts px or "px !important" before parsing, e.g. "12px" and "12px
                        // !important" both give 12.
                        int shift = (sp2.endsWith("px"))? 2: (sp2.endsWith("px !important")? 13: 0);
                        oVal = DMUtils.parseInt(sp2.substring(0, sp2.length()-shift));
                    } else {
                        // Only an uppercase RGB prefix is recognised, and only for the three
                        // colour keys.
                        if (sp2.startsWith("RGB") && ("background-color".equals(sp1)
                                || "color".equals(sp1)
                                || "border-color".equals(sp1))) {
                            // Drops "RGB(" and the closing bracket and splits on comma plus space,
                            // e.g. "RGB(1, 2, 3)" gives ["1", "2", "3"].
                            oVal = sp2.substring(4, sp2.length()-1).split(", ");
                        } else {
                            oVal = sp2;
                        }
                    }

                    mp.put(sp1, oVal);
                });
        return mp;
    }

    private static String location(Integer left, Integer top, Integer right, Integer bottom)
    {
        // Builds rules only for non-null sides, e.g. (0, null, 0, 40) gives "left: 0px; right:
        // 0px; bottom: 40px".
        StringJoiner sj = new StringJoiner("; ");
        if (left != null) {
            sj.add("left: "+left+"px");
        }
        if (top != null) {
            sj.add("top: "+top+"px");
        }
        if (right != null) {
            sj.add("right: "+right+"px");
        }
        if (bottom != null) {
            sj.add("bottom: "+bottom+"px");
        }
        return sj.toString();
    }

    /**
     * Устанавливает размещение документа под родителем согласно настройке
     *
     * @param ctrl     Добавляемый компонент
     * @param dock тип расположения компонента
     * @param pos      позиции компонента
     */
    public static void setDockLocation(Component ctrl, String dock, int[] pos)
    {
        // The current left and top are read only to compare them with the target below; pos is
        // [left, top, right, bottom] from calcDockLocation.
        String sLeft = Styles.elemCss(ctrl, "left");
        String sTop = Styles.elemCss(ctrl, "top");
        int iLeft = dropPx(sLeft);
        int iTop = dropPx(sTop);
        // Values that are not one of the five docks leave the control untouched.
        if (!isCalcDock(dock)) {
            return; //NOSONAR
        }
        String css;
        if (dockRight(dock)) {
            // Right dock: spans from top 0 to bottom 0, pos[2] pixels from the right.
            css = location(null, 0, pos[2], 0);
        } else if (dockBottom(dock)) {
            // Bottom dock: spans from left 0 to right 0, pos[3] pixels from the bottom.
            css = location(0, null, 0, pos[3]);
        } else if (dockLeft(dock)) {//dockLeft
            // Left dock at pos[0]; when the control already sits at exactly that left and top 0,
            // top is set to 1 instead of 0.
            boolean bTop = DMUtils.isEmpty(sLeft)
                    || DMUtils.isEmpty(sTop)
                    || iLeft != pos[0]
                    || iTop != 0;
            css = location(pos[0], bTop? 0: 1, null, 0);
        } else if (dockTop(dock)) {//Top
            // Top dock at pos[1]; when the control already sits at left 0 and that top, left is
            // set to 1 instead of 0.
            boolean bLeft = DMUtils.isEmpty(sLeft)
                    || DMUtils.isEmpty(sTop)
                    || iLeft != 0
                    || iTop != pos[1];
            css = location(bLeft? 0: 1, pos[1], 0, null);
        } else if (pos[2] == 0 && pos[3] == 0) {
            boolean bTop = DMUtils.isEmpty(sLeft)
                    || DMUtils.isEmpty(sTop)
                    || iLeft != pos[0]
                    || iTop != pos[1];
            css = location(pos[0], bTop? pos[1]: pos[1]+1, 0, 0);
        } else if (pos[0] == 0 && pos[1] == 0) {
            // Fill with nothing docked left or top: stretched from the top-left corner to the
            // right and bottom extents.
            css = location(0, 0, pos[2], pos[3]);
        } else {
            // Fill with docks on both sides: all four extents are used, e.g. [120, 40, 0, 30]
            // gives left 120px, top 40px, right 0px and bottom 30px.
            css = location(pos[0], pos[1], pos[2], pos[3]);
        }

        // Old offsets are cleared first so no side from an earlier position remains.
        Styles.remove(ctrl, "left", "top", "right", "bottom");
        Styles.setAll(ctrl, css, false);
    }

    /**
     * Для расположения компонента мы используем calc
     */
    public static boolean isCalcDock(String dock)
    {
        // Comparison is case-insensitive; "none", an empty string and null all give false.
        return dockFill(dock)
                || dockTop(dock)
                || dockLeft(dock)
                || dockRight(dock)
                || dockBottom(dock);
    }

    /**
     * Управление начальным позиционированием компонента - см setDockLocation, calcDockLocation
     *
     * @param ctrl       исходный компонент
     * @param dock определение позиции документа
     */
    private void setWebDock(Component ctrl, String dock)
    {
        // An empty dock removes the id; any other value, even one that is not a dock, is recorded.
        if (dock.isEmpty()) {
            mpDocks.remove(ctrlId(ctrl));
        } else {
            mpDocks.put(ctrlId(ctrl), dock);
        }
        // Controls with no DivCtrl ancestor keep their map entry but are not positioned.
        DivCtrl al = parentLayout(ctrl);
        if (al != null && isCalcDock(dock)) {
            // Space already taken by other docked siblings decides the new offsets.
            setDockLocation(ctrl, dock, FormBuilder.calcDockLocation(ctrl, al, mpDocks, false));
            // Fill, top and bottom docks stretch horizontally through left and right offsets, so
            // an explicit width is removed.
            if (dockFill(dock) || dockTop(dock) || dockBottom(dock)) {
                if (ctrl instanceof HasSize) {//NOSONAR
                    ((HasSize) ctrl).setWidth(null);
                } else {
                    Styles.remove(ctrl, "width");
                }
            }
            if (dockFill(dock) || dockLeft(dock) || dockRight(dock)) {
                // A fill-docked grid without a height gets 100% instead of having its height
                // removed.
                if ((ctrl instanceof GridFlow || ctrl instanceof TreeGridFlow) && dockFill(dock)) {
                    String sHeight = ((HasSize) ctrl).getHeight();
                    if (DMUtils.isEmpty(sHeight)) {
                        if (ctrl instanceof GridFlow) {
                            ((GridFlow) ctrl).setHeight("100%");
                        } else {
                            ((TreeGridFlow) ctrl).setHeight("100%");
                        }
                    }
                } else {
                    if (ctrl instanceof HasSize) {//NOSONAR
                        ((HasSize) ctrl).setHeight(null);
                    } else {
                        Styles.remove(ctrl, "height");
                    }
                }
            }
            // After a side dock, the fill control of the same container is moved clear of all
            // side-docked controls.
            if (!dockFill(dock)) {
                recalcPositon(al, mpDocks);
            }
        }
    }

    /**
     * Извлекаем родительский размещающий контейнер
     *
     * @param ctrl позиционируемый контрол
     * @return родительский контрол
     */
    private DivCtrl parentLayout(Component ctrl)
    {
        // Starts from the direct parent, not the control itself, and returns null when no ancestor
        // is a DivCtrl.
        Component hx = ctrl.getParent().orElse(null);
        while (hx != null) {
            if (hx instanceof DivCtrl) {
                break;
            }
            hx = hx.getParent().orElse(null);
        }
        return (DivCtrl) hx;
    }

    private static int dropPx(String val)
    {
        // Only px values are read; e.g. "10%" or "auto" count as 0.
        return (DMUtils.isEmpty(val))? 0: (val.endsWith("px"))? DMUtils.parseInt(val.substring(0, val.length()-2)): 0;//NOSONAR
    }

    public static int dropPx2(String val)
    {
        // Like dropPx, but unitless numbers are read too, e.g. "15" gives 15, with 0 as the
        // fallback.
        return (DMUtils.isEmpty(val))? 0: (val.endsWith("px"))? DMUtils.parseInt(val.substring(0, val.length()-2)): DMUtils.parseInt(val, 0);
    }

    /**
     * Возвращает ширину или высоту компонента
     *
     * @param ctrl  компонент
     * @param param проективное свойство с которого получаем высоту/ширину
     * (необходимо для компонентов , которые не поддерживают HasSize)
     * @return строка высоты/ширины компонента
     */
    public static String compWidthHeight(Component ctrl, String param)
    {
        // HasSize controls report their Java-side size; others are read from the element style.
        if (ctrl instanceof HasSize) {//NOSONAR
            if ("width".equals(param)) {
                return ((HasSize) ctrl).getWidth();
            }
            return ((HasSize) ctrl).getHeight();
        } else {
            return Styles.elemCss(ctrl, param);
        }
    }

    private static void checkLocation(Component ctrl, Map<String, String> mpDocks, int[] locs, boolean conf)
    {
        // Grows the running [left, top, right, bottom] extents with one docked control: each side
        // keeps the larger of its current value and offset plus size, e.g. a left dock at 0px with
        // width 120px raises left to 120.
        String sLeft = Styles.elemCss(ctrl, "left");
        String sRight = Styles.elemCss(ctrl, "right");
        String sTop = Styles.elemCss(ctrl, "top");
        String sBottom = Styles.elemCss(ctrl, "bottom");
        if (dockLeft(mpDocks.get(ctrlId(ctrl))) && DMUtils.isNotEmpty(sLeft)) {//dockLeft
            int iLeft = dropPx(sLeft);
            int iWidth = dropPx(compWidthHeight(ctrl, "width"));
            int iTemp = iLeft+iWidth;
            if (locs[0] < iTemp) {
                locs[0] = iTemp;
            }
        } else if (dockRight(mpDocks.get(ctrlId(ctrl))) && DMUtils.isNotEmpty(sRight)) {
            int iRight = dropPx(sRight);
            int iWidth = dropPx(compWidthHeight(ctrl, "width"));
            int iTemp = iRight+iWidth;
            if (locs[2] < iTemp) {
                locs[2] = iTemp;
            }
        } else if (dockTop(mpDocks.get(ctrlId(ctrl))) && DMUtils.isNotEmpty(sTop)) {
            int iTop = FormBuilder.dropPx(sTop);
            int iHeight = FormBuilder.dropPx(compWidthHeight(ctrl, "height"));
            // Top docks without a pixel height count as 23px, plus 26px when the field has caption
            // text, e.g. top 0px with a captioned 30px field gives 56.
            int height = ((iHeight <= 0)? 23: iHeight);
            if (FormBuilder.hasFieldCaption(ctrl)) {
                height += 26;
            }
            int iTemp = iTop+height;
            if (locs[1] < iTemp) {
                locs[1] = iTemp;
            }
        } else if (dockBottom(mpDocks.get(FormBuilder.ctrlId(ctrl))) && DMUtils.isNotEmpty(sBottom)) {
            int iBottom = dropPx(sBottom);
            int iHeight = dropPx(compWidthHeight(ctrl, "height"));
            // Bottom docks without a height count as 24px in configurator mode and 23px otherwise.
            int height = (iHeight <= 0)? (conf? 24: 23): iHeight;
            int iTemp = iBottom+height;
            if (locs[3] < iTemp) {
                locs[3] = iTemp;
            }
        }
    }

    public static void recalcPositon(DivCtrl al, Map<String, String> mpDocks)
    {
        // Only the first fill-docked child is moved; its offsets become the extents of all other
        // docked children, computed with conf true, and a zero extent keeps that side's current
        // offset instead of resetting it.
        List<Component> children = FormBuilder.childStream(al).toList();
        StreamDM.streamDM(children)//NOSONAR
                .withFirst(cmp -> mpDocks.containsKey(FormBuilder.ctrlId(cmp))
                                && dockFill(mpDocks.get(FormBuilder.ctrlId(cmp)))
                        , cmpFill -> {
                            int[] locs = new int[]{0, 0, 0, 0};//NOSONAR
                            StreamDM.streamDM(children)
                                    .withAll(cmp -> mpDocks.containsKey(FormBuilder.ctrlId(cmp))
                                                    && !dockFill(mpDocks.get(FormBuilder.ctrlId(cmp)))
                                            , cmp -> FormBuilder.checkLocation(cmp, mpDocks, locs, true)
                                    );
                            if (locs[0] != 0) {
                                Styles.set(cmpFill, "left", locs[0]+"px");
                            }
                            if (locs[1] != 0) {
                                Styles.set(cmpFill, "top", locs[1]+"px");
                            }
                            if (locs[2] != 0) {
                                Styles.set(cmpFill, "right", locs[2]+"px");
                            }
                            if (locs[3] != 0) {
                                Styles.set(cmpFill, "bottom", locs[3]+"px");
                            }
                        }
                );
    }

    private static boolean hasFieldCaption(Component ctrl, String text)
    {
        // Only edit, memo, combo and date fields with non-empty text count as captioned.
        return (ctrl instanceof EditCtrl
                || ctrl instanceof MemoCtrl
                || ctrl instanceof ComboCtrl
                || ctrl instanceof DateCtrl)
                && DMUtils.isNotEmpty(text);
    }

    private static boolean hasFieldCaption(Component ctrl)
    {
        // The text comes from HasText, so controls without it never count as captioned.
        return (ctrl instanceof HasText && hasFieldCaption(ctrl, DMUtils.assertNull(((HasText) ctrl).getText())));
    }

    /**
     * Расчитывает левое верхнее расположение компонента исходя из информации
     * о размерах и dock уже размещенных компоненов
     * [Left, Top, Right, Bottom]
     *
     * @param ctrl     конечный компонент
     * @param al       контейнер компонентов
     * @param mpDocks  мапа компонентов  и расположенй dock
     * @param conf режим конфигуратора
     * @return новое  размещение
     */
    public static int[] calcDockLocation(Component ctrl, DivCtrl al, Map<String, String> mpDocks, boolean conf)
    {
        int[] locs = {0, 0, 0, 0};//NOSONAR   left, top, right, bottom;
        // The control itself and fill docks are skipped, so the result is the space used by the
        // other side docks; a null al gives an empty stream and all zeros.
        FormBuilder.childStream(al)
                .withAll(cmp -> cmp != ctrl && mpDocks.containsKey(FormBuilder.ctrlId(cmp))
                                && !dockFill(mpDocks.get(FormBuilder.ctrlId(cmp)))
                        , cmp -> FormBuilder.checkLocation(cmp, mpDocks, locs, conf)
                );
        // When the control is the only child of its container, is a captioned field and docked
        // top, 26px are added to the top extent for the caption.
        if (al != null && al.getComponentCount() == 1
                && FormBuilder.hasFieldCaption(ctrl) //text caption
                && mpDocks.containsKey(FormBuilder.ctrlId(ctrl))//компонент позиционируется через docks
                && dockTop(mpDocks.get(FormBuilder.ctrlId(ctrl)))) {
            locs[1] += 26;
        }
        return locs;
    }

    /**
     * Поток детей для ДОМ
     *
     * @param parent Компонент-контейнер
     * @return поток детей
     */
    public static StreamDM<Component> childStream(Component parent)
    {
        // A null parent gives an empty stream, so the recursive walkers need no null checks.
        if (parent == null) {
            return StreamDM.streamDM(new ArrayList<>());
        }
        return StreamDM.streamDM(parent.getChildren().spliterator());
    }

    /**
     * Проверка что является Вкладокой
     *
     * @param ctrl компонент
     * @return 1/0
     */
    public static boolean isTabCtrl(Component ctrl)
    {
        // A tab sheet is recognised as a vertical layout with a TabsCtrl among its direct
        // children, the shape both creators build.
        return (ctrl instanceof VerticalLayout)
                && childStream(ctrl).anyMatch(child -> (child instanceof TabsCtrl));
    }

    /**
     * Создаем объекты по xml - OLD VERSION TEXT FORM
     *
     * @param tag текущий тэк
     * @param sid  идентификатор компонента
     * @return новый компонент
     */
    private Component createCtrl(String tag, String sid)
    { //NOSONAR читаем теги, возможно сделать через HashMap
        // Maps old tag names to controls; unknown tags return null and get no id.
        Component cOrigin = null;
        switch (tag) {
            case "Label":
                // The label's width is cleared right after creation.
                cOrigin = SpanCtrl.of(LC.label);
                ((HasSize) cOrigin).setWidth(null);
                break;
            case "AbsoluteLayout":
                cOrigin = DivCtrl.absolute();
                break;
            case "TextField":
                cOrigin = EditCtrl.of("").withClassicView();
                break;
            case "TextArea":
                cOrigin = MemoCtrl.of().withClassicView();
                Styles.setPadding(cOrigin, "0");
                break;
            case "ComboBox":
                cOrigin = ComboCtrl.of().withClassicView();
                break;
            case "DateField":
                cOrigin = new DateCtrl("").withClassicView();
                break;
            case "InlineDateField":
            case "InlineDateTimeField":
                // Inline date and date-time fields both become time controls with step 30 and
                // width 100.
                cOrigin = TimeCtrl.of()
                        .withClassicView()
                        .withStep(30)
                        .withWidth(100);
                break;
            case "OptionGroup":
            case "RadioButtonGroup":
                cOrigin = RadioCtrl.of();
                break;
            case "CheckBox":
                cOrigin = CheckCtrl.of(LC.flag, false);
                break;
            case "NativeButton":
                // In a selector, buttons and links become design placeholders instead of working
                // controls.
                cOrigin = isModalSelector ? BtnDesignCtrl.of(LC.button) : BtnCtrl.of(LC.button).asStandart();
                Styles.setPadding(cOrigin, "0");
                break;
            case "Link":
                cOrigin = isModalSelector? AnchorCtrl.of(""): new UrlCtrl();
                break;
            case "Image":
                cOrigin = ImageCtrl.of().withAlt(LC.image);
                break;
            case "Table":
            case "Grid":
                cOrigin = new GridFlow<>();
                break;
            case "CKEditorTextField":
            case "CKEditorTextFieldLocal":
                cOrigin = isModalSelector? CKEditorDesignCtrl.of(LC.htmlEditorTitle): new CKEditorCtrl(LC.htmlEditorTitle, LC.htmlViewTitle);
                break;
            // A tab sheet is a vertical layout holding a TabsCtrl and a content div made with
            // withWidthFull(-8) and withHeightFull(-40); for cards an empty tab map is registered
            // under the sheet id before its children are read, which tab placement relies on.
            case "TabSheet":
                LayoutVG lvg = LayoutVG.ver();
                lvg.tabs(false).asDesigned();
                cOrigin = lvg.ctrl();
                lvg.div("")
                        .withWidthFull(-8)
                        .withHeightFull(-40)
                        .asTabSheet();
                if (card != null) {
                    card.tabs.put(sid, new HashMap<>());
                }
                break;
            case "HorizontalSplitPanel":
                cOrigin = new SplitCtrl(true);
                break;
            case "VerticalSplitPanel":
                cOrigin = new SplitCtrl(false);
                break;
            case "Panel":
                cOrigin = LayoutVG.ver().ctrl();
                // Panels scroll their content with a thin scrollbar.
                Styles.set(cOrigin, "overflow", "auto", "scrollbar-width", "thin");
                break;
            default:
                break;
        }
        // Id to ctrl
        if (cOrigin != null) {
            // The XML id becomes the DOM id used by ctrlId, findCtrl, setAttr and the dock map.
            cOrigin.setId(sid);
        }
        return cOrigin;
    }

    /**
     * Создаем объекты по xml - NEW VERSION DESIGNER
     *
     * @param tag текущий тэк
     * @param sid  идентификатор компонента
     * @return новый компонент
     */
    private Component createNCtrl(String tag, String sid)
    { //NOSONAR читаем теги, возможно сделать через HashMap
        // Same mapping idea as createCtrl, but with the tag names of the layout format; unknown
        // tags return null.
        Component cOrigin = null;
        switch (tag) {
            case "SpanCtrl":
                cOrigin = SpanCtrl.of(LC.label);
                break;
            case "EditCtrl":
                cOrigin = EditCtrl.ofN("").withClassicView();
                break;
            case "MemoCtrl":
                cOrigin = MemoCtrl.of().withClassicView();
                Styles.setPadding(cOrigin, "0");
                break;
            case "ComboCtrl":
                cOrigin = ComboCtrl.of().withClassicView().withMargin(null, 0);
                break;
            case "DateCtrl":
                cOrigin = new DateCtrl("").withClassicView();
                break;
            case "TimeCtrl":
                cOrigin = TimeCtrl.of()
                        .withClassicView()
                        .withStep(30)
                        .withWidth(100);
                break;
            case "RadioCtrl":
                cOrigin = RadioCtrl.of();
                break;
            case "CheckCtrl":
                cOrigin = CheckCtrl.of(LC.flag, false);
                break;
            case "BtnDesignCtrl":
                cOrigin = isModalSelector ? BtnDesignCtrl.of(LC.button) : BtnCtrl.of(LC.button).asStandart();
                Styles.setPadding(cOrigin, "0");
                Styles.setMargin(cOrigin, 0, 0, 0, 0);
                break;
            case "AnchorCtrl":
                cOrigin = isModalSelector? AnchorCtrl.of(""): new UrlCtrl();
                break;
            case "ImageCtrl":
                cOrigin = ImageCtrl.of().withAlt(LC.image);
                break;
            // Grids in this format drop the classic style class for the designed one, stop
            // wrapping cell content, and take their header and cell look from the CSS custom
            // properties below.
            case "GridDesignCtrl":
                cOrigin = new GridFlow<>();
                ((GridFlow) cOrigin).removeClassName("classicgrid");
                ((GridFlow) cOrigin).addClassName("designedgrid");
                ((GridFlow) cOrigin).removeThemeVariants(GridVariant.LUMO_WRAP_CELL_CONTENT);
                Styles.set(cOrigin,
                        "--dm-grid-header-font-family", "inherit",
                        "--dm-grid-header-font-size", "var(--lumo-font-size-s)",
                        "--dm-grid-header-font-weight", "500",
                        "--dm-grid-header-margin", "2px",
                        "--dm-grid-header-min-height", "30px",
                        "--dm-grid-header-max-height", "30px",
                        "--dm-grid-header-background-color", "#f0f0f0",
                        "--dm-grid-header-color", "rgba(24, 39, 57, 0.94)",
                        "--dm-grid-header-text-align", "center",
                        "--dm-grid-header-align-items", "center",
                        "--dm-grid-header-white-space", "normal",
                        "--dm-grid-cell-font-family", "inherit",
                        "--dm-grid-cell-font-size", "var(--lumo-font-size-s)",
                        "--dm-grid-cell-font-weight", "500",
                        "--dm-grid-cell-margin", "2px",
                        "--dm-grid-cell-min-height", "30px",
                        "--dm-grid-cell-max-height", "48px",
                        "--dm-grid-cell-background-color", "white",
                        "--dm-grid-cell-color", "#969696",
                        "--dm-grid-cell-text-align", "center",
                        "--dm-grid-cell-align-items", "center",
                        "--dm-grid-cell-white-space", "normal",
                        "--dm-grid-selected-color", "rgba(51, 139, 255, 0.13)"
                );
                break;
            case "CKEditorDesignCtrl":
                cOrigin = isModalSelector? CKEditorDesignCtrl.of(LC.htmlEditorTitle): new CKEditorCtrl(LC.htmlEditorTitle, LC.htmlViewTitle);
                break;
            case "Tabs":
                // The content of a Tabs element is a full vertical layout; cards get an empty tab
                // map under the sheet id, as in the old format.
                LayoutVG lvg = LayoutVG.ver();
                lvg.tabs(false).asDesigned();
                cOrigin = lvg.ctrl();
                lvg.layoutVFull();
                if (card != null) {
                    card.tabs.put(sid, new HashMap<>());
                }
                break;
            // A Tab element is a plain vertical layout; its Tab header is made when it is placed
            // inside the Tabs layout.
            case "Tab":
            case "VerticalLayout":
                cOrigin = LayoutVG.ver().ctrl();
                break;
            case "HorizontalLayout":
                cOrigin = LayoutVG.hor().ctrl();
                break;
            case "HorizontalSplitPanel":
                cOrigin = new SplitCtrl(true);
                break;
            case "VerticalSplitPanel":
                cOrigin = new SplitCtrl(false);
                break;
            default:
                break;
        }
        // Id to ctrl
        if (cOrigin != null) {
            cOrigin.setId(sid);
        }
        return cOrigin;
    }

    //--------------------------------------------------------------------------------------------------
    //  Фаунция работы с доками

    public static boolean dockLeft(String dock)
    {
        // All dock tests ignore case, and a null dock gives false.
        return "left".equalsIgnoreCase(dock);
    }

    public static boolean dockRight(String dock)
    {
        return "right".equalsIgnoreCase(dock);
    }

    public static boolean dockTop(String dock)
    {
        return "top".equalsIgnoreCase(dock);
    }

    public static boolean dockBottom(String dock)
    {
        return "bottom".equalsIgnoreCase(dock);
    }

    public static boolean dockFill(String dock)
    {
        return "fill".equalsIgnoreCase(dock);
    }

    public static boolean isFullWidth(Component c)
    {
        // Compares the exact string 100%; the component must implement HasSize.
        return "100%".equals(((HasSize) c).getWidth());
    }
    public static boolean isFullHeight(Component c)
    {
        // Same rule as isFullWidth for the height.
        return "100%".equals(((HasSize) c).getHeight());
    }

    /**
     * Вспомогательная струакруа для локализации тескта
     */
    private static class Locale {

        /**
         * Defaults for the texts this builder puts on new controls and validators.
         */
        public String label = "Метка";
        public String selectAttr = "выберите атрибут";
        public String notValidated = "Значение поля не соответствует формату";
        public String flag = "Флаг";
        public String button = "Кнопка";
        public String image = "Изображение";
        public String htmlEditorTitle = "HTML Редактор";
        public String htmlViewTitle = "Просмотр";

        /**
         * Obtains the instance from UIData.LC under the dlg.formBuilder key, cast to this class.
         */
        private static Locale OF()
        {
            return (Locale) UIData.LC("dlg.formBuilder", Locale.class);
        }

    }
}
