/*
 * Exposes configuration reads and writes for types, attributes, forms, controls, tables, modals,
 * REST entries, tasks, folders, charts, menus, toolbars and CSS as plain calls on one Client. Most
 * reads pass a lambda to client.confF, which applies it to an IConf and returns the value. Void
 * configuration calls use client.confC. Writes, and a few reads served by the handle's cache or
 * solrAttr, go through client.run or client.runC. Their handle is passed to an inner action class
 * of a data object, such as form.new SetXml(ci, xml), and finished with act() (cast to Boolean) or
 * result() (cast to Integer or byte[]). ExtConf keeps no state besides the client, so any ordering
 * rules belong to the client and the data objects.
 */
package datamaster.db.clients.ext;

import datamaster.db.clients.Client;
import datamaster.db.clients.IConf;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CalcAttr;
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
import datamaster.db.structs.ConfCommonData;
import datamaster.db.structs.Options;
import datamaster.db.structs.PanelData;
import datamaster.db.structs.STCond;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoReport;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * The unchecked suppression covers the casts of client results throughout, such as the
 * List<ProtoReport> cast in chartData. Where a result is cast to Integer or Boolean and returned
 * as int or boolean, a null result throws NullPointerException during unboxing.
 */
@SuppressWarnings({"unchecked"})
public class ExtConf {
  // This is the only field, and every method routes through it, so this class adds no caching or
  // locking of its own.
  private final Client client;

