/*
 * Repeats, in test helpers, the calls the import and export dialogs make, and checks the results
 * through the client API. The round-trip test exports a node tree to nested "nodedata" XML
 * elements with files copied beside it, zips and extracts it, and imports it under a new node. It
 * then compares label, attribute, child, file cell and file bytes. Other tests read
 * import-directory settings back from a stored config, list numbered scan pages, and replace the
 * configuration and refuse a broken one. All tests share the client, the document type and its
 * title attribute, created once before any test runs.
 */
package welvilio.actions.importdata;

import static org.assertj.core.api.Assertions.assertThat;

import datamaster.db.JobEnv;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileNode;
import datamaster.db.structs.ConfCommonData;
import datamaster.db.structs.DataTable;
import datamaster.uiflow.ctrl.Ctrls;
import datamaster.uiflow.ui.JobUI;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import welvilio.common.FileWorker;

/** Import/export through the calls of ExportDlg, ImportDlg, ImportDirDlg, ImportScansDlg and ImportConfFlow. */
class ImportExportJobsTest {
    /**
     * Static and set once in start(), so every test works in the same database and sees the nodes
     * and types earlier tests created.
     */
    static Client c;
    static int doc, title;

    @BeforeAll
    static void start() throws Exception {
        JobEnv.start();
        JobEnv.needSolr();
        c = JobEnv.admin();
        JobUI.open(c);
        ConfCommonData conf = c.conf().confCommonData();
        conf.fileParam = 1; // keep the original file names
        c.conf().setConfCommonData(conf, "fileParam");
        // a document type with file cells of its own (file mode 2) and a title
        doc = c.conf().setType(Type.of(-1, "Doc").withParams(2, List.of()));
        title = c.conf().addAttr(Attr.str(-1, "Title").ofType(doc));
    }

