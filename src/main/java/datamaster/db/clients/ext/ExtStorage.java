/*
 * Exposes file storage operations (reading and writing file bytes, versions, signatures, viewer
 * preparation, search, indexing, hashing) as single calls through the shared Client.
 * Value-returning work goes through storageF and void work through storageC; both hand the lambda
 * the Storage object. Files are addressed by FileNode values or by tokens, and all work is
 * delegated to Storage without extra logic, except that fileSigns builds the signature file
 * address itself.
 */
package datamaster.db.clients.ext;

import datamaster.db.clients.Client;
import datamaster.db.files.FileCheck;
import datamaster.db.files.FileNode;
import datamaster.db.files.Storage;

import java.io.File;
import java.util.List;
import java.util.Map;

/** внешние транзакции секции {@link Storage}
 * все транзакции, которые взаимодействуют с файлами хранилища */
public class ExtStorage {
    /**
     * The only state; every method reaches storage through this client.
     */
    private final Client client;
    /** коннект к файловой системе хранилища
     * @param client Клиент базы данных */
    public ExtStorage(Client client) {
        this.client = client;
    }
    /** {@link Storage#fileBytes} */
    public byte[] fileBytes(FileNode path) {
        // storageF passes the Storage object to the lambda and returns what it produces.
        return client.storageF(st -> st.fileBytes(path));
    }
    /** {@link Storage#fileBytes} для файла подписей */
    public byte[] fileSigns(long node, int pos) {
        // Builds the address of the signature file for the node and position, with file type SIG,
        // and reuses fileBytes, so it takes the same storageF path.
        return fileBytes(FileNode.of(node, pos, "", "SIG"));
    }
    /** {@link Storage#fileSize} */
    public long fileSize(FileNode file) {
        return (long) client.storageF(st -> st.fileSize(file));
    }
    /** {@link Storage#setFileBytes} */
    public void setFileBytes(FileNode file, byte[] val) {
        // storageC is used for storage work that returns nothing.
        client.storageC(st -> st.setFileBytes(file, val));
    }
    /** {@link Storage#setFileStamp} */
    public void setFileStamp(String token, byte[] b, boolean isQR) {
        client.storageC(st -> st.setFileStamp(token, b, isQR));
    }
    /** {@link Storage#fileInfo} */
    public List<String> fileInfo(FileNode file) {
        return client.storageF(st -> st.fileInfo(file));
    }
    /** {@link Storage#storageInfo} */
    public String storageInfo() {
        // The method reference runs storageInfo on the Storage object supplied by the client;
        // indexStorage and cleanStorage use the same form with storageC.
        return client.storageF(Storage::storageInfo);
    }
    /** {@link Storage#indexStorage} */
    public void indexStorage() {
        client.storageC(Storage::indexStorage);
    }
    /** {@link Storage#clean} */
    public void cleanStorage() {
        client.storageC(Storage::clean);
    }
    /** {@link Storage#search} */
    public List<String[]> search(String text) {
        return client.storageF(st -> st.search(text));
    }
    /** {@link Storage#setFile} */
    public String setFile(FileNode file, File load) {
        // The file is loaded from the given local file and the string returned by setFile is
        // passed back.
        return client.storageF(st -> st.setFile(file, load));
    }
    /** {@link Storage#file} данные файла для сохранения на диске */
    public boolean file(FileNode file, File rez) {
        // Writes the stored file into the local file rez and returns the success flag.
        return (boolean) client.storageF(st -> st.file(file, rez));
    }
    /** {@link Storage#checkFile} данные файла из хранилища для проверки */
    public FileCheck checkFile(FileNode file) {
        return client.storageF(st -> st.checkFile(file));
    }
    /** {@link Storage#initVersions} */
    public void initVersions(FileNode file) {
        client.storageC(st -> st.initVersions(file));
    }
    /** {@link Storage#addVersion} */
    public boolean addVersion(FileNode file, File pureFile) {
        // The boolean flags from the version calls are cast to primitives; addVersion and
        // endWorkVersion take a local file, while startWorkVersion needs only the file address.
        return (boolean) client.storageF(st -> st.addVersion(file, pureFile));
    }
    /** {@link Storage#endWorkVersion} */
    public boolean endWorkVersion(FileNode file, File pureFile) {
        return (boolean) client.storageF(st -> st.endWorkVersion(file, pureFile));
    }
    /** {@link Storage#startWorkVersion} */
    public boolean startWorkVersion(FileNode file) {
        return (boolean) client.storageF(st -> st.startWorkVersion(file));
    }
    /** {@link Storage#processFilesAfterCopy}
     * @param node скопированный узел */
    public void processFilesAfterCopy(long node) {
        // Called with the id of a copied node so its files can be processed after the copy.
        client.storageC(st -> st.processFilesAfterCopy(node));
    }
    /** {@link Storage#moveFileCells} переносит все файлы из source в dest
     * @param node узел, в котором лежат
     * @param src источник - номер ячейки
     * @param dest приемник - номер ячейки */
    public void moveFileCells(long node, int src, int dest) {
        // Cells are given by number, so all files of cell src within the node go to cell dest.
        client.storageC(st -> st.moveFileCells(node, src, dest));
    }
    /** {@link Storage#copyFile} */
    public void copyFile(FileNode src, FileNode dest) {
        client.storageC(st -> st.copyFile(src, dest));
    }
    /** {@link Storage#viewerPrepareFile} */
    public boolean viewerPrepareFile(FileNode file) {
        return (boolean) client.storageF(st -> st.viewerPrepareFile(file));
    }
    /** {@link Storage#fileMeta} */
    public Map<String, String> fileMeta(FileNode file) {
        return client.storageF(st -> st.fileMeta(file));
    }
    /** {@link Storage#checkSign} */
    public List<List<byte[]>> checkSign(FileNode file) {
        // The signature check returns nested lists of raw bytes, passed through unchanged.
        return client.storageF(st -> st.checkSign(file));
    }
    /** {@link Storage#removeSign} */
    public boolean removeSign(FileNode file) {
        return (boolean) client.storageF(st -> st.removeSign(file));
    }
    /** {@link Storage#removeSign} по подписи из списка
     * @param idx индекс подписи */
    public void removeSign(FileNode file, int idx) {
        // This overload targets one signature by index and returns nothing, while the other
        // returns a success flag.
        client.storageC(st -> st.removeSign(file, idx));
    }
    /** {@link Storage#prepareViewerFile} */
    public boolean prepareViewerFile(String token, String codePath, boolean del) {
        // The file is addressed by token and codePath, with the del flag passed through.
        return (boolean) client.storageF(st -> st.prepareViewerFile(token, codePath, del));
    }
    /** {@link Storage#mediaViewerPath} */
    public String mediaViewerPath(String token) {
        return client.storageF(st -> st.mediaViewerPath(token));
    }
    /** {@link Storage#calcHashes} */
    public String calcHashes(String mode, List<String> storagePaths) {
        // mode and the storage paths are passed as given, and the hash result comes back as one
        // string.
        return client.storageF(st -> st.calcHashes(mode, storagePaths));
    }
    /** {@link Storage#putSigns} */
    public String putSigns(List<String> storagePaths, List<String> signs) {
        // The paths and signatures are passed as two separate lists in the order given.
        return client.storageF(st -> st.putSigns(storagePaths, signs));
    }
}