  public ExtConf(Client client) {
    this.client = client;
  }
  public int attrType(int attr) {
    return client.confF(ic -> ic.attrType(attr));
  }
  public List<String> tableFaceStyles(int attr) {
    return client.confF(ic -> ic.tableFaceStyles(attr));
  }
  public List<STCond> tableCondsInit(int attr) {
    return client.confF(ic -> ic.tableCondsInit(attr));
  }
  // Only the first initial condition is used. For conds [c0, c1] the method returns c0.types as a
  // list and ignores c1. When DMUtils.isEmpty reports the list empty, the result is null rather
  // than an empty list, so callers must check for null.
  public List<Integer> tableCondsTypes(int attr) {
    List<STCond> conds = tableCondsInit(attr);
    return DMUtils.isEmpty(conds) ? null : StreamDM.arrayToList(conds.get(0).types);
  }
  // This overloads toolbar(Form). The role toolbar is written by setRoleToolbar and the form
  // toolbar by setToolbar(Form, String).
  public String toolbar(long role) {
    return client.confF(ic -> ic.toolbar(role));
  }
  public String toolbar(Form form) {
    return client.confF(ic -> ic.toolbar(form));
  }
  public Control ctrl(String id, Form frm) {
    return client.confF(ic -> ic.ctrl(id, frm));
  }
  // Unlike most reads, this goes through client.run and the handle's cache(), and passes the
  // handle on to the cache. calcFun takes the same route.
  public List<Integer> inheritAttrs(int type) {
    return client.run(ci -> ci.cache().inheritAttrs(type, ci));
  }
  public List<Type> fileCells(int type) {
    return client.confF(ic -> ic.fileCells(type));
  }
  public List<Type> types() {
    return client.confF(IConf::types);
  }
  public List<Type> typesWithFolders() {
    return client.confF(IConf::typesWithFolders);
  }
  public List<Type> typesAllowFiles() {
    return client.confF(IConf::typesAllowFiles);
  }
  public String typeName(int id) {
    return client.confF(ic -> ic.typeName(id));
  }
  public String comments() {
    return client.confF(IConf::comments);
  }
  public byte[] scriptFolders() {
    return client.confF(IConf::scriptFolders);
  }
  public int typesCount() {
    // The Integer cast unboxes to int, so a null from confF would throw here rather than reach the
    // caller.
    return (Integer) client.confF(IConf::typesCount);
  }
  public List<Type> typesForRecalc(int type) {
    return client.confF(ic -> ic.typesForRecalc(type));
  }
  public List<Folder> folders(int type, int parent) {
    return client.confF(ic -> ic.folders(type, parent));
  }
  public List<Attr> attrs(int type) {
    return client.confF(ic -> ic.attrs(type));
  }
  public List<Attr> attrsForCheckCtrl(int form, boolean separateRefTypes) {
    return client.confF(ic -> ic.attrsForCheckCtrl(form, separateRefTypes));
  }
  public List<Attr> attrsWithFolders(int type) {
    return client.confF(ic -> ic.attrsWithFolders(type));
  }
  public List<Map.Entry<Integer, String>> attrNamesIds(int type) {
    return client.confF(ic -> ic.attrNamesIds(type));
  }
  public List<Attr> attrsWithTypeNames() {
    return client.confF(IConf::attrsWithTypeNames);
  }
  public boolean allowSearch(int type, int idx) {
    return (Boolean) client.confF(ic -> ic.allowSearch(type, idx));
  }
  public List<Modal> modals() {
    return client.confF(IConf::modals);
  }
  public List<Rest> rests() {
    return client.confF(IConf::rests);
  }
  public List<Task> tasks() {
    return client.confF(IConf::tasks);
  }
  public List<List<String>> views(int type) {
    return client.confF(ic -> ic.views(type));
  }
  public List<Integer> attrTypes(int id) {
    return client.confF(ic -> ic.attrTypes(id));
  }
  // This reads the first parameter slot; setAttrParam1 writes the same slot by passing 1 to
  // SetParam. strictInherit builds on this read.
  public int attrParam1(Attr attr) {
    return (Integer) client.confF(ic -> ic.attrParam1(attr));
  }
  // This reads the second parameter slot; setAttrParam2 writes it by passing 2 to SetParam.
  public int attrParam2(Attr attr) {
    return (Integer) client.confF(ic -> ic.attrParam2(attr));
  }
  public String attrName(int id) {
    return client.confF(ic -> ic.attrName(id));
  }
  public Task task(int id) {
    return client.confF(ic -> ic.task(id));
  }
  public List<Control> attrCtrls(Attr attr) {
    return client.confF(ic -> ic.attrCtrls(attr));
  }
  public boolean isCalc(Attr attr) {
    return (Boolean) client.confF(ic -> ic.isCalc(attr));
  }
  // The calculated function is read from the handle's cache rather than from IConf. It is stored
  // by setCalcFun.
  public CalcAttr calcFun(Attr attr) {
    return client.run(ci -> ci.cache().calcAttr(attr, ci));
  }
  public List<Cond> calcTableConds(int attr, int parent) {
    return client.confF(ic -> ic.calcTableConds(attr, parent));
  }
  public Type fileCell(long attr, int type) {
    return client.confF(ic -> ic.fileCell(attr, type));
  }
  public List<String> ctrls(Form form) {
    return client.confF(ic -> ic.ctrls(form));
  }
  public Map<String, Attr> ctrlAttrs(Form frm) {
    return client.confF(ic -> ic.ctrlAttrs(frm));
  }
  public Map<String, String> attrNamesByCtrls(Form frm) {
    return client.confF(ic -> ic.attrNamesByCtrls(frm));
  }
  public boolean isFileTable(int attr) {
    return (Boolean) client.confF(ic -> ic.isFileTable(attr));
  }
  public List<Cond> tableConds(int attr) {
    return client.confF(ic -> ic.tableConds(attr));
  }
  public List<Integer> tableCondTypes(int attr) {
    return client.confF(ic -> ic.tableCondTypes(attr));
  }
  public int typeFileMode(int typeId) {
    return (Integer) client.confF(ic -> ic.typeFileMode(typeId));
  }
  public String tableParams(int attr) {
    return client.confF(ic -> ic.tableParams(attr));
  }
  public List<Integer> treeTableTypes(int id) {
    return client.confF(ic -> ic.treeTableTypes(id));
  }
  // This runs through confC, so nothing is returned. Any outcome of the preparation is visible
  // only through what IConf does with inTypes and links.
  public void beforeTableSet(int attr, List<Integer> inTypes, Map<Integer, Integer> links) {
    client.confC(ic -> ic.beforeTableSet(attr, inTypes, links));
  }
  public Map.Entry<List<Cond>, List<Cond>> ctrlConds(String ctrl, Form form) {
    // Both condition lists are read inside one confF call, so they come from the same IConf. The
    // entry key holds the list read with index 0, and the value holds the list read with index 1.
    // These indexes match the conds and enableConds arguments that setCtrlConds writes.
    return client.confF(ic -> DMUtils.entry(ic.ctrlConds(ctrl, 0, form), ic.ctrlConds(ctrl, 1, form)));
  }
  public Map<String, List<Cond>> visConds(Form form) {
    return client.confF(ic -> ic.visConds(form));
  }
  public List<Integer> allowAddTypeIds(int type) {
    return client.confF(ic -> ic.allowAddTypeIds(type));
  }
  public List<Type> allowAddTypes(int type) {
    return client.confF(ic -> ic.allowAddTypes(type));
  }
  // The button parameters come back as a CalcAttr. They are written by setButtonsParams, which
  // takes XML text and a format version.
  public CalcAttr buttonParams(int attrId) {
    return client.confF(ic -> ic.buttonParams(attrId));
  }
  public Modal modal(int id) {
    return client.confF(ic -> ic.modal(id));
  }
  public Rest rest(int id) {
    return client.confF(ic -> ic.rest(id));
  }
  public Rest restFind(String method, String path) {
    // The lookup by HTTP method and path uses the static Rest.find with the run handle rather than
    // IConf.
    return client.run(con -> Rest.find(method, path, con));
  }
  public void setModalIcon(int modal, byte[] data) {
    client.confC(ic -> ic.setModalIcon(modal, data));
  }
  public String modalForm(int modal) {
    return client.confF(ic -> ic.modalForm(modal));
  }
  public List<Attr> attrsAllowSearch(int type) {
    return client.confF(ic -> ic.attrsAllowSearch(type));
  }
  public PanelData ctrlPanelAttr(String ctrl, Form form, int parNum) {
    return client.confF(ic -> ic.ctrlPanelAttr(ctrl, form, parNum));
  }
  public int attrIdByName(String name) {
    return (Integer) client.confF(ic -> ic.attrIdByName(name));
  }
  public int typeIdByName(String name) {
    return (Integer) client.confF(ic -> ic.typeIdByName(name));
  }
  public List<Type> roleTypes(long role) {
    return client.confF(ic -> ic.roleTypes(role));
  }
  public List<Role> typeRoles(int type) {
    return client.confF(ic -> ic.typeRoles(type));
  }
  public boolean strictInherit(int attr, int type) {
    // The attribute is wrapped together with its type before its first parameter is read. The
    // method returns true only when that parameter equals exactly 2.
    return attrParam1(Attr.ofType(attr, type)) == 2;
  }
  public byte[] typeIcon(int type) {
    return client.confF(ic -> ic.typeIcon(type));
  }
  public Map<Integer, byte[]> typeIcons() {
    return client.confF(IConf::typeIcons);
  }
  public byte[] typeIconExtra(int typeId, int iconId) {
    // The extra icon is selected by a numeric iconId on Type.of(typeId). setTypeIcon, by contrast,
    // takes its index as a String.
    return client.confF(ic -> Type.of(typeId).icon(iconId, ic));
  }
  public String modalToolbar(int modal) {
    return client.confF(ic -> ic.modalToolbar(modal));
  }
  public List<Integer> panelParams(String ctrl, Form frm) {
    return client.confF(ic -> ic.panelParams(ctrl, frm));
  }
  public List<Control> subCardCtrl(int subCardAttr, Form frm) {
    return client.confF(ic -> ic.subCardCtrl(subCardAttr, frm));
  }
  public boolean hasChildModals(int folder) {
    return (Boolean) client.confF(ic -> ic.hasChildModals(folder));
  }
  public List<Folder> modalAllFolders() {
    return client.confF(IConf::modalAllFolders);
  }
  public List<Folder> typeAllFolders(int type) {
    return client.confF(ic -> ic.typeAllFolders(type));
  }
  public boolean hasRestFolders(int folder) {
    return (Boolean) client.confF(ic -> ic.hasRestFolders(folder));
  }
  public boolean hasModalFolders(int folder) {
    return (Boolean) client.confF(ic -> ic.hasModalFolders(folder));
  }
  public List<Folder> restAllFolders() {
    return client.confF(IConf::restAllFolders);
  }
  public boolean hasChildRests(int folder) {
    return (Boolean) client.confF(ic -> ic.hasChildRests(folder));
  }
  public byte[] tableExport(int attr) {
    return client.confF(ic -> ic.tableExport(attr));
  }
  public List<List<String>> attrUsing(int attr) {
    return client.confF(ic -> ic.attrUsing(attr));
  }
  public List<List<String>> modalUsing(int modal) {
    return client.confF(ic -> ic.modalUsing(modal));
  }
  public String form(Form form) {
    // The form is returned by IConf as compressed bytes and unzipped to a String here. setForm
    // accepts plain XML text.
    return client.confF(ic -> IOWorker.unzipToStr(ic.form(form)));
  }
  public String menuAdmin() {
    // This passes -1 as the role with the true flag, while menuRole passes a real role with false.
    // The role menu is stored by setMenu(long, String).
    return client.confF(ic -> ic.menu(-1, true));
  }
  public String menuRole(long role) {
    return client.confF(ic -> ic.menu(role, false));
  }
  public List<Table.Col> tableCols(int attr) {
    // The one-argument form always asks without sub-types.
    return tableCols(attr, false);
  }
  public List<Table.Col> tableCols(int attr, boolean withSubTypes) {
    return client.confF(ic -> ic.tableCols(attr, withSubTypes));
  }
  public String userTableProfile(int attr) {
    return client.confF(ic -> ic.userTableProfile(attr));
  }
  public String tableMenu(int attr) {
    return client.confF(ic -> ic.tableMenu(attr));
  }
  public List<FaceItem> tableFace(int attr) {
    return client.confF(ic -> ic.tableFace(attr));
  }
  public List<Attr> functs() {
    // functs and buttonAttrs query the same attrsByAttrType with different fixed codes. functs
    // passes -1 where buttonAttrs passes the given type.
    return client.confF(ic -> ic.attrsByAttrType(501, -1));
  }
  public List<Attr> buttonAttrs(int type) {
    return client.confF(ic -> ic.attrsByAttrType(18, type));
  }
  public Attr childExtraParams(Attr attr) {
    // The method reference applies attr.childExtraParams to the IConf that confF supplies. The
    // result is written back through setChildParams.
    return client.confF(attr::childExtraParams);
  }
  public int typeNodesCount(int type) {
    // The count comes from the handle's solrAttr() rather than from IConf.
    return (Integer) client.run(ci -> ci.solrAttr().typeNodesCount(type));
  }
  public boolean hasMultiSelect(int attr) {
    // hasMultiSelect, hasFilterField and hasHoverChild all call the same Attr.hasFilterField check
    // and differ only in the numeric code they pass (43, 44 and 42).
    return  (Boolean) client.confF(ic -> Attr.of(attr).hasFilterField(ic, 43));
  }
  public boolean hasFilterField(int attr) {
    return  (Boolean) client.confF(ic -> Attr.of(attr).hasFilterField(ic, 44));
  }
  public boolean hasHoverChild(int attr) {
    return  (Boolean) client.confF(ic -> Attr.of(attr).hasFilterField(ic, 42));
  }

