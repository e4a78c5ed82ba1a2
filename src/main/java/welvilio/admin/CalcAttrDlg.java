/*
 * Recalculates stored attribute values across every node of one object type, from an admin dialog.
 * Choosing a recalculation mode refills the type combo, and choosing a type lists the attributes
 * that mode can recalculate as checkboxes. On confirm, save collects the type's node ids, logs
 * each chosen attribute, prepares per-attribute child options in child mode, and starts an
 * IndicatorFlow that calls step once per node index. step dispatches on calcMode to one of the
 * step writers, which read nodes, selected and childOpts, so save must fill these before the flow
 * starts.
 */
package welvilio.admin;

import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileExtraParams;
import datamaster.db.files.FileNode;
import datamaster.db.logs.LogEvent;
import datamaster.db.structs.Catalog;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.CheckboxCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.ComboItem;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.dlg.IndicatorFlow;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.common.FileWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalcAttrDlg extends Dlg {
	
public static void show() {
	new CalcAttrDlg().open();
}

/**
 * Bit flags of the extra file parameters that are enabled, read once in the constructor;
 * addFileAttr offers a file attribute only when its bit is set here.
 */
private final int fileParam;
private final ComboCtrl cbTypes, cbCalcMode;
private CheckboxCtrl ogCalcs;
private List<Long> nodes;
/**
 * Attribute ids ticked at save time; index i matches childOpts.get(i) in child mode.
 */
private List<Integer> selected;
private int calcMode;

// per selected attribute: child mode, file order, child extra params
private List<Object[]> childOpts = null;
/**
 * Cached name of the catalog mode for the current type; load resets it to null so a new type
 * forces a fresh lookup.
 */
private String catalogLabel = null;

/**
 * Cache of attribute types, so stepChild does one config lookup per attribute rather than one per
 * node.
 */
private final Map<Integer, Integer> attrTypes = new HashMap<>();

private final Locale LC = Locale.OF();

private static class Locale {
	public String recalcAttrs = "Пересчет расчетных атрибутов";
	public String recalc = "Пересчитать";
	public String[] recalcTypes = {"Вычисляемый атрибут", "Дочерний атрибут", "Наследуемый атрибут", "Атрибуты файлов", "Метка"};
	public String objectType = "Тип объекта";
	public String calculate = "Рассчитать";
	public String exit = "Выход";
	public String fileSize = "Размер файла";
	public String fileAttachingDate = "Дата подключения файла";
	public String fileCRC32 = "CRC32 файла";
	public String fileAbsolutePath = "Полный путь к файлу в файловом хранилище";
	public String imgDim = "Разрешение картинки";
	public String imgHeightPx = "Высота изображения в пикселях"; 
	public String imgWidthPx = "Ширина изображения в пикселях";
	public String imgColorDepth = "Глубина цвета изображения";
	public String label = "Метка";
	public String noNodesToRecalc = "Объектов для пересчета не найдено";
	
	/**
	 * Fields above hold the built-in strings; DmData.LC supplies the instance for the "admin.calc"
	 * section.
	 */
	private static Locale OF() {return DmData.LC("admin.calc", Locale.class); }
}

private CalcAttrDlg() {
	super(400, 500);
	setTitle(LC.recalcAttrs);
	
	LayoutVG hor = content.layoutHBorder(LC.recalc).withMinHeight(56);
	
	cbCalcMode = hor.combo(true).withStrings(LC.recalcTypes);

	hor = content.layoutHBorder(LC.objectType).withMinHeight(56);
	ImageCtrl im = hor.image("", 20).withMargin(4, 4);
	cbTypes = hor.combo(true).withMargin(4).withTypesRenderer();
	
	// Key -1 means no mode is chosen: the type combo gets an empty list and is disabled, otherwise
	// it lists the types valid for that mode.
	cbCalcMode.withChanger(key -> {
		cbTypes.setEnabled(key != -1);
		cbTypes.withItems(key == -1 ? new ArrayList<>() : FDL.conf().typesForRecalc(key), t -> t.id, t -> t.name);
	});
	
	// A type change updates the icon and rebuilds the attribute checkboxes through load.
	cbTypes.withChanger(key -> {
		im.withValue(FDL.conf().typeIcon(key));
		load();
	});
	
	// Two footer anchors shown as symbol glyphs tick or untick every checkbox in ogCalcs.
	AnchorCtrl ac = downAnchor("", () -> ogCalcs.selectAll(), 80);
	Styles.setProperty(ac, "innerHTML", "&#9745;");
	
	ac = downAnchor("", () -> ogCalcs.deselectAll(), 16);
	Styles.setProperty(ac, "innerHTML", "&#9746;");
	
	ok.withMinWidth(100).setText(LC.calculate);
	cancel.setText(LC.exit);
	
	LayoutVG ver = content.layoutVFull();
	ogCalcs = ver.checkboxCtrl();
	ogCalcs.setSizeFull();
	ogCalcs.setMaxHeight("280px");
	Styles.set(ogCalcs, "overflow-y", "scroll");
	Styles.setBorder(ogCalcs, false);
	// Stays disabled until a mode is chosen, which enables it in the mode changer.
	cbTypes.setEnabled(false);
	fileParam = FDL.conf().extraFileParam();
}

private int attrType(int attrId) {
	attrTypes.computeIfAbsent(attrId, key -> FDL.conf().attrType(attrId));
	return attrTypes.getOrDefault(attrId, -1);
}

private String catalogLabel() {
	if(catalogLabel==null) {
		Type catalogMode = FDL.admin().catalogMode(cbTypes.valueKey());
		catalogLabel = catalogMode.name;
	}
	return catalogLabel;
}

/**
 * Builds one {mode, file order, options} triple per selected attribute, in the same order as
 * selected, so step can index both lists with one i.
 */
private void initChildOpts(int type) {
	childOpts = new ArrayList<>();
	selected.forEach(attr->{
		int childChMode = 0;
		int childOrder = 0;
		Attr chOpt = FDL.conf().childExtraParams(Attr.ofType(attr, type));
		// intParam1 3 gives mode 1, 2 gives file mode 2, anything else or no options gives 0.
		if(chOpt != null) childChMode = chOpt.intParam1 == 3 ? 1 : chOpt.intParam1 == 2 ? 2 : 0;
		if(childChMode == 2) {
			List<Cond> conds = FDL.conf().tableConds(attr);
			// The order comes from the first type of the first table condition: a type of -1003
			// gives -(-1003) - 1001 = 2.
			if(DMUtils.isNotEmpty(conds) && DMUtils.isNotEmpty(conds.get(0).types))
				childOrder = - conds.get(0).types.get(0) - 1001;
		}
			
		childOpts.add(new Object[] {childChMode, childOrder, chOpt});
	});
}

/**
 * Example: with fileParam 136 (128 + 8), the attaching date and CRC32 are added, while the full
 * path (256) is skipped.
 */
private void addFileAttr(List<ComboItem> data, int extraAttr, int attrFile, String title) {
	if((fileParam & extraAttr) == extraAttr) data.add(ComboItem.of(attrFile, title));
}

private void addAttr(List<ComboItem> data, Attr attr) {
	data.add(ComboItem.of(attr.id, attr.name));
}

/**
 * Clears the list first, so every early return leaves it empty; modes 3 and 4 offer fixed negative
 * ids, and the rest filter the type's own attributes.
 */
private void load() {
	catalogLabel = null;
	ogCalcs.clear();
	if(cbTypes.isNull() || cbCalcMode.isNull()) return;
	int idx;
	
	List<ComboItem> data = new ArrayList<>();
	if( (idx = cbCalcMode.valueKey()) == 3) {
		// File size has no flag and is always offered.
		data.add(ComboItem.of(-26, LC.fileSize));
		addFileAttr(data, 8, -31, LC.fileAttachingDate);
		addFileAttr(data, 128, -35, LC.fileCRC32);
		addFileAttr(data, 256, -36, LC.fileAbsolutePath);
		addFileAttr(data, 512, -37, LC.imgDim);
		addFileAttr(data, 1024, -38, LC.imgHeightPx);
		addFileAttr(data, 2048, -39, LC.imgWidthPx);
		addFileAttr(data, 4096, -40, LC.imgColorDepth);
	} else if(idx==4){
		data.add(ComboItem.of(-1, LC.label));
	} else {
		int type = cbTypes.valueKey();
		List<Attr> attrs = FDL.conf().attrs(type);
		if(DMUtils.isEmpty(attrs)) return;
		if(idx==0) {
			StreamDM.streamDM(attrs).withAll(attr->FDL.conf().isCalc(attr.ofType(type)), attr->addAttr(data, attr));
		} else if(idx==1) {
			StreamDM.streamDM(attrs).withAll(attr->attr.isChild, attr->addAttr(data, attr));
		} else {
			List<Integer> inherits = FDL.conf().inheritAttrs(type);
			if(inherits!=null) StreamDM.streamDM(attrs).withAll(attr->inherits.contains(attr.id), attr->addAttr(data, attr));
		}
	}
	ogCalcs.withItems(data);
}

@Override
protected boolean save() {
	// Returns false on every path, so the dialog stays open even after recalculation starts.
	if(cbTypes.isNull() || DMUtils.isEmpty(ogCalcs.valueKeys())) return false;
	int calcType = cbTypes.valueKey();
	nodes = FDL.node().typeIds(calcType);
	if(DMUtils.isEmpty(nodes)) {
		FDL.error(LC.noNodesToRecalc);
		return false;
	}

	selected = ogCalcs.valueKeys();
	calcMode = cbCalcMode.valueKey();
	String name = FDL.conf().typeName(calcType);
	
	selected.forEach(attrId->FDL.admin().writeLog(LogEvent.of(512).withId(attrId).withInfo(0, new String[] {FDL.conf().attrName(attrId), DMUtils.assertNull(attrId), name})));
		
	// Child options only exist in mode 1; other modes never touch childOpts.
	if(calcMode==1 && !selected.isEmpty()) initChildOpts(calcType);
	// One flow step per node; the step receives the node's index in nodes.
	new IndicatorFlow(nodes.size(), this::step, null).open();
	return false;
}

private void stepCalced(long node, int attr) {
	Object val = FDL.mine().calcAttr(Attr.ofType(attr, cbTypes.valueKey()), node, null);
	if(!FDL.node().setCardValue(attr, node, val)) FDL.errorDb();
}

/**
 * Modes 0 and 1 follow a link attribute to another node and read a value there; mode 2 reads a
 * property of the file at childOrder on this node.
 */
private void stepChild(long node, int attr, Object[] opt) {

	Object val = null;
	int childChMode = (int)opt[0];
	int childOrder = (int)opt[1];
	Attr chOpt = (Attr)opt[2];
	int atp = attrType(attr);
			
	if(chOpt!=null) {
		if(childChMode==0 || childChMode == 1) {
			long lval = (long)FDL.node().attrVal(chOpt.id, node);
			// A link value of -1 means no linked node, so val stays null.
			if(lval!=-1) val = childChMode==0 ? FDL.node().attrVal(chOpt.atp, lval) : FDL.mine().userAttrVal(chOpt.id, lval);
		 } else { //файл
			FileNode fn = FileNode.of(node, childOrder);
			if(chOpt.atp==-26) {
				val = FDL.node().fileSize(fn);
				// The size arrives as a Long and is converted to int for target type 1 or double
				// for type 11; any other type keeps the Long.
				if(atp==1) val = ((Long)val).intValue();
				else if(atp==11) val = ((Long)val).doubleValue();
			} else if(chOpt.atp == -25) {
				val = ext(FDL.node().file(fn));
			} else if(chOpt.atp == -27) val = FDL.node().fileEdited(fn);
			else if(chOpt.atp == -23 || chOpt.atp == -24) {
				 String fname = FDL.node().file(fn);
				 // Stores 1 when the file has a non-empty name, 0 otherwise.
				 val = fname!=null && !fname.isEmpty() ? 1 : 0;
			} else {
				String fileDoc = FDL.node().file(fn);
				Map<Integer, String> dctExtra = (fileDoc==null || fileDoc.isEmpty()) ? null : FDL.node().fileExtraAttrs(fileDoc);
				if(dctExtra != null) {
					// Maps the file attribute id to its extra-parameter key; an unmapped id or
					// missing entry leaves val null.
					Integer fp = FileExtraParams.attrsFiles().getOrDefault(chOpt.atp, null);
					val = fp==null ? null : dctExtra.getOrDefault(fp, null);
				}
			}
		}
	}

	// Written unconditionally, so a null val replaces whatever the card held before.
	FDL.node().setCardValue(attr, node, val);
}

/**
 * Strict inheritance delegates to setInherit; otherwise the node's current value is written back
 * only when it is non-empty.
 */
private void stepInherit(long node, int attr) {
	if(FDL.conf().strictInherit(attr, cbTypes.valueKey())) {
		FDL.node().setInherit(attr, node);
	} else {
		Object val = FDL.node().attrVal(attr, node);
		if(!DMUtils.emptyObject(val)) FDL.node().setCardValue(attr, node, val);
	}
}

/**
 * Each file row holds the position as text in element 0 and the file name in element 1.
 */
private void stepFile(long node, int fileAttr) {
	List<List<String>> files = FDL.node().files(node);
	if(files!=null) files.forEach(olst->{
		int pos = DMUtils.parseInt(olst.get(0));
		FileNode fn = FileNode.of(node, pos);
		String file = DMUtils.assertNull(olst.get(1));		
		if(fileAttr == -26) {//размер файла
			List<String> strs = FileWorker.fileInfo(fn);
			// Size is the first string from fileInfo, parsed as a long, or 0 when fileInfo returns
			// nothing or an empty first entry.
			long fsize = !DMUtils.isEmpty(strs) && DMUtils.isNotEmpty(strs.get(0)) ? Long.parseLong(strs.get(0)) : 0;
			FDL.node().setFileSize(fn, fsize);
		} else {//другие параметры файла хранятся в свойствах узла файла
			Map<Integer, String> dctExtra = FDL.node().fileExtraAttrs(file);
			if(dctExtra==null) dctExtra = new HashMap<>();
			Integer fp = FileExtraParams.attrsFiles().getOrDefault(fileAttr, null);
			if(fp!=null) {
				// Sets this parameter's entry to null while keeping the other entries, then writes
				// the whole map back for the file.
				dctExtra.put(fp, null);
				FDL.node().setFileExtraAttrs(file, dctExtra, fn);
			}
		}
	});
}

/**
 * The label is built from the cached catalog mode name; an empty result leaves the node's existing
 * label untouched.
 */
private void stepLabel(long node) {
	String label = Catalog.of(node, -1).calcLabel(catalogLabel(), FDL.client());
	if(DMUtils.isNotEmpty(label))
		FDL.node().setLabel(Node.of(node, label));
}

/**
 * In mode 4 the only offered item is -1, so stepLabel runs at most once per node.
 */
private void step(int idx) {
	long node = nodes.get(idx);
	StreamDM.intRange(0, selected.size(), i->{
		if(calcMode==0) stepCalced(node, selected.get(i));
		else if(calcMode==1) stepChild(node, selected.get(i), childOpts.get(i));
		else if(calcMode==2) stepInherit(node, selected.get(i));
		else if(calcMode==3) stepFile(node, selected.get(i));
		else if(calcMode==4) stepLabel(node);
	});
}

/**
 * Returns the text after the last dot, so "a.tar.gz" gives "gz"; no dot, null or empty input gives
 * null.
 */
private Object ext(String file) {
	if(file!=null && !file.isEmpty()) {
		int idx = file.lastIndexOf(".");
		return idx!=-1 ? file.substring(idx + 1) : null;
	}
	return null;
}

}
