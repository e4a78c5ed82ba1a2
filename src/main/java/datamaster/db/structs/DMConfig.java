/*
 * Loads a UTF-8 properties file into a key/value lookup and reads typed values from it. The static
 * of overloads form a chain. The two-name form tries the first name, then the second. Each name is
 * looked up first in a conf/datamaster folder beside the webapps directory and then at the web-app
 * root through realPathGet. The lowest overload reads the file. Keys are lowercased at load and
 * again at every lookup, so callers may use any case.
 */
package datamaster.db.structs;

import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

public class DMConfig {
  private final Map<String, String> data;

  /**
   * Returns null only when neither name yields a readable file.
   */
  public static DMConfig of(String name1, String name2, Function<String, String> realPathGet) {
    DMConfig props = of(name1, realPathGet);
    return props == null ? of(name2, realPathGet) : props;
  }

  /**
   * name without extension;
   * looked up in the server's conf/datamaster/ first, then in the web app root
   */
  private static DMConfig of(String fileName, Function<String, String> realPathGet) {
    if (DMUtils.isEmpty(fileName)) {
      return null;
    }

    // Example: an app root of /srv/app/webapps/shop gives /srv/app/conf/datamaster/, because the
    // -1 drops the separator before webapps. A path without webapps goes straight to the root
    // lookup.
    String path = new File(realPathGet.apply("")).getAbsolutePath();
    String sep = File.separator;

    String folderName = path.contains("webapps")
        ? path.substring(0, path.indexOf("webapps") - 1) + sep + "conf" + sep + "datamaster" + sep
        : null;

    DMConfig props = folderName != null
        ? of(folderName + fileName)
        : null;

    // Falls back to the root when there is no webapps folder, or when the file there is missing or
    // fails to load.
    return props == null
        ? of(realPathGet.apply("/" + fileName))
        : props;
  }

  private static DMConfig of(String file) {
    try {
      // The .properties extension is added here, so names arrive without it.
      File configFile = new File(file + ".properties");
      if (!configFile.exists()) {
        return null;
      }

      Properties appProps;
      try (InputStream is = new FileInputStream(configFile)) {
        BufferedReader in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        appProps = new Properties();
        appProps.load(in);
      }

      // Keys get any leading byte order mark removed, which the UTF-8 reader leaves on the first
      // key, and are then lowercased.
      return new DMConfig(StreamMap.streamMap(appProps).toMap(
          data -> DMUtils.lower(assertBom(DMUtils.assertNull(data))),
          Object::toString
      ));
    } catch (Exception ex) {
      // A read or parse failure returns null, the same as a missing file, so the caller moves on
      // to the next location.
      DMUtils.toLog("DMConfig.of", ex);
      return null;
    }
  }

  /**
   * Removes a leading byte order mark.
   */
  public static String assertBom(String data) {
    return data.startsWith("\uFEFF") ? data.substring(1) : data;
  }

  public DMConfig(Map<String, String> data) {
    this.data = data;
  }

  public String val(String key) {
    return data.get(DMUtils.lower(key));
  }

  public String str(String key) {
    return data.getOrDefault(DMUtils.lower(key), "");
  }

  /**
   * Gives def for a missing key and also passes it to parseInt as that call's default.
   */
  public int intVal(String key, int def) {
    return data.containsKey(DMUtils.lower(key))
        ? DMUtils.parseInt(data.get(DMUtils.lower(key)), def)
        : def;
  }

  public boolean bool(String key) {
    return data.containsKey(DMUtils.lower(key)) && DMUtils.is1(data.get(DMUtils.lower(key)));
  }

  /**
   * Example: "a, b ,c" gives [a, b, c]. A missing or empty value gives a new empty list.
   */
  public List<String> listDelim(String key) {
    String value = val(key);
    if (DMUtils.isEmpty(value)) {
      return new ArrayList<>();
    }
    String[] ssplit = value.split("[,]");
    return StreamDM.streamDM(ssplit).mapList(String::trim);
  }

  public List<String> list(String key) {
    List<String> res = new ArrayList<>();
    // Every key that starts with the lowercased prefix is taken. The text after the prefix is
    // parsed as a 1-based position, and a bare prefix is position 1.
    StreamMap.streamMap(data)
        .filterKey(mkey -> mkey.startsWith(DMUtils.lower(key)))
        .forEach((mkey, mval) -> {
          int idx = DMUtils.parseInt(mkey.substring(key.length()), 1) - 1;
          if (idx < 0) {
            return;
          }
          // Pads the list with empty strings up to idx before the set, so keys may arrive in any
          // order and gaps stay empty. Example: prefix host with only host3 gives idx 2 and the
          // list ["", "", value].
          StreamDM.intRangeClosed(res.size(), idx, i -> res.add(""));
          res.set(idx, mval);
        });

    return res;
  }
}
