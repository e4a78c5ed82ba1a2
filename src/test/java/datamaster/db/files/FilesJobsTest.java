package datamaster.db.files;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.upload.receivers.FileData;
import com.vaadin.flow.component.upload.receivers.UploadOutputStream;
import datamaster.db.ClientsManager;
import datamaster.db.JobEnv;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.User;
import datamaster.db.structs.ConfCommonData;
import datamaster.uiflow.ui.JobUI;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.*;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import welvilio.actions.ScriptRunner;
import welvilio.api.APIManager;
import welvilio.common.FileWorker;

/** Files through STFiles' and FileWorker's calls and the viewer's call back (/api/none/filetoken). */
class FilesJobsTest {
    static Client c;

    @BeforeAll
    static void start() throws Exception {
        JobEnv.start();
        JobEnv.needSolr();
        c = JobEnv.admin();
        JobUI.open(c);
        // the configurator's file parameters: original name (1), who uploaded it (32)
        ConfCommonData conf = c.conf().confCommonData();
        conf.fileParam = 1 | 32;
        c.conf().setConfCommonData(conf, "fileParam");
    }

    static FileData data(String name, String text) throws Exception {
        UploadOutputStream out = new UploadOutputStream(File.createTempFile("upload", name));
        out.write(text.getBytes());
        out.close();
        return new FileData(name, "", out);
    }

    /** A file in a new cell, as a drop on the STFiles grid. */
    static FileNode attach(long node, String name, String text) throws Exception {
        FileNode fn = FileNode.of(node, -1);
        FileWorker.uploadFileWithCell(fn, data(name, text));
        return FileNode.of(node, fn.pos);
    }

    static String text(FileNode fn) {
        byte[] b = c.storage().fileBytes(fn);
        return b == null ? null : new String(b);
    }

