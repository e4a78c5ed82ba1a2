/*
 * Uploads a new version of a stored file, with a three-part version number, an "actual" flag and
 * notes. The constructor pre-fills the number from the file's existing versions, bumping the
 * middle part, or from existVersion when one is given, which also retitles the dialog. The arrow
 * anchors change whichever number field was last clicked. On save the number, flag and notes go
 * into public fields; the upload is stored as a new version only when no existing version was
 * passed, then the card is reloaded and the optional consumer receives the dialog.
 */
package welvilio.actions;

import com.vaadin.flow.component.upload.receivers.FileData;
import com.vaadin.flow.dom.DomEventListener;

import datamaster.db.files.FileNode;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.ctrl.UploadCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;

import welvilio.DmData;
import welvilio.card.ICard;
import welvilio.common.FileWorker;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

public class LoadVersionDlg extends Dlg
{
    private final ICard iCard;
    private final FileNode fn;
    /**
     * Results filled in by save for the consumer passed to show to read.
     */
    public String version, notes;
    public boolean actual;
    // загруженный файл
    public File file = null;

    /**
     * Same as the other overload, without a callback after saving.
     */
    public static void show(ICard iCard, FileNode fn, String cell, String existVersion) {
              new LoadVersionDlg(iCard, fn, cell, existVersion, null).open();
    }
    public static void show(ICard iCard, FileNode fn, String cell, String existVersion, Consumer<LoadVersionDlg> dlg) {
        new LoadVersionDlg(iCard, fn, cell, existVersion, dlg).open();
    }

    /**
     * Last number field the user clicked; null until then, so the arrows do nothing before a
     * click.
     */
    private EditCtrl tfCurVers;
    private final EditCtrl tfVer1;
    private final EditCtrl tfVer2;
    private final EditCtrl tfVer3;

    private final CheckCtrl chbActual;
    private final MemoCtrl taNotes;

    // если не пустая строка, то внутри версия присутствует по номеру
    private String oldVersion = "";

    /**
     * Called at the end of a successful save with this dialog, whose public fields are filled by
     * then.
     */
    private final Consumer<LoadVersionDlg> dlg;

    private LoadVersionDlg(ICard iCard, FileNode fn, String cell, String existVersion, Consumer<LoadVersionDlg> dlg)
    {
        super(500, 640);
        final LoadVersionDlg.Locale LC = Locale.OF();
        setTitle(LC.loading);
        this.dlg = dlg;
        this.fn = fn;
        this.iCard = iCard;
        this.content
                .spanBold(cell).withMargin(8, 16, null, 16);
        this.content
                .span(LC.fileVersion).withMargin(8);

        // The finished upload is kept in receivedFile; save refuses to complete while it is null.
        UploadCtrl upload = UploadCtrl.file().withWidthFull(-8).withHeight(72).withMargin(8, 4)
                .withFinishedFile(fd -> receivedFile = fd);
        this.content.add(upload);

        this.content
                .span(LC.versionNumber).withMargin(8);
        LayoutVG hor = this.content.layoutH(true)
                .withMargin(8).withWidthFull(-8);
        // Only the first field has no leading "." separator.
        this.tfVer1 = initVersionField(hor, false);
        this.tfVer2 = initVersionField(hor, true);
        this.tfVer3 = initVersionField(hor, true);

        LayoutVG ver = hor.layoutV()
                .withWidth(100).withMargin(8);
        // Increments the current field, treating empty or unparsable text as 0, e.g. "5" becomes
        // "6".
        ver.anchor("▲", () -> {if (this.tfCurVers != null) this.tfCurVers
                .setValue(String.valueOf(DMUtils.parseInt(this.tfCurVers.getValue(), 0) + 1));
        }).withFontXS();
        ver.anchor("▼", () -> {if (this.tfCurVers != null) {
            int val = DMUtils.parseInt(this.tfCurVers.getValue(), 0);
            // Decrementing wraps 0 to 99: 0 becomes 100, then 100 - 1 = 99.
            val = val == 0 ? 100 : val;
            this.tfCurVers.setValue(String.valueOf(val - 1));
        }}).withFontXS();

        this.content
                .spanXS(LC.exampleVersion).withMargin(8).withOpacity();

        // The number fields start disabled in initVersionField, so they can be typed into only
        // after ticking this box.
        this.content
                .check(LC.changeVersionManual, false).withChanger(val -> {
                    this.tfVer1.setEnabled(val);
                    this.tfVer2.setEnabled(val);
                    this.tfVer3.setEnabled(val);
                }).withMargin(8);
        this.content
                .span(LC.versionStatus).withMargin(8, 16);
        this.chbActual = this.content
                .check(LC.actual, true).withMargin(8);

        this.content
                .memo(LC.helpActual).withMargin(8, 4).withHeight(90).withWidthFull(-8).withReadOnly(true);
        this.taNotes = this.content
                .memo(LC.versionComment, "", 100).withMargin(8, 8).withWidthFull(-8);

        this.ok.setText(LC.load);

        // Default number 0.2.0 when the file has no version history.
        this.tfVer1.setValue("0");
        this.tfVer2.setValue("2");
        this.tfVer3.setValue("0");

        final List<List<String>> allVersions = FDL.node().versions(fn);
        if (DMUtils.isNotEmpty(allVersions)) {
            String[] lastVersion = FileWorker.splitVersion(allVersions);
            if (lastVersion.length == 3) {
                this.tfVer1.setValue(lastVersion[0]);
                // Middle part is incremented, e.g. last version parts 1, 4, 3 give 1.5.3.
                this.tfVer2.setValue(String.valueOf(DMUtils.parseInt(lastVersion[1]) + 1));
                this.tfVer3.setValue(lastVersion[2]);
            }
        }
        if (DMUtils.isNotEmpty(existVersion)) {
            // Splits on a literal dot; the fields change only for exactly three parts, but
            // oldVersion and the title are set for any non-empty value.
            String[] existVers = existVersion.split("\\.");
            if (existVers.length == 3) {
                this.tfVer1.setValue(existVers[0]);
                this.tfVer2.setValue(existVers[1]);
                this.tfVer3.setValue(existVers[2]);
            }
            oldVersion = existVersion;
            this.titleSpan.setText(LC.finishVersionWork);
        }
    }

