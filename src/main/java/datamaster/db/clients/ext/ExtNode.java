/*
 * Exposes node, file cell, file version and attribute operations as single calls that each run
 * through the shared Client. Reads served by the node section go through nodeF, whose lambda calls
 * node methods directly on its argument. Everything else goes through run or runC, whose lambdas
 * get a connection q and reach sections through accessors such as inode(), solrAttr() or iadmin(),
 * or hand q to model objects. Model classes (Node, Attr, FileNode, Table) are built from ids, and
 * their inner action classes are bound to q in the same call. Primitive results are produced by
 * casting the value returned by the client.
 */
package datamaster.db.clients.ext;

import datamaster.db.clients.Client;
import datamaster.db.clients.INode;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CardNode;
import datamaster.db.dataobjects.DictVal;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Table;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileNode;
import datamaster.utils.IOWorker;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/** внешние транзакции секции {@link INode} */
public class ExtNode {
    /**
     * Shared by every method; no other state is kept between calls.
     */
    private final Client client;
    /** коннект к базе данных для транзакций по узлам
     * @param client Клиент базы данных */
    public ExtNode(Client client) {
        this.client = client;
    }
    /** {@link INode#file} */
    public String file(FileNode file) {
        // nodeF is used for plain node-section reads; its lambda receives the node section itself
        // rather than a general connection.
        return client.nodeF(q -> q.file(file));
    }
    /** {@link Node#path} */
    public String path(long node) {
        // Unlike the nodeF reads, the path is built by the Node model on the general connection.
        return client.run(q -> Node.of(node).path(q));
    }
    /** {@link INode#parent} */
    public long parent(long node) {
        // The cast turns the value returned by nodeF into a primitive long; the other numeric and
        // boolean nodeF reads do the same.
        return (long) client.nodeF(q -> q.parent(node));
    }
    /** {@link INode#serviceData} */
    public List<String> serviceData(long node) {
        return client.nodeF(q -> q.serviceData(node));
    }
    /** {@link INode#parentVisible} */
    public boolean parentVisible(long node, long group) {
        return (boolean) client.nodeF(q -> q.parentVisible(node, group));
    }
    /** {@link INode#fileNodeCells} */
    public List<Type> fileNodeCells(long node) {
        return client.nodeF(q -> q.fileNodeCells(node));
    }
    /** {@link INode#type} */
    public int type(long node) {
        return (int) client.nodeF(q -> q.type(node));
    }
    /** {@link INode#label} */
    public String label(long node) {
        return client.nodeF(q -> q.label(node));
    }
    /** {@link INode#oldParent} */
    public long oldParent(long node) {
        return (long) client.nodeF(q -> q.oldParent(node));
    }
    /** {@link Attr#allValues} */
    public List<String> attrValues(Attr attr) {
        // The attribute is the caller's own object; the method reference passes the connection as
        // the only argument of allValues.
        return client.run(attr::allValues);
    }
    /** {@link INode#fileCell} */
    public Type fileCell(FileNode file) {
        return client.nodeF(q -> q.fileCell(file));
    }
    /** {@link INode#files} */
    public List<List<String>> files(long node) {
        return client.nodeF(q -> q.files(node));
    }
    /** {@link INode#fileSize} */
    public long fileSize(FileNode file) {
        return (long) client.nodeF(q -> q.fileSize(file));
    }
    /** {@link INode#fileEdited} */
    public LocalDateTime fileEdited(FileNode file) {
        return client.nodeF(q -> q.fileEdited(file));
    }
    /** {@link Node#parentIds} построение полного списка id родителей
     * @param node ид узла
     * @return список id родителей */
    public List<Long> parentIds(long node) {
        // The node model is built from the id alone and walks its parents on the given connection.
        return client.run(q -> Node.of(node).parentIds(q));
    }
    /** {@link Node#children} */
    public List<Node> childrenTop(long node, int count) {
        // count is passed as the limit argument of children; childrenTopFixed adds the id of the
        // selected node in the same way.
        return client.run(q -> Node.of(node).children(count, q));
    }
    /** {@link Node#childrenFixed} */
    public List<Node> childrenTopFixed(long node, long selId, int count) {
        return client.run(q -> Node.of(node).childrenFixed(selId, count, q));
    }
    /** {@link INode#mode} признак удаленного узла */
    public boolean isDeleted(long node) {
        // The comparison happens inside the nodeF call, so only the boolean leaves it; any mode
        // other than 100 gives false.
        return (boolean) client.nodeF(q -> q.mode(node) == 100);
    }
    /** {@link Node.SetType#act} замена типа */
    public boolean setType(long node, int type) {
        // The node model is built with the requested type, and SetType applies it using that
        // connection.
        return (boolean) client.run(q -> Node.of(node, type, "").new SetType(q).act());
    }
    /** копирование узла с вложениями
     * {@link Node.Copy#result} */
    public long copyNode(long node, long toParent) {
        // Copy is given the target parent and its result is the id of the new node, cast to long.
        return (long) client.run(q -> Node.of(node).new Copy(q, toParent).result());
    }
    /** {@link Node.Del#act} */
    public boolean del(long node) {
        // Del reports success as a boolean; the same action on node 1 is used by clearTrash.
        return (boolean) client.run(q -> Node.of(node).new Del(q).act());
    }
    /** {@link Node.Del#act} очистка всей корзины  */
    public void clearTrash() {
        // The fixed id 1 is the node Del runs on here, so this call takes no arguments and returns
        // nothing.
        client.runC(q -> Node.of(1L).new Del(q).act());
    }
    /** {@link Node.Move#act} */
    public boolean moveNode(long node, long toParent) {
        return (boolean) client.run(q -> Node.of(node).new Move(q, toParent).act());
    }
    /** {@link Node.Rename#act} по данным из модели */
    public boolean setLabel(Node node) {
        // The caller's node model supplies both the id and the new label; no lookup happens first.
        return (boolean) client.run(q -> node.new Rename(q).act());
    }
    /** {@link Node.Create#result} по данным из модели */
    public long addNode(Node node, long toParent) {
        // The caller's model describes the new node and Create returns the id it was given under
        // toParent.
        return (long) client.run(q -> node.new Create(q, toParent).result());
    }
    /** {@link Node.SetOrder#act} */
    public void setNodeOrder(long parent, List<Long> order) {
        // order is handed on as given; this method does not check that the ids are children of
        // parent.
        client.runC(q -> Node.of(parent).new SetOrder(q, order).act());
    }
    /** {@link Node.Sort#act} */
    public void sortNodes(long parent) {
        client.runC(q -> Node.of(parent).new Sort(q).act());
    }
    /** {@link FileNode.AddCell#act} */
    public void addFileCell(String lab, int code, long node) {
        client.runC(q -> FileNode.of(node).new AddCell(q, lab, code).act());
    }
    /** {@link FileNode.DelCell#result} */
    public List<Integer> delFileCell(FileNode file) {
        // DelCell returns a list of integers from its result, passed through unchanged.
        return client.run(q -> file.new DelCell(q).result());
    }
    /** {@link FileNode.SetFile#act} */
    public void setFile(FileNode file, String name, long size) {
        // The file name and size are written together in one action; setFileSize updates only the
        // size.
        client.runC(q -> file.new SetFile(q, name, size).act());
    }
    /** {@link FileNode.SetFileSize#act} */
    public void setFileSize(FileNode file, long size) {
        client.runC(q -> file.new SetFileSize(q, size).act());
    }
    /** {@link FileNode.SetCell#act} */
    public boolean setFileCell(FileNode file, String lab) {
        return (boolean) client.run(q -> file.new SetCell(q, lab).act());
    }
    /** {@link FileNode.SetNodeCells#act} */
    public boolean setFileNodeCells(long node, List<Type> cells) {
        // The node's full cell list is replaced by the given cells in one action, with success
        // returned as a boolean.
        return (boolean) client.run(q -> FileNode.of(node).new SetNodeCells(q, cells).act());
    }
    /** {@link FileNode#cells} */
    public List<Type> fileAllCells(long node) {
        return client.run(q -> FileNode.of(node).cells(q));
    }
    /** непосредственно дочерние узлы */
    public List<Node> children(long node) {
        // Children are filtered by the current user's groups, read in the same call; the last
        // argument is always -1 here.
        return client.run(q -> q.solrAttr().childrenNodes(node, q.iadmin().userGroups(), -1));
    }
    /** непосредственно дочерние узлы, только id */
    public List<Long> childIds(long node) {
        // Same group filter as children, but returns only ids.
        return client.run(q -> q.solrAttr().children(node,  q.iadmin().userGroups()));
    }
    /** {@link Node#allChildren} полный список всех дочерних узлов */
    public List<Long> allChildren(long node) {
        // Unlike childIds, this covers every descendant, not only the direct ones.
        return client.run(q -> Node.of(node).allChildren(q));
    }
    /** {@link Node#scans} */
    public List<Node> scans(long node) {
        return client.run(q -> Node.of(node).scans(q));
    }
    /** {@link ISolrAttr#idsByLabel} получение списка узлов по наименованию */
    public List<Long> idsByLabel(String label) {
        return client.run(q -> q.solrAttr().idsByLabel(label));
    }
    /** число всех дочерних узлов вместе с самим узлом */
    public int childrenCountRec(long node) {
        // The +1 counts the node itself: a node with 3 descendants gives 4, and a leaf gives 1.
        return (int) client.run(q -> q.solrAttr().allChildrenCount(node) + 1);
    }
    /** есть ли дочерние узлы */
    public boolean hasChild(long node) {
        // Any descendant at all makes the result true; a node with none gives false.
        return (boolean) client.run(q -> q.solrAttr().allChildrenCount(node) > 0);
    }
    /** {@link Attr#hints} */
    public List<String> hints(Attr attr, String term) {
        return client.run(q -> attr.hints(term, q));
    }
    /** {@link Node#maxLevel} */
    public int maxLevel(long node) {
        return (int) client.run(q -> Node.of(node).maxLevel(q));
    }
    /** {@link INode#service} */
    public void service() {
        client.runC(q -> q.inode().service());
    }
    /** {@link ISolrAttr#typeIds} */
    public List<Long> typeIds(int type) {
        return client.run(q -> q.solrAttr().typeIds(type));
    }
    /** {@link INode#canAdd} */
    public boolean allowAdd(long parent, long child) {
        // Both node types are looked up inside the same nodeF call, and canAdd decides from the
        // two type codes alone.
        return (boolean) client.nodeF(in -> in.canAdd(in.type(parent), in.type(child)));
    }
    /** {@link Node#pathId} */
    public long idByPath(String path) {
        // pathId is static, so no node model is built; the path alone identifies the node.
        return (long) client.run(q -> Node.pathId(path, q));
    }
    /** {@link Node#allowAddTypes} */
    public List<Type> allowAddTypes(long node) {
        return client.run(q -> Node.of(node).allowAddTypes(q));
    }
    /** {@link FileNode#nodesByFiles} */
    public List<List<String>> nodesByFiles(List<String> files, List<Integer> types, int offset, int count) {
        return client.run(q -> FileNode.nodesByFiles(files, types, offset, count, q));
    }
    /** {@link Attr#valList} список строк значения атрибута */
    public List<List<String>> tblAttr(int rn, long node) {
        // Returns the attribute value of the node as rows of strings.
        return client.run(q -> Attr.of(rn).valList(node, q));
    }
    /** {@link INode#setUserCard} ручная подстановка в свойства карточки узла
     * @param node ид узла
     * @param req xml для применения */
    public void setUserCard(long node, String req) {
        client.runC(q -> q.inode().setUserCard(node, req));
    }
    /** {@link INode#card} */
    public CardNode card(long node, int view, List<Long> navNodes) {
        // view and navNodes are passed straight to the node section, which builds the card.
        return client.nodeF(in -> in.card(node, view, navNodes));
    }
    /** {@link INode#attrSVals} список строковых значений для указанных аттрибутов */
    public List<String> attrSVals(long node, List<Integer> attrs) {
        return client.nodeF(in -> in.attrSVals(node, attrs));
    }
    /** {@link INode#attrSVals} строковые значения аттрибутов узла */
    public Map<Integer, String> attrSVals(long node) {
        // This overload takes no attribute list and returns the values keyed by attribute id.
        return client.nodeF(in -> in.attrSVals(node));
    }
    /** {@link Node#export} экспорт строк карточки объекта
     * @param node ид узла
     * @param attrsProp список свойств для наследования
     * @return пары значений, заголовок-значение */
    public Map<String, String> exportCard(long node, List<Integer> attrsProp) {
        // Only the attributes listed in attrsProp are passed to export; the result maps each
        // heading to its value.
        return client.run(q -> Node.of(node).export(attrsProp, q));
    }
    /** {@link INode#setInherit} */
    public void setInherit(int attr, long node) {
        // The third argument is always true from this entry point.
        client.runC(q -> q.inode().setInherit(attr, node, true));
    }
    /** {@link Attr#val} для изображений */
    public byte[] imgAttr(int rn, long node) {
        // The stored value is cast to a byte array and unzipped before it is returned; a value of
        // any other type fails the cast.
        return client.run(q -> IOWorker.unzip((byte[])Attr.of(rn).val(node, q)));
    }
    /** {@link Table#rows} */
    public List<Object[]> tableRows(int rn, long node, List<Table.Col> header) {
        // The header columns are passed to rows, and each returned array is one table row.
        return client.run(q -> Table.of(rn).rows(node, header, q));
    }
    /** {@link Attr#parseVal} */
    public Object attrVal(int rn, long node) {
        return client.run(q -> Attr.of(rn).parseVal(node, q));
    }
    /** {@link Attr#distinctValues} */
    public Map<String, List<Long>> distinctValues(int rn, long parent, String term, int type) {
        // parent, term and type are passed as given; the result groups node ids under each
        // distinct value.
        return client.run(q -> Attr.of(rn).distinctValues(parent, term, type, q));
    }
    /** {@link Node.Save#result} записать в базу данные об узле */
    public int setCard(long node, Map<Integer, Object> attrValsR) {
        // Save writes all given attribute values for the node in one action and returns an int
        // result.
        return (int) client.run(q -> Node.of(node).new Save(q, attrValsR).result());
    }
    /** {@link Attr.SetVal#act} запись значения поля */
    public boolean setCardValue(int rn, long node, Object val) {
        // Writes a single field value, in contrast to setCard which writes a whole map.
        return (boolean) client.run(q -> Attr.of(rn).new SetVal(q, node, val).act());
    }
    /** {@link Node#calcCtrlConds} */
    public boolean calcCtrlConds(String ctrl, long node, Map<Integer, Object> attrValsR, int createMode) {
        // The control name, the pending values and the create mode are all handed to the node
        // model, which returns the check result.
        return (boolean) client.run(q -> Node.of(node).calcCtrlConds(ctrl, attrValsR, createMode, q));
    }
    /** {@link Attr#inheritParam} */
    public int inheritParam(int rn, long node) {
        return (int) client.run(q -> Attr.of(rn).inheritParam(node, q));
    }
    /** {@link Attr#childVals} */
    public Map<Integer, Object> childAttrVals(Attr attr, long link) {
        return client.run(q -> attr.childVals(link, q));
    }
    /** {@link Node#extraResult} */
    public List<DictVal> extraResult(long node) {
        return client.run(q -> Node.of(node).extraResult(q));
    }
    /** {@link INode#fileExtraAttrs} */
    public Map<Integer, String> fileExtraAttrs(String token) {
        // Extra file attributes are looked up by token rather than by a FileNode.
        return client.nodeF(in -> in.fileExtraAttrs(token));
    }
    /** {@link INode#workingVersion} */
    public List<String> workingVersion(FileNode file) {
        return client.nodeF(in -> in.workingVersion(file));
    }
    /** {@link INode#fileVersion} */
    public String fileVersion(FileNode file) {
        return client.nodeF(in -> in.fileVersion(file));
    }
    /** {@link INode#versions} */
    public List<List<String>> versions(FileNode file) {
        return client.nodeF(in -> in.versions(file));
    }
    /** {@link INode#hasWorkingVersions} */
    public String hasWorkingVersions(FileNode file) {
        return client.nodeF(in -> in.hasWorkingVersions(file));
    }
    /** {@link INode#exportFileFlag} */
    public boolean exportFileFlag(String token) {
        return (boolean) client.nodeF(in -> in.exportFileFlag(token));
    }
    /** {@link INode#freeFileAccess} */
    public boolean freeFileAccess(String token) {
        return (boolean) client.nodeF(in -> in.freeFileAccess(token));
    }
    /** {@link FileNode.SetExtraAttrs#act} установка значений дополнительных аттрибутов */
    public void setFileExtraAttrs(String token, Map<Integer, String> attrs, FileNode fp) {
        // The file model fp runs the action; the token and attribute values are passed as its
        // arguments.
        client.runC(q -> fp.new SetExtraAttrs(q, token, attrs).act());
    }
    /** {@link FileNode.AddNextVersion#result} */
    public String addNextVersion(FileNode file, String pVersion) {
        // pVersion is handed to AddNextVersion, whose result string is returned.
        return client.run(q -> file.new AddNextVersion(q, pVersion).result());
    }
    /** {@link FileNode.SetVersionComment#act} */
    public void setVersionComment(FileNode file, String comment) {
        client.runC(q -> file.new SetVersionComment(q, comment).act());
    }
    /** {@link FileNode.SetFileComment#act} */
    public void setFileComment(FileNode file, String comment) {
        client.runC(q -> file.new SetFileComment(q, comment).act());
    }
    /** {@link FileNode.SetVersionOfficial#act} */
    public void setVersionOfficial(FileNode file, boolean official) {
        client.runC(q -> file.new SetVersionOfficial(q, official).act());
    }
    /** {@link FileNode.SetVersionNumber#act} */
    public boolean setVersionNumber(FileNode file, String version) {
        // Unlike the comment setters, this action returns a success flag.
        return (boolean) client.run(q -> file.new SetVersionNumber(q, version).act());
    }
    /** {@link FileNode.DelVersion#act} */
    public boolean delVersion(FileNode file) {
        return (boolean) client.run(q -> file.new DelVersion(q).act());
    }
    /** {@link FileNode.SetExportFlag#act} */
    public void setExportFileFlag(String token, boolean val, FileNode fp) {
        // As with setFileExtraAttrs, the token and flag are handed to an action run by the file
        // model fp; setFreeFileAccess follows the same shape.
        client.runC(q -> fp.new SetExportFlag(q, token, val).act());
    }
    /** {@link FileNode.SetFreeAccess#act} */
    public void setFreeFileAccess(String token, boolean val, FileNode fp) {
        client.runC(q -> fp.new SetFreeAccess(q, token, val).act());
    }

}
