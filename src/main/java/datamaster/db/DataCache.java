/*
 * Caches per-database configuration lookups behind a noCache switch. Map-based getters go through
 * cached or a similar get-else-load-and-store pattern backed by concurrent maps; single-value
 * lookups keep one volatile field that is null until loaded and replaced as a whole. The caller
 * supplies the loader, either as a Supplier or as a ConnectItem whose iconf or iadmin is queried.
 * clear and clearMorph reset state so the next call reloads, and setAttrType also drops
 * calculated-attribute entries. linksByParentAttr and isTypeChildAttr never load the child-parent
 * map themselves, so they rely on an earlier call such as linkAttrs having loaded it.
 */
package datamaster.db;

import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.KEYS;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CalcAttr;
import datamaster.db.dataobjects.Rest;
import datamaster.utils.DMUtils;
import datamaster.utils.structs.ProtoOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import static datamaster.utils.StreamDM.streamDM;

/**
 * Кэш конфигурации одной БД (общий для всех клиентов DBData). С noCache каждое обращение
 * читает БД заново. Значения-null хранятся как Optional.empty().
 */
public class DataCache {
    /**
     * With noCache every getter reloads; maps are never filled, while the single-value fields are
     * still overwritten by each fresh load.
     */
    private final boolean noCache;
    private final Map<Integer, Integer> attrTypes = new ConcurrentHashMap<>();
    /**
     * Records that the bulk load of all attribute types has run, so later misses are loaded one at
     * a time.
     */
    private volatile boolean attrTypesLoaded = false;
    private final Map<Integer, List<Integer>> typeAttrs = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> labelAttrs = new ConcurrentHashMap<>();
    private final Map<Integer, List<Integer>> inheritAttrs = new ConcurrentHashMap<>();
    /**
     * Keyed "id=type", for example "7=3" for attribute 7 of type 3.
     */
    private final Map<String, Optional<CalcAttr>> calcAttrs = new ConcurrentHashMap<>();
    private final Map<String, Optional<Rest>> rests = new ConcurrentHashMap<>();
    private volatile Set<Integer> allInherits;
    private volatile Set<String> notIndexed;
    private volatile List<Set<String>> morphAttrs;
    // тип -> родительский атрибут -> дочерние атрибуты (Attr.child)
    private volatile Map<Integer, Map<Integer, List<Attr>>> childParents;

    public DataCache(boolean noCache) {
        this.noCache = noCache;
    }

    /**
     * Fields are set to null and the load flag reset, which makes every getter go back to the
     * database on its next call.
     */
    public void clear() {
        attrTypes.clear();
        attrTypesLoaded = false;
        typeAttrs.clear();
        labelAttrs.clear();
        inheritAttrs.clear();
        calcAttrs.clear();
        rests.clear();
        allInherits = null;
        notIndexed = null;
        childParents = null;
        clearMorph();
    }

    public void clearMorph() {
        morphAttrs = null;
    }

    /**
     * Первое обращение загружает типы всех атрибутов (all), отсутствующий в кэше - по одному (one)
     */
    public int attrType(int attr, Supplier<Integer> one, Supplier<Map<Integer, Integer>> all) {
        // With noCache the bulk supplier is never called; each call asks one.
        if (noCache)
            return one.get();
        if (!attrTypesLoaded) {
            attrTypes.putAll(all.get());
            attrTypesLoaded = true;
        }
        Integer atp = attrTypes.get(attr);
        // An attribute missing from the bulk result is loaded singly; a result of -1 is returned
        // but not stored, so the next call asks again.
        if (atp == null) {
            atp = one.get();
            if (atp != -1)
                attrTypes.put(attr, atp);
        }
        return atp;
    }

    // -1 - атрибут удалён
    public void setAttrType(int attr, int atp) {
        if (atp == -1)
            attrTypes.remove(attr);
        else
            attrTypes.put(attr, atp);
        // Calculated-attribute entries are keyed by id and type, so any type change drops them all
        // rather than leaving stale keys.
        calcAttrs.clear();
    }

    public List<Integer> typeAttrs(int type, Supplier<List<Integer>> load) {
        // cached stores only non-null results, so a null load is repeated on each call.
        return cached(typeAttrs, type, load);
    }

    public int labelAttr(int type, Supplier<Integer> load) {
        return cached(labelAttrs, type, load);
    }

    public List<Integer> inheritAttrs(int type, ConnectItem con) {
        return cached(inheritAttrs, type, () -> con.iconf().inheritAttrs(type));
    }

    // нет ни одного наследуемого (по умолчанию) атрибута - дочерних по умолчанию нет
    public boolean noDefChilds(ConnectItem con) {
        return allInherits(con).isEmpty();
    }

    public boolean hasInherit(List<Integer> attrs, ConnectItem con) {
        Set<Integer> inherits = allInherits(con);
        // For example attrs [4, 9] with inheritable set {9} gives true.
        return streamDM(attrs).anyMatch(inherits::contains);
    }

    private Set<Integer> allInherits(ConnectItem con) {
        Set<Integer> res = allInherits;
        // A null result is stored as an empty set, so noDefChilds reports true instead of failing.
        if (res == null || noCache) {
            res = con.iconf().inheritAttrs();
            if (res == null)
                res = new HashSet<>();
            allInherits = res;
        }
        return res;
    }

