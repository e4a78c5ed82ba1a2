// Replacement of the file viewer web app /dmViewer/ (no registry serves it), served by the program itself.
package dmviewer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.tika.Tika;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement of the file viewer web app that the program opens under /dmViewer/ on its own host and
 * port (FileWorker.viewMasterUrl); served by the program itself (stubs/addons, registered through
 * META-INF/spring.factories). Pages: pdf, img, media (the file's bytes), sign and pdfSign (signed by
 * SigningDevice, a stand-in of the signing device), pdfStamp (a stamp put on the PDF with PDFBox) and
 * pdfCompare (the given pages of two PDFs side by side). Every file comes through the program's call-back
 * {@code <urlPath>/api/none/filetoken}: ops 0/4 copy the file into a temporary folder, 2 answers hashes,
 * 3 stores signatures, 5/6 store the stamped PDF as a new version.
 */
@RestController
@RequestMapping("/dmViewer")
public class ViewerController {

    private static final String HTML = "text/html;charset=UTF-8";
    private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "dmViewer");
    /** Files fetched, by token and by the name in config (pdfCompare finds the PDFs of its panels by name). */
    private static final Map<String, File> FILES = new ConcurrentHashMap<>();
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();

    @GetMapping(value = {"/pdf", "/img"}, produces = HTML)
    public String view(HttpServletRequest req, @RequestParam String token, @RequestParam String config) {
        if (file(token, config, 0) == null) return page("<p>Файл не найден</p>");
        return page(req.getRequestURI().endsWith("/pdf") ? frame(req) : "<img src='" + media(req) + "'>");
    }

    /** The file's bytes (ranges too), as the source of the program's video and audio players. */
    @GetMapping("/media")
    public ResponseEntity<Resource> media(@RequestParam String token, @RequestParam String config) throws Exception {
        File f = file(token, config, 0);
        if (f == null) return ResponseEntity.notFound().build();
        return ResponseEntity.ok().contentType(MediaType.parseMediaType(new Tika().detect(f)))
                .body(new FileSystemResource(f));
    }

    /** sign?token=T1=T2=…: the files' hashes (op 2) signed by the device, the signatures handed back (op 3). */
    @RequestMapping(value = {"/sign", "/pdfSign"}, produces = HTML)
    public String sign(HttpServletRequest req, @RequestParam String token, @RequestParam String config) throws Exception {
        String[] tokens = token.split("=");
        String shown = req.getRequestURI().endsWith("/pdfSign") && file(token, config, 4) != null ? frame(req) : "";
        if (!"POST".equals(req.getMethod()))
            return page(form("Файлов для подписи: " + tokens.length, "<button>Подписать</button>") + shown);
        String urlPath = config(config)[0];
        String hashes = call(urlPath, tokens[0], 2, SigningDevice.ALGO + "%%" + String.join("%%", tokens));
        List<String> signs = new ArrayList<>();
        if (hashes != null)
            for (String hash : hashes.split("%%")) signs.add(SigningDevice.sign(hash));
        String res = signs.size() != tokens.length ? null
                : call(urlPath, tokens[0], 3, String.join("%%", tokens) + "##" + String.join("%%", signs));
        return page(form("1".equals(res) ? "Подписано файлов: " + signs.size() : "Подпись не сохранена", "") + shown);
    }

    /** pdfStamp?token=&config=&stamp=: the stamp (and a QR code of it) put on the last page, saved by op 5 (6). */
    @RequestMapping(value = "/pdfStamp", produces = HTML)
    public String stamp(HttpServletRequest req, @RequestParam String token, @RequestParam String config,
                        @RequestParam(defaultValue = "") String stamp) throws Exception {
        File f = file(token, config, 4);
        if (f == null) return page("<p>Файл не найден</p>");
        if (!"POST".equals(req.getMethod()))
            return page(form("Штамп: " + HtmlUtils.htmlEscape(stamp), "<button name='qr' value='0'>Поставить штамп</button>"
                    + "<button name='qr' value='1'>Штамп и QR-код</button>") + frame(req));
        boolean qr = "1".equals(req.getParameter("qr"));
        String res = call(config(config)[0], token, qr ? 6 : 5, stamped(f, stamp, qr));
        return page(form(res != null ? "Штамп поставлен: новая версия файла сохранена" : "Штамп не сохранен", ""));
    }

    /** pdfCompare?config= with name1==name2==page1==page2: the two pages side by side. */
    @GetMapping(value = "/pdfCompare", produces = HTML)
    public String compare(@RequestParam String config) {
        String[] p = (config(config)[1] + "==== ==== ").split("==");
        StringBuilder sb = new StringBuilder("<div class='pair'>");
        for (int i = 0; i < 2; i++)
            sb.append(FILES.containsKey(p[i]) ? "<img src='page?name=" + enc(p[i]) + "&amp;page=" + enc(p[i + 2].trim()) + "'>"
                    : "<p>Документ не открыт</p>");
        return page(sb.append("</div>").toString());
    }

    /** A page (1-based; the first when not given) of a PDF already fetched, as a PNG image. */
    @GetMapping(value = "/page", produces = "image/png")
    public ResponseEntity<byte[]> pageImage(@RequestParam String name, @RequestParam(defaultValue = "") String page) throws Exception {
        File f = FILES.get(name);
        if (f == null) return ResponseEntity.notFound().build();
        try (PDDocument doc = PDDocument.load(f); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            int n = page.matches("\\d+") ? Integer.parseInt(page) : 1;
            ImageIO.write(new PDFRenderer(doc).renderImageWithDPI(Math.max(0, Math.min(n, doc.getNumberOfPages()) - 1), 96),
                    "png", out);
            return ResponseEntity.ok(out.toByteArray());
        }
    }

    static byte[] stamped(File f, String stamp, boolean qr) throws Exception {
        try (PDDocument doc = PDDocument.load(f); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = doc.getPage(doc.getNumberOfPages() - 1);
            PDRectangle box = page.getMediaBox();
            PDFont font = PDType0Font.load(doc, PDDocument.class.getResourceAsStream(
                    "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"));
            String[] lines = stamp.replaceAll("[\\p{Cntrl}&&[^\n]]", "").split("\n");
            float x = box.getLowerLeftX() + 36, y = box.getLowerLeftY() + 36, h = 14 * lines.length + 8, w = 0;
            for (String line : lines) w = Math.max(w, font.getStringWidth(line) / 1000 * 11);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                cs.setStrokingColor(0f, 0f, 0.6f);
                cs.setNonStrokingColor(0f, 0f, 0.6f);
                cs.addRect(x, y, w + 12, h);
                cs.stroke();
                cs.beginText();
                cs.setFont(font, 11);
                cs.newLineAtOffset(x + 6, y + h - 15);
                for (String line : lines) {
                    cs.showText(line);
                    cs.newLineAtOffset(0, -14);
                }
                cs.endText();
                if (qr)
                    cs.drawImage(LosslessFactory.createFromImage(doc, MatrixToImageWriter.toBufferedImage(new QRCodeWriter()
                            .encode(stamp, BarcodeFormat.QR_CODE, 144, 144, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8")))),
                            x + w + 24, y, 72, 72);
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** The file of the token, copied here by the program (op 0 uses the token up, 4 keeps it); null if refused. */
    private static File file(String token, String config, int op) {
        File f = FILES.get(token);
        if (f != null && f.exists()) return f;
        String[] cf = config(config);
        DIR.mkdirs();
        f = new File(DIR, token.split("=")[0]);
        if (call(cf[0], token.split("=")[0], op, URLEncoder.encode(f.getAbsolutePath(), StandardCharsets.UTF_8)) == null
                || !f.exists()) return null;
        f.deleteOnExit();
        FILES.put(token, f);
        if (!cf[1].isEmpty()) FILES.put(cf[1], f);
        return f;
    }

    /** config: URL-safe Base64 of "#" + the program's base URL + "==" + name. */
    private static String[] config(String config) {
        String s = new String(new Base64().decode(config), StandardCharsets.UTF_8);
        String[] cf = s.substring(s.startsWith("#") ? 1 : 0).split("==", 2);
        return new String[]{cf[0], cf.length > 1 ? cf[1] : ""};
    }

    private static String call(String urlPath, String token, int op, String body) {
        return call(urlPath, token, op, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The call-back's answer, or null when it does not answer 200. */
    private static String call(String urlPath, String token, int op, byte[] body) {
        try {
            HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(urlPath + "/api/none/filetoken"))
                    .timeout(Duration.ofMinutes(2)).header("token", token).header("cmd", String.valueOf(op))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
            return r.statusCode() == 200 ? r.body() : null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static String media(HttpServletRequest req) {
        return "media?" + HtmlUtils.htmlEscape(req.getQueryString());
    }

    private static String frame(HttpServletRequest req) {
        return "<iframe src='" + media(req) + "'></iframe>";
    }

    private static String form(String text, String buttons) {
        return "<form method='post'><span>" + text + "</span> " + buttons + "</form>";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String page(String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>dmViewer</title><style>"
                + "html,body{margin:0;height:100%;font-family:sans-serif;background:#404040;color:#fff}"
                + "body{display:flex;flex-direction:column}form{padding:8px}button{margin-left:8px}"
                + "iframe{border:0;flex:1;width:100%}img{max-width:100%;max-height:100%;object-fit:contain;margin:auto}"
                + ".pair{display:flex;gap:8px;flex:1}.pair img{width:50%;height:auto;align-self:flex-start}"
                + "</style></head><body>" + body + "</body></html>";
    }
}
