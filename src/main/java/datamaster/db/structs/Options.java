/*
 * Groups small logged actions that change administrative and configuration settings through a
 * ConnectItem. Each nested class extends one of the LogEvent action bases and stores its arguments
 * in the constructor. Where a class overrides noChanges or logDetails, the constructor also reads
 * the current value, so the before-state is captured before run() writes anything. run() makes the
 * change through con.iadmin(), con.iconf() or con.imine() and returns whether it succeeded, while
 * logEvent, logInfo and logDetails supply the code and text of the log entry. ConfExport and
 * ConfImport override log() with an empty body, and ConfExport exposes its output through
 * result().
 */
package datamaster.db.structs;

import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.Attr;
import datamaster.db.logs.LogEvent;
import datamaster.utils.structs.ProtoOption;

import java.util.List;

import static datamaster.db.structs.DataTable.MAILCONFIG;
import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.parseInt;
import static datamaster.utils.IOWorker.unzip;
import static datamaster.utils.IOWorker.zip;
import static datamaster.utils.StreamDM.intRange;

public class Options {
  
  /**
   * Toggles detailed logging. The current flag is read at construction, so the no-change test and
   * the logged old/new pair reflect the state before run().
   */
  public static class SetDetailedLog extends LogEvent.ActAdmin {
    private final boolean detailed;
    private final boolean old;
    public SetDetailedLog (boolean detailed, ConnectItem con) {
      super(con);
      this.detailed = detailed;
      old = con.iadmin().isDetailedLog();
    }
    @Override
    protected boolean noChanges() { return old == detailed; }
    @Override
    protected int logEvent() { return 508; }
    @Override
    protected String logInfo() { return item(0); }
    @Override
    protected String logDetails() { return item(0, assertNull(old), assertNull(detailed)); }
    @Override
    protected boolean run() { return con.iadmin().setDetailedLog(detailed); }
  }
  
  /**
   * Replaces the mail parameter string. The stored string is trimmed once here, so later
   * comparisons ignore surrounding whitespace.
   */
  public static class SetMailParams extends LogEvent.ActAdmin {
    private final String xml;
    private final String old;
    public SetMailParams(String xml, ConnectItem con) {
      super(con);
      this.xml = xml;
      old = assertNull(con.iadmin().mailParams()).trim();
    }
    @Override
    protected boolean noChanges() { return xml.trim().equals(old); }    
    @Override
    protected int logEvent() { return 509; }
    @Override
    protected String logInfo() { return item(0); }
    @Override
    protected String logDetails() {
      StringBuilder sb = new StringBuilder();
      Object[] row1 = parseMailConfig(old);
      Object[] row2 = parseMailConfig(xml);
      intRange(0, 6, j -> {
        String s1 = assertNull(row1[j]);
        String s2 = assertNull(row2[j]);
        if (!s1.equals(s2)) {
          sb.append(item(j, s1, s2));
        }
      });
      return sb.toString();
    }
    @Override
    protected boolean run() { return con.iadmin().setMailParams(xml); }
    
    /**
     * Falls back to six nulls when the XML yields an empty row, so logDetails can index columns 0
     * to 5.
     */
    private Object[] parseMailConfig(String config) {
      Object[] row = MAILCONFIG().rowFromXml(config); 
      return isEmpty(row) ? new Object[] {null, null, null, null, null, null} : row;
    }
  }

  /**
   * Stores only the new JSON and reads nothing beforehand, so unlike SetMailParams no old value is
   * kept for comparison.
   */
  public static class SetKafkaParams extends LogEvent.ActAdmin {
    private final String json;
    public SetKafkaParams(String json, ConnectItem con) {
      super(con);
      this.json = json;
    }
    @Override
    protected int logEvent() { return 510; }
    @Override
    protected String logInfo() { return item(0); }
    @Override
    protected boolean run() { return con.iadmin().setKafkaParams(json); }
  }  

  /**
   * Same shape as SetKafkaParams, but it sets the auth parameters and uses its own event code.
   */
  public static class SetAuthParams extends LogEvent.ActAdmin {
    private final String json;
    public SetAuthParams(String json, ConnectItem con) {
      super(con);
      this.json = json;
    }
    @Override
    protected int logEvent() { return 514; }
    @Override
    protected String logInfo() { return item(0); }
    @Override
    protected boolean run() { return con.iadmin().setAuthParams(json); }
  }  
  
