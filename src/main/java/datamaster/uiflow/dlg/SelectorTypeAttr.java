/*
 * Shows a tree grid from which the user picks one type or attribute, and passes the row's id and
 * name to a callback. Each static entry point picks a private constructor, and every constructor
 * calls initControls first so that the tree exists. The tree is then filled in one of three ways:
 * from a fixed or configured attribute list chosen by mode (loadAttrs), from the recursive folder
 * and type catalogue (loadBranch), or from a given list. Last, the constructor sets how the tree
 * column draws names, icons and colours. Folder rows are marked isCalc, which disables OK, so only
 * leaf rows can be confirmed.
 */
package datamaster.uiflow.dlg;

import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Folder;
import datamaster.db.dataobjects.Type;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.UtilConsts;
import datamaster.uiflow.ctrl.TreeGridFlow;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/** Диалог для выбора дерева типов или атрибутов */
public class SelectorTypeAttr extends Dlg {
	/**
	 * Receives the chosen row's id and name in save. May be null, in which case save still returns
	 * true without notifying anyone.
	 */
	private BiConsumer<Integer, String> selector;
	/**
	 * Type id whose attributes loadAttrs lists. In modes 1 and 5, the values -7 and -8 switch to
	 * fixed user-attribute lists instead.
	 */
	private int root;
	private TreeGridFlow<Attr> tree;
	/**
	 * When non-null, loadBranch keeps only types whose id appears here, and only folders that
	 * contain such a type at some depth.
	 */
	private List<Type> types;
	/**
	 * Type ids that loadBranch leaves out; null bans nothing.
	 */
	private List<Integer> banTypes;
	private final Locale LC = Locale.OF();
	/**
	 * When this is set before initControls runs, a combo box of these attributes is placed above
	 * the tree for jumping to a row.
	 */
	private List<Attr> comboAttrs = null;
	
	/**<b>mode:</b> 1 - только атрибуты;
	 * <br>2 - только файлы;
	 * <br>3 - расширенные атрибуты;
	 * <br>4 - ячейки файлов (параметры пользовательских отчетов);
	 * <br>5 - атрибуты/отдельные ячейки в табличном формате.*/
	public static void attrsFiles(int type, int mode, Consumer<String> selector) {
		// The id is dropped; the caller only gets the name.
		new SelectorTypeAttr(type, mode, ((id, name) -> selector.accept(name))).open();
	}
	
	/** Выбор атрибутов для скриптов */
	public static void scriptAttrs(int type, boolean linkAttrs, 
			boolean withSearchTbls, BiConsumer<Integer, String> selector) {
		// linkAttrs takes precedence and gives mode 6. Otherwise withSearchTbls chooses mode 5
		// over mode 1.
		int mode = linkAttrs ? 6 : withSearchTbls ? 5 : 1;
		new SelectorTypeAttr(type, mode, selector).open();
	}
	
	/** Диалог для задания параметров фильтра пользовательских отчетов */
	public static void forUserReport(int type, BiConsumer<Integer, String> selector) {
		new SelectorTypeAttr(type, 4, selector).open();
	}
	
	/** Дерево типов, ограниченное списком filter */
	public static void filteredTypes(List<Type> filter, 
			BiConsumer<Integer, String> selector) {
		new SelectorTypeAttr(filter, selector).open();
	}
	
	/** Выбор из заданного списка типов */
	public static void localTypes(List<Type> types, 
			BiConsumer<Integer, String> selector) {
		new SelectorTypeAttr(null, selector, types).open();
	}

	/** banTypes - не разрешённые к выбору типы */
	public static void types(List<Integer> banTypes, Consumer<Type> selector) {
		new SelectorTypeAttr(banTypes, (id, name) -> selector.accept(Type.of(id, name)), null).open();
	}

	/** banTypes - не разрешённые к выбору типы */
	public static void types(List<Integer> banTypes, 
			BiConsumer<Integer, String> selector, List<Type> localTypes) {
		new SelectorTypeAttr(banTypes, selector, localTypes).open();
	}
	
	public static void types(Set<Integer> banTypes, BiConsumer<Integer, String> selector) {
		new SelectorTypeAttr(banTypes, selector).open();
	}
	
	/** Выбор из заданных элементов в combobox */
	public static void localAttrs(List<Attr> attrs, Consumer<Integer> selector) {
		// Uses the bare constructor and sets comboAttrs before initControls, because initControls
		// only builds the combo when that field is already set. The tree roots are then filled
		// from the same list, so a combo choice can be found among them.
		SelectorTypeAttr sta = new SelectorTypeAttr();
		sta.selector = (id, name) -> selector.accept(id);
		sta.comboAttrs = attrs;
		sta.initControls();
		sta.tree.addRoots(attrs);
		sta.tree.treeColStr(item -> item.name, sta::iconSrc, sta::colorMode);
		sta.open();
	}
	
