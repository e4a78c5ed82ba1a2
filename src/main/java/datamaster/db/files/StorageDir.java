/*
 * Stores files as plain files in the folders of the inherited storages list. Each name resolves to
 * the first folder that holds it, and new data goes to the first folder with enough usable space.
 * Reads, copies, size and attribute queries all go through filePath, which returns an empty string
 * when nothing matches, so callers check isEmpty before touching the disk. Writes and copies first
 * remove every existing file of that name, then write and push extracted text to the search index
 * from con.solrFile(). delFile, clean and the background index run keep that index in step with
 * the folders.
 */
package datamaster.db.files;

import datamaster.db.clients.ConnectItem;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

import org.apache.commons.io.FileUtils;
import org.apache.tika.metadata.Metadata;

/**
 * File system storage.
 * <path>/<file-name>
 */
public class StorageDir extends Storage {

    public StorageDir(ConnectItem con) {
        super(con);
    }

    @Override
    byte[] fileData(String name) {
        String filePath = filePath(name);
        // An empty path means no storage folder holds the name, and null is returned rather than
        // an empty array.
        return filePath.isEmpty() ? null : fileDataByPath(filePath);
    }

    @Override
    FilePartial filePartial(String name, String logData) {
        String filePath = filePath(name);
        // FilePartial reads from the resolved path; an unknown name gives null without calling it.
        return filePath.isEmpty() ? null : FilePartial.read(logData, filePath);
    }

    @Override
    long fileSize(String name) {
        String fullFileName = filePath(name);
        // Zero is returned for an unknown name, and File.length also gives zero if the file
        // disappears after the lookup.
        return fullFileName.isEmpty() ? 0L : new File(fullFileName).length();
    }

    @Override
    String putFile(byte[] data, String fileName, Function<Long, String> after) {
        // Empty data writes nothing and reports failure with an empty string, the same result
        // every later failure gives.
        if (DMUtils.isEmpty(data)) return "";
        // selectStorage also deletes every existing copy of fileName before choosing, so filePath
        // cannot keep finding an older copy in an earlier folder.
        String fullPath = selectStorage(data.length, fileName);
        if (fullPath == null) return "";
        String fullFileName = fullPath + File.separator + fileName;
        // The joined name is normalized and must lie strictly below the chosen folder; a name such
        // as ../x resolves outside it and is refused before any write.
        if (!inFolder(fullPath, fullFileName)) {
            DMUtils.toLog("FileSrvDir.putFile", new Exception("Invalid file name"), fileName);
            return "";
        }
        try (FileOutputStream fos = new FileOutputStream(fullFileName)) {
            fos.write(data);
        } catch (Exception ex) {
            DMUtils.toLog("FileSrvDir.putFile", ex, fullFileName);
            return "";
        }
        // Names starting with "s" are stored but not indexed, matching the skip in reindex. When
        // after is given, it receives the byte count, for example 2048 for a 2048-byte array, and
        // its result is returned instead of "OK".
        if (!fileName.startsWith("s"))
            try (FileInputStream fs = new FileInputStream(fullFileName)) {
                con.solrFile().index(new File(fullFileName).getName(), fileContent(fileName, fs));
            } catch (Exception ex) {
                DMUtils.toLog("FileSrvDir.putFile - index", ex, fullFileName);
                return "";
            }
        // if file copied, then executes 'after'
        if (after == null) return "OK";
        else return after.apply(Integer.valueOf(data.length).longValue());
    }

    /**
     * Resolves the name through filePath and wraps it, giving null when no folder holds it.
     */
    private File file(String name) {
        String fullFileName = filePath(name);
        if (fullFileName.isEmpty()) return null;
        return new File(fullFileName);
    }

    // Copies the file from storage to the specified path 'file'
    @Override
    boolean file(String name, String logData, File file) {
        // A null here means the name is unknown; filePath has already logged that unless the name
        // starts with "s".
        File source = file(name);
        if (source == null) return false;
        try {
            // FileUtils.copyFile overwrites an existing target and creates missing parent
            // directories.
            FileUtils.copyFile(source, file);
            return true;
        } catch (Exception ex) {
            DMUtils.toLog("FileSrvDir.file", ex, logData);
            return false;
        }
    }

