/*
 * Gives every file operation of a connection one access point, with a local directory store or a
 * Hadoop store behind the abstract primitives. Each public method first runs check against the
 * node cell, consuming a one-time token or testing the user's rights. It then builds the storage
 * name with dbFile or initDbFile, calls a primitive, and records the result in the node database
 * through con.inode(). Version methods keep a copy of the actual version under the unversioned
 * name, and signature methods keep all signatures of a file in one sidecar file. Content
 * extraction for extra attributes and indexing goes through Apache Tika.
 */
package datamaster.db.files;

import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.Type;
import datamaster.db.dataobjects.User;
import datamaster.db.script.ScriptRun;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.ContentHandler;

public abstract class Storage {

    /**
     * Connection of the current user; it supplies rights, the node database, configuration and the
     * login recorded in versions and attributes.
     */
    protected final ConnectItem con;
    /**
     * Storage locations configured for the connection, read once at construction for the
     * subclasses.
     */
    protected final List<String> storages;

    /**
     * A file source of 0 selects the directory store; any other value selects the Hadoop store.
     */
    public static Storage of(ConnectItem con) {
        return con.fileSource() == 0 ? new StorageDir(con) : new StorageHadoop(con);
    }

    protected Storage(ConnectItem con) {
        this.con = con;
        this.storages = con.fileStorage();
    }

    /**
     * The abstract primitives work on raw storage names and do no rights checks; the public
     * wrappers below check access before they call them.
     */
    abstract byte[] fileData(String fileName);

    abstract FilePartial filePartial(String fileName, String range);

    abstract long fileSize(String fileName);

    abstract String putFile(byte[] data, String fileName, Function<Long, String> onSaved);

    abstract String copyFile(String src, boolean fullPath, String dest, Function<Long, String> onCopied);

    abstract String[] fileInfo(String fileName, String logData, boolean isMeta);

    abstract String info();

    abstract void index();

    abstract void clean(Set<String> files);

    abstract boolean file(String fileName, String logData, File target);

    abstract String filePath(String fileName);

    abstract String copyFile(String src, String dest);

    abstract void delFile(String fileName);

    protected static final Set<String> FILE_EXTS = Set.of("txt", "doc", "docx", "pdf",
            "xls", "xlsx", "rtf", "tiff", "jpg", "jpeg", "png", "bmp", "html", "xml", "ini");

    /**
     * Reads as 'must stop': a true result makes every caller return early.
     */
    private boolean check(FileNode fp, int right) {
        return check(fp, right, false);
    }

    /**
     * Проверка прав на операцию чтения/записи над файлом, в случае необходимости
     * установка признака Логирования
     */
    private boolean check(FileNode fp, int right, boolean noCheckToken) {
        // A null cell is treated as refused, so callers return their empty result.
        if (fp == null) return true;
        if (!noCheckToken && fp.hasToken()) { // используем token
            // A token present but unknown or already used refuses access. A known token is deleted
            // by checkFileToken, so it opens exactly one operation.
            if (!checkFileToken(fp.token))
                return true;
        } else {
            // Without a token, or when the caller asks to ignore it, the user's right for the cell
            // decides (0 is read, 1 is edit as used here).
            if (fp.notCheckedRight(con, right))
                return true; // no access to read/edit
        }
        // After access passes, the outcome of setting the view log with code 0 decides, so a true
        // result from it also stops the caller.
        return fp.setLogView(con, 0); // log/blocks View
    }

    /**
     * Проверка на наличие в БД token с удалением из таблицы
     */
    private boolean checkFileToken(String token) {
        // Single use: a found token is removed at once, and a second request with it fails.
        boolean res = con.inode().hasFileToken(token);
        if (res) con.inode().delFileToken(token);
        return res;
    }

    private boolean checkSearch() {
        // Search requires right 16 of the current user; without it, search returns null.
        return !User.current(con).hasRight(16L, con);
    }


// ------------------------- Работа с файлами и хранилищем документов ----------------------------------

    /**
     * получить в байтах файл из хранилища
     */
    public byte[] fileBytes(FileNode fp) {
        // The storage name comes from the cell through fp.fileName; null means refused.
        if (check(fp, 0)) return null;
        return fileData(fp.fileName(con));
    }

    /**
     * получить размер файла в байтах
     */
    public long fileSize(FileNode fp) {
        // A refused request reads as size 0, the same as an empty file.
        if (check(fp, 0)) return 0;
        return fileSize(fp.fileName(con));
    }