	private SelectorTypeAttr(int type, int mode, BiConsumer<Integer, String> selector) {
		super(500, 400);
		setTitle(LC.selectVal);
		this.selector = selector;
		root = type;
		initControls();
		// loadAttrs needs both the tree built by initControls and root already assigned.
		loadAttrs(mode);
		tree.treeColStr(item -> item.name, this::iconSrc, this::colorMode);
	}
	
	private SelectorTypeAttr(List<Type> types, BiConsumer<Integer, String> selector) {
		super(500, 400);
		setTitle(LC.selectVal);
		this.types = types;
		this.selector = selector;
		initControls();
		// Starts the catalogue walk at the top level. types is assigned beforehand, so the filter
		// applies at every depth.
		loadBranch(null);
		tree.treeColStr(item -> item.name, this::iconFolderSrc, this::colorMode);
	}
	
	private SelectorTypeAttr(List<Integer> banTypes, 
			BiConsumer<Integer, String> selector, List<Type> localTypes) {
		super(500, 400);
		setTitle(LC.selectVal);
		this.banTypes = banTypes;
		this.selector = selector;
		initControls();
		// A given list is shown flat with plain names. Otherwise the full catalogue tree is loaded
		// with banTypes applied.
		if(localTypes != null) {
			loadLocalTypes(localTypes);
			tree.treeColStr(item -> item.name);
		} else {
			loadBranch(null);
			tree.treeColStr(item -> item.name, this::iconFolderSrc, this::colorMode);
		}
	}
	
	private SelectorTypeAttr(Set<Integer> banTypes, BiConsumer<Integer, String> selector) {
		// The set is copied into a list and passed through the three-argument constructor with a
		// null selector, which is replaced right after.
		this(new ArrayList<>(banTypes), null, null);
		this.selector = selector;
	}
	
	private SelectorTypeAttr() {
		super(500, 400);
		setTitle(LC.selectVal);
	}
	
	private String iconSrc(Attr item) {
		return iconSrc(item, true);
	}

	private String iconFolderSrc(Attr item) {
		return iconSrc(item, false);
	}

	/**
	 * Attribute rows get an icon by attribute type. Catalogue rows whose intParam1 is -1 get the
	 * folder icon; any other row gets the type's stored icon bytes, embedded as a base64 image.
	 */
	private String iconSrc(Attr item, boolean isAttr) {
		if(isAttr) return Icons.attrIconSrc(item.atp);
		if(item.intParam1 == -1) return Icons.folderSrc();
		byte[] bytes = FDL.conf().typeIcon(item.intParam1);
		return DMUtils.toBase64Img(bytes);
	}
	
	/**
	 * Worked cases: id -1002 (a mode 4 file-cell row) gets the first style, id -7 gets the second,
	 * and any id of 0 or above gets no inline style.
	 */
	private String colorMode(Attr item) {
		return item.id <= -1000 ? "color:#6c3483;" : item.id < 0 ? "color:#eb984e;" : ""; 
	}
	
	private void initControls() {
		if(comboAttrs != null) {
			content.combo().withWidthFull(-8).withMargin(8, 2)
				.withItemsA(comboAttrs).withChanger(ida -> {
				// Finds the root whose id equals the combo value, then selects it and scrolls to
				// its index in the root list. An id that is not among the roots does nothing.
				Attr at = tree.roots().filterFirst(ai -> ai.id == ida);
				if(at != null) {
					int idx = tree.roots().toList().indexOf(at);
					tree.select(at);
					tree.scrollToIndex(idx);
				}
			});
		}
		tree = content.treeGrid();
		// OK is enabled for no selection or for a row not marked isCalc, so folder rows cannot be
		// confirmed. save still rejects the empty selection. A double-click acts as pressing OK.
		tree.withMargin(null, 8)
				.withSelector(val -> ok.setEnabled(val == null || !val.isCalc))
				.withDblClicker(ok::click);
	}
	
	@Override
	protected boolean save() {
		Attr fAttr = tree.selected();
		if(fAttr == null) {
			FDL.error(LC.notSelectedVal); //Значение не выбрано
			return false;
		}
		if(selector != null) selector.accept(fAttr.id, fAttr.name);
		return true;
	}

