/*
 * Fluent wrapper over the entries of a map, used as streamMap(map).filterKey(..).toMap(..).
 * Lambdas take key and value separately; map(..) continues as a StreamDM. A null map gives an
 * empty stream, and entries keep the map's iteration order.
 */
package datamaster.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class StreamMap<K, V> {

    private final Stream<Map.Entry<K, V>> stream;

    private StreamMap(Stream<Map.Entry<K, V>> stream) {
        this.stream = stream;
    }

    public static <K, V> StreamMap<K, V> streamMap(Map<K, V> map) {
        return new StreamMap<>(map == null ? Stream.empty() : map.entrySet().stream());
    }

    public StreamMap<K, V> filter(BiPredicate<? super K, ? super V> predicate) {
        return new StreamMap<>(stream.filter(e -> predicate.test(e.getKey(), e.getValue())));
    }

    public StreamMap<K, V> filterKey(Predicate<? super K> predicate) {
        return new StreamMap<>(stream.filter(e -> predicate.test(e.getKey())));
    }

    public StreamMap<K, V> filterVal(Predicate<? super V> predicate) {
        return new StreamMap<>(stream.filter(e -> predicate.test(e.getValue())));
    }

    public <R> StreamDM<R> map(BiFunction<? super K, ? super V, ? extends R> mapper) {
        return StreamDM.streamDM(stream.map(e -> mapper.apply(e.getKey(), e.getValue())));
    }

    public <R> List<R> mapList(BiFunction<? super K, ? super V, ? extends R> mapper) {
        return this.<R>map(mapper).toList();
    }

    public void forEach(BiConsumer<? super K, ? super V> action) {
        stream.forEachOrdered(e -> action.accept(e.getKey(), e.getValue()));
    }

    /** New map of converted keys and values; a later equal key replaces the earlier value. */
    public <K2, V2> Map<K2, V2> toMap(Function<? super K, ? extends K2> keyFun, Function<? super V, ? extends V2> valFun) {
        Map<K2, V2> res = new LinkedHashMap<>();
        forEach((key, val) -> res.put(keyFun.apply(key), valFun.apply(val)));
        return res;
    }

    public boolean anyMatch(BiPredicate<? super K, ? super V> predicate) {
        return stream.anyMatch(e -> predicate.test(e.getKey(), e.getValue()));
    }

    /** The first entry, or null when there is none. */
    public Map.Entry<K, V> findFirst() {
        return stream.findFirst().orElse(null);
    }

    public long count() {
        return stream.count();
    }
}
