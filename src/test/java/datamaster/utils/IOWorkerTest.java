/*
 * Checks IOWorker's zipping of text and bytes in memory and its results on null, empty or unzipped
 * input. It also zips a folder tree and extracts it with and without overwriting files that
 * already exist. The folder test works inside a JUnit temporary directory, which is removed
 * afterwards.
 */
package datamaster.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOWorkerTest {

    @Test
    void zipRoundTrips() {
        // 2000 repeated letters must pack below 200 bytes, and the non-ASCII label must survive
        // the text round trip.
        String text = "<menu label=\"Меню\">" + "x".repeat(2000) + "</menu>";
        byte[] zipped = IOWorker.zip(text);
        assertTrue(zipped.length < 200);
        assertEquals(text, IOWorker.unzipToStr(zipped));

        // Zero and negative bytes check that binary data is kept as it is.
        byte[] bin = {0, -1, 7, 0, 42};
        assertArrayEquals(bin, IOWorker.unzip(IOWorker.zip(bin)));

        assertEquals("", IOWorker.unzipToStr(IOWorker.zip("")));   // an empty text is still a zip
        assertNull(IOWorker.zip((String) null));
        assertNull(IOWorker.unzip(null));
        // An empty array is no zip and gives null, unlike the zip of an empty text above.
        assertNull(IOWorker.unzipToStr(new byte[0]));
        // Plain bytes that are no zip give null instead of throwing.
        assertNull(IOWorker.unzip("not zipped".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void folderZipAndExtract(@TempDir Path tmp) throws Exception {
        Path src = Files.createDirectories(tmp.resolve("pack/sub"));
        Files.writeString(tmp.resolve("pack/export.xml"), "<export/>");
        IOWorker.writeFileBinary(src.resolve("f.bin").toFile(), new byte[]{1, 2});
        String zipFile = tmp.resolve("pack.zip").toString();
        // Zips pack with its sub folder, so the entries keep relative paths such as sub/f.bin.
        IOWorker.zipFolder(tmp.resolve("pack").toString(), zipFile);

        File out = tmp.resolve("out").toFile();
        Files.createDirectories(out.toPath());
        // A file already in the target shows whether the overwrite flag is obeyed.
        Files.writeString(out.toPath().resolve("export.xml"), "old");
        assertTrue(IOWorker.zipExtract(new File(zipFile), out, false));
        assertEquals("old", Files.readString(out.toPath().resolve("export.xml")));   // kept without overwrite
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(out.toPath().resolve("sub/f.bin")));
        assertTrue(IOWorker.zipExtract(new File(zipFile), out, true));
        assertEquals("<export/>", Files.readString(out.toPath().resolve("export.xml")));

        // A missing archive yields false.
        assertFalse(IOWorker.zipExtract(tmp.resolve("missing.zip").toFile(), out, true));
        Path evil = tmp.resolve("evil.zip");   // an entry leaving the target folder is refused
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(evil))) {
            zos.putNextEntry(new ZipEntry("../escaped.txt"));
            zos.write(1);
        }
        assertFalse(IOWorker.zipExtract(evil.toFile(), out, true));
        // The extract fails, and no file appears next to the target folder either.
        assertFalse(Files.exists(tmp.resolve("escaped.txt")));
    }
}
