/*
 * Describes one repeating XML table: the row element name, its column element names and the
 * dataset root element. It turns that XML into rows of column values and back, using plain string
 * searches. Static getters build shared, preconfigured descriptors on first call and cache them.
 * Reading repeatedly finds the first complete row element, pulls each column's text and cuts the
 * row out of the working string. Writing emits one element per row with one child per column,
 * wrapped in the dataset root.
 */
package datamaster.db.structs;

import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class DataTable {
  /**
   * Name of the element that encloses each row.
   */
  private final String dtName;
  /**
   * Column element names in output order. They stay null until withCols is called, and reading and
   * writing both need them.
   */
  private String[] cols;
  /**
   * Root element used by toXml and toXmlAdd. Descriptors that never call withDs keep this value.
   */
  private String ds = "NewDataSet";

  /**
   * Lazily built descriptors, one per getter, shared by every caller.
   */
  private static DataTable dtContextMenuTypes;
  private static DataTable dtExcel;
  private static DataTable dtTableCols;
  private static DataTable dtTableMain;
  private static DataTable dtTableGroup;
  private static DataTable dtTableTotal;
  private static DataTable dtKafka;
  private static DataTable dtMail;
  private static DataTable dtRestMain;
  private static DataTable dtRestHeader;
  private static DataTable dtRestQuery;
  private static DataTable dtScriptSearch;
  private static DataTable dtModal;
  private static DataTable dtCondsVis;
  private static DataTable dtCondsEn;
  private static DataTable dtConds;
  private static DataTable dtRoles;
  private static DataTable dtComments;
  private static DataTable dtFileTypes;
  private static DataTable dtMailConfig;
  private static DataTable dtST;
  private static DataTable dtUserAttr;

  /**
   * Caches for the numbered import tables, keyed by type number, so each number gets one shared
   * descriptor.
   */
  private static Map<String, DataTable> mpDTNotes;
  private static Map<Integer, DataTable> mpImportDirF;
  private static Map<Integer, DataTable> mpImportDirA;

  public static Map<String, DataTable> NOTES() {
    if (mpDTNotes == null) {
      // Map.of makes this map immutable. The five tables differ only in row element name and share
      // columns and root.
      mpDTNotes = Map.of(
          "ATTRS", of("ATTRS").withCols("id", "comment").withDs("commentsDS"),
          "TYPES", of("TYPES").withCols("id", "comment").withDs("commentsDS"),
          "FORMS", of("FORMS").withCols("id", "comment").withDs("commentsDS"),
          "DIAGS", of("DIAGS").withCols("id", "comment").withDs("commentsDS"),
          "STYLES", of("STYLES").withCols("id", "comment").withDs("commentsDS")
      );
    }
    return mpDTNotes;
  }

  public static DataTable NOTES(String tbl) {
    return NOTES().get(tbl);
  }

  public static DataTable IMPORT_DIR_ATTR(int key) {
    if (mpImportDirA == null) {
      mpImportDirA = new HashMap<>();
    }
    // Example: key 7 creates and caches a table with row element ATYPE7. Later calls with 7 return
    // the same instance.
    mpImportDirA.computeIfAbsent(key, k -> of("ATYPE" + key).withCols("ID_ATTR", "SVALUE", "BNAME").withDs("importdir"));
    return mpImportDirA.get(key);
  }

  public static DataTable IMPORT_DIR_FILE(int key) {
    if (mpImportDirF == null) {
      mpImportDirF = new HashMap<>();
    }
    mpImportDirF.computeIfAbsent(key, k -> of("FTYPE" + key).withCols("ORDER", "SVALUE", "EXCLUDE").withDs("importdir"));
    return mpImportDirF.get(key);
  }

  public static DataTable CONTEXT_MENU_TYPES() {
    if (dtContextMenuTypes == null) {
      dtContextMenuTypes = of("TYPES").withCols("ID_TYPE", "CM").withDs("contextMenu");
    }

    return dtContextMenuTypes;
  }

  public static DataTable EXCEL() {
    if (dtExcel == null) {
      dtExcel = of("ExcelObjectOptions").withCols(
          "sBegin", "sEnd", "isEBegin", "isEEnd", "FILE", "SHEET"
      ).withDs("ExcelObject");
    }

    return dtExcel;
  }

  public static DataTable TBL_COLS() {
    if (dtTableCols == null) {
      dtTableCols = of("ColProp").withCols("id_col", "id_prop", "boolVal").withDs("ds");
    }

    return dtTableCols;
  }

  public static DataTable TBL_MAIN() {
    if (dtTableMain == null) {
      dtTableMain = of("MAIN").withCols("id", "boolVal").withDs("ds");
    }

    return dtTableMain;
  }

  public static DataTable TBL_GROUP() {
    if (dtTableGroup == null) {
      dtTableGroup = of("Group").withCols("id_group", "id_col", "expand").withDs("ds");
    }

    return dtTableGroup;
  }

  public static DataTable TBL_TOTAL() {
    if (dtTableTotal == null) {
      dtTableTotal = of("Total").withCols("id_col", "prop").withDs("ds");
    }

    return dtTableTotal;
  }

  public static DataTable KAFKA() {
    if (dtKafka == null) {
      dtKafka = of("KAFKA").withCols("BROKER", "TOPIC", "BODY", "RESULT").withDs("rs");
    }

    return dtKafka;
  }

  public static DataTable MAIL() {
    if (dtMail == null) {
      // No withDs call, so rows are wrapped in the default root.
      dtMail = of("MAIL").withCols("RECEPT", "SUBJ", "BODY", "ATTACH", "COPY");
    }

    return dtMail;
  }

  public static DataTable REST_MAIN() {
    if (dtRestMain == null) {
      dtRestMain = of("REST").withCols("TYPE", "URL", "BODY", "CODE", "RESULT", "BODY_BYTES", "HEADER").withDs("rs");
    }

    return dtRestMain;
  }

  public static DataTable REST_HEADER() {
    if (dtRestHeader == null) {
      dtRestHeader = of("HEADERS").withCols("KEY", "VALUE").withDs("rs");
    }

    return dtRestHeader;
  }

  public static DataTable REST_QUERY() {
    if (dtRestQuery == null) {
      dtRestQuery = of("QUERY").withCols("KEY", "VALUE").withDs("rs");
    }

    return dtRestQuery;
  }

  public static DataTable SCRIPT_SEARCH() {
    if (dtScriptSearch == null) {
      dtScriptSearch = of("DATA").withCols("START", "COUNT", "SORT", "SORTDESC", "ALLCOUNT", "PARAL").withDs("rs");
    }

    return dtScriptSearch;
  }

  public static DataTable MODAL() {
    if (dtModal == null) {
      dtModal = of("MAIN").withCols(
          "STR_ELEM", "START_VALUE", "START_ATTR", "CHILD_LINK",
          "CHILD_ATTR", "NEED_FIELD", "CHILD_ATTR_EDIT"
      ).withDs("condXml");
    }

    return dtModal;
  }

  public static DataTable CONDS_VIS() {
    if (dtCondsVis == null) {
      dtCondsVis = of("CONDS_VISIBLE").
          withCols("STR_COND", "STR_VALUE", "OP_COND", "IS_AND").
          withDs("condXml");
    }

    return dtCondsVis;
  }

  public static DataTable CONDS_EN() {
    if (dtCondsEn == null) {
      dtCondsEn = of("CONDS_ENABLE").
          withCols("STR_COND", "STR_VALUE", "OP_COND", "IS_AND").
          withDs("condXml");
    }

    return dtCondsEn;
  }

  public static DataTable CONDS() {
    if (dtConds == null) {
      dtConds = of("CONDS").
          withCols("STR_CONTROL", "N_ORDER", "ID_FUN", "STR_COND", "STR_VALUE", "OP_COND").
          withDs("contextMenu");
    }

    return dtConds;
  }

  public static DataTable ROLES() {
    if (dtRoles == null) {
      dtRoles = of("ROLES").
          withCols("IDROLE", "METAVAL", "HIDESB");
    }

    return dtRoles;
  }

  public static DataTable COMMENTS() {
    if (dtComments == null) {
      dtComments = of("Comments").
          withCols("ID_USER", "USER_NAME", "DATE_CREATE", "TXT_COMMENT");
    }

    return dtComments;
  }

  public static DataTable FILE_TYPES() {
    if (dtFileTypes == null) {
      dtFileTypes = of("ICONFIG").
          withCols("TYPE_FILE", "TYPE_FOLDER").
          withDs("importdir");
    }

    return dtFileTypes;
  }

  public static DataTable MAILCONFIG() {
    if (dtMailConfig == null) {
      dtMailConfig = of("MAILCONFIG").
          withCols("SMTP_SERVER", "SMTP_PORT", "FROM", "FROM_NAME", "USER_NAME", "PASSWORD");
    }

    return dtMailConfig;
  }

  public static DataTable TABLE_CONF() {
    if (dtST == null) {
      dtST = of("COLUMNS").
          withCols("ID_COL", "VISIBLE_INDEX", "VISIBLE_WIDTH", "FILTER");
    }

    return dtST;
  }

  public static DataTable USER_ATTR() {
    if (dtUserAttr == null) {
      dtUserAttr = of("ATTRS").
          withCols("ID_ATTR", "VALUE");
    }

    return dtUserAttr;
  }

  /**
   * Builds a new, uncached descriptor on every call. Example: size 3 gives columns C1, C2, C3, and
   * size 0 gives no columns.
   */
  public static DataTable COLUMNS(int size) {
    String[] scols = StreamDM.intRange(0, size).
        map(i -> "C" + (i + 1)).
        toArray(String[]::new);

    return of("COLUMNS").withCols(scols).withDs("NEWVALUE");
  }

  public static DataTable of(String dtName) {
    return new DataTable(dtName);
  }

  private DataTable(String dtName) {
    this.dtName = dtName;
  }

  /**
   * Changes this instance in place and returns it. Called on a descriptor from a static getter, it
   * alters that table for every later caller.
   */
  public DataTable withCols(String... cols) {
    this.cols = cols;
    return this;
  }

  public DataTable withDs(String ds) {
    this.ds = ds;
    return this;
  }

  public String[] strArrayFromXml(String xml) {
    Object[] row = rowFromXml(xml);
    return StreamDM.streamDM(row)
        .map(DMUtils::assertNull)
        .toArray(String[]::new);
  }

  public Object[] rowFromXml(String xml) {
    return rowFromXml(xml, false);
  }

  /**
   * Returns the first row, or null when the XML is empty or has no complete row.
   */
  public Object[] rowFromXml(String xml, boolean decode) {
    List<Object[]> dt = this.fromXml(xml, decode);
    return DMUtils.isEmpty(dt) ? null : dt.get(0);
  }

  public List<String[]> strsFromXml(String xml) {
    return StreamDM.streamDM(fromXml(xml)).mapList(row -> StreamDM.streamDM(row)
        .map(DMUtils::assertNull)
        .toArray(String[]::new));
  }

  public List<Object[]> fromXml(String xml) {
    return this.fromXml(xml, false);
  }

  public List<Object[]> fromXml(String xml, boolean decode) {
    return dataTableFromXml(xml, decode, dtName, cols);
  }

  public void forall(String xml, Consumer<Object[]> row) {
    StreamDM.streamDM(fromXml(xml)).forEach(row);
  }

  public void withAll(String xml, Predicate<Object[]> filter, Consumer<Object[]> row) {
    StreamDM.streamDM(fromXml(xml)).withAll(filter, row);
  }

  /**
   * Wraps the rows in the root element set by withDs.
   */
  public String toXml(List<Object[]> rows) {
    return toXml(rows, ds);
  }

  /**
   * ns replaces the configured root element name for this call only. List.of rejects a null array,
   * so withCols must have been called first.
   */
  public String toXml(List<Object[]> rows, String ns) {
    return dataTableToXml(rows, dtName, List.of(cols), ns);
  }

  /**
   * Emits a document holding exactly one row.
   */
  public String toXml(Object... row) {
    List<Object[]> dt = new ArrayList<>();
    dt.add(row);

    return toXml(dt);
  }

  public String toXmlAdd(String xml, List<Object[]> rows) {
    // Existing rows of this table are dropped, not kept: see addDataTableToXml.
    return addDataTableToXml(ds, xml, rows, dtName, List.of(cols));
  }

  public String toXmlAddStrs(String xml, List<String[]> rows) {
    List<Object[]> obs = StreamDM.streamDM(rows).mapList(row -> StreamDM.streamDM(row).toArray());
    return addDataTableToXml(ds, xml, obs, dtName, List.of(cols));
  }

  private static String dataTableToXml(List<Object[]> rows, String dt, List<String> cols, String ds) {
    return DMUtils.wrapAngle(ds) + dataTableXml(rows, dt, cols) + "</" + ds + ">";
  }

  /**
   * Returns one Object[] per row element, in document order, with entries in column order. An
   * entry is null when its column element is absent, and a self-closing element also counts as
   * absent. An empty element gives "". With decodeBrackets set, each found value is passed through
   * AttrParser.decodeBrackets.
   */
  private static List<Object[]> dataTableFromXml(String xml, boolean decodeBrackets, String dt, String... cols) {
    if (DMUtils.isEmpty(xml)) {
      return new ArrayList<>(); //empty
    }

    List<Object[]> lst = new ArrayList<>();

    //take each table row in turn and cut it out of the xml
    AtomicReference<String> arXml = new AtomicReference<>(xml);
    // Only the row text is searched for columns, so a column element with the same name in a later
    // row is never read.
    xmlRowIterate(arXml, dt, (ar, idxs) -> {
      String dtRow = tagContent(ar.get(), dt, idxs);
      lst.add(
          //one value per column, null where the column tag is missing
          StreamDM.intRange(0, cols.length).
              map(i -> {
                Integer[] rowIdxs = xmlStartEnd(dtRow, cols[i]);
                if (rowIdxs[0] == -1 || rowIdxs[1] == -1) {
                  return null;
                }

                //in case of empty value - empty string
                Object val = tagContent(dtRow, cols[i], rowIdxs);
                // val is always a String here, because tagContent returns one.
                return decodeBrackets ? AttrParser.decodeBrackets(val.toString()) : val;
              }).
              toArray()
      );
    });

    return lst;
  }

  /**
   * Replaces this table's rows inside an existing document and keeps everything else. Empty input
   * produces a new document wrapped in ds.
   */
  private static String addDataTableToXml(String ds, String xml, List<Object[]> rows, String dt, List<String> cols) {
    if (DMUtils.isEmpty(xml)) {
      return dataTableToXml(rows, dt, cols, ds);
    }

    AtomicReference<String> arXml = new AtomicReference<>(xml);
    // The no-op consumer means this loop only cuts every existing row element of this table out of
    // the document.
    xmlRowIterate(arXml, dt, (ar, idxs) -> {
    });

    //add new instances of tables
    int idxEnd = arXml.get().indexOf("</" + ds + ">");
    // The new rows go just before the first closing root tag. If that tag is not found, only the
    // new rows are returned and the rest of the input is dropped.
    return idxEnd != -1
        ? arXml.get().substring(0, idxEnd) + dataTableXml(rows, dt, cols) + "</" + ds + ">"
        : dataTableXml(rows, dt, cols);
  }

  private static String dataTableXml(List<Object[]> rows, String name, List<String> cols) {
    StringBuilder sb = new StringBuilder();
    rows.forEach(oval -> {
      sb.append("<").append(name).append(">");
      StreamDM.intRange(0, cols.size(), i -> {
        // A missing trailing value or an empty object is written as a self-closing element.
        // Example: columns id, comment and row {5} give <ATTRS><id>5</id><comment /></ATTRS>.
        // Values are written by toString, as is.
        if (oval.length > i && !DMUtils.emptyObject(oval[i])) {
          sb.append("<").append(cols.get(i)).append(">");
          sb.append(oval[i].toString());
          sb.append("</").append(cols.get(i)).append(">");
        } else {
          sb.append("<").append(cols.get(i)).append(" />");
        }
      });
      sb.append("</").append(name).append(">");
    });

    return sb.toString();
  }

  /**
   * Each pass finds the first complete row, hands the working string and its bounds to the
   * consumer, and removes that row, so the next search finds the following one. The loop stops
   * when no opening tag is followed by a closing tag.
   */
  private static void xmlRowIterate(AtomicReference<String> xml, String dt, BiConsumer<AtomicReference<String>, Integer[]> consumer) {
    //hand each table row to the consumer, then remove it from the xml
    while (true) {
      Integer[] idxs = xmlStartEnd(xml.get(), dt);
      if (idxs[0] == -1 || idxs[1] == -1) {
        break;
      }

      consumer.accept(xml, idxs);
      // The skip of dt.length() + 3 covers the closing tag </dt>. Example: ROW ends at idxs[1] +
      // 6.
      xml.set(xml.get().substring(0, idxs[0]) + xml.get().substring(idxs[1] + dt.length() + 3));
    }
  }

  private static String tagContent(String data, String tag, Integer[] idxs) {
    // The offset of tag.length() + 2 skips the opening <tag>. Example: <ROW> at index 10 gives
    // content starting at 15 and ending just before the closing tag.
    return data.substring(idxs[0] + tag.length() + 2, idxs[1]);
  }

  private static Integer[] xmlStartEnd(String xml, String tag) {
    //get bounds for tag: start of the opening tag and start of the closing tag
    int idx1 = (xml.indexOf(DMUtils.wrapAngle(tag)));
    // Only an exact opening tag with no attributes is matched. The closing tag is searched from
    // the opening tag onward, which gives the first closing tag after it.
    int idx2 = idx1 == -1 ? -1 : xml.indexOf("</" + tag + ">", idx1);

    return new Integer[]{idx1, idx2};
  }
}