    /**
     * Сохранить файл в файловом хранилище
     */
    public void setFileBytes(FileNode fp, byte[] data) {
        // With an empty origin the token is ignored and only edit rights count.
        if (check(fp, 1, DMUtils.isEmpty(fp.origin))) return;
        String dFile = dbFile(fp);
        // The callback runs once the bytes are stored. It attaches the file to the cell, or
        // records it as a version, with its stored length.
        String res = putFile(data, dFile, (lng) -> {
            connectFile(fp, null, lng.intValue(), dFile);
            return "OK";
        });
        // Script mode 13 of the node's type runs only after a successful save.
        if ("OK".equals(res))
            ScriptRun.ofMode(fp.node, con.inode().type(fp.node), 13).asCopy(con, null).execute();
    }

    /**
     * Сохранить файл штампа + qrstamp которые пришли в виде байтов
     * Сохранить в таблицу версий и сделать actual  version
     */
    public void setFileStamp(String token, byte[] data, boolean isQR) {
        // The token's path stays registered here (false), so the token is not consumed.
        String path = con.inode().pathFileToken(token, false);
        if (DMUtils.isEmpty(path))
            return;
        // The base name encodes the cell, for example 125_doc3 gives node 125 and pos 2. The three
        // letters after the underscore are skipped and the number is made zero-based; with no
        // underscore, pos is -1.
        String baseName = FileNode.baseName(path);
        // узел для которого добавили штамп
        String[] ssplit = baseName.split("_");
        long node = DMUtils.parseLong(ssplit[0]);
        int pos = ssplit.length > 1 ? DMUtils.parseInt(ssplit[1].substring(3)) - 1 : -1;
        FileNode fn = FileNode.of(node, pos);
        // The stamp PDF is named after the original name of the cell's current file, for example
        // report.docx becomes report_stamp.pdf, or report_QR.pdf for a QR stamp.
        String originFile = con.inode().file(fn);
        Map<Integer, String> extraOrigin = con.inode().fileExtraAttrs(originFile);
        String origin = extraOrigin.get(1);
        String newOrigin = FileNode.baseName(origin) + (isQR ? "_QR.pdf" : "_stamp.pdf");
        // заначала проверяем есть ли версии: если их нет - генерируем первую версию по сохраняемому
        FileNode versionFn = FileNode.ofVersion(fn, newOrigin, "", true);
        // This must come before addNextVersion so the current file becomes the first version and
        // is not lost.
        initVersions(versionFn); // если нет версий - генерируем по сохраняемому файлу
        String version = con.inode().addNextVersion(fn, "");
        if (DMUtils.isEmpty(version))
            return;
        // сохраняем файл по новой версии
        FileNode fp = FileNode.of(versionFn.node, versionFn.pos, version, versionFn.origin);
        String dFile = dbFile(fp);
        // The callback does nothing beyond acknowledging, because the version row is written
        // explicitly on the next step.
        putFile(data, dFile, (lng) -> "OK");
        // добавляем версию
        boolean res2 = con.inode().setVersionFile(fp, dFile, con.login(), "", true, false);
        if (res2) {
            // если удалось добавить версию - modified oldOrigin, нужно присвоить origin = pdffile
            updateActualVersion(fp, "", newOrigin);
        }

        // The node script runs even when registering the version failed.
        ScriptRun.ofMode(node, con.inode().type(node), 13).asCopy(con, null).execute();
    }

    private void connectFile(FileNode fn, File file, int lng, String dFile) {
        // An empty version means the bytes belong to the cell itself, so the cell link and extra
        // attributes are updated. Otherwise only a version row is written, with the cell's comment
        // and actual flag.
        if (fn.version.isEmpty()) { // no versions - dbconnect
            fn.setFile(dFile, lng, con);
            updateFileExtra(file, fn, dFile);
        } else
            // просто запоминаем версию
            con.inode().setVersionFile(fn, dFile, con.login(), fn.comment, fn.actual, true);
    }

    private void updateFileExtra(File file, FileNode fp, String dFile) {
        // The supplier defers reading stored bytes: they are fetched only when no local File is
        // given and the configuration asks for attributes.
        Map<Integer, String> dctVals = fileExtraAttrs(file, fp.origin, () -> fileData(dFile));
        fp.setAttrs(dFile, dctVals, con);
    }

