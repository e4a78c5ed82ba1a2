/*
 * Static helpers used throughout the program: null-safe text and emptiness tests, number and date
 * parsing with defaults, date formats ("dd.MM.yyyy", "dd.MM.yyyy HH:mm:ss"), "Windows time" longs
 * (FILETIME: 100 ns ticks since 1601-01-01 UTC, used in Solr and seq_params), the byte forms of
 * attribute values (big-endian numbers, UTF-8 text, dates as Windows time), Java serialisation of
 * lists and maps whose protobuf-nano elements travel as their own bytes, hashes, Base64 and logging.
 */
package datamaster.utils;

import com.google.protobuf.nano.MessageNano;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DMUtils {

    private static final Logger LOG = Logger.getLogger("datamaster");

    private static final String SHORT = "dd.MM.yyyy";
    private static final String FULL = "dd.MM.yyyy HH:mm:ss";
    private static final String FULL_MIN = "dd.MM.yyyy HH:mm";
    private static final String LIC = "yyyy.MM.dd HH:mm:ss";
    // Text forms accepted by parseLocalDateTime(String): what strDate* write, ISO and the licence form.
    private static final DateTimeFormatter[] PARSERS = {
            DateTimeFormatter.ofPattern("d.M.yyyy[ H:mm[:ss[.SSS]]]"),
            DateTimeFormatter.ofPattern("yyyy-M-d[['T'][ ]H:mm[:ss[.SSS]]]"),
            DateTimeFormatter.ofPattern("yyyy.M.d[ H:mm[:ss]]")};

    // Seconds from 1601-01-01 to 1970-01-01, and FILETIME ticks per second.
    private static final long WIN_EPOCH = 11644473600L;
    private static final long TICKS = 10_000_000L;
    // Epoch milliseconds stay below it up to the year 33658, Windows time is above it after 1604.
    private static final long MILLIS_MAX = 1_000_000_000_000_000L;

    private DMUtils() {}

    // ---------- text and emptiness

    /** null gives "", arrays their element list, anything else its text. */
    public static String assertNull(Object o) {
        if (o == null) return "";
        if (o instanceof Object[] arr) return Arrays.deepToString(arr);
        return o.toString();
    }

    public static <T> List<T> assertNullList(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }

    public static boolean isEmpty(CharSequence s) { return s == null || s.length() == 0; }
    public static boolean isEmpty(Collection<?> c) { return c == null || c.isEmpty(); }
    public static boolean isEmpty(Map<?, ?> m) { return m == null || m.isEmpty(); }
    public static boolean isEmpty(Object[] a) { return a == null || a.length == 0; }
    public static boolean isEmpty(byte[] a) { return a == null || a.length == 0; }

    /** Dispatches on the runtime type; any other non-null object is not empty. */
    public static boolean isEmpty(Object o) {
        if (o instanceof CharSequence s) return isEmpty(s);
        if (o instanceof Collection<?> c) return c.isEmpty();
        if (o instanceof Map<?, ?> m) return m.isEmpty();
        if (o != null && o.getClass().isArray()) return Array.getLength(o) == 0;
        return o == null;
    }

    public static boolean isNotEmpty(CharSequence s) { return !isEmpty(s); }
    public static boolean isNotEmpty(Collection<?> c) { return !isEmpty(c); }
    public static boolean isNotEmpty(Map<?, ?> m) { return !isEmpty(m); }
    public static boolean isNotEmpty(Object[] a) { return !isEmpty(a); }
    public static boolean isNotEmpty(byte[] a) { return !isEmpty(a); }
    public static boolean isNotEmpty(Object o) { return !isEmpty(o); }

    /** True for null, empty containers and values whose text is empty. */
    public static boolean emptyObject(Object o) {
        return isEmpty(o) || assertNull(o).isEmpty();
    }

    public static boolean is0(Object o) { return "0".equals(assertNull(o).trim()); }
    public static boolean is1(Object o) { return "1".equals(assertNull(o).trim()); }

    /** 1, "1" and "true" in any case, or Boolean.TRUE. */
    public static boolean isTrue(Object o) {
        return is1(o) || "true".equalsIgnoreCase(assertNull(o).trim());
    }

    public static boolean parseBool(String s) { return isTrue(s); }

    public static String lower(String s) { return s == null ? "" : s.toLowerCase(); }
    public static String upper(String s) { return s == null ? "" : s.toUpperCase(); }

    /** Null-safe contains; the case counts (CalcAttr tells "-M" months from "-m" minutes). */
    public static boolean checkContains(String s, String term) {
        return s != null && term != null && s.contains(term);
    }

    /** True when every bit of right is set in rights. */
    public static boolean checkRight(long rights, long right) {
        return (rights & right) == right;
    }

    public static String wrapRnd(Object o) { return "(" + assertNull(o) + ")"; }
    public static String wrapAngle(Object o) { return "<" + assertNull(o) + ">"; }

    /** True when s starts with start and ends with end, the two not overlapping: "{x}", "{}". */
    public static boolean wrapped(String s, String start, String end) {
        return s != null && s.length() >= start.length() + end.length() && s.startsWith(start) && s.endsWith(end);
    }

    /** Drops trailing zeros after the decimal point (or comma): "2.500000" gives "2.5", "3.000000" gives "3". */
    public static String trimZeros(String s) {
        if (s == null || !s.matches("-?\\d+[.,]\\d+")) return s;
        return s.replaceAll("0+$", "").replaceAll("[.,]$", "");
    }

    /** Replaces every occurrence of from in sb, in place. */
    public static void replaceSb(StringBuilder sb, String from, String to) {
        if (isEmpty(from)) return;
        for (int idx = sb.indexOf(from); idx != -1; idx = sb.indexOf(from, idx + to.length()))
            sb.replace(idx, idx + from.length(), to);
    }

    public static String urlEncode(String s) {
        return URLEncoder.encode(assertNull(s), StandardCharsets.UTF_8);
    }

    public static String randomUUID() { return UUID.randomUUID().toString(); }

    public static <K, V> Map.Entry<K, V> entry(K key, V value) {
        return new AbstractMap.SimpleEntry<>(key, value);
    }

    /** The last cell of a row as a long (rows end with their node id); -1 when there is none. */
    public static long lastLong(Object row) {
        if (!(row instanceof Object[] arr) || arr.length == 0) return -1;
        Object o = arr[arr.length - 1];
        return o instanceof Number n ? n.longValue() : parseLong(assertNull(o));
    }

    public static void thread(Runnable r) { new Thread(r).start(); }

    /** Logs where, an exception (with its trace) or a message, and the parameters. */
    public static void toLog(String where, Object err, Object... params) {
        String text = where + (err == null || err instanceof Throwable ? "" : ": " + err)
                + (isEmpty(params) ? "" : " " + Arrays.deepToString(params));
        if (err instanceof Throwable t) LOG.log(Level.SEVERE, text, t);
        else LOG.info(text);
    }

    // ---------- numbers

    public static int parseInt(String s) { return parseInt(s, -1); }

    public static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /** Calls onValue only when s is an integer. */
    public static void parseInt(String s, Consumer<Integer> onValue) {
        try {
            if (s != null) onValue.accept(Integer.parseInt(s.trim()));
        } catch (NumberFormatException ignored) { }
    }

    /** Numbers give their int value, anything else is parsed from its text (-1 if not a number). */
    public static int parseIntO(Object o) {
        return o instanceof Number n ? n.intValue() : parseInt(assertNull(o));
    }

    public static long parseLong(String s) { return parseLong(s, -1L); }

    public static long parseLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    public static void parseLong(String s, Consumer<Long> onValue) {
        try {
            if (s != null) onValue.accept(Long.parseLong(s.trim()));
        } catch (NumberFormatException ignored) { }
    }

    public static double parseDouble(String s, double def) {
        try {
            return s == null ? def : Double.parseDouble(s.trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    public static void parseDouble(String s, Consumer<Double> onValue) {
        try {
            if (s != null) onValue.accept(Double.parseDouble(s.trim()));
        } catch (NumberFormatException ignored) { }
    }

    // ---------- dates

    /** Epoch milliseconds of a local date-time (system zone); 0 for null. */
    public static long time(LocalDateTime ldt) {
        return ldt == null ? 0 : ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static long time(LocalDate ld) {
        return ld == null ? 0 : time(ld.atStartOfDay());
    }

    public static long timeNow() { return System.currentTimeMillis(); }

    /** Local date-time of epoch milliseconds. */
    public static LocalDateTime localDate(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    /** Windows time (FILETIME ticks) of a local date-time; 0 for null. */
    public static long timeWin(LocalDateTime ldt) {
        return ldt == null ? 0 : winTicks(ldt.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static long timeWinNow() { return winTicks(Instant.now()); }

    private static long winTicks(Instant i) {
        return (i.getEpochSecond() + WIN_EPOCH) * TICKS + i.getNano() / 100;
    }

    public static LocalDateTime localDateWin(long win) {
        Instant i = Instant.ofEpochSecond(Math.floorDiv(win, TICKS) - WIN_EPOCH, Math.floorMod(win, TICKS) * 100);
        return LocalDateTime.ofInstant(i, ZoneId.systemDefault());
    }

    public static Date dateWin(long win) { return new Date(timeJavaLong(win)); }

    /** Windows time to epoch milliseconds. */
    public static long timeJavaLong(long win) {
        return Math.floorDiv(win, 10_000L) - WIN_EPOCH * 1000;
    }

    /** LocalDate gives "dd.MM.yyyy", other dates "dd.MM.yyyy HH:mm:ss", anything else its text. */
    public static String strDate(Object o) {
        return strDate(o, o instanceof LocalDate ? SHORT : FULL);
    }

    /**
     * Formats LocalDateTime, LocalDate, LocalTime and Date with the pattern; other values give
     * their text. A pattern the value cannot fill (a time for a LocalDate) gives "".
     */
    public static String strDate(Object o, String format) {
        if (isEmpty(format)) return strDate(o);
        TemporalAccessor t = o instanceof Date d ? localDate(d.getTime()) : o instanceof TemporalAccessor ta ? ta : null;
        if (t == null) return assertNull(o);
        try {
            return DateTimeFormatter.ofPattern(format).format(t);
        } catch (RuntimeException ex) {
            return "";
        }
    }

    public static String strDateShort() { return strDateShort(LocalDate.now()); }
    public static String strDateShort(Object o) { return strDate(dateValue(o), SHORT); }

    public static String strDateFull() { return strDateFull(LocalDateTime.now()); }
    public static String strDateFull(Object o) { return strDate(dateValue(o), FULL); }

    public static String strDateFullMin(Object o) { return strDate(dateValue(o), FULL_MIN); }

    /** The form the licence check reads (ReceptWork.parseDate). */
    public static String strDateLic(LocalDateTime ldt) { return strDate(ldt, LIC); }

    // Long = epoch milliseconds, byte[] = stored date attribute, LocalDate = its midnight.
    private static Object dateValue(Object o) {
        if (o instanceof Long l) return localDate(l);
        if (o instanceof byte[] b) return toLocalDate(b);
        if (o instanceof LocalDate ld) return ld.atStartOfDay();
        return o;
    }

    /**
     * Reads "dd.MM.yyyy[ HH:mm[:ss[.SSS]]]", "yyyy-MM-dd[ HH:mm[:ss]]" (also with 'T') and
     * "yyyy.MM.dd[ HH:mm[:ss]]"; a date alone is midnight. When the whole text fails, the part
     * before the first space is tried as a date. Unreadable text gives null.
     */
    public static LocalDateTime parseLocalDateTime(String s) {
        if (isEmpty(s)) return null;
        String text = s.trim();
        for (DateTimeFormatter f : PARSERS) {
            LocalDateTime res = parse(text, f);
            if (res != null) return res;
        }
        int idx = text.indexOf(' ');
        return idx > 0 ? parseLocalDateTime(text.substring(0, idx)) : null;
    }

    /** Parses with the pattern, falling back to the default forms when the pattern does not fit. */
    public static LocalDateTime parseLocalDateTime(String s, String format) {
        if (isEmpty(s)) return null;
        LocalDateTime res = null;
        try {
            res = isEmpty(format) ? null : parse(s.trim(), DateTimeFormatter.ofPattern(format));
        } catch (IllegalArgumentException ignored) { }
        return res != null ? res : parseLocalDateTime(s);
    }

    public static LocalDate parseLocalDate(String s, String format) {
        LocalDateTime ldt = parseLocalDateTime(s, format);
        return ldt == null ? null : ldt.toLocalDate();
    }

    // null when the text does not match or holds no date.
    private static LocalDateTime parse(String text, DateTimeFormatter f) {
        try {
            TemporalAccessor ta = f.parse(text);
            LocalDate date = ta.query(TemporalQueries.localDate());
            LocalTime tm = ta.query(TemporalQueries.localTime());
            return date == null ? null : tm == null ? date.atStartOfDay() : date.atTime(tm);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    // ---------- bytes of stored values

    /**
     * Bytes of a value: byte[] as is, String UTF-8, Integer 4 and Long 8 bytes big-endian, Double 8,
     * Boolean 1, LocalDateTime (and LocalDate) its Windows time in 8 bytes, a protobuf-nano message
     * its own bytes, lists, maps and other Serializable objects Java serialisation (messages inside
     * lists and maps as their bytes). null or a failure gives null.
     */
    public static byte[] toBytes(Object o) {
        if (o == null || o instanceof byte[]) return (byte[]) o;
        if (o instanceof String s) return s.getBytes(StandardCharsets.UTF_8);
        if (o instanceof Integer i) return ByteBuffer.allocate(4).putInt(i).array();
        if (o instanceof Long l) return ByteBuffer.allocate(8).putLong(l).array();
        if (o instanceof Double d) return ByteBuffer.allocate(8).putDouble(d).array();
        if (o instanceof Boolean b) return new byte[]{(byte) (b ? 1 : 0)};
        if (o instanceof LocalDate ld) o = ld.atStartOfDay();
        if (o instanceof LocalDateTime ldt) return toBytes(timeWin(ldt));
        if (o instanceof MessageNano m) return MessageNano.toByteArray(m);
        o = plain(o);
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(o);
            oos.flush();
            return bos.toByteArray();
        } catch (Exception ex) {
            toLog("DMUtils.toBytes", ex, o.getClass().getName());
            return null;
        }
    }

    // Messages inside lists and maps, at any depth, become their bytes; the containers serialisable copies.
    private static Object plain(Object o) {
        if (o instanceof MessageNano m) return MessageNano.toByteArray(m);
        if (o instanceof List<?> lst) {
            ArrayList<Object> copy = new ArrayList<>(lst.size());
            lst.forEach(e -> copy.add(plain(e)));
            return copy;
        }
        if (o instanceof Map<?, ?> mp) {
            LinkedHashMap<Object, Object> copy = new LinkedHashMap<>();
            mp.forEach((k, v) -> copy.put(k, plain(v)));
            return copy;
        }
        return o;
    }

    public static String toStr(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    /** Signed big-endian number of 1 to 8 bytes (4 = int, 8 = long); -1 for null or other lengths. */
    public static long toLong(byte[] b) {
        if (b == null || b.length == 0 || b.length > 8) return -1;
        long v = b[0];
        for (int i = 1; i < b.length; i++) v = (v << 8) | (b[i] & 0xFF);
        return v;
    }

    public static int toInt(byte[] b) { return (int) toLong(b); }

    public static double toDouble(byte[] b) {
        return b == null || b.length != 8 ? 0 : ByteBuffer.wrap(b).getDouble();
    }

    public static boolean toBool(byte[] b) { return b != null && b.length > 0 && b[0] != 0; }

    /**
     * A stored date of 8 bytes: Windows time (date attributes, node dates), or epoch milliseconds
     * below MILLIS_MAX (user dates of the HBase back end); null for anything else.
     */
    public static LocalDateTime toLocalDate(byte[] b) {
        if (b == null || b.length != 8) return null;
        long v = toLong(b);
        return v < MILLIS_MAX ? localDate(v) : localDateWin(v);
    }

    /**
     * Reads a protobuf-nano message of class cls from its bytes, or a Java-serialised object of
     * any other class. null for null bytes or bytes of another kind.
     */
    public static <T> T toClass(Class<T> cls, byte[] buf) {
        if (buf == null) return null;
        try {
            if (MessageNano.class.isAssignableFrom(cls))
                return cls.cast(MessageNano.mergeFrom((MessageNano) cls.getDeclaredConstructor().newInstance(), buf));
            Object o = deserialize(buf);
            return cls.isInstance(o) ? cls.cast(o) : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /** A list written by toBytes, with elements of class cls; null when buf holds no list. */
    public static <T> List<T> toList(Class<T> cls, byte[] buf) {
        if (!(deserialize(buf) instanceof List<?> lst)) return null;
        List<T> res = new ArrayList<>(lst.size());
        for (Object o : lst) res.add(elem(cls, o));
        return res;
    }

    /** A list of lists (table rows) with cells of class cls. */
    @SuppressWarnings("unchecked")
    public static <T> List<List<T>> toDList(Class<T> cls, byte[] buf) {
        if (!(deserialize(buf) instanceof List<?> lst)) return null;
        List<List<T>> res = new ArrayList<>(lst.size());
        for (Object row : lst) {
            List<T> cells = null;
            if (row instanceof List<?> lr) {
                cells = new ArrayList<>(lr.size());
                for (Object o : lr) cells.add(elem(cls, o));
            }
            res.add(cells);
        }
        return res;
    }

    public static <K, V> Map<K, V> toMap(Class<K> kcls, Class<V> vcls, byte[] buf) {
        if (!(deserialize(buf) instanceof Map<?, ?> mp)) return null;
        Map<K, V> res = new LinkedHashMap<>();
        mp.forEach((k, v) -> res.put(elem(kcls, k), elem(vcls, v)));
        return res;
    }

    public static List<byte[]> toListBytes(byte[] buf) { return toList(byte[].class, buf); }
    public static List<String> toListStr(byte[] buf) { return toList(String.class, buf); }

    private static Object deserialize(byte[] buf) {
        if (isEmpty(buf)) return null;
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(buf))) {
            return ois.readObject();
        } catch (Exception ex) {
            return null;
        }
    }

    // Messages come back from their bytes; numbers and text are converted to the wanted class.
    @SuppressWarnings("unchecked")
    private static <T> T elem(Class<T> cls, Object o) {
        if (o == null || cls.isInstance(o)) return (T) o;
        if (o instanceof byte[] b && MessageNano.class.isAssignableFrom(cls)) return toClass(cls, b);
        if (cls == byte[].class) return (T) toBytes(o); // a nested list or map read as its bytes
        if (cls == String.class) return (T) assertNull(o);
        if (cls == Long.class) return (T) (Long) (o instanceof Number n ? n.longValue() : parseLong(o.toString()));
        if (cls == Integer.class) return (T) (Integer) (o instanceof Number n ? n.intValue() : parseInt(o.toString()));
        return cls.cast(o);
    }

    // ---------- hashes and Base64

    /** MD5 of the text in the charset; null when the charset is unknown. */
    public static byte[] md5(String s, String charset) {
        try {
            return MessageDigest.getInstance("MD5").digest(assertNull(s).getBytes(charset));
        } catch (Exception ex) {
            return null;
        }
    }

    /** The users.bin_password hash: MD5 of the password in UTF-16LE; null for no password (kept as it is). */
    public static byte[] md5Pwd(String pwd) { return isEmpty(pwd) ? null : md5(pwd, "UTF-16LE"); }

    public static String md5Base64(byte[] data) {
        try {
            return data == null ? null : toBase64(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception ex) {
            return null;
        }
    }

    public static String toBase64(byte[] b) {
        return b == null ? "" : Base64.getEncoder().encodeToString(b);
    }

    /** Line breaks are allowed; null for empty or broken input. */
    public static byte[] fromBase64(String s) {
        try {
            return isEmpty(s) ? null : Base64.getMimeDecoder().decode(s.trim());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** An img src for image bytes, "" when there are none. */
    public static String toBase64Img(byte[] b) {
        return isEmpty(b) ? "" : "data:image/png;base64," + toBase64(b);
    }
}
