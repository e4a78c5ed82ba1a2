/*
 * Gathers optional metadata about a file (origin name, dates, CRC32 checksum and, for image
 * extensions, DPI, size and colour depth), choosing which values to compute through a bit mask of
 * FileExtraAttrs flags. The base constructor fills defaults, and the other two read content either
 * from a byte supplier or from a File on disk. Each reader opens a fresh stream for each computed
 * value. collect then turns the same kind of mask into a map keyed by flag value. The static
 * methods return lazily built, cached lookup tables that list the flags and pair them with names
 * or negative numeric keys.
 */
package datamaster.db.files;

import datamaster.utils.DMUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NodeList;

public class FileExtraParams {
    
    /**
     * Cache for the supplier constructor, so the supplier is asked once and its first non-null
     * result is reused for every stream.
     */
    private byte[] mfileBytes;
    private final Date date;
    private final String author;
    private String origin = "";
    private String hash;
    private int color;
    private int dpi;
    private int height;
    private int width;


    /**
     * Each flag is a single distinct bit, so flags combine with | into one mask; for example
     * ORIGIN_NAME | CRC32 | DPI is 1 + 128 + 512 = 641.
     */
    public static final class FileExtraAttrs {

        /**Имя файла*/
        public static final int ORIGIN_NAME = 1; //       00000000 00000001 
        /*Комментарий*/
        public static final int COMMENT = 1<<1; //        00000000 00000010 
        /**Дата создания фалайла в системе*/
        public static final int ORIGIN_DATE = 1<<2;; //   00000000 00000100 
        /**Дата внедрения в систему*/
        public static final int ATTACH_DATE = 1<<3; ///   00000000 00001000 
        /**Автор созданного файла*/
        public static final int ORIGIN_AUTHOR = 1<<4; //  00000000 00010000 
        public static final int USER_ATTACH = 1<<5;//     00000000 00100000  
        public static final int USER_CHANGE = 1<<6;//     00000000 01000000
        
        public static final int CRC32 = 1<<7; //        00000000 10000000
        public static final int PATH = 1<<8; //         00000001 00000000
        public static final int DPI = 1<<9; //          00000010 00000000 
        public static final int HEIGHT = 1<<10; //      00000100 00000000 
        public static final int WIDTH = 1<<11; //       00001000 00000000 
        public static final int COLOR = 1<<12; //       00010000 00000000 
        
    }

    /**
     * Sets only the defaults and origin; date starts as the construction time and the other
     * numeric values stay 0 unless a later constructor fills them.
     */
    public FileExtraParams(int mask, String fn) {
        this.author = ""; 
        this.date = new java.util.Date();
        
        this.hash = "";
        this.color = 0;
        this.dpi = 0;
        this.height = 0;
        this.width = 0;
        
        if (bit(mask, FileExtraAttrs.ORIGIN_NAME)) origin = fn;
    }
    
    public FileExtraParams(Supplier<byte[]> fileData, int mask, String fn) {
        this(mask, fn);
        
        if (bit(mask, FileExtraAttrs.CRC32)) {
            this.hash = crc32(new ByteArrayInputStream(fileBytes(fileData))); 
        }
            
        // Image values are only attempted for names whose extension is in imageExts, so a mask
        // asking for DPI on a non-image name leaves dpi at 0.
        final boolean isImage = isImage(fn);
        if (isImage && bit(mask, FileExtraAttrs.DPI)) {
            this.dpi = calcDpi(new ByteArrayInputStream(fileBytes(fileData)));
        } 
        
        if (isImage && (bit(mask, FileExtraAttrs.COLOR) 
                        || bit(mask, FileExtraAttrs.HEIGHT) 
                        || bit(mask, FileExtraAttrs.WIDTH))) {
        
            // One decoded image serves all three of width, height and colour, and it is skipped
            // entirely when none of those bits is set.
            final BufferedImage img = bufferedImage(new ByteArrayInputStream(fileBytes(fileData)));
            if (img != null) {
                
                if (bit(mask, FileExtraAttrs.WIDTH)) this.width = img.getWidth();
                if (bit(mask, FileExtraAttrs.HEIGHT)) this.height = img.getHeight();
                // Pixel size is bits per pixel of the colour model, for example 24 for a plain RGB
                // image.
                if (bit(mask, FileExtraAttrs.COLOR)) this.color = img.getColorModel().getPixelSize();
            }
        }
    }
    