    public void copyPathFile(FileNode fp, String path) {
        // The path is a token when it names a full path from a form; then no rights are checked on
        // the source and the copy uses the full path as is.
        FileNode source = FileNode.ofToken(path);
        boolean isFullPath = source.hasToken();
        String srcDBFile;
        if (source.hasToken())
            srcDBFile = source.token;
        else {
            if (check(source, 0)) return;
            srcDBFile = source.fileName(con);
        }
        if (check(fp, 1)) return;

        String ext = FileNode.ext(srcDBFile);
        // The copy keeps the source file's extension, appended after the name built for the target
        // cell.
        String ndbFile = dbFile(fp) + "." + ext;
        String res = copyFile(srcDBFile, isFullPath, ndbFile, (lng) -> {
            fp.setFile(ndbFile, lng, con);
            // Extra attributes are copied from the source's stored attributes, not extracted
            // again.
            setFileExtraAttrs(ndbFile, fp, srcDBFile);
            return "OK";
        });
        // After a successful copy connectFile runs with the stored size, so the cell link is
        // written again after the callback has written it.
        if ("OK".equals(res)) connectFile(fp, null, (int) fileSize(ndbFile), ndbFile);
    }

    private void setFileExtraAttrs(String file, FileNode fn, String oldFile) {
        fn.setAttrs(file, con.inode().fileExtraAttrs(oldFile), con);
    }

    /**
     * получить имя файла в хранилище по node, pos, version, origin
     */
    private String dbFile(FileNode fp) {
        if (fp == null) return "";
        // A null cell yields an empty name.
        return initDbFile(fp.node, fp.pos, fp.version, fp.origin);
    }

    private String initDbFile(long node, int pos, String version, String original) {
        // The order part is built from pos + 1, so cell positions appear one-based in storage
        // names.
        String sOrder = DMUtils.assertNull(pos + 1);
        // Dots in the version become underscores. For node 125, version 0.1.0 and original a.pdf
        // the name is 125_doc, the order part, then v0_1_0.pdf; without a version the v part is
        // left out.
        String sMain = version == null || version.isEmpty() ? node + "_doc" + sOrder :
                node + "_doc" + sOrder + "v" + version.replace('.', '_');
        // Only the extension of the given name is used; a name without one gives a name with no
        // extension.
        String ext = FileNode.ext(original);
        return sMain + (ext.isEmpty() ? "" : "." + ext);
    }

    public List<String> fileInfo(FileNode fp) {
        // the token "meta" (fileMeta) asks for the metadata, it is no file token
        if (check(fp, 0, "meta".equalsIgnoreCase(fp.token)))
            return null;
        // Here the "meta" token turns the request into a metadata request; the result is a list of
        // encoded entries, decoded by fileMeta.
        String[] res = fileInfo(fp.fileName(con), fp.logData(), "meta".equalsIgnoreCase(fp.token));
        return StreamDM.streamDM(res).toList();
    }

    public String storageInfo() {
        // Only administrators see storage details; others get an empty string.
        return con.isAdmin() ? info() : "";
    }

    public void indexStorage() {
        if (con.isAdmin()) index();
    }

    public void clean() {
        if (con.isAdmin())
            clean(new HashSet<>(con.iadmin().storageFiles()));
    }

    public List<String[]> search(String term) {
        if (checkSearch()) return null;
        return find(term);
    }

    // ------------------------------------------
    // файлы в разных объектах


    /**
     * Заливаем в хранилище файл, заданный File
     */
    public String setFile(FileNode fp, File file) {
        return setFile(fp, file, false);
    }

    /**
     * noConnect is true for version uploads. The token check is then skipped, and the cell link is
     * not written because the caller registers the version itself.
     */
    private String setFile(FileNode fp, File file, boolean noConnect) {
        if (check(fp, 1, noConnect))
            return "";
        String src = file.toPath().toString(); // адрес файла на временном диске
        String ndb = dbFile(fp); // файл в БД
        String ext;
        // The extension comes from the temporary file's path when it has a dot, otherwise from the
        // cell's origin name.
        if (src.contains("."))
            ext = "." + FileNode.ext(src);
        else ext = FileNode.ext(fp.origin);
        // Skips appending when the built name already ends with the extension, so it is never
        // doubled.
        String ndbFile = ndb.endsWith(ext) ? ndb : ndb + ext;
        String res = copyFile(src, true, ndbFile, (lng) -> {
            if (!noConnect) connectFile(fp, file, lng.intValue(), ndbFile);
            return "OK";
        });
        if ("OK".equals(res))
            ScriptRun.ofMode(fp.node, con.inode().type(fp.node), 13).asCopy(con, null).execute();
        return res;
    }

