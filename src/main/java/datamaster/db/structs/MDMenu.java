/*
 * Holds a serializable menu tree (items with nested sub-items, icon bytes and style text, plus an
 * optional side menu) and converts older stored menu strings to a JSON wrapper. checkAdminMenu,
 * checkTopMenu and mainMenuType share one type code: 0 for empty, 1 for the literal "null", 2 for
 * HTML markup or text that cannot be decoded, 3 for a Base64 serialized MDMenu. Decoding goes
 * through ObjectInputStreamAdapter, which accepts only the menu classes, ArrayList and byte
 * arrays, and deserialize returns null for anything else or any read error.
 */
package datamaster.db.structs;

import com.fasterxml.jackson.databind.JsonNode;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.utils.DMUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MDMenu implements Serializable {
  public static final long serialVersionUID = 1000L;
  public List<MItem> items;
  public String css = "";
  public int size;
  public MDMenu sideMenu;

  public static MDMenu deserialize(byte[] data) {
    // Any failure, including a rejected class or bytes that are not a stream, yields null;
    // checkTopMenu and mainMenuType read null as "not a menu".
    try (ObjectInputStream o = new ObjectInputStreamAdapter(new ByteArrayInputStream(data))) {
      return (MDMenu) o.readObject();
    } catch (Exception ex) {
      return null;
    }
  }

  public static String checkAdminMenu(String adminMenu) {
    if (JsonWorker.isJson(adminMenu)) return adminMenu;
    // Admin menus only tell empty (0) from anything else (1); the original text is kept under
    // "data".
    return JsonWorker.object("type", DMUtils.isEmpty(adminMenu) ? 0 : 1, "style", "", "data", adminMenu).toString();
  }

  public static String checkTopMenu(String topMenu) {
    if (JsonWorker.isJson(topMenu)) return topMenu;
    int type;
    if (DMUtils.isEmpty(topMenu)) type = 0; // empty
    else if ("null".equals(topMenu)) type = 1;
    else if (topMenu.startsWith("&lt") || topMenu.startsWith("<")) type = 2; // html markup
    else {
      MDMenu mdm = MDMenu.deserialize(DMUtils.fromBase64(topMenu));
      // Text that is neither empty, "null" nor markup is tried as Base64 of a serialized menu; if
      // that fails it is treated as markup.
      type = mdm != null ? 3 : 2;
    }
    return JsonWorker.object("type", type, "style", "", "data", topMenu).toString();
  }

  public static int mainMenuType(String topMenu) {
    if (JsonWorker.isJson(topMenu)) {
      JsonNode jn = JsonWorker.jsonNode(topMenu);
      if (jn != null) try {
        // JSON without a readable "type" throws here and falls through to the plain-string checks
        // on the raw text.
        return jn.get("type").asInt();
      } catch (Exception ign) {}
    }
    if (DMUtils.isEmpty(topMenu)) return 0; // empty
    if ("null".equals(topMenu)) return 1;
    if (topMenu.startsWith("&lt") || topMenu.startsWith("<")) return 2; // html markup
    else {
      MDMenu mdm = MDMenu.deserialize(DMUtils.fromBase64(topMenu));
      if (mdm != null) return 3;
    }
    return 2;
  }

  private static class ObjectInputStreamAdapter extends ObjectInputStream {
    public ObjectInputStreamAdapter(InputStream in) throws IOException {
      super(in);
    }

    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
      // Matching on the name's ending maps these classes to the current ones whatever package name
      // the stored stream carries.
      if (desc.getName().endsWith("MDMenu")) {
        return MDMenu.class;
      }

      if (desc.getName().endsWith("MItem")) {
        return MItem.class;
      }

      if ("java.util.ArrayList".equals(desc.getName()) || "[B".equals(desc.getName())) {
        return super.resolveClass(desc);
      }

      // Any other class stops reading, so deserialize returns null.
      throw new InvalidClassException(desc.getName(), "Unexpected class in menu data");
    }
  }

  public boolean isCatalogMenu() {
    // A catalog menu is exactly one top item whose type is -1.
    return items != null && items.size() == 1 && items.get(0).type == -1;
  }

  public static class MItem implements Serializable {
    private static final long serialVersionUID = 1000L;
    public int type;
    public String txt = "";
    public List<MItem> subItems = null;
    public byte[] icon;
    public String css = "";
    public String dock = "";
    public int action = -1;
    public int attr = -1;

    public static MItem of(int tp) {
      MItem mi = new MItem();
      mi.type = tp;
      return mi;
    }

    public void add(MItem mi) {
      if (subItems == null) subItems = new ArrayList<>();
      subItems.add(mi);
    }

    public void del(MItem mi) {
      if (subItems != null) subItems.remove(mi);
    }

    /**
     * source is removed first so target's index is measured after removal; if target is absent,
     * indexOf gives -1 and source goes to the front. source is inserted even if it was not in the
     * list.
     */
    public void moveAfter(MItem source, MItem target) {
      if (subItems != null) {
        subItems.remove(source);
        subItems.add(subItems.indexOf(target) + 1, source);
      }
    }
  }
}
