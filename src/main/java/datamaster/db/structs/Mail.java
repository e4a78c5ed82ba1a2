/*
 * Builds an e-mail from recipients, subject, body and attachments, then sends it over SMTP through
 * jakarta.mail; it also sends one-time access codes by mail or SMS. A Mail is made with of or
 * script, adjusted with the with* methods and, if wanted, processLinks, then sent with send or
 * sendSeparate. Both send paths call initSMTP before toSend, because initSMTP fills the SMTP
 * fields and sender-name defaults that toSend, mimeMessage and setFromSystem read. Send failures
 * are logged, not thrown.
 */
package datamaster.db.structs;

import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.parseInt;
import static datamaster.utils.DMUtils.parseLong;
import static datamaster.utils.DMUtils.toLog;
import static datamaster.utils.DMUtils.urlEncode;
import static datamaster.utils.StreamDM.singleList;
import static datamaster.utils.StreamDM.streamDM;

import datamaster.db.clients.Client;
import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.User;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.RestCaller;

import jakarta.activation.CommandMap;
import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.activation.MailcapCommandMap;
import jakarta.mail.Authenticator;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.function.Function;

public class Mail {
	
	private String subject;
	private String body;
	/**
	 * Parallel lists: the name at index i belongs to the bytes at index i, and withFile always
	 * adds to both together.
	 */
	private final List<String> attachName = new ArrayList<String>();
	private final List<byte[]> attachFile = new ArrayList<byte[]>();
	private String from = "";
	private List<String> addresses;
	private List<String> addressesCopy;
	private boolean authFrom = false;
	/**
	 * When true, sendSeparate sends one message to all resolved recipients instead of one message
	 * per recipient.
	 */
	private boolean notSeparate = false;
	
	private String smtpServer = "";
	private String smtpPort = "";
	private String smtpFrom = "";
	private String smtpUserName = "";
	private String smtpPwd = "";
	private String smtpFromName = "";
	
	private String messSystem;
	private String messTitle;
	private String messService;
	
	public static Mail of(String recept, String subject, String body) {
		return of(recept, subject, body, "");
	}
	
	public static Mail of(String recept, String subject, String body, String copy) {
		final Mail mail = new Mail();
		mail.subject = subject;
		mail.body = body;
		// A leading "{ALL}" marker (5 characters) is cut off and asks for one shared message; any
		// CC address forces the same.
		if (recept.startsWith("{ALL}")) {
			recept = recept.substring(5);
			mail.notSeparate = true;
		}
		if (isNotEmpty(copy)) mail.notSeparate = true;
		mail.addresses = parseAddresses(recept);
		mail.addressesCopy = parseAddresses(copy);
		return mail;
	}
	private static List<String> parseAddresses(String field) {
		if (field.trim().startsWith(","))
			field = field.trim().substring(1);
		// Semicolons count as commas, and blank entries are dropped, so ", a@x; b@y,," gives [a@x,
		// b@y].
		return streamDM(field.replaceAll(";", ",").split(",")).map(String::trim).filterList(DMUtils::isNotEmpty);
	} 
	
	public static Mail script(String xml, Function<String, String> varPrc, BiFunction<Integer, Integer, List<Map.Entry<String, byte[]> >> fileProc) {
		if (!xml.contains("<MAIL>")) return null;
		// Row columns are read as 0 recipients, 1 subject, 2 body, 3 attachment reference and, if
		// present, 4 CC; only the first four go through varPrc.
		final Object[] row = DataTable.MAIL().rowFromXml(xml);
		String recept = varPrc.apply(assertNull(row[0]));
		String subj = varPrc.apply(assertNull(row[1]));
		String body = varPrc.apply(assertNull(row[2]));
		body = AttrParser.decodeBrackets(body);
		final String copy = row.length > 4 ? assertNull(row[4]) : "";
		final Mail mail = of(recept, subj, body, copy);
		String attach = varPrc.apply(assertNull(row[3]));
		if (isNotEmpty(attach)) {
			// The attachment reference is "document,position": "5,2" calls fileProc(5, 2), and
			// each non-null entry it returns becomes a file.
			String[] ssplit = attach.split(",");
			int ndoc = parseInt(ssplit[0]);
			int pos = parseInt(ssplit[1]);
			List<Map.Entry<String, byte[]>> lst = fileProc.apply(ndoc, pos);
			streamDM(lst).withAll(Objects::nonNull, entry -> mail.withFile(entry.getKey(), entry.getValue()));
		}
		return mail; 
	}
	
