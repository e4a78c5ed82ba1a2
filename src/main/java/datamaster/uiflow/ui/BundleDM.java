/*
 * Loads resource bundles for three fixed paths into a static cache keyed by path and language,
 * then turns keyed entries into objects of a requested class and caches each result per path,
 * language and key. init must run for a path and language before keyClass uses them, because
 * keyClass reads the nested maps without null checks. Only the language "en" (any case) loads a
 * bundle; any other language gets an empty Optional, so its lookups always use the supplied
 * default.
 */
package datamaster.uiflow.ui;

import datamaster.bpmnprocessor.JsonWorker;

import java.lang.reflect.Constructor;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class BundleDM {
    /**
     * Path to language to bundle; an empty Optional marks a language with no bundle or one whose
     * loading threw.
     */
    private static final Map<String, Map<String, Optional<ResourceBundle>>> BUNDLES = new ConcurrentHashMap();
    /**
     * Path to language to key to converted value, filled lazily by keyClass.
     */
    private static final Map<String, Map<String, Map<String, Object>>> localeMP = new ConcurrentHashMap();

    //defines name of properties file
    private static final String DM_PATH = "welvilio.locale.res";
    private static final String CONF_PATH = "datamaster.ui.confflow.locale.res";
    private static final String UI_PATH = "resUI";

    public static void initDM(String lang) {
        init(lang, DM_PATH);
    }

    public static void initConf(String lang) {
        init(lang, CONF_PATH);
    }

    public static void initUI(String lang) {
        init(lang, UI_PATH);
    }

    private static void init(String lang, String path) {
        BUNDLES.computeIfAbsent(path, k -> new ConcurrentHashMap());

        localeMP.computeIfAbsent(path, k -> new ConcurrentHashMap());
        localeMP.get(path).computeIfAbsent(lang, k -> new ConcurrentHashMap());

        // A language already present is never reloaded, so repeated init calls are cheap and a
        // failed load is not retried.
        if (!BUNDLES.get(path).containsKey(lang)) {
            if (!"en".equalsIgnoreCase(lang)) {
                BUNDLES.get(path).put(lang, Optional.empty());
            } else {
                try {
                    BUNDLES.get(path).put(lang, Optional.ofNullable(ResourceBundle.getBundle(path, new Locale(lang))));
                } catch (Exception ex) {
                    BUNDLES.get(path).put(lang, Optional.empty());
                }
            }
        }
    }

    public static Object keyClassDM(String lang, String key, Class<?> cl, Supplier<Object> def) {
        return keyClass(DM_PATH, lang, key, cl, def);
    }

    public static Object keyClassConf(String lang, String key, Class<?> cl, Supplier<Object> def) {
        return keyClass(CONF_PATH, lang, key, cl, def);
    }

    public static Object keyClassUI(String lang, String key, Class<?> cl, Supplier<Object> def) {
        return keyClass(UI_PATH, lang, key, cl, def);
    }

    private static Object keyClass(String path, String lang, String key, Class<?> cl, Supplier<Object> def) {
        // Each key is converted once and cached, so a later call with a different class or default
        // gets the first result; a null result is not stored by computeIfAbsent and is recomputed
        // next time.
        localeMP.get(path).get(lang).computeIfAbsent(key, k -> {
            if (BUNDLES.get(path).get(lang).isEmpty() || !BUNDLES.get(path).get(lang).get().containsKey(key)) {
                return def.get();
            }
            // The bundle string is parsed by JsonWorker.toObject into cl; a null parse result
            // falls back to the default.
            Object lc = JsonWorker.toObject(BUNDLES.get(path).get(lang).get().getString(key), cl);
            return lc == null ? def.get() : lc;
        });
        return localeMP.get(path).get(lang).get(key);
    }

    /**
     * Calls the no-argument constructor even if it is private; returns null on any failure, such
     * as a class without one.
     */
    public static Object defClassInstance(Class<?> cl) {
        try {
            Constructor<?> cs = cl.getDeclaredConstructor();
            cs.setAccessible(true);
            return cs.newInstance();
        } catch (Exception ex) {}
        return null;
    }
}
