/*
 * Byte, file and XML helpers. zip/unzip are the GZIP form of the zipped database blobs (text as
 * UTF-8): null stays null, and bytes that are not GZIP data unzip to null. zipFolder/zipExtract
 * write and read ZIP archives whose entries are paths relative to the zipped folder.
 */
package datamaster.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class IOWorker {

    public static byte[] zip(String text) {
        return text == null ? null : zip(text.getBytes(StandardCharsets.UTF_8));
    }

    /** GZIP of data; null for null data or when compressing fails. */
    public static byte[] zip(byte[] data) {
        if (data == null) return null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (OutputStream zos = new GZIPOutputStream(bos)) {
            zos.write(data);
        } catch (IOException ex) {
            return null;
        }
        return bos.toByteArray();
    }

    /** Inverse of zip; null for null or empty data and for data that is not GZIP. */
    public static byte[] unzip(byte[] data) {
        if (data == null || data.length == 0) return null;
        try (InputStream zis = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return zis.readAllBytes();
        } catch (IOException ex) {
            return null;
        }
    }

    public static String unzipToStr(byte[] data) {
        byte[] res = unzip(data);
        return res == null ? null : new String(res, StandardCharsets.UTF_8);
    }

    public static void writeFileBinary(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data);
    }

    /** A DOM builder that reads no DTDs or external entities. */
    public static DocumentBuilder xmlBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder();
    }

    /** The parsed document, or null when xml is empty or not well formed. */
    public static Document xmlDoc(String xml) {
        if (xml == null || xml.isEmpty()) return null;
        try {
            DocumentBuilder builder = xmlBuilder();
            builder.setErrorHandler(new DefaultHandler()); // no console output, fatal errors throw
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception ex) {
            return null;
        }
    }

    /** Zips every file under folder into zipFile, entries named relative to folder. */
    public static void zipFolder(String folder, String zipFile) throws IOException {
        Path root = Path.of(folder);
        List<Path> files;
        try (var walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(Path.of(zipFile)))) {
            for (Path file : files) {
                zos.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zos);
                zos.closeEntry();
            }
        }
    }

    /**
     * Unpacks zipFile into outDir; an existing file is replaced only with overwrite. Returns false
     * on any error, including an entry that would land outside outDir.
     */
    public static boolean zipExtract(File zipFile, File outDir, boolean overwrite) {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
            Path root = outDir.toPath().toAbsolutePath().normalize();
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) return false;
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else if (overwrite || !Files.exists(target)) {
                    Files.createDirectories(target.getParent());
                    Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
