/*
 * Imports a zip package of exported objects beneath a chosen node. The dialog takes the zip
 * through an upload control, and the start check passed to ExportImportConfig allows a run only
 * with rights on config.node and an uploaded file. start then extracts the zip, reads export.xml
 * and maps exported type and attribute ids to configured ones by label. It creates nodes depth
 * first with their attributes, table cells and files, recording each exported data_id against the
 * new node id. A second pass over the same DOM resolves W link attributes through those ids,
 * relying on the hasRef and data_id1 marks left on elements by the first pass.
 */
package welvilio.actions.importdata;

import com.vaadin.flow.component.UI;

import datamaster.db.conf.ConfParams;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileNode;
import datamaster.db.logs.LogEvent;
import datamaster.db.script.ScriptRun;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.Ctrls;
import datamaster.uiflow.ctrl.UploadCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.ui.RES;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.card.CardWorker;
import welvilio.common.FileWorker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Dialog holding per-run state in its fields; prepare resets most of it before nodes are created.
 */
public class ImportDlg extends Dlg {

    /**
     * Показать диалог импорта объекта
     *
     * @param startNode стартовый узел
     * @param cardWorker обработчик карточки
     */
    public static void show(long startNode, CardWorker cardWorker) {
        ImportDlg dlg = new ImportDlg(startNode);
        // When the dialog closes, the selected catalog tree item is refreshed; this is skipped if
        // the card worker has no tree.
        dlg.addOpenedChangeListener(e -> {
            if (!e.isOpened() && cardWorker.catalogTree() != null) {
                cardWorker.catalogTree().refreshSelected();
            }
        });
        dlg.open();
    }

    private ExportImportConfig config;
    private File zipFile;
    private String folder;
    private final UI ui;
    /**
     * Cache of attribute id to attribute type, filled lazily by processAttr.
     */
    private Map<Integer, Integer> attrTypes = null;
    /**
     * Per configured type, per attribute: the strictInherit result; a true entry makes processAttr
     * skip that attribute.
     */
    private Map<Integer, Map<Integer, Boolean>> inheritAttrs = null;
    /**
     * Cached count of predefined file cells per type, used when the type's file mode is 2.
     */
    private Map<Integer, Integer> typeFileCount = null;
    /**
     * Exported data_id to created node id, filled by importElem and read by importLinks.
     */
    private Map<Long, Long> linkIds = null;
    /**
     * Keyed by the exported type id; built by loadMask.
     */
    private Map<Integer, MaskType> typesMask;
    /**
     * Column count per table attribute; unlike the other caches, prepare does not reset it.
     */
    private final Map<Integer, Integer> tableCols = new HashMap<>();

    private final Locale LC = Locale.OF();

    private ImportDlg(long startNode) {
        super("", 650, 600, true);
        setTitle(LC.importPackage);
        ui = UI.getCurrent();
        // The check returns true to block the start when the node right tested with 4096 is
        // missing on config.node or no zip has been uploaded yet.
        config = new ExportImportConfig(false, () -> {
            if (!FDL.admin().hasNodeRight(4096L, config.node)) {
                FDL.error(LC.noRights);
                return true;
            }
            if (zipFile == null) {
                FDL.error(LC.uploadZip);
                return true;
            }
            return false;
        }, this::worker);
        UploadCtrl uc = UploadCtrl.file();
        uc.setUploadButton(AnchorCtrl.of(LC.loadPack));
        // заполнение
        Styles.setWidthFull(uc, 0);
        Styles.setHeight(uc, 72);
        Styles.setMargin(uc, null, 12);
        // Each finished upload replaces the stored zip; start clears it afterwards, so every run
        // needs a new upload.
        uc.withFinishedFile(fd -> zipFile = fd.getFile());
        content.add(uc);
        content.add(config.rootLayout);
        config.setNode(startNode);
    }

    private Thread worker() {
        // The extraction folder is set here, before the worker runs, so that start, uploadFile and
        // clearZip all use the same path.
        folder = RES.importPath() + FileNode.baseName(zipFile.getName());
        return ImportDirSettings.worker(ui, this::start);
    }

