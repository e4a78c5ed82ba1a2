/*
 * Wraps the Vaadin Upload component as a form control backed by one of three receivers: an
 * in-memory buffer, a temporary-file buffer or a multi-file buffer, each picked by a static
 * factory. Each constructor keeps the buffer it handed to the superclass, so the finished
 * listeners can read from it later. init applies the shared setup: a link-style upload button,
 * auto upload, no drag-and-drop and an error message on failure. Callers then register the
 * withFinished variant that matches the buffer type to receive bytes or file data.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.component.upload.receivers.FileBuffer;
import com.vaadin.flow.component.upload.receivers.FileData;
import com.vaadin.flow.component.upload.receivers.MemoryBuffer;
import com.vaadin.flow.component.upload.receivers.MultiFileBuffer;

import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.utils.StreamDM;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class UploadCtrl extends Upload implements ICtrl {
    /**
     * Only the field matching the constructor that ran is set; streamData, withFinishedFile and
     * withFinishedFiles each read their own buffer, so the reader must match the factory used.
     */
    private MemoryBuffer memoryBuffer;
    private FileBuffer fileBuffer;
    private MultiFileBuffer multiFileBuffer;

    public static UploadCtrl images() {
        return new UploadCtrl(new MemoryBuffer(), true);
    }

    public static UploadCtrl of() {
        return new UploadCtrl(new MemoryBuffer(), false);
    }

    public static UploadCtrl file() {
        return new UploadCtrl(new FileBuffer(), false);
    }

    /**
     * Passing drop=true skips init, so this instance keeps Upload's default button, drop and
     * auto-upload settings and gets no failure message; only the 1 GiB size limit is applied.
     */
    public static UploadCtrl fileTable() {
        return new UploadCtrl(new FileBuffer(), true);
    }

    public static UploadCtrl multiFile() {
        return new UploadCtrl(new MultiFileBuffer());
    }

    @Override
    public Component ctrl() {
        return this;
    }

    @Override
    public String caption() {
        return "";
    }

    @Override
    public void setCaption(String val) {
    }

    /**
     * With images set, only JPEG, PNG and GIF are accepted, up to 16 * 1024 * 1024 = 16,777,216
     * bytes; otherwise any type is accepted, up to 100 MiB.
     */
    public UploadCtrl(MemoryBuffer memoryBuffer, boolean images) {
        super(memoryBuffer);
        this.memoryBuffer = memoryBuffer;
        init(false);
        if (images) {
            setAcceptedFileTypes("image/jpeg", "image/png", "image/gif");
            setMaxFileSize(16 * 1024 * 1024);
        } else {
            setMaxFileSize(100 * 1024 * 1024);
        }
    }

    public UploadCtrl(FileBuffer fileBuffer, boolean drop) {
        super(fileBuffer);
        this.fileBuffer = fileBuffer;
        if (!drop) init(false);
        setMaxFileSize(1024 * 1024 * 1024);
    }

    private UploadCtrl(MultiFileBuffer multiFileBuffer) {
        super(multiFileBuffer);
        this.multiFileBuffer = multiFileBuffer;
        setMaxFiles(1000);
        setMaxFileSize(1024 * 1024 * 1024);
        // init(true) puts in the multi-file button text with a 16 px margin; setMaxFiles caps one
        // selection at 1000 files.
        init(true);
    }


    private void init(boolean isMulti) {
        Ctrls.Locale LC = Ctrls.Locale.OF();
        Styles.setFontS(this);
        // Drop is off for every control that runs init; a caller that wants a drop area must turn
        // it back on afterwards, as UrlCtrl.asUpload does.
        setDropAllowed(false);
        if (isMulti)
            setUploadButton(AnchorCtrl.of("Загрузить файлы").withMargin(16));
        else
            setUploadButton(AnchorCtrl.of(LC.load));
        setAutoUpload(true);
        setHeight("32px");
        addFailedListener(e -> FDL.error(LC.errorLoad));
    }

    public UploadCtrl withMargin(Integer left, Integer top) {
        return (UploadCtrl) iMargin(left, top, null, null);
    }

    public UploadCtrl withHeight(int h) {
        return (UploadCtrl) iHeight(h);
    }

    public UploadCtrl withHeightFull() {
        return (UploadCtrl) iHeightFull();
    }

    public UploadCtrl withWidthFull() {
        return (UploadCtrl) iWidthFull();
    }

    public UploadCtrl withWidthFull(int offset) {
        Styles.setWidthFull(this, offset);
        return this;
    }

    /**
     * Reads only the memory buffer, so it suits instances from images() or of(); unlike the
     * BiConsumer overload it adds no failure callback and returns void, so it cannot be chained.
     */
    public void withFinished(Consumer<byte[]> bytesData) {
        addFinishedListener((e) -> bytesData.accept(streamData()));
    }

    public UploadCtrl withFinished(BiConsumer<byte[], String> bytesData) {
        addFinishedListener((e) -> bytesData.accept(streamData(), e.getFileName()));
        // On failure the callback gets null bytes and an empty name, so handlers must check for
        // null.
        addFailedListener(e -> bytesData.accept(null, ""));
        return this;
    }

    public UploadCtrl withFinishedFile(Consumer<FileData> fileDataConsumer) {
        // Needs an instance built on a FileBuffer, from file() or fileTable(); a failed upload
        // sends null to the consumer.
        addFinishedListener((e) -> fileDataConsumer.accept(fileBuffer.getFileData()));
        addFailedListener(e -> fileDataConsumer.accept(null));
        return this;
    }

    public UploadCtrl withFinishedFiles(Consumer<List<FileData>> fileDataConsumer) {
        // The all-finished event fires once per batch; each name from getFiles is mapped to its
        // FileData, keeping the order of getFiles.
        addAllFinishedListener((e) -> fileDataConsumer.accept(StreamDM.streamDM(multiFileBuffer.getFiles())
                .mapList(s -> multiFileBuffer.getFileData(s))));
        addFailedListener(e -> fileDataConsumer.accept(null));
        return this;
    }

    private byte[] streamData() {
        ByteArrayInputStream dataStream = (ByteArrayInputStream) memoryBuffer.getInputStream();
        // available() on a ByteArrayInputStream is the count of unread bytes, so the array holds
        // the whole upload and one read fills it; a 2,048-byte image gives a 2,048-byte array.
        byte[] data = new byte[dataStream.available()];
        try {
            dataStream.read(data);
        } catch (Exception ex) {
            FDL.error(Ctrls.Locale.OF().errorLoad);
            // A read error shows the load error message and returns null instead of a partly
            // filled array.
            data = null;
        }
        return data;
    }

}