    /**
     * записать файл из хранилища в заданный File
     */
    public boolean file(FileNode fp, File file) {
        if (check(fp, 0)) return false;
        return file(fp.fileName(con), fp.logData(), file);
    }

    /**
     * Проверка доступности файла и определение его вида
     */
    public FileCheck checkFile(FileNode fp) {
        // Result codes: 1 no cell or file name, 2 no read right, 4 the file is a URL, 3 not found
        // in storage, 5 mp4 video, 6 mp3 audio, 0 any other file.
        if (fp == null)
            return FileCheck.of(1);
        String fn = fp.fileName(con);
        if (DMUtils.isEmpty(fn))
            return FileCheck.of(1);
        if (fp.notCheckedRight(con, 0))
            return FileCheck.of(2);
        // The URL test comes before the storage lookup because a URL has no storage path.
        if (fp.checkURL(con))
            return FileCheck.of(4, fn);
        if (filePath(fn).isEmpty())
            return FileCheck.of(3);
        if (DMUtils.lower(fn).endsWith(".mp4"))
            return FileCheck.of(5, fp.codeName(fn));
        if (DMUtils.lower(fn).endsWith(".mp3"))
            return FileCheck.of(6, fp.codeName(fn));
        return FileCheck.of(0, fp.codeName(fn));
    }

// -------------------------------------- FILE VERSIONS --------------------------------

    public void initVersions(FileNode fn) {
        // Creates a first version from the current file only when the cell has no versions yet,
        // and leaves existing versions alone.
        if (check(fn, 1, DMUtils.isEmpty(fn.origin))) return;
        if (!con.inode().hasVersions(fn)) { // в базе нет версий
            String dbFileName = con.inode().file(fn); // получили файл нулевой версии
            if (DMUtils.isEmpty(dbFileName)) return;

            // The database chooses the new version number, starting from 0.1.0; an empty answer
            // stops without copying.
            String newversion = con.inode().addNextVersion(FileNode.of(fn.node, fn.pos, "0.1.0"), "");
            if (newversion.isEmpty()) return;
            String newFile = initDbFile(fn.node, fn.pos, newversion, dbFileName);
            // A failed copy stops before the version row is written, so the database never points
            // to a missing file.
            if (!"OK".equals(copyFile(dbFileName, newFile)))
                return;

            // храним имя файла и флаг актуальности
            con.inode().setVersionFile(FileNode.of(fn.node, fn.pos, newversion), newFile,
                    con.login(), "", true, false);
        }
    }

    public boolean addVersion(FileNode fn, File file) {
        if (check(fn, 1, DMUtils.isEmpty(fn.origin))) return false;

        // заначала проверяем есть ли версии: если их нет - генерируем первую версию по сохраняемому
        initVersions(fn);
        // Must follow initVersions, so that with no history the old file is kept as the first
        // version before this new one.
        String version = con.inode().addNextVersion(fn, "");
        if (DMUtils.isEmpty(version))
            return false;
        // file содержит путь к файлу
        if (!"OK".equals(setFile(FileNode.of(fn.node, fn.pos, version, fn.origin), file, true)))
            return false;
        // The version row gets the caller's origin, comment and actual flag; only an actual
        // version is copied over the cell's main file.
        FileNode fnCall = FileNode.ofVersion(FileNode.of(fn.node, fn.pos, version), fn.origin, fn.comment, fn.actual);
        boolean res = con.inode().setVersionFile(fnCall, dbFile(fnCall), con.login(), fnCall.comment, fnCall.actual, false);
        if (res && fnCall.actual) // версия обновлена, и флаг актуальности true
            updateActualVersion(fnCall, "", "");
        return res;
    }

    private void updateActualVersion(FileNode fn, String fdb, String origin) {
        // Without a given name, the version's storage name is built from the cell.
        fdb = fdb.isEmpty() ? dbFile(fn) : fdb;
        // The unversioned name for the cell keeps the version file's extension, because only the
        // extension of fdb is used.
        String nameActual = initDbFile(fn.node, fn.pos, "", fdb);
        copyFile(fdb, nameActual);
        fn.setFile(nameActual, fileSize(nameActual), con);
        // Attributes are extracted from the stored copy with the given origin, or with the
        // version's storage name when no origin is given.
        Map<Integer, String> dctVals = fileExtraAttrs(null, DMUtils.isEmpty(origin) ? fdb : origin,
                () -> fileData(nameActual));
        fn.setAttrs(nameActual, dctVals, con);
    }