    private void start() {
        try {
            // к выполнению
            extract(zipFile);
            File exportXml = new File(folder + "/export.xml");
            // With no export.xml the run ends here; the finally block still deletes the zip and
            // the folder.
            if (!exportXml.exists()) {
                config.error(LC.noExportXml);
                return;
            }
            config.note(LC.packageProcessing);
            Element root = Ctrls.topXml(exportXml);
            loadMask(root);
            // The root type goes through the mask before importCheckStart sees it, so that check
            // works with a configured type id.
            int xtype = mask(xmlInt(root, "type"));
            if (config.importCheckStart(xtype)) {
                return;
            }
            FDL.admin().writeLog(LogEvent.of(311)
                    .withId(config.node)
                    .withInfo(2, new String[]{FDL.node().path(config.node)}));
            // prepare must come before importNodes: it sets started, and importNodes returns at
            // once while started is false.
            prepare(root);
            importNodes(root, config.node);
            // A failed node only ends its own sibling level and leaves started set, so links are
            // still processed unless the run was stopped.
            if (config.started) {
                config.note(LC.linksProcessing);
                importLinks(root);
            }
            // окончание обработки
            config.error(config.started ? LC.importCompleted : LC.importStopped, true, 2);
            config.finished();
        } catch (Exception ex) {
            config.error(LC.importError, false, 1);
            DMUtils.toLog("ImportDlg.start", ex, new Object[]{config.node});
        } finally {
            clearZip();
            zipFile = null;
            config.started = false;
        }
    }

    /**
     * Maps an exported type id to the configured one, or returns it unchanged when loadMask found
     * no type with that label.
     */
    private int mask(int type) {
        MaskType mti = typesMask.getOrDefault(type, null);
        return mti == null ? type : mti.type;
    }

    /**
     * total is the count of nodedata elements plus one; importElem calls config.step once per
     * element.
     */
    private void prepare(Element root) {
        attrTypes = new HashMap<>();
        inheritAttrs = new HashMap<>();
        config.started = true;
        config.total = childrenCount(root) + 1;
        typeFileCount = new HashMap<>();
        config.inheritAttrs = new HashMap<>();
        linkIds = new HashMap<>();
        // запрет на перезапуск обработки
        config.refreshStartBtn(false);
    }

    /**
     * Failures are only logged, so cleanup can never abort the finally block in start.
     */
    private void clearZip() {
        try {
            if (!zipFile.delete()) {
                DMUtils.toLog("ImportDlg.clearZip", "delete", zipFile);
            }
            deleteDirectory(new File(folder));
        } catch (Exception ex) {
            DMUtils.toLog("ImportDlg.clearZip", ex, new Object[]{config.node});
        }
    }