    // copies the file 'source' to the file 'dest'
    @Override
    String copyFile(String source, boolean fullPath, String dest, Function<Long, String> after) {
        // With fullPath true the source string is used as given; otherwise it is resolved by name
        // across the storage folders.
        String srcPath = fullPath ? source : filePath(source);
        if (srcPath.isEmpty()) return "";
        String rs = copyCore(srcPath, dest);
        // An empty copyCore result stops here, so after runs only for a completed copy and
        // receives the source length.
        if (DMUtils.isEmpty(rs)) return "";
        if (after == null) return rs;
        else return after.apply(new File(srcPath).length());
    }

    // copies the file 'src' to the file 'dest'
    @Override
    String copyFile(String src, String dest) {
        String srcPath = filePath(src);
        if (srcPath.isEmpty()) return "";
        return copyCore(srcPath, dest);
    }

    // copies the file at 'srcPath' to the file 'dest' in a storage with enough space and indexes it
    private String copyCore(String srcPath, String dest) {
        try {
            File srcFile = new File(srcPath);
            // selectStorage first removes any existing dest file, then picks a folder whose usable
            // space is at least the source length.
            String destFullPath = selectStorage(srcFile.length(), dest);
            if (destFullPath == null) return "";
            String fullFileName = destFullPath + File.separator + dest;
            if (!inFolder(destFullPath, fullFileName)) {
                DMUtils.toLog("FileSrvDir.copyCore", new Exception("Invalid file name"), srcPath, dest);
                return "";
            }
            FileUtils.copyFile(srcFile, new File(fullFileName));
            // Copies are indexed whatever their name starts with, unlike putFile, which skips
            // names starting with "s".
            try (FileInputStream fs = new FileInputStream(fullFileName)) {
                con.solrFile().index(new File(fullFileName).getName(), fileContent(dest, fs));
            } catch (Exception ex) {
                DMUtils.toLog("FileSrvDir.copyCore - index", ex, fullFileName);
                return "";
            }
            return "OK";
        } catch (Exception ex) {
            DMUtils.toLog("FileSrvDir.copyCore", ex, srcPath, dest);
            return "";
        }
    }

    @Override
    String[] fileInfo(String name, String paramLog, boolean isMeta) {
        String filePath = filePath(name);
        if (filePath.isEmpty()) return null;
        try {
            File file = new File(filePath);
            // isMeta chooses between extracted document metadata and plain file-system attributes.
            if (isMeta) {
                Metadata metadata = new Metadata();
                // resourceName gives the parser the file name, which lets content detection use
                // the extension.
                metadata.set("resourceName", file.getName());
                try (FileInputStream fs = new FileInputStream(file)) {
                    // A null from parseContent aborts the whole answer. Each metadata key then
                    // becomes key==value, Base64-encoded; Metadata.get returns only the first
                    // value of a key with several.
                    if (parseContent(name, fs, metadata) == null) return null;
                    return StreamDM.streamDM(metadata.names())
                            .map(skey -> DMUtils.toBase64(DMUtils.toBytes(skey + "==" + metadata.get(skey))))
                            .toArray(String[]::new);
                } catch (Exception ex) {
                    DMUtils.toLog("FileSrvDir.fileInfo", ex, paramLog);
                    return null;
                }
            } else {
                Path pfile = file.toPath();
                BasicFileAttributes attr = Files.readAttributes(pfile, BasicFileAttributes.class);
                // Four strings in fixed order: size in bytes, then creation, last-modified and
                // last-access times, each formatted by fileDate.
                return new String[]{
                        DMUtils.assertNull(Files.size(pfile)),
                        fileDate(attr.creationTime()),
                        fileDate(attr.lastModifiedTime()),
                        fileDate(attr.lastAccessTime())
                };
            }
        } catch (Exception ex) {
            DMUtils.toLog("FileSrvDir.fileInfo", ex, paramLog);
            return null;
        }
    }

