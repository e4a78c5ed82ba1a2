/*
 * Declares the contract for reading and changing stored nodes: their place and order in the tree,
 * labels and timestamps, file cells attached to a node with their versions, comments and access
 * tokens, attribute values held as raw bytes, strings or links, attribute inheritance and user
 * rights. Most calls address a node by its long id. File-level calls take a FileNode or a path
 * string, and attribute calls add an int attribute id. The interface fixes signatures only, and
 * behaviour belongs to the implementing class.
 */
package datamaster.db.clients;

import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CardNode;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileNode;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public interface INode {

  List<Node> scans(List<Node> nodes);

  boolean exists(long id);

  String file(FileNode node);

  List<String> pathNode(long id);

  long parent(long id);

  String nodeAuthor(long id);

  List<String> serviceData(long id);

  boolean parentVisible(long node, long group);

  boolean putLabel(long id, String value);

  List<Type> fileNodeCells(long id);

  int mode(long id);

  int type(long id);

  String label(long id);

  long oldParent(long id);

  boolean setOrder(List<Long> l);

  /**
   * Takes the node to copy, the new parent, an int order slot and a set of sub-node ids, and
   * returns a long. add, by contrast, takes its position as a long.
   */
  long copy(long node, long newParent, int copychild, Set<Long> created);

  List<FileNode[]> childFiles(long id);

  void setFile(FileNode fn, String name, long size);

  boolean addFileCell(String label, int type, long id);

  void setType(long id, int type);

  List<Integer> delFileCell(FileNode path);

  boolean sort(long id);

  Type fileCell(FileNode path);

  void setFileSize(FileNode fn, long size);

  List<List<String>> files(long id);

  long fileSize(FileNode file);

  LocalDateTime fileEdited(FileNode fnode);

  boolean setFileCell(FileNode path, String typ);

  /**
   * Receives the parent id, the Node to insert, a long position, an online flag and a list of
   * child nodes in one call, and returns a long.
   */
  long add(long parent, Node nd, long user, boolean isLight, List<Node> setParents);

  boolean canAdd(int idType, int nodeType);

  LocalDateTime created(long id);

  LocalDateTime changed(long id);

  Node parentNode(long id);

  /**
   * Passing an AtomicInteger lets the implementation hand a position back to the caller as well as
   * the returned label.
   */
  String nodeLabelByFile(long id, String file, AtomicInteger pos);

  boolean setFileNodeCells(long id, List<Type> types);

  List<Attr> fileChildParams(long id);

  int fileRefOrder(int ref);

  Map<Integer, String> fileExtraAttrs(String path);

  void setFileAttrs(String fileCode, Map<Integer, String> attrs);

  int versionCount(FileNode file);

  List<String> workingVersion(FileNode file);

  boolean hasVersions(FileNode file);

  String fileVersion(FileNode file);

  String addNextVersion(FileNode fn, String parentVersion);

  boolean delVersion(FileNode file);

  /**
   * Carries the stored file, the login and the comment together with the actual and in-work flags
   * in a single call.
   */
  boolean setVersionFile(FileNode fn, String file, String login, String comment, boolean actual, boolean inWork);

  boolean setVersionNumber(FileNode file, String value);

  List<List<String>> versions(FileNode file);

  List<List<String>> moveVersions(FileNode file);

  boolean setVersionComment(FileNode file, String comment);

  boolean setFileComment(FileNode file, String comment);

  boolean setVersionOfficial(FileNode file, boolean set);

  String hasWorkingVersions(FileNode file);

  boolean exportFileFlag(String path);

  boolean setExportFileFlag(String path, boolean set);

  boolean freeFileAccess(String path);

  boolean setFreeFileAccess(String path, boolean set);

  String lastComment(FileNode file);

  boolean hasFileToken(String token);

  String pathFileToken(String token, boolean del);

  void delFileToken(String token);

  void addFileToken(String token, String path);

  /**
   * This overload reads one attribute of one node and also takes a node-type string. The map
   * overload further down reads several attribute ids of one node at once, keyed by attribute id.
   */
  byte[] attrBytes(int attrId, long id, String nodeType);

  List<Long> links(int attr, long node, boolean withCheck);

  boolean setAttrBytesDb(int idx, String table, long id, byte[] bytes);

  /**
   * Takes the attribute id, the node id and the raw bytes along with an untyped value, a prefix
   * string, a Solr flag and the ids of the default children, and returns a list of node ids.
   */
  List<Long> setDefaultBytes(int attr, long node, byte[] bval, Object val, String prefix, boolean solr, List<Long> defChildren);

  void setNodeTime(long id);

  void setInherit(int idAttr, long id, boolean inher);

  void exportFileNames(long id, Map<String, String> fileNames);

  Map<Integer, String> attrSValsDB(long id, Map<Integer, List<List<String>>> types);

  String userCard(long id, long idUser);

  void setUserCard(long id, String card);

  CardNode card(long node, int view, List<Long> nav);

  /**
   * This overload takes a list of int symbol ids and returns a list of strings. The next one takes
   * only the node id and returns a map keyed by int.
   */
  List<String> attrSVals(long node, List<Integer> attrs);

  Map<Integer, String> attrSVals(long id);

  boolean inherit(int idx, long id);

  boolean hasNodeAttr(int idx, long id);

  void selectRights(long parent, List<Long[]> grights, List<String> groupSolr);

  void clearOldParent(long id);

  void changeParent(long idNode, long idParent);

  void setNodesMode(List<String> children, int mode);

  Set<Integer> inheritNodeAttrs(long nodeId);

  /**
   * Receives a node id, a list of nodes, a set of attribute ids and a branchData map keyed by
   * string. The attribute set has the same Set<Integer> shape that inheritNodeAttrs returns.
   */
  void calcInheritsCreateMove(long node, List<Node> parents, Set<Integer> attrs, Map<String, Object> lMap);

  boolean delCore(List<String> keys);

  Set<Long> nodesWithFiles(List<Node> nodes);

  boolean hasDefChilds();

  boolean setAttrsBatch(long id, List<Node.AttrVal> attrVals);

  Map<Integer, List<Long>> defaultAttrsNodes(long nodeId, List<Integer> attrIds);

  void service();

  Map<Integer, byte[]> attrBytes(long id, List<Integer> attrs);

  /**
   * Batch read over many node ids and attribute ids. The result maps attribute id to a map of node
   * id to value, and values are typed only as Object.
   */
  Map<Integer, Map<Long, Object>> attrVals(List<Long> ids, List<Integer> attrIds);

  List<String> checkNodes(List<String> labels);
}
