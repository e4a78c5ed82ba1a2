/*
 * Models one node of a stored tree: id, label, type, flags and file marker, built through the
 * static of/file factories and filled in place by the methods that read them. Read methods fetch
 * ancestors, children, paths, rights and export maps through the services on ConnectItem (inode,
 * solrAttr, iadmin, iconf). Write methods (create, move, del, setAttrs, setLabel) update the
 * database store first and then the Solr index. The inner LogEvent action classes wrap those
 * writes: they read the outer node's fields, run the change in run() and describe it for the event
 * log. AttrVal carries one attribute value through its normalizing steps before it is saved.
 */
package datamaster.db.dataobjects;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.KEYS;
import datamaster.db.logs.LogEvent;
import datamaster.db.solr.FieldSolr;
import datamaster.db.structs.AttrParser;
import datamaster.db.structs.Catalog;
import datamaster.db.structs.SearchQuery;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class Node {
    /**
     * -1 marks a node with no stored id; hasRight, export and setAttrs all refuse to work on it,
     * and create replaces it with the id returned by inode().add.
     */
    public long id = -1;
    public String label = "";
    public int type = -1;
    /**
     * Set only by fillFileChildren, from a batched Solr check, so nodes made through the factories
     * keep false until a children listing fills it.
     */
    public boolean hasChild = false;
    /**
     * Holds either the file key given to file(), which the file-user actions pass to iadmin, or
     * the marker "1" that fillFileChildren writes for nodes that have files.
     */
    public String file = "";
    public int mode = 0;
    public int order = 0;
    /**
     * Only the Create action reads this; withAttrs stores the caller's list itself and does not
     * copy it.
     */
    private List<AttrVal> attrs = null;
    /**
     * When set through withRecalc, Create.run recalculates the new node's parent with
     * CalcAttr.calcParentAll after a successful insert.
     */
    private boolean recalcVirtParents = false;

    public static Node of(long id) {
        return of(id, "");
    }

    public static Node of(long id, String label) {
        return of(id, -1, label);
    }

    public static Node of(long id, int type, String label) {
        Node ni = new Node();
        ni.id = id;
        ni.type = type;
        ni.label = label;
        return ni;
    }

    public static Node of(long id, int type, String label, int order) {
        Node ni = of(id, type, label);
        ni.order = order;
        return ni;
    }

    public static Node file(long id, String file) {
        Node nd = Node.of(id);
        nd.file = file;
        return nd;
    }

    public Node withAttrs(List<AttrVal> attrs) {
        this.attrs = attrs;
        return this;
    }

    public Node withRecalc() {
        recalcVirtParents = true;
        return this;
    }

    /**
     * Returns [first, previous, next, last] around node in level, with -1 where no neighbour
     * exists. Example: level [5,7,9] and node 7 give [5,5,9,9], node 5 gives [-1,-1,7,9], and an
     * empty list gives all -1. A node missing from the list has index -1, so "next" becomes the
     * first element.
     */
    public static List<Long> navLevel(long node, List<Long> level) {
        long[] iarray = {-1, -1, -1, -1};
        int idx = level.indexOf(node);
        if (idx > 0) {
            iarray[0] = level.get(0);
            iarray[1] = level.get(idx - 1);
        }
        if (idx < level.size() - 1) {
            iarray[2] = level.get(idx + 1);
            iarray[3] = level.get(level.size() - 1);
        }
        return StreamDM.arrayToList(iarray);
    }

    /**
     * Every bit of right must be present in the node rights, so asking for 6 when rights are 4
     * gives 4 & 6 = 4, which is not 6, and returns false. A node with id -1 is refused even for
     * the system user.
     */
    public boolean hasRight(long right, ConnectItem con) {
        return id != -1 && (con.user() == -1 || con.isAdmin() || (rights(con) & right) == right);
    }

    /**
     * hasRight never calls this for the system user or admins, but direct callers get
     * Integer.MAX_VALUE as the mask for them.
     */
    public long rights(ConnectItem con) {
        // system user and admins get every right
        return con.user() == -1 || con.isAdmin() ? Integer.MAX_VALUE : con.iadmin().nodeRights(id, con.user());
    }

    /**
     * Resolves a backslash-separated label path one level at a time, starting from parent -1 and
     * feeding each resolved id in as the parent of the next label. It stops at the first empty
     * segment or unresolved label. Example: "A\\B" looks up A under -1 and then B under A's id; a
     * leading backslash yields an empty first segment and returns -1.
     */
    public static long pathId(String path, ConnectItem con) {
        String[] lables = path.split("[\\\\]");
        if (DMUtils.isEmpty(lables)) {
            return -1;
        }
        long ival = -1;
        for (String lable : lables) {
            if (DMUtils.isEmpty(lable)) {
                break;
            }
            ival = SearchQuery.of(-1).idByLabelType(lable, ival, con);
            if (ival == -1) {
                break;
            }
        }
        return ival;
    }

    /**
     * Follows the given child-to-parent map upwards and collects every ancestor id. The contains
     * check stops the walk when an id repeats, so a cyclic map cannot loop forever.
     */
    public Set<Long> parentPath(Map<Long, Long> parents) {
        Set<Long> hSet = new HashSet<>();
        long node = id;
        while (parents.getOrDefault(node, -1L) != -1 && !hSet.contains(parents.get(node))) {
            hSet.add(parents.get(node));
            node = parents.get(node);
        }
        return hSet;
    }

    public List<Long> parentIds(ConnectItem con) {
        List<Node> res = parents(con);
        return res == null ? null : StreamDM.streamDM(res).mapList(ni -> ni.id);
    }

    /**
     * Collects ancestors nearest first by asking inode for the parent of each node in turn. The
     * walk stops when the parent id is -1 or when a node reports itself as its own parent; that
     * self-parent is still added once.
     */
    public List<Node> parents(ConnectItem con) {
        List<Node> lst = new ArrayList<>();
        long lnode = id;
        long current;
        do {
            current = lnode;
            Node nd = con.inode().parentNode(lnode);
            lnode = nd.id;
            if (lnode != -1) {
                lst.add(nd);
            }
        } while (lnode != -1 && current != lnode);
        return lst;
    }

    /**
     * Loads all children visible to the user's groups (count -1 means no limit) and hands them to
     * inode().scans.
     */
    public List<Node> scans(ConnectItem con) {
        Set<String> userGroups = con.iadmin().userGroups();
        List<Node> nodes = con.solrAttr().childrenNodes(id, userGroups, -1);
        return nodes == null ? null : con.inode().scans(nodes);
    }

    public int maxLevel(ConnectItem con) {
        return maxLevel(id, con);
    }

    /**
     * Depth of a set of sibling subtrees: 0 when there are none, otherwise the deepest one, with
     * -1 as the fallback of maxInt.
     */
    private int maxLevel(List<Long> nodes, ConnectItem con) {
        return DMUtils.isEmpty(nodes) ? 0 : StreamDM.streamDM(nodes).maxInt(nd -> maxLevel(nd, con), -1);
    }

    /**
     * Adds one level for this node over its deepest child, so a leaf gives 0 + 1 = 1 and a node
     * with a single leaf child gives 2. It makes one Solr children query per node of the subtree.
     */
    private int maxLevel(long node, ConnectItem con) {
        return maxLevel(con.solrAttr().children(node), con) + 1;
    }

    /**
     * catalogModes maps each type id to a mode. Mode 1 includes the type when it has catalog
     * rules, mode 2 when this node's type may hold it, and mode 3 when the parent's type may hold
     * it or the parent has type -1. Any other mode excludes the type.
     */
    public List<Type> allowAddTypes(ConnectItem con) {
        Map<Integer, Integer> catalogTypes = con.iadmin().catalogModes();
        if (DMUtils.isEmpty(catalogTypes)) {
            return new ArrayList<>();
        }
        int ant = con.inode().type(id);
        List<Type> resList = new ArrayList<>();
        catalogTypes.forEach((iType, catalogType) -> {
            boolean isInclude;
            if (catalogType == 1) {
                isInclude = DMUtils.isNotEmpty(con.iadmin().catalogRules(iType));
            } else if (catalogType == 2) {
                isInclude = con.inode().canAdd(ant, iType);
            } else if (catalogType == 3) {
                // Mode 3 checks the parent's type rather than this node's own.
                int antp = con.inode().type(con.inode().parent(id));
                isInclude = antp == -1 || con.inode().canAdd(antp, iType);
            } else {
                isInclude = false;
            }
            if (isInclude) {
                resList.add(Type.of(iType, con.iconf().typeName(iType)));
            }
        });
        return resList;
    }

    /**
     * The form is chosen by this node's current type and the connection role; a control with no
     * conditions always passes.
     */
    public boolean calcCtrlConds(String ctrl, Map<Integer, Object> card, int fun, ConnectItem con) {
        Form frm = Form.of(con.inode().type(id), con.role(), -1);
        List<Cond> conds = con.iconf().ctrlConds(ctrl, fun, frm);
        return DMUtils.isEmpty(conds) || Cond.calc(conds, cnd -> cnd.check(card, id, null, con));
    }

    public List<DictVal> extraResult(ConnectItem con) {
        List<Attr> attrs = Type.of(con.inode().type(id)).resultAttrs(con);
        return attrs == null ? null : StreamDM.streamDM(attrs).filter(ai -> ai.id != -1).mapList(ai -> ai.searchResult(id, con));
    }

    /**
     * Reverses the label list returned by pathNode in place and joins it with a backslash, the
     * same separator pathId splits on.
     */
    public String path(ConnectItem con) {
        List<String> labels = con.inode().pathNode(id);
        if (DMUtils.isEmpty(labels)) {
            return "";
        }
        Collections.reverse(labels);
        return StreamDM.streamDM(labels).join("\\");
    }

    /**
     * The navigator JSON keeps, under the key "fixed" plus the parent id, an array of node ids
     * pinned for that parent. The cast to ObjectNode requires the navigator root to be a JSON
     * object.
     */
    public void fixNode(long parent, boolean isFixed, ConnectItem con) {
        JsonNode jn = JsonWorker.jsonNode(con.iadmin().navigator());
        if (jn == null) {
            return;
        }
        List<Long> fixedIds = new ArrayList<>();
        if (jn.hasNonNull("fixed" + parent)) {
            ArrayNode an = (ArrayNode) jn.get("fixed" + parent);
            an.forEach(idn -> fixedIds.add(idn.asLong()));
        }
        // isFixed describes the current state, so false pins the node and true unpins it.
        if (!isFixed) {
            fixedIds.add(id);
        } else {
            fixedIds.remove(Long.valueOf(id));
        }
        ((ObjectNode) jn).remove("fixed" + parent);
        // The old array was removed just before, so an emptied list leaves no key at all rather
        // than an empty array.
        if (DMUtils.isNotEmpty(fixedIds)) {
            ArrayNode an = ((ObjectNode) jn).putArray("fixed" + parent);
            StreamDM.streamDM(fixedIds).forEach(an::add);
        }
        con.iadmin().setNavigator(jn.toString());
    }

    /**
     * Returns the pinned children of this node first, followed by the ordinary children that are
     * not pinned. A selected id is treated as pinned so it is always included.
     */
    public List<Node> childrenFixed(long selId, int count, ConnectItem con) {
        JsonNode jn = JsonWorker.jsonNode(con.iadmin().navigator());
        List<Long> fixedIds = new ArrayList<>();
        if (jn != null && jn.hasNonNull("fixed" + id)) {
            ArrayNode an = (ArrayNode) jn.get("fixed" + id);
            an.forEach(idn -> fixedIds.add(idn.asLong()));
        }
        Set<String> userGroups = con.iadmin().userGroups();
        if (selId != -1) {
            fixedIds.add(selId);
            int allCnt = con.solrAttr().childrenCount(id, userGroups);
            // For a large level only the pinned and selected nodes are returned, plus a
            // "shown|total" marker. Example: 40 children with 3 pinned-or-selected nodes give
            // those 3 nodes and Node(-2, "3|40").
            if (allCnt > 15) {
                List<Node> fixedNodes = con.imine().fixedNodes(fixedIds);
                fillFileChildren(fixedNodes, con, userGroups);
                List<Node> res = new ArrayList<>(fixedNodes);
                if (allCnt > res.size()) {
                    res.add(Node.of(-2, res.size() + "|" + allCnt));
                }
                return res;
            }
        }
        List<Node> chNodes = children(count, con, userGroups);
        if (DMUtils.isNotEmpty(fixedIds)) {
            List<Node> fixedNodes = con.imine().fixedNodes(fixedIds);
            fillFileChildren(fixedNodes, con, userGroups);
            List<Node> res = new ArrayList<>();
            res.addAll(fixedNodes);
            // Drops pinned ids from the ordinary listing so no node appears twice; a marker node
            // with id -2 from children() stays at the end.
            res.addAll(StreamDM.streamDM(chNodes).filterList(nd -> !fixedIds.contains(nd.id)));
            return res;
        } else {
            return chNodes;
        }
    }

    public List<Node> children(int count, ConnectItem con) {
        Set<String> userGroups = con.iadmin().userGroups();
        return children(count, con, userGroups);
    }

    /**
     * count -1 loads every child and skips the total-count query. Otherwise the level is marked as
     * partial when fewer children were loaded than exist. Example: count 20 of 57 gives 20 nodes
     * plus Node(-2, "20|57").
     */
    public List<Node> children(int count, ConnectItem con, Set<String> userGroups) {
        List<Node> res = con.solrAttr().childrenNodes(id, userGroups, count);
        if (DMUtils.isEmpty(res)) {
            return res;
        }

        fillFileChildren(res, con, userGroups);
        // With an unlimited load there is nothing left to mark as partial.
        if (count == -1) {
            return res;
        }

        int allCnt = con.solrAttr().childrenCount(id, userGroups);
        if (res.size() >= allCnt) {
            return res;
        }
        // marker node "shown|total" for a partially loaded level
        res.add(Node.of(-2, res.size() + "|" + allCnt));
        return res;
    }

    /**
     * Fills hasChild and file for the whole list with one files query and one Solr child query
     * instead of one pair per node.
     */
    private void fillFileChildren(List<Node> res, final ConnectItem con, final Set<String> userGroups) {
        if (DMUtils.isEmpty(res)) {
            return;
        }
        Set<Long> nfiles = con.inode().nodesWithFiles(res);
        Set<Long> parents = con.solrAttr().hasChilds(StreamDM.streamDM(res).mapList(ni -> ni.id), userGroups, null);
        res.forEach(nd -> {
            nd.hasChild = parents.contains(nd.id);
            if (nfiles.contains(nd.id)) {
                nd.file = "1";
            }
        });
    }

    /**
     * A type of -1 or an empty label acts as a wildcard for that part of the match.
     */
    public boolean checkLabelType(int type, String label) {
        return (type == -1 || this.type == type)
                && (DMUtils.isEmpty(label) || this.label.equals(label));
    }

    /**
     * Flattens the node into string keys: "A"+attr for plain values, "W"+attr for types 8 and 9,
     * "A"+attr+"_"+column for table columns, plus "label" and the file names. Attribute ids below
     * zero are skipped. Returns null for a node with id -1.
     */
    public Map<String, String> export(List<Integer> inheritAttrs, ConnectItem con) {
        if (id == -1) {
            return null;
        }
        Map<String, String> res = new HashMap<>();
        Map<Integer, List<List<String>>> mTables = new HashMap<>();
        Map<Integer, String> dct = con.inode().attrSValsDB(id, mTables);
        dct.forEach((ida, s) -> {
            if (ida >= 0) {
                int atp = con.iconf().attrType(ida);
                // Type 9 comma lists are wrapped in '#' delimiters, so "3,5" becomes "#3#5#"; type
                // 8 values are stored unchanged.
                if (atp == 8 || atp == 9) {
                    res.put("W" + ida, atp == 8 ? s : "#" + s.replace(',', '#') + "#");
                } else {
                    res.put("A" + ida, s);
                }
            }
        });
        mTables.forEach((ida, tbl) -> {
            if (!DMUtils.isEmpty(tbl)) {
                int colCount = con.iconf().tableColsCount(ida);
                // Each column is joined across all rows, and every row adds a trailing '#', so
                // short rows and empty cells still hold their place. Example: rows
                // [["a","b"],["c"]] give "a#c#" for column 0 and "b##" for column 1.
                StreamDM.intRange(0, colCount, idCol -> {
                    StringBuilder sb = new StringBuilder();
                    tbl.forEach(tr -> {
                        if (tr.size() > idCol && !tr.get(idCol).isEmpty()) {
                            sb.append(tr.get(idCol));
                        }
                        sb.append('#');
                    });
                    res.put("A" + ida + "_" + idCol, sb.toString());
                });
            }
        });
        res.put("label", con.inode().label(id));
        // Walks ancestors upwards. Each requested attribute that some ancestor holds and that this
        // node inherits is written as "$defflag$", replacing any own value under the same key.
        // setAttrs makes sure each attribute is marked only once, at the nearest such ancestor.
        if (DMUtils.isNotEmpty(inheritAttrs)) {
            AtomicLong inode = new AtomicLong(con.inode().parent(id));
            Set<Integer> mpattrsdefault = con.inode().inheritNodeAttrs(id);
            Set<Integer> setAttrs = new HashSet<>();
            while (inode.get() != -1) {
                StreamDM.streamDM(inheritAttrs).withAll(ia -> !setAttrs.contains(ia)
                                && con.inode().hasNodeAttr(ia, inode.get()) && mpattrsdefault.contains(ia),
                        ia -> {
                            setAttrs.add(ia);
                            res.put("A" + ia, "$defflag$");
                        });
                inode.set(con.inode().parent(inode.get()));
            }
        }
        con.inode().exportFileNames(id, res);
        return res;
    }

    public boolean move(long newParent, ConnectItem con) {
        return move(newParent, null, con);
    }

    /**
     * Refuses nodes 0 and 1. It re-parents the node in the database, copies the new parent's group
     * rights and group fields onto the whole moved subtree, and then either treats the move as a
     * move into node 1 or aligns modes and inherited attributes with the new parent. hSet, when
     * given, receives the subtree ids only for moves into node 1.
     */
    public boolean move(long newParent, Set<Long> hSet, ConnectItem con) {
        if (id == 0 || id == 1) {
            return false;
        }
        // The database parent changes before rights and Solr paths are rebuilt, so a later false
        // return leaves the node already re-parented.
        con.inode().changeParent(id, newParent);
        List<Long[]> grights = new ArrayList<>();
        List<String> groupSolr = new ArrayList<>();
        con.inode().selectRights(newParent, grights, groupSolr);

        // The ancestor chain of the new parent, with the new parent itself inserted at index 0,
        // gives the full list of path ids that moveNodes writes into Solr for the subtree.
        List<Node> parents = Node.of(newParent).parents(con);
        if (parents == null) {
            return false;
        }
        String snode = DMUtils.assertNull(id);
        parents.add(0, Node.of(newParent, con.inode().type(newParent), ""));
        List<String> pSet = StreamDM.streamDM(parents).mapList(ni -> DMUtils.assertNull(ni.id));
        List<String> children = con.solrAttr().moveNodes(snode, pSet, groupSolr, newParent);
        children.add(0, snode);
        // moveNodes returns the ids of the subtree below the node, and the node's own id is put
        // first. Each group right of the new parent is then applied to all of them in batches of
        // 1000.
        grights.forEach(fg1 -> {
            AttrParser.processBy1000(children, obj -> con.iadmin().setNodeGroupRightsArray(obj, fg1[0], fg1[1]));
        });
        // Moving into node 1 sets the whole subtree to mode 100 and clears type-8 values that
        // point at the moved nodes. It returns before inheritance is recalculated and before
        // clearOldParent runs.
        if (newParent == 1) {
            if (hSet != null) {
                children.forEach(schild -> hSet.add(DMUtils.parseLong(schild)));
            }
            AttrParser.processBy1000(children, obj -> con.inode().setNodesMode(obj, 100));
            Map<String, List<String>> links = new HashMap<>();
            con.solrAttr().removeLinks(children, links);
            clearDeletedLinks(links, con);
            return true;
        }

        // Only the moved node's own mode is compared; when it differs, the parent's mode is
        // written to every node in the subtree.
        int parentmode = con.inode().mode(newParent);
        if (con.inode().mode(id) != parentmode) {
            AttrParser.processBy1000(children, obj -> con.inode().setNodesMode(obj, parentmode));
        }
        Map<String, Object> nodeUpdate = new HashMap<>();
        // Recomputes inherited attributes for the new ancestor chain. Only non-empty values under
        // attribute keys are pushed to Solr, and only for this node.
        con.inode().calcInheritsCreateMove(id, parents, con.inode().inheritNodeAttrs(id), nodeUpdate);
        if (!DMUtils.isEmpty(nodeUpdate)) {
            List<FieldSolr> attrs = StreamMap.streamMap(nodeUpdate)
                    .filter((key, val) -> DMUtils.isNotEmpty(DMUtils.assertNull(val)) && KEYS.IS_ATTR_KEY(key))
                    .mapList(FieldSolr::of);
            con.solrAttr().setAttrs(attrs, id);
        }
        // Runs last, after both the database and Solr reflect the new parent.
        con.inode().clearOldParent(id);
        return true;
    }

    /**
     * Keys are node ids and values are attribute ids, both as strings. Only attributes of type 8
     * are reset to null on the listed node; other types are ignored.
     */
    private void clearDeletedLinks(Map<String, List<String>> links, ConnectItem con) {
        if (!DMUtils.isEmpty(links)) {
            links.forEach((sid, lst) -> {
                long idn = DMUtils.parseLong(sid);
                lst.forEach(sattr -> {
                    int ida = DMUtils.parseInt(sattr);
                    int atp = con.iconf().attrType(ida);
                    if (atp == 8) {
                        Attr.of(ida, atp).setVal(idn, null, con);
                    }
                });
            });
        }
    }

    public void del(Set<Long> deleted, ConnectItem con) {
        del(false, deleted, con);
    }

    public void clearTrash(Set<Long> deleted, ConnectItem con) {
        del(true, deleted, con);
    }

    /**
     * childOnly keeps the node itself and removes only its descendants. Every affected id is added
     * to deleted before any work is done, so the caller can log them even if the core delete
     * fails.
     */
    private void del(boolean childOnly, Set<Long> deleted, ConnectItem con) {
        List<String> children = con.solrAttr().allChildren(id);
        if (!childOnly) {
            children.add(0, DMUtils.assertNull(Long.valueOf(id)));
        }
        if (DMUtils.isEmpty(children)) {
            return;
        }
        // deleted is filled even when the later delCore call returns false.
        children.forEach(sid -> deleted.add(DMUtils.parseLong(sid)));
        Map<Long, Set<Integer>> mpChildAttrs = new HashMap<>();
        AttrParser.processBy1000(children, obj -> con.solrAttr().collectChildAttrNodes(obj, mpChildAttrs));
        // Attribute values reported for the subtree are reset one by one before delCore runs.
        mpChildAttrs.forEach((key, value) -> value.forEach(ida -> {
            Attr.of(ida.intValue()).setVal(key, null, con);
        }));

        // Solr entries are removed and type-8 values are cleared only when the database delete
        // reports success.
        if (con.inode().delCore(children)) {
            clearDeletedLinks(con.solrAttr().delNodes(children), con);
        }
    }

    /**
     * Inserts under parent and stores the returned id in this object. Attributes are written
     * afterwards, since setAttrs does nothing while id is below zero.
     */
    public void create(long parent, List<AttrVal> attrs, ConnectItem con) {
        // The node is always inserted with order -1, whatever order was set before.
        order = -1;
        id = con.inode().add(parent, this, con.user(), false, null);
        if (DMUtils.isNotEmpty(attrs)) {
            setAttrs(attrs, con);
        }
    }

    /**
     * Same insert with an explicit user and no attributes; it returns the new id, which callers
     * should check against -1.
     */
    public long create(long parent, long user, final ConnectItem con) {
        order = -1;
        id = con.inode().add(parent, this, user, false, null);
        return id;
    }

    public List<Long> allChildren(ConnectItem con) {
        List<String> children = con.solrAttr().allChildren(id);
        return StreamDM.streamDM(children).mapList(DMUtils::parseLong);
    }

    /**
     * The first pass turns each value into its stored form. The second pass either writes all
     * values in one batch or falls back to per-attribute writes followed by one Solr update.
     */
    public void setAttrs(List<AttrVal> vals, ConnectItem con) {
        if (id < 0 || DMUtils.isEmpty(vals)) {
            return;
        }
        // A "recalc#" value (exact case) is replaced by a freshly calculated value:
        // calcAttr.recalc when one is attached, otherwise Attr.calc for the attribute id.
        // prepareDB then sets prefix and typed val.
        vals.forEach(av -> {
            String sval = DMUtils.strDate(av.val);
            String real;
            if ("recalc#".equals(sval)) {
                if (av.calcAttr != null) {
                    real = DMUtils.assertNull(av.calcAttr.recalc(id, con));
                } else {
                    real = DMUtils.assertNull(Attr.of(av.attr).calc(id, null, con));
                }
            } else {
                real = sval;
            }
            av.prepareDB(real);
        });

        Map<Integer, List<Long>> mpDefNodes;
        // Nodes that take default values are looked up only when the cache says such children
        // exist and at least one of the given attributes is inherited; otherwise mpDefNodes stays
        // null.
        if (!con.cache().noDefChilds(con)) {
            if (con.cache().hasInherit(StreamDM.streamDM(vals).mapList(av -> av.attr), con)) {
                mpDefNodes = con.inode().defaultAttrsNodes(id, StreamDM.streamDM(vals).mapList(av -> av.attr));
            } else {
                mpDefNodes = null;
            }
        } else {
            mpDefNodes = null;
        }
        // The per-attribute path runs when default-value nodes were found or when the batch write
        // returns false, so a successful batch skips all of the writes below.
        if (!con.cache().noDefChilds(con) && !DMUtils.isEmpty(mpDefNodes)
                || !con.inode().setAttrsBatch(id, vals)) {
            // Only values that got a prefix from prepareDB are written. Solr is bypassed here and
            // committed only for attributes that also updated default nodes.
            StreamDM.streamDM(vals).withAll(av -> DMUtils.isNotEmpty(av.prefix),
                    av -> {
                        List<Long> defNodes = mpDefNodes == null ? null : mpDefNodes.get(av.attr);
                        Attr.of(av.attr, av.atp).withoutSolr().setVal(id, av.val, con, defNodes == null ? new ArrayList<>() : defNodes);
                        if (DMUtils.isNotEmpty(defNodes)) {
                            con.solrAttr().commit();
                        }
                    });
            con.inode().setNodeTime(id);

            // The Solr fields are sent together in one setAttrs call after the database writes and
            // the node time update.
            List<FieldSolr> realVals = StreamDM.streamDM(vals).filter(av -> DMUtils.isNotEmpty(av.prefix))
                    .mapList(av -> FieldSolr.of(av.prefix, av.val));
            con.solrAttr().setAttrs(realVals, id);
        }
    }

    /**
     * An empty label is rejected. The node time and the Solr "Label" field change only when
     * putLabel reports success.
     */
    public boolean setLabel(ConnectItem con) {
        if (DMUtils.isEmpty(label)) {
            return false;
        }
        if (con.inode().putLabel(id, label)) {
            con.inode().setNodeTime(id);
            con.solrAttr().setAttr("Label", id, label);
            return true;
        }
        return false;
    }

    /**
     * One attribute id, its type atp and its value. prefix and bval are derived later by prepareDB
     * or calcBytes. Negative ids stand for special actions: -1 is tested by isLabel, -3 by
     * isMoving, -7 by isTypeChanging, and -1000 and below are variables.
     */
    public static class AttrVal {
        public final int attr;
        public final int atp;
        public Object val;
        public String prefix;
        public byte[] bval;
        public CalcAttr calcAttr = null;

        public static AttrVal of(Script.Cond aaci, ConnectItem con) {
            return new AttrVal(aaci, con);
        }

        public static AttrVal of(int attr, int atp, Object val) {
            return new AttrVal(attr, atp, val);
        }

        private AttrVal(int attr, int atp, Object val) {
            this.attr = attr;
            this.atp = atp;
            this.val = val;
        }

        /**
         * Leaves val null; the caller fills it through setVal.
         */
        private AttrVal(Script.Cond aaci, ConnectItem con) {
            this.attr = aaci.attr;
            // Real attributes take their type from configuration, ids at or below -1000 get -1000,
            // and other negative ids get 0.
            this.atp = aaci.attr >= 0 ? con.iconf().attrType(aaci.attr)
                    : (aaci.attr <= -1000 ? -1000 : 0);
        }

        public void setVal(Object val) {
            this.val = val;
        }

        public boolean isVar() {
            return attr <= -1000;
        }

        /**
         * Maps the variable id to a zero-based slot: attr -1000 writes key 0 and attr -1005 writes
         * key 5.
         */
        public void fillVar(Map<Integer, Object> vars) {
            vars.put(-attr - 1000, val);
        }

        public boolean isLabel() {
            return attr == -1 && !DMUtils.emptyObject(val);
        }

        public boolean isMoving() {
            return attr == -3 && !DMUtils.emptyObject(val);
        }

        public boolean isTypeChanging() {
            return attr == -7 && !DMUtils.emptyObject(val);
        }

        /**
         * Unlike setAttrs, "recalc#" is matched here without regard to case, and the replacement
         * label comes from the caller's supplier.
         */
        public void saveLabel(long ido, ConnectItem con, Supplier<String> toRecalc) {
            String label = DMUtils.assertNull(val);
            if ("recalc#".equalsIgnoreCase(label)) {
                label = toRecalc.get();
            }
            Node.of(ido, label).setLabel(con);
        }

        public void move(long ido, ConnectItem con) {
            Node.of(ido).move(DMUtils.parseLong(DMUtils.assertNull(val)), con);
        }

        /**
         * A type name unknown to the configuration gives -1 and leaves the node's type unchanged.
         */
        public void changeType(long ido, ConnectItem con) {
            int idt = con.iconf().typeIdByName(DMUtils.assertNull(val));
            if (idt != -1) {
                con.inode().setType(ido, idt);
            }
        }

        /**
         * An empty value whose condition value is empty or "null" clears the attribute. In mode 2,
         * "ADD(" and "DEL(" values are handed to toAddDel together with the add flag. Any other
         * value replaces or adds links directly.
         */
        public void setLinkTbl(long ido, Script.Cond cond, ConnectItem con, BiConsumer<String, Boolean> toAddDel) {
            String sv = DMUtils.assertNull(val);
            if (DMUtils.emptyObject(val) && (DMUtils.isEmpty(cond.value) || "null".equalsIgnoreCase(cond.value))) {
                Attr.of(cond.attr, atp).setVal(ido, null, con);
                return;
            }
            boolean isAdd = sv.startsWith("ADD(");
            // Only mode 2 recognizes the ADD(/DEL( forms; in other modes such strings are split as
            // ordinary comma lists.
            boolean isAddDel = cond.mode == 2 && (isAdd || sv.startsWith("DEL("));
            if (!isAddDel) {
                if (val instanceof String) {
                    // A comma list is trimmed, parsed to longs, stripped of -1 entries and
                    // deduplicated, so "4, 7,4" becomes [4, 7] and replaces the stored links. A
                    // non-string value is added through addLinks instead of replacing them.
                    String[] vSplit = val.toString().split(",");
                    List<Long> vals = StreamDM.streamDM(vSplit).map(sspl -> DMUtils.parseLong(sspl.trim()))
                            .filter(ival -> ival != -1L).distinct().toList();
                    Attr.of(cond.attr, atp).setVal(ido, vals, con);
                } else {
                    long lval = val instanceof Long ? ((Long) val) : -1;
                    Attr.of(cond.attr).addLinks(ido, StreamDM.singleList(lval), con);
                }
            } else {
                toAddDel.accept(sv, isAdd);
            }
        }

        /**
         * An empty or "null" value (any case) becomes null. For type 5, TRUE and FALSE in any case
         * become 1 and 0.
         */
        public void prepareNullFlags() {
            String sv = DMUtils.assertNull(val);
            if (DMUtils.isEmpty(sv) || "null".equalsIgnoreCase(sv)) {
                val = null;
            }
            if (atp == 5 && val != null) {
                if ("FALSE".equalsIgnoreCase(sv)) {
                    val = 0;
                } else if ("TRUE".equalsIgnoreCase(sv)) {
                    val = 1;
                }
            }
        }

        /**
         * Type 8 values end up as a Long, with -1 for anything that cannot be read. Type 4 strings
         * become LocalDateTime unless they are "recalc#". Type 16 strings are decoded from Base64.
         */
        public void prepareVal(boolean checkNull) {
            if (atp == 8) {
                String sv = DMUtils.assertNull(val);
                // With checkNull false, an empty or "null" string is not forced to -1 here and
                // goes through parseLong instead.
                if (checkNull && (DMUtils.isEmpty(sv) || "-1".equals(sv) || "null".equalsIgnoreCase(sv))) {
                    val = -1L;
                }
                if (val instanceof String) {
                    val = DMUtils.parseLong(sv);
                }
                if (val instanceof Integer) {
                    val = ((Integer) val).longValue();
                }
                if (!(val instanceof Long)) {
                    val = -1L;
                }
            } else if (atp == 4 && val instanceof String) {
                // "recalc#" stays a string so setAttrs can later calculate the value.
                String sv = DMUtils.assertNull(val);
                if (!"recalc#".equalsIgnoreCase(sv)) {
                    val = DMUtils.parseLocalDateTime(sv);
                }
            } else if (atp == 16 && val instanceof String) {
                // Surrounding quotes are stripped first. A "Base64" prefix means the rest is
                // decoded as is; without it the decoded bytes are zipped.
                String s = val.toString();
                if (DMUtils.wrapped(s, "\"", "\"")) {
                    s = s.substring(1, s.length() - 1);
                }
                if (s.startsWith("Base64")) {
                    val = DMUtils.fromBase64(s.substring(6));
                } else {
                    val = IOWorker.zip(DMUtils.fromBase64(s));
                }
            }
        }

        public boolean isSimpleAttr() {
            return atp < 6 || atp == 11 || atp == 16;
        }

        public boolean isSimpleAttrOrLink() {
            return atp < 6 || atp == 11 || atp == 16 || atp == 8;
        }

        /**
         * Returns true when the caller must write the value directly: no buffer was given, or the
         * type is not below 6 and not 11 or 8, which includes type 16. Otherwise the value is
         * buffered into dtAttrs and false is returned.
         */
        public boolean save(List<AttrVal> dtAttrs) {
            if (dtAttrs == null || !(atp < 6 || atp == 11 || atp == 8)) {
                return true;
            }
            // A second type-4 value for an attribute already buffered contributes only its time of
            // day to the existing row and is not appended.
            if (atp == 4 && StreamDM.streamDM(dtAttrs).anyMatch(av -> av.attr == attr)) {
                AttrVal row = StreamDM.streamDM(dtAttrs).filterFirst(av -> av.attr == attr);
                if (row != null && val instanceof LocalDateTime) {
                    row.val = attachTimeToDate(DMUtils.assertNull(row.val), (LocalDateTime) val);
                    return false;
                }
            }
            val = DMUtils.strDate(val);
            dtAttrs.add(this);
            return false;
        }

        /**
         * Writes immediately only the values the buffer refused.
         */
        public void save(long ido, List<AttrVal> dtAttrs, ConnectItem con) {
            if (save(dtAttrs)) {
                Attr.of(attr, atp).setVal(ido, val, con);
            }
        }

        /**
         * Type 8 gets prefix "R" plus the attribute id, and simple attributes get their database
         * key. Other types keep no prefix, so setAttrs skips them.
         */
        private void prepareDB(String real) {
            if (atp == 8) {
                prefix = "R" + attr;
            } else if (Attr.of(attr, atp).isSimple()) {
                prefix = KEYS.DB_KEY(attr, atp);
            }
            if (DMUtils.isEmpty(real)) {
                val = null;
            } else if (atp == 8 || atp == 2 || AttrTypes.isStringable(atp)) {
                val = real;
            } else if (AttrTypes.isIntFlag(atp)) {
                val = DMUtils.parseInt(real);
            } else if (atp == 4) {
                // A dotted string is parsed as a date text; anything else must be a number for
                // localDateWin, and Long.parseLong throws on other text.
                val = real.contains(".") ? DMUtils.parseLocalDateTime(real)
                        : DMUtils.localDateWin(Long.parseLong(real));
            } else if (atp == 11) {
                val = DMUtils.parseDouble(real.replaceAll(",", "."), 0d);
            } else {
                val = null;
            }
        }

        /**
         * Keeps the calendar date of date and takes the hour and minute of time, dropping the
         * seconds; for a time of 14:30:45 the result is that date at 14:30. An empty date means
         * today, and an unreadable one gives "".
         */
        public static String attachTimeToDate(String date, LocalDateTime time) {
            LocalDateTime ldt = DMUtils.isEmpty(date) ? LocalDateTime.now() : DMUtils.parseLocalDateTime(date);
            return ldt == null ? "" : DMUtils.strDate(ldt.toLocalDate().atTime(time.getHour(), time.getMinute()));
        }

        /**
         * Fills prefix only when none is set yet, then encodes val by type. Types without a
         * branch, and null values, leave bval null.
         */
        public void calcBytes() {
            if (DMUtils.isEmpty(prefix)) {
                if (atp == 8) {
                    prefix = "R" + attr;
                } else if (Attr.of(attr, atp).isSimple()) {
                    prefix = KEYS.DB_KEY(attr, atp);
                }
            }
            bval = null;
            if (val != null) {
                // A type-8 value is wrapped as a one-element list inside a one-element list before
                // it is encoded.
                if (atp == 8) {
                    bval = DMUtils.toBytes(StreamDM.singleList(StreamDM.singleList(val)));
                } else if (atp == 2) {
                    bval = IOWorker.zip(val.toString());
                } else if (AttrTypes.isStringable(atp)) {
                    bval = DMUtils.toBytes(val.toString());
                } else if (AttrTypes.isIntFlag(atp)) {
                    bval = DMUtils.toBytes(Attr.parseSetInt(val));
                } else if (atp == 4) {
                    if (!(val instanceof LocalDateTime)) {
                        bval = DMUtils.toBytes(DMUtils.parseLocalDateTime(val.toString()));
                    } else {
                        bval = DMUtils.toBytes(val);
                    }
                } else if (atp == 11) {
                    bval = DMUtils.toBytes(Attr.parseSetDouble(val));
                }
            }
        }
    }

    /**
     * Adds or removes the current user's title in the file's user list. That list is kept as the
     * third entry of fileUsers, with titles separated by ';'. The outer node's file and id
     * identify what is changed and logged.
     */
    public class SubscribeFile extends LogEvent.ActLog {
        private final boolean subscribe;

        public SubscribeFile(boolean subscribe, ConnectItem con) {
            super(con);
            this.subscribe = subscribe;
        }

        @Override
        protected boolean run() {
            // The list is indexed up to 2, so fileUsers must return at least three entries.
            List<String> lres = con.iadmin().fileUsers(file);
            String title = con.iadmin().userTitle(con.user()).trim();
            if (subscribe) {
                String val = DMUtils.assertNull(lres.get(2));
                con.iadmin().setFileUsers(file, lres.get(0), lres.get(1), DMUtils.isEmpty(val) ? title : val + ";" + title);
            } else {
                // Removes every entry equal to the trimmed title and writes the list back only
                // when something was actually removed.
                String[] strs = lres.get(2).split(";");
                List<String> sdList = StreamDM.streamDM(strs).filterList(ss -> !ss.trim().equals(title));
                if (sdList.size() != strs.length) {
                    con.iadmin().setFileUsers(file, lres.get(0), lres.get(1), String.join(";", sdList));
                }
            }
            return true;
        }

        @Override
        protected int logEvent() {
            return 309;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected String logInfo() {
            return item(subscribe ? 0 : 1, con.login(), file, DMUtils.assertNull(id));
        }

    }

    /**
     * Forwards its string parameters to setFileUsers for the outer node's file. logDetails reads
     * the first three of them, so at least three must be passed.
     */
    public class SetFileUsers extends LogEvent.ActNode {
        private final String[] params;

        public SetFileUsers(ConnectItem con, String... params) {
            super(8192L, con);
            this.params = params;
        }

        @Override
        protected Node actNode() {
            return Node.this;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected int logEvent() {
            return 609;
        }

        @Override
        protected String logInfo() {
            return item(0, file);
        }

        /**
         * Logs the three parameters as given, before run applies them.
         */
        @Override
        protected String logDetails() {
            return item(0, params[0], params[1], params[2]);
        }

        @Override
        protected boolean run() {
            return con.iadmin().setFileUsers(file, params);
        }

    }

    /**
     * Sets one group's rights on the node, and on its subtree when children is true. The previous
     * rights are read in the constructor so that noChanges and logDetails can compare old and new.
     */
    public class SetRights extends LogEvent.ActNode {
        private final long rights;
        private final long group;
        private final boolean children;
        private final long oldRights;

        public SetRights(long rights, long group, boolean children, ConnectItem con) {
            super(8192L, con);
            this.rights = rights;
            this.group = group;
            this.children = children;
            // Captured at construction, so the action must be built before any other change to
            // this group's rights on the node.
            this.oldRights = con.iadmin().groupNodeRights(id, group);
        }

        @Override
        protected Node actNode() {
            return Node.this;
        }

        @Override
        protected boolean noChanges() {
            return oldRights == rights;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected int logEvent() {
            return 609;
        }

        @Override
        protected String logInfo() {
            return item(children ? 1 : 2, Node.this.path(con), con.iadmin().group(group).name);
        }

        @Override
        protected String logDetails() {
            // Each index in this list fixes a pair of log messages: item(1+2i) for a right newly
            // granted and item(2+2i) for a right removed. For example, a change of the third entry
            // gives item(5) or item(6), so reordering the list changes the logged text.
            List<Long> rightList = List.of(524288L, 4194304L, 16384L, 1024L,
                    32768L, 4096L, 2048L, 2097152L, 8192L,
                    8388608L, 262144L, 1048576L, 65536L, 131072L,
                    67108864L);
            StringBuilder sb = new StringBuilder();
            StreamDM.intRange(0, rightList.size())
                    .withAll(i -> DMUtils.checkRight(oldRights, rightList.get(i)) != DMUtils.checkRight(rights, rightList.get(i)), i -> {
                        if (DMUtils.checkRight(rights, rightList.get(i))) {
                            sb.append(item(1 + 2 * i));
                        } else {
                            sb.append(item(2 + 2 * i));
                        }
                    });
            return sb.toString();
        }

        @Override
        protected boolean run() {
            // The node's own rights are stored first. The Solr field "G" plus the group id is then
            // set to "1", or removed when rights are 0, which the subtree update also receives as
            // a flag.
            con.iadmin().setNodeGroupRightsArray(StreamDM.singleList(DMUtils.assertNull(id)), group, rights);
            String sGroup = "G" + group;
            con.solrAttr().setAttr(sGroup, id, rights == 0 ? null : "1");
            if (children) {
                List<String> children = con.solrAttr().setNodeRights(id, group, rights == 0);
                if (DMUtils.isNotEmpty(children)) {
                    AttrParser.processBy1000(children, obj -> con.iadmin().setNodeGroupRightsArray(obj, group, rights));
                }
            }
            return true;
        }

    }

    /**
     * Changes the node's type to the outer type field, so the caller sets type before running the
     * action. The old type is read in the constructor for the log entry.
     */
    public class SetType extends LogEvent.ActNode {
        private final int old;

        public SetType(ConnectItem con) {
            super(32768L, con);
            this.old = con.inode().type(id);
        }

        @Override
        protected Node actNode() {
            return Node.this;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected int logEvent() {
            return 307;
        }

        @Override
        protected String logInfo() {
            return item(0, Node.this.path(con), con.iconf().typeName(old), con.iconf().typeName(Node.this.type));
        }

        @Override
        protected boolean run() {
            con.inode().setType(id, Node.this.type);
            return true;
        }
    }

    /**
     * Copies the node under parent through inode().copy; the returned id of the new root is also
     * the id the entry is logged under. The source path is read in the constructor, before the
     * copy exists.
     */
    public class Copy extends LogEvent.ActNode {
        private final long parent;
        private long res = -1;
        private final Set<Long> created = new HashSet<>();
        private final String nodePath;

        public Copy(ConnectItem con, long parent) {
            super(2097152L, con);
            this.parent = parent;
            nodePath = Node.this.path(con);
        }

        @Override
        protected Node actNode() {
            return Node.this;
        }

        @Override
        protected long logId() {
            return res;
        }

        @Override
        protected int logEvent() {
            return 304;
        }

        @Override
        protected String logInfo() {
            return item(0, nodePath, Node.of(parent).path(con));
        }

        @Override
        protected boolean run() {
            res = con.inode().copy(id, parent, 1, created);
            return res != -1;
        }

        /**
         * Runs the action and returns the new id, which stays -1 when the copy failed or act did
         * not run it.
         */
        public long result() {
            act();
            return res;
        }

        /**
         * Besides the main entry, writes one entry for every created node other than the new root.
         */
        @Override
        protected void log() {
            super.log();
            if (DMUtils.isNotEmpty(created)) {
                List<Long> nodes = StreamDM.streamDM(created).filterList(ichild -> ichild != res);
                LogEvent.writeLogArray(nodes, 304, ichild -> item(1, nodePath), con);
            }
        }
    }

    /**
     * Deletes the node and its subtree, or for node 1 only its descendants. setNodes collects
     * every removed id for the per-node log entries.
     */
    public class Del extends LogEvent.ActNode {
        private final Set<Long> setNodes = new HashSet<>();

        public Del(ConnectItem con) {
            super(2048L, con);
        }

        @Override
        protected Node actNode() {
            return Node.this;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected int logEvent() {
            return 306;
        }

        @Override
        protected String logInfo() {
            return item(1, Node.this.path(con));
        }

        /**
         * Logs each removed descendant separately; the node itself is covered by the main entry.
         */
        @Override
        protected void log() {
            super.log();
            List<Long> nodes = StreamDM.streamDM(setNodes).filterList(ichild -> ichild != id);
            LogEvent.writeLogArray(nodes, 306, ichild -> item(2, DMUtils.assertNull(ichild)), con);
        }

        @Override
        protected boolean run() {
            if (id == 1) {
                Node.this.clearTrash(setNodes, con);
            } else {
                Node.this.del(setNodes, con);
            }
            return true;
        }
    }

    /**
     * Moves the node under parent through the outer move. The path is read in the constructor so
     * the log can show where the node came from.
     */
    public class Move extends LogEvent.ActNode {
        private final long parent;
        private final Set<Long> children = new HashSet<>();
        private final String path;

        public Move(ConnectItem con, long parent) {
            super(2048L, con);
            this.parent = parent;
            this.path = Node.this.path(con);
        }

        /**
         * Besides the base check, a user who is not an admin needs right 4096 on the target,
         * except when the target is node 1; a refusal is logged as its own event.
         */
        @Override
        protected boolean illegal() {
            if (super.illegal()) {
                return true;
            }
            if (parent != 1L && !con.isAdmin() && !Node.of(parent).hasRight(4096L, con)) {
                LogEvent.of(610).withInfoIllegal(305).write(con);
                return true;
            }
            return false;
        }

        @Override
        protected Node actNode() {
            return Node.this;
        }

        @Override
        protected long logId() {
            return id;
        }

        /**
         * A move into node 1 is logged with the same event code as a delete; other moves use their
         * own code.
         */
        @Override
        protected int logEvent() {
            return parent == 1 ? 306 : 305;
        }

        /**
         * The second path is read after run, so it is the node's new location.
         */
        @Override
        protected String logInfo() {
            return parent == 1 ? item(3, path) : item(0, path, Node.of(id).path(con));
        }

        @Override
        protected void log() {
            super.log();
            // Per-node entries are written only for moves into node 1 and only when fewer than 500
            // nodes were affected.
            if (parent == 1 && DMUtils.isNotEmpty(children) && children.size() < 500) {
                List<Long> nodes = StreamDM.streamDM(children).filterList(ichild -> ichild != id);
                LogEvent.writeLogArray(nodes, 306, ichild -> item(4, DMUtils.assertNull(ichild)), con);
            }
        }

        @Override
        protected boolean run() {
            return Node.this.move(parent, children, con);
        }
    }

    /**
     * Renames the node to the outer label, which must be set before the action runs; the old path
     * is read in the constructor for the log.
     */
    public class Rename extends LogEvent.ActNode {
        private final String path;

        public Rename(ConnectItem con) {
            super(1024L, con);
            this.path = Node.this.path(con);
        }

        @Override
        protected Node actNode() {
            return Node.this;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected int logEvent() {
            return 303;
        }

        @Override
        protected String logInfo() {
            return item(0, path, Node.this.label);
        }

        @Override
        protected boolean run() {
            return Node.this.setLabel(con);
        }
    }

    /**
     * Inserts the outer node, with its attrs, under parent. actNode returns the parent, so the
     * action's node checks apply to the parent rather than to a node that does not exist yet.
     */
    public class Create extends LogEvent.ActNode {
        private final long parent;

        public Create(ConnectItem con, long parent) {
            super(4096L, con);
            this.parent = parent;
        }

        @Override
        protected Node actNode() {
            return Node.of(parent);
        }

        /**
         * Read after run, so it is the id that create assigned.
         */
        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected int logEvent() {
            return 301;
        }

        @Override
        protected String logInfo() {
            return item(DMUtils.isNotEmpty(Node.this.attrs) ? 0 : 1, Node.this.path(con));
        }

        /**
         * Parent recalculation happens only for a successful insert with recalcVirtParents set.
         */
        @Override
        protected boolean run() {
            Node.this.create(parent, Node.this.attrs, con);
            if (Node.this.id != -1 && Node.this.recalcVirtParents) {
                CalcAttr.calcParentAll(parent, con);
            }
            return Node.this.id != -1;
        }

        public long result() {
            act();
            return Node.this.id;
        }
    }

    /**
     * Applies the given order to a list of nodes. The parent of this node is read in the
     * constructor and used as the id and path for the log.
     */
    public class SetOrder extends LogEvent.ActNode {
        private final List<Long> nodes;
        private final long parent;

        public SetOrder(ConnectItem con, List<Long> nodes) {
            super(32768L, con);
            this.nodes = nodes;
            this.parent = con.inode().parent(id);
        }

        @Override
        protected Node actNode() {
            return Node.this;
        }

        @Override
        protected long logId() {
            return parent;
        }

        @Override
        protected int logEvent() {
            return 302;
        }

        @Override
        protected String logInfo() {
            return item(0, Node.of(parent).path(con));
        }

        @Override
        protected boolean run() {
            return con.inode().setOrder(nodes);
        }
    }

    /**
     * Sorts this node's children through inode().sort and logs the node's path.
     */
    public class Sort extends LogEvent.ActNode {
        public Sort(ConnectItem con) {
            super(4096L, con);
        }

        @Override
        protected Node actNode() {
            return Node.this;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected int logEvent() {
            return 302;
        }

        @Override
        protected String logInfo() {
            return item(1, Node.this.path(con));
        }

        @Override
        protected boolean run() {
            return con.inode().sort(id);
        }
    }

    /**
     * Writes a map of attribute values to the node, recalculates the parent, and renames the node
     * when its type has a catalog label rule.
     */
    public class Save extends LogEvent.ActNode {
        private final Map<Integer, Object> card;
        /**
         * -1 means failure, 0 means values were saved, and 1 means they were saved and the label
         * changed as well.
         */
        private int res = -1;
        private String details = "";

        public Save(ConnectItem con, Map<Integer, Object> card) {
            super(32768L, con);
            this.card = card;
        }

        @Override
        protected Node actNode() {
            return Node.this;
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected int logEvent() {
            return 302;
        }

        @Override
        protected String logInfo() {
            return item(2, con.inode().label(id));
        }

        @Override
        protected String logDetails() {
            return details;
        }

        @Override
        protected boolean run() {
            res = 0;
            try {
                boolean detailed = con.iadmin().isDetailedLog();
                StringBuilder sb = new StringBuilder();
                int type = con.inode().type(id);
                // The type is read once before the loop, so every attribute in the map is resolved
                // against the node's type at the start of the save.
                card.forEach((attr, oval) -> {
                    // negative keys toggle inheritance of the attribute
                    if (attr < 0) {
                        // A value that is neither a byte array nor a Boolean turns inheritance
                        // off.
                        boolean bval = false;
                        if (oval instanceof byte[]) {
                            bval = DMUtils.toBool((byte[]) oval);
                        } else if (oval instanceof Boolean) {
                            bval = (Boolean) oval;
                        }
                        con.inode().setInherit(-attr, id, bval);
                        if (detailed) {
                            sb.append(item(0, con.iconf().attrName(-attr)));
                        }
                    } else {
                        // Detail logging is passed only to attributes that are not calculated, so
                        // computed values do not show up as user edits.
                        Attr at = Attr.ofType(attr, type);
                        at.withLogger(detailed && !con.iconf().isCalc(at) ? sb : null).setVal(id, oval, con);
                    }
                });
                // Runs after all values are written, so parent calculations see the new values.
                CalcAttr.calcParentAll(con.inode().parent(id), con);
                String catalogLabel = con.iadmin().catalogLabel(type);
                if (DMUtils.isNotEmpty(catalogLabel)) {
                    // The computed label goes into the outer label field before it is compared, so
                    // setLabel writes the new label. The previous label is read from the store.
                    label = Catalog.of(id, -1).calcLabel(catalogLabel, con);
                    String old = con.inode().label(id);
                    if (DMUtils.isNotEmpty(label) && !label.equals(old)) {
                        if (detailed) {
                            sb.append(item(1, old, label));
                        }
                        Node.this.setLabel(con);
                        res = 1;
                    }
                }
                details = sb.toString();
            } catch (Exception ex) {
                // Any failure is logged with the card and turned into result -1; values written
                // before the failure stay written.
                con.log("Node.Save", ex, id, card);
                res = -1;
            }
            return res != -1;
        }

        /**
         * Runs the action and returns the result code, which is still -1 when run did not execute.
         */
        public int result() {
            act();
            return res;
        }
    }
}
