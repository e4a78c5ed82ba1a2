/*
 * A Vaadin menu bar that is filled in one of three ways: from a configuration node tree
 * (construct), as fixed user or admin menus gated by rights bits (constructSystem,
 * constructSystemAdmin), or as a list of language items. Static builders turn an MDMenu model into
 * a horizontal or side layout instead. Clicks are resolved through shared state: tagsMap links
 * each item to its command, parentsSet marks top-level items that own dropdowns, and dynamicList
 * keeps fixed-position slots that callers fetch with dynamicItem. The constructor must run first,
 * because it fixes the fonts and icons that every later label uses.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.menubar.MenuBar;

import datamaster.db.conf.ConfParams;
import datamaster.db.structs.MDMenu;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.Styles;
import datamaster.uiflow.UtilConsts;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.w3c.dom.Node;

public class MenuDM extends MenuBar{
	
	/**
	 * Maps an item to its command. System menus store an Integer action code, and configuration
	 * menus store the Tag attribute string.
	 */
	public final Map<MenuItem, Object> tagsMap = new HashMap<>();
	/**
	 * Top-level items that own submenus. construct adds only items with DropDownItems,
	 * constructSystemAdmin adds its four headers, and constructSystem adds none.
	 */
	public final Set<MenuItem> parentsSet = new HashSet<>();
	/**
	 * Positional slots read through dynamicItem. constructSystem fills 0 file menu, 1 word-report
	 * parent, 2 word-report item, 3 accounting-object submenu; constructSystemAdmin fills 0 tasks,
	 * 1 integrations. Null entries are kept so that the indexes stay fixed.
	 */
	private final List<MenuItem> dynamicList = new ArrayList<>();
	private final String fontSize, fontFamily, fontWeight;
	/**
	 * Command code to image src; a missing entry makes iconSrc return null, so the item is drawn
	 * without an icon.
	 */
	private final Map<Integer, String> iconsSrc = new HashMap<>();
	
	public MenuDM() {
		this("");
	}
	
	/**
	 * The style string is parsed by Styles.fillCssMap into variable-to-value pairs, and each key
	 * found overrides the default given here. The height is applied to the bar and is also
	 * exported as the --dm-menu-height variable.
	 */
	public MenuDM(String style) {
		Map<String, String> mp= Styles.fillCssMap(style); 
		String sH=mp.getOrDefault("--dm-menu-height", "32px");
		setHeight(sH); Styles.set(this, "--dm-menu-height", sH);
		
		setWidth("100%");
		// A custom border-bottom replaces the default menu bar styling from Styles.setMenuBar; the
		// two are not combined.
		if(mp.containsKey("--dm-menu-border-bottom")) 
			Styles.set(this, "border-bottom", mp.get("--dm-menu-border-bottom"));
		else Styles.setMenuBar(this);
		
		if(mp.containsKey("--dm-menu-border-radius")) 
			Styles.set(this, "border-radius", mp.get("--dm-menu-border-radius"));
		
		// Fonts are kept in fields because spanStyled applies them to each label, while colour,
		// background and margin are set only as CSS variables on the bar.
		fontSize=mp.getOrDefault("--dm-menu-item-font-size", "var(--lumo-font-size-s)");
		fontFamily=mp.getOrDefault("--dm-menu-item-font-family", "var(--lumo-font-family)");
		fontWeight=mp.getOrDefault("--dm-menu-item-font-weight", "500");
		Styles.set(this, 
				"--dm-menu-item-background-color", mp.getOrDefault("--dm-menu-item-background-color", "transparent"),
				"--dm-menu-item-margin",mp.getOrDefault("--dm-menu-item-margin", "2px"),
				"--dm-menu-item-color",mp.getOrDefault("--dm-menu-item-color", "rgb(26, 61, 117)"));
		
		iconInit(mp, "--dm-menu-icon-import",1011, Icons.cmdImportSrc());
		iconInit(mp, "--dm-menu-icon-export",1014, Icons.cmdExportSrc());
		iconInit(mp, "--dm-menu-icon-exit",1020, Icons.cmdExitSrc());
		iconInit(mp, "--dm-menu-icon-create",1000, Icons.cmdAddSrc()); 
		iconInit(mp, "--dm-menu-icon-del",1002, Icons.cmdDelSrc()); 
		iconInit(mp, "--dm-menu-icon-rename",1003, Icons.cmdRenameSrc());
		iconInit(mp, "--dm-menu-icon-property", 1010, Icons.cmdPropSrc());
		iconInit(mp, "--dm-menu-icon-find",1025, Icons.cmdSearchSrc());
		iconInit(mp, "--dm-menu-icon-admin",1032, Icons.cmdAdminSrc());
		iconInit(mp, "--dm-menu-icon-help",1033, Icons.cmdHelpSrc());
	}
	/**
	 * Three outcomes: with the key absent, the default src is stored; with the value "none",
	 * nothing is stored, so the command shows no icon; any other value is taken as a base64 PNG
	 * body and wrapped in a data URI. Example: "--dm-menu-icon-help: none" leaves command 1033
	 * without an icon.
	 */
	private void iconInit(Map<String, String> mp, String key,int cmd, String defSrc) {
		if (mp.containsKey(key)) {
			if (!"none".equals(mp.get(key))) iconsSrc.put(cmd, "data:image/png;base64,"+mp.get(key));
		} else iconsSrc.put(cmd, defSrc);
	}
	public String iconSrc(int cmd) {return iconsSrc.getOrDefault(cmd, null);}
	
	/**
	 * Returns null both for an out-of-range index and for a slot stored as null.
	 */
	public MenuItem dynamicItem(int idx) {
		return idx>=0 && idx < dynamicList.size() ? dynamicList.get(idx) : null;}
	
	private void clear() {
		parentsSet.clear(); tagsMap.clear(); dynamicList.clear();}
	
	/**
	 * Each child of record becomes a top-level item, and constructItem recurses into the nested
	 * ones.
	 */
	public void construct(Node record) {
		ConfParams.streamChildren(record).forEach(child -> constructItem(child, null));}
	
	/**
	 * The DropDownItems attribute holds a child Node whose children become this item's submenu.
	 * Top-level items go straight onto the bar, and nested ones go into the parent's submenu. A
	 * non-empty Image attribute is decoded from base64 into an icon.
	 */
	private void constructItem(Node root, MenuItem parent) {
		Map<String, Object> mpTag = ConfParams.collectAttrs(root);
		Node itemsrecord = (Node) mpTag.getOrDefault("DropDownItems", null);
		MenuItem tnode;
		String sText = ToolbarDM.tagVal(mpTag, "Text");
		String sImage = ToolbarDM.tagVal(mpTag, "Image");
		if (parent == null) {
			if (DMUtils.isEmpty(sImage))
				tnode = addItem(sText);
			else
				tnode = addItem(itemCtrl(sText, ImageCtrl.of(DMUtils.fromBase64(sImage))).ctrl());
		}else
			if (DMUtils.isNotEmpty(sImage))
				tnode = addSub(parent, sText, ImageCtrl.of(DMUtils.fromBase64(sImage)));
			else
				tnode = addSub(parent, sText);
		
		if (parent == null && itemsrecord != null)
			parentsSet.add(tnode);
		
		// A Separator value accepted by DMUtils.is1 adds a rule after the item, at the same level
		// as the item.
		if (DMUtils.is1(ToolbarDM.tagVal(mpTag, "Separator"))) {
			if (parent != null)
				parent.getSubMenu().add(Ctrls.hr());
			else
				addItem(Ctrls.hr());
		}
		String sfont = ToolbarDM.tagVal(mpTag, "Font");
		if (DMUtils.isNotEmpty(sfont))
			ToolbarDM.setUserStyle(tnode, sfont);
		String stag = ToolbarDM.tagVal(mpTag, "Tag");
		// Only a non-empty Tag makes the item resolvable through tagsMap; untagged items remain as
		// plain labels or parents.
		if (!stag.isEmpty())
			tagsMap.put(tnode, stag);
		// Children are built only after tnode exists so they attach beneath it; the depth follows
		// the configuration with no limit.
		if (itemsrecord != null)
			ConfParams.streamChildren(itemsrecord)
				.forEach(child -> constructItem(child, tnode));
	}
	/**
	 * One top-level item is added per locale, and clicking it switches the user locale. The cast
	 * to an intersection with Serializable makes the lambda serializable along with the component.
	 */
	public void constructLocale(List<String> locales) {
		locales.forEach(locale ->  //Пункты меню имени языка
			addItem(locale, (ComponentEventListener<ClickEvent<MenuItem>> & Serializable)
				(event) -> UIData.data().setUserLocale(locale)));
	}
	/**
	 * Null rights give false; an index past the list size throws from List.get. The list in
	 * constructSystem has eight entries, indexes 0 to 7.
	 */
	private boolean right(List<Boolean> rights, int idx) {
		return rights != null ? rights.get(idx) : false;}
	
	private void tagItem(MenuItem parent, int command) {
		tagItem(parent, command, null);
	}
	private void tagItem(MenuItem parent, int command, String icon) {
		tagItem(parent, UtilConsts.actionName(command), icon, command);
	}
	
	private void tagItemAdmin(MenuItem parent, int command) {
		tagItem(parent, UtilConsts.adminActionName(command), null, command);
	}
	/**
	 * Every tagItem overload ends here, adding the submenu item and recording its command. The int
	 * overloads take the title from UtilConsts.actionName or adminActionName for that code.
	 */
	private void tagItem(MenuItem parent, String title, String icon, Object command) {
		tagsMap.put(addSub(parent, title, icon), command);
	}
	
	public MenuItem addSub(MenuItem parent, String title) {
		return addSub(parent, title, (String)null);
	}
	/**
	 * With no icon the item is a bare styled span; otherwise a horizontal layout holds a 16px
	 * image followed by the span with margin 4.
	 */
	public MenuItem addSub(MenuItem parent,String title,String icon) {
		if (icon==null)
			return parent.getSubMenu().addItem(spanStyled(title));
		LayoutVG hor = LayoutVG.hor(true);
		hor.image(icon, 16);
		hor.add(spanStyled(title).withMargin(4));
		return parent.getSubMenu().addItem(hor.ctrl());
	}
	public MenuItem addSub(MenuItem parent,String title,ImageCtrl icon) {
		return parent.getSubMenu().addItem(itemCtrl(title, icon).ctrl());
	}
	/**
	 * A null icon is allowed and yields a layout holding just the label.
	 */
	private LayoutVG itemCtrl(String title,ImageCtrl icon) {
		LayoutVG hor = LayoutVG.hor(true);
		if (icon != null) 
			hor.add(icon.withSize(16));
		hor.add(spanStyled(title).withMargin(4));
		return hor;
	}
	public MenuItem addItem(String txt) {
		return addItem(spanStyled(txt));
	}
	private SpanCtrl spanStyled(String txt) {
		SpanCtrl sc = SpanCtrl.of(txt);
		Styles.set(sc, 
				"font-family", fontFamily, 
				"font-size", fontSize, "font-weight", fontWeight);
		return sc;
	}
	/**
	 * Each mask is tested as (allRights & mask) == mask, giving one flag per index. Example:
	 * userRights 17 (16+1) sets index 0 (mask 1) and index 2 (mask 16), so the admin and search
	 * menus appear while reports, import and export stay hidden. The collections are cleared
	 * first; items already on the bar are not removed.
	 */
	public void constructSystem() {
		Locale LC = Locale.OF();
		clear();
		try {
			//Маски прав, проверяемые ниже по индексу
			List<Long> checkRights = List.of(
				1L,
				512L,
				16L,
				256L,
				64L,
				128L,
				32L,
				8L);

			long allRights= FDL.admin().userRights();
			List<Boolean> groupRights = StreamDM.streamDM(checkRights).mapList(iright->
				(allRights & iright) == iright);
			
			MenuItem miFile = addItem(LC.catalog); //Каталог
			dynamicList.add(miFile);//file
			
			MenuItem miSearch = addItem(LC.search); //Поиск
			// Without the search right, the top-level item is still created but hidden, so the
			// order of the bar is unchanged.
			if (right(groupRights, 2)) //Блок поиска
				tagItem(miSearch, 1025, iconSrc(1025));
			else
				miSearch.setVisible(false);
			
			MenuItem miReports = addItem(LC.reports); //Отчеты
			MenuItem miWordReports = null;
			MenuItem miWordReportsParent = null;
			// Reports stay hidden only when both report rights are missing: index 7 adds action
			// 1028 and index 6 adds the template submenu.
			if (!right(groupRights, 6)&& !right(groupRights, 7))
				miReports.setVisible(false);
			else {
				if (right(groupRights, 7))
					tagItem(miReports, 1028);
				if (right(groupRights, 6)) {
					miWordReports = addSub(miReports, LC.reportsTemplates); //Word
					miWordReportsParent = miReports;
				}
			}
			// Both slots are always appended, as null when index 6 is missing, so that slot 3
			// stays at the same position.
			dynamicList.add(miWordReportsParent);//miWordReportsparent
			dynamicList.add(miWordReports);//miWordReports
	
			MenuItem miSettings = addItem(LC.settings); //Настройки
			tagItem(miSettings, 1043);
			
			boolean hasAdmin=right(groupRights, 0);
			if (hasAdmin) {
				MenuItem miAdmin = addItem(LC.administration); //Администрирование
				tagItem(miAdmin, 1032, iconSrc(1032));
			}
			MenuItem miHelp = addItem(LC.help); //помощь
			tagItem(miHelp, 1033, iconSrc(1033));
			tagItem(miHelp, 1034);
			tagItem(miHelp, 1035);
			// The import submenu is created only if at least one import right exists: index 5 adds
			// action 1011 and index 4 adds action 1012.
			if(right(groupRights, 4)||right(groupRights, 5)) {
				MenuItem impmi = addSub(miFile, LC.importS, iconSrc(1011)); //Импорт
				if (right(groupRights, 5)) //Блок импорта из БД
					tagItem(impmi, 1011);
				if (right(groupRights, 4)) //Блок импорта из файла
					tagItem(impmi, 1012);
			}
			if (right(groupRights, 3)) {
				MenuItem impmi = addSub(miFile, LC.export, iconSrc(1014)); //Экспорт
				tagItem(impmi, 1014);
			}
			// This slot is appended after the import and export entries, so its submenu follows
			// them under the file menu.
			dynamicList.add(addSub(miFile, LC.item)); //объект учета
			tagItem(miFile, LC.catalogNav, null, 1018);
			miFile.getSubMenu().add(Ctrls.hr());
			tagItem(miFile, 1020, iconSrc(1020));
		} catch (Exception ex) {
			DMUtils.toLog("MenuDM.constructStandard",ex);}
	}
	
	/**
	 * Admin actions take their titles from UtilConsts.adminActionName. Only the two data actions 6
	 * and 7 depend on rights, checked through FDL.admin().hasRight.
	 */
	public void constructSystemAdmin() {
		Locale LC = Locale.OF();
		clear();
		MenuItem nmi = addItem(LC.access); //Доступ
		parentsSet.add(nmi);
		tagItemAdmin(nmi, 3);
		tagItemAdmin(nmi, 12);
		tagItemAdmin(nmi, 49);
		tagItemAdmin(nmi, 48);
		tagItemAdmin(nmi, 5);

		nmi = addItem(LC.data); //Данные
		parentsSet.add(nmi);
		if(FDL.admin().hasRight(2048L))
			tagItemAdmin(nmi, 6);
		if(FDL.admin().hasRight(4L))
			tagItemAdmin(nmi, 7);
		dynamicList.add(addSub(nmi, LC.tasks)); //Планировщик
		dynamicList.add(addSub(nmi, LC.integrations)); //Apache Kafka
		nmi.getSubMenu().add(Ctrls.hr());
		tagItemAdmin(nmi, 8); //Нумераторы
		tagItemAdmin(nmi, 9); //Валюты
		nmi.getSubMenu().add(Ctrls.hr());
		MenuItem nmiFileStorage = addSub(nmi, LC.fileStorage);
		tagItemAdmin(nmiFileStorage, 11); //файловое хранилище
		tagItemAdmin(nmiFileStorage, 50); //файловая система
		MenuItem nmiIndexing = addSub(nmi, LC.indexing); //индексирование
		tagItemAdmin(nmiIndexing, 13); //полнотекстовый
		tagItemAdmin(nmiIndexing, 14); //лингвистический

		nmi = addItem(LC.logs); //журналы
		parentsSet.add(nmi);
		tagItemAdmin(nmi, 20); //Системный журнал регистрации событий 
		tagItemAdmin(nmi, 4); //лог сеансов работы пользователей

		tagItemAdmin(nmi, 17); //Журнал изменения объектов учета
		// This item bypasses tagItem because it needs to be checkable; its initial state comes
		// from isDetailedLog, and command 18 is recorded by hand.
		MenuItem nmfi = addSub(nmi, LC.logDetails);
		nmfi.setCheckable(true);
		nmfi.setChecked(FDL.admin().isDetailedLog());
		tagsMap.put(nmfi, 18); 

		nmi = addItem(LC.help); //Помощь
		parentsSet.add(nmi);
		tagItemAdmin(nmi, 22);//контекстная справка
		tagItemAdmin(nmi, 23);
		tagItemAdmin(nmi, 33); //отладка
		nmi.getSubMenu().add(Ctrls.hr());
		tagItemAdmin(nmi, 25); //настройки
	}
	/**
	 * The bar height is root.size, or 33 when that is zero or negative. abFill is shared by all
	 * items so that only one stretch slot is created. If no item claims it, a trailing spacer is
	 * added, which pushes every item to the left.
	 */
	public static LayoutVG buildApp(MDMenu root, BiConsumer<Object,MDMenu.MItem> commander) {
		LayoutVG bar = LayoutVG.hor(root.size<=0?33:root.size).withMinHeight(root.size<=0?33:root.size);
		AtomicBoolean abFill = new AtomicBoolean(false);
		StreamDM.streamDM(root.items).forEach(mi->buildAppItem(mi, bar, abFill, commander));
		if(!abFill.get()) bar.fillRatio();
		if (DMUtils.isNotEmpty(root.css))
			Styles.setCtrlClassName(bar.ctrl(), root.css, ".v-horizontallayout-"+root.css,"."+root.css);
		return bar;
	}
	/**
	 * The first "right" item inserts a spacer before itself, so it and every later item go to the
	 * right; the first "center" item takes ratio 1 instead. Type 0 is text, type 1 is an image
	 * with its text as a hint, and type 2 is an image followed by a text anchor.
	 */
	public static void buildAppItem(MDMenu.MItem item, LayoutVG bar,
			AtomicBoolean abFill, BiConsumer<Object,MDMenu.MItem> commander) {
		
		if("right".equals(item.dock) && !abFill.get()) {
			bar.fillRatio(); abFill.set(true);}
		float fRatio=0;
		if("center".equals(item.dock)&& !abFill.get()) {
			fRatio=1; abFill.set(true);}
		Component ctrl = null;
		if (item.type == 1 || item.type == 2) {
			ImageCtrl img = ImageCtrl.of(item.icon).withHint(item.type == 1 ? txtVal(item.txt) : "");
			img.setHeight(null);
			img.setWidth(null);
			bar.add(img, fRatio);
			if (item.type == 2) {
				AnchorCtrl btn = AnchorCtrl.of(txtVal(item.txt));
				Styles.set(btn, "min-width", "fit-content"); //без "..."
				bar.add(btn, fRatio);
				// A css value starting with "*" names a class without the star, and any other
				// value is applied as inline styles.
				if(DMUtils.isNotEmpty(item.css)) 
					if(item.css.startsWith("*"))
						Styles.setCtrlClassName(btn, item.css.substring(1), ".v-button-"+item.css.substring(1));
					else
						Styles.setAll(btn, item.css);
				if (DMUtils.isEmpty(item.icon))
					btn.withMargin(25);
				if (commander != null) commander.accept(btn,item);
			}
			ctrl = img;
			// With sub-items, the image opens a context menu and commander is wired to each menu
			// entry instead of the image.
			if(DMUtils.isNotEmpty(item.subItems)) {
				ContextMenuCtrl cm =img.context();
				StreamDM.streamDM(item.subItems).forEach(mi->{
					MenuItem mbmi = cm.addItem(mi.txt);
					if (commander != null) commander.accept(mbmi,mi);});
			}else 
				if (commander != null) commander.accept(img,item);	
			// An image with no icon is still placed but hidden; for type 2, the anchor gets margin
			// 25 instead.
			if (DMUtils.isEmpty(item.icon))
				img.withVisible(false);
		}else if(item.type == 0) {
			ctrl=bar.add(SpanCtrl.of(txtVal(item.txt)),fRatio);
		}
		if (ctrl != null) {
			if("center".equals(item.dock)) {
				Styles.setTextCenter(ctrl);
				bar.setCenterHorAlignment(ctrl);
			}
			if(DMUtils.isNotEmpty(item.css)) 
				if(item.css.startsWith("*"))
					if(ctrl instanceof AnchorCtrl)
						Styles.setCtrlClassName(ctrl, item.css.substring(1), ".v-button-"+item.css.substring(1));
					else if(ctrl instanceof SpanCtrl)
						Styles.setCtrlClassName(ctrl, item.css.substring(1), ".v-label-"+item.css.substring(1));
					else {}
				else
					Styles.setAll(ctrl, item.css);
		}
	}
	/**
	 * Placeholders #TODAY and #USER are replaced by the short date and the user title; other text
	 * passes through unchanged.
	 */
	private static String txtVal(String txt) {
		if ("#TODAY".equals(txt)) return DMUtils.strDateShort();
		if ("#USER".equals(txt)) return FDL.admin().userTitle();
		return txt; 
	}
	
	/**
	 * An item of any type other than 0, 1 or 2 gets an empty caption.
	 */
	public static String captionItem(MDMenu.MItem item) {
		Locale LC = Locale.OF();
		if(item.type==0) return LC.txt + item.txt;
		if(item.type==1) return LC.btn + item.txt;
		if(item.type==2) return LC.txtBtn +item.txt;
		return "";
	}
	/**
	 * Adds the tree depth-first. An exception while adding a child is ignored, and that child's
	 * subtree is skipped.
	 */
	public static void subTreeItem(MDMenu.MItem item, TreeGridFlow<MDMenu.MItem> tree) {
		StreamDM.streamDM(item.subItems) .forEach(sub->{
			try{
				tree.addItem(item, sub); subTreeItem(sub, tree);
			}catch (Exception e) {}
		});
	}	
	/**
	 * Width is root.size, or 250 when that is zero or negative. A catalog menu gets only the
	 * styled empty bar, and the other menus get one row per item plus a trailing spacer.
	 */
	public static LayoutVG buildAppSide(MDMenu root, BiConsumer<Object,MDMenu.MItem> commander) {
		LayoutVG bar = LayoutVG.verFull().withWidth(root.size<=0?250:root.size);
		if (DMUtils.isNotEmpty(root.css))
			Styles.setCtrlClassName(bar.ctrl(), root.css, ".v-verticallayout-"+root.css);
		if(!root.isCatalogMenu()) {
			StreamDM.streamDM(root.items).forEach(mi->buildSideItem(mi, bar, root.css, commander));
			bar.fillRatio();
		}
		return bar;
	}
	/**
	 * Each item gets its own row. Type 0 is a static label, and type 1 is an icon, or a blank
	 * placeholder span, followed by the label. Only type 1 is passed to commander, which receives
	 * the whole row. Other types leave an empty row.
	 */
	public static void buildSideItem(MDMenu.MItem item, LayoutVG bar,
			String cssName,BiConsumer<Object,MDMenu.MItem> commander) {
		LayoutVG lh = bar.layoutH(true); 
		if(item.type==0) { //статический текст
			Styles.setCtrlClassName(lh.ctrl(), cssName, ".v-horizontallayout-"+cssName+"_static");
			SpanCtrl lbl = lh.span(item.txt).withWidthFull();
			if(DMUtils.isNotEmpty(cssName)) Styles.setCtrlClassName(lbl, cssName, ".v-label-"+cssName+"_static");
		}else if(item.type==1) {
			Styles.setCtrlClassName(lh.ctrl(), cssName, ".v-horizontallayout-"+cssName+"_level0");
			if(DMUtils.isEmpty(item.icon)) {SpanCtrl lblImg = lh.span(" ");Styles.setCtrlClassName(lblImg, cssName, ".v-image-"+cssName+"_icon0"); }
			else {ImageCtrl img = lh.image(item.icon);if(DMUtils.isNotEmpty(cssName)) Styles.setCtrlClassName(img, cssName, ".v-image-"+cssName+"_icon0");}
			SpanCtrl lbl = lh.span(item.txt).withWidthFull();
			if(DMUtils.isNotEmpty(cssName)) Styles.setCtrlClassName(lbl, cssName, ".v-label-"+cssName+"_level0");
			if(commander!=null) commander.accept(lh,item);
		}
	}
	/**
	 * Default captions, replaced by whatever UIData.LC returns for the key "menu.construct".
	 */
	private static class Locale{
		private static Locale OF() {
			return (Locale) UIData.LC("menu.construct", Locale.class);}
		public String catalog ="Каталог"; //Каталог
		public String search ="Поиск"; //Поиск
		public String reports ="Отчеты"; //Отчеты
		public String reportsTemplates ="Отчеты по шаблонам"; //Отчеты по шаблонам
		public String settings ="Настройки"; //Настройки
		public String administration ="Администрирование"; //Администрирование
		public String help ="Справка"; //Справка
		public String importS ="Импорт"; //Импорт
		public String export ="Экспорт"; //Экспорт
		public String item ="Объект учета"; //Объект учета
		public String catalogNav ="Навигатор по каталогу"; //Навигатор по каталогу
		public String access ="Доступ"; //Доступ
		public String data ="Данные"; //Данные
		public String tasks ="Задания"; //Задания
		public String integrations ="Интеграции Apache Kafka"; //Интеграции Apache Kafka
		public String fileStorage ="Файловое хранилище"; //Файловое хранилище
		public String indexing ="Индексирование данных для поиска"; //Индексирование данных для поиска
		public String logs ="Журналы"; //Журналы
		public String logDetails ="Детализировать изменения раздела"; //Детализировать изменения раздела
		public String txt ="Текст "; //Текст
		public String btn ="Кнопка "; //Кнопка 
		public String txtBtn ="Текст с кнопкой "; //Текст с кнопкой
	}
}
