/*
 * Fluent wrapper over a sequential java.util.stream.Stream, used as
 * streamDM(items).filter(..).mapList(..). It is itself a Stream (callers hand it to Vaadin data
 * providers), delegating to the wrapped one. Sources may be null and then give an empty stream.
 * Terminal methods collect into mutable ArrayList / LinkedHashSet / LinkedHashMap, keep the source
 * order, and the "first" methods give null or the given default when nothing matches.
 */
package datamaster.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class StreamDM<T> implements Stream<T> {

    private final Stream<T> stream;

    private StreamDM(Stream<T> stream) {
        this.stream = stream;
    }

    // ---------------- sources ----------------

    public static <T> StreamDM<T> streamDM(Stream<T> stream) {
        // Every other source overload funnels into this one, so the null check lives in one place:
        // a null stream becomes Stream.empty(), and any non-null stream is wrapped as it is.
        return new StreamDM<>(stream == null ? Stream.empty() : stream);
    }

    public static <T> StreamDM<T> streamDM(Collection<T> items) {
        // A null collection is passed on as a null stream, so it reaches the empty-stream rule of
        // the Stream overload.
        return streamDM(items == null ? null : items.stream());
    }

    public static <T> StreamDM<T> streamDM(T[] items) {
        return streamDM(items == null ? null : Arrays.stream(items));
    }

    public static <T> StreamDM<T> streamDM(Spliterator<T> items) {
        // The false argument asks StreamSupport for a sequential stream, to match the other
        // sources.
        return streamDM(items == null ? null : StreamSupport.stream(items, false));
    }

    public static <T> StreamDM<T> streamDM(Enumeration<T> items) {
        // Collections.list drains the whole enumeration into an ArrayList right here, not when the
        // stream later runs; the Collection overload then streams that list.
        return streamDM(items == null ? null : Collections.list(items));
    }

    public static StreamDM<Integer> streamDM(int[] items) {
        // Arrays.stream of an int[] gives an IntStream, and boxed turns it into a Stream<Integer>
        // that the generic wrapper can hold.
        return streamDM(items == null ? null : Arrays.stream(items).boxed());
    }

    public static StreamDM<Boolean> streamDM(boolean[] items) {
        // java.util.stream has no boolean stream, so the indices 0..length-1 are mapped to the
        // elements; for {true, false}, intRange(0, 2) gives 0, 1 and then true, false. The cast on
        // null selects the Stream overload, because a bare null would match several overloads.
        return items == null ? streamDM((Stream<Boolean>) null) : intRange(0, items.length).map(i -> items[i]);
    }

    /** Integers from start to end - 1. */
    public static StreamDM<Integer> intRange(int start, int end) {
        // Empty when end <= start: intRange(3, 3) and intRange(5, 2) both give no elements.
        return streamDM(IntStream.range(start, end).boxed());
    }

    /**
     * Runs action once per index with no boxing, unlike the overload that returns a stream.
     */
    public static void intRange(int start, int end, IntConsumer action) {
        IntStream.range(start, end).forEach(action);
    }

    /** Integers from start to end, both included. */
    public static StreamDM<Integer> intRangeClosed(int start, int end) {
        // intRangeClosed(2, 4) gives 2, 3, 4; a start above end gives nothing.
        return streamDM(IntStream.rangeClosed(start, end).boxed());
    }

    public static void intRangeClosed(int start, int end, IntConsumer action) {
        IntStream.rangeClosed(start, end).forEach(action);
    }

    /**
     * Loops over the array in order; a null array runs nothing.
     */
    public static <T> void cycleDM(T[] items, Consumer<? super T> action) {
        if (items != null) {
            for (T item : items) action.accept(item);
        }
    }

    public static void cycleDM(int[] items, IntConsumer action) {
        if (items != null) {
            for (int item : items) action.accept(item);
        }
    }

    /** A mutable list of the given items. */
    @SafeVarargs
    public static <T> List<T> listDM(T... items) {
        // Arrays.asList gives only a fixed-size view, so copying it into an ArrayList is what lets
        // callers add and remove.
        return new ArrayList<>(Arrays.asList(items));
    }

    /** A mutable list holding just item (an array counts as one item). */
    public static <T> List<T> singleList(T item) {
        List<T> res = new ArrayList<>();
        res.add(item);
        return res;
    }

    @SafeVarargs
    public static <T> T[] arrayDM(T... items) {
        // Returns the varargs array itself, not a copy, so changes to the result show in an array
        // passed in directly.
        return items;
    }

    /** Mutable lists of the array items; a null array gives an empty list. */
    public static <T> List<T> arrayToList(T[] items) {
        return streamDM(items).toList();
    }

    public static List<Integer> arrayToList(int[] items) {
        // Goes through the int[] source overload, so a null array gives an empty list, as it does
        // for objects.
        return streamDM(items).toList();
    }

    public static List<Long> arrayToList(long[] items) {
        // long[] has no streamDM overload, so the null check and the boxing are done inline here.
        return streamDM(items == null ? null : Arrays.stream(items).boxed()).toList();
    }

    // ---------------- intermediate ----------------

    @Override
    public StreamDM<T> filter(Predicate<? super T> predicate) {
        return new StreamDM<>(stream.filter(predicate));
    }

    public StreamDM<T> nonNull() {
        // Drops null elements, for example before sorted() or before a key function that could not
        // take them.
        return filter(Objects::nonNull);
    }

    @Override
    public <R> StreamDM<R> map(Function<? super T, ? extends R> mapper) {
        return new StreamDM<>(stream.map(mapper));
    }

    @Override
    public StreamDM<T> distinct() {
        // Equal elements are judged by equals, and the first of them is kept in encounter order.
        return new StreamDM<>(stream.distinct());
    }

    @Override
    public StreamDM<T> limit(long maxSize) {
        return new StreamDM<>(stream.limit(maxSize));
    }

    @Override
    public StreamDM<T> peek(Consumer<? super T> action) {
        return new StreamDM<>(stream.peek(action));
    }

    /** Natural order; the elements must be Comparable. */
    @Override
    public StreamDM<T> sorted() {
        // A non-Comparable element makes the terminal operation throw ClassCastException, and a
        // null element makes it throw NullPointerException.
        return new StreamDM<>(stream.sorted());
    }

    @Override
    public StreamDM<T> sorted(Comparator<? super T> comparator) {
        return new StreamDM<>(stream.sorted(comparator));
    }

    /** Ascending by the key that keyFun gives for each element. */
    public <U extends Comparable<? super U>> StreamDM<T> sorted(Function<? super T, ? extends U> keyFun) {
        // Comparator.comparing throws NullPointerException when keyFun returns null for an element
        // being compared.
        return sorted(Comparator.comparing(keyFun));
    }

    public StreamDM<T> sortedInt(ToIntFunction<? super T> keyFun) {
        // Compares the int keys without boxing; because sorting an ordered stream is stable,
        // elements with equal keys keep their encounter order.
        return sorted(Comparator.comparingInt(keyFun));
    }

    // ---------------- terminal ----------------

    @Override
    public void forEach(Consumer<? super T> action) {
        // Delegates to forEachOrdered, so elements arrive in encounter order even when the wrapped
        // stream is parallel, unlike Stream.forEach.
        stream.forEachOrdered(action);
    }

    public void withAll(Predicate<? super T> predicate, Consumer<? super T> action) {
        filter(predicate).forEach(action);
    }

    /** Runs action on the first element that predicate accepts, if there is one. */
    public void withFirst(Predicate<? super T> predicate, Consumer<? super T> action) {
        // Stops at the first match; elements after it are never tested.
        stream.filter(predicate).findFirst().ifPresent(action);
    }

    /** Maps every element and hands each result to action. */
    public <R> void withMap(Function<? super T, ? extends R> mapper, Consumer<? super R> action) {
        map(mapper).forEach(action);
    }

    @Override
    public List<T> toList() {
        // The JDK's Stream.toList gives an unmodifiable list; this override instead collects into
        // a fresh ArrayList that the caller may change.
        return stream.collect(Collectors.toCollection(ArrayList::new));
    }

    public Set<T> toSet() {
        // LinkedHashSet drops later duplicates and keeps the order in which elements were first
        // seen.
        return stream.collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public <R> List<R> mapList(Function<? super T, ? extends R> mapper) {
        // The explicit type argument pins R for the chained toList call.
        return this.<R>map(mapper).toList();
    }

    public <R> Set<R> mapSet(Function<? super T, ? extends R> mapper) {
        return this.<R>map(mapper).toSet();
    }

    public List<T> filterList(Predicate<? super T> predicate) {
        return filter(predicate).toList();
    }

    public Set<T> filterSet(Predicate<? super T> predicate) {
        return filter(predicate).toSet();
    }

    public List<T> sortedList() {
        return sorted().toList();
    }

    public <U extends Comparable<? super U>> List<T> sortedList(Function<? super T, ? extends U> keyFun) {
        return sorted(keyFun).toList();
    }

    /** A later element with an equal key replaces the value of the earlier one; null values are kept. */
    public <K, V> Map<K, V> toMap(Function<? super T, ? extends K> keyFun, Function<? super T, ? extends V> valFun) {
        Map<K, V> res = new LinkedHashMap<>();
        // put is used rather than Collectors.toMap, which throws on a duplicate key or a null
        // value. For example, "a1", "a2" with the first letter as key and the identity as value
        // give {a=a2}. The key stays in its first position, because replacing a value in a
        // LinkedHashMap does not move its key.
        stream.forEachOrdered(item -> res.put(keyFun.apply(item), valFun.apply(item)));
        return res;
    }

    @Override
    public Object[] toArray() {
        return stream.toArray();
    }

    @Override
    public <A> A[] toArray(IntFunction<A[]> generator) {
        return stream.toArray(generator);
    }

    /** Elements as text (null as "") joined with delimiter. */
    public String join(String delimiter) {
        // Objects.toString(item, "") turns null into "", so joining [1, null, 2] with "," gives
        // "1,,2".
        return stream.map(item -> Objects.toString(item, "")).collect(Collectors.joining(delimiter));
    }

    public T first(T def) {
        // findFirst throws NullPointerException when the first element is null, so that case does
        // not fall back to def.
        return stream.findFirst().orElse(def);
    }

    public T filterFirst(Predicate<? super T> predicate) {
        return filterFirst(predicate, null);
    }

    public T filterFirst(Predicate<? super T> predicate, T def) {
        // The filter runs before first, so def is returned when no element matches; a null first
        // match throws, as in first.
        return filter(predicate).first(def);
    }

    /** For int elements (intRange): the first accepted one, or -1. */
    public int filterFirstInt(Predicate<? super T> predicate) {
        T res = filterFirst(predicate);
        // A null result, meaning no match, becomes -1; an element that is not a Number throws
        // ClassCastException at the cast.
        return res == null ? -1 : ((Number) res).intValue();
    }

    /** mapper applied to the first element, or null when the stream is empty. */
    public <R> R mapFirst(Function<? super T, ? extends R> mapper) {
        return mapFirst(mapper, null);
    }

    /** mapper applied to the first element; def when the stream is empty or the result is null. */
    public <R> R mapFirst(Function<? super T, ? extends R> mapper, R def) {
        // Optional.map turns a null mapper result into an empty Optional, so def is returned then
        // as well: mapFirst(s -> null, "x") on ["a"] gives "x".
        return stream.findFirst().<R>map(mapper).orElse(def);
    }

    @Override
    public Optional<T> findFirst() {
        return stream.findFirst();
    }

    @Override
    public Optional<T> findAny() {
        return stream.findAny();
    }

    @Override
    public Optional<T> min(Comparator<? super T> comparator) {
        return stream.min(comparator);
    }

    @Override
    public Optional<T> reduce(BinaryOperator<T> accumulator) {
        return stream.reduce(accumulator);
    }

    public int maxInt(ToIntFunction<? super T> mapper, int def) {
        // max gives an OptionalInt that is empty only for an empty stream, which is when def is
        // used; maxInt(String::length, 0) on ["ab", "c"] gives 2.
        return stream.mapToInt(mapper).max().orElse(def);
    }

    @Override
    public boolean anyMatch(Predicate<? super T> predicate) {
        return stream.anyMatch(predicate);
    }

    @Override
    public boolean allMatch(Predicate<? super T> predicate) {
        return stream.allMatch(predicate);
    }

    @Override
    public boolean noneMatch(Predicate<? super T> predicate) {
        return stream.noneMatch(predicate);
    }

    @Override
    public long count() {
        return stream.count();
    }

    @Override
    public IntStream mapToInt(ToIntFunction<? super T> mapper) {
        // Primitive streams leave the wrapper, so none of its helpers can be chained after this
        // call.
        return stream.mapToInt(mapper);
    }

    @Override
    public LongStream mapToLong(ToLongFunction<? super T> mapper) {
        return stream.mapToLong(mapper);
    }

    @Override
    public DoubleStream mapToDouble(ToDoubleFunction<? super T> mapper) {
        return stream.mapToDouble(mapper);
    }

    // ---------------- remaining Stream members, delegated ----------------

    @Override
    public <R> Stream<R> flatMap(Function<? super T, ? extends Stream<? extends R>> mapper) {
        // Returns a StreamDM although the declared type is Stream; a caller needs a cast to reach
        // the helpers.
        return new StreamDM<>(stream.flatMap(mapper));
    }

    @Override
    public IntStream flatMapToInt(Function<? super T, ? extends IntStream> mapper) {
        // As with mapToInt, the result is a plain primitive stream, not a wrapper.
        return stream.flatMapToInt(mapper);
    }

    @Override
    public LongStream flatMapToLong(Function<? super T, ? extends LongStream> mapper) {
        return stream.flatMapToLong(mapper);
    }

    @Override
    public DoubleStream flatMapToDouble(Function<? super T, ? extends DoubleStream> mapper) {
        return stream.flatMapToDouble(mapper);
    }

    @Override
    public StreamDM<T> skip(long n) {
        return new StreamDM<>(stream.skip(n));
    }

    @Override
    public void forEachOrdered(Consumer<? super T> action) {
        // Behaves the same as forEach, which already keeps encounter order.
        stream.forEachOrdered(action);
    }

    @Override
    public T reduce(T identity, BinaryOperator<T> accumulator) {
        return stream.reduce(identity, accumulator);
    }

    @Override
    public <U> U reduce(U identity, BiFunction<U, ? super T, U> accumulator, BinaryOperator<U> combiner) {
        return stream.reduce(identity, accumulator, combiner);
    }

    @Override
    public <R> R collect(Supplier<R> supplier, BiConsumer<R, ? super T> accumulator, BiConsumer<R, R> combiner) {
        return stream.collect(supplier, accumulator, combiner);
    }

    @Override
    public <R, A> R collect(Collector<? super T, A, R> collector) {
        return stream.collect(collector);
    }

    @Override
    public Optional<T> max(Comparator<? super T> comparator) {
        return stream.max(comparator);
    }

    @Override
    public Iterator<T> iterator() {
        // Asking for the iterator, or the spliterator below, consumes the wrapped stream, so no
        // other operation may follow it.
        return stream.iterator();
    }

    @Override
    public Spliterator<T> spliterator() {
        return stream.spliterator();
    }

    @Override
    public boolean isParallel() {
        return stream.isParallel();
    }

    @Override
    public StreamDM<T> sequential() {
        return new StreamDM<>(stream.sequential());
    }

    @Override
    public StreamDM<T> parallel() {
        // This only marks the pipeline as parallel; forEach and toMap still hand elements over in
        // encounter order because they use forEachOrdered.
        return new StreamDM<>(stream.parallel());
    }

    @Override
    public StreamDM<T> unordered() {
        return new StreamDM<>(stream.unordered());
    }

    @Override
    public StreamDM<T> onClose(Runnable closeHandler) {
        // The handler runs only when close is called, because terminal operations do not close a
        // stream.
        return new StreamDM<>(stream.onClose(closeHandler));
    }

    @Override
    public void close() {
        // Closes the wrapped stream, which runs every handler that onClose registered on it.
        stream.close();
    }
}