    /**
     * конец редактирования файла версии - нужно вернуть файл назад
     */
    public boolean endWorkVersion(FileNode fp, File file) {
        if (check(fp, 1, DMUtils.isEmpty(fp.origin))) return false;

        // узел которому принадлежит версия
        if (file != null && !"OK".equals(setFile(fp, file, true)))
            return false;

        String origin = fp.origin;
        // With an empty origin the stored version file name is read from the database; otherwise
        // the name is built from node, pos, version and the origin's extension.
        if (origin.isEmpty()) origin = con.inode().fileVersion(fp);
        else origin = initDbFile(fp.node, fp.pos, fp.version, origin);

        boolean res = con.inode().setVersionFile(fp, origin, con.login(), fp.comment, fp.actual, false);
        if (res && fp.actual) // версия изменилась, и флаг актуальности true
            updateActualVersion(fp, origin, "");
        return res;
    }

    /**
     * начало редактирования версии - файл сохраняем под именем актульной версии
     */
    public boolean startWorkVersion(FileNode fp) {
        // The token is ignored when origin is empty, so edit rights decide.
        if (check(fp, 1, DMUtils.isEmpty(fp.origin))) return false;

        String fname;
        // The source is the cell's current file when origin is empty, otherwise the version named
        // by origin.
        if (fp.origin.isEmpty()) fname = con.inode().file(fp);
        else fname = con.inode().fileVersion(FileNode.of(fp.node, fp.pos, fp.origin));

        if (fname.isEmpty()) return false;

        // The working copy is saved under the name of fp.version and registered as not actual, so
        // the cell's main file is unchanged until endWorkVersion.
        String newname = initDbFile(fp.node, fp.pos, fp.version, fname);
        copyFile(fname, newname);
        con.inode().setVersionFile(fp, newname, con.login(), "", false, true);
        return true;
    }

    public void processFilesAfterCopy(long node) {
        List<FileNode[]> resfiles = con.inode().childFiles(node);
        // Each pair maps a source cell, fp[0], to its copy, fp[1]. The source's node, pos and
        // version string go to copyFileCells, which uses that string as the storage name to copy.
        if (!DMUtils.isEmpty(resfiles))
            resfiles.forEach(fp -> copyFileCells(fp[0].pos, fp[1].node, fp[0].version, fp[0].node));
    }

    /**
     * Копирование файла узла node в ячейку pos дочернего узла childNode
     */
    private void copyFileCells(int pos, long childNode, String file, long node) {
        // Nothing to copy for an empty name.
        if (file.isEmpty()) return;
        // скопировали файл в хранилище
        String file1 = initDbFile(childNode, pos, "", file);
        // The size is taken from the source node's cell record, not measured after the copy.
        long fsl = con.inode().fileSize(FileNode.of(node, pos));
        copyFile(file, file1);
        FileNode.of(childNode, pos).setFile(file1, fsl, con);
        setFileExtraAttrs(file1, FileNode.of(childNode, pos), file);
    }

    /**
     * изменение позиции поля в таблице
     */
    public void moveFileCells(long node, int sourcePos, int destPos) {
        // получим все версии и актуальную версию
        FileNode fn = FileNode.of(node, sourcePos);
        FileNode fnDest = FileNode.of(node, destPos);
        // The type of the destination cell decides the move; with no destination cell nothing
        // happens, not even clearing the source.
        Type tiSource = con.inode().fileCell(fnDest);
        if (tiSource == null) return;
        String oldName = con.inode().file(fn); // какой файл был
        if (DMUtils.isNotEmpty(oldName)) { // если там что-то было
            // For type id 1 the destination only refers to the same stored name, with size 0, and
            // no file is copied or deleted.
            if (tiSource.id == 1) {
                // перебросили атрибут - не надо его переносить
                fnDest.setFile(oldName, 0, con);
            }
            else {
                long fs = con.inode().fileSize(fn);
                // получаем путь в хранилище для актуальной версии
                String newName = initDbFile(fn.node, destPos, "", oldName);
                // Copy before delete, so a failure leaves the old file in place; the new name uses
                // destPos with the old extension.
                copyFile(oldName, newName);
                delFile(oldName);
                fnDest.setFile(newName, fs, con);
                setFileExtraAttrs(newName, fnDest, oldName);
                // The database moves the version rows and returns pairs of old and new storage
                // names, each moved the same way.
                List<List<String>> files = con.inode().moveVersions(fn);
                if (files != null)
                    files.forEach(file -> {
                        copyFile(file.get(0), file.get(1));
                        delFile(file.get(0));
                    });
                String oldSig = fn.fileSigName(oldName);
                // The signature sidecar is moved only when it exists in storage.
                if (DMUtils.isNotEmpty(filePath(oldSig))) {
                    String newSig = fn.fileSigName(newName);
                    copyFile(oldSig, newSig);
                    delFile(oldSig);
                }
            }
        }
        // The source cell is cleared in every case that reaches here, with size -1.
        fn.setFile("", -1, con);
    }

