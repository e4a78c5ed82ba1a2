/*
 * Starts a real SMTP server (GreenMail, from Maven Central) on 127.0.0.1, SMTP port 3025 and IMAP port 3143
 * by default, that takes mail for any address without a password, and prints each mail it delivers:
 * the envelope recipient whose box got it, From, To, Cc, subject, the text of the body and the name and size of each attachment.
 * Every recipient's box can also be read over IMAP (user = address, password = address).
 * Usage: MailLauncher [smtpPort] [imapPort]; the program then takes, in Администрирование › Доступ ›
 * Настройка почтового сервиса: server localhost, port 3025, any sender address, no user and no password.
 */
package mailstub;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailLauncher {

    public static void main(String[] args) throws Exception {
        int smtp = args.length > 0 ? Integer.parseInt(args[0]) : 3025;
        int imap = args.length > 1 ? Integer.parseInt(args[1]) : 3143;
        GreenMail mail = new GreenMail(new ServerSetup[] {
                new ServerSetup(smtp, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(imap, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)})
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        Runtime.getRuntime().addShutdownHook(new Thread(mail::stop));
        System.out.println("SMTP on localhost:" + smtp + ", IMAP on localhost:" + imap);
        // each recipient of the envelope (To, Cc and Bcc) gets a copy in the inbox of its own user
        Map<String, Integer> shown = new HashMap<>();
        while (true) {
            mail.waitForIncomingEmail(1000, shown.values().stream().mapToInt(Integer::intValue).sum() + 1);
            for (GreenMailUser user : mail.getUserManager().listUser()) {
                List<StoredMessage> inbox = mail.getManagers().getImapHostManager().getInbox(user).getMessages();
                for (int i = shown.getOrDefault(user.getEmail(), 0); i < inbox.size(); i++)
                    print(user.getEmail(), inbox.get(i).getMimeMessage());
                shown.put(user.getEmail(), inbox.size());
            }
        }
    }

    private static void print(String envelopeTo, MimeMessage m) throws Exception {
        StringBuilder out = new StringBuilder("=== mail delivered to ").append(envelopeTo).append('\n');
        out.append("From: ").append(list(m.getFrom())).append('\n');
        out.append("To: ").append(list(m.getRecipients(Message.RecipientType.TO))).append('\n');
        out.append("Cc: ").append(list(m.getRecipients(Message.RecipientType.CC))).append('\n');
        out.append("Subject: ").append(m.getSubject()).append('\n');
        parts(m, out);
        System.out.println(out);
    }

    private static void parts(Part part, StringBuilder out) throws Exception {
        Object content = part.getContent();
        if (content instanceof Multipart mp) {
            for (int i = 0; i < mp.getCount(); i++)
                parts(mp.getBodyPart(i), out);
        } else if (part.getFileName() != null) {
            out.append("Attachment: ").append(part.getFileName()).append(" (").append(part.getInputStream().readAllBytes().length).append(" bytes)\n");
        } else
            out.append("Body (").append(part.getContentType()).append("):\n").append(content).append('\n');
    }

    private static String list(Address[] addresses) {
        return addresses == null ? "" : String.join(", ", Arrays.stream(addresses).map(Address::toString).toArray(String[]::new));
    }
}
