/*
 * Builds and sends an e-mail about a stored file node. The static entry points create the dialog
 * and open it. The constructor lays out the recipient memo, the subject, an optional attachment
 * section and a rich-text body that starts with an HTML link to the node. The send button runs
 * sendMail and then closes the dialog. When the node has a file position, a radio switches between
 * sending the link and attaching the file bytes, adding the link to the body or removing it.
 * Recipients are typed or picked through selectUser into one memo separated by ';'.
 * collectAdresses later resolves them to addresses against the user list loaded at construction.
 */
package welvilio.actions;

import com.renremex.ckeditor.Config;
import com.renremex.ckeditor.Constants;
import com.renremex.ckeditor.VaadinCKEditor;
import com.renremex.ckeditor.VaadinCKEditorBuilder;

import datamaster.db.dataobjects.Type;
import datamaster.db.dataobjects.User;
import datamaster.db.files.FileNode;
import datamaster.db.logs.LogEvent;
import datamaster.db.structs.Mail;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.ctrl.RadioCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.actions.search.Searcher;
import welvilio.common.FileWorker;
import welvilio.common.UserSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Mail sender */
public class MailDlg extends Dlg {
    /** Show mail dialog for the node. */
    static public void node(long node) {
        // Position -1 means no file is chosen, so the constructor skips the attachment section and
        // the dialog can only send a link to the node.
        new MailDlg(FileNode.of(node, -1)).open();
    }
    /** Show mail dialog for the file node version . */
    static public void file(FileNode fn) {
        new MailDlg(fn).open();
    }
    /** Locale strings. */
    private static class Locale {
        public String sendEmail = "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043f\u043e email";
        public String to = "\u041a\u043e\u043c\u0443";
        public String enterTo = "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0424\u0418\u041e \u0430\u0434\u0440\u0435\u0441\u0430\u0442\u0430 \u0438\u043b\u0438 \u0435\u0433\u043e e-mail, \u0440\u0430\u0437\u0434\u0435\u043b\u044f\u044f \u0438\u0445 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u043c ';'";
        public String subject = "\u0422\u0435\u043c\u0430";
        public String attachment = "\u0412\u043b\u043e\u0436\u0435\u043d\u0438\u0435";
        public String file = "\u0424\u0430\u0439\u043b";
        public String link = "\u0421\u0441\u044b\u043b\u043a\u0430";
        public String byteS = "\u0431\u0430\u0439\u0442";
        public String mailBody = "\u0422\u0435\u043a\u0441\u0442 \u043f\u0438\u0441\u044c\u043c\u0430";
        public String send = "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c";
        public String tooBigMailFile = "\u041f\u0435\u0440\u0435\u0441\u044b\u043b\u0430\u0442\u044c \u0444\u0430\u0439\u043b\u044b \u0440\u0430\u0437\u043c\u0435\u0440\u043e\u043c \u0431\u043e\u043b\u0435\u0435 30 \u041c\u0431 \u043f\u043e \u044d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u043d\u043e\u0439 \u043f\u043e\u0447\u0442\u0435 \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d\u043e";
        /** Get locale. */
        private static Locale OF() {
            // Looked up under the key "dlg.mail" with this class as the target type; the cast
            // relies on LC returning an instance of it.
            return (Locale) DmData.LC("dlg.mail", Locale.class);
        }
    }
    /**
     * Anchor HTML for the node or file, which stays empty if building the link throws. The radio
     * handler adds or strips this exact string in the body, so it must not change after the body
     * is first filled.
     */
    private String htmlLink = "";
    private final FileNode fn;
    /**
     * Display name of the file cell, empty when the node has no file type. A version mark may be
     * inserted into it, and it becomes both the link text and the attachment file name.
     */
    private String cell;
    private final String path;
    private final EditCtrl tfTheme;
    private final MemoCtrl taMails;
    private VaadinCKEditor body;
    private RadioCtrl ogFileType;
    private final List<User> users;
    /**
     * Selector rows, built on the first selectUser call and reused afterwards.
     */
    private List<Object[]> userData = null;
    private final Locale LC = Locale.OF();
    /** Constructor. */
    private MailDlg(FileNode fn) {
        super("", 800, 700, true);
        setTitle(LC.sendEmail);
        this.fn = fn;
        Type type = FDL.node().fileCell(fn);
        cell = type == null ? "" : type.name;
        // selectors
        var toLayout = content.layoutVBorder(LC.to, 120);
        toLayout.anchorTune(this::selectUser).withMargin(70, -32);
        taMails = toLayout.memo("", true).withPlaceholder(LC.enterTo);
        tfTheme = content.edit(LC.subject, "").withPlaceholder();
        users = FDL.admin().users(true);
        // The attachment section and radio exist only for a real file position; otherwise
        // ogFileType stays null.
        if (fn.pos != -1) {
            var attachLayout = content.layoutVBorder(LC.attachment, 90);
            ogFileType = attachLayout.radioS(new String[]{LC.link, LC.file})
                .withValue(0);
            var tfAttach = attachLayout.edit("", true).withVisible(false);
            // Key 1 means attach the file: the attachment field is shown and the link is removed
            // from the body. Key 0 puts the link back at the front unless the body still contains
            // it. The handler reads body, which is assigned later in this constructor, so the
            // radio must not change before then.
            ogFileType.withChangerKey((key) -> {
                tfAttach.withVisible(key==1);
                if (key==1) {
                    body.setValue(body.getValue().replace(htmlLink, ""));
                }
                else {
                    if (!body.getValue().contains(htmlLink))
                        body.setValue(htmlLink+body.getValue());
                }
            });
            if (DMUtils.isNotEmpty(fn.version)) {
                // The version goes before the last dot, e.g. cell "plan.pdf" with version "3"
                // becomes "plan v3.pdf". A name without a dot gets no version mark.
                int ind = cell.lastIndexOf(".");
                if (ind!=-1)
                    cell = new StringBuilder(cell).insert(ind, " v"+fn.version).toString();
            }
            StringBuilder attachFName = new StringBuilder(cell);
            long fileSize;
            if (DMUtils.isNotEmpty(fn.version)) {
                // For a version, the first info entry is parsed as the size in bytes. Empty info
                // gives size 0, which leaves the name without a size.
                List<String> info = FileWorker.fileInfo(fn);
                fileSize = DMUtils.isEmpty(info) ? 0 : Long.parseLong(info.get(0));
            }
            else 
                fileSize = FDL.node().fileSize(fn);
            // Sizes are shown in whole units by integer division, e.g. 2,500,000 bytes gives
            // 2500000/1024/1024 = 2, so " (2 Mb)" is appended.
            if (fileSize > 0) {
                if (fileSize<1024)
                    attachFName.append(" (")
                            .append(fileSize).append(" ").append(LC.byteS).append(")");
                else if (fileSize<1024*1024)
                    attachFName.append(" (")
                            .append(DMUtils.parseInt(""+(fileSize/1024)))
                            .append(" Kb)");
                else
                    attachFName.append(" (")
                            .append(DMUtils.parseInt(""+(fileSize/1024/1024)))
                            .append(" Mb)");
            }
            tfAttach.setValue(attachFName.toString());
            tfAttach.setReadOnly(true);
        }
        var bodyLayout = content.layoutVBorder(LC.mailBody).withHeightFull();
        Constants.Toolbar[] tools = {Constants.Toolbar.fontFamily, Constants.Toolbar.fontSize,
            Constants.Toolbar.fontColor, Constants.Toolbar.fontBackgroundColor,
            Constants.Toolbar.bold,
            Constants.Toolbar.indent,
            Constants.Toolbar.imageUpload, Constants.Toolbar.htmlEmbed,
            Constants.Toolbar.link
        };
        Config config = new Config();
        config.setEditorToolBar(tools);
        config.setUILanguage(Constants.Language.ru); 
        body = new VaadinCKEditorBuilder().with(builder -> {
            builder.editorType =  Constants.EditorType.CLASSIC;
            // Autosave is off; the body is read only through getValue when sending.
            builder.autosave = false;
            builder.config = config;
        }).createVaadinCKEditor();
        body.setHeightFull();
        Styles.setMargin(body, 0, 0, 0, 0);
        Styles.setWidthFull(body, -40);
        bodyLayout.add(body);
        // Sending runs in the click handler; sendMail closes the dialog once the mail is sent.
        BtnCtrl bc = content.btn(LC.send, () -> { sendMail(); }).asOk()
            .withMargin(null, 16);
        content.setCenterHorAlignment(bc);
        path = FDL.node().path(fn.node);
        // Ampersands are written as &amp; because the URL sits inside an HTML attribute.
        String versPart = DMUtils.isEmpty(fn.version) ? "" : "&amp;sversion="+fn.version;
        try {
            // The base URL is the client mail-link config plus the database id. Any exception here
            // is logged and leaves htmlLink empty and the body value unset.
            String url = FDL.client().configLinkMail()+"/?conf="+FDL.db();
            if (!cell.isEmpty())
                htmlLink = "<span><a href=\""+url+"&amp;node="+fn.node+"&amp;forder="+fn.pos+versPart+"\">"
                    +"<span>" + Searcher.escapeHtml(cell) + "</span></a> " + Searcher.escapeHtml(DMUtils.wrapRnd(path))+"</span>";
            else // return link to node itself without versPart
                htmlLink = "<span><a href=\""+url+"&amp;node="+fn.node+"\">"
                    +"<span>" + Searcher.escapeHtml(FDL.node().label(fn.node)) + "</span></a> " + Searcher.escapeHtml(DMUtils.wrapRnd(path))+"</span>";
            String htmlStart = "<html><body lang=RU link=blue vlink=purple style='tab-interval:35.4pt'>";
            String htmlEnd = "</body></html>";
            body.setValue(htmlStart+htmlLink+htmlEnd);
        }
        catch (Exception ex) { DMUtils.toLog("MailDlg.MailDlg", ex, fn.node); }
    }
    /** Select user action. */
    private void selectUser() {
        // Each row holds the user object followed by name, post, mail and login.
        if (userData == null) {
            userData = new ArrayList<>();
            users.forEach(user -> userData.add(new Object[]{user,user.name, 
                user.personal.post, user.personal.mail, user.login}));
        }
        UserSelector.show(userData, "", selUsers -> {
            if (DMUtils.isNotEmpty(selUsers)) {
                // Current memo entries are trimmed, so a user already listed, with or without
                // spaces around ';', is not appended again.
                Set<String> users = Arrays.stream(taMails.getValue().split(";"))
                    .map(String::trim).collect(Collectors.toSet());
                StreamDM.streamDM(selUsers).withAll(user -> !users.contains(user.name), (user) -> {
                    // Names, not addresses, are written; collectAdresses resolves them to mail
                    // addresses at send time.
                    taMails.setValue(taMails.getValue()+user.name+"; ");
                }); 
            }
        });
    }
    /** Is selected link mail, true on zero selected radio. */
    private boolean isLinkMail() {
        // Without the radio the dialog was opened with no file position, which always counts as a
        // link mail.
        return ogFileType==null || ogFileType.valueKey()==0;
    }
    /** Collect and prepare email addresses. */
    private String collectAdresses() {
        StringBuilder mails = new StringBuilder();
        String[] users = taMails.getValue().split(";");
        // get e-mail
        StreamDM.streamDM(users).map(String::trim).withAll((user) -> !user.isEmpty(), (user) -> {
            if (user.contains("@"))
                mails.append(user).append(";");
            else {
                StreamDM.streamDM(this.users).withFirst(
                (u) -> u.name.equals(user),
                (found) -> mails.append(found.personal.mail).append(";"));
            }
        });
        return mails.toString();
    }
    /** Send mail action. */    
    private void sendMail() {
        String adresses = collectAdresses();
        String subject = tfTheme.getValue();
        String sbody = body.getValue();
        String filename = "";
        byte[] fileData = null;
        // Attachment mode: the file name and bytes are resolved, and the size is checked first.
        if (!isLinkMail()) {
            String fName = DMUtils.isEmpty(fn.version) ?
                FDL.node().file(fn) : FDL.node().fileVersion(fn);
            filename = cell;
            // The cell serves as the file name; if it has no dot, the extension of the stored file
            // name is appended.
            if (!filename.contains(".")) // +ext for cases as version
                filename += "."+FileNode.ext(fName);
            List<String> lInfo = FileWorker.fileInfo(fn); // in both mode -> size
            // The size comes from the first info entry; missing info counts as 0 and passes the
            // check.
            long fSize = DMUtils.isEmpty(lInfo) ? 0 : DMUtils.parseInt(lInfo.get(0));
            // The limit is 30*1024*1024 = 31,457,280 bytes. A larger file shows an error, and
            // nothing is sent and no log event is built.
            if (fSize>30*1024*1024) { //bytes
                FDL.error(LC.tooBigMailFile);
                return;
            }
            fileData = FDL.storage().fileBytes(fn);
        }
        // For a link mail, filename stays "" and fileData stays null.
        Mail.of(adresses, subject, sbody).withFile(filename, fileData).send(FDL.client());
        // Details record the addresses, subject and body. The info variant is 0 for a node-only
        // link, 1 for a link with a file cell and 2 for an attached file, each with the node path.
        LogEvent le = LogEvent.of(317).withId(fn.node).withDetails(0, adresses, subject, sbody);
        if (isLinkMail())
            if (ogFileType==null)
                le.withInfo(0, path);
            else
                le.withInfo(1, cell, path);
        else
            le.withInfo(2, filename, path);
        FDL.admin().writeLog(le);
        close();
    }
}