    public FileExtraParams(File f, int mask, String fn) {
        this(mask, fn);
        
        // A null or missing file leaves everything at the base constructor's defaults, including
        // date as the construction time.
        if (f == null || !f.exists()) return;
        
        // Mutates the final Date object in place; if the creation time cannot be read, fileTime
        // returns the current time instead.
        if (bit(mask, FileExtraAttrs.ORIGIN_DATE)) date.setTime(fileTime(f));
        
        if (bit(mask, FileExtraAttrs.CRC32)) {
            // Each read opens its own FileInputStream in try-with-resources, because every stream
            // is consumed to its end. A failure resets only that one value.
            try (final FileInputStream fis = new FileInputStream(f)) {
                this.hash = crc32(fis); 
            } catch (Exception e) {
                this.hash = "";
            }
        }
            
        final boolean isImage = isImage(fn);
        if (isImage && bit(mask, FileExtraAttrs.DPI)) {
            try (final FileInputStream fis = new FileInputStream(f)) {
                this.dpi = calcDpi(fis);
            } catch (Exception e) {
                this.dpi = 0;
            }
        }
        
        if (isImage && (bit(mask, FileExtraAttrs.COLOR) 
                        || bit(mask, FileExtraAttrs.HEIGHT) 
                        || bit(mask, FileExtraAttrs.WIDTH))) {
        
            BufferedImage img;
            try (final FileInputStream fis = new FileInputStream(f)) {
                 img = bufferedImage(fis);
            } catch (Exception e) {
                 img = null;
            }
            if (img != null) {
                    
                if (bit(mask, FileExtraAttrs.WIDTH)) this.width = img.getWidth();
                if (bit(mask, FileExtraAttrs.HEIGHT)) this.height = img.getHeight();
                if (bit(mask, FileExtraAttrs.COLOR)) this.color = img.getColorModel().getPixelSize();
            }
        }
    }
    
    /**
     * Only flags present in both this mask and the code below produce entries, so a mask of 1 |
     * 512 yields {1=origin, 512=dpi}. COMMENT is always "", and ATTACH_DATE is the time collect
     * runs, not construction time. There are no entries for USER_ATTACH, USER_CHANGE or PATH.
     */
    public Map<Integer, Object> collect(int mask) {
        final Map<Integer, Object> mp = new HashMap<>();
        addField(mp, mask, FileExtraAttrs.ORIGIN_NAME, origin);
        addField(mp, mask, FileExtraAttrs.COMMENT, "");
        
        addField(mp, mask, FileExtraAttrs.ORIGIN_DATE, date);
        addField(mp, mask, FileExtraAttrs.ATTACH_DATE, new Date()); 
        addField(mp, mask, FileExtraAttrs.ORIGIN_AUTHOR, author);
        
        addField(mp, mask, FileExtraAttrs.CRC32, hash);
        
        addField(mp, mask, FileExtraAttrs.DPI, dpi);
        addField(mp, mask, FileExtraAttrs.HEIGHT, height);
        addField(mp, mask, FileExtraAttrs.WIDTH, width);
        addField(mp, mask, FileExtraAttrs.COLOR, color);
        
        return mp;
    }
    
    private byte[] fileBytes(Supplier<byte[]> fileData) {
        if (mfileBytes == null) mfileBytes = fileData.get();
        return mfileBytes;
    }
    
    /**
     * Reads the file system creation time through NIO basic attributes; any exception falls back
     * to the current time in milliseconds.
     */
    private long fileTime(File file) {
        try {
            BasicFileAttributes attr = Files.readAttributes(Paths.get(file.toURI()), BasicFileAttributes.class);
            return attr.creationTime().toMillis();
        } catch (Exception ex) {
            return (new Date()).getTime();
        }
    }
    
    /**
     * The caller owns and closes the stream. The loop only drains it so that CheckedInputStream
     * updates the CRC32 over every byte, and any exception yields "".
     */
    private String crc32(InputStream stream) {
        try {
            CheckedInputStream cis = new CheckedInputStream(stream, new CRC32());
            byte[] buf = new byte[128];
            while(cis.read(buf) >= 0) {  } 
            return DMUtils.assertNull(cis.getChecksum().getValue());
        } catch (Exception ex) {
            return "";
        }
    } 
    
    /**
     * Uses the first available reader and the first image's metadata in the standard
     * javax_imageio_1.0 tree. If no reader fits, the Dimension node is absent or anything throws,
     * the result is 0.
     */
    private int calcDpi(InputStream stream) {
        ImageReader reader = null;
        try (ImageInputStream imageStream = ImageIO.createImageInputStream(stream)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(imageStream);
            if (!readers.hasNext()) return 0;

            reader = readers.next(); 
            reader.setInput(imageStream);

            IIOMetadataNode standardTree = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_1.0");
            IIOMetadataNode dimension = (IIOMetadataNode) standardTree.getElementsByTagName("Dimension").item(0);
            // pixelSize gives -1 when a tag is missing, so one missing axis makes the minimum -1;
            // for example, values 300 and 200 give 200.
            return Math.min(pixelSize(dimension, "HorizontalPixelSize"), pixelSize(dimension, "VerticalPixelSize"));
        }catch (Exception e) {
            return 0;
        } finally {
            if (reader != null) reader.dispose();
        }
    }
    