    private EditCtrl initVersionField(LayoutVG hor, boolean dot)
    {
        if (dot) hor.span(".");
        EditCtrl tf = hor.edit("0")
                .withWidth(36).withBorder();
        // Keeps at most two characters, e.g. "123" becomes "12".
        tf.withChanger(val -> {if (val.length() > 2) tf.setValue(val.substring(0, 2));});
        // The intersection cast makes the lambda Serializable as well as a DomEventListener.
        tf.getElement().addEventListener("click", (DomEventListener & Serializable)e -> {
            tf.focus();
            this.tfCurVers = tf;
        });
        tf.setEnabled(false);
        return tf;
    }

    private FileData receivedFile;

    @Override
    protected boolean save()
    {
        // Built even when no file was uploaded, e.g. fields 1, 5, 3 give "1.5.3".
        version = this.tfVer1.getValue() + "." + this.tfVer2.getValue() + "." + this.tfVer3.getValue();
        actual = (boolean)this.chbActual.getValue();
        notes = this.taNotes.getValue();
        // Without an upload, save returns false before anything is stored, reloaded or passed to
        // the callback.
        if (receivedFile == null) return false;
        file = receivedFile.getFile();
        // A new version record is added only when no existing version was passed in; otherwise
        // only the fields, reload and callback apply.
        if (this.oldVersion.isEmpty()) {
            FileWorker.addNewVersion(FileNode.of(this.fn.node, this.fn.pos, version), receivedFile,
                    actual, notes);
        }
        if (this.iCard != null) this.iCard.reload();
        if (this.dlg != null) this.dlg.accept(this);
        return true;
    }
    private static class Locale
    {
        public String loading = "Загрузка новой версии файла";
        public String fileVersion = "Файл версии:";
        public String versionNumber = "Номер версии:";
        public String exampleVersion = "Пример: 2.3.1";
        public String changeVersionManual =
                "Изменить номер версии вручную";
        public String versionStatus =
                "Статус версии:";
        public String actual = "Актуальная";
        public String helpActual =
                "Включение флажка означает, что загружаемая версия файла \n" +
                        "содержит все последние изменения на текущий момент времени \n" +
                        "и будет доступна для просмотра в таблице файлов на карточке \n" +
                        "документа";
        public String versionComment =
                "Комментарий к версии:";
        public String load = "Загрузить";
        public String finishVersionWork =
                "Завершить работу с версией";
        /**
         * Looks up localised labels under the key "dlg.loadVersion".
         */
        private static LoadVersionDlg.Locale OF() {
            return (LoadVersionDlg.Locale) DmData.LC("dlg.loadVersion", LoadVersionDlg.Locale.class);
        }
    }

}