    /**
     * Builds folder=usedMiB=freeMiB with integer division, so 1,572,864 bytes reports 1 and
     * anything under 1 MiB reports 0. Used is the size of the whole folder tree; free is the
     * usable space of its volume. Any failure gives "", which info drops.
     */
    private String storageInfo(String folder) {
        try {
            String fullPath = separatorsToSystem(folder);
            StringJoiner sj = new StringJoiner("=");
            sj.add(fullPath);
            sj.add(DMUtils.assertNull(FileUtils.sizeOfDirectory(new File(fullPath)) / 1024 / 1024));
            long bl = Files.getFileStore(Paths.get(fullPath)).getUsableSpace();
            sj.add(DMUtils.assertNull(bl / 1024 / 1024));
            return sj.toString();
        } catch (Exception ex) {
            DMUtils.toLog("FileSrvDir.storageInfo", ex, folder);
            return "";
        }
    }

    private static String separatorsToSystem(String folder) {
        // Converts every separator to the running system's; null and strings already in native
        // form come back unchanged.
        if (File.separatorChar == '\\')
            return folder != null && folder.indexOf('/') != -1 ? folder.replace('/', '\\') : folder;
        else
            return folder != null && folder.indexOf('\\') != -1 ? folder.replace('\\', '/') : folder;
    }

    @Override
    String info() {
        if (DMUtils.isEmpty(storages)) return null;
        // Failed folders are left out, so a result like a=10=500+b=3=200 lists only folders whose
        // sizes could be read.
        List<String> res = StreamDM.streamDM(storages).map(this::storageInfo).filterList(DMUtils::isNotEmpty);
        return String.join("+", res);
    }

    private String fileDate(FileTime fTime) {
        return DMUtils.strDateFull(fTime.toMillis());
    }

    @Override
    void index() {
        DMUtils.toLog("FileSrvDir.indexStorage", new Exception("Full reindexing started"));
        // The work runs on another thread, so index returns at once. The search index is cleared
        // first and committed once after all folders, so it is empty or partial until the run
        // finishes.
        DMUtils.thread(() -> {
            if (DMUtils.isEmpty(storages)) return;
            con.solrFile().clear();
            storages.forEach(folder -> reindex(separatorsToSystem(folder)));
            con.solrFile().commit();
            DMUtils.toLog("FileSrvDir.indexStorage", new Exception("Full reindexing completed"));
        });
    }

    private void reindex(String dirPath) {
        try {
            // Only direct, visible, readable files with an indexable extension are listed;
            // subfolders are not descended into.
            List<String> fileList = dirFiles(dirPath);
            DMUtils.toLog("FileSrvDir.reindex",
                    new Exception("Re-indexing of the folder was started: " + dirPath + ". Number of files: " + fileList.size()));
            StreamDM.intRange(0, fileList.size(), idx -> {
                File fn = new File(fileList.get(idx));
                String fnn = fn.getName();
                // if not annotation file
                if (!fnn.startsWith("s")) {
                    String content = "";
                    // A read or extraction failure is logged and leaves content empty, so that
                    // file is skipped and the loop continues.
                    try (FileInputStream fs = new FileInputStream(fn)) {
                        content = fileContent(fnn, fs);
                    } catch (Exception ex) {
                        DMUtils.toLog("FileSrvDir.reindex - content", ex, fnn);
                    }
                    if (DMUtils.isNotEmpty(content))
                        con.solrFile().index(fnn, content);
                }
                // Progress is logged at positions 0, 500, 1000 and so on, counting every listed
                // file, including skipped ones.
                if (idx % 500 == 0) {
                    DMUtils.toLog("FileSrvDir.reindex", new Exception("Indexed: " + idx + " files"));
                }
            });
            DMUtils.toLog("FileSrvDir.reindex", new Exception("Re-indexing of the folder: " + dirPath + " completed."));
        } catch (Exception ex) {
            DMUtils.toLog("FileSrvDir.reindex", ex, dirPath);
        }
    }