    /**
     * Copy file (fnSource =src_node, pos, version), fnDest=dest_node, pos
     * Result = new file connected to dest_node, pos
     */
    public void copyFile(FileNode src, FileNode dest) {
        boolean isFullPath = src.hasToken();
        String srcDBFile;
        if (src.hasToken())
            srcDBFile = src.token; // полный путь файла из формы
        else {
            if (check(src, 0)) return;
            srcDBFile = src.fileName(con);
        }
        if (check(dest, 1, DMUtils.isEmpty(dest.origin))) return;

        // The source name becomes the destination's origin, so dbFile takes its extension.
        dest.origin = srcDBFile;
        String ndbFile = dbFile(dest);
        copyFile(srcDBFile, isFullPath, dbFile(dest),
                lng -> {
                    connectFile(dest, null, lng.intValue(), ndbFile);
                    return "OK";
                });
    }

    /**
     * Делаем токен для открытия файла для обxода аутентификации
     */
    public boolean viewerPrepareFile(FileNode fp) {
        // The token is saved and cleared first so that check tests the user's rights, not the
        // token; the saved value then becomes a new file token.
        String token = fp.token;
        fp.token = "";
        if (check(fp, 0)) return false;
        String fullPath = filePath(fp.fileName(con));
        if (DMUtils.isNotEmpty(token) && DMUtils.isNotEmpty(fullPath)) {
            // The token is registered only for a file that exists in storage, and it later opens
            // that file once.
            con.inode().addFileToken(token, fp.fileName(con));
            return true;
        } else return false;
    }

    /**
     * Возвращает Map с информацией о файле в БД или null в случае ошибки доступа
     */
    public Map<String, String> fileMeta(FileNode fp) {
        // Marks the request as a metadata request for fileInfo; the cell object keeps this token
        // after the call.
        fp.token = "meta";
        try {
            List<String> metas = fileInfo(fp);
            if (!DMUtils.isNotEmpty(metas))
                return null;

            // Each entry is Base64 of key==value. Keys are lower-cased and entries that do not
            // split into exactly two parts are dropped; for example Pages==3 gives the pair pages
            // and 3.
            return StreamDM.streamDM(metas)
                    .map(meta -> DMUtils.toStr(DMUtils.fromBase64(meta)).split("=="))
                    .filter(ssplit -> ssplit.length == 2)
                    .toMap(ssplit -> DMUtils.lower(ssplit[0]), ssplit -> ssplit[1]);
        } catch (Exception ex) {
            DMUtils.toLog("Storage.fileMeta", ex, new Object[]{fp.logData()});
            return null;
        }
    }

// ------------------------------------ ЭЦП -----------------------------------------------
    public List<List<byte[]>> checkSign(FileNode fp) {
        if (check(fp, 0)) return null;
        try {
            String fn1 = fp.fileName(con); // file_baseName.ext
            // The signature sidecar name is derived from the data file name, and both files go to
            // SignVerifier together.
            String sn = fp.fileSigName(fn1);
            return SignVerifier.check(fileData(fn1), fileData(sn));
        } catch (Exception ex) {
            DMUtils.toLog("Storage.checkSign", ex, new Object[]{fp.logData()});
            return null;
        }
    }

    public List<String> signCertInfo(FileNode fp, int idx) {
        if (check(fp, 0)) return null;
        try {
            String fn1 = fp.fileName(con);
            String sn = fp.fileSigName(fn1);
            return SignVerifier.certInfo(fileData(sn), idx);
        } catch (Exception ex) {
            DMUtils.toLog("Storage.signCertInfo", ex, new Object[]{fp.logData()});
            return null;
        }
    }