	/**
	 * Builds a catalogue row with the given id and the folder's name. It keeps folder.attr in
	 * intParam1 for the icon lookup, and marks non-leaf rows isCalc.
	 */
	private Attr addItem(int id, Attr parent, Folder folder, boolean leaf) {
		Attr attr = Attr.of(id, folder.name);
		attr.intParam1 = folder.attr;
		attr.isCalc = !leaf;
		tree.addItem(parent, attr);
		return attr;
	}
	
	private void loadBranch(Attr parent) {
		// Reads the children of the given folder, with -1 standing for the top level. Type rows
		// take their id from attr, while folder rows keep the folder id, which the recursive call
		// then uses as the parent.
		List<Folder> children = FDL.conf().folders(-1, parent == null ? -1 : parent.id);
		StreamDM.streamDM(children).forEach(ittype -> {
			if(!ittype.isFolder) {
				// bTemp is true when a types filter exists and this type is not in it. A type is
				// added only if neither that filter nor banTypes excludes it.
				boolean bTemp = types != null && StreamDM.streamDM(types).noneMatch(t -> t.id == ittype.attr);
				if(!bTemp && (banTypes == null || !banTypes.contains(ittype.attr)))
					addItem(ittype.attr, parent, ittype, true);
			} else
				if(types == null || hasTypes(ittype)) {
					// Folders are added only when there is no filter, or when hasTypes finds a
					// permitted type below them. banTypes is not considered here, so a folder
					// holding only banned types still appears, empty.
					loadBranch(addItem(ittype.id, parent, ittype, false));
				}
		});
	}

	/**
	 * Returns true as soon as a direct child type is in types; otherwise it searches the
	 * subfolders recursively. A null child list yields false.
	 */
	private boolean hasTypes(Folder folder) {
		List<Folder> restypes = FDL.conf().folders(-1, folder.id);
		if(restypes != null) {
			if(StreamDM.streamDM(restypes).anyMatch(rt -> !rt.isFolder && types != null && 
					StreamDM.streamDM(types).anyMatch(t -> t.id == rt.attr))) return true;
			return StreamDM.streamDM(restypes).anyMatch(rt -> rt.isFolder && hasTypes(rt));
		}
		return false;
	}
	