  public boolean setForm(Form form, String xml) {
    // The form is the enclosing instance of the inner SetXml action. act() reports success as a
    // Boolean that is unboxed to boolean.
    return (Boolean) client.run(ci -> form.new SetXml(ci, xml).act());
  }
  public void setToolbar(Form form, String txt) {
    client.runC(ci -> form.new SetToolbar(ci, txt).act());
  }
  public void addCtrl(String id, int attr, int paramNum, Form form) {
    client.runC(ci -> form.new AddCtrl(ci, id, attr, paramNum).act());
  }
  public void delCtrl(String id, Form form, boolean onlySubCard) {
    client.runC(ci -> form.new DelCtrl(ci, id, onlySubCard).act());
  }
  public boolean clearDeletedCtrls(Form form, List<String> ids) {
    // Unlike the other form edits, this runs on IConf through confF and calls a method of the form
    // directly instead of an inner action.
    return (Boolean) client.confF(ic -> form.clearDeletedCtrls(ids, ic));
  }
  public void setSubcardCtrl(String id, int attr, int paramNum, int format, Form form) {
    client.runC(ci -> form.new SetCtrlSubcard(ci, id, attr, paramNum, format).act());
  }
  public void setCtrlConds(String id, List<Cond> conds, List<Cond> enableConds, Form form) {
    // Both writes share the single handle from one runC call. Index 0 stores conds and index 1
    // stores enableConds, matching the key and value that ctrlConds reads.
    client.runC(ci -> {
      form.new SetCtrlConds(ci, 0, id, conds).act();
      form.new SetCtrlConds(ci, 1, id, enableConds).act();
    });
  }
  public int copyType(Form form, String name) {
    // The form whose type is copied encloses the CopyType action, and result() yields the Integer
    // returned to the caller.
    return (Integer) client.run(ci -> form.new CopyType(ci, name).result());
  }
  public boolean copyTypeView(Form from, Form to) {
    // The target form encloses CopyView and the source is passed as an argument, so swapping from
    // and to reverses the copy.
    return (Boolean) client.run(ci -> to.new CopyView(ci, from).act());
  }
  public int setTask(Task task) {
    // The task encloses the Update action, and the returned int comes from result().
    return (Integer) client.run(ci -> task.new Update(ci).result());
  }
  public void delTask(int id) {
    client.runC(ci -> Task.of(id).new Del(ci).act());
  }
  public boolean setTaskSchedule(Task task) {
    return (Boolean) client.run(ci -> task.new SetSchedule(ci).act());
  }
  public void moveModalFolder(int id, int parent) {
    // Folder moves use the static nested MoveFolder keyed by id. Moving a modal itself uses the
    // inner Move of the Modal instance.
    client.runC(ci -> new Modal.MoveFolder(ci, id, parent).act());
  }
  public void moveModal(Modal modal, int parent) {
    client.runC(ci -> modal.new Move(ci, parent).act());
  }
  public int setModal(Modal modal) {
    return (Integer) client.run(ci -> modal.new Update(ci).result());
  }
  public int addModalFolder(int parent, String name) {
    // Modal.of(-1) supplies the enclosing instance that the inner CreateFolder class requires. The
    // new folder is described by parent and name, and result() gives the int returned.
    return (Integer) client.run(ci -> Modal.of(-1).new CreateFolder(ci, parent, name).result());
  }
  public void setModalFolderName(Modal data) {
    client.runC(ci -> data.new UpdateFolder(ci).act());
  }
  public void delModalFolder(int id) {
    client.runC(ci -> Modal.of(id).new DelFolder(ci).act());
  }
  public void delModal(Modal modal) {
    client.runC(ci -> modal.new Del(ci).act());
  }