	public static void sendAuthCode(String code, String[] codeInfo, Client client) {
		// codeInfo layout: 0 mode, 1 address, 2 sender, 3 SMS service, 4 login, 5 password, 6
		// subject, 7 body template.
		int mode = parseInt( codeInfo[0] );                 // 1 = e-mail, otherwise SMS
		String address = codeInfo[1];                       // mail or phone
		// The template gets the code in place of #CODE#: "Code: #CODE#" with code 1234 gives
		// "Code: 1234"; an empty template sends the bare code.
		String body = isEmpty( codeInfo[7] ) ? code : codeInfo[7].replace("#CODE#", code);
		if (mode == 1) {
			String subject = isEmpty( codeInfo[6] ) ? "Access code" : codeInfo[6];
			of(address, subject, body).withFromAuth(codeInfo[2]).send(client);
		}
		else {   // sms
		    int smsService = parseInt( codeInfo[3] );            // 1 = SMSC.RU
			String smsLogin = assertNull(codeInfo[4]);
			String smsPwd = assertNull(codeInfo[5]);
			// No other service value is handled, so for those no SMS goes out.
			if (smsService == 1) {
				// SMS_URL in <db>.properties points the gateway elsewhere
				String url = (isEmpty(client.configSmsUrl()) ? "https://smsc.ru/sys/send.php" : client.configSmsUrl()) + "?login=" +urlEncode(smsLogin)+ 
						"&psw=" +urlEncode(smsPwd)+ "&phones=" +urlEncode(address)+ "&mes=" +urlEncode(body);   
				String res = RestCaller.restCallPublic(url);
				toLog("Mail.sendSmsCode:", null, new Object[] { res, address });
			}
		}
	}
	
	public Mail withFile(String name, byte[] data) {
		this.attachName.add(name);
		this.attachFile.add(data);
		return this;
	}
	
	public Mail withFrom(String from) {
		this.from = from;
		return this;
	}
	
	public Mail withFromAuth(String from) {
		this.from = from;
		this.authFrom = true;
		return this;
	}
	
	/**
	 * Wraps the body in an HTML page with line breaks as <br>, so bodyType will then choose
	 * text/html.
	 */
	public void processLinks(BiFunction<Long, Integer, String> processor) {
		String res = "<html><body lang=RU link=blue vlink=purple>" + body.replace("\n", "<br>") + "</body></html>";
		int searchFrom = 0;   // links that can't be parsed are left in place and skipped
		while (res.indexOf("{LINK_", searchFrom) >= 0) {
			int st = res.indexOf("{LINK_", searchFrom);
			int end = res.indexOf("}", st);
			if (end < 0) { searchFrom = st + 6; continue; }
			// "{LINK_12_3}" gives node 12 and pos 3; "{LINK_7}" gives node 7 and pos -1.
			String snode = res.substring(st + 6, end);
			long node; int pos = -1;
			if (snode.contains("_")) {
				String[] ssplit = snode.split("[_]");
				node = parseLong(ssplit[0]);
				pos = parseInt( ssplit[1] );
			}
			else node = parseLong(snode);
			// Every copy of the same placeholder is replaced at once; a node of -1 leaves the
			// placeholder and moves the search past it.
			if (node != -1)
				res = res.replace("{LINK_" +snode+ "}", processor.apply( node, pos ));
			else
				searchFrom = st + 6;
		}
		body = res;
	}
	
	public void send(Client client) {
		// The connection is closed when sending ends, even if it fails.
		try (ConnectItem con = client.connectItem()) {
			send(con);
		}
	}
	
	public void send(ConnectItem con) {
		initSMTP(con);
		try { toSend(con); }
		catch (Exception ex) { toLog("Mail.sendMail", ex, new Object[] { addresses, subject }); }
	}
	
