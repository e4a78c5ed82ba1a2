/*
 * Describes one query condition: operand and value text, operator, joiner, and the attribute codes
 * resolved from them. It converts to and from ProtoSTCond; bytes and vAttr are not carried across.
 * matchTableConds resolves operand text into an attribute id and type, and collects the attribute
 * ids written in the value as <id> tokens. Conditions whose operand resolves to nothing are
 * dropped.
 */
package datamaster.db.structs;

import com.google.protobuf.nano.WireFormatNano;

import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.Cond;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoSTCond;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class STCond {
	public String operand;
	public String value;
	public int op;
	public int atp;
	public int attr;
	public boolean isAnd;
	public boolean isTree;
	public int[] attrs;
	public int type;
	public int[] types;
	public int statAttr;
	public int order;
	public byte[] bytes;
	public int vAttr = -1;

  public STCond() {
    operand = "";
    value = "";
    op = 0;
    atp = 0;
    attr = 0;
    isAnd = false;
    isTree = false;
    // Both arrays start as the shared empty int array.
    attrs = WireFormatNano.EMPTY_INT_ARRAY;
    type = 0;
    types = WireFormatNano.EMPTY_INT_ARRAY;
    statAttr = 0;
    order = 0;
  }

  public static STCond of(String operand, String value, int op, boolean isAnd) {
    STCond cond = new STCond();
    cond.operand = operand;
    cond.value = value;
    cond.op = op;
    cond.isAnd = isAnd;
    return cond;
  }

  public static STCond of(Cond cond) {
    STCond res = new STCond();
    res.operand = cond.operand;
    res.value = cond.value;
    res.op = cond.op;
    res.isAnd = cond.isAnd;
    return res;
  }

  private static ProtoSTCond proto(STCond cond) {
  	ProtoSTCond pc = new ProtoSTCond();
		pc.operand = cond.operand;
		pc.value = cond.value;
		pc.op = cond.op;
		pc.atp = cond.atp;
		pc.attr = cond.attr;
		pc.isAnd = cond.isAnd;
		pc.isTree = cond.isTree;
		pc.attrs = cond.attrs;
		pc.type = cond.type;
		pc.types = cond.types;
		pc.statAttr = cond.statAttr;
		pc.order = cond.order;
		return pc;
	}

	public static STCond of(ProtoSTCond pc) {
		STCond cond = new STCond();
		cond.operand = pc.operand;
		cond.value = pc.value;
		cond.op = pc.op;
		cond.atp = pc.atp;
		cond.attr = pc.attr;
		cond.isAnd = pc.isAnd;
		cond.isTree = pc.isTree;
		cond.attrs = pc.attrs;
		cond.type = pc.type;
		cond.types = pc.types;
		cond.statAttr = pc.statAttr;
		cond.order = pc.order;
		return cond;
	}

  public static boolean isUserLink(List<STCond> conds) {
    // True only when the first condition's first type is -6.
    return !DMUtils.isEmpty(conds) && conds.get(0).types.length > 0 && conds.get(0).types[0] == -6;
  }

  public static List<ProtoSTCond> protoList(List<STCond> conds) {
    return StreamDM.streamDM(conds).mapList(STCond::proto);
  }

  public static List<STCond> parseList(List<ProtoSTCond> conds) {
    return StreamDM.streamDM(conds).mapList(STCond::of);
  }

  /**
   * Mutates the conditions and removes entries from the list, so the list must be mutable. Fixed
   * operand/value pairs map to codes -11 to -17 and leave attrs empty. ID_NODE, SQL and ID_PARENT
   * alone map to -18 to -20. Any other operand is parsed for an <id> token.
   */
  public static void matchTableConds(List<STCond> conds, ConnectItem con) {
    conds.forEach(ci -> {
      ci.attrs = new int[0];
      if ("ID_PARENT".equals(ci.operand) && "ID_NODE".equals(ci.value)) ci.attr = -11;
      else if ("ID_NODE".equals(ci.operand) && "ID_NODE".equals(ci.value)) ci.attr = -12;
      else if ("ID_PARENT".equals(ci.operand) && "ID_PARENT".equals(ci.value)) ci.attr = -13;
      else if ("ALL".equals(ci.operand)) ci.attr = -14;
      else if ("ID_PARENT".equals(ci.operand) && "ID_NODELEVEL".equals(ci.value)) ci.attr = -15;
      else if ("ID_PARENT".equals(ci.operand) && "ID_PARENTLEVEL".equals(ci.value)) ci.attr = -16;
      else if ("ID_PARENT".equals(ci.operand) && "ID_GRANDPARENT".equals(ci.value)) ci.attr = -17;
      else {
        if ("ID_NODE".equals(ci.operand)) ci.attr = -18;
        else if ("SQL".equals(ci.operand)) ci.attr = -19;
        else if ("ID_PARENT".equals(ci.operand)) ci.attr = -20;
        else {
          List<Integer> ids = matchAttr(ci.operand, con);
          ci.attr = ids.get(0);
          ci.atp = ids.get(1);
        }
        // Value tokens are collected for every resolved condition, so a value "<5> x <7>" gives
        // attrs [5, 7].
        if (ci.attr != -10)
          ci.attrs = StreamDM.streamDM(matchAttrs(ci.value)).mapToInt(iv -> iv).toArray();
      }
    });
    // -10 marks an operand that matched no known attribute
    conds.removeIf(ai -> ai.attr == -10);
  }

  private static List<Integer> matchAttr(String text, ConnectItem con) {
    // Exact reserved tokens map straight to an id and type pair without consulting the
    // configuration.
    if ("<-1>".equals(text)) return new ArrayList<>(List.of(-1, 0));
    if ("<-3>".equals(text)) return new ArrayList<>(List.of(-3, 4));
    if ("<-4>".equals(text)) return new ArrayList<>(List.of(-4, 4));
    if ("<-9>".equals(text)) return new ArrayList<>(List.of(-9, 0));
    if ("<-7>".equals(text)) return new ArrayList<>(List.of(-7, 0));
    // Defaults to [-10, -1], the "no match" pair. The first token whose id has a known type
    // (anything but -1) wins and stops the scan. Ids -10 and -1 are skipped because the result
    // list already holds them, so an embedded "<-1>" never matches here.
    List<Integer> res = new ArrayList<>(List.of(-10, -1));
    matchAttr(text, attrId -> {
      int attrtype = attrId == -10 || res.contains(attrId) ? -1 : con.iconf().attrType(attrId);
      if (attrtype != -1) {
        res.set(0, attrId);
        res.set(1, attrtype);
        return false;
      }
      return true;
    });
    return res;
  }

  private static void matchAttr(String text, Function<Integer, Boolean> doAttr) {
    int idx1 = text.indexOf('<');
  	int idx2 = text.indexOf('>');
    // Scans each <...> pair and stops when either bracket is missing or a '<' comes after the next
    // '>'. Text inside that does not parse as an int becomes -10, so "a<3>b<x>" yields 3 and then
    // -10. A callback returning false ends the scan early.
    while (idx1 != -1 && idx2 != -1 && idx1 < idx2) {
      String sAttr = text.substring(idx1 + 1, idx2).trim();
      if (!doAttr.apply(DMUtils.parseInt(sAttr, -10)))
        break;
      idx1 = text.indexOf('<', idx2 + 1);
      idx2 = text.indexOf('>', idx2 + 1);
    }
  }

  public static List<Integer> matchAttrs(String text) {
  	List<Integer> res = new ArrayList<>();
    matchAttr(text, attrId -> {
      // Keeps distinct valid ids in order of appearance, so "<4><4><2>" gives [4, 2].
      if (attrId != -10 && !res.contains(attrId)) res.add(attrId);
      return true;
    });
  	return res;
  }

}
