/*
 * Static helpers for files and images under the web app's real path from UIData.data(). Icons and
 * images are written once as PNG files under "img" or "/WEB-INF/upload", named by database and
 * node type or by a content hash, and reused while the file exists; callers mostly get back a
 * relative "img/..." path. Other helpers parse URL queries, read and write files, render SVG to
 * PNG, build import and export paths, deserialize objects and translate attribute ids and names
 * with service attributes appended. Most failures are logged through DMUtils.toLog and turned into
 * "", null or false.
 */
package datamaster.uiflow.ui;

import datamaster.db.conf.ConfParams;
import datamaster.db.dataobjects.Node;
import datamaster.db.structs.AttrParser;
import datamaster.uiflow.FDL;
import datamaster.uiflow.UtilConsts;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;

/*
    Work with typical resources (images, icons, files etc) for conf web apps.
    Work with paths, read, write etc.
*/
public class RES {
    /**
     * Parts without a non-empty value are dropped, since "a=" splits to one piece; only the value
     * is URL-decoded, and everything after the first '=' is kept, so "a=b%20c=d" gives a→"b c=d".
     */
    public static Map<String, String> urlParameters(URL url) {
        if (DMUtils.isEmpty(url.getQuery())) {
            return new HashMap();
        }
        String[] params = url.getQuery().split("[&]");
        return StreamDM.streamDM(params)
                .filter(param -> param.split("=").length > 1)
                .toMap(param -> param.split("=")[0], param -> URLDecoder.decode(param.split("=", 2)[1], StandardCharsets.UTF_8));
    }

    /**
     * Returns "" on any failure, so a missing file looks the same as an empty one.
     */
    public static String readFileText(String path) {
        try (FileInputStream stream = new FileInputStream(path)) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch(Exception ex) { DMUtils.toLog("RES.readFileText", ex, path); }
        return "";
    }

    /**
     * Renders the SVG with the Batik PNGTranscoder; returns null for null input or when
     * transcoding fails.
     */
    public static byte[] svgToPng(byte[] svgBytes) {
        if (svgBytes == null) {
            return null;
        }
        byte[] result = null;
        try {
            InputStream svgStream = new ByteArrayInputStream(svgBytes);
            TranscoderInput input = new TranscoderInput(svgStream);

            PNGTranscoder transcoder = new PNGTranscoder();
            try(ByteArrayOutputStream outStream = new ByteArrayOutputStream()) {
                TranscoderOutput output = new TranscoderOutput(outStream);
                transcoder.transcode(input, output);
                result = outStream.toByteArray();
            }
        } catch (Exception ex) { DMUtils.toLog("RES.svgToPng", ex); }

        return result;
    }

    public static byte[] readAllBytes(InputStream inputStream){
        // 4 * 0x400 is a 4096-byte read buffer.
        final int bufLen = 4 * 0x400;
        byte[] buf = new byte[bufLen];
        int readLen;
        // The try block closes the passed stream as well; any read error returns null without
        // logging.
        try (InputStream stream = inputStream;
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            while ((readLen = inputStream.read(buf, 0, bufLen)) != -1)
                outputStream.write(buf, 0, readLen);

            return outputStream.toByteArray();
        } catch (Exception e) { return null; }
    }

    public static String typeIcon(int type) {
        try {
            // The name combines database and type, for example database "main" with type 5 gives
            // "main_TreeIcon_5.png".
            String iconname = FDL.db() + "_" + "TreeIcon" + "_" + type + ".png";
            File fn = new File(UIData.data().realPath() + "/img/" + iconname);

            // An icon is written only when the file is missing, so a changed configured icon shows
            // only after the cached file is removed.
            if (!fn.exists()) {
                writeIcon(FDL.conf().typeIcon(type), fn);
            }

            return "img/" + iconname;
        } catch (Exception ex) { DMUtils.toLog("RES.typeIcon", ex, type); }
        return "";
    }

    public static String typeIcon(Node item, boolean selected) {
        if (item == null || item.id == -1 || item.type == -1) {
            return "";
        }

        try {
            boolean isFile = DMUtils.isNotEmpty(item.file);

            // File nodes get a "file_" prefix; the "sel.png" suffix is used when selected or when
            // a non-file node with id 1 has children, so type 3 selected gives
            // "<db>_TreeIcon_3sel.png".
            String iconname = FDL.db() + "_" + "TreeIcon" + "_" +
                    (isFile ? "file_" : "") +
                    item.type + (selected || (!isFile && item.id == 1 && item.hasChild) ? "sel.png" : ".png");
            File fn = new File(UIData.data().realPath() + "/img/" + iconname);

            if (!fn.exists()) {
                byte[] bytes;
                if (!isFile) {
                    // Selected or expanded-root icons use extra icon index 0; file nodes use
                    // item.file parsed as an integer as the extra index.
                    bytes = selected || (item.id == 1 && item.hasChild) ?
                            FDL.conf().typeIconExtra(item.type, 0) :
                            FDL.conf().typeIcon(item.type);
                } else {
                    bytes = FDL.conf().typeIconExtra(item.type, DMUtils.parseInt(item.file));
                }

                writeIcon(bytes, fn);
            }

            return "img/" + iconname;
        } catch (Exception ex) { DMUtils.toLog("RES.typeIcon", ex, item.id); }

        return "";
    }