    /**
     * Deletes children before the directory itself, since a non-empty directory cannot be deleted;
     * listFiles returns null for a plain file, which ends the recursion.
     */
    private void deleteDirectory(File directoryToBeDeleted) {
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectory(file);
            }
        }
        if (!directoryToBeDeleted.delete()) {
            DMUtils.toLog("ImportDlg.deleteDirectory", "error");
        }
    }

    /**
     * Each nodedata child adds 1 plus its own nested count; two children, one of which holds a
     * single nested nodedata, give 2 + 1 = 3.
     */
    private int childrenCount(Node root) {
        if (root == null) {
            return 0;
        }
        if ("fullexport".equals(root.getNodeName())) {
            root = root.getFirstChild();
        }
        // An AtomicInteger is used because the lambda cannot reassign a local counter.
        AtomicInteger aInt = new AtomicInteger(0);
        ConfParams.streamChildren(root, "nodedata").forEach(ln -> aInt.set(aInt.get() + 1 + childrenCount(ln)));
        return aInt.get();
    }

    /**
     * Reads only the first params element. Each child element names a type by label, matched
     * case-insensitively against configured type names. Its child elements name attributes,
     * matched the same way within that type. Unmatched types get no entry, so their ids pass
     * through mask unchanged. Unmatched attributes get no MaskAttr, so MaskType.attr returns -1
     * and importElem drops them. Every element read needs label and id attributes.
     */
    private void loadMask(Element root) {
        typesMask = new HashMap<>();
        if (root == null) {
            return;
        }
        List<Type> allTypes = FDL.conf().types();
        // обработка типов
        ConfParams.streamChildren(root, "params").findFirst().ifPresent(pn
                -> ConfParams.streamChildren(pn).filter(cn -> cn instanceof Element).forEach(cn -> {
            String label = xmlLabel(cn);
            int type = (Integer) StreamDM.streamDM(allTypes).filter(ti -> ti.name.equalsIgnoreCase(label)).mapFirst(ti -> ti.id, -1);
            if (type != -1) {
                MaskType ti = MaskType.of(xmlInt(cn, "id"), type);
                List<Attr> typeAttrs = FDL.conf().attrs(type);
                if (typeAttrs != null) {
                    // обработка атрибутов
                    ConfParams.streamChildren(cn).filter(cn1 -> cn1 instanceof Element).forEach(cn1 -> {
                        int idAttr = xmlInt(cn1, "id");
                        String attrLabel = xmlLabel(cn1);
                        StreamDM.streamDM(typeAttrs).withFirst(ai -> ai.name.equalsIgnoreCase(attrLabel),
                                ai -> ti.addAttr(MaskAttr.of(idAttr, ai.id))
                        );
                    });
                }
                typesMask.put(ti.xtype, ti);
            }
        }));
    }

    /**
     * Gathers the nodedata siblings starting at root, then imports them in order and stops at the
     * first failed element or once started is false.
     */
    private void importNodes(Node root, long parent) {
        if (!config.started || root == null) {
            return;
        }
        if ("fullexport".equals(root.getNodeName())) {
            root = root.getFirstChild();
        }
        List<Element> levelElems = new ArrayList<>();
        while (root != null) {
            if ("nodedata".equals(root.getNodeName())) {
                levelElems.add((Element) root);
            }
            root = root.getNextSibling();
        }
        for (Element ln : levelElems) {
            if (!config.started || !importElem(ln, parent)) {
                return;
            }
        }
    }

    /**
     * Sorts one attribute value into values, card or tables. Values equal to $defflag$ and
     * strictly inherited attributes are skipped. When isInherit holds, the card gets key -attr set
     * to false alongside the value. importElem must have created the inheritAttrs map for the type
     * first.
     */
    private void processAttr(int type, int attr, int col, String val, List<datamaster.db.dataobjects.Node.AttrVal> values, Map<Integer, Object> card, Map<Integer, List<Object[]>> tables) {
        attrTypes.computeIfAbsent(attr, key -> FDL.conf().attrType(attr));
        inheritAttrs.get(type).computeIfAbsent(attr, key -> FDL.conf().strictInherit(attr, type));
        if ("$defflag$".equals(val) || inheritAttrs.get(type).get(attr)) {
            return;
        }
        if (config.isInherit(type, attr)) {
            card.put(-attr, false);
        }
        int atp = attrTypes.get(attr);
        // Type 5 values are normalised to "1" or "0" with DMUtils.isTrue.
        if (atp == 5) {
            val = DMUtils.isTrue(val) ? "1" : "0";
        }
        if (atp == 16) {
            card.put(attr, DMUtils.fromBase64(val));
        } else if (atp == 7) {
            tables.computeIfAbsent(attr, key -> new ArrayList<>());
            tableCols.computeIfAbsent(attr, key -> FDL.conf().tableCols(attr).size());
            List<Object[]> tvals = tables.get(attr);
            String[] splitVal = val.split("[#]");
            StreamDM.intRange(0, splitVal.length, i -> {
                while (tvals.size() <= i) {
                    tvals.add(new Object[tableCols.get(attr)]);
                }
                tvals.get(i)[col] = splitVal[i];
            });
        } else {
            values.add(datamaster.db.dataobjects.Node.AttrVal.of(attr, atp, val));
        }
    }

    /**
     * Reads attribute names by prefix: W marks links, CellFileName/CellFileType and F describe
     * files, and A carries values. Returns false only when the node could not be created, which
     * stops its sibling level.
     */
    private boolean importElem(Element elem, long parent) {
        int xtype = DMUtils.parseInt(FormBuilder.attr(elem, "type"));
        int type = mask(xtype);
        if (type == -1) {
            config.step();
            return true;
        }
        config.inheritInit(type);
        inheritAttrs.computeIfAbsent(type, key -> new HashMap<>());
        String ltemp = FormBuilder.attr(elem, "label");
        String label = ltemp.isEmpty() ? LC.undefined : ltemp;
        List<datamaster.db.dataobjects.Node.AttrVal> values = new ArrayList<>();
        Map<Integer, Object> card = new HashMap<>();
        Map<Integer, List<Object[]>> tables = new HashMap<>();
        Map<Integer, Type> fileCells = new HashMap<>();
        // наполнение параметрами
        NamedNodeMap nnattrs = elem.getAttributes();
        List<Node> attrs = StreamDM.intRange(0, nnattrs.getLength()).mapList(nnattrs::item);
        // The hasRef mark is what importLinks checks later to decide whether an element has links
        // to resolve.
        if (StreamDM.streamDM(attrs).anyMatch(item -> item.getNodeName().startsWith("W"))) {
            elem.setAttribute("hasRef", "1");
        }
        // из файловых ячеек
        StreamDM.streamDM(attrs).withAll(item -> item.getNodeName().startsWith("CellFileName") || item.getNodeName().startsWith("CellFileType"), item -> {
            // Both prefixes are 12 characters long, so CellFileName3 and CellFileType3 fill the
            // same cell at key 3.
            int pos = DMUtils.parseInt(item.getNodeName().substring(12));
            fileCells.computeIfAbsent(pos, key -> new Type());
            if (item.getNodeName().startsWith("CellFileName")) {
                fileCells.get(pos).name = item.getNodeValue();
            } else {
                fileCells.get(pos).id = DMUtils.parseInt(item.getNodeValue());
            }
        });
        StreamDM.streamDM(attrs).withAll(item -> item.getNodeName().startsWith("F"), item -> {
            // F attributes are 1-based; F1001 becomes order 1000. Orders from 1000 upward that no
            // CellFile attribute defined become cells with id 0 and a name stripped of its path,
            // so C:\docs\a.pdf gives a.pdf.
            int tOrder = DMUtils.parseInt(item.getNodeName().substring(1)) - 1;
            if (tOrder >= 1000 && !fileCells.containsKey(tOrder)) {
                fileCells.put(tOrder, new Type());
                // тип не определен
                fileCells.get(tOrder).id = 0;
                // выделение имени файла
                String aValue = item.getNodeValue();
                int index = aValue.lastIndexOf("\\");
                if (index == -1) {
                    index = aValue.lastIndexOf("/");
                }
                if (index != -1) {
                    aValue = aValue.substring(index + 1);
                }
                fileCells.get(tOrder).name = aValue;
            }
        });
        // из заполненных полей
        StreamDM.streamDM(attrs).withAll(item -> item.getNodeName().startsWith("A"), item -> {
            String[] ssplit = item.getNodeName().substring(1).split("[_]");
            // A15_2 gives attribute 15 and column 2; A15 gives column -1.
            int col = ssplit.length == 1 ? -1 : DMUtils.parseInt(ssplit[1]);
            int xattr = DMUtils.parseInt(ssplit[0]);
            // For a masked type, an attribute that loadMask did not match becomes -1 and is
            // skipped, as is an empty value.
            int attr = typesMask.containsKey(xtype) ? typesMask.get(xtype).attr(xattr) : xattr;
            if (attr != -1 && !item.getNodeValue().isEmpty()) {
                processAttr(type, attr, col, item.getNodeValue(), values, card, tables);
            }
        });
        if (!tables.isEmpty()) {
            card.putAll(tables);
        }
        // сохранение параметров для корневого узла - особое условие
        long node;
        // Type 0 denotes the root: no node is created, and its values are written to node 0
        // through setRootAttr.
        if (type != 0) {
            node = FDL.node().addNode(datamaster.db.dataobjects.Node.of(-1L, type, label).withAttrs(values), parent);
        } else {
            node = 0;
            values.forEach(this::setRootAttr);
        }
        if (node == -1) {
            config.note(LC.errorObject + label);
            return false;
        }
        // The mapping is recorded before the children are imported, so links in any part of the
        // package can resolve to this node.
        linkIds.put(DMUtils.parseLong(elem.getAttribute("data_id")), node);
        // запись параметров
        if (!card.isEmpty()) {
            FDL.node().setCard(node, card);
        }
        // сценарий на создание
        FDL.mine().runScript(ScriptRun.ofMode(node, type, 1));
        // data_id1 keeps the new node id on the element for importLinks.
        elem.setAttribute("data_id1", DMUtils.assertNull(node));
        processFiles(node, type, elem, fileCells);
        config.note(LC.objectCreated + label);
        config.step();
        // Recursion into the element's children places them under the node just created.
        importNodes(elem.getFirstChild(), node);
        return true;
    }

    private void processFiles(long node, int type, Element elem, Map<Integer, Type> fileCells) {
        // Mode 0 attaches only F1 at position 0. From mode 1 upward, positions 0 to cnt-1 are
        // uploaded from F1 onward, with cnt = 1 except in mode 2. There cnt is the number of
        // predefined cells (3 cells give F1 to F3), and any extra cells are first set on the node
        // and uploaded.
        int fileMode = FDL.conf().typeFileMode(type);
        if (fileMode == 0) {
            // 1 файл из файловой ячейки
            String f1 = FormBuilder.attr(elem, "F1");
            if (!f1.isEmpty()) {
                FDL.node().setFile(FileNode.of(node, 0), f1, 0L);
            }
        } else if (fileMode >= 1) {
            // файлы
            int cnt = 1;
            if (fileMode == 2) {
                // предопределенные файловые ячейки
                typeFileCount.computeIfAbsent(type, key -> {
                    List<Type> fConfig = FDL.conf().fileCells(type);
                    return fConfig == null ? 0 : fConfig.size();
                });
                cnt = typeFileCount.get(type);
                // непредопределенные файловые ячейки
                if (!fileCells.isEmpty()) {
                    // прочитать файловые ячейки
                    List<Type> fnConfig = StreamDM.streamDM(fileCells.keySet())
                            .sorted().mapList(fileCells::get);
                    FDL.node().setFileNodeCells(node, fnConfig);
                    StreamDM.streamDM(fileCells.keySet()).withAll(fOrder
                            -> elem.hasAttribute("F" + (fOrder + 1)), fOrder -> uploadFile(node, fOrder, elem));
                }
            }
            // обработать файлы
            StreamDM.intRange(0, cnt, i -> uploadFile(node, i, elem));
        }
    }

    /**
     * Parses the string by attribute type: 1 as int, 11 as double, 4 as date-time, anything else
     * as text. A value that fails to parse is not written.
     */
    private void setRootAttr(datamaster.db.dataobjects.Node.AttrVal data) {
        String sval = DMUtils.assertNull(data.val);
        int atp = data.atp;
        try {
            Object oval;
            if (atp == 1) {
                oval = DMUtils.parseInt(sval);
            } else if (atp == 11) {
                oval = Double.parseDouble(sval);
            } else if (atp == 4) {
                oval = DMUtils.parseLocalDateTime(sval);
            } else {
                oval = sval;
            }
            FDL.node().setCardValue(data.attr, 0L, oval);
        } catch (Exception e) {
            // ошибка в формате
        }
    }

    /**
     * Position pos reads attribute F(pos+1). Names that fileLink accepts are stored as a reference
     * without reading the package. Other names must resolve inside the extraction folder and exist
     * there; otherwise, or when the upload fails, a note is shown.
     */
    private void uploadFile(long node, int pos, Element elem) {
        String name = FormBuilder.attr(elem, "F" + (pos + 1));
        if (name.isEmpty()) {
            return;
        }
        FileNode fn = FileNode.of(node, pos);
        if (fileLink(name)) {
            FDL.node().setFile(fn, name, 0L);
            return;
        }
        File bFile = new File(folder + "/" + name);
        if (!insideFolder(bFile) || !bFile.exists() || !FileWorker.uploadFile(fn, name, bFile)) {
            config.note(LC.errorFile + ", id: " + node);
        }
    }

    /**
     * Canonical paths resolve ".." and links. With folder /imp/pack, the name ../x resolves to
     * /imp/x and is rejected. Appending the separator keeps /imp/pack2 from matching /imp/pack.
     */
    private boolean insideFolder(File file) {
        try {
            String base = new File(folder).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Treats as a link any name shorter than 2 characters, an absolute path (C:\a.txt, /a or \a)
     * or a name starting with flash: in any case; docs/a.txt is not a link.
     */
    private static boolean fileLink(String file) {
        return file.length() < 2 || file.charAt(0) == '\\' || file.charAt(0) == '/' || file.charAt(1) == ':'
                || DMUtils.lower(file).startsWith("flash:");
    }

    /**
     * Walks the whole DOM again, returning on text and other nodes. Each W attribute holds ids
     * separated by #. Ids imported in this run map to their new node ids, others stay as they are,
     * and -1 entries are dropped. With W20="101#-1#555" and 101 mapped to 9001, attribute 20 gets
     * [9001, 555].
     */
    private void importLinks(Node root) {
        if (root == null || !"nodedata".equals(root.getNodeName()) && !"fullexport".equals(root.getNodeName())) {
            return;
        }
        // если указан хотя бы 1 атрибут связи
        if (((Element) root).hasAttribute("hasRef")) {
            long node = DMUtils.parseLong(((Element) root).getAttribute("data_id1"));
            int xtype = DMUtils.parseInt(((Element) root).getAttribute("type"));
            NamedNodeMap attrs = root.getAttributes();
            // найти атрибуты ссылок
            StreamDM.intRange(0, attrs.getLength()).map(attrs::item)
                    .withAll(item -> item.getNodeName().startsWith("W"), item -> {
                        int xattr = DMUtils.parseInt(item.getNodeName().substring(1));
                        int attr = typesMask.containsKey(xtype) ? typesMask.get(xtype).attr(xattr) : xattr;
                        String[] ssplit = item.getNodeValue().split("[#]");
                        List<Long> links = new ArrayList<>();
                        StreamDM.intRange(0, ssplit.length, j -> {
                            long iValue = DMUtils.parseLong(ssplit[j]);
                            if (iValue != -1) {
                                links.add(linkIds.getOrDefault(iValue, iValue));
                            }
                        });
                        FDL.node().setCardValue(attr, node, links);
                    });
        }
        // есть теги вложенные
        for (Node ln = root.getFirstChild(); ln != null; ln = ln.getNextSibling()) {
            importLinks(ln);
        }
    }

    /**
     * The attribute must exist; getAttributeNode returns null otherwise.
     */
    private int xmlInt(Node cn, String field) {
        return DMUtils.parseInt(((Element) cn).getAttributeNode(field).getValue());
    }

    private String xmlLabel(Node cn) {
        return ((Element) cn).getAttributeNode("label").getValue();
    }

    private void extract(File zipfile) {
        File outdir = new File(folder);
        // mkdirs also returns false when the folder already exists, so that is only logged.
        if (!outdir.mkdirs()) {
            DMUtils.toLog("ImportDlg.extract", "error mkdirs", new Object[]{folder});
        }
        // Processing continues after an extraction failure; start then reports a missing
        // export.xml if that file was not extracted.
        if (!IOWorker.zipExtract(zipfile, outdir, true)) {
            config.note(LC.unZipError);
            DMUtils.toLog("ImportDlg.extract", null, new Object[]{config.node, folder});
        }
    }

    /**
     * Pairs an exported type id with its configured type and holds the attribute mappings found
     * for it.
     */
    static class MaskType {
        private int xtype;
        private int type;
        private final Set<MaskAttr> attrs = new HashSet<>();

        void addAttr(MaskAttr mai) {
            attrs.add(mai);
        }

        /**
         * Linear search returning the first mapping for the exported attribute id, or -1 when none
         * exists.
         */
        int attr(int attr) {
            return (Integer) StreamDM.streamDM(attrs).filter(mai -> mai.xattr == attr).mapFirst(ma -> ma.attr, -1);
        }

        static MaskType of(int xtype, int type) {
            MaskType mti = new MaskType();
            mti.xtype = xtype;
            mti.type = type;
            return mti;
        }

    }

    /**
     * Pairs an exported attribute id with a configured one.
     */
    static class MaskAttr {
        private int xattr;
        private int attr;

        static MaskAttr of(int xattr, int attr) {
            MaskAttr mai = new MaskAttr();
            mai.xattr = xattr;
            mai.attr = attr;
            return mai;
        }

    }

    /**
     * The field defaults hold the Russian texts; OF obtains the instance through DmData.LC under
     * the key import.main.
     */
    private static class Locale {

        public String importPackage = "Импорт пакета";
        public String noRights = "Нет прав на создание объектов под выбранным объектом";
        public String uploadZip = "Загрузите zip файл для импорта";
        public String loadPack = "Загрузить файл пакета";
        public String noExportXml = "Файл export.xml не найден в пакете. Импорт не возможен";
        public String packageProcessing = "Обработка пакета...";
        public String linksProcessing = "Обработка ссылок...";
        public String importCompleted = "Импорт завершен";
        public String importStopped = "Импорт остановлен";
        public String importError = "Ошибка импорта пакета. Обратитесь в службу поддержки";
        public String undefined = "не определено";
        public String errorObject = "Ошибка создания объекта: ";
        public String objectCreated = "Создан объект: ";
        public String errorFile = "Ошибка подключения файла";
        public String unZipError = "Ошибка распаковки zip-архива";

        private static Locale OF() {
            return (Locale) DmData.LC("import.main", Locale.class);
        }
    }

}