    private static final Set<String> imageExts = Set.of("jpg", "jpeg", "bmp", "png", "tif", "tiff");
    /**
     * The extension from FileNode.ext passes through DMUtils.lower before lookup, so only the six
     * listed extensions count as images.
     */
    private boolean isImage(String nm) {
        return imageExts.contains(DMUtils.lower(FileNode.ext(nm)));
    }
    
    /**
     * ImageIO.read returns null when no registered reader handles the data, and exceptions also
     * map to null, so callers must check for null.
     */
    private BufferedImage bufferedImage(InputStream stream) {
        try {
            return ImageIO.read(stream);
        } catch (Exception ex) {
            return null;
        }
    }
        
    private int pixelSize(IIOMetadataNode dimension, String name) {
        NodeList pixelSizes = dimension.getElementsByTagName(name);
        IIOMetadataNode pixelSize = pixelSizes.getLength() > 0? (IIOMetadataNode) pixelSizes.item(0) : null;
        return pixelSize != null? Math.round(25.4f / Float.parseFloat(pixelSize.getAttribute("value"))) : -1;
    }
    
            
    /**
     * Requires all bits of field to be set in mask; with mask 640 (128 | 512), bit(640, 512) is
     * true and bit(640, 1024) is false.
     */
    private boolean bit(int mask, int field) { 
        return (mask & field) == field; 
    }

    private void addField(Map<Integer, Object> mp, int mask, int field, Object val) {
        if (bit(mask, field)) mp.put(field, val);
    }
            
    private static List<String> redisNames;
    /**
     * Built on the first call and then cached. The thirteen names follow the same order as the
     * FileExtraAttrs bits, so index i here lines up with index i of enumFields.
     */
    public static List<String> hbaseFields() {
        if (redisNames == null) redisNames = List.of(
            "STR_ORIGINNAME", 
            "STR_COMMENT", 
            
            "DATE_ORIGIN", 
            "DATE_ATTACH", 
            "AUTHOR_ORIGIN", 
            
            "USER_ATTACH",
            "USER_EDIT",
    
            "FILE_HASH",
            "FILE_PATH",
            
            "IMAGE_DPI",
            "IMAGE_HEIGHT",
            "IMAGE_WIDTH",
            "IMAGE_COLOR" 
        );
        
        return redisNames;
    }
    
    private static List<Integer> emumIds;
    /**
     * The thirteen single-bit values from 1 to 4096, in ascending order, matching every
     * FileExtraAttrs constant.
     */
    public static List<Integer> enumFields() {
        if (emumIds == null) emumIds = List.of(
                1, 2, 4, 8, 
                16, 32, 64, 128, 
                256, 512, 1024, 2048,
                4096
            );
        return emumIds;
    }
    
    private static Map<Integer, Integer> mpfAttrs;
    /**
     * Maps the negative keys -28 to -40 one-to-one onto the thirteen flag bits in ascending order;
     * like the other tables, it is immutable once built and cached after the first call.
     */
    public static Map<Integer, Integer> attrsFiles() {
        if (mpfAttrs == null) mpfAttrs = Map.ofEntries(
            DMUtils.entry(-28, 1),
            DMUtils.entry(-29, 2),
            DMUtils.entry(-30, 4),
            DMUtils.entry(-31, 8),
            DMUtils.entry(-32, 16),
            DMUtils.entry(-33, 32),
            DMUtils.entry(-34, 64),
            DMUtils.entry(-35, 128),
            DMUtils.entry(-36, 256),
            DMUtils.entry(-37, 512),
            DMUtils.entry(-38, 1024),
            DMUtils.entry(-39, 2048),
            DMUtils.entry(-40, 4096)
        );
        return mpfAttrs;
    }
    
    private static Map<Integer, Integer> mpfColumns;
    /**
     * Same shape as attrsFiles but keyed by -12 to -24, with -12 giving 1 and each further key
     * doubling the value up to 4096.
     */
    public static Map<Integer, Integer> columnValues() {
        if (mpfColumns == null) mpfColumns = Map.ofEntries(
            DMUtils.entry(-12, 1),
            DMUtils.entry(-13, 2),
            DMUtils.entry(-14, 4),
            DMUtils.entry(-15, 8),
            
            DMUtils.entry(-16, 16),
            DMUtils.entry(-17, 32),
            
            DMUtils.entry(-18, 64),
            DMUtils.entry(-19, 128),
        
            DMUtils.entry(-20, 256),
            DMUtils.entry(-21, 512),
            DMUtils.entry(-22, 1024),
            DMUtils.entry(-23, 2048),
            DMUtils.entry(-24, 4096)
        );
        return mpfColumns;
    }
}