  /**
   * Changes one column of the option record with the given id. The record is fetched in the
   * constructor and replaced by an empty ProtoOption when none exists, so run() can always assign
   * a field and write the whole record back.
   */
  public static class SetOption extends LogEvent.ActConf {
    private final int id;
    private final int col;
    private final String val;
    private ProtoOption rdc;
    /**
     * Both stay empty unless run() records a change for one of the id/column pairs it describes.
     * Other writes still happen but log no text.
     */
    private String info = "";
    private String details = "";
    public SetOption(int id, int col, String val, ConnectItem con) {
      super(con);
      this.id = id;
      this.col = col;
      this.val = val;
      this.rdc = con.iadmin().options(id);
      if (rdc == null) rdc = new ProtoOption();
    }
    @Override
    protected boolean noChanges() { return col < 1 || col > 5; }    
    @Override
    protected int logEvent() { return 728; }
    @Override
    protected String logInfo() { return info; }
    @Override
    protected String logDetails() { return details; }
    @Override
    protected boolean run() {
      if (col == 1) {
        int ival = parseInt(val);
        if (id == 6) {
          // Negative stored values compare as 0. A stored -1 and a new 0 give old 0, so no text is
          // logged although the field changes from -1 to 0.
          int old = Math.max(rdc.intParam1, 0);
          if (ival != old) {
            info = item(1);
            details = item(0, assertNull(old), assertNull(ival));
          }
        }
        rdc.intParam1 = ival;
      } else if (col == 2) {
        int ival = parseInt(val);
        if (id == 5) {
          if (ival != rdc.intParam2) {
            info = item(2);
            // For id 5 the details show role names from roleName rather than the raw numbers.
            details = item(1, con.iadmin().roleName(rdc.intParam2), con.iadmin().roleName(ival));
          }                    
        } else if (id == 7) {
          int old = Math.max(rdc.intParam2, 0);
          if (ival != old) {
            info = item(3);
            details = item(0, assertNull(old), assertNull(ival));
          }          
        }
        rdc.intParam2 = ival;
      } else if (col == 3) {
        int ival = parseInt(val);
        if (id == 7) {
          int old = Math.max(rdc.intParam3, 0);
          if (ival != old) {
            info = item(4);
            details = item(0, assertNull(old), assertNull(ival));
          }          
        }
        rdc.intParam3 = ival;
      } else if (col == 4) {
        if (id == 3 && !val.equals(rdc.strParam1)) {
          info = item(5);
          details = item(2, rdc.strParam1, val);
        }          
        rdc.strParam1 = val;
      } else {
        if (id == 3 && !val.equals(rdc.strParam2)) {
          info = item(5);
          details = item(3, rdc.strParam2, val);
        }
        rdc.strParam2 = val;
      }
      // Writes the full record, including the fields this column did not touch.
      con.iadmin().setOptions(id, rdc);
      return true;
    }
  }  
  
  /**
   * Saves a search template. The empty fourth argument is passed to addQuery as it is.
   */
  public static class AddSearchTemplate extends LogEvent.ActLog {
    private final int type;
    private final String name;
    private final String data;
    public AddSearchTemplate(ConnectItem con, String name, String data, int type) {
      super(con);
      this.name = name;
      this.data = data;
      this.type = type;
    }
    @Override
    protected int logEvent() { return 203; }
    @Override
    protected String logInfo() {return item(0, name); }    
    @Override
    protected boolean run() {
      return con.iadmin().addQuery(name, data, type, "");
    }
  }
  
  /**
   * Deletes by id; the name is kept only for the log text. It shares its event code with
   * AddSearchTemplate and differs only by item index.
   */
  public static class DelSearchTemplate extends LogEvent.ActLog {
    private final int id;
    private final String name;
    public DelSearchTemplate(ConnectItem con, int id, String name) {
      super(con);
      this.id = id;
      this.name = name;
    }
    @Override
    protected int logEvent() { return 203; }
    @Override
    protected String logInfo() { return item(1, name); }
    @Override
    protected boolean run() {
      return con.iadmin().delQuery(id);
    }
  }
  
  /**
   * The comment text is zipped before setComments stores it.
   */
  public static class SetComments extends LogEvent.ActConf {
    private final String data;
    public SetComments(ConnectItem con, String data) {
      super(con);
      this.data = data;
    }
    @Override
    protected int logEvent() { return 728; }
    @Override
    protected String logInfo() { return item(6); }
    @Override
    protected boolean run() {
      return con.iconf().setComments(zip(data));
    }
  }