	public void sendSeparate(ConnectItem con) {
		// Entries without "@" are read as user ids and turned into that user's mail; the current
		// user and users who can't get mail are dropped.
		final List<String> realAdresses = streamDM(addresses).map(rcp -> {
			String addr = "";
			if (!rcp.contains("@")) {
				long idu = parseLong(rcp);
				if (idu != -1 && con.user() != idu) {
					final User ug = con.iadmin().user(idu, true);
					if ( canMail(ug) ) addr = ug.personal.mail;
				}
			}
			else addr = rcp;
			return addr;
		}).filterList(DMUtils::isNotEmpty);
		if (isNotEmpty(realAdresses)) {
			initSMTP(con);
			if (notSeparate)  {
				addresses = realAdresses;
				try { toSend(con); }
				catch (Exception ex) { 
					toLog("Mail.sendMail", ex, new Object[] { addresses, subject }); 
				}
			}
			else
				realAdresses.forEach(addr -> {
					// The addresses field is overwritten for each send, so afterwards it holds
					// only the last address.
					addresses = singleList(addr);
					try { toSend(con); }
					catch (Exception ex) { 
						toLog("Mail.sendMail", ex, new Object[] { addresses, subject }); 
					}
				});
		}
	}

	private void toSend(ConnectItem con) throws Exception {
		MimeMessage message = mimeMessage();
		// With no SMTP password and no explicit sender, the current user's mail and title are
		// used, or smtpFrom with the configured name if the user has none.
		if (isEmpty(smtpPwd) && isEmpty(from)) {
			final String userMail = con.iadmin().userMail(con.user());
			if (isNotEmpty(userMail))
				setFrom(message, userMail, con.iadmin().userTitle(con.user()));
			else
				setFrom(message, smtpFrom, realFromName());
		}
		else setFromSystem(message);
		addresses.forEach(mailTo -> addRecipient(message, mailTo));
		// streamDM is used here, while TO uses forEach directly, because addressesCopy may be
		// empty after parsing.
		streamDM(addressesCopy).forEach(mailCopy -> addRecipientCopy(message, mailCopy));
		message.setSubject(subject, "utf-8");
		
		BodyPart bodyPart = new MimeBodyPart();
		bodyPart.setContent(body, bodyType());
		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(bodyPart);
		
        final List<File> tempFiles = new ArrayList<File>();
        for (int i = 0; i < attachName.size(); i++) {
            // Attachments with an empty name or empty data are skipped.
            if (isNotEmpty(attachName.get(i)) && !isEmpty(attachFile.get(i))) {
                // Each attachment gets its own new temp file, ending with DMUtils.wrapRnd of the
                // 1-based index and the bare file name; the mail still shows the original name.
                // The temp files are deleted once the send ends.
                File file = File.createTempFile("mail", DMUtils.wrapRnd(i+1) + new File(attachName.get(i)).getName());
                tempFiles.add(file);
				IOWorker.writeFileBinary(file, attachFile.get(i));
                BodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(new FileDataSource(file)));
                part.setFileName(attachName.get(i));
                multipart.addBodyPart(part);
            }
        }
		message.setContent(multipart);
		try { Transport.send(message); }
		finally { tempFiles.forEach(File::delete); }
	}
	
	private void setFromSystem(MimeMessage message) {
		// The address is always smtpFrom; only the display name varies, and an empty from leaves
		// it blank.
		String name = "";
		if (authFrom) name = from;
		else if (isNotEmpty(from)) {
			// "-1" or the system name (any case) falls back to the configured sender name; any
			// other value gets the title appended.
			if ("-1".equals(from) || messSystem.equalsIgnoreCase(from))
				name = realFromName();
			else
				name = from + " " + DMUtils.wrapRnd(messTitle);
		}
		setFrom(message, smtpFrom, name);
	}
	
	private void setFrom(MimeMessage message, String mail, String name) {
		try { 
			// A failed sender address is only logged, so the message is still sent without the
			// intended From.
			message.setFrom(isEmpty(name) ? new InternetAddress(mail) : new InternetAddress(mail, name, "utf-8"));
		}
		catch (Exception ex) {
			toLog("Mail.setFrom", ex, new Object[]{ mail, name });
		}
	}
	
	private String realFromName() {
		// The configured display name wins; the service name is the default.
		return isEmpty(smtpFromName) ? messService : smtpFromName;
	}

	private String bodyType() {
		// A simple content check: any of these HTML marks makes the whole body HTML, otherwise
		// plain text.
		if (body.contains("<html") || body.contains("&nbsp;") || body.contains("<p>") || body.contains("</a>"))
			 return "text/html; charset=utf-8";
		else return "text/plain; charset=utf-8";
	}
	
	private void addRecipient(MimeMessage message, String mail) {
		try {
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(mail));
		} catch (Exception ex) {
			toLog("Mail.addRecipient", ex, new Object[]{ mail });
		}
	}
	
	private void addRecipientCopy(MimeMessage message, String mail) {
		try {
			message.addRecipient(Message.RecipientType.CC, new InternetAddress(mail));
		} catch (Exception ex) {
			toLog("Mail.addRecipientCopy", ex, new Object[]{ mail });
		}
	}

	private void initSMTP(ConnectItem con) {
		// Column order differs from field order: 3 is the display name, 4 the user name and 5 the
		// password.
		Object[] row = DataTable.MAILCONFIG().rowFromXml( con.iadmin().mailParams() );
		smtpServer = DMUtils.assertNull( row[0] );
		smtpPort = DMUtils.assertNull( row[1] );
		smtpFrom = DMUtils.assertNull( row[2] );
		smtpUserName = DMUtils.assertNull( row[4] );
		smtpPwd = DMUtils.assertNull( row[5] );
		smtpFromName = DMUtils.assertNull( row[3] );
		
		// These defaults are set on every send and feed setFromSystem and realFromName.
		messSystem = "System";
		messTitle = "BPMN Processor";
		messService = "Datamaster";
		prepareMailcap();
	}
	
	/**
	 * Registers content handlers for the MIME types the message parts use, on the process-wide
	 * default command map.
	 */
	private void prepareMailcap() {
		CommandMap cm = CommandMap.getDefaultCommandMap();
	    MailcapCommandMap mc = (MailcapCommandMap) cm;
	    mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
	    mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
	    mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
	    mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
	    mc.addMailcap("message/rfc822;; x-java-content- handler=com.sun.mail.handlers.message_rfc822");
	    CommandMap.setDefaultCommandMap(mc);
	}
	
	private MimeMessage mimeMessage() {
		// A fresh set per message with the JVM-wide system properties as defaults; the keys set
		// here apply to this message only, and keys it skips keep the system values.
		Properties properties = new Properties(System.getProperties());
		properties.setProperty("mail.smtp.host", smtpServer);
		if (isNotEmpty(smtpPort))
			properties.setProperty("mail.smtp.port", smtpPort);
		// No password means an unauthenticated session with SSL and STARTTLS switched off.
		if (isEmpty(smtpPwd)) {
			properties.put("mail.smtp.auth", "false");
			properties.put("mail.smtp.ssl.enable", "false");
			properties.put("mail.smtp.starttls.enable", "false");
			return new MimeMessage(Session.getInstance(properties));
		}
		properties.put("mail.smtp.auth", "true");
		// Port 587 turns on STARTTLS, 465 turns on SSL, 25 turns both off; other ports leave these
		// keys unchanged.
		if ("587".equals(smtpPort)) properties.put("mail.smtp.starttls.enable", "true");
		else if ("465".equals(smtpPort)) properties.put("mail.smtp.ssl.enable", "true");
		else if ("25".equals(smtpPort)) {
			properties.put("mail.smtp.ssl.enable", "false");
			properties.put("mail.smtp.starttls.enable", "false");
		}
		SMTPAuthenticator auth = new SMTPAuthenticator(smtpUserName, smtpPwd);
		return new MimeMessage(Session.getInstance(properties, auth)); 
	}
	
	private boolean canMail(User ui) {
		// A user gets mail only if present, opted in with sendMails, and having a non-empty
		// personal mail.
		return ui != null && ui.sendMails && ui.personal != null && isNotEmpty(ui.personal.mail);
	}
	
    /**
     * Gives the session the SMTP user name and password from initSMTP whenever the server asks for
     * login.
     */
    private static class SMTPAuthenticator extends Authenticator	{
    	private final String userName;
    	private final String pwd;
    	SMTPAuthenticator(String userName, String pwd)
        {
            super();
            this.userName = userName;
            this.pwd = pwd;
        }
        public PasswordAuthentication getPasswordAuthentication()
        {
            return new PasswordAuthentication(userName, pwd);
        }
    }
}
