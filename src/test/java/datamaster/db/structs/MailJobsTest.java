/*
 * Runs a minimal SMTP responder on a free local port, stores that host and port as the database's
 * mail settings, and gives the admin user a mail address. Mail is then triggered from four paths:
 * the mail dialog's send, a new file version for a subscriber, a second-factor login, and a script
 * mail action. The server thread writes each RCPT TO address into the raw text as an X-Rcpt
 * header, so recipients can be checked on the parsed MimeMessage. Mails queue in arrival order,
 * and each test takes with received() as many as it triggers, so a mail left over would be read by
 * a later test.
 */
package datamaster.db.structs;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.upload.receivers.FileData;
import com.vaadin.flow.component.upload.receivers.UploadOutputStream;

import datamaster.db.JobEnv;
import datamaster.db.Starter;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.Type;
import datamaster.db.dataobjects.User;
import datamaster.db.files.FileNode;
import datamaster.db.logs.LogEvent;
import datamaster.db.script.ScriptRun;
import datamaster.uiflow.ui.JobUI;
import datamaster.uiflow.ui.UIData;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welvilio.common.FileWorker;

/** Mail through the SMTP settings kept in the database, received by a small SMTP server in the test. */
class MailJobsTest {
    /**
     * Filled by the server thread and drained by the tests. A LinkedBlockingQueue lets both sides
     * use it without extra locking.
     */
    static final BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
    static Client admin;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        JobEnv.start();
        admin = JobEnv.admin();
        JobUI.open(admin);
        // Port 0 makes the system pick a free port, read back on the next line.
        ServerSocket server = new ServerSocket(0);
        port = server.getLocalPort();
        Thread smtp = new Thread(() -> {
            // Connections are served one at a time, each holding one mail.
            while (true)
                try (Socket s = server.accept(); PrintStream out = new PrintStream(s.getOutputStream(), true, "UTF-8")) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    StringBuilder mail = new StringBuilder();
                    out.print("220 test\r\n");
                    // Each command line gets "250 ok" after it is handled. The DATA command gets
                    // it after the body, which ends the message. The loop stops at QUIT or when
                    // the client closes.
                    for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT"); out.print("250 ok\r\n")) {
                        if (line.startsWith("RCPT TO:"))
                            mail.append("X-Rcpt: ").append(line.substring(8)).append("\r\n");
                        if (line.equals("DATA")) {
                            out.print("354 go\r\n");
                            // If the stream ends before the lone dot, readLine returns null,
                            // equals throws, and the catch ends the thread.
                            for (String l; !(l = in.readLine()).equals("."); )
                                mail.append(l).append("\r\n");
                        }
                    }
                    out.print("221 bye\r\n");
                    // The mail is queued only after the session ends, so received() waits for the
                    // client's QUIT or disconnect.
                    inbox.add(mail.toString());
                } catch (Exception ex) {
                    // Any error stops the server thread, after which every received() times out
                    // and fails.
                    return;
                }
        });
        // As a daemon, the endless accept loop does not keep the JVM running after the tests.
        smtp.setDaemon(true);
        smtp.start();
        // The port goes in as a string and the last two fields are empty. The first test reads
        // these back as null.
        assertThat(admin.admin().setMailParams(DataTable.MAILCONFIG().toXml("localhost", "" + port, "dm@test.org", "DM", "", ""))).isTrue(); // MailConfigDlg
        User me = admin.admin().user(1, true);
        me.personal.mail = "admin@test.org";
        admin.admin().setPersonal(me); // UserEditDlg
    }

    static MimeMessage received() throws Exception {
        // Waits up to ten seconds. A null means nothing arrived and fails the assertion.
        String raw = inbox.poll(10, TimeUnit.SECONDS);
        assertThat(raw).as("a mail reached the SMTP server").isNotNull();
        return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.getBytes("UTF-8")));
    }

    static String text(Part part) throws Exception {
        // For a multipart message it takes the first part, recursing into nested multiparts, so
        // the text body comes before any attachment.
        return part.getContent() instanceof Multipart mp ? text(mp.getBodyPart(0)) : part.getContent().toString();
    }

    /** MailDlg's mail with a file goes out through the stored SMTP settings, from the user's own address. */
    @Test
    void mailFileWithStoredSmtpSettings() throws Exception {
        assertThat(DataTable.MAILCONFIG().rowFromXml(admin.admin().mailParams())).containsExactly("localhost", "" + port, "dm@test.org", "DM", null, null);
        // The trailing semicolon adds no recipient, and two RCPT TO lines arrive.
        Mail.of("a@test.org;b@test.org;", "Отчёт", "See attached").withFile("doc.txt", "hello".getBytes()).send(admin); // MailDlg.sendMail
        MimeMessage m = received();
        assertThat(m.getHeader("X-Rcpt")).containsExactly("<a@test.org>", "<b@test.org>");
        assertThat(m.getFrom()[0]).hasToString("Administrator <admin@test.org>");
        assertThat(m.getSubject()).isEqualTo("Отчёт");
        Multipart parts = (Multipart) m.getContent();
        assertThat(text(parts.getBodyPart(0))).isEqualTo("See attached");
        assertThat(parts.getBodyPart(1).getFileName()).isEqualTo("doc.txt");
        assertThat(parts.getBodyPart(1).getContent()).isEqualTo("hello");
    }

    /** Storing a new version of a file mails its subscribers a link to it. */
    @Test
    void newVersionMailsSubscribers() throws Exception {
        long node = admin.node().addNode(Node.of(-1, 0, "Specs"), 0);
        FileNode fn = FileNode.of(node, -1);
        // The upload fills fn.pos with the new cell's position, which the version and the link
        // check use.
        FileWorker.uploadFileWithCell(fn, upload("spec.txt", "v1")); // STFiles upload
        admin.admin().subscribeFile(admin.node().file(fn), true, node); // STFiles subscribe
        FileWorker.addNewVersion(FileNode.of(node, fn.pos), upload("spec.txt", "v2"), true, "second"); // LoadVersionDlg
        MimeMessage m = received();
        assertThat(m.getHeader("X-Rcpt")).containsExactly("<admin@test.org>");
        assertThat(m.getSubject()).isEqualTo(JobEnv.DB + ". Добавлена новая версия файла");
        // The body is checked in escaped form, with &amp; between parameters, and the node's path
        // in brackets.
        assertThat(text(m)).contains("?conf=" + JobEnv.DB + "&amp;node=" + node + "&amp;forder=" + fn.pos, "(Root\\Specs)");
    }

    static FileData upload(String name, String text) throws Exception {
        UploadOutputStream out = new UploadOutputStream(File.createTempFile("upload", name));
        out.write(text.getBytes());
        out.close();
        return new FileData(name, "text/plain", out);
    }

    /** With mail as second factor, the code goes to the user's address from the configured one; a wrong code ends the session. */
    @Test
    void secondFactorCodeByMail() throws Exception {
        // Mode 2 sends the code by mail, and the sender name, subject and body come from this
        // JSON. #CODE# in the body is replaced by the code.
        admin.admin().setAuthParams("{\"mode\":\"2\",\"sender\":\"Security\",\"mailSubject\":\"Code\",\"mailBody\":\"Your code #CODE#\"}");
        // A fresh login with second factor enabled is what sends the code mail.
        Client login = JobEnv.admin();
        JobUI.open(login);
        assertThat(UIData.data().secondAuthCodeRequired()).isTrue(); // LoginDlg.checkSecondAuth
        MimeMessage m = received();
        assertThat(m.getHeader("X-Rcpt")).containsExactly("<admin@test.org>");
        assertThat(m.getFrom()[0]).hasToString("Security <dm@test.org>");
        assertThat(m.getSubject()).isEqualTo("Code");
        // The code is the text after "Your code ", and it must be four digits.
        String code = text(m).substring("Your code ".length()).trim();
        assertThat(code).matches("\\d{4}");
        assertThat(login.checkSecondAuthCode(code)).isTrue(); // LoginDlg.CodeDlg
        assertThat(login.checkSecondAuthCode("x" + code)).isFalse();
        // After the wrong code the login's client is no longer registered.
        assertThat(Starter.of(JobEnv.DB).getClient(login.guid())).isNull();
        // The first admin's UI is opened again so later tests run under it.
        JobUI.open(admin);
    }

    /** A script's mail action fills in its variables and node links and mails each recipient separately. */
    @Test
    void scriptMailAction() throws Exception {
        int type = admin.conf().setType(Type.of(-1, "Order"));
        int num = admin.conf().addAttr(Attr.str(-1, "No").ofType(type));
        int btn = admin.conf().addAttr(Attr.btn(-1, "Notify").ofType(type));
        long node = admin.node().addNode(Node.of(-1, type, "O-1"), 0);
        admin.node().setCardValue(num, node, "77");
        Script script = admin.mine().attrScriptOrCreate(btn);
        Script.Action mail = Script.Action.create(16, 1, "");
        mail.parent = -1;
        // Two recipients, comma-separated. <No> is filled from the card, giving "Order 77", and
        // {LINK_<node>} becomes an anchor to the node labelled with its name.
        mail.mess = DataTable.MAIL().toXml("x@test.org, y@test.org", "Order <" + num + ">", "Order <" + num + "> is ready: {LINK_" + node + "}", "", "");
        script.objects = new ArrayList<>();
        script.actions = List.of(mail);
        admin.mine().setScriptData(script.id, script, LogEvent.of(713).withId(btn));
        // One mail per recipient, received in the listed order.
        admin.mine().runScript(ScriptRun.of(node, script.id, btn, type)); // ScriptRunner, button 1/<id>
        for (String to : List.of("<x@test.org>", "<y@test.org>")) {
            MimeMessage m = received();
            assertThat(m.getHeader("X-Rcpt")).containsExactly(to);
            assertThat(m.getSubject()).isEqualTo("Order 77");
            assertThat(text(m)).contains("Order 77 is ready: <a href=\"/?conf=" + JobEnv.DB + "&node=" + node + "\">O-1</a>");
        }
    }
}