    // returns list of full file names in the folder: path
    private List<String> dirFiles(String path) {
        List<String> res = new ArrayList<>();
        try {
            File dir = new File(path);
            // A missing folder, or one that cannot be listed, yields an empty list, never null.
            if (!dir.exists()) return res;
            File[] files = dir.listFiles();
            if (files == null || files.length <= 0) return res;
            // Files whose canonical path cannot be obtained map to "" and are dropped by the final
            // filter.
            return StreamDM.streamDM(files)
                    .filter(f -> !f.isDirectory() && f.exists() && !f.isHidden()
                                    && f.canRead() && canIndex(f))
                    .map(this::canonPath)
                    .filterList(DMUtils::isNotEmpty);
        } catch (Exception ex) {
            DMUtils.toLog("FileSrvDir.dirFiles", ex, path);
            return res;
        }
    }

    private String canonPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (Exception e) {
            return "";
        }
    }

    // checks if the file extension is one of the indexable ones
    private boolean canIndex(File f) {
        String fname = f.getName();
        // The extension is the text after the last dot. Without a dot, lastIndexOf gives -1 and
        // the whole name is tested, so README is looked up as README and report.tar.gz as gz.
        return FILE_EXTS.contains(fname.substring(fname.lastIndexOf('.') + 1));
    }

    @Override
    // dbList - file list in the data base;
    void clean(Set<String> dbList) {
        // A null or empty listing, from no folders or a listing failure, deletes nothing.
        List<String> fileList = storageFileList();
        if (DMUtils.isEmpty(fileList)) return;
        // in storage and not in database
        StreamDM.streamDM(fileList).withAll(
                sfile -> !sfile.startsWith("s") && !dbList.contains(sfile),
                sfile -> {
                    // Names are compared bare, so dbList must hold file names without folders. A
                    // deleted file also takes "s" + FileNode.baseName(sfile) + ".sig" with it when
                    // that name was listed.
                    delFile(sfile);
                    String sn = "s" + FileNode.baseName(sfile) + ".sig";
                    if (fileList.contains(sn)) delFile(sn);
                }
        );
    }

    // returns the list of files in all storages
    private List<String> storageFileList() {
        // Names come from every folder without their paths, so a name present in two folders
        // appears twice; folders that cannot be listed are skipped.
        if (DMUtils.isEmpty(storages)) return null;
        try {
            List<String> res = new ArrayList<>();
            StreamDM.streamDM(storages)
                    .map(folder -> new File(separatorsToSystem(folder)).listFiles())
                    .withAll(Objects::nonNull,
                            fl -> res.addAll(StreamDM.streamDM(fl).filter(File::isFile).mapList(File::getName)));
            return res;
        } catch (Exception ex) {
            DMUtils.toLog("FileSrvDir.storageFileList", ex);
            return null;
        }
    }

    //delete file
    @Override
    void delFile(String fileName) {
        String filePath = filePath(fileName);
        if (filePath.isEmpty()) return;
        try {
            File file = new File(filePath);
            // forceDelete throws when the file is missing or cannot be removed, so the index entry
            // is deleted only after the disk delete succeeded.
            FileUtils.forceDelete(file);
            DMUtils.toLog("FileSrvDir.delFile", null, filePath, DMUtils.strDateFull());
            con.solrFile().delete(fileName);
        } catch (Exception ex) {
            DMUtils.toLog("FileSrvDir.delFile", ex, fileName);
        }
    }

    // returns the first storage directory
    // with space available for this fileSize
    private String selectStorage(long fileSize, String name) {
        if (DMUtils.isEmpty(storages)) return null;
        // if a file with the same name exists somewhere -  delete it.
        String tempName;
        // With noLog true, filePath finds the first folder holding the name; each pass deletes
        // that copy and looks again until none remains. If a delete fails the same path returns,
        // and the equality check stops the loop rather than repeating it.
        for (String fullFileName = filePath(name, true);
             !fullFileName.isEmpty(); fullFileName = tempName)
        {
            File file = new File(fullFileName);
            // Deletes a file, never throwing an exception.
            // If file is a directory, delete it and all sub-directories.
            FileUtils.deleteQuietly(file);
            tempName = filePath(name, true);
            if (tempName.equals(fullFileName)) break;
        }
        // Only existing directories are tried, in list order. A folder whose free space cannot be
        // read counts as 0 and is passed over unless fileSize is 0. Callers treat a null result as
        // no folder available.
        return StreamDM.streamDM(storages)
                .filter(folder -> new File(folder).isDirectory() && new File(folder).exists())
                .filterFirst(folder -> {
                    long diskFreeSpace;
                    try {
                        diskFreeSpace = Files.getFileStore(Paths.get(folder)).getUsableSpace();
                    } catch (Exception ex) {
                        diskFreeSpace = 0;
                        DMUtils.toLog("FileSrvDir.selectStorage", ex, fileSize, folder);
                    }
                    return diskFreeSpace >= fileSize;
                });
    }

    // returns in-memory image of file by full file name
    private byte[] fileDataByPath(String path)  {
        try {
            File file = new File(path);
            try (FileInputStream fis = new FileInputStream(file)) {
                // The buffer is sized from File.length when the stream opens and is filled by one
                // read call.
                byte[] buff = new byte[(int) file.length()];
                fis.read(buff, 0, buff.length);
                return buff;
            }
        } catch (Exception e) {
            DMUtils.toLog("FileSrvDir.fileData", e, storages, path);
            return null;
        }
    }

    // returns the full path of the file in the first storage that contains it
    @Override
    String filePath(String fileName) {
        // Lookups through here log a miss for names not starting with "s".
        return filePath(fileName, false);
    }

    // returns the full path of the file in the first storage that contains it, or "" if none
    private String filePath(String file, boolean noLog) {
        try {
            String fRes;
            // Folders are tried in list order and the first existing candidate wins, so a name
            // present in two folders always resolves to the earlier one.
            if (DMUtils.isEmpty(file) || DMUtils.isEmpty(storages)) fRes = "";
            else fRes = StreamDM.streamDM(storages)
                    .map(fld -> path(fld, file))
                    .filterFirst(fullFileName -> new File(fullFileName).exists(), "");
            // Misses are logged only when noLog is false and the name does not start with "s";
            // selectStorage passes true because a miss is expected there.
            if (!noLog && fRes.isEmpty() && !file.startsWith("s"))
                DMUtils.toLog("FileSrvDir.filePath", new Exception("File not found"), storages, file);
            return fRes;
        } catch (Exception ex) {
            DMUtils.toLog("FileSrvDir.filePath", ex, storages, file);
            return "";
        }
    }

    private static String path(String folder, String fileName) {
        // Both separator kinds are converted after joining; on Unix, folder data\f and name x
        // become data/f/x.
        String full = separatorsToSystem(folder + File.separator + fileName);
        // A candidate outside the folder becomes "", which File.exists reports as absent, so
        // filePath moves on to the next folder.
        return inFolder(folder, full) ? full : "";
    }

    // checks that the full file name lies below the storage folder
    private static boolean inFolder(String folder, String fullFileName) {
        try {
            // Both paths are made absolute and normalized so . and .. are resolved before
            // comparing; startsWith compares whole path elements, so /data/ab is not inside
            // /data/a.
            Path base = Paths.get(separatorsToSystem(folder)).toAbsolutePath().normalize();
            Path target = Paths.get(separatorsToSystem(fullFileName)).toAbsolutePath().normalize();
            // The folder itself is excluded, so an empty or dot name that resolves to the folder
            // is refused.
            return !target.equals(base) && target.startsWith(base);
        } catch (Exception ex) {
            // A path the platform cannot parse counts as outside the folder.
            return false;
        }
    }
}
