/*
 * Turns an upload component into a folder uploader. setDirectory injects a script that marks the
 * inner file input as a directory picker and sends each chosen file's relative path and size to
 * fileList, which records a FileInfo in uploaded. Each finished upload appends the next buffered
 * FileData to dataList in reception order. When all uploads finish, each FileData is attached to a
 * FileInfo that has no data yet, and then the finished callback runs. Consumers read uploaded,
 * whose order follows the client's file list rather than upload order.
 */
package welvilio.actions.importdata;

import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.component.upload.receivers.FileData;
import com.vaadin.flow.component.upload.receivers.MultiFileBuffer;

import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import elemental.json.impl.JreJsonString;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Загрузка всей папки файлов
 */
public class UploadDirCtrl extends Upload {

    final List<FileInfo> uploaded = new ArrayList<>();
    private final List<FileData> dataList = new ArrayList<>();

    /**
     * Выбор папки
     *
     * @param finished завершение загрузки файлов (всех)
     */
    UploadDirCtrl(Runnable finished) {
        super(new MultiListFileBuffer());
        // The receiver built in the super call is read back so the success listener can take data
        // from it.
        MultiListFileBuffer multiFileMemoryBuffer = (MultiListFileBuffer) getReceiver();
        Locale LC = Locale.OF();
        Styles.setFontS(this);
        setDropAllowed(false);

        setUploadButton(AnchorCtrl.of(LC.load).withMargin(16));
        setAutoUpload(true);
        setSizeFull();
        Styles.setMargin(this, null, 8);
        // The script in setDirectory finds the component by this id, so the two must stay in step.
        setId("uploadDM");
        Styles.setWidthFull(this, -40);
        addFailedListener(e -> FDL.error(LC.error));
        setMaxFiles(100_000);
        // Allows up to 100000 files of at most 1024 * 1024 * 1024 bytes each.
        setMaxFileSize(1024 * 1024 * 1024);
        AtomicInteger ai = new AtomicInteger(0);
        // The counter pairs the n-th success event with the n-th stream opened in receiveUpload.
        addSucceededListener(e -> dataList.add(multiFileMemoryBuffer.getFileData(ai)));
        // A failed upload also opened a stream, so its entry is skipped to keep the pairing.
        addFailedListener(e -> ai.incrementAndGet());
        // сопоставление загруженных данных со списком файлов по имени и размеру
        addAllFinishedListener(e -> {
            dataList.forEach(fd -> {
                String fileName = fd.getFileName();
                long len = fd.getFile().length();
                // The first FileInfo with the same name and size and no data yet is preferred. If
                // none matches, a name-only match is used. Checking for missing data lets
                // same-named files from different subfolders each receive a separate upload. An
                // entry with no match keeps data null.
                FileInfo fin = StreamDM.streamDM(uploaded).filterFirst(fi -> fileName.equals(fi.name) && len == fi.length && fi.data == null);
                if (fin == null)
                    fin = StreamDM.streamDM(uploaded).filterFirst(fi -> fileName.equals(fi.name) && fi.data == null);
                if (fin != null) fin.data = fd;
            });
            finished.run();
        });
    }

    /**
     * Переключение в режим выбора папки
     */
    void setDirectory() {
        // выбор папки
        final Page page = UI.getCurrent().getPage();
        // The script runs after a 500 ms delay and does nothing if no element with id uploadDM
        // exists. It reports each file as "relative path&&&size".
        page.executeJs(
                """
                        setTimeout(function(){ var uc = document.getElementById('uploadDM'); if(uc) {const shadow = uc.shadowRoot;
                          const childNodes = Array.from(shadow.childNodes);
                          childNodes.forEach(childNode => {
                            if (childNode.nodeName === 'INPUT') {
                              childNode.setAttribute('webkitdirectory', '');
                              childNode.addEventListener("change", function(event) {
                            let files = event.target.files;
                            for (let i=0; i<files.length; i++) {
                            $0.$server.fileList(files[i].webkitRelativePath + '&&&' + files[i].size);
                            };
                        });
                            }
                          });}; }, 500);""",
                getElement());
    }

    /**
     * Формирование списка файлов. Вызывается из клиентского скрипта для каждого выбранного файла.
     *
     * @param info относительный путь и размер файла через "&&&"
     */
    @ClientCallable
    private void fileList(JreJsonString info) {
        String s = info.getString();
        String[] ssplit = s.split("&&&");
        FileInfo fi = new FileInfo();
        // The path is split at its last "/"; for example, "scans/a/p1.tif" gives name "p1.tif" and
        // path "scans/a".
        int idx = ssplit[0].lastIndexOf("/");
        fi.name = ssplit[0].substring(idx + 1);
        fi.path = ssplit[0].substring(0, idx);
        // A size that cannot be parsed is stored as 0.
        fi.length = DMUtils.parseLong(ssplit[1], 0);
        uploaded.add(fi);
    }

    /**
     * Получение количества выбранных файлов
     *
     * @return кол-во файлов
     */
    int fileCount() {
        return uploaded.size();
    }

    /**
     * Очистка загруженных файлов
     */
    void clear() {
        uploaded.forEach(fi -> {
            if (fi.data != null) fi.data.getFile().delete();
        });
    }

    /**
     * Модель загружаемого файла
     */
    @SuppressWarnings("unused")
    static class FileInfo {
        /**
         * Имя файла
         */
        String name;
        /**
         * Размер
         */
        private long length;
        /**
         * Путь
         */
        String path;

        FileData data;
    }

    private static class MultiListFileBuffer extends MultiFileBuffer {

        private final List<FileData> files = new ArrayList<>();

        @Override
        public OutputStream receiveUpload(String fileName, String MIMEType) {
            // The stream writes to a file created by the parent buffer. Its FileData is stored in
            // the order uploads start, which getFileData relies on.
            FileOutputStream outputBuffer = createFileOutputStream(fileName);
            files.add(new FileData(fileName, MIMEType, outputBuffer));
            return outputBuffer;
        }

        public FileData getFileData(AtomicInteger ai) {
            // getAndIncrement returns the current index and moves the shared counter to the next
            // entry.
            return files.get(ai.getAndIncrement());
        }
    }

    private static class Locale {
        public String load = "Загрузить папку";
        public String error = "Ошибка загрузки";

        private static Locale OF() {
            return DmData.LC("dlg.upload", Locale.class);
        }
    }

}