    public boolean removeSign(FileNode fp) {
        if (check(fp, 1)) return false;
        try {
            String fn1 = fp.fileName(con);
            // Deletes the whole sidecar, so all signatures go at once; log code 3 records it.
            delFile(fp.fileSigName(fn1));
            fp.setLogView(con, 3);
            return true;
        } catch (Exception ex) {
            DMUtils.toLog("Storage.removeSign", ex, new Object[]{fp.logData()});
            return false;
        }
    }

    public boolean prepareViewerFile(String token, String codePath, boolean del) {
        // del decides whether reading the path also consumes the token.
        String path = con.inode().pathFileToken(token, del);
        if (DMUtils.isEmpty(path)) return false;
        // Copies the stored file to codePath, with a fixed label as log data.
        return file(path, "Storage.prepareViewerFile", new File(codePath));
    }

    public String mediaViewerPath(String token) {
        // Consumes the token and returns the full storage path for a media player.
        String dbName = con.inode().pathFileToken(token, true);
        return filePath(dbName);
    }

    public String calcHashes(String algo, List<String> tokens) {
        List<String> hashes = new ArrayList<>();
        tokens.forEach(tkn -> {
            String fn = con.inode().pathFileToken(tkn, false);
            // Hashes keep the order of the tokens, joined by %%, for example two tokens give
            // h1%%h2; tokens are not consumed.
            hashes.add(HashWorker.calc(algo, fileData(fn)));
        });
        return StreamDM.streamDM(hashes).join("%%");
    }

    /**
     * The signature is added to the sidecar of the cell's current file; no rights check is made
     * here.
     */
    public int addSign(FileNode fn, byte[] data) {
        // файл
        String fn1 = fn.fileName(con);
        String sn = fn.fileSigName(fn1);

        return addSign(sn, data, fn);
    }

    public void removeSign(FileNode fn, int idx) {
        if (check(fn, 1)) return;

        // A negative index or a cell that is not real leaves signatures unchanged.
        if (idx < 0 || fn.node < 0 || fn.pos < 0)
            return;

        // файл
        String fn1 = fn.fileName(con);
        String sn = fn.fileSigName(fn1);
        byte[] sdata = fileData(sn);
        List<byte[]> sigList = signs(sdata, sn);
        // An index past the end leaves the list unchanged, although signs has already deleted the
        // sidecar.
        if (sigList.size() <= idx) return;
        sigList.remove(idx);

        // the last one removed: signs() has already deleted the file, nothing is written back
        if (!sigList.isEmpty() && DMUtils.isEmpty(putFile(DMUtils.toBytes(sigList), sn, null)))
            return;
        fn.setLogView(con, 2);
    }

    /**
     * Reads all signatures and deletes the sidecar as a side effect, so every caller must write
     * the list back. A missing or empty sidecar gives an empty list that can be changed.
     */
    private List<byte[]> signs(byte[] sdata, String sn) {
        List<byte[]> sigList = null;
        if (!DMUtils.isEmpty(sdata)) {
            sigList = DMUtils.toList(byte[].class, sdata);
            delFile(sn);
        }
        if (sigList == null)
            sigList = new ArrayList<>();
        return sigList;
    }

    private int addSign(String sn, byte[] bsign, FileNode fp) {
        byte[] sdata = fileData(sn);
        List<byte[]> sigList = signs(sdata, sn);
        sigList.add(bsign);
        // The new signature's index, for example 2 when two signatures exist already.
        int rs = sigList.size() - 1;
        if (sigList.size() > 1)
            // есть старые подписи -- проверить разные они или нет и если нет - удалить
            sigList = SignVerifier.checkDoubles(sigList);
        byte[] data = DMUtils.toBytes(sigList);
        // An empty result from putFile means nothing was stored, and -1 is returned.
        if (DMUtils.isEmpty(putFile(data, sn, null)))
            return -1;
        // Logging with code 2 only for a real cell; putSigns passes pos -1 for a name without an
        // underscore.
        if (fp != null && fp.node != -1 && fp.pos != -1)
            fp.setLogView(con, 2);

        return rs == sigList.size() - 1 ? rs : -1; // no doubles
    }