	private void loadAttrs(int mode) {
		List<Attr> newattrs = new ArrayList<>();
		// Modes 1 and 5 always return from the inner switch, so they never fall through into case
		// 2.
		switch (mode) {
		case 1:	//Только атрибуты
		case 5:	//Атрибуты с табличными ячейками
			switch (root) {
			case -7:	//Пользователи
				// items and ids are parallel arrays: index i pairs a #-prefixed display name with
				// its id. For example, index 1 gives id -11 named #LOGIN, and the attribute type
				// comes from UtilConsts.attrsUserType.
				String [] items = {"ID", "LOGIN", "FULL_NAME", "LAST_NAME",
						"FIRST_NAME", "MIDDLE_NAME", "GENDER", "BIRTHDAY",
						"PHOTO", "EMAIL", "INFO", "PHONE", "LOCK", "EXPIRITY",
						"START_NODE", "POST", "UNIT", "GROUP"};
				int [] ids = {-10, -11, -13, -14, -15, -16,
						-26, -17, -22, -20, -27, -18,
						-28, -29, -30, -21, -23, -12};
				StreamDM.intRange(0, ids.length, i -> 
					newattrs.add(Attr.of(ids[i], "#" + items[i], UtilConsts.attrsUserType(ids[i]))));
				tree.addRoots(newattrs);
				return;
			case -8:	//Пользователи (упрощенно)
				newattrs.add(Attr.integer(-10, "#ID"));
				newattrs.add(Attr.str(-11, "#LOGIN"));
				newattrs.add(Attr.str(-12, "#DESCRIPTION"));
				tree.addRoots(newattrs);
				return;
			default:	//Прочие типы
				// Fixed negative-id rows come before the type's own attributes. Mode 5
				// additionally admits attributes whose atp is 17.
				newattrs.add(Attr.of(-1, LC.catalogName, 0));
				newattrs.add(Attr.of(-5, LC.creationDate, 4));
				newattrs.add(Attr.of(-4, LC.changingDate, 4));
				newattrs.add(Attr.of(-6, LC.fullNodePath, 0));
				newattrs.add(Attr.of(-7, "ID_NODE", 0));
				addAttrs(newattrs, ai -> ((mode == 5 && ai.atp == 17) || AttrTypes.isTextual(ai.atp) || 
						AttrTypes.isNumericDate(ai.atp) || AttrTypes.isLink(ai.atp) || 
						ai.atp == 7 || ai.atp == 5 || ai.atp == 16 || ai.atp == 18));
				tree.addRoots(newattrs);
				return;
			}
		case 2:	//Только файлы
			// For file mode 3, a file row with id -100 becomes a root before the filtered
			// attributes, which are appended at the end of the method.
			if(FDL.conf().typeFileMode(root) == 3) 
				tree.addRoot(Attr.str(-100, LC.file));
			addAttrs(newattrs, ai -> AttrTypes.isTextual(ai.atp) || AttrTypes.isNumericDate(ai.atp) || 
					ai.atp == 5 || AttrTypes.isLink(ai.atp) || ai.atp == 7);
			break;
		case 3:	//Расширенные атрибуты
			newattrs.add(Attr.of(-1, LC.catalogName, 0));
			newattrs.add(Attr.of(-3, LC.creationDate, 4));
			newattrs.add(Attr.of(-4, LC.changingDate, 4));
			newattrs.add(Attr.of(-7, LC.operator, 0));
			newattrs.add(Attr.of(-9, "NODE_ID", 0));
			addAttrs(newattrs, ai -> AttrTypes.isTextual(ai.atp) || AttrTypes.isNumericDate(ai.atp) || 
					ai.atp == 5 || AttrTypes.isLink(ai.atp) || ai.atp == 7);
			break;
		case 4:	//Атрибуты для фильтра отчетов
			newattrs.add(Attr.of(-1, "--" + LC.catalogName,  0));
			newattrs.add(Attr.of(-3, "--" + LC.creationDate, 4));
			newattrs.add(Attr.of(-4, "--" + LC.changingDate, 4));
			newattrs.add(Attr.of(-7, "--" + LC.user, 3));
			newattrs.add(Attr.of(-9, "--NODE_ID",  0));
			// Each file cell i whose id is not 1 yields two rows: size at -1000 - i and name at
			// -2000 - i, with i kept as the third argument. For example, i = 2 gives -1002 and
			// -2002. Skipped cells still use up their index.
			List<Type> fList = FDL.conf().fileCells(root);
			if(!DMUtils.isEmpty(fList)) {
				StreamDM.intRange(0, fList.size())
					.filter(i -> fList.get(i.intValue()).id != 1)
					.forEach(i -> {
						newattrs.add(Attr.of(-1000 - i.intValue(), fList.get(i.intValue()).name +": " + LC.fileSize, i.intValue())); 
						newattrs.add(Attr.of(-2000 - i.intValue(), fList.get(i.intValue()).name +": " + LC.fileName, i.intValue())); 
					});
			}
			// Here the attributes come from the search-allowed list and are added as they are,
			// without the copy and type name that addAttrs adds.
			List<Attr> repattrs = FDL.conf().attrsAllowSearch(root);
			StreamDM.streamDM(repattrs).withAll(
					ai -> AttrTypes.isTextual(ai.atp) || AttrTypes.isNumericDate(ai.atp) || ai.atp == 5, 
					newattrs::add);
			break;
		case 6:
			addAttrs(newattrs, ai -> ai.atp == 8);
			break;
		}
		tree.addRoots(newattrs);
	}

	/**
	 * Copies each configured attribute of root that passes filter into a new row with its id, name
	 * and atp, and puts the type's display name in strParam. Nothing is added when the type has no
	 * attributes.
	 */
	private void addAttrs(List<Attr> res, Function<Attr, Boolean> filter) {
		List<Attr> attrs = FDL.conf().attrs(root);
		if(!DMUtils.isEmpty(attrs)) 
			StreamDM.streamDM(attrs).withAll(filter::apply, ai -> { 
				Attr asub = Attr.of(ai.id, ai.name, ai.atp);
				asub.strParam = UtilConsts.attrTypeName(ai.atp);
				res.add(asub);
			});
	}
	
	private void loadLocalTypes(List<Type> localTypes) {
		tree.addRoots(StreamDM.streamDM(localTypes)
			.mapList(item -> Attr.of(item.id, item.name)));
	}
		
	/**
	 * Default strings. OF fetches the instance from UIData under the key dlg.selector and casts it
	 * to this class.
	 */
	private static class Locale {
		public String selectVal = "Выбрать значение";
		public String catalogName = "Название в каталоге";
		public String creationDate = "Дата создания";
		public String changingDate = "Дата изменения";
		public String fileName = "Имя файла";
		public String fullNodePath = "Полный путь к разделу";
		public String notSelectedVal = "Значение не выбрано";
		public String file = "Файл";
		public String operator = "Оператор";
		public String user = "Пользователь";
		public String fileSize = "Размер файла";

		private static Locale OF() {
			return (Locale) UIData.LC("dlg.selector", Locale.class);
		}
	}
}