  public boolean setModalForm(Modal modal, String text) {
    return (Boolean) client.run(ci -> modal.new SetXml(ci, text).act());
  }

  public boolean setModalToolbar(Modal modal, String txt) {
    return (Boolean) client.run(ci -> modal.new SetToolbar(ci, txt).act());
  }


  public void moveRestFolder(int id, int parent) {
    client.runC(ci -> new Rest.MoveFolder(ci, id, parent).act());
  }
  public void moveRest(Rest rest, int parent) {
    client.runC(ci -> rest.new Move(ci, parent).act());
  }
  public int addRestFolder(int parent, String name) {
    // This follows the same pattern as addModalFolder, using Rest.of(-1) as the enclosing instance
    // for CreateFolder.
    return (Integer) client.run(ci -> Rest.of(-1).new CreateFolder(ci, parent, name).result());
  }
  public void delRest(Rest rest) {
    client.runC(ci -> rest.new Del(ci).act());
  }
  public void delRestFolder(int id) {
    client.runC(ci -> Rest.of(id).new DelFolder(ci).act());
  }
  public void setRestFolderName(Rest data) {
    client.runC(ci -> data.new UpdateFolder(ci).act());
  }
  public int setRest(Rest rest) {
    return (Integer) client.run(ci -> rest.new Update(ci).result());
  }
  public void moveFolder(Folder data, int parent) {
    client.runC(ci -> data.new Move(ci, parent).act());
  }
  public void moveFolderAttr(Folder data) {
    client.runC(ci -> data.new MoveAttr(ci).act());
  }
  public int addFolder(Folder data) {
    return (Integer) client.run(ci -> data.new Create(ci).result());
  }
  public void delFolder(Folder folder) {
    client.runC(ci -> folder.new Del(ci).act());
  }
  public void delFolderTypeAttr(int type, int id) {
    // Removal goes straight to IConf through confC, whereas adding in addFolderTypeAttr goes
    // through a run action on the Folder.
    client.confC(ic -> ic.delFolderTypeAttr(type, id));
  }
  public boolean addFolderTypeAttr(Folder data) {
    return (Boolean) client.run(ci -> data.new CreateTypeAttr(ci).act());
  }
  public void setFolderName(Folder data) {
    client.runC(ci -> data.new SetName(ci).act());
  }
  public boolean setFolderAllowSearch(Folder data, boolean allow) {
    return (Boolean) client.run(ci -> data.new SetAllowSearch(ci, allow).act());
  }
  public boolean setComments(String text) {
    return (Boolean) client.run(ci -> new Options.SetComments(ci, text).act());
  }
  public void setScriptFolders(byte[] data) {
    // This runs through confF like a read, and whatever setScriptFolders returns is discarded.
    // scriptFolders reads the bytes back.
    client.confF(ic -> ic.setScriptFolders(data));
  }
  public boolean setTableConds(Table tbl) {
    return (Boolean) client.run(ci -> tbl.new SetConds(ci).act());
  }
  public void setTableCols(Table tbl) {
    client.runC(ci -> tbl.new SetCols(ci).act());
  }
  public boolean tableImport(int attr, byte[] data) {
    // The import counterpart of tableExport. It takes raw bytes for the attribute's table and
    // reports success through act().
    return  (Boolean)client.run(ci -> Table.of(attr).new ImportData(ci, data).act());
  }
  public boolean setCalcTableConds(Table tbl) {
    return (Boolean) client.run(ci -> tbl.new SetCalcConds(ci).act());
  }
  public void setTableParams(int attr, String text) {
    client.runC(ci -> Table.of(attr).new SetParams(ci, text).act());
  }
  public boolean setTableMenu(int attr, String text) {
    return (Boolean) client.run(ci -> Table.of(attr).new SetMenu(ci, text).act());
  }

