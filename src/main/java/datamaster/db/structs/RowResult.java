package datamaster.db.structs;

import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.FaceCond;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Table;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RowResult {
  /**
   * Node id this row belongs to; parseRow and parseTreeRow put it in the last slot of their
   * arrays.
   */
  public final long node;
  /**
   * Row type, -1 when the one-argument constructor is used; parseFileRow and parseTreeRow append
   * it.
   */
  public int type;
  public boolean hasChilds = false;
  public boolean right = false;
  /**
   * Cells keyed by attribute id, or by column index for statistic rows built through addStat and
   * read by stringsStat and parseStatRow.
   */
  private final Map<Integer, Cell> data;
  /**
   * Index of the matching face style, -1 until calcFaceStyles finds a style whose conditions pass.
   */
  public int style = -1;

	public RowResult(Object nodeObj) {
    node = nodeObj instanceof Long l? l: DMUtils.parseLong(DMUtils.assertNull(nodeObj));
		type = -1;
		data = new HashMap<>();
	}

	public RowResult(Object nodeObj, Object typeObj) {
    node = nodeObj instanceof Long l? l: DMUtils.parseLong(DMUtils.assertNull(nodeObj));
		type = typeObj instanceof Integer i? i: DMUtils.parseIntO(typeObj);
		data = new HashMap<>();
	}

	/**
	 * Empty strings add no cell, so cell() later returns null for that attribute instead of an
	 * empty value.
	 */
	public void addCell(Attr attr, String val) {
		if (DMUtils.isEmpty(val)) return;
		data.put(attr.id, Cell.of(attr.id, attr.atp, val));
	}

	public void add(Attr attr, Object val) {
    add(attr.id, val);
	}

	public void add(int attrId, Object val) {
		// Null values add no cell; the cell is never a link, even when the value is a node id.
		if (val == null) return;
		Cell cell = new Cell();
		cell.value = val;
		data.put(attrId, cell);
	}

  public void addStat(int attrId, Object val, int atp) {
    Object real;
    // A Long under type 4 becomes a date. Any other Long is narrowed to int, so Long 5 becomes
    // Integer 5. Doubles and Integers are kept, and anything else, null included, becomes 0, so
    // add always stores a cell here.
    if (atp == 4 && val instanceof Long l) {
      real = DMUtils.localDateWin(l);
    } else {
      if (val instanceof Long l)
        real = l.intValue();
      else if (val instanceof Double || val instanceof Integer)
        real = val;
      else real = 0;
    }
    add(attrId, real);
  }

	public void addLink(int attrId, long node, String label) {
		// A node of -1 adds no link cell.
		if (node == -1) return;
		Cell cell = new Cell();
		cell.isLink = true;
		cell.value = node;
		cell.tag = label;
		data.put(attrId, cell);
	}

	public void updateLinks(Map<Long, String> labels) {
		data.forEach((key, cell) -> {
			if (cell.isLink) {
				long ref = (Long)cell.value;
				if (labels.containsKey(ref))
					cell.tag = labels.get(ref);
			}
		});
	}

	public List<Long> links() {
		List<Long> res = new ArrayList<>();
    data.forEach((key, cell) -> {
      if (cell.isLink)
        res.add((Long)cell.value);
    });
		return res;
	}

	/**
	 * Only columns of coltype 6 or 7 produce text, read from the attribute id in intParam1; every
	 * other column yields an empty string. When intParam2 is 4 and strParam has at least two
	 * characters, strParam is passed as the format.
	 */
	public String[] strings(List<Table.Col> cols) {
		return StreamDM.streamDM(cols).map(tc -> {
      if (tc.coltype == 6 || tc.coltype == 7) {
        if (data.containsKey(tc.intParam1))
          return tc.intParam2 == 4 && DMUtils.isNotEmpty(tc.strParam) && tc.strParam.length() > 1 ?
              data.get(tc.intParam1).strValue(tc.strParam): data.get(tc.intParam1).strValue();
        else return "";
      }
      return "";
    }).toArray(String[]::new);
	}

	public String[] stringsStat(int cols) {
    // Reads cells by column position 0..cols-1, matching the way statistic rows are keyed.
    return StreamDM.intRange(0, cols).map(idx -> data.containsKey(idx) ? data.get(idx).strValue(): "").toArray(String[]::new);
  }

  public void setLinkLabels(Map<Long, String> refNames) {
    data.forEach((key, cell) -> {
      if (cell.isLink) {
        long lval = (long) cell.value;
        if (refNames.containsKey(lval))
          cell.tag = refNames.get(lval);
      }
    });
  }


	/**
	 * Link cells come back as a Node built from the id and current tag; missing attributes give
	 * null.
	 */
	public Object cell(int attrId) {
		if (!data.containsKey(attrId)) return null;
		if (data.get(attrId).isLink)
			return Node.of(((long) data.get(attrId).value), data.get(attrId).tag);
		return  data.get(attrId).value;
	}

  public boolean notStatEmpty() {
    // True when some cell renders to a non-empty string other than "0", so rows of only zeros
    // count as empty.
    return data != null && StreamDM.streamDM(data.values()).map(s -> s.strValue())
        .anyMatch(s -> DMUtils.isNotEmpty(s) && !"0".equals(s));
  }
	public void setStyle(int style) {
		this.style = style;
	}

  public List<String> parseRowStr(List<Table.Col> tableCols) {
    Object[] array = parseRow(tableCols);
    // Nodes render as their label. Dates use the column's strParam when the index still falls
    // inside tableCols; every other value goes through strDate with the default pattern. The last
    // array slot, the node id, has no column and takes that default path.
    return StreamDM.intRange(0, array.length)
        .mapList(i -> {
          Object v = array[i];
          if (v instanceof Node n)
            return DMUtils.assertNull(n.label);
          if (v instanceof LocalDateTime && tableCols.size() > i && DMUtils.isNotEmpty(tableCols.get(i).strParam))
            return DMUtils.strDate(v, tableCols.get(i).strParam);
          return DMUtils.strDate(v, "dd.MM.yyyy");
        });
  }

  public Object[] parseRow(List<Table.Col> tableCols) {
    Object[] res;
    List<Object> cells = new ArrayList<>();
    tableCols.forEach(tc -> {
      // Columns with sort 100 are skipped. When any are skipped the sizes below differ, and the
      // row falls back to a compact list in column order with the node at the end.
      if (tc.sort != 100)
        cells.add(cell(tc.intParam1));
    });
    if (tableCols.size() == cells.size()) {
      res = new Object[tableCols.size() + 1];
      // Each value lands at its column's col index, so col values must lie in 0..size-1. For
      // example, 3 columns give a 4-slot array with the node in slot 3.
      StreamDM.intRange(0, tableCols.size(), i -> res[tableCols.get(i).col] = cells.get(i));
      res[res.length - 1] = node;
    } else {
      cells.add(node);
      res = cells.toArray();
    }
    return res;
  }

  public Object[] parseFileRow(List<Table.Col> tableCols) {
    // Unlike parseRow, no column is skipped here, and the trailing slot holds the type, not the
    // node.
    List<Object> cells = StreamDM.streamDM(tableCols).mapList(tc -> cell(tc.intParam1));
    Object[] res = new Object[tableCols.size() + 1];
    StreamDM.intRange(0, tableCols.size(), i -> res[tableCols.get(i).col] = cells.get(i));
    res[res.length - 1] = type;
    return res;
  }

  public Object[] parseTreeRow(List<Table.Col> tableCols) {
    Object[] res;
    List<Object> cells = new ArrayList<>();
    tableCols.forEach(tc -> {
      if (tc.sort != 100)
        cells.add(cell(tc.intParam1));
    });
    if (tableCols.size() == cells.size()) {
      // Three trailing slots, so 2 columns give [c0, c1, type, hasChilds, node].
      res = new Object[tableCols.size() + 3];
      StreamDM.intRange(0, tableCols.size(), i -> res[tableCols.get(i).col] = cells.get(i));
      res[res.length - 1] = node;
      res[res.length - 2] = hasChilds;
      res[res.length - 3] = type;
    } else {
      cells.add(node);
      res = cells.toArray();
    }
    return res;
  }

  public Object[] parseStatRow(List<Table.Col> tableCols) {
    List<Object> cells = new ArrayList<>();
    // Cells are read by position, so this only fits rows keyed by column index.
    StreamDM.intRange(0, tableCols.size(), i -> cells.add(cell(i)));
    return cells.toArray();
  }

	public Object[] parseReportRow(List<Attr> attrs, int idx) {
    List<Object> lst = new ArrayList<>();
    // The report row starts with its 1-based number supplied by the caller.
    lst.add(idx);
    attrs.forEach(ai -> lst.add(cell(ai.id)));
		return lst.toArray();
	}

  private Object styleCellValue(FaceCond cnd, List<Attr> attrCols, ConnectItem con) {
    Object val;
    // With colType -6, col is an attribute id. It is read from the row when that attribute is one
    // of the displayed columns, and otherwise loaded for this row's node. Any other colType means
    // col is an index into attrCols, and an index out of range gives null.
    if (cnd.colType == -6) {
      if (StreamDM.streamDM(attrCols).anyMatch(ai -> ai.id == cnd.col))
        val = cell(cnd.col);
      else val = Attr.of(cnd.col).val(node, con);
    } else val = attrCols.size() > cnd.col? cell(attrCols.get(cnd.col).id): null;
    // For operators above 5 a missing value is compared as false.
    if (val == null && cnd.op > 5)
      val = false;
    return val;
  }

  private Object styleParamValue(FaceCond cnd, int atp, long node, ConnectItem con) {
    // A literal value of "{today}" under type 4 becomes the current time, and "{null}" becomes
    // null. When isVal is false, val holds an attribute id whose value is loaded for the given
    // node.
    if (cnd.isVal) {
      if (atp == 4 && "{today}".equalsIgnoreCase(cnd.val))
        return LocalDateTime.now();
      if (!"{null}".equalsIgnoreCase(cnd.val))
        return cnd.val;
    } else return Attr.of(DMUtils.parseInt(cnd.val)).val(node, con);
    return null;
  }

  /**
   * Conditions are folded left to right with no precedence: A, B(and), C(or) gives (A && B) || C.
   * The first condition's isAnd is ignored, and an empty list returns false. Comparison uses the
   * attribute type of the value side, and type 5 for operators above 5.
   */
  public boolean checkStyle(List<FaceCond> conds, long card, List<Attr> attrCols, ConnectItem con) {
		boolean isPass = false;
		int atype;
		for (int i = 0; i < conds.size(); i++) {
			FaceCond cnd = conds.get(i);
      atype = cnd.colType == -6 ? con.iconf().attrType(cnd.col): -1;
			Object v1 = styleCellValue(cnd, attrCols, con);
      if (cnd.op <= 5)
        atype = cnd.isVal ? cnd.colType != -6 ? cnd.colType : atype : con.iconf().attrType(DMUtils.parseInt(cnd.val));
      else atype = 5;
      Object v2 = styleParamValue(cnd, atype, card, con);
			boolean bRes = AttrType.of(atype).compare(v1, v2, cnd.op, node);
			if (i > 0) {
				if (cnd.isAnd) isPass = isPass && bRes;
				else isPass = isPass || bRes;
			} else isPass = bRes;
		}
		return isPass;
	}
		
	/**
	 * A stored value with a display label used only for link cells.
	 */
	private static class Cell {
		private Object value;
		private String tag;
		private boolean isLink = false;

		private static Cell of(int attrId, int atp, String val) {
			Cell cell = new Cell();
      // Checks run in order: links parse as long, int-flag types as int, type 11 as double, and
      // type 4 or attributes -3 and -4 as a date from a long. Everything else stays a string.
      cell.isLink = AttrTypes.isLink(atp);
      if (cell.isLink)
        cell.value = DMUtils.parseLong(val);
      else if (AttrTypes.isIntFlag(atp))
        cell.value = DMUtils.parseInt(val);
      else if (atp == 11)
        cell.value = Double.parseDouble(val);
			else if (atp == 4 || attrId == -3 || attrId == -4)
        cell.value = DMUtils.localDateWin(Long.parseLong(val));
      else cell.value = val;
			return cell;
		}

		private String strValue(String format) {
			if (value == null) return "";
			// A link renders as its tag, which stays unset until a label is supplied, and a double
			// renders through %f with trailing zeros trimmed.
			if (isLink) return tag;
			else if (value instanceof byte[])
        return DMUtils.toBase64((byte[]) value);
      else if (value instanceof Double)
        return DMUtils.trimZeros(String.format("%f", value));
      else return DMUtils.strDate(value, format);
		}

    private String strValue() {
      return strValue("dd.MM.yyyy");
    }
	}

}