    /**
     * tokens and signs are matched by index. Each token is consumed, its base name gives node and
     * pos as in setFileStamp, and the sidecar is named s plus the base name plus .sig.
     */
    public String putSigns(List<String> tokens, List<String> signs) {
        int i = 0;
        while (i < tokens.size()) {
            String path = con.inode().pathFileToken(tokens.get(i), true);
            String baseName = FileNode.baseName(path);
            String sn = "s" + baseName + ".sig";
            byte[] bsign = DMUtils.toBytes(signs.get(i));
            String[] ssplit = baseName.split("_");
            long node = DMUtils.parseLong(ssplit[0]);
            int pos = ssplit.length > 1 ? DMUtils.parseInt(ssplit[1].substring(3)) - 1 : -1;

            // Stops at the first failure with "0"; signatures added before it stay stored.
            if (addSign(sn, bsign, FileNode.of(node, pos)) == -1)
                return "0";
            i++;
        }

        return "1";
    }

    /**
     * Получение дополнительных атрибутов из содержимого
     */
    private Map<Integer, String> fileExtraAttrs(File file, String origin, Supplier<byte[]> fileData) {
        try {
            // какие параметры нужно извлекать
            int extraparams = con.iconf().extraFileParam();
            // The configuration gives a bit mask of attributes to extract; zero or less means
            // none, and null is returned.
            if (extraparams <= 0) return null;

            // тут получаем метаданные
            FileExtraParams fep = file != null ? new FileExtraParams(file, extraparams, origin) :
                    new FileExtraParams(fileData, extraparams, origin);
            Map<Integer, Object> dctVals = fep.collect(extraparams);
            if (dctVals == null) dctVals = new HashMap<>();
            // тут добавляем к метаданным другие параметры
            // кто загрузил
            if ((extraparams & 0x20) == 32)
                dctVals.put(32, con.login());
            // кто подписал
            if ((extraparams & 0x40) == 64)
                dctVals.put(64, con.login());
            // где сделан файл
            if ((extraparams & 0x100) == 256)
                dctVals.put(256, file != null ?
                        file.getAbsolutePath() : "");
            // исходное имя файла
            if ((extraparams & 1) == 1)
                dctVals.put(1, origin);

            // запихиваем в map
            return StreamMap.streamMap(dctVals)
                    .toMap(key -> key, DMUtils::strDate);
        } catch (Exception e) {
            // Any failure gives null, so the upload still succeeds without attributes.
            DMUtils.toLog("Storage.fileExtraAttrs", e, new Object[]{origin});
            return null;
        }
    }

    List<String[]> find(String term) {
        // Full-text search goes to the Solr file index of the connection.
        return con.solrFile().find(term);
    }

    protected static String fileContent(String fileName, InputStream stream) {
        try {
            Metadata metadata = new Metadata();
            // The file name helps Tika detect the type when the content alone is not enough.
            metadata.set("resourceName", fileName);
            // Text types get a fixed content type so Tika does not guess; HTML is read as UTF-8.
            if (fileName.endsWith(".html"))
                metadata.set("Content-Type", "text/html; charset=utf-8");
            else if (fileName.endsWith(".txt") || fileName.endsWith(".json") || fileName.endsWith(".xml"))
                metadata.set("Content-Type", "text/plain");
            ContentHandler handler = parseContent(fileName, stream, metadata);
            // A failed parse gives an empty text, never null.
            return handler == null ? "" : handler.toString();
        } catch (Exception ex) {
            DMUtils.toLog("FileSrv.fileContent", ex, new Object[]{fileName});
            return "";
        }
    }

    protected static ContentHandler parseContent(String fileName, InputStream stream, Metadata metadata) {
        // The parser puts itself into the context so embedded documents are parsed too.
        Parser parser = new AutoDetectParser(new DefaultDetector());
        ParseContext context = new ParseContext();
        context.set(Parser.class, parser);
        // A Russian locale is used for locale-dependent parsing.
        context.set(Locale.class, new Locale("ru", "RU"));
        // A write limit of -1 removes Tika's limit on extracted text, so large documents are
        // indexed whole.
        ContentHandler handler = new BodyContentHandler(-1);
        try {
            parser.parse(stream, handler, metadata, context);
            return handler;
        } catch (Exception ex) {
            // Failures are logged with the file name, and null is returned.
            DMUtils.toLog("FileSrv.parseContent", ex, new Object[]{fileName});
            return null;
        }
    }


}