    static File file(String name, String text) throws Exception {
        // The name is used only as the temp file's suffix, so file(".txt", ...) gives a path
        // ending in .txt with a generated prefix.
        File f = File.createTempFile("upload", name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    /** ExportDlg.exportObject: the card as attributes, the node's file cells, the files copied next to export.xml. */
    static void export(Element el, long node, File dir) {
        // The node's type is needed first because inheritAttrs(type) decides which attributes
        // exportCard puts into the card.
        int type = c.node().type(node);
        Map<String, String> card = c.node().exportCard(node, c.conf().inheritAttrs(type));
        el.setAttribute("data_id", "" + node);
        el.setAttribute("type", "" + type);
        // Only cells at position 1000 or above are written, as a CellFileName/CellFileType pair
        // per position; the plan.txt cell in the test sits at 1000 and becomes CellFileName1000.
        c.node().fileAllCells(node).stream().filter(cell -> cell.order >= 1000).forEach(cell -> {
            el.setAttribute("CellFileName" + cell.order, cell.name);
            el.setAttribute("CellFileType" + cell.order, "" + cell.id);
        });
        card.forEach((key, val) -> {
            // Keys not starting with 'F' are plain values. An 'F' key names a file whose position
            // is its number minus one, e.g. "F1001" gives 1000, and the key is written only if
            // storage copies that file into dir under the given name.
            if (key.charAt(0) != 'F')
                el.setAttribute(key, val);
            else if (c.storage().file(FileNode.of(node, DMUtils.parseInt(key.substring(1)) - 1), new File(dir, val)))
                el.setAttribute(key, val);
        });
        // Each child becomes a new nested "nodedata" element and is exported into it recursively,
        // so the XML mirrors the node tree.
        for (long child : c.node().childIds(node))
            export((Element) el.appendChild(el.getOwnerDocument().createElement("nodedata")), child, dir);
    }

    /** ImportDlg.importElem: the node with its values, its file cells and files, then its children. */
    static long importElem(Element el, long parent, File dir) {
        List<Node.AttrVal> values = new ArrayList<>();
        Map<Integer, Type> cells = new TreeMap<>();
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            String key = attrs.item(i).getNodeName(), val = attrs.item(i).getNodeValue();
            // An "A" key is an attribute value: the digits after "A" give the attribute id, and
            // its value type is looked up in the configuration.
            if (key.startsWith("A"))
                values.add(Node.AttrVal.of(DMUtils.parseInt(key.substring(1)), c.conf().attrType(DMUtils.parseInt(key.substring(1))), val));
            // "CellFileName" is 12 characters, so the rest is the cell position; the TreeMap
            // orders cells by position, and that order is the list passed to setFileNodeCells.
            if (key.startsWith("CellFileName"))
                cells.put(DMUtils.parseInt(key.substring(12)), Type.of(0, val));
        }
        long node = c.node().addNode(Node.of(-1L, DMUtils.parseInt(el.getAttribute("type")), el.getAttribute("label")).withAttrs(values), parent);
        c.node().setFileNodeCells(node, new ArrayList<>(cells.values()));
        cells.keySet().forEach(pos -> {
            // The inverse of the minus one in export: position 1000 reads its file name from
            // attribute "F1001".
            String name = el.getAttribute("F" + (pos + 1));
            assertThat(FileWorker.uploadFile(FileNode.of(node, pos), name, new File(dir, name))).isTrue();
        });
        // Only child elements named "nodedata" are imported, each under the node just created;
        // text and other nodes are skipped.
        for (org.w3c.dom.Node ch = el.getFirstChild(); ch != null; ch = ch.getNextSibling())
            if ("nodedata".equals(ch.getNodeName()))
                importElem((Element) ch, node, dir);
        return node;
    }

    @Test
    void exportAndImportPackage() throws Exception {
        long pack = c.node().addNode(Node.of(-1, doc, "pack"), 0);
        c.node().setCard(pack, new HashMap<>(Map.of(title, "First")));
        c.node().addNode(Node.of(-1, doc, "child"), pack);
        c.node().addFileCell("plan.txt", 0, pack);
        FileWorker.uploadFile(FileNode.of(pack, 1000), "plan.txt", file(".txt", "the plan"));
        // export.xml and the files, zipped (FileWorker.downloadPackage)
        File dir = Files.createTempDirectory("export").toFile();
        // The root is itself a "nodedata" element, so export fills the root with the package
        // instead of nesting it one level down.
        org.w3c.dom.Document xml = Ctrls.readXmlDoc("<?xml version=\"1.0\" encoding=\"utf-8\"?><nodedata></nodedata>");
        export(xml.getDocumentElement(), pack, dir);
        IOWorker.writeFileBinary(new File(dir, "export.xml"), Ctrls.writeXml(xml).getBytes(StandardCharsets.UTF_8));
        IOWorker.zipFolder(dir.getPath(), dir + ".zip");
        // the zip extracted, the package created under another node
        File in = Files.createTempDirectory("import").toFile();
        assertThat(IOWorker.zipExtract(new File(dir + ".zip"), in, true)).isTrue();
        Element root = Ctrls.readXmlDoc(Files.readString(in.toPath().resolve("export.xml"))).getDocumentElement();
        // The copy goes under a fresh "target" node, so it gets new ids while the original package
        // stays in place.
        long copy = importElem(root, c.node().addNode(Node.of(-1, 0, "target"), 0), in);
        assertThat(c.node().label(copy)).isEqualTo("pack");
        assertThat(c.node().attrVal(title, copy)).isEqualTo("First");
        assertThat(c.node().childIds(copy)).extracting(c.node()::label).containsExactly("child");
        assertThat(c.node().fileNodeCells(copy)).extracting(t -> t.name).containsExactly("plan.txt");
        assertThat(c.storage().fileBytes(FileNode.of(copy, 1000))).isEqualTo("the plan".getBytes());
    }

    @Test
    void importDirectory() throws Exception {
        int folder = c.conf().setType(Type.of(-1, "Dir"));
        // the settings tabs store object types, txt and pdf files into new cells, the file name as title; the dialog reads them back
        String xml = DataTable.FILE_TYPES().toXmlAdd("", List.<Object[]>of(new Object[]{doc, folder}));
        // Position 1000 takes files with the extensions "txt" or "pdf", which is why
        // checkFilter("txt") gives 1000 and an unlisted extension gives -1.
        xml = DataTable.IMPORT_DIR_FILE(doc).toXmlAdd(xml, List.<Object[]>of(new Object[]{1000, "txt pdf", "0"}));
        xml = DataTable.IMPORT_DIR_ATTR(doc).toXmlAdd(xml, List.<Object[]>of(new Object[]{title, "FILE.0", "0"}));
        c.admin().setImportConfig(xml);
        ImportDirSettings settings = new ImportDirSettings(0);
        settings.fileType = doc;
        settings.folderType = folder;
        // Called once fileType and folderType are set and before the checks, which read the
        // positions it prepares.
        settings.initFilePosDef();
        assertThat(settings.checkFilter("txt")).isEqualTo(1000);
        assertThat(settings.checkFilter("exe")).isEqualTo(-1);
        // Each attribute rule reads as "attr:source:val"; the single rule for the title is
        // expected as title:0:0.
        assertThat(settings.xmlTypeAttrs(doc)).extracting(a -> a.attr + ":" + a.source + ":" + a.val).containsExactly(title + ":0:0");
    }

    @Test
    void importScans() throws Exception {
        // Unlike doc (file mode 2, cells per node), this type uses mode 1 with its cell list set
        // on the type, so every page stores its file at position 0.
        int scan = c.conf().setType(Type.of(-1, "Scan").withParams(1, List.of()));
        c.conf().setFileCells(scan, List.of(Type.of(0, "Image")));
        long book = c.node().addNode(Node.of(-1, doc, "book"), 0);
        // ImportScansDlg.createNodes: numbered objects with one file each
        for (int i = 1; i <= 2; i++) {
            // Labels are zero-padded to five digits, e.g. 1 gives "00001", so text order matches
            // page order.
            long page = c.node().addNode(Node.of(-1, scan, String.format("%05d", i)).withRecalc(), book);
            assertThat(FileWorker.uploadFile(FileNode.of(page, 0), "p" + i + ".jpg", file(".jpg", "img" + i), true)).isTrue();
        }
        // Commits the Solr attribute index so that scans(book) sees the pages just added.
        c.runC(ci -> ci.solrAttr().commit());
        assertThat(c.node().scans(book)).extracting(n -> n.label + "=" + n.file).containsExactly("00001=p1.jpg", "00002=p2.jpg");
    }

    @Test
    void updateConfiguration() throws Exception {
        // ImportConfFlow packs an uploaded .zip of the tables (text format) as it is
        byte[] zip = IOWorker.unzip(c.conf().conf(1));
        int later = c.conf().setType(Type.of(-1, "Later"));
        assertThat(c.conf().setConf(IOWorker.zip(zip), 1, new boolean[3])).isTrue();
        // Restoring the earlier snapshot drops the type created after it and keeps doc, which
        // existed before.
        assertThat(c.conf().types()).extracting(t -> t.id).doesNotContain(later).contains(doc);
        // a binary block that is no configuration fails, and the dialog restores its backup
        assertThat(c.conf().setConf(IOWorker.zip(new byte[]{1, 2, 3}), 0, null)).isFalse();
    }
}
