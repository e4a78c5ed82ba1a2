/*
 * Checks the StreamDM chain and terminal operations on a small list of records, and StreamMap's
 * filters and mappings over map entries. ITEMS is shared and only read, so the order of the tests
 * does not matter.
 */
package datamaster.utils;

import static datamaster.utils.StreamDM.intRange;
import static datamaster.utils.StreamDM.streamDM;
import static datamaster.utils.StreamMap.streamMap;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class StreamDMTest {

    record Item(int id, String name) { }

    /**
     * Ids are out of order and (1,"a") appears twice, so sorting, distinct and toMap's handling of
     * duplicates are all exercised.
     */
    private static final List<Item> ITEMS = List.of(new Item(3, "c"), new Item(1, "a"), new Item(2, "b"), new Item(1, "a"));

    @Test
    void chainsAndTerminals() {
        // The filter drops id 3, leaving a, b, a; sorting by name gives a, a, b.
        assertEquals(List.of("a", "a", "b"), streamDM(ITEMS).filter(it -> it.id < 3).sorted(it -> it.name).mapList(Item::name));
        // The distinct names c, a, b in reverse order join to c;b;a.
        assertEquals("c;b;a", streamDM(ITEMS).map(Item::name).distinct().sorted(Comparator.reverseOrder()).join(";"));
        // A null element joins as an empty text.
        assertEquals(",x", streamDM(new String[]{null, "x"}).join(","));
        assertEquals(List.of(1, 1, 2, 3), streamDM(ITEMS).sortedInt(Item::id).mapList(Item::id));

        // Keys keep their first-seen order 3, 1, 2.
        Map<Integer, String> byId = streamDM(ITEMS).toMap(Item::id, Item::name);   // later duplicate wins, order kept
        assertEquals(List.of(3, 1, 2), new ArrayList<>(byId.keySet()));

        assertEquals("b", streamDM(ITEMS).filterFirst(it -> it.id == 2).name);
        assertNull(streamDM(ITEMS).filterFirst(it -> it.id == 9));
        assertEquals(-1, (int) streamDM(ITEMS).filter(it -> it.id == 9).mapFirst(Item::id, -1));
        // The first i in 0..4 with i*i > 3 is 2, since 4 > 3.
        assertEquals(2, intRange(0, 5).filterFirstInt(i -> i * i > 3));
        // With no match the result is -1.
        assertEquals(-1, intRange(0, 5).filterFirstInt(i -> i > 7));
        assertEquals(3, streamDM(ITEMS).maxInt(Item::id, -1));
        // An empty list yields the given default.
        assertEquals(-1, streamDM(new ArrayList<Item>()).maxInt(Item::id, -1));

        // null sources are empty; collected lists can be added to
        assertTrue(streamDM((List<Item>) null).toList().isEmpty());
        // The list is mutable, so the add below works.
        List<Long> longs = StreamDM.arrayToList(new long[]{-1, -1});
        longs.add(5L);
        assertEquals(List.of(-1L, -1L, 5L), longs);

        // a StreamDM is handed to code that takes a java Stream
        Stream<Integer> plain = intRange(1, 4).map(i -> i * 10);
        assertEquals("10-20-30", plain.map(String::valueOf).collect(Collectors.joining("-")));
    }

    @Test
    void mapEntries() {
        Map<String, Integer> mp = new LinkedHashMap<>();
        mp.put("a1", 1);
        // A null value tests that the value filters pass null to the predicate and do not skip the
        // entry.
        mp.put("b2", null);
        mp.put("a3", 3);
        // filterKey keeps a1 and a3; toMap uppercases the keys and doubles the values.
        assertEquals(Map.of("A1", 2, "A3", 6), streamMap(mp).filterKey(k -> k.startsWith("a")).toMap(String::toUpperCase, v -> v * 2));
        assertEquals(List.of("a1=1", "a3=3"), streamMap(mp).filterVal(v -> v != null).mapList((k, v) -> k + "=" + v));
        assertEquals("b2", streamMap(mp).filter((k, v) -> v == null).findFirst().getKey());
        // findFirst gives null when no entry matches.
        assertNull(streamMap(mp).filterKey("z"::equals).findFirst());
        // Only a3 has a value above 1.
        assertEquals("a3", streamMap(mp).filterVal(v -> v != null && v > 1).map((k, v) -> k).first(null));
    }
}