    /** The viewer's request: header token, header cmd (operation), body. */
    static MockHttpServletResponse viewer(String token, int cmd, String body) throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/api/none/filetoken");
        req.addHeader("token", token);
        req.addHeader("cmd", cmd);
        req.setContent(body.getBytes());
        MockHttpServletResponse resp = new MockHttpServletResponse();
        APIManager.process("filetoken", ClientsManager.MAIN.fileTokenConfig(token), req, resp);
        return resp;
    }

    /** A file token for the viewer, as FileWorker.openFileResource and signFileResource make it. */
    static String token(FileNode fn) {
        FileNode f = FileNode.of(fn.node, fn.pos);
        String token = f.token = "tk" + System.nanoTime();
        assertThat(c.storage().viewerPrepareFile(f)).isTrue();
        ClientsManager.MAIN.putFileToken(token, c.guid(), JobEnv.DB);
        return token;
    }

    @Test
    void openViewDownload() throws Exception {
        long n = c.node().addNode(Node.of(-1, 0, "e1"), 0);
        FileNode pdf = attach(n, "a.pdf", "%PDF body");
        assertThat(c.storage().checkFile(pdf).codeName()).isEqualTo("a.pdf_" + n + ".pdf");
        // the viewer copies the file by its token, once (op 0); media: it asks the path in storage (op 1)
        String tk = token(pdf);
        File target = File.createTempFile("viewer", ".pdf");
        assertThat(viewer(tk, 0, target.getPath()).getStatus()).isEqualTo(200);
        assertThat(Files.readString(target.toPath())).isEqualTo("%PDF body");
        assertThat(c.storage().prepareViewerFile(tk, target.getPath(), true)).isFalse();
        FileNode mp4 = attach(n, "clip.mp4", "video");
        assertThat(c.storage().checkFile(mp4).isVideo()).isTrue();
        assertThat(viewer(token(mp4), 1, "").getContentAsString()).isEqualTo(JobEnv.files.resolve(c.node().file(mp4)).toString());
        // download; a link cell opens its URL; an empty cell; a file gone from storage
        FileNode txt = attach(n, "b.txt", "plain");
        assertThat(c.storage().file(txt, target)).isTrue();
        assertThat(Files.readString(target.toPath())).isEqualTo("plain");
        c.node().addFileCell("site", 1, n);
        c.node().setFile(FileNode.of(n, 1003), "http://example.org/doc", 0L);
        assertThat(c.storage().checkFile(FileNode.of(n, 1003)).isURL()).isEqualTo("http://example.org/doc");
        c.node().addFileCell("empty", 0, n);
        assertThat(c.storage().checkFile(FileNode.of(n, 1004)).isEmpty()).isTrue();
        Files.delete(JobEnv.files.resolve(c.node().file(txt)));
        assertThat(c.storage().checkFile(txt).isNotFound()).isTrue();
    }

    @Test
    void attachIndexAndSearch() throws Exception {
        long n = c.node().addNode(Node.of(-1, 0, "e3"), 0);
        attach(n, "first.txt", "one");
        FileData up = data("second.txt", "zebrafish swims");
        FileNode fn = FileNode.of(n, -1);
        FileWorker.uploadFileWithCell(fn, up);
        // a new cell after the others, named after the file; the upload is removed; the text is indexed
        assertThat(c.node().files(n)).contains(List.of("1001", n + "_doc1002.txt", "second.txt"));
        assertThat(up.getFile()).doesNotExist();
        assertThat(c.node().fileExtraAttrs(n + "_doc1002.txt")).containsEntry(1, "second.txt").containsEntry(32, "Administrator");
        c.runC(ci -> ci.solrFile().commit());
        assertThat(c.storage().search("zebrafish")).extracting(r -> r[0]).containsExactly(n + "_doc1002.txt");
    }

    @Test
    void fileCells() throws Exception {
        long n = c.node().addNode(Node.of(-1, 0, "e4"), 0);
        FileNode a = attach(n, "a.txt", "A"), b = attach(n, "b.txt", "B"), d = attach(n, "d.txt", "D");
        assertThat(c.node().setFileCell(b, "renamed")).isTrue();
        assertThat(c.node().fileNodeCells(n)).extracting(t -> t.name).containsExactly("a.txt", "renamed", "d.txt");
        // deleting a cell moves the next files down
        FileWorker.delFileCell(b);
        assertThat(c.node().fileNodeCells(n)).extracting(t -> t.name).containsExactly("a.txt", "d.txt");
        assertThat(text(b)).isEqualTo("D");
        assertThat(c.node().file(d)).isEmpty();
        // unlinking a file (STFiles)
        c.storage().removeSign(a);
        c.node().setFile(a, "", -1L);
        assertThat(c.storage().checkFile(a).isEmpty()).isTrue();
    }

    @Test
    void rightsAndSubscription() throws Exception {
        long n = c.node().addNode(Node.of(-1, 0, "e5"), 0);
        FileNode fn = attach(n, "r.txt", "secret");
        String file = c.node().file(fn);
        Client guest = JobEnv.login(2, "guest", false);
        // guest views by its group's node right, unless the file's view list leaves it out; it may not attach
        assertThat(guest.storage().fileBytes(fn)).isNotNull();
        assertThat(c.admin().setFileUsers(file, n, "Administrator", null, null)).isTrue();
        assertThat(guest.storage().checkFile(fn).isNoRights()).isTrue();
        assertThat(guest.storage().fileBytes(fn)).isNull();
        c.admin().setFileUsers(file, n, "Administrator; guest", null, null);
        assertThat(new String(guest.storage().fileBytes(fn))).isEqualTo("secret");
        assertThat(guest.storage().setFile(fn.withOrigin("x.txt"), data("x.txt", "x").getFile())).isEmpty();
        // the subscribers' mail addresses for the version mails
        User me = c.admin().user(1, true);
        me.personal.mail = "admin@example.org";
        c.admin().setPersonal(me);
        c.admin().subscribeFile(file, true, n);
        assertThat(c.admin().checkFileRight(fn, 2)).isTrue();
        assertThat(c.admin().fileSubscribes(file)).containsExactly("admin@example.org");
        c.admin().subscribeFile(file, false, n);
        assertThat(c.admin().fileUsers(file)).containsExactly("Administrator; guest", "", "");
    }

    @Test
    void fileVersions() throws Exception {
        long n = c.node().addNode(Node.of(-1, 0, "e7"), 0);
        FileNode fn = attach(n, "v.txt", "v0");
        // take to edit: the first version made from the file, the new one checked out
        String v = FileWorker.addVersion(fn, "");
        assertThat(v).isEqualTo("0.2.0");
        assertThat(c.node().versions(fn)).extracting(r -> r.get(0) + r.get(1) + r.get(2)).containsExactly("0.1.01", "0.2.01");
        assertThat(c.node().workingVersion(fn)).containsExactly("0.2.0");
        // check in as actual: the cell's file becomes the new content
        assertThat(FileWorker.endWorkVersion(v, FileNode.of(n, fn.pos, v), true, "edited", data(".txt", "v1").getFile())).isTrue();
        assertThat(text(fn)).isEqualTo("v1");
        assertThat(c.node().versions(fn)).extracting(r -> r.get(0) + r.get(1) + r.get(2) + r.get(4)).containsExactly("0.1.0", "0.2.01edited");
        // a version uploaded (LoadVersionDlg), not actual; deleted
        FileNode v1 = FileNode.of(n, fn.pos, "1.0.0");
        FileWorker.addNewVersion(v1, data("w.txt", "v2"), false, "new");
        assertThat(text(v1)).isEqualTo("v2");
        assertThat(text(fn)).isEqualTo("v1");
        assertThat(c.node().delVersion(v1)).isTrue();
        assertThat(c.node().versions(fn)).hasSize(2);
        // a version uploaded right after the file, actual: the first version made from the file, the new one has its file
        FileNode g = attach(n, "g.txt", "g0");
        FileWorker.addNewVersion(FileNode.of(n, g.pos), data("g.txt", "g1"), true, "next");
        assertThat(c.node().versions(g)).extracting(r -> r.get(0) + r.get(1) + " " + r.get(7))
                .containsExactly("0.1.0 " + n + "_doc1002v0_1_0.txt", "0.1.0.11 " + n + "_doc1002v0_1_0_1.txt");
        assertThat(text(g)).isEqualTo("g1");
    }

    static KeyPair keys;

    /** A detached CMS signature (SHA-256 with RSA, signed attributes) with its certificate, in Base64 as the plug-in gives it. */
    static String sign(byte[] data, long serial) throws Exception {
        X509V1CertificateGenerator gen = new X509V1CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(serial));
        gen.setIssuerDN(new X500Principal("CN=Test CA"));
        gen.setSubjectDN(new X500Principal("CN=Signer " + serial));
        gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlgorithm("SHA256WithRSA");
        X509Certificate cert = gen.generate(keys.getPrivate());
        DERSequence sha256 = new DERSequence(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1"));
        ASN1ObjectIdentifier dataOid = new ASN1ObjectIdentifier("1.2.840.113549.1.7.1");
        DERSet attrs = new DERSet(new ASN1Encodable[]{attr("1.2.840.113549.1.9.3", dataOid),
                attr("1.2.840.113549.1.9.4", new DEROctetString(MessageDigest.getInstance("SHA-256").digest(data))),
                attr("1.2.840.113549.1.9.5", new DERUTCTime(new Date()))});
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(keys.getPrivate());
        s.update(attrs.getEncoded(ASN1Encoding.DER));
        DERSequence signer = new DERSequence(new ASN1Encodable[]{new ASN1Integer(1), new DERSequence(new ASN1Encodable[]{
                ASN1Primitive.fromByteArray(cert.getIssuerX500Principal().getEncoded()), new ASN1Integer(serial)}), sha256,
                new DERTaggedObject(false, 0, attrs), new DERSequence(new ASN1ObjectIdentifier("1.2.840.113549.1.1.1")), new DEROctetString(s.sign())});
        DERSequence signed = new DERSequence(new ASN1Encodable[]{new ASN1Integer(1), new DERSet(sha256), new DERSequence(dataOid),
                new DERTaggedObject(false, 0, new DERSet(ASN1Primitive.fromByteArray(cert.getEncoded()))), new DERSet(signer)});
        return Base64.getEncoder().encodeToString(new DERSequence(new ASN1Encodable[]{
                new ASN1ObjectIdentifier("1.2.840.113549.1.7.2"), new DERTaggedObject(true, 0, signed)}).getEncoded());
    }

    static DERSequence attr(String oid, ASN1Encodable val) {
        return new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier(oid), new DERSet(val)});
    }

    /** Algorithm and validity of each signature (SignaturesInfo). */
    static List<String> valid(FileNode fn) {
        return c.storage().checkSign(fn).stream().map(s -> new String(s.get(2)) + ":" + new String(s.get(6))).toList();
    }

    @Test
    void signCheckRemove() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        keys = g.generateKeyPair();
        long n = c.node().addNode(Node.of(-1, 0, "e8"), 0);
        FileNode fn = attach(n, "s.txt", "to sign");
        byte[] data = "to sign".getBytes();
        // the viewer gets the hashes (op 2), the plug-in signs, the viewer puts the signatures (op 3), the script resumes
        String tk = token(fn);
        assertThat(viewer(tk, 2, "RSA%%" + tk).getContentAsString()).isEqualTo(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data)));
        assertThat(viewer(tk, 3, tk + "##" + sign(data, 1)).getContentAsString()).isEqualTo("1");
        assertThat(ScriptRunner.waitGuids).contains(c.guid());
        // the same certificate again is a double; another one is added
        assertThat(c.storage().putSigns(List.of(token(fn)), List.of(sign(data, 1)))).isEqualTo("0");
        assertThat(c.storage().putSigns(List.of(token(fn)), List.of(sign(data, 2)))).isEqualTo("1");
        // valid, the signer; a changed file is no longer; delete one, then all
        assertThat(valid(fn)).containsExactly("SHA256:1", "SHA256:1");
        assertThat(new String(c.storage().checkSign(fn).get(1).get(0))).contains("Signer 2");
        c.storage().setFile(fn.withOrigin("s.txt"), data(".txt", "changed").getFile());
        assertThat(valid(fn)).containsExactly("SHA256:0", "SHA256:0");
        c.storage().removeSign(FileNode.of(n, fn.pos), 0);
        assertThat(valid(fn)).hasSize(1);
        // the last one removed by its index: the file shows as not signed (STFiles.sigPanel)
        c.storage().removeSign(FileNode.of(n, fn.pos), 0);
        assertThat(c.storage().checkFile(FileNode.of(n, fn.pos, "", "SIG")).canSign()).isFalse();
        assertThat(c.storage().removeSign(FileNode.of(n, fn.pos))).isTrue();
        assertThat(c.storage().checkSign(fn)).isNull();
    }

    @Test
    void stampFromViewer() throws Exception {
        long n = c.node().addNode(Node.of(-1, 0, "e10"), 0);
        FileNode fn = attach(n, "contract.pdf", "%PDF original");
        // the viewer sends the stamped PDF (op 5), or the one with a QR code (op 6): each a new actual version
        assertThat(viewer(token(fn), 5, "%PDF stamped").getStatus()).isEqualTo(200);
        assertThat(text(fn)).isEqualTo("%PDF stamped");
        assertThat(c.node().fileExtraAttrs(c.node().file(fn))).containsEntry(1, "contract_stamp.pdf");
        viewer(token(fn), 6, "%PDF qr");
        assertThat(c.node().versions(fn)).extracting(r -> r.get(0) + r.get(1)).containsExactly("0.1.0", "0.1.0.1", "0.1.0.1.11");
        assertThat(text(fn)).isEqualTo("%PDF qr");
    }

    @Test
    void infoAndMeta() throws Exception {
        long n = c.node().addNode(Node.of(-1, 0, "e13"), 0);
        FileNode fn = attach(n, "i.txt", "12345");
        assertThat(FileWorker.fileInfo(fn)).hasSize(4).first().isEqualTo("5");
        assertThat(FileWorker.fileMeta(fn)).containsEntry("resourcename", n + "_doc1001.txt").containsKey("content-type");
    }
}