  public void setTableFace(int attr, List<FaceItem> data) {
    client.runC(ci -> Table.of(attr).new SetStyles(ci, data).act());
  }
  public void delAttr(Attr attr) {
    client.runC(ci -> attr.new Del(ci).act());
  }
  public int addAttr(Attr attr) {
    return (Integer) client.run(ci -> attr.new Create(ci).result());
  }
  public void setAttrParam1(Attr attr, int param) {
    // The trailing 1 selects the first parameter slot, which attrParam1 reads back; setAttrParam2
    // passes 2 instead.
    client.runC(ci -> attr.new SetParam(ci, param, 1).act());
  }
  public void setAttrParam2(Attr attr, int param) {
    client.runC(ci -> attr.new SetParam(ci, param, 2).act());
  }
  public void setAttrName(Attr attr) {
    client.runC(ci -> attr.new SetName(ci).act());
  }
  public void setButtonsParams(int attrId, String xml, int formatVersion) {
    client.runC(ci -> Attr.of(attrId).new SetButtonParams(ci, xml, formatVersion).act());
  }
  public void setChildParams(Attr attr, int version, Attr childExtraParams) {
    // This calls a plain method on attr rather than an inner action. The version is passed
    // alongside the childExtraParams that was read earlier.
    client.runC(ci -> attr.setChildParams(ci, version, childExtraParams));
  }
  public boolean setAttrType(Attr data, Function<Integer, String> fun) {
    // The function from Integer to String is handed to the SetAttrType action unchanged.
    return (Boolean) client.run(ci -> data.new SetAttrType(ci, fun).act());
  }
  public void setCalcFun(Attr data, CalcAttr fun) {
    client.runC(ci -> data.new SetCalcFun(ci, fun).act());
  }
  public boolean delType(int id) {
    return (Boolean) client.run(ci -> Type.of(id).new Del(ci).act());
  }
  public int setType(Type data) {
    return (Integer) client.run(ci -> data.new Update(ci).result());
  }
  public boolean setTypeIcon(int id, String idx, byte[] data) {
    // The icon index is passed as a String here, although typeIconExtra reads extra icons by an
    // int id.
    return (Boolean) client.run(ci -> Type.of(id).new SetIcon(ci, idx, data).act());
  }
  public void setTypeName(Type data) {
    client.runC(ci -> data.new SetName(ci).act());
  }
  public void setTypeAllowSearch(int id, boolean allow) {
    client.runC(ci -> Type.of(id).new SetAllowSearch(ci, allow).act());
  }
  public int addView(int type, String name) {
    return (Integer) client.run(ci -> Type.of(type).new AddView(ci, name).result());
  }
  public int addViewCopy(int type, int id, String name) {
    return (Integer) client.run(ci -> Type.of(type).new CopyView(ci, id, name).result());
  }
  public void delView(int id, int type) {
    client.runC(ci -> Type.of(type).new DelView(ci, id).act());
  }
  public void setViewName(int id, String name, int type) {
    client.runC(ci -> Type.of(type).new UpdateView(ci, id, name).act());
  }
  public boolean setFileCells(int id, List<Type> data) {
    return (Boolean) client.run(ci -> Type.of(id).new SetFileCells(ci, data).act());
  }
  public boolean setMenu(long role, String text) {
    // This is an overload of setMenu(boolean, String). An int or long argument selects this role
    // version, stored through Role. A boolean selects the Options version.
    return (Boolean) client.run(ci -> Role.of(role).new SetMenu(ci, text).act());
  }
  public boolean setMenu(boolean admin, String text) {
    return (Boolean) client.run(ci -> new Options.SetMenu(ci, admin, text).act());
  }
  public boolean setToolbar(String text) {
    return (Boolean) client.run(ci -> new Options.SetToolbar(ci, text).act());
  }
  public boolean setRoleToolbar(long role, String text) {
    return (Boolean) client.run(ci -> Role.of(role).new SetToolbar(ci, text).act());
  }
  public byte[] conf(int id) {
    // The export yields the raw byte[] from result(). setConf imports such bytes for the same id,
    // with the opts flags passed through unchanged.
    return (byte[]) client.run(ci -> new Options.ConfExport(ci, id).result());
  }
  public boolean setConf(byte[] data, int id, boolean[] opts) {
    return (Boolean) client.run(ci -> new Options.ConfImport(ci, data, id, opts).act());
  }
  public int extraFileParam() {
    return (Integer) client.confF(IConf::extraFileParam);
  }
  public List<Chart> charts() {
    return client.confF(IConf::charts);
  }
  public List<ProtoReport> chartData(int id) {
    // The chart data from IConf is converted to a list of ProtoReport by DMUtils.toList, and then
    // cast.
    return (List<ProtoReport>) client.confF(ic ->  DMUtils.toList(ProtoReport.class, ic.chartData(id)));
  }
  public Chart.Search chartSearch(int id) {
    return client.run(ci -> Chart.of(id).initSearch(ci));
  }
  public Chart.ObjList chartList(int id) {
    return client.run(ci -> Chart.of(id).initList(ci));
  }
  public Chart chart(int id) {
    return client.run(ci -> Chart.of(id).init(ci));
  }
  public void delChart(int id) {
    client.runC(ci -> Chart.of(id).new Del(ci).act());
  }
  public boolean setChartData(Chart data) {
    return (Boolean) client.run(ci -> data.new SetData(ci).act());
  }
  public void setChartSearch(int id, Chart.Search data) {
    // Search settings are serialized with DMUtils.toBytes, while list settings in setChartList use
    // data.toJsonBytes(). Both are stored through the same Chart SetData action.
    client.runC(ci -> Chart.of(id).withData(DMUtils.toBytes(data)).new SetData(ci).act());
  }
  public void setChartList(int id, Chart.ObjList data) {
    client.runC(ci -> Chart.of(id).withData(data.toJsonBytes()).new SetData(ci).act());
  }
  public int addChart(String name) {
    // The chart is built from the given name with -1 in the other two positions. Create's result()
    // supplies the int that is returned.
    return (Integer) client.run(ci -> Chart.of(-1, name, -1).new Create(ci).result());
  }
  public void setChart(Chart data) {
    client.runC(ci -> data.new Update(ci).act());
  }
  public boolean addCss(String name) {
    return (Boolean) client.run(ci -> new Options.CssAdd(ci, name).act());
  }
  public void delCss(String name) {
    client.runC(ci -> new Options.CssDel(ci, name).act());
  }
  public void setCss(String name, String text) {
    client.runC(ci -> new Options.CssUpdate(ci, name, text).act());
  }
  public List<String> cssAll() {
    return client.confF(IConf::cssAll);
  }
  public String css(String name) {
    return client.confF(ic -> ic.css(name));
  }
  public ConfCommonData confCommonData() {
    // ConfCommonData.load receives the handle directly as the function for client.run.
    return client.run(ConfCommonData::load);
  }
  public void setConfCommonData(ConfCommonData data, String field) {
    // Only the named field is written; the field string is passed to SetData together with the
    // handle.
    client.runC(ci -> data.new SetData(field, ci).act());
  }
  public Set<Integer> childAttrs(int type) {
    // Although the lambda parameter is named ci, confF supplies an IConf here.
    return client.confF(ci -> ci.childAttrs(type));
  }
  public void tableParamsLoad(TableParams data) {
    // data.load runs as the consumer for runC, so nothing is returned to the caller and any result
    // of load is discarded.
    client.runC(data::load);
  }
}
