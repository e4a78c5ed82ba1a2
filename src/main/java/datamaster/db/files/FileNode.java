/*
 * Represents one file slot of a node: the node id, the slot position among the node's file cells,
 * an optional version string, and metadata such as origin, comment, token and node type. Static
 * factories build instances, and parseName and nodesByFiles turn stored file names back into
 * instances, converting the 1-based order in a name to the 0-based pos. Instance methods resolve
 * names, cells and rights through the ConnectItem services, and setFile and setAttrs copy file
 * metadata into the node's child attributes. Each inner class is a logged action: its super call
 * passes the node right bit it needs, it builds its log text, and run() delegates to inode.
 * checkURL fills the private cell field that codeName reads, so it must run first.
 */
package datamaster.db.files;

import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.INode;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CalcAttr;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Type;
import datamaster.db.logs.LogEvent;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FileNode implements Serializable {
    private static final long serialVersionUID = 1000L;

    /**
     * Position 0 with empty version and origin, so this instance names the node's first,
     * unversioned file.
     */
    public static FileNode of(long node) {
        return of(node, 0);
    }

    public static FileNode of(long node, int pos) {
        return new FileNode(node, pos, "", "");
    }

    public static FileNode of(long node, int pos, String version) {
        return new FileNode(node, pos, version, "");
    }

    public static FileNode of(long node, int pos, String version, String origin) {
        return new FileNode(node, pos, version, origin);
    }

    /**
     * Token-only instance: node and pos are -1, so it must not be used for node lookups or paths.
     */
    public static FileNode ofToken(String token) {
        return new FileNode(token);
    }

    /**
     * Copies node, pos and version from fn and replaces origin, comment and actual; token, cell
     * and nodeType start again at their defaults.
     */
    public static FileNode ofVersion(FileNode fn, String origin, String comment, boolean actual) {
        FileNode fp = new FileNode(fn.node, fn.pos, fn.version, origin);
        fp.comment = comment;
        fp.actual = actual;
        return fp;
    }

    /**
     * Carries only a version string and the actual flag; node is -1, so it is bound to no node.
     */
    public static FileNode version(String version, boolean actual) {
        FileNode fp = new FileNode(-1, 0, version, "");
        fp.actual = actual;
        return fp;
    }

    private FileNode(long node, int pos, String version, String origin) {
        this.node = node;
        this.pos = pos;
        this.version = version;
        this.origin = origin;
    }

    private FileNode(String token) {
        this.node = -1;
        this.pos = -1;
        this.version = "";
        this.origin = "";
        this.token = token;
    }

    /**
     * Id of the owning node; -1 for token-only and version-only instances, which setAttrs uses to
     * skip the attribute update.
     */
    public final long node;
    /**
     * 0-based slot order; values from 1000 up refer to the node's own cells (see cells), lower
     * values to the cells of the node type.
     */
    public int pos;
    /**
     * An empty version means the base file; fileStorageName and fileName then ask inode for file
     * instead of fileVersion.
     */
    public final String version;
    /**
     * For names parsed by nodesByFiles this holds the full stored file name; the value "SIG" makes
     * fileName return the signature file name.
     */
    public String origin;
    public String comment = "";
    public boolean actual = false;
    public String token = "";
    /**
     * Filled only by checkURL when it returns false; codeName falls back to "File" while it is
     * empty.
     */
    private String cell = "";
    public int nodeType = -1;

    public FileNode withOrigin(String origin) {
        this.origin = origin;
        return this;
    }

    public FileNode withNodeType(int type) {
        this.nodeType = type;
        return this;
    }

    /**
     * Example: file "123_doc2.pdf", idNew 456 gives pos 2-1=1, idOld 123 and strNew
     * "456_doc2.pdf", so the pair is of(123, 1, "123_doc2.pdf") and of(456, 1, "456_doc2.pdf"),
     * with each name in the version field. Any parse failure or missing "_doc" or "." returns
     * null.
     */
    public static FileNode[] parseName(String file, long idNew) {
        try {
            int len1 = file.indexOf("_doc");
            int len2 = file.lastIndexOf(".");
            if (len1 == -1 || len2 == -1 || len1 >= len2)
                return null;
            int pos = DMUtils.parseInt(file.substring(len1 + 4, len2));
            int idOld = DMUtils.parseInt(file.substring(0, len1));
            // Everything from the first underscore on is kept and only the leading id is replaced.
            String strNew = idNew + file.substring(file.indexOf("_"));
            return new FileNode[]{of(idOld, pos-1, file), of(idNew, pos-1, strNew)};
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns "-" when the slot has no cell type, so callers always get printable text.
     */
    public String cell(ConnectItem con) {
        Type ti = con.inode().fileCell(this);
        return ti == null ? "-" : ti.name;
    }

    public String path(ConnectItem con) {
        return Node.of(node).path(con);
    }

    public boolean hasToken() {
        return DMUtils.isNotEmpty(token);
    }
    /**
     * Three-valued: a non-null answer from iadmin for the storage name (the version name when
     * versioned) wins; a versioned slot then falls back to the rule on the base file; null means
     * no file-level rule exists and the caller must decide from node rights.
     */
    public Boolean checkRight(int right, long user, ConnectItem con) {
        String fileName = fileStorageName(con.inode());
        Boolean bres = con.iadmin().checkFileRight(fileName, right, user);
        if (bres != null)  return bres;
        if (!version.isEmpty()) {
            String fname = con.inode().file(this);
            return DMUtils.isEmpty(fname) ? null : con.iadmin().checkFileRight(fname, right, user);
        }
        return null;
    }
    private String fileStorageName(INode iNode) {
        return version.isEmpty() ? iNode.file(this) : iNode.fileVersion(this);
    }
    /**
     * Returns true when access is denied. Case 0 lets a non-admin's file-level rule decide first,
     * then node rights. Example: a non-admin with bit 67108864 but without 262144 is allowed at
     * pos 0 and denied at pos 1. Case 1 needs bit 65536; any other right is granted to admins
     * only.
     */
    public boolean notCheckedRight(ConnectItem con, int right) {
        boolean admin = con.isAdmin();
        switch (right) {
            case 0: {
                if (!admin) {
                    Boolean bres = checkRight(0, con.user(), con);
                    if (bres != null)  return !bres;
                }
                boolean fRight = admin || Node.of(node).hasRight(262144L, con);
                // without the general files right only the first file may be accessible
                return !fRight && (pos != 0 || !Node.of(node).hasRight(67108864L, con));
            }
            case 1:
                return !admin && !Node.of(node).hasRight(65536L, con);
            default:
                return !admin;
        }
    }
    /**
     * A cell whose type id is 1 writes log event 201 and returns true; otherwise the cell name is
     * remembered for codeName and false is returned, which makes this call a precondition for
     * codeName.
     */
    public boolean checkURL(ConnectItem con) {
        Type cell = con.inode().fileCell(this);
        if (cell != null && cell.id == 1) {
            LogEvent.of(201).withId(node).withInfo(
                    0, Node.of(node).path(con), cell.name).write(con);
            return true;
        }
        this.cell = cell != null ? cell.name : "";
        return false;
    }
    /**
     * Example: "report.pdf" gives "sreport.sig", while "report" with no dot gives "sreportsig"; a
     * null or empty name gives "".
     */
    public String fileSigName(String fn) {
        if (DMUtils.isEmpty(fn))  return "";
        int idx = fn.lastIndexOf(".");
        return idx == -1 ? "s" + fn + "sig" : "s" + fn.substring(0, idx + 1) + "sig";
    }

    /**
     * A "SIG" origin takes precedence over the version: it always derives the signature name from
     * the base file.
     */
    public String fileName(ConnectItem con) {
        if ("SIG".equals(origin))
            return fileSigName(con.inode().file(this));
        return DMUtils.isEmpty(version) ? con.inode().file(this) : con.inode().fileVersion(this);
    }

    /**
     * Example: node 12, pos 0 gives "12 - 0"; with version "2" it gives "12 - 0 - 2".
     */
    public String logData() {
        return node + " - " + pos + (version.isEmpty() ? "" : " - " + version);
    }
    /**
     * Mode 0 logs event 201, other modes 309; the info index is 17 for mode 2, 18 for mode 3 and 1
     * otherwise. Returns true, without logging, when the slot has no cell.
     */
    public boolean setLogView(ConnectItem con, int mode) {
        Type cell = con.inode().fileCell(this);
        if (cell != null) {
            String path = Node.of(node).path(con);
            int right = mode == 0 ? 201 : 309;
            int num = 1;
            if (mode == 2)  num = 17;
            else if (mode == 3)  num = 18;
            LogEvent.of(right).withId(node).withInfo(num, path, cell.name).write(con);
        }
        return cell == null;
    }
    /**
     * Example: empty cell, node 12, no version and name "a.pdf" give "File_12.pdf"; a version has
     * its dots replaced by underscores and is wrapped by DMUtils.wrapRnd before the extension.
     */
    public String codeName(String name) {
        String version = this.version.isEmpty() ? "" : DMUtils.wrapRnd(this.version.replace('.', '_'));
        return (cell.isEmpty() ? "File" : cell) + "_" + node + version + "." + ext(name);
    }
    /**
     * With no dot, lastIndexOf gives -1, so the whole name is returned ("readme" gives "readme");
     * a null name ends in the catch and gives "".
     */
    public static String ext(String name) {
        try {
            return name.substring(name.lastIndexOf(".") + 1);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Cuts after the last slash or backslash and drops only the last extension: "/a/b/c.tar.gz"
     * gives "c.tar".
     */
    public static String baseName(String filename) {
        int lastUnixPos = 	filename.lastIndexOf('/');
        int lastWindowsPos = filename.lastIndexOf('\\');
        int idx1 = Math.max(lastUnixPos, lastWindowsPos);

        filename = filename.substring(idx1 + 1);
        int extensionPos = 	filename.lastIndexOf('.');
        return (extensionPos == -1) ? filename : filename.substring(0, extensionPos);
    }

    /**
     * The file is stored first so that fileEdited and fileSize below read the new values. Only
     * child attributes whose referenced file order equals pos are touched, chosen by their
     * intParam2 code.
     */
    public void setFile(String name, long size, ConnectItem con) {
        con.inode().setFile(this, name, size);
        con.inode().setNodeTime(node);
        String file = DMUtils.assertNull(name);
        List<Attr> childParams = con.inode().fileChildParams(node);
        // refresh the child attributes that describe this file
        childParams.forEach(ca -> {
            int order = con.inode().fileRefOrder(ca.intParam1);
            if (order == pos) {
                switch (ca.intParam2) {
                    case -27:
                        ca.setVal(node, con.inode().fileEdited(this), con);  break;
                    case -26:
                        ca.setVal(node, con.inode().fileSize(this), con);  break;
                    case -25: {
                        // idx > 0 makes a name such as ".hidden" give an empty extension.
                        int idx = file.lastIndexOf('.');
                        ca.setVal(node, idx > 0 ? file.substring(idx + 1) : "", con);  break;
                    }
                    case -24:
                        ca.setVal(node, file.isEmpty() ? null : 1, con);  break;
                    case -23:
                        ca.setVal(node, file.isEmpty() ? 0 : 1, con);  break;
                    // Attributes with other codes are cleared only when the file is removed;
                    // otherwise their values stay.
                    default:
                        if (DMUtils.isEmpty(file))
                            ca.setVal(node, null, con);
                }
            }
        });
        // Runs after the child attributes change, so parent calculations see the new values.
        CalcAttr.calcParentAll(con.inode().parent(node), con);
    }

    /**
     * Signature names (fileSigName output starts with "s") and versioned names (the base name
     * holds "v", as in node_docNvM) are skipped, so only base files feed the attributes. Each
     * attribute's intParam2 is mapped through FileExtraParams.attrsFiles to a key in vals; a
     * missing key sets null.
     */
    public void setAttrs(String file, Map<Integer, String> vals, ConnectItem con) {
        if (DMUtils.isEmpty(vals) || file.startsWith("s") || baseName(file).contains("v"))
            return;
        con.inode().setFileAttrs(file, vals);
        if (node != -1) {
            List<Attr> childParams = con.inode().fileChildParams(node);
            StreamDM.streamDM(childParams).filter(ca -> ca.intParam2 != -1)
                    .withAll(ca -> pos == con.inode().fileRefOrder(ca.intParam1), ca -> {
                Map<Integer, Integer> mp = FileExtraParams.attrsFiles();
                if (mp.containsKey(ca.intParam2))
                    Attr.of(ca.id).setVal(node, vals.getOrDefault(mp.get(ca.intParam2), null), con);
            });
        }
    }

    /**
     * ssplit is [node, order or order"v"version, extension]. Example: "15_doc3v2.pdf" splits into
     * ["15", "3v2", "pdf"], giving node 15, pos 2, version "2", origin the full name and the
     * extension in comment.
     */
    private static FileNode initNodeFromFile(String[] ssplit, String file) {
        long node = DMUtils.parseLong(ssplit[0]);
        String version = "";
        int order;
        if (ssplit[1].contains("v")) {
            String[] ssplit2 = ssplit[1].split("v");
            order = DMUtils.parseInt(ssplit2[0]) - 1;
            version = ssplit2[1];
        }
        else {
            order = DMUtils.parseInt(ssplit[1]) - 1;
        }
        FileNode fn = of(node, order, version, file);
        fn.comment = ssplit[2];
        return fn;
    }

    /**
     * Builds one page of accessible files. Row 0 is a single-item list with the count, and each
     * further row holds node, label, type id, cell text, extension, pos, origin and version. A
     * type list that is empty or holds -1 accepts every type.
     */
    public static List<List<String>> nodesByFiles(List<String> files, List<Integer> types,
                                                  int start, int cnt, ConnectItem con) {
        if (DMUtils.isEmpty(files))  return new ArrayList<>();
        List<List<String>> res = new ArrayList<>();
        List<FileNode> fns = new ArrayList<>();
        // file names look like <node>_doc<order>[v<version>].<ext>
        files.forEach(sfile -> {
            // Turning the dot into "_doc" lets one split separate node, order and extension; names
            // with more dots or underscores give other lengths and are dropped.
            String[] ssplit = sfile.replaceAll("[.]", "_doc").split("_doc");
            if (ssplit.length == 3)
                fns.add(initNodeFromFile(ssplit, sfile));
        });
        int idx = 0;
        int resCount = 0;
        for (FileNode fn : fns) {
            String ext = fn.comment;
            AtomicInteger idt = new AtomicInteger(-1);
            String label = con.inode().nodeLabelByFile(fn.node, fn.origin, idt);
            // nodeLabelByFile reports the node type through idt; an empty label or an unset idt
            // skips the file.
            if (label.isEmpty() || idt.get() == -1)  continue;
            if (DMUtils.isEmpty(types) || types.contains(-1) || types.contains(idt.get())) {
                boolean rightFiles = Node.of(fn.node).hasRight(262144L, con);
                boolean rightFirstFile = Node.of(fn.node).hasRight(67108864L, con);
                // Same node-right rule as case 0 of notCheckedRight, without the file-level rule:
                // the first-file right alone admits only pos 0 or below.
                if (con.isAdmin() || rightFiles || (rightFirstFile && fn.pos <= 0)) {
                    // idx counts only accessible matches. Example: start 0, cnt 10 and 25 matches
                    // give 10 rows and count 25, because counting goes on past the page; start 10
                    // breaks at the 21st match and reports count 10.
                    if (idx < start) {idx++;  continue;}
                    else if (idx < start + cnt) {

                        // Positions from 1000 on are cells of the node itself, read from the node.
                        Type ti = fn.pos < 1000 ? con.iconf().fileCell(idt.get(), fn.pos) : con.inode().fileCell(fn);
                        String fileCell = ti == null ? "{undefined}" : ti.name;
                        fileCell = DMUtils.isEmpty(fn.version) ? fileCell + "." + ext :
                                fileCell + "." + ext + ", {version} " + fn.version;
                        res.add(new ArrayList(List.of(DMUtils.assertNull(fn.node), label,
                                DMUtils.assertNull(idt.get()), fileCell, ext,
                                DMUtils.assertNull(fn.pos), fn.origin, fn.version)));
                        resCount++;
                        idx++;  continue;
                    } else if (start != 0)
                        break;
                    else
                        resCount++;
                }
            }
        }
        // Inserted after the loop, so the count is always at index 0 before the rows.
        res.add(0, StreamDM.singleList(DMUtils.assertNull(resCount)));
        return res;
    }

    /**
     * The returned Type objects get their order overwritten: type cells 0..n-1, then node cells
     * 1000 and up, matching the pos ranges used in nodesByFiles.
     */
    public List<Type> cells(ConnectItem con) {
        List<Type> res = new ArrayList<>();

        List<Type> typeCells = con.iconf().fileCells(con.inode().type(node));
        if (DMUtils.isNotEmpty(typeCells))
            StreamDM.intRange(0, typeCells.size(), i -> {
                typeCells.get(i).order = i;
                res.add(typeCells.get(i));
            });

        // cells of the node itself are numbered from 1000
        List<Type> nodeCells = con.inode().fileNodeCells(node);
        if (DMUtils.isNotEmpty(nodeCells))
            StreamDM.intRange(0, nodeCells.size(), i -> {
                nodeCells.get(i).order = i + 1000;
                res.add(nodeCells.get(i));
            });

        return res;
    }

    /**
     * Inner class: it acts on the outer instance's node and needs node right 65536. The info index
     * is 0 for cellType 0 and 1 for any other type.
     */
    public class AddCell extends LogEvent.ActNode {
        private final String cell;
        private final int cellType;

        public AddCell(ConnectItem con, String cell, int cellType) {
            super(65536L, con);
            this.cell = cell;
            this.cellType = cellType;
        }

        @Override
        protected Node actNode() {
            return Node.of(node);
        }

        @Override
        protected long logId() {
            return node;
        }

        @Override
        protected int logEvent() {
            return 308;
        }

        @Override
        protected String logInfo() {
            return item(cellType == 0 ? 0 : 1, path(con), cell);
        }

        @Override
        protected boolean run() {
            return con.inode().addFileCell(cell, cellType, node);
        }
    }
    /**
     * Needs node right 131072; success means delFileCell returned a non-empty list.
     */
    public class DelCell extends LogEvent.ActNode {
        private List<Integer> res = null;

        public DelCell(ConnectItem con) {
            super(131072L, con);
        }

        @Override
        protected Node actNode() {
            return Node.of(node);
        }

        @Override
        protected long logId() {
            return node;
        }

        @Override
        protected int logEvent() {
            return 310;
        }

        @Override
        protected String logInfo() {
            return item(0, path(con));
        }

        @Override
        protected String logDetails() {
            String file = con.inode().file(FileNode.this);
            return DMUtils.isEmpty(file) ? "" : item(0, file);
        }

        @Override
        protected boolean run() {
            res = con.inode().delFileCell(FileNode.this);
            return DMUtils.isNotEmpty(res);
        }

        /**
         * Runs the action and returns what delFileCell produced; res stays null when run was never
         * reached.
         */
        public List<Integer> result() {
            act();
            return res;
        }
    }
    /**
     * Stores, replaces or removes (empty name) the file through the outer setFile, so child
     * attributes and parent calculations are refreshed too.
     */
    public class SetFile extends LogEvent.ActNode {
        private final String file;
        private final long size;
        private final String old;

        public SetFile(ConnectItem con, String file, long size) {
            super(65536L, con);
            this.file = file;
            this.size = size;
            // The previous name is read at construction, before any change, so the right, event
            // and log text can tell a first upload from a replacement.
            this.old = con.inode().file(FileNode.this);
            // Removal needs 131072, a first upload 65536 and a replacement 1048576; this overrides
            // the 65536 passed to super.
            this.legalNodeRight = file.isEmpty() ? 131072L :
                    DMUtils.isEmpty(old) ? 65536L : 1048576L;
        }

        @Override
        protected Node actNode() {
            return Node.of(node);
        }

        @Override
        protected long logId() {
            return node;
        }

        @Override
        protected int logEvent() {
            // Event 310 for removal, 308 for a first file, 309 for a replacement, in the same
            // order of checks as the right chosen above.
            if (DMUtils.isEmpty(file))  return 310;
            return  DMUtils.isEmpty(old)  ? 308 :  309;
        }

        @Override
        protected String logInfo() {
            Type ti = con.inode().fileCell(FileNode.this);
            if (ti == null)  return "";
            if (DMUtils.isEmpty(file))
                return item(1, ti.name, path(con));
            if (DMUtils.isEmpty(old))
                return item(ti.id == 0 ? 2 : 3, path(con), ti.name);
            else
                return item(2, ti.name, path(con));
        }

        @Override
        protected String logDetails() {
            // Only a removal logs details, and then it is the name of the removed file.
            return DMUtils.isEmpty(file) ? item(0, old) : "";
        }

        @Override
        protected boolean run() {
            setFile(file, size, con);
            return true;
        }
    }
    /**
     * Admin-level action; noChanges reports true when the new size equals the stored one.
     */
    public class SetFileSize extends LogEvent.ActAdmin {
        private final long size;
        private final long old;

        public SetFileSize(ConnectItem con, long size) {
            super(con);
            this.size = size;
            this.old = con.inode().fileSize(FileNode.this);
        }

        @Override
        protected boolean noChanges() {
            return old == size;
        }


        @Override
        protected long logId() {
            return node;
        }

        @Override
        protected int logEvent() {
            return 309;
        }

        @Override
        protected String logInfo() {
            return item(3, DMUtils.assertNull(node), DMUtils.assertNull(pos));
        }

        @Override
        protected String logDetails() {
            return item(0, DMUtils.assertNull(old), DMUtils.assertNull(size));
        }

        @Override
        protected boolean run() {
            con.inode().setFileSize(FileNode.this, size);
            return true;
        }
    }
    /**
     * The old cell name ("-" when none) is captured before run so the log shows both the old and
     * the new name.
     */
    public class SetCell extends LogEvent.ActNode {
        private final String cell;
        private final String old;

        public SetCell(ConnectItem con, String cell) {
            super(1048576L, con);
            this.cell = cell;
            this.old = FileNode.this.cell(con);
        }

        @Override
        protected Node actNode() {
            return Node.of(node);
        }

        @Override
        protected long logId() {
            return node;
        }

        @Override
        protected int logEvent() {
            return 309;
        }

        @Override
        protected String logInfo() {
            return item(4, path(con), DMUtils.assertNull(pos), old, cell);
        }

        @Override
        protected boolean run() {
            return con.inode().setFileCell(FileNode.this, cell);
        }
    }
    /**
     * Replaces the node's own cell list; a null list logs item(1) as details instead of the list
     * text.
     */
    public class SetNodeCells extends LogEvent.ActNode {
        private final List<Type> cells;

        public SetNodeCells(ConnectItem con, List<Type> cells) {
            super(1048576L, con);
            this.cells = cells;
        }

        @Override
        protected Node actNode() {
            return Node.of(node);
        }

        @Override
        protected long logId() {
            return node;
        }

        @Override
        protected int logEvent() {
            return 309;
        }

        @Override
        protected String logInfo() {
            return item(5, Node.of(node).path(con));
        }

        @Override
        protected String logDetails() {
            return cells == null ? item(1) : cells.toString();
        }

        @Override
        protected boolean run() {
            return con.inode().setFileNodeCells(node, cells);
        }
    }
    /**
     * log() is empty, so this action writes no log entry, and run reports success even when
     * setAttrs returns early.
     */
    public class SetExtraAttrs extends LogEvent.ActNode {


        private final String file;
        private final Map<Integer, String> vals;

        public SetExtraAttrs(ConnectItem con, String file, Map<Integer, String> vals) {
            super(1048576L, con);
            this.file = file;
            this.vals = vals;
        }

        @Override
        protected Node actNode() {
            return Node.of(node);
        }

        @Override
        protected void log() {}

        @Override
        protected int logEvent() {
            return 309;
        }

        @Override
        protected boolean run() {
            setAttrs(file, vals, con);
            return true;
        }
    }
    /**
     * res is filled by run with the new version from addNextVersion; an empty result counts as
     * failure, and the log info includes it.
     */
    public class AddNextVersion extends LogEvent.ActNode {

        private final String parentVersion;
        private String res = "";

        public AddNextVersion(ConnectItem con, String parentVersion) {
            super(1048576L, con);
            this.parentVersion = parentVersion;
        }

        @Override
        protected Node actNode() {
            return Node.of(node);
        }

        @Override
        protected long logId() {
            return node;
        }

        @Override
        protected int logEvent() {
            return 309;
        }

        @Override
        protected String logInfo() {
            return item(6, res, cell(con), path(con));
        }

        @Override
        protected boolean run() {
            res = con.inode().addNextVersion(FileNode.this, parentVersion);
            return DMUtils.isNotEmpty(res);
        }

        /**
         * Runs the action and returns the new version, or "" when none was created.
         */
        public String result() {
            act();
            return res;
        }
    }
    /**
     * Changes the comment of this instance's version; the new comment becomes the log details.
     */
    public class SetVersionComment extends LogEvent.ActNode {
        private final String comment;

        public SetVersionComment(ConnectItem con, String comment) {
            super(1048576L, con);
            this.comment = comment;
        }

        @Override
        protected Node actNode() {
            return Node.of(node);
        }

        @Override
        protected long logId() {
            return node;
        }

        @Override
        protected int logEvent() {
            return 309;
        }

        @Override
        protected String logInfo() {
            return item(7, version, cell(con), path(con));
        }

        @Override
        protected String logDetails() {
            return comment;
        }

        @Override
        protected boolean run() {
            return con.inode().setVersionComment(FileNode.this, comment);
        }
    }
    /**
     * Same shape as SetVersionComment, but inode stores the comment on the file slot.
     */
    public class SetFileComment extends LogEvent.ActNode {
        private final String comment;

        public SetFileComment(ConnectItem con, String comment) {
            super(1048576L, con);
            this.comment = comment;
        }

        @Override
        protected Node actNode() {
            return Node.of(node);
        }

        @Override
        protected long logId() {
            return node;
        }

        @Override
        protected int logEvent() {
            return 309;
        }

        @Override
        protected String logInfo() {
            return item(8, cell(con), path(con));
        }

        @Override
        protected String logDetails() {
            return comment;
        }

        @Override
        protected boolean run() {
            return con.inode().setFileComment(FileNode.this, comment);
        }
    }
    /**
     * The info index is 9 when val is set and 10 when it is cleared.
     */
    public class SetVersionOfficial extends LogEvent.ActNode {
        private final boolean val;

        public SetVersionOfficial(ConnectItem con, boolean val) {
            super(1048576L, con);
            this.val = val;
        }

        @Override
        protected Node actNode() {
            return Node.of(node);
        }

        @Override
        protected long logId() {
            return node;
        }

        @Override
        protected int logEvent() {
            return 309;
        }

        @Override
        protected String logInfo() {
            return item(val ? 9 : 10, version, cell(con), path(con));
        }

        @Override
        protected boolean run() {
            return con.inode().setVersionOfficial(FileNode.this, val);
        }
    }
    /**
     * The details log the current version together with the requested number.
     */
    public class SetVersionNumber extends LogEvent.ActNode {
        private final String number;

        public SetVersionNumber(ConnectItem con, String number) {
            super(1048576L, con);
            this.number = number;
        }
        @Override
        protected Node actNode() {
            return Node.of(node);
        }

        @Override
        protected long logId() {
            return node;
        }

        @Override
        protected int logEvent() {
            return 309;
        }

        @Override
        protected String logInfo() {
            return item(11, cell(con), Node.of(node).path(con));
        }

        @Override
        protected String logDetails() {
            return item(2, version, number);
        }

        @Override
        protected boolean run() {
            return con.inode().setVersionNumber(FileNode.this, number);
        }
    }
    /**
     * Deletes this instance's version through inode and logs its version string, cell and path.
     */
    public class DelVersion extends LogEvent.ActNode {
        public DelVersion(ConnectItem con) {
            super(1048576L, con);
        }

        @Override
        protected Node actNode() {
            return Node.of(node);
        }

        @Override
        protected long logId() {
            return node;
        }

        @Override
        protected int logEvent() {
            return 309;
        }

        @Override
        protected String logInfo() {
            return item(12, version, cell(con), Node.of(node).path(con));
        }

        @Override
        protected boolean run() {
            return con.inode().delVersion(FileNode.this);
        }
    }
    /**
     * Acts on the given file name rather than on this slot; the info index is 13 when the flag is
     * set and 14 when it is cleared.
     */
    public class SetExportFlag extends LogEvent.ActNode {
        private final String file;
        private final boolean flag;

        public SetExportFlag(ConnectItem con, String file, boolean flag) {
            super(1048576L, con);
            this.file = file;
            this.flag = flag;
        }

        @Override
        protected Node actNode() {
            return Node.of(node);
        }

        @Override
        protected long logId() {
            return node;
        }

        @Override
        protected int logEvent() {
            return 309;
        }

        @Override
        protected String logInfo() {
            return item(flag ? 13 : 14, cell(con), Node.of(node).path(con));
        }

        @Override
        protected boolean run() {
            return con.inode().setExportFileFlag(file, flag);
        }
    }
    /**
     * Like SetExportFlag, keyed by the given file name; the info index is 15 when the flag is set
     * and 16 when it is cleared.
     */
    public class SetFreeAccess extends LogEvent.ActNode {
        private final String file;
        private final boolean flag;

        public SetFreeAccess(ConnectItem con, String file, boolean flag) {
            super(1048576L, con);
            this.file = file;
            this.flag = flag;
        }

        @Override
        protected Node actNode() {
            return Node.of(node);
        }

        @Override
        protected long logId() {
            return node;
        }

        @Override
        protected int logEvent() {
            return 309;
        }

        @Override
        protected String logInfo() {
            return item(flag ? 15 : 16, cell(con), Node.of(node).path(con));
        }

        @Override
        protected boolean run() {
            return con.inode().setFreeFileAccess(file, flag);
        }
    }
}
