/*
 * Builds an editable list of search conditions, one horizontal row per condition, and turns the
 * rows into SolrCond objects and back. Each row is a panel with id "condPanel"+n. It holds an
 * AND/OR combo (or a spacer in row 0), an attribute combo, an operator combo, value controls, and
 * delete/plus images. Picking an attribute refills the operator combo, and picking an operator
 * rebuilds the value controls. Control ids are the shared state: their prefixes tell which role a
 * child plays, and the numeric suffix orders rows in query and initConds. Templates are stored as
 * base64 byte lists and handed back through the loader callback.
 */
package welvilio.actions.search;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Key;

import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.SolrCond;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.ComboItem;
import datamaster.uiflow.ctrl.DateCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoReport;

import welvilio.DmData;
import welvilio.IconsDM;
import welvilio.attrs.AttrControl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class SearchAttrsLayout extends LayoutVG {


	/**
	 * Search variant with no attribute supplier, so searchMode gives 1 and saved templates hold
	 * only types and conditions.
	 */
	public static SearchAttrsLayout search(BiConsumer<List<byte[]>, String> loader) {
		return new SearchAttrsLayout(null, loader);
	}

	/**
	 * Report variant: the supplier's bytes are appended as a third element when saving, and
	 * searchMode gives 0.
	 */
	public static SearchAttrsLayout report(Supplier<byte[]> attrsSupplier, BiConsumer<List<byte[]>, String> loader) {
		return new SearchAttrsLayout(attrsSupplier, loader);
	}

	private final Supplier<byte[]> attrsSupplier;
	private final BiConsumer<List<byte[]>, String> loader;
	/**
	 * Type ids passed to searchAttrs for the attribute list, and the first element of a saved
	 * template; clearAttrs replaces an empty list with [-1].
	 */
	private List<Integer> types;

	private SearchAttrsLayout(Supplier<byte[]> attrsSupplier, BiConsumer<List<byte[]>, String> loader) {
		super(false);
		this.attrsSupplier = attrsSupplier;
		this.loader = loader;
		withWidthFull().withHeight(110);
	}

	/**
	 * Passed to queries, addQuery and QueriesDlg, so search and report templates are listed and
	 * stored under different modes.
	 */
	private int searchMode() {
		return attrsSupplier == null ? 1 : 0;
	}
	
	/**
	 * These prefix tests must match the ids assigned in condLayout and addField; condPanel, for
	 * example, excludes the toolbar row from condsStream.
	 */
	public static boolean isCondPanel(Component ctrl) {
		return FormBuilder.ctrlId(ctrl).startsWith("condPanel");
	}

	public static boolean isPlusButton(Component ctrl) {
		return FormBuilder.ctrlId(ctrl).startsWith("nbplus");
	}

	public static boolean isComboValue(Component ctrl) {
		return FormBuilder.ctrlId(ctrl).startsWith("cbValue");
	}

	public static boolean isComboAttr(Component ctrl) {
		return FormBuilder.ctrlId(ctrl).startsWith("cbAttr");
	}

	public static boolean isComboAnd(Component ctrl) {
		return FormBuilder.ctrlId(ctrl).startsWith("cbAnd");
	}
	
	public static boolean isValueMain(Component ctrl) {
		return FormBuilder.ctrlId(ctrl).startsWith("mcontrol");
	}

	public static boolean isValueFrom(Component ctrl) {
		return FormBuilder.ctrlId(ctrl).startsWith("fromcontrol");
	}

	public static boolean isValueTo(Component ctrl) {
		return FormBuilder.ctrlId(ctrl).startsWith("tocontrol");
	}

	/**
	 * Must run before any row is built, because avAttrs reads types. Row 0 is created without an
	 * AND combo or delete image. The toolbar, when finder is given, becomes the last child, so
	 * rows inserted at children().size()-1 land above it.
	 */
	public void clearAttrs(List<Integer> idts, Runnable finder) {
		types = DMUtils.isEmpty(idts) ? StreamDM.singleList(-1) : idts;
		removeAll();
		add(condLayout(0));
		if (finder != null) {
			LayoutVG laPlus = layoutH(46);
			laPlus.image(Icons.save()).withHint(LC.saveTemplate)
				.withCmd(this::save).withMargin(16, 12);
			laPlus.image(IconsDM.open()).withHint(LC.loadTemplate)
				.withCmd(this::load).withMargin(16, 12);
			laPlus.fillRatio();
			laPlus.btn(LC.find, finder)
				.asOk()
				.withMargin(4).withHeight(34)
				.addClickShortcut(Key.ENTER);
		}
		withHeight(100);
	}

	private StreamDM<LayoutVG> condsStream() {
		return condsStream(this);
	}

	/**
	 * Selects only children whose id starts with condPanel and wraps each as a LayoutVG, in layout
	 * order.
	 */
	public static StreamDM<LayoutVG> condsStream(LayoutVG layoutV) {
		return StreamDM.streamDM(layoutV.children()).filter(SearchAttrsLayout::isCondPanel).map(LayoutVG::of);
	}


	/**
	 * Height is 38 px per row plus 70, and the parent gets 480 px more; with 3 rows that gives 184
	 * px and a parent of "664px". The parent is cast to HasSize without a check.
	 */
	private void recalcHeight() {
		long htall = 38l * condsStream().count() + 70l;
		withHeight((int) htall);
		ctrl().getParent().ifPresent(p->((HasSize) p).setHeight((htall + 480l) + "px"));
	}

	/**
	 * Strips the plus image from every existing row so only the newest row keeps one. The new
	 * row's id is max id + 1, so rows 0 and 2 lead to row 3, and no rows lead to 0. Ids therefore
	 * never repeat after deletions.
	 */
	private LayoutVG condLayout() {
		condsStream().forEach(al -> StreamDM.streamDM(al.children()).withFirst(SearchAttrsLayout::isPlusButton, al::remove));
		int maxid = condsStream().maxInt(SearchAttrsLayout::ctrlIntData, -1);
		final LayoutVG ctrl = condLayout(maxid + 1);
		recalcHeight();
		return ctrl;
	}


	/**
	 * Default captions in Russian; OF obtains the instance through DmData.LC under the key
	 * search.layout.
	 */
	private static class Locale {
    	public String allAttrs     = "--Все атрибуты";
    	public String creationDate = "--Дата создания";
    	public String changingDate = "--Дата изменения";
    	public String catalogName  = "--Название в каталоге";
    	public String and         = "И";
    	public String or          = "ИЛИ";
    	public String from        = "от";
    	public String before         = "до";
    	public String emptyQuery  = "Пустой запрос";
    	public String name        = "Наименование";
    	public String saveTemplate  = "Сохранить шаблон";
    	public String loadTemplate  = "Загрузить шаблон";
    	public String find        = "Найти";
    	public String addCond        = "Добавить условие";
    	public String delCond        = "Удалить условие";
    	public String contains        = "содержит";
    	public String notContains        = "не содержит";
    	public String interval        = "интервал";

    	public String noReportName        = "Название отчета не задано";
    	public String existsConfirm        = "Шаблон существует. Перезаписать?";
    	public String queryLoadErr        = "Ошибка при загрузке запроса. Запрос в старом формате не поддерживается";
		private static Locale OF() { return (Locale) DmData.LC("search.layout", Locale.class); }
	}
	private final Locale LC = Locale.OF();

	/**
	 * Four pseudo-attributes with negative ids come first, then whatever searchAttrs returns for
	 * types. Each item carries its Attr as tag, which initCBValue, addField and condPanelQuery
	 * read back through valueTag.
	 */
	private List<ComboItem> avAttrs() {
		List<Attr> attrs = new ArrayList<>();
		attrs.add(Attr.of(-6, LC.allAttrs, 0));
		attrs.add(Attr.of(-3, LC.creationDate, 4));
		attrs.add(Attr.of(-4, LC.changingDate, 4));
		attrs.add(Attr.of(-9, LC.catalogName, 0));
		StreamDM.streamDM(FDL.mine().searchAttrs(types)).forEach(attrs::add);
		return StreamDM.streamDM(attrs).mapList(a -> ComboItem.of(a.id, a.name, a));
	}

 	/**
 	 * Children end up ordered as spacer or cbAnd, cbAttr, cbValue, optional delete, plus; the
 	 * *PLast helpers rely on the buttons being last. The attribute value -9 is set only after
 	 * cbValue exists, because the attribute changer writes into the operator combo.
 	 */
 	private LayoutVG condLayout(int cnt) {
		LayoutVG al = LayoutVG.hor(32).withMargin(null, 4);
		al.ctrl().setId("condPanel" + cnt);
		if (cnt > 0) {
			ComboCtrl cbAnd = al.combo().withHeight(32).withWidth(74).withBorder()
					.withFill(0, LC.and, 1, LC.or)
					.withValue(0);
			cbAnd.setId("cbAnd" + cnt);
		} else 
			al.span("").withWidth(76).withHeight(32).setId("span0");

		ComboCtrl cbAttr = al
			.combo().withHeight(32).withWidth(300).withBorder()
			.withItems(avAttrs())
			.withChangerTag(attr -> initCBValue((Attr) attr, al));
		cbAttr.setId("cbAttr" + cnt);
		ComboCtrl cbVal = al
			.combo().withHeight(32).withWidth(124).withBorder()
			.withChanger(key -> addField(key, al, cnt));
		cbVal.setId("cbValue" + cnt);
		if (cnt > 0)
			al.image(btnDel(al, cnt)).withMargin(4, 4);
		al.image(btnPlus(cnt)).withMargin(4, 4);
		cbAttr.withValue(-9);
		return al;
	}

	private ImageCtrl btnPlus(int cnt) {
		// Builds the next row and inserts it before the last child of this layout.
		ImageCtrl im = ImageCtrl.ADD(20, LC.addCond, () -> {
			final LayoutVG al2 = condLayout();
			addIndex(al2.ctrl(), children().size() - 1);
			recalcHeight();
		});
		im.setId("nbplus" + cnt);
		return im;
	}

	private ImageCtrl btnDel(LayoutVG la, int cnt) {
		// After the row goes, the row with the highest id gets a plus image if it has none, since
		// the removed row may have held the only one. Row 0 has no delete image, so at least one
		// row always remains.
		ImageCtrl im = ImageCtrl.DEL(20, LC.delCond, () -> {
			remove(la.ctrl());
			final LayoutVG maxParent = condsStream().reduce((p1, p2) -> ctrlIntData(p1) >= ctrlIntData(p2) ? p1 : p2).orElse(null);
			if (maxParent != null) {
				Component plusBut = StreamDM.streamDM(maxParent.children()).filterFirst(SearchAttrsLayout::isPlusButton);
				if (plusBut == null) 
					maxParent.add(btnPlus(ctrlIntData(maxParent)));
			}
			recalcHeight();
		});
		im.setId("nbminus" + cnt);
		return im;
	}

	/**
	 * Operator keys are shared with condPanelQuery and initConds. For strings, 0/1 are
	 * contains/not contains and 2/3 are =/!=. For numbers and dates, 0–5 are = != > >= < <= and 6
	 * is an interval. Ids -5 and -6 get only contains/not contains, and a null attribute empties
	 * the combo.
	 */
	private void initCBValue(Attr attr, LayoutVG la) {
		doWithCombo(la, SearchAttrsLayout::isComboValue, combo -> {
			if (attr != null) {
				if (attr.id == -5 || attr.id == -6)
					combo.withFill(0, LC.contains, 1, LC.notContains);
				else if (AttrTypes.isStrTxt(attr.atp))
					combo.withFill(0, LC.contains, 1, LC.notContains,
						2, "=", 3, "!=");
				else if (AttrTypes.isNumericDate(attr.atp))
					combo.withFill(0, "=", 1, "!=", 2, ">", 3, ">=", 4, "<", 5, "<=",
							6, LC.interval);
				else combo.withFill(0, "=", 1, "!=");
				// Selecting the first operator lets the operator changer build matching value
				// controls.
				combo.withValueFirst();
			} else combo.clear();
		});
	}

	/**
	 * True for everything addField must clear: the value controls and the unnamed from/before
	 * spans, whose id is null. It is false for the fixed row parts, including the span0 spacer.
	 */
	private boolean valCtrl(String id) {
		return id == null 
			|| !id.startsWith("cbValue") && !id.startsWith("cbAttr") 
			&& !id.startsWith("nbplus") && !id.startsWith("nbminus")
			&& !id.startsWith("cbAnd") && !"span0".equals(id);
	}

	private EditCtrl stringPLast(LayoutVG la, int cnt) {
		EditCtrl sc = EditCtrl.of("");
		// The new control goes before the trailing delete/plus images. This keeps it ahead of
		// the buttons, and successive calls append left to right.
		int idx = valueIdx(la);
		la.addIndex(sc, idx);
		return sc;
	}

	private int valueIdx(LayoutVG la) {
		return la.children().size() - (int) StreamDM.streamDM(la.children()).filter(cm -> {
			String id = FormBuilder.ctrlId(cm);
			return id != null && (id.startsWith("nbplus") || id.startsWith("nbminus"));
		}).count();
	}

	private ComboCtrl comboPLast(LayoutVG la, int cnt) {
		ComboCtrl sc = ComboCtrl.of();
		int idx = valueIdx(la);
		la.addIndex(sc, idx);
		return sc;
	}

	private CheckCtrl checkPLast(LayoutVG la, int cnt) {
		CheckCtrl sc = CheckCtrl.of("", false);
		int idx = valueIdx(la);
		la.addIndex(sc, idx);
		return sc;
	}

	private SpanCtrl spanPLast(LayoutVG la, String val, int cnt) {
		SpanCtrl sc = SpanCtrl.of(val);
		int idx = valueIdx(la);
		la.addIndex(sc, idx);
		return sc;
	}

	private DateCtrl datePLast(LayoutVG la, int cnt) {
		DateCtrl sc = new DateCtrl("");
		int idx = valueIdx(la);
		la.addIndex(sc, idx);
		return sc;
	}

	/**
	 * Clears old value controls, then builds new ones from the selected attribute type: atp 5 is a
	 * checkbox, string types are an edit, and atp 3 or 8 is a combo. Numeric/date types get a
	 * single field, or from/before pairs when the operator key is 6. Main controls get id
	 * mcontrol+cnt, and interval ends get fromcontrol/tocontrol+cnt.
	 */
	private void addField(Integer ival, LayoutVG la, int cnt) {
		List<Component> remControls = StreamDM.streamDM(la.children()).filterList(cm -> valCtrl(FormBuilder.ctrlId(cm)));
		remControls.forEach(la::remove);
		// A null key, as after the operator combo is cleared, leaves the row with no value
		// controls.
		if (ival == null) return;
		
		doWithCombo(la, SearchAttrsLayout::isComboAttr, cbAttr -> {
			final Attr ai = (Attr) cbAttr.valueTag();
			final String mainId = "mcontrol" + cnt;
			if (ai.atp == 5)
				checkPLast(la, cnt).setId(mainId);
				else if (AttrTypes.isStrTxt(ai.atp)) {
					final EditCtrl sc = stringPLast(la, cnt).withWidth(290).withMargin(null, -2).withPlaceholder().withBorder();
					sc.setId(mainId);
				} else if (ai.atp == 3 || ai.atp == 8) {
					final ComboCtrl cb = comboPLast(la, cnt).withBorder().withHeight(32).withWidth(290);
					cb.setId(mainId);
					// Dictionary strings are loaded for atp 3 except id -7; otherwise the combo
					// lists users sorted, keyed by their id.
					if (ai.atp == 3 && ai.id != -7) 
						cb.withStrings(FDL.admin().dictStrs(ai.id));
					else StreamDM.streamDM(FDL.admin().users()).sorted().forEach(ug -> cb.add(ComboItem.of((int) ug.id, ug.toString())));
				} else if (AttrTypes.isNumericDate(ai.atp)) {
				if (ival == 6) {
					spanPLast(la, LC.from, cnt).withMargin(2, 2);
					if (ai.atp == 4) {
							datePLast(la, cnt).withWidth(126).withBorder().withMargin(2, -2).setId("fromcontrol" + cnt);
							spanPLast(la, LC.before, cnt).withMargin(2, 2);
						datePLast(la, cnt).withWidth(126).withBorder().withMargin(2, -2).setId("tocontrol" + cnt);
					} else {
						stringPLast(la, cnt).withBorder().withWidth(126).withMargin(2, -2).setId("fromcontrol" + cnt);
						spanPLast(la, LC.before, cnt).withMargin(2, 2);
						stringPLast(la, cnt).withBorder().withWidth(126).withMargin(2, -2).setId("tocontrol" + cnt);
					}
				} else if (ai.atp == 4) 
					datePLast(la, cnt).withWidth(290).withBorder().withMargin(null, -2).setId(mainId);
					else stringPLast(la, cnt).withBorder().withWidth(290).withMargin(null, -2).setId(mainId);
			}
		});
	}


	/**
	 * A missing id counts as "condPanel0", and 9 is the prefix length; a suffix that does not
	 * parse gives 0.
	 */
	public static int ctrlIntData(LayoutVG ctrl) {
		// number after the "condPanel" prefix
		return DMUtils.parseInt(((String) ctrl.ctrl().getId().orElse("condPanel0")).substring(9), 0);
	}

	/**
	 * Combos yield their visible label rather than their key; other controls are read through
	 * AttrControl.
	 */
	public static Object ctrlVal(Component ctrl) {
		return ctrl instanceof ComboCtrl ?
			((ComboCtrl) ctrl).valueLabel()
			: new AttrControl(ctrl).value();
	}

	/**
	 * An unset operator or AND key (-1) counts as 0, and a row without an AND combo, such as row
	 * 0, is treated as AND. For numbers with key 4 (<), only lessVal is set; key 5 also sets
	 * lessInclude 5. Key 6 fills moreVal from fromcontrol and lessVal from tocontrol with both
	 * include markers set.
	 */
	public static SolrCond condPanelQuery(LayoutVG condPanel, ComboCtrl cbAttr) {
		final Attr ai = (Attr) cbAttr.valueTag();
		final SolrCond lc = new SolrCond();
		lc.caseFlag = false;
		lc.attr = ai.id;
		lc.atp = ai.atp;
		final int valopt = StreamDM.streamDM(condPanel.children()).filter(SearchAttrsLayout::isComboValue)
			.findFirst().map(cbValue -> {
				int key = ((ComboCtrl) cbValue).valueKey();
				return key == -1 ? 0 : key;
			}).orElse(0);
		final boolean isand = 0 == StreamDM.streamDM(condPanel.children())
				.filter(SearchAttrsLayout::isComboAnd)
				.findFirst().map(cbAnd -> { 
					int key = ((ComboCtrl) cbAnd).valueKey();
					return key == -1 ? 0 : key;
				}).orElse(0);
		Map<String, Object> mpControls = new HashMap<String, Object>();
		StreamDM.streamDM(condPanel.children())
		    .withAll(cm -> isValueMain(cm) || isValueFrom(cm)
		    		|| isValueTo(cm), 
				  cm -> mpControls.put(isValueFrom(cm) ? "fromcontrol" : (isValueTo(cm) ? "tocontrol" : "mcontrol"), ctrlVal(cm)));
		lc.isAnd = isand;
		String svalAdv = null, svalLess = null;
		lc.notFlag = valopt == 1;
		// Booleans become "1" or "0", with null as "0"; dictionary values are stored as they are.
		if (lc.atp == 5 || lc.atp == 3) {
			final Object val = mpControls.getOrDefault("mcontrol", null);
			svalAdv = svalLess = lc.atp == 5 ? 
					(val == null ? "0" : ((Boolean) val) ?
							"1" : "0") : DMUtils.assertNull(val);
		} else if (AttrTypes.isStrTxt(lc.atp)) {
			// Key 3 (!=) also sets notFlag, and keys 2 and 3 set wordFlag, which initConds reads
			// back as the same keys.
			lc.notFlag = lc.notFlag || valopt == 3;
			lc.wordFlag = (valopt == 2 || valopt == 3);
			// Key 7 is not among the keys initCBValue offers. When it appears, only moreVal is set
			// and caseFlag records it, which initConds maps back to 7.
			if (valopt == 7) {
				svalAdv = DMUtils.strDate(mpControls.get("mcontrol"));
				lc.caseFlag = true;
			} else svalAdv = svalLess = DMUtils.strDate(mpControls.get("mcontrol"));
		} else if (AttrTypes.isNumericDate(lc.atp)) {
			if (valopt == 6) {
				svalAdv = DMUtils.strDate(mpControls.get("fromcontrol"));
				svalLess = DMUtils.strDate(mpControls.get("tocontrol"));
				lc.moreInclude = 3;
				lc.lessInclude = 5;
			} else {
				final String sval = DMUtils.strDate(mpControls.get("mcontrol"));
				if (valopt == 0 || valopt == 1) svalLess = svalAdv = sval;
				else if (valopt == 2 || valopt == 3) {
					svalAdv = sval;
					if (valopt == 3) lc.moreInclude = 3;
				} else if (valopt == 4 || valopt == 5) {
					svalLess = sval;
					if (valopt == 5) lc.lessInclude = 5;
				}
			} 
		} else {
			// The remaining types take the combo key here; -1 or no control becomes an empty string.
			final Component main = StreamDM.streamDM(condPanel.children()).filterFirst(SearchAttrsLayout::isValueMain);
			final Object val = mpControls.get("mcontrol");
			int key = main instanceof ComboCtrl ? ((ComboCtrl) main).valueKey()
					: (val instanceof Integer ? (Integer) val : -1);
			svalLess = svalAdv = key == -1 ? "" : DMUtils.assertNull(key);
		}
		lc.moreVal = DMUtils.assertNull(svalAdv);
		lc.lessVal = DMUtils.assertNull(svalLess);
		return lc;
	}

	public List<SolrCond> query() {
		return query(this);
	}

	public static List<SolrCond> query(LayoutVG layoutV) {
		final List<SolrCond> conds = new ArrayList<SolrCond>();
		// Sorting by the id suffix puts conditions in row-creation order; rows without an
		// attribute combo are skipped.
		final List<LayoutVG> condPanels = condsStream(layoutV)
				.sorted(Comparator.comparingInt(SearchAttrsLayout::ctrlIntData))
				.toList();

		condPanels.forEach(condPanel -> doWithCombo(condPanel, SearchAttrsLayout::isComboAttr, cbAttr -> {
			conds.add(condPanelQuery(condPanel, cbAttr));
		}));
		return conds;
	}

	/**
	 * An empty condition list is refused before the name dialog opens, which is pre-filled with
	 * the last loaded name. The template is a byte list of types, conditions and, for reports, the
	 * supplier's bytes, serialized and base64-encoded. A name matching an existing one, ignoring
	 * case, asks for confirmation first. A failed addQuery is only logged.
	 */
	private void save() {
		final List<SolrCond> conds = query(this);
		if (DMUtils.isEmpty(conds)) {
			FDL.error(LC.emptyQuery);
			return;
		}
		Dlg.rename(LC.name, loadedName, sname -> {
			if (DMUtils.isEmpty(sname)) {
				FDL.error(LC.noReportName);
				return;
			}
			List<byte[]> bld = new ArrayList<>();
			bld.add(DMUtils.toBytes(types));
			bld.add(SolrCond.bytesList(conds));
			byte[] bVisAttrs = attrsSupplier == null ? null : attrsSupplier.get();
			if (bVisAttrs != null)
				bld.add(bVisAttrs);
			String sQuery = DMUtils.toBase64(DMUtils.toBytes(bld));

			List<ProtoReport> exists = FDL.admin().queries(searchMode());
			if (exists != null && StreamDM.streamDM(exists).anyMatch(ri -> sname.equalsIgnoreCase(ri.name)))
				FDL.confirm(LC.existsConfirm, () -> {
					if (!FDL.admin().addQuery(sname, sQuery, searchMode()))
						DMUtils.toLog("SearchAttrPanel.saveQuery", "error addQuery");
				});
			else if (!FDL.admin().addQuery(sname, sQuery, searchMode()))
				DMUtils.toLog("SearchAttrPanel.saveQuery 2", "error addQuery");
		});
	}

	private void load() {
		// The dialog calls loaded with the chosen id and name.
		new QueriesDlg(searchMode(), this::loaded).open();
	}
	
	/**
	 * Last loaded template name, offered as the default when saving.
	 */
	private String loadedName = "";
	/**
	 * Id -1 means nothing was chosen. The decoded byte list goes to loader, which rebuilds the
	 * layout. Any exception during decoding or loading is logged with the id and shown as an
	 * error.
	 */
	private void loaded(int id, String name) {
		if (id == -1) return;
		loadedName = name;
		String xmlQuery = FDL.admin().queryData(id);
		if (DMUtils.isEmpty(xmlQuery)) return;
		try {
			loader.accept(DMUtils.toListBytes(DMUtils.fromBase64(xmlQuery)), loadedName);
		} catch (Exception ex) {
			DMUtils.toLog("SearchAttrsLayout.loaded", ex, id);
			FDL.error(LC.queryLoadErr);
		}
	}

	/**
	 * Acts on the first child the predicate accepts, cast to ComboCtrl; nothing happens when none
	 * matches.
	 */
	public static void doWithCombo(LayoutVG la, Function<Component, Boolean> checkCombo, Consumer<ComboCtrl> worker) {
		StreamDM.streamDM(la.children()).filter(checkCombo::apply).findFirst().map(cm -> (ComboCtrl) cm)
			.ifPresent(worker);
	}

	public void initConds(List<SolrCond> conds) {
		initConds(conds, this, this::condLayout);
		recalcHeight();
	}

	/**
	 * Adds rows through laNew, each inserted before the last child, then pairs conditions with
	 * rows sorted by id. condPanels.get(i) requires at least as many rows as conditions. The order
	 * of attribute, then operator, then values matters, since each step's controls come from the
	 * previous choice.
	 */
	public static void initConds(List<SolrCond> conds, LayoutVG vLayout, Supplier<LayoutVG> laNew) {
		if (DMUtils.isEmpty(conds)) return;
		StreamDM.intRange(1, conds.size(), i -> 
			vLayout.addIndex(laNew.get().ctrl(), vLayout.children().size() - 1));
		final List<LayoutVG> condPanels = condsStream(vLayout)
				.sorted(Comparator.comparingInt(SearchAttrsLayout::ctrlIntData)).toList();

		StreamDM.intRange(0, conds.size(),i -> {
			final SolrCond lc = conds.get(i);
			final LayoutVG al = condPanels.get(i);
			doWithCombo(al, SearchAttrsLayout::isComboAttr, cbAttr -> cbAttr.withValue(lc.attr));
			doWithCombo(al, SearchAttrsLayout::isComboValue, cbValue -> {
				// Rebuilds the operator key from the stored flags. For numbers, moreVal "10" with
				// lessVal empty and moreInclude 3 gives 3 (>=). Two different non-empty bounds
				// give 6. Equal bounds keep 0 or 1.
				int valopt = lc.notFlag ? 1 : 0;
				if (AttrTypes.isStrTxt(lc.atp)) {
					if (lc.caseFlag) valopt = 7; else if (lc.wordFlag)
						valopt = lc.notFlag ? 3 : 2;
				} else if (AttrTypes.isNumericDate(lc.atp)) {
					if (DMUtils.isNotEmpty(lc.moreVal) && DMUtils.isEmpty(lc.lessVal))
						valopt = lc.moreInclude == 3 ? 3 : 2;
					if (DMUtils.isNotEmpty(lc.lessVal) && DMUtils.isEmpty(lc.moreVal))
						valopt = lc.lessInclude == 5 ? 5 : 4;
					else if (DMUtils.isNotEmpty(lc.moreVal) && DMUtils.isNotEmpty(lc.lessVal) && !lc.moreVal.equals(lc.lessVal))
						valopt = 6;
				} 
				cbValue.withValue(valopt);
			});
			// isAnd true selects key 0, otherwise key 1.
			doWithCombo(al, SearchAttrsLayout::isComboAnd, cbAnd -> cbAnd.withValue(lc.isAnd ? 0 : 1));
			// With caseFlag, lessVal wins when present, otherwise moreVal; in other cases moreVal
			// wins. Interval rows put this value into the from control and lessVal into the to
			// control.
			if (lc.caseFlag) {
				StreamDM.streamDM(al.children()).withFirst(cm -> isValueMain(cm) || isValueFrom(cm),
				    		  main -> setQueryValue(main, DMUtils.isEmpty(lc.lessVal) ? lc.moreVal : lc.lessVal));
			} else {
				StreamDM.streamDM(al.children()).withFirst(cm -> isValueMain(cm) || isValueFrom(cm),
		    		  main -> setQueryValue(main, DMUtils.isEmpty(lc.moreVal) ? lc.lessVal : lc.moreVal));
			}
			StreamDM.streamDM(al.children()).withFirst(SearchAttrsLayout::isValueTo,
					      to -> setQueryValue(to, lc.lessVal));
		});
	}

	/**
	 * Combos are matched by label first and, when nothing is selected, by the value parsed as a
	 * number. Checkboxes are ticked by DMUtils.is1, and dates are parsed with the pattern
	 * "dd.MM.yyyy HH:mm:ss".
	 */
	public static void setQueryValue(Component ctrl, String val) {
		if (ctrl instanceof CheckCtrl)
			((CheckCtrl) ctrl).setValue(DMUtils.is1(val));
		else if (ctrl instanceof ComboCtrl) {
			ComboCtrl field = ((ComboCtrl) ctrl);
			field.withValue(val);
			if (field.isNull()) 
				field.withValue(DMUtils.parseLong(val));
		} else if (ctrl instanceof EditCtrl)
			((EditCtrl) ctrl).setValue(val);
		else if (ctrl instanceof DateCtrl)
			((DateCtrl) ctrl).setValue(DMUtils.parseLocalDate(val, "dd.MM.yyyy HH:mm:ss"));
	}

}