    public static File imageAttr(String hash, int attr, long node) {
        // '/' and '+' become '_' so the hash forms a single file name rather than a subpath.
        String iconname = (hash + ".png").replace('/','_').replace('+','_');
        File fn = new File(UIData.data().realPath() + "/WEB-INF/upload/" + iconname);

        if (!fn.exists()) {
            File dir = new File(UIData.data().realPath() + "/WEB-INF/upload");
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }

            writePng(FDL.node().imgAttr(attr, node), fn);
        }

        // Returns null when the directory cannot be made or no file was written, for example for
        // unreadable image bytes.
        return fn.exists() ? fn : null;
    }

    private static void writePng(byte[] bytes, File file) {
        try {
            if (bytes != null) {
                // Decodes any format ImageIO can read and re-encodes it as PNG; null bytes write
                // nothing.
                ImageIO.write(ImageIO.read(new ByteArrayInputStream(bytes)), "png", file);
            }
        } catch (Exception ex) {
            DMUtils.toLog("RES.writePng", ex);
        }
    }

    private static void writeIcon(byte[] bytes, File file) {
        if (DMUtils.isEmpty(bytes)) { return; }

        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));

            // An image over 24 pixels on either side is scaled to 20x20 without keeping its aspect
            // ratio, so 32x16 becomes 20x20 while 24x24 is left as is.
            if (image.getHeight() > 24 || image.getWidth() > 24) {
                image = imageToBufferedImage(image.getScaledInstance(20, 20, Image.SCALE_SMOOTH));
            }

            ImageIO.write(image, "png", file);
        } catch (Exception ex) {
            DMUtils.toLog("RES.writeIcon", ex);
        }
    }

    private static BufferedImage imageToBufferedImage(Image image) {
        // An ARGB buffer keeps any transparency of the drawn image.
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bufferedImage.createGraphics();
        g2.drawImage(image, 0, 0, null);
        g2.dispose();
        return bufferedImage;
    }

    public static File prepareUploadFile(String name) {
        File dir = new File(UIData.data().realPath() + "/WEB-INF/upload");

        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        File fn = new File(UIData.data().realPath() + "/WEB-INF/upload/" + name);

        // An existing file of the same name is deleted so the caller writes into a fresh file;
        // null means the directory or the deletion failed.
        if (fn.exists() && !fn.delete()) {
            return null;
        }
        return fn;
    }

    public static String importPath() {
        String sDir = UIData.data().realPath() + "/WEB-INF/upload/import/";
        File fDir = new File(sDir);

        // A mkdirs failure is only logged, and the path is still returned.
        if (!fDir.exists() && !fDir.mkdirs()) {
            DMUtils.toLog("RES.importPath", "error mkdirs", sDir);
        }

        return sDir;
    }

    public static File uploadFile(String name) {
        return new File(UIData.data().realPath() + "/WEB-INF/upload/" + name);
    }

    public static String checkWrongSymbols(String str) {
        // Any character other than Latin letters, digits, the Cyrillic range 'А' to 'я', '.' and
        // '-' becomes '_', so "my pack#1" gives "my_pack_1".
        return str.replaceAll("[^a-zA-Z0-9А-я.\\-]", "_");
    }

    public static boolean writeBytes(String path, byte[] bytes) {
        return writeBytes(new File(path), bytes);
    }

    /**
     * True only when the whole array was written and the stream closed without an exception.
     */
    public static boolean writeBytes(File file, byte[] bytes) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
            return true;
        } catch(Exception ex) { DMUtils.toLog("RES.writeBytes", ex, file.getName()); }
        return false;
    }

    public static String exportPath() {
        // The current user and time make the directory name distinct per export, and it is created
        // here.
        String path = UIData.data().realPath() + "/WEB-INF/upload/export/export" + FDL.user() + "d" + DMUtils.timeNow();
        new File(path).mkdirs();
        return path;
    }

    public static String exportPath(String packName) {
        // Unlike the no-argument overload, this one only builds the path and creates nothing.
        return UIData.data().realPath() + "/WEB-INF/upload/export/" + checkWrongSymbols(packName);
    }

    public static String bytesImage(byte[] bytes) {
        return bytesImage(bytes, false);
    }

    public static String bytesImage(byte[] bytes, boolean transparent) {
        return bytesImage(bytes, transparent, "png");
    }

    private static String bytesImage(byte[] bytes, boolean transparent, String ext) {
        if (DMUtils.isEmpty(bytes)) {
            return null;
        }

        try {
            // The MD5 of the content names the file, so identical bytes always map to the same
            // cached image.
            String sname = DMUtils.md5Base64(bytes);
            String iconname = sname + "." + ext;
            iconname=iconname.replace('/','_').replace('+','_');
            File fn = new File(UIData.data().realPath() + "/img/" + iconname);

            if (!fn.exists()) {
                // GIF bytes are copied unchanged; other formats are decoded and re-encoded in the
                // given format.
                if ("gif".equalsIgnoreCase(ext)) {
                    try (FileOutputStream fos = new FileOutputStream(fn)) {
                        fos.write(bytes);
                    }
                } else {
                    BufferedImage typeImage = null;
                    // Makes ImageIO register reader plugins found on the class path before
                    // decoding.
                    ImageIO.scanForPlugins();
                    try {
                        typeImage = ImageIO.read(new ByteArrayInputStream(bytes));
                    } catch (Exception ex) { }

                    // Undecodable bytes write nothing, so the method then returns "" rather than
                    // null.
                    if (typeImage != null) {
                        if (!transparent) {
                            ImageIO.write(typeImage, ext, fn);
                        } else {
                            // The top-left pixel is taken as the background colour; if its alpha
                            // is already zero the image is written unchanged.
                            int color = typeImage.getRGB(0, 0);
                            if (color >> 24 == 0x00) {
                                ImageIO.write(typeImage, ext, fn);
                            } else {
                                // Otherwise every pixel with the same RGB as that corner, whatever
                                // its alpha, becomes fully transparent.
                                ImageIO.write(imageToBufferedImage(makeColorTransparent(typeImage, new Color(color))), ext, fn);
                            }
                        }
                    }
                }
            }

            return fn.exists() ? "img/" + iconname : "";
        } catch (Exception ex) { DMUtils.toLog("Resources.bytesImageResource", ex); }

        return null;
    }

    private static Image makeColorTransparent(BufferedImage im, final Color color) {
        ImageProducer ip = new FilteredImageSource(im.getSource(), imageFilter(color));
        return Toolkit.getDefaultToolkit().createImage(ip);
    }

    private static ImageFilter imageFilter(final Color color) {
        return new RGBImageFilter() {
            // Forcing alpha to 0xFF here and in filterRGB makes the comparison depend on RGB only.
            final int transparentColor = color.getRGB() | 0xFF000000;

            @Override
            public int filterRGB(int x, int y, int rgb) {
                if ((rgb | 0xFF000000) == transparentColor) {
                    // Keeps the RGB bits and clears alpha, making the pixel fully transparent.
                    return 0x00FFFFFF & rgb;
                } else {
                    return rgb;
                }
            }
        };
    }

    public static String base64Image(String base64) {
        return base64Image(base64, false);
    }

    public static String base64Image(String base64, boolean transparent) {
        if (DMUtils.isEmpty(base64)) {
            return null;
        }

        try {
            // The returned array holds the decoded bytes at index 0 and the image format at index
            // 1.
            Object[] oArray = ConfParams.base64ImageBytes(base64);
            if (oArray == null) {
                return null;
            }
            return bytesImage((byte[])oArray[0], transparent, (String)oArray[1]);
        } catch(Exception ex) { DMUtils.toLog("RES.base64Image", ex, base64); }

        return null;
    }

    /**
     * The cast to T is unchecked, so a wrong type fails with ClassCastException at the caller's
     * assignment; read failures are logged and give null.
     */
    public static <T> T deserialize(byte[] buf) {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(buf);) {
            return (T) new ObjectInputStream(bis).readObject();
        } catch (Exception ex) { DMUtils.toLog("RES.deserialize", ex); }

        return null;
    }

    public static String idsToNames(String str, List<Map.Entry<Integer, String>> mp) {
        // An empty string yields "" without building the name list.
        return DMUtils.isEmpty(str) ? "" : idsToNames(str, mp, false);
    }

    public static String idsToNames(String str, List<Map.Entry<Integer, String>> mp, boolean isTbl) {
        // The pairs are copied before service attributes are appended, so the caller's list is not
        // changed; a null list counts as empty.
        List<Map.Entry<Integer, String>> all = mp==null ? new ArrayList() : new ArrayList(mp);
        all.addAll(UtilConsts.serviceAttrPairs(isTbl));
        return AttrParser.idsToNames(str, all);
    }

    public static String namesToIds(String str, List<Map.Entry<Integer, String>> mp) {
        return namesToIds(str, mp, false);
    }

    public static String namesToIds(String str, List<Map.Entry<Integer, String>> mp, boolean isTbl) {
        // Same copying as idsToNames, with service pairs chosen by isTbl.
        List<Map.Entry<Integer, String>> all = mp==null ? new ArrayList() : new ArrayList(mp);
        all.addAll(UtilConsts.serviceAttrPairs(isTbl));
        return AttrParser.namesToIds(str, all);
    }

}