    public CalcAttr calcAttr(Attr attr, ConnectItem con) {
        String key = attr.id + "=" + attr.type;
        // Optional.empty in the map marks a lookup that found nothing, so only a missing key
        // triggers a load; noCache forces res to null and thus a load every time.
        Optional<CalcAttr> res = noCache ? null : calcAttrs.get(key);
        if (res == null) {
            res = Optional.ofNullable(con.iconf().calcFun(attr.id, attr.type));
            if (!noCache)
                calcAttrs.put(key, res);
        }
        return res.orElse(null);
    }

    public Rest apiRest(String method, String path, ConnectItem con) {
        // The method is passed through DMUtils.upper before joining with the path, so the key
        // depends on both.
        String key = DMUtils.upper(method) + " " + path;
        Optional<Rest> res = noCache ? null : rests.get(key);
        if (res == null) {
            res = Optional.ofNullable(Rest.findCore(method, path, con));
            if (!noCache)
                rests.put(key, res);
        }
        return res.orElse(null);
    }

    // ключи (KEYS.DB_KEY) строковых атрибутов, исключённых из индексации (опция 10)
    public boolean notIndexedAttr(String code, ConnectItem con) {
        Set<String> res = notIndexed;
        if (res == null || noCache) {
            ProtoOption option = con.iadmin().options(10);
            List<Integer> ids = option == null ? null : DMUtils.toList(Integer.class, option.bytesParam2);
            // Keys are built from each id and its attribute type, so callers must pass code in the
            // same KEYS.DB_KEY form.
            res = streamDM(ids).mapSet(id -> KEYS.DB_KEY(id, con.iconf().attrType(id)));
            notIndexed = res;
        }
        return res.contains(code);
    }

    // rows = false: атрибут поиска морфологии (поле MORF), true: атрибут прав (поле MORFR)
    public boolean isMorphAttr(String attr, boolean rows, ConnectItem con) {
        List<Set<String>> res = morphAttrs;
        if (res == null || noCache) {
            res = con.iadmin().imorphAttrs();
            morphAttrs = res;
        }
        // Index 0 is used for rows = false and index 1 for rows = true; a null list, or one too
        // short for the index, gives false.
        return res != null && res.size() > (rows ? 1 : 0) && res.get(rows ? 1 : 0).contains(attr);
    }

    private Map<Integer, Map<Integer, List<Attr>>> childParents(ConnectItem con) {
        Map<Integer, Map<Integer, List<Attr>>> res = childParents;
        if (res == null || noCache) {
            res = con.iconf().mpChildParents();
            // A null result is stored as an empty map so the scans below find nothing instead of
            // failing.
            if (res == null)
                res = new HashMap<>();
            childParents = res;
        }
        return res;
    }

    // ссылочные атрибуты, через которые значения attr передаются дочерним атрибутам
    public Set<Integer> linkAttrs(int attr, ConnectItem con) {
        Set<Integer> res = new HashSet<>();
        // Scans every type's map for the entry keyed by attr and collects intParam1 of each child;
        // if type 5 maps parent 12 to a child with intParam1 8, linkAttrs(12) returns {8}.
        childParents(con).values().forEach(mp -> streamDM(mp.get(attr)).forEach(ch -> res.add(ch.intParam1)));
        return res;
    }

    public boolean noChildParentAttr(int attr, ConnectItem con) {
        // Also loads childParents, which linksByParentAttr needs.
        return linkAttrs(attr, con).isEmpty();
    }

    /**
     * Дочерние атрибуты типа с родительским атрибутом parentAttr (карта загружена предшествующим
     * linkAttrs)
     */
    public List<Attr> linksByParentAttr(Integer type, int parentAttr) {
        // Reads the field without loading; when nothing is loaded, type is null or no entry
        // exists, a new empty list is returned, otherwise the stored list itself.
        Map<Integer, Map<Integer, List<Attr>>> mp = childParents;
        Map<Integer, List<Attr>> byParent = mp == null || type == null ? null : mp.get(type);
        List<Attr> res = byParent == null ? null : byParent.get(parentAttr);
        return res == null ? new ArrayList<>() : res;
    }

    // [дочерний атрибут, тип, ссылочный атрибут]
    public List<Integer[]> collectChildAttrs(ConnectItem con) {
        List<Integer[]> res = new ArrayList<>();
        childParents(con).forEach((type, mp) -> mp.values().forEach(lst ->
                lst.forEach(ch -> res.add(new Integer[]{ch.id, type, ch.intParam1}))));
        return res;
    }

    // дочерние атрибуты, родитель которых - системный атрибут пользователя (отрицательный id)
    public List<Attr> childUserParams(ConnectItem con) {
        List<Attr> res = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        childParents(con).values().forEach(mp -> mp.forEach((parent, lst) -> {
            // Only negative parent keys are taken.
            if (parent < 0)
                streamDM(lst).withAll(ch -> keys.add(ch.id + "_" + ch.intParam1 + "_" + parent), res::add);
        }));
        return res;
    }

    public boolean isTypeChildAttr(int type, Attr child) {
        // Looks up the children registered under type for the parent child.intParam2, and matches
        // on both id and intParam1.
        return streamDM(linksByParentAttr(type, child.intParam2))
                .anyMatch(ch -> ch.id == child.id && ch.intParam1 == child.intParam1);
    }

    private <K, V> V cached(Map<K, V> map, K key, Supplier<V> load) {
        // noCache skips the lookup, and the store below is skipped too, so the loader runs on
        // every call.
        V res = noCache ? null : map.get(key);
        if (res == null) {
            res = load.get();
            if (res != null && !noCache)
                map.put(key, res);
        }
        return res;
    }
}
