/*
 * Declares the configuration store behind the designer: object types and their attributes, the
 * folders that organise them, forms with their controls, toolbars and visibility conditions, table
 * columns and faces, calculated attributes, modal windows, REST methods, scheduled tasks, charts,
 * CSS and views. Most calls are get and set pairs keyed by an int type, attribute, modal, rest or
 * folder id, with forms and toolbars exchanged as byte arrays. The default methods only adapt
 * other members: tableCols without a flag asks for the non-full column list, the two sequence
 * helpers narrow seqId to int, and folders chooses between type folders and attribute folders.
 */
package datamaster.db.clients;

import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CalcAttr;
import datamaster.db.dataobjects.CardNode;
import datamaster.db.dataobjects.Chart;
import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.Control;
import datamaster.db.dataobjects.FaceItem;
import datamaster.db.dataobjects.Folder;
import datamaster.db.dataobjects.Form;
import datamaster.db.dataobjects.Modal;
import datamaster.db.dataobjects.Rest;
import datamaster.db.dataobjects.Role;
import datamaster.db.dataobjects.Table;
import datamaster.db.dataobjects.TableParams;
import datamaster.db.dataobjects.Task;
import datamaster.db.dataobjects.Type;
import datamaster.db.structs.PanelData;
import datamaster.db.structs.STCond;
import datamaster.db.structs.STQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IConf {

   int attrType(int attrId);
   boolean setAttrType(Attr attr);
   boolean isExistType(int typeId);
   String userTableProfile(int tableId);
   List<String> tableFaceStyles(int tableId);
   List<STCond> tableCondsInit(int tableId);
   void prepareSTQuery(STQuery stQuery);
   /**
    * menu and setMenu are both addressed by a long id together with the same boolean type flag,
    * and setMenu takes the menu as bytes.
    */
   String menu(long role, boolean admin);

   /**
    * Инструменты
    */
   String toolbar(long role);
   /**
    * form returns the stored form as bytes and setForm takes bytes, so the same byte form
    * round-trips between them.
    */
   byte[] form(Form form);
   void formLoad(Form form, CardNode cardNode);
   boolean setForm(Form form, byte[] data);

   /**
    * Получить панель инструментов формы
    */
   String toolbar(Form form);
   /**
    * Toolbars are read and written through two overload families, one scoped by a Form and the
    * other by a long id; toolbar(Form) returns a String although setToolbar stores bytes.
    */
   boolean setToolbar(Form form, byte[] data);
   Control ctrl(String ctrl, Form form);
   /**
    * inheritAttrs is overloaded: given an attribute id it returns an ordered List of ints, while
    * the no-argument form returns a Set, so neither order nor duplicates can be relied on there.
    */
   List<Integer> inheritAttrs(int attr);
   Set<Integer> inheritAttrs();
   List<Type> fileCells(int fileType);
   int extraFileParam();
   void setExtraFileParam(int param);
   List<Chart> charts();
   byte[] chartData(int chartId);
   boolean delChart(int chartId);
   boolean setChartData(Chart chart);
   int addChart(String name);
   boolean setChart(Chart chart);
   Chart chart(int chartId);
   /**
    * Returns a boxed Long; the int helpers at the end of this interface unbox and narrow it.
    */
   Long seqId(int seq);
   /**
    * Nests two Integer-keyed maps over lists of Attr, so a lookup needs two int keys before it
    * reaches an attribute list.
    */
   Map<Integer, Map<Integer, List<Attr>>> mpChildParents();
   boolean addCss(String name);
   boolean delCss(String css);
   boolean setCss(String name, String css);
   List<String> cssAll();
   String css(String name);
   List<Type> types();
   List<Type> typesWithFolders();
   List<Type> typesAllowFiles();
   String typeName(int typeId);
   String comments();
   byte[] scriptFolders();
   int typesCount();
   boolean setComments(byte[] comments);
   boolean setScriptFolders(byte[] scriptFolders);
   List<Type> typesForRecalc(int typeId);
   List<Folder> typeFolders(int parent);
   List<Folder> attrFolders(int type, int parent);
   List<Attr> attrs(int typeId);
   List<Attr> attrsForCheckCtrl(int typeId, boolean innerTypes);
   List<Attr> attrsWithFolders(int typeId);
   List<Map.Entry<Integer, String>> attrNamesIds(int typeId);
   List<Attr> attrsWithTypeNames();

   /**
    * Разрешён ли поиск по реквизиту
    */
   boolean allowSearch(int typeId, int attrId);
   List<Modal> modals();
   List<Rest> rests();
   List<Rest> methodRests(int method);
   List<Task> tasks();
   List<Task> tasksForRunner();
   String viewName(int view, int type);
   /**
    * Each view comes back as a list of strings; viewName fetches one name by type and view id, and
    * addView and addViewCopy both return an int, with the copy also taking the source viewId.
    */
   List<List<String> > views(int typeId);
   List<Integer> attrTypes(int attrId);
   int attrParam1(Attr attr);
   int attrParam2(Attr attr);
   String attrName(int attrId);
   Task task(int taskId);
   List<Control> attrCtrls(Attr attr);
   boolean isCalc(Attr attr);

   /**
    * Формула вычисляемого реквизита
    */
   CalcAttr calcFun(int attr, int type);
   List<Cond> calcTableConds(int attrId, int infoType);
   boolean setAttrParam1(Attr attr, int param);
   boolean setAttrParam2(Attr attr, int param);
   boolean setChildOptions(Attr attr, Attr opt, int mode);
   boolean setCtrl(String name, int attr, int parentAttr, int ctrlParam, Form form);
   Type fileCell(long nodeId, int attrId);
   int addAttr(Attr attr);
   List<String> ctrls(Form form);
   Map<String, Attr> ctrlAttrs(Form form);
   Map<String, String> attrNamesByCtrls(Form form);
   List<String> ctrlsWithConds(Form form);
   boolean isFileTable(int typeId);
   List<Cond> tableConds(int tableId);
   List<Integer> tableCondTypes(int tableId);
   int typeFileMode(int typeId);
   String tableParams(int typeId);
   List<Integer> treeTableTypes(int typeId);
   TableParams tableParamsInit(int tableId);
   void beforeTableSet(int parentType, List<Integer> childTypes, Map<Integer, Integer> attrs);
   boolean setTableConds(Table table);
   Attr childOpt(int attr, int type, int mode);

   /**
    * Условия для отображения контрола
    */
   List<Cond> ctrlConds(String ctrl, int right, Form form);
   // условия видимости контролов данной формы
   Map<String, List<Cond> > visConds(Form form);
   List<Integer> allowAddTypeIds(int typeId);
   List<Type> allowAddTypes(int typeId);
   boolean setCtrlConds(int right, String ctrl, List<Cond> conds, Form form);
   boolean setCalcFun(Attr attr, CalcAttr calc);
   int addFolder(Folder folder);
   String folderLog(Folder folder);
   boolean delFolder(Folder folder);
   void delFolderTypeAttr(int type, int id);
   boolean moveFolder(Folder folder, int parent);
   boolean moveFolderAttr(Folder folder);
   int addFolderTypeAttr(Folder folder);
   boolean delAttr(Attr attr);
   boolean setTypeAllowSearch(int typeId, boolean allow);
   boolean setFolderAllowSearch(Folder folder, boolean allow);
   int setType(Type type);
   boolean setTypeIcon(int typeId, String name, byte[] icon);
   CalcAttr buttonParams(int typeId);
   int setModal(Modal modal);
   int setRest(Rest rest);
   boolean delRest(int restId);
   boolean delModal(int modalId);
   Modal modal(int modalId);
   Rest rest(int restId);
   String restName(int restId);
   void setModalIcon(int modalId, byte[] icon);
   boolean setModalForm(int modalId, byte[] data);
   String modalForm(int modalId);
   List<Attr> attrsAllowSearch(int typeId);
   boolean delCtrl(String ctrl, Form form, boolean typeAttr);
   boolean delCtrlConds(String ctrl, Form form);
   boolean sortAttrs(Folder folder);
   boolean delType(int typeId);
   PanelData ctrlPanelAttr(String ctrl, Form form, int typeId);
   int attrIdByName(String name);
   int viewType(int typeId, CardNode node);
   int typeIdByName(String name);
   List<Type> roleTypes(long roleId);
   List<Role> typeRoles(int typeId);
   boolean setMenu(long role, byte[] data, boolean admin);
   boolean setToolbar(long id, byte[] data);
   boolean setAttrName(Attr attr);
   boolean setFolderName(Folder folder);
   boolean setTypeName(Type type);
   boolean setFileCells(int typeId, List<Type> cells);
   boolean setButtonsParams(int typeId, String params, int param);
   boolean setFolderOrder(Folder folder, int order);
   boolean setCalcTableConds(Table table);
   byte[] typeIcon(int typeId);
   Map<Integer, byte[] > typeIcons();
   byte[] typeIconExtra(int typeId, String name);
   int setTask(Task task);
   boolean delTask(int taskId);
   void setTaskLastTime(int taskId, String time);
   void setTaskProcessTime(int taskId);
   boolean setModalToolbar(byte[] data, int modalId);
   String modalToolbar(int modalId);
   int addView(int typeId, String name);
   int addViewCopy(int typeId, int viewId, String name);
   boolean setViewName(int viewId, String name, int typeId);
   boolean delView(int view, int type);
   List<Integer> panelParams(String ctrl, Form form);
   List<Control> subCardCtrl(int typeId, Form formId);
   boolean delModalFolder(int folderId);
   boolean delRestFolder(int folderId);
   boolean setModalFolderName(int folderId, String name);
   boolean setRestFolderName(int folderId, String name);
   int addModalFolder(int parent, String name);
   int addRestFolder(int parent, String name);
   List<Integer> calcParentAttrs(int attrId, int typeId);
   boolean moveModalFolder(int folderId, int parent);
   boolean moveModal(int modalId, int folderId);
   boolean moveRestFolder(int folderId, int parent);
   boolean moveRest(int restId, int folderId);
   boolean hasChildModals(int folderId);
   String formFolderName(int folderId);
   String restFolderName(int folderId);
   List<Folder> modalAllFolders();
   List<Folder> typeAllFolders(int typeId);
   boolean hasModalFolders(int parent);
   boolean hasRestFolders(int parent);
   List<Folder> restAllFolders();
   boolean hasChildRests(int parent);
   byte[] tableExport(int attrId);
   boolean tableImport(int attrId, byte[] data);
   int copyType(Form form, String name);
   List<List<String>> attrUsing(int attrId);
   List<List<String>> modalUsing(int modalId);
   byte[] conf(int attrIdx);
   boolean setConf(byte[] conf, int attrIdx, boolean[] syncs);
   void copyForm(Form from, Form to);
   List<CalcAttr> calcAttrs(long attrId);
   List<Attr> childAttrs(int parent, int attrId);
   /**
    * childAttrs is overloaded like inheritAttrs: with a parent and an attribute id it returns Attr
    * objects, with only an attribute id it returns a Set of ints.
    */
   Set<Integer> childAttrs(int attrId);
   long taskLastRun(int taskId);
   List<Attr> attrsByAttrType(int atp, int type);
   boolean setTableParams(int attrId, byte[] data);
   boolean setTableMenu(int attrId, byte[] data);
   boolean setTableCols(Table table);
   boolean setTableFace(int attrId, List<FaceItem> face);
   int tableColsCount(int attrId);
   /**
    * Delegates with full set to false, so callers of the one-argument form always get the non-full
    * column list.
    */
   default List<Table.Col> tableCols(int attrId) {
      return tableCols(attrId, false);
   }
   /**
    * Параметры колонок данной таблицы
    * @param attrId идентификатор таблицы
    */
   List<Table.Col> tableCols(int attrId, boolean full);
   int tableColtype(int attrId, int colId);
   String tableMenu(int attrId);
   List<FaceItem> tableFace(int attrId);
   List<String> allTypeNames();

   default int seqConfInt() {
      // Unboxes seqId(3) and narrows it to int; a null from seqId makes intValue throw
      // NullPointerException, and a value above Integer.MAX_VALUE keeps only its low 32 bits.
      return seqId(3).intValue();
   }

   default int seqInt() {
      // Same as seqConfInt but for sequence 4, with the same null and narrowing behaviour.
      return seqId(4).intValue();
   }

   // type == -1 - папки типов, иначе папки реквизитов типа
   default List<Folder> folders(int type, int parent) {
      // Example: folders(-1, 5) calls typeFolders(5), while folders(12, 5) calls attrFolders(12,
      // 5); any value other than -1, including other negatives, is treated as a type id.
      return type == -1 ? typeFolders(parent) : attrFolders(type, parent);
   }

}
