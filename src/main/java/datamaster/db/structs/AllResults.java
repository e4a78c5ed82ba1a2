/*
 * Collects query result rows, one per Node, with a running total that can be larger than the
 * number of rows kept. Callers add rows and fill their fields, then call process or processConds
 * to set each row's file through imine().hasFile; process also resolves field attribute names, and
 * merge folds in another batch.
 */
package datamaster.db.structs;

import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Node;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllResults {
  public int total;
  public final List<Row> rows = new ArrayList<>();

  public AllResults(int total) {
    this.total = total;
  }

  public Row add(Node node) {
    Row row = new Row(node);
    rows.add(row);
    return row;
  }

  /**
   * The name cache lives for one call, so each attribute id is looked up through iconf() at most
   * once across all rows.
   */
  public void process(ConnectItem con) {
    Map<Integer, String> attrnames = new HashMap<>();
    rows.forEach(row -> {
      row.file = con.imine().hasFile(row.node.id);
      if (DMUtils.isNotEmpty(row.fields)) {
        row.parseFields(attrnames, con);
      }
    });
  }

  public void processConds(boolean hasAttrs, ConnectItem con) {
    StreamDM.streamDM(rows).forEach(row -> {
              row.file = con.imine().hasFile(row.node.id);
              row.hasAttrs = hasAttrs;
            }
    );
  }

  /**
   * Rows are appended only while this total is below queryCount, checked before adding. With total
   * 90, queryCount 100 and a batch of 30 rows whose total is 30, all 30 rows are kept and total
   * becomes 120. The incoming total is always added, even when its rows are dropped.
   */
  public void merge(AllResults results, int queryCount) {
    if (DMUtils.isNotEmpty(results.rows)) {
      if (total < queryCount) {
        rows.addAll(results.rows);
      }
    }
    total += results.total;
  }

  public static class Row {
    public final Node node;
    public final List<Attr> fields;
    public String file = "";
    public boolean hasAttrs = false;
    public List<String> params = null;

    private Row(Node node) {
      this.node = node;
      this.fields = new ArrayList<>();
    }

    public void addField(int attr, String val) {
      fields.add(Attr.of(attr, val));
    }

    void parseFields(Map<Integer, String> attrnames, ConnectItem con) {
      fields.forEach(fld -> {
        // id -1 обозначает имя каталога
        attrnames.computeIfAbsent(fld.id, key -> fld.id == -1 ? "{CATALOG_NAME}" :
                con.iconf().attrName(fld.id));
        // If attrName returns null, computeIfAbsent stores nothing, so strParam falls back to ""
        // and the lookup is repeated for the next field with that id.
        fld.strParam = attrnames.getOrDefault(fld.id, "");
      });
    }

  }

}
