/*
 * Checks the DMUtils helpers for dates, Windows file times, numbers with defaults, hashing, byte
 * round trips and emptiness tests against the fixed timestamp LDT and small literal values. The
 * tests share nothing but LDT and the Item record. The date test also calls the licence verifier's
 * parseDate by reflection, to prove it reads what strDateLic writes.
 */
package datamaster.utils;

import static org.junit.jupiter.api.Assertions.*;

import datamaster.utils.structs.ProtoNode;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class DMUtilsTest {

    /**
     * Single-digit day and month plus non-zero seconds make padding and seconds visible in every
     * format.
     */
    private static final LocalDateTime LDT = LocalDateTime.of(2021, 3, 5, 14, 7, 9);

    /**
     * Declared Serializable so it can take part in the byte round trip.
     */
    record Item(String name, int n) implements Serializable { }

    @Test
    void dateFormatsAndParsing() throws Exception {
        assertEquals("05.03.2021 14:07:09", DMUtils.strDate(LDT));
        assertEquals("05.03.2021", DMUtils.strDate(LDT.toLocalDate()));
        assertEquals("05.03.2021", DMUtils.strDateShort(LDT));
        assertEquals("05.03.2021 14:07", DMUtils.strDateFullMin(LDT));
        assertEquals("05.03.2021 00:00:00", DMUtils.strDateFull(LDT.toLocalDate()));
        // A date without a time, given a pattern with hours, yields an empty text.
        assertEquals("", DMUtils.strDate(LDT.toLocalDate(), "dd.MM.yyyy HH:mm:ss"));  // no time to show
        // A string that is not a date comes back unchanged.
        assertEquals("abc", DMUtils.strDate("abc", "dd.MM.yyyy"));

        assertEquals(LDT, DMUtils.parseLocalDateTime(DMUtils.strDateFull(LDT)));
        assertEquals(LDT.toLocalDate().atStartOfDay(), DMUtils.parseLocalDateTime("05.03.2021"));
        assertEquals(LDT, DMUtils.parseLocalDateTime("2021-03-05 14:07:09"));
        // A stray space inside the time part still parses to midnight.
        assertEquals(LDT.toLocalDate().atStartOfDay(), DMUtils.parseLocalDateTime("05.03.2021 00:00: 00"));
        // Unparseable text yields null instead of throwing.
        assertNull(DMUtils.parseLocalDateTime("5 марта"));
        assertEquals(LDT.toLocalDate(), DMUtils.parseLocalDate("05.03.2021", "dd.MM.yyyy HH:mm:ss"));
        // A pattern with only a time cannot give a date, so the result is null.
        assertNull(DMUtils.parseLocalDate("10:30", "HH:mm"));

        // The licence verifier must read back what strDateLic writes.
        Method parse = selvavex.ReceptWork.class.getDeclaredMethod("parseDate", String.class);
        // setAccessible allows the call whatever access parseDate has.
        parse.setAccessible(true);
        assertEquals("2021.03.05 14:07:09", DMUtils.strDateLic(LDT));
        // The verifier's Date must equal LDT read in the system time zone.
        assertEquals(Date.from(LDT.atZone(ZoneId.systemDefault()).toInstant()), parse.invoke(null, DMUtils.strDateLic(LDT)));
    }

    @Test
    void windowsAndJavaTime() {
        assertEquals(0L, DMUtils.timeJavaLong(116444736000000000L));  // FILETIME of 1970-01-01 UTC
        // 123_456_700 ns is a whole number of 100 ns ticks (1_234_567), so the value survives the
        // trip through Windows time unchanged.
        LocalDateTime fine = LDT.withNano(123_456_700);
        long win = DMUtils.timeWin(fine);
        assertEquals(fine, DMUtils.localDateWin(win));
        // Both sides are in milliseconds, so the sub-millisecond part is dropped alike.
        assertEquals(DMUtils.time(fine), DMUtils.timeJavaLong(win));
        assertEquals(DMUtils.time(fine), DMUtils.dateWin(win).getTime());
        // Windows time counts 100 ns ticks, so one second is 10,000,000 of them.
        assertEquals(10_000_000L, DMUtils.timeWin(LDT.plusSeconds(1)) - DMUtils.timeWin(LDT));
        assertEquals(0L, DMUtils.time((LocalDateTime) null));
        assertEquals(LDT, DMUtils.toLocalDate(DMUtils.toBytes(LDT)));
    }

    @Test
    void numbersWithDefaults() {
        // Leading blanks are accepted, but a comma in the next line makes the text invalid, and
        // the result is -1.
        assertEquals(24, DMUtils.parseInt(" 24"));
        assertEquals(-1, DMUtils.parseInt("3,5"));
        assertEquals(0, DMUtils.parseInt(null, 0));
        assertEquals(2.5, DMUtils.parseDouble("2.5", 0));
        assertEquals(-1.0, DMUtils.parseDouble("2,5", -1));
        assertEquals(7, DMUtils.parseIntO(7L));
        AtomicInteger calls = new AtomicInteger();
        // "x" does not parse, so the consumer is never called. "1e3" parses to 1000.0, which is
        // added below, so a total of exactly 1000 shows the first call never ran.
        DMUtils.parseInt("x", v -> calls.incrementAndGet());
        DMUtils.parseDouble("1e3", v -> calls.addAndGet(v.intValue()));
        assertEquals(1000, calls.get());
        // Trailing zeros are cut, and with them a separator that is left with nothing after it,
        // whether it is a dot or a comma.
        assertEquals("2.5", DMUtils.trimZeros("2.500000"));
        assertEquals("3", DMUtils.trimZeros("3,000000"));
        assertEquals(5L, DMUtils.toLong(DMUtils.toBytes(5)));
        // Values cross widths both ways, and a null array reads as -1.
        assertEquals(-2, DMUtils.toInt(DMUtils.toBytes(-2L)));
        assertEquals(-1L, DMUtils.toLong(null));
    }

    @Test
    void passwordHash() {
        byte[] h = DMUtils.md5Pwd("Secret1");
        // 16 bytes is the size of an MD5 digest.
        assertEquals(16, h.length);
        assertArrayEquals(h, DMUtils.md5Pwd("Secret1"));
        // The hash depends on letter case.
        assertFalse(Arrays.equals(h, DMUtils.md5Pwd("secret1")));
        // The password hash differs from the plain md5 of the same text in UTF8.
        assertFalse(Arrays.equals(h, DMUtils.md5("Secret1", "UTF8")));
    }

    @Test
    void serialisationRoundTrips() {
        Item item = new Item("Пример", 3);
        assertEquals(item, DMUtils.toClass(Item.class, DMUtils.toBytes(item)));
        // Bytes of a String do not read back as an Item, which gives null and no exception.
        assertNull(DMUtils.toClass(Item.class, DMUtils.toBytes("text")));
        assertEquals("текст", DMUtils.toStr(DMUtils.toBytes("текст")));
        // Integers written as a list read back as Long elements.
        assertEquals(List.of(1L, 2L), DMUtils.toList(Long.class, DMUtils.toBytes(List.of(1, 2))));
        assertEquals(Map.of("k", "v"), DMUtils.toMap(String.class, String.class, DMUtils.toBytes(Map.of("k", "v"))));
        // An empty array gives null, not an empty list.
        assertNull(DMUtils.toList(Long.class, new byte[0]));

        ProtoNode pn = new ProtoNode();
        pn.id = "15";
        pn.label = "Doc";
        List<ProtoNode> back = DMUtils.toList(ProtoNode.class, DMUtils.toBytes(List.of(pn)));
        assertEquals(List.of("15", "Doc"), List.of(back.get(0).id, back.get(0).label));
        assertEquals("Doc", DMUtils.toClass(ProtoNode.class, DMUtils.toBytes(pn)).label);
    }

    @Test
    void emptinessAndText() {
        // null becomes an empty text, and other values their text.
        assertEquals("", DMUtils.assertNull(null));
        assertEquals("12", DMUtils.assertNull(12L));
        assertTrue(DMUtils.isEmpty((String) null) && DMUtils.isEmpty(List.of()) && DMUtils.isEmpty(Map.of())
                && DMUtils.isEmpty(new Object[0]) && DMUtils.isEmpty(new byte[0]) && DMUtils.isEmpty((Object) new int[0]));
        assertTrue(DMUtils.isNotEmpty(" ") && DMUtils.isNotEmpty(List.of(1)) && DMUtils.isNotEmpty((Object) 0));
        assertTrue(DMUtils.emptyObject("") && DMUtils.emptyObject(null) && !DMUtils.emptyObject(0));
        // isTrue takes "TRUE" and 1 but not "yes"; is0 trims before comparing.
        assertTrue(DMUtils.isTrue("TRUE") && DMUtils.isTrue(1) && !DMUtils.isTrue("yes") && DMUtils.is0(" 0"));
        assertTrue(DMUtils.checkContains("2d-M", "-M") && !DMUtils.checkContains("2d-M", "-m"));
        // Bit test: 1024 | 8192 = 9216 has the 1024 bit, while 0 has none.
        assertTrue(DMUtils.checkRight(1024 | 8192, 1024) && !DMUtils.checkRight(0, 1024));
        // A one-character text cannot hold both a prefix and a suffix, so "$" is not wrapped in
        // "$".
        assertTrue(DMUtils.wrapped("{x}", "{", "}") && !DMUtils.wrapped("$", "$", "$"));
        assertEquals(15L, DMUtils.lastLong(new Object[]{"a", 15L}));
        StringBuilder sb = new StringBuilder("{A}-{A}");
        // The inserted text is not scanned again, so each {A} doubles exactly once and the loop
        // ends.
        DMUtils.replaceSb(sb, "{A}", "{A}{A}");
        assertEquals("{A}{A}-{A}{A}", sb.toString());
    }
}