  /**
   * The admin flag picks both the item used in the log text and the flag passed to setMenu. The
   * menu is zipped before it is stored.
   */
  public static class SetMenu extends LogEvent.ActConf {
    private final boolean admin;
    private final String menu;
    public SetMenu(ConnectItem con, boolean admin, String menu) {
      super(con);
      this.admin = admin;
      this.menu = menu;
    }
    @Override
    protected int logEvent() { return 729; }
    @Override
    protected String logInfo() { return item(admin ? 1 : 2); }
    @Override
    protected boolean run() {
      return con.iconf().setMenu(-1, zip(menu), admin); 
    }
  }
  
  /**
   * The toolbar content is zipped before it is stored, as in SetMenu.
   */
  public static class SetToolbar extends LogEvent.ActConf {
    private final String toolbar;
    public SetToolbar(ConnectItem con, String toolbar) {
      super(con);
      this.toolbar = toolbar;
    }
    @Override
    protected int logEvent() { return 730; }
    @Override
    protected String logInfo() { return item(1); }
    @Override
    protected boolean run() {
      return con.iconf().setToolbar(-1, zip(toolbar)); 
    }
  }
  
  /**
   * Exports the configuration in the given format as zipped bytes. log() is overridden with an
   * empty body.
   */
  public static class ConfExport extends LogEvent.ActConf {
    private final int format;
    private byte[] conf;
    public ConfExport(ConnectItem con, int format) {
      super(con);
      this.format = format;
    }
    @Override
    protected int logEvent() { return 707; }
    @Override
    protected void log() {}
    @Override
    protected boolean run() {
      conf = zip(con.iconf().conf(format));
      // Succeeds only when zip produced a non-null array.
      return conf != null;
    }
    /**
     * Calls act() and returns what run() stored; conf stays null if run() did not execute.
     */
    public byte[] result() {
      act();
      return conf;
    }    
  }
  
  /**
   * The reverse of ConfExport: the bytes are unzipped before setConf, and params is passed through
   * unchanged.
   */
  public static class ConfImport extends LogEvent.ActConf {
    private final int format;
    private final boolean[] params;
    private final byte[] data;
    public ConfImport(ConnectItem con, byte[] data, int format, boolean[] params) {
      super(con);
      this.data = data;
      this.format = format;
      this.params = params;
    }
    @Override
    protected int logEvent() { return 707; }
    @Override
    protected void log() {}
    @Override
    protected boolean run() {
      return con.iconf().setConf(unzip(data), format, params);
    }
  }
  
  /**
   * Adds a named style sheet. CssDel and CssUpdate follow the same pattern, each with its own item
   * index.
   */
  public static class CssAdd extends LogEvent.ActConf {
    private final String name;
    public CssAdd(ConnectItem con, String name) {
      super(con);
      this.name = name;
    }
    @Override
    protected int logEvent() { return 728; }
    @Override
    protected String logInfo() { return item(7, name); }
    @Override
    protected boolean run() {
      return con.iconf().addCss(name); 
    }
  }

  public static class CssDel extends LogEvent.ActConf {
    private final String name;
    public CssDel(ConnectItem con, String name) {
      super(con);
      this.name = name;
    }
    @Override
    protected int logEvent() { return 728; }
    @Override
    protected String logInfo() { return item(8, name); }
    @Override
    protected boolean run() {
      return con.iconf().delCss(name); 
    }
  }

  public static class CssUpdate extends LogEvent.ActConf {
    private final String name;
    private final String css;
    public CssUpdate(ConnectItem con, String name, String css) {
      super(con);
      this.name = name;
      this.css = css;
    }
    @Override
    protected int logEvent() { return 728; }
    @Override
    protected String logInfo() { return item(9, name); }
    @Override
    protected boolean run() {
      return con.iconf().setCss(name, css); 
    }
  }  
  
  /**
   * With type -1 the action is logged under a different event code and a general item. Any other
   * type is logged with its type name and uses the type as its log id.
   */
  public static class SetResultAttrs extends LogEvent.ActConf {
    private final int type;
    private final List<Attr> attrs;
    public SetResultAttrs(ConnectItem con, int type, List<Attr> attrs) {
      super(con);
      this.type = type;
      this.attrs = attrs;
    }
    @Override
    protected int logEvent() { return type == -1 ? 728 : 706; }
    @Override
    protected long logId() { return type; }
    @Override
    protected String logInfo() { 
      return type == -1 ? item(10) : item(33, con.iconf().typeName(type)); 
    }
    @Override
    protected boolean run() {
      return con.imine().setResultAttrs(type, attrs);
    }
  }    
  
}
