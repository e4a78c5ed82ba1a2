/*
 * Declares data access for search and scripts: which types and attributes take part in search and
 * results, calculated attribute values, and scripts bound to types, attributes and nodes. Its one
 * default method, dbFilePos, folds file positions into a base range.
 */
package datamaster.db.clients;

import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CalcAttr;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.Type;
import datamaster.db.structs.IQuery;
import datamaster.db.structs.RowResult;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IMine {

   List<Type> searchTypes();
   List<Node> linksTable(List<Long> nodeIds);
   List<Attr> searchAttrs(List<Integer> types);
   List<Attr> resultAttrs(int typeId);
   boolean setResultAttrs(int typeId, List<Attr> attrs);
   Set<String> logins(Set<String> adGroups);
   List<CalcAttr> calcedAttrs(int objectId, int typeId, long nodeId);
   void fillAttrs(List<RowResult> rows, IQuery query, boolean withImages);
   List<Integer> searchTypeIds();
   String hasFile(long nodeId);
   List<Node> fixedNodes(List<Long> nodeIds);
   int hasTypeScript(int type, int mode);
   int attrScriptId(int attrId);
   /**
    * Returns an int array per node and script type, unlike attrScriptId, which returns a single
    * int.
    */
   int[] nodeScriptId(long nodeId, int scriptType);
   int setScriptParams(Script script);

   /**
    * Скрипт по идентификатору
    */
   Script script(int scriptId, boolean log);

   /**
    * Объекты-параметры для указанного скрипта
    * @param scriptId идентификатор скрипта
    */
   List<Script.Object> scriptObjects(int scriptId);
   Map<Integer, Script> typeScripts(int typeId);
   boolean delScript(int scriptId);
   void delAttrScript(int attrId);
   Script attrScript(int typeId, int attrId);
   Script typeScript(int type, int mode, boolean full);
   boolean delTypeScript(Script script);
   List<CalcAttr> calcedAttrsForTable(long nodeId, int userId);
   List<Attr> scriptAttrs(int typeId);
   boolean setScriptDataDB(int scriptId, byte[] data, boolean typeAttr);

   // позиции 1000-1999 и 2000-2999 приводятся к базовой
   default int dbFilePos(int pos) {
      // Negative positions become 0, positions 1000 to 1999 lose 1000, positions 2000 to 2999 lose
      // 2000, and all others pass through unchanged: -7 gives 0, 1500 gives 500, 2999 gives 999,
      // while 999 and 3000 stay as they are.
      return pos < 0 ? 0 : pos >= 1000 && pos < 2000 ? pos - 1000 : pos >= 2000 && pos < 3000 ? pos - 2000 : pos;
   }

}
