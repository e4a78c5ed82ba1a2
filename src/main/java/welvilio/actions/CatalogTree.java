/*
 * Shows the catalog hierarchy as a lazily loaded tree grid and forwards each selection to
 * CardWorker, which opens that node's card. A node with children first gets a single placeholder
 * child with id -2, and the expand listener replaces it with the real level. A level that ends in
 * such a placeholder loads up to 200 more siblings when the placeholder is selected. Editable
 * trees add a context menu and drag and drop that move or reorder nodes, while read-only trees
 * offer only the fix/unfix menu. copyClick fills cutMode and cutted, and pasteClick consumes them;
 * the public cardHelper methods patch already loaded items after card operations.
 */
package welvilio.actions;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.grid.AbstractGridSingleSelectionModel;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.treegrid.ExpandEvent;
import com.vaadin.flow.function.ValueProvider;

import datamaster.db.dataobjects.Node;
import datamaster.db.files.FileNode;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.ContextMenuCtrl;
import datamaster.uiflow.ctrl.TreeGridFlow;
import datamaster.uiflow.ui.RES;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.card.Card;
import welvilio.card.CardWorker;
import welvilio.common.FileWorker;
import welvilio.common.NodeSelector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

public class CatalogTree extends TreeGridFlow<Node> {
    private final CardWorker cardWorker;
    /**
     * 0 when nothing is pending, 1 when the entries in cutted are to be moved, 2 when they are to
     * be copied; set by copyClick and reset to 0 by pasteClick.
     */
    private int cutMode;
    /**
     * Each entry pairs a selected node with a Node built from the parent id FDL reported at copy
     * time; a move uses that parent as its source and refreshes its hasChild flag afterwards.
     */
    private List<Node[]> cutted = null;
    /**
     * True while Ctrl-click multi-selection is on; the click listener switches the grid between
     * MULTI and SINGLE mode according to it.
     */
    private boolean multiMode = false;
    public final boolean readOnly;

    private Card card(){ return cardWorker != null ? cardWorker.iCard() : null; }

    private String iconSrc(Node item){
        return RES.typeIcon(item, selected() == item);
    }

    /**
     * Placeholder child for a node whose hasChild flag is set, so the expand toggle appears before
     * the children are loaded. Its label is the item id followed by -2.
     */
    private Node virtualNode(Node item){
        return Node.of(-2, item.id + "-2");
    }

    @SuppressWarnings("unchecked")
    public CatalogTree(CardWorker cardWorker, boolean readOnly, CardWorker.Locale LC, CardWorker.CssTree cssTree){
        this.cardWorker = cardWorker;
        this.readOnly = readOnly;
        // The background color defaults to white and is also exported as a CSS variable further
        // down.
        String bc = cssTree.get("--dm-tree-backgroundcolor","white");
        Styles.setBackgroundColor(this, bc);
        cssTree.check("--dm-tree-item-selected-color",
                s -> Styles.set(this,"--_lumo-grid-selected-row-color", s));
        cssTree.check("--dm-tree-item-height",
                s -> Styles.set(this,"--dm-tree-item-height", s));
        Styles.set(this,"--dm-tree-backgroundcolor", bc);
        cssTree.check("--dm-tree-toggle-icon-expand",
                s -> {
                    Styles.set(this,"--dm-tree-toggle-icon-expand", "url(data:image/png;base64," + s + ")");
                    Styles.set(this,"--dm-tree-toggle-icon-transform", "none");
                });
        cssTree.check("--dm-tree-toggle-icon-collapse",
                s -> Styles.set(this,"--dm-tree-toggle-icon-collapse", "url(data:image/png;base64," + s + ")"));

        // Label, Icon, no children
        treeColCssStr((ValueProvider<Node, String> & Serializable)value -> {
                    Node item = (Node)value;
                    // Placeholder labels are split on "|" and fed to the LC.loaded format; if
                    // formatting throws, the raw label is shown.
                    if (item.id == -2)
                        try {
                            Object[] data = item.label.split("[|]");
                            return String.format(LC.loaded, data);
                        }
                    catch (Exception ex){ return item.label;}
                    return item.label;
                },(ValueProvider<Node, String> & Serializable) value -> iconSrc((Node)value)
                ,(ValueProvider<Node, Boolean> & Serializable) value -> {
                    Node item = (Node)value;
                    // The third provider marks an item as a leaf whenever hasChild is false.
                    return !item.hasChild;
                }, cssTree);

        treeData.clear();
        // Only the top level is loaded here; deeper levels are filled by the expand listener that
        // setExpander installs.
        List<Node> roots = NodeSelector.level(null);
        addItems(null, roots, nd -> nd.hasChild, this::virtualNode);
        setExpander();

        Consumer<Node> selector = val -> {
                    if (val == null) return;
                    // Selecting a placeholder loads more siblings. It fetches 200 + size children,
                    // where size is the parent's count of loaded children without the placeholder,
                    // keeps those whose ids are not already shown (pinned or selected ones may be
                    // shown out of order), and appends them. For example, with 200 shown,
                    // childrenTop asks for 400 and the items from index 200 onward are added.
                    if (val.id < -1 && DMUtils.assertNull(val.id).startsWith("-2")){
                        Node pNode = parent(val);
                        int size = size(pNode) - 1;

                        List<Node> children = FDL.node().childrenTop(pNode == null ? -1L : pNode.id, 200 + size);
                        List<Node> subs = children;
                        removeItem(val);
                        subs = StreamDM.streamDM(subs).filterList(nd -> StreamDM.streamDM(children(pNode))
                                        .noneMatch(c -> c.id == nd.id));

                        addItems(pNode, subs,
                                nd -> nd.hasChild,
                                nd -> Node.of(-2, nd.id + "-2"));
                        removeItem(val);

                        // Selection moves to the first newly fetched child.
                        showNode(subs.get(0).id);
                        refreshAll();
                    }
                    else if (val.id != -1 && val.id != cardWorker.id()){
                        cardWorker.initCard(val.id);
                    }
        };

        withSelector(selector);

        addItemClickListener((ComponentEventListener & Serializable)event ->
        {
            ItemClickEvent<?> ece = (ItemClickEvent<?>)event;
            Node value = (Node)ece.getItem();
            if (value == null) return;
            // Ctrl-click enters multi-selection. The next plain click restores single selection
            // without deselection and registers the selector again, because Grid.setSelectionMode
            // replaces the selection model.
            if (ece.isCtrlKey()){
                if (!multiMode){
                    multiMode = true;
                    setSelectionMode(Grid.SelectionMode.MULTI);
                    select(value);
                }
            }
            else
                if (multiMode){
                    setSelectionMode(Grid.SelectionMode.SINGLE);
                    ((AbstractGridSingleSelectionModel<Node>) getSelectionModel()).setDeselectAllowed(false);
                    multiMode = false;
                    withSelector(selector);
                    select(value);
                }

            // A double-click opens the node's first file row whose second column is not empty,
            // using the first column parsed as the file number.
            if (ece.getClickCount() > 1){
                final long id = ((Node) ece.getItem()).id;
                StreamDM.streamDM(FDL.node().files(id)).withFirst(
                        row -> DMUtils.isNotEmpty(row.get(1)),
                        row -> FileWorker.openFile(card(), FileNode.of(id,DMUtils.parseInt(row.get(0))),true));
            }
        });

        if (!readOnly){
            contextMenu((cm, nd) -> cardWorker.menuToolbar.buildTreeMenu(cm, nd.id));
            // The first dropped object is the target and the rest are the sources.
            dragDrop((objects, b) -> drop(objects.get(0), objects.subList(1, objects.size()), b, LC));
        }
        else
            contextMenu(this::buildFixedMenu);

        setAllRowsVisible(true);
    }

    // Переносит объекты sources после или внутрь объекта target
    private void drop(Node target, List<Node> sources, boolean onTop, CardWorker.Locale LC) {
        // Nodes with id 0 or 1 can't be moved; one such source rejects the whole drop.
        boolean local = StreamDM.streamDM(sources)
                .anyMatch(source -> source.id <= 1);

        if (local){
            FDL.error(LC.moveRootErr);
            return;
        }
        for (Node source: sources){
            Node oldParent = parent(source);
            // перенос внутрь ноды
            if (onTop){
                // Dropping a node onto itself, onto its current parent or into its own descendant
                // is ignored. The return also skips the remaining sources and the final refresh.
                if (target.id == source.id || oldParent.id == target.id ||
                        isChildNode(source.id, target.id))
                    return;

                // Both nodes must pass hasNodeRight, the target with one right code and the source
                // with another.
                if (!FDL.admin().hasNodeRight(4096L, target.id) || !FDL.admin().hasNodeRight(32768L, source.id)){
                    FDL.error(LC.noRightsOp);
                    return;
                }

                if (FDL.node().allowAdd(target.id, source.id)){
                    // After a successful move, the target is collapsed and expanded again so the
                    // expand listener reloads its children, now including the source.
                    if (cardWorker.move(source.id, target.id, oldParent.id)){
                        removeItem(source);
                        oldParent.hasChild = FDL.node().hasChild(oldParent.id);
                        target.hasChild = true;
                        collapse(target);
                        expand(target);
                        showNode(source.id);
                    }
                    else FDL.error(LC.moveErr);
                }
                else FDL.error(LC.moveHierarchyErr);
            }
            // перестановка после target на том же уровне
            else{
                Node parent = parent(target);
                // Reordering works only among siblings. The new order of the loaded,
                // non-placeholder child ids is stored through setNodeOrder.
                if (parent == null || parent.id != oldParent.id){
                    FDL.error(LC.moveReorderErr);
                    return;
                }
                moveAfterSibling(source, target);
                List<Long> children = childrenIds(parent);
                if (DMUtils.isNotEmpty(children))
                    FDL.node().setNodeOrder(source.id, children);
            }
        }

        if (DMUtils.isNotEmpty(sources)){
            refreshAll();
            showNode(sources.get(0).id);
        }
    }

    /**
     * Editable trees go through NodeSelector.showNode, while read-only trees use the private
     * showNode, which only selects the node.
     */
    public void showNodeExt(long node){
        if (!readOnly)
            NodeSelector.showNode(node, this, this::virtualNode);
        else showNode(node, this::virtualNode);
    }
    public void showNode(long node){
        NodeSelector.showNode(node, this, this::virtualNode);
    }

    //region single controller
    public List<Long> focused(){
        return StreamDM.streamDM(getSelectedItems()).mapList(nd -> nd.id);
    }

    public final long focusedId(){
        Node nd = selected();
        return nd == null ? -1 : nd.id;
    }
    //endregion

    // поиск ноды в глубину до упора
    private Node findNode(long idn, Node parent){
        List<Node> children = children(parent);
        if (DMUtils.isEmpty(children)) return null;
        // сначала в детях
        Node nres = StreamDM.streamDM(children).filterFirst(nd -> nd.id == idn);
        if (nres != null) return nres;
        // в сабдетях
        for (Node nd: children){
            Node n = findNode(idn, nd);
            if (n != null) return n;
        }
        return null;
    }

    private void withFound(long idn, Consumer<Node> action){
        Node nd = findNode(idn, null);
        if (nd != null) action.accept(nd);
    }

    //region cardHelper
    public void delNode(long node, long selectNode){
        withFound(node, nd -> {
            Node ndParent = parent(nd);
            // When the focused node is deleted, focus moves to selectNode if it is given and
            // loaded, otherwise to the deleted node's parent.
            if (focusedId() == node){
                Node selNode = parent(nd);
                removeItem(nd);

                if (selectNode != -1)
                    selNode = findNode(selectNode, null);

                if (selNode != null)
                    NodeSelector.scrollTo(selNode, this);
            }
            else removeItem(nd);
            // The parent's hasChild flag is reloaded so its expand toggle disappears when it has
            // no children left.
            ndParent.hasChild = FDL.node().hasChild(ndParent.id);
        });
        refreshTrash();
    }
    public void setNodeLabel(long node, String label){
        withFound(node, nd -> {
            nd.label = label;
            refreshItem(nd);
        });

    }
    public void updateIcon(long node, int type){
        withFound(node, nd -> {
            nd.type = type;
            refreshItem(nd);
        });
    }
    public void refreshTrash(){
        // Node 1 is collapsed so its children reload on the next expand.
        withFound(1L, nd -> { collapse(nd);refreshItem(nd); } );
    }
    public void refreshSelected(){
        Node nd = selected();
        if (nd != null){
           // The file flag is "1" when FDL reports any files for the node, otherwise empty.
           nd.file = DMUtils.isNotEmpty(FDL.node().files(nd.id)) ? "1" : "";
           nd.hasChild = FDL.node().hasChild(nd.id);
            refreshItem(nd);
        }
    }
    public boolean enablePasteCmd(){
        if (DMUtils.isEmpty(cutted))
            return false;

        // Only the first entry and the current card are checked. Both modes refuse pasting a node
        // onto itself and require its type to be allowed under the current node's type. A move
        // also refuses the entry's old parent and the entry's own descendants. A cutMode of 0 with
        // a non-empty list allows pasting.
        if (cutMode != 0){
            long node = cardWorker.id();
            Node nodePaste = cutted.get(0)[0];
            Node parentPaste = cutted.get(0)[1];
            if (node == nodePaste.id) return false;
            if (cutMode == 1 && (parentPaste.id == node || isChildNode(nodePaste.id, node)))
                return false;
            List<Integer> types = FDL.conf().allowAddTypeIds(FDL.node().type(node));
            return types != null && types.contains(nodePaste.type);
        }

        else return true;
    }
    /**
     * Walks up through loaded parents from node. For a path 5, 7, 9, isChildNode(5, 9) sees parent
     * 7, recurses to isChildNode(5, 7), sees 5 and returns true. An unloaded node or a top-level
     * node ends the walk with false.
     */
    private boolean isChildNode(long parent, long node){
        Node dNode = findNode(node, null);
        Node pNode = dNode == null ? null : parent(dNode);
        long real = pNode == null ? -1 : pNode.id;

        if (real == parent) return true;
        return real != -1 && isChildNode(parent, real);
    }

    public void copyClick(int cutMode){
        this.cutMode = cutMode;
        Set<Node> sn = getSelectedItems();
        // Nodes with id 0 or 1 are left out, so cutted can be empty even when items are selected.
        cutted = StreamDM.streamDM(sn)
                .filter(nd -> nd.id > 1)
                .mapList(nd -> new Node[]{nd, Node.of(FDL.node().parent(nd.id))});
    }
    public void pasteClick(){
        long node = cardWorker.iCard().id();

        // Each moved node leaves the tree, and the paste target is collapsed so it reloads with
        // the moved nodes on the next expand.
        if (cutMode == 1){
            StreamDM.intRange(0, cutted.size(), i ->
            {
                long idn = cutted.get(i)[0].id;
                if (cardWorker.move(idn, node, cutted.get(i)[1].id)){
                    removeItem(cutted.get(i)[0]);
                    Node dNode = findNode(node, null);
                    if (dNode != null){
                        dNode.hasChild = true;
                        collapse(dNode);
                    }

                    cutted.get(i)[1].hasChild = FDL.node().hasChild(cutted.get(i)[1].id);
                }
            });

            showNode(cutted.get(0)[0].id);
            refreshAll();
        }

        else if (cutMode == 2){
            List<Long> resnodes = new ArrayList<>();
            StreamDM.intRange(0, cutted.size(),
                            i -> resnodes.add(cardWorker.copy(cutted.get(i)[0].id, node)));
            if (!resnodes.isEmpty())
                goAddNode(node, resnodes.get(0));
        }
        // The pending state is cleared after either mode, so each copyClick allows one paste.
        cutMode=0;
        cutted.clear();
    }

    /**
     * Reloads the parent's children if the parent is loaded. The whole tree is refreshed when the
     * parent had no children before or isn't loaded; otherwise only that item and its children are
     * refreshed.
     */
    public void goAddNode(long parent, long child){
        Node dNode = findNode(parent, null);
        boolean rAll = true;
        if (dNode != null){
            rAll = !dNode.hasChild;
            dNode.hasChild = true;
            clear(dNode);
            addItems(dNode, NodeSelector.level(dNode, readOnly),
                    nd -> nd.hasChild, this::virtualNode);
        }
        showNode(child);
        if (rAll) refreshAll(); else refreshItem(dNode, true);
    }

    public void restore(long node){
        withFound(node, this::removeItem);
        showNode(node);
    }

    public String label(long node){
        Node nd = findNode(node, null);
        return nd == null ? null : nd.label;
    }

    public long parent(long node){
        Node nd = findNode(node, null);
        Node parent = nd == null ? null : parent(nd);
        return parent == null ? -1 : parent.id;
    }

    public void reloadChildren(long node){
        withFound(node, this::reload);
    }
    //endregion

    public List<Long> navNodes(long node){
        Node nd = findNode(node, null);
        if (nd == null) return null;

        // сиблинги
        Node parent = parent(nd);
        List<Long> nodes;
        if (parent != null)
            nodes = Node.navLevel(node, childrenIds(parent));
        else nodes = StreamDM.arrayToList(new long[]{-1, -1, -1, -1});

        // has children
        nodes.add(hasChildren(nd) ? -2L : -1L);
        // parent
        nodes.add(parent == null ? -1 : parent.id);
        return nodes;
    }

    private List<Long> childrenIds(Node parent){
        // Placeholders have negative ids and are skipped.
        return StreamDM.streamDM(children(parent))
                .filter(oid -> oid.id >= 0)
                .mapList(oid -> oid.id);
    }

    public void setExpander(){
        // On expand, the item's current children, including its placeholder, are replaced by the
        // level NodeSelector returns.
        addExpandListener((ComponentEventListener & Serializable)event -> {
            ExpandEvent<Node, ?> e = (ExpandEvent<Node, ?>)event;
            Node item = (Node)StreamDM.streamDM(e.getItems()).findFirst().orElse(null);
            if (item != null){
                clear(item);
                addItems(item, NodeSelector.level(item, readOnly),
                        nd -> nd.hasChild, this::virtualNode);
            }
        });
    }

    private void buildFixedMenu(ContextMenuCtrl.GridSimpleCM<Node> cm, Node nd){
        ContextMenuCtrl.GridCM<Node> gcm = ContextMenuCtrl.GridCM.of(cm);
        gcm.setClassName(cardWorker.menuToolbar.contextXmlStyle);
        // Закрепить
        String title = (nd.order == -2) ? "Открепить"  : "Закрепить";
        gcm.constructFixed(title,
                () -> {
                    Node pNode = parent(nd);
                    long idp = pNode == null ? -1 : pNode.id;
                    FDL.mine().fixNode(idp, nd.id, nd.order == -2);
                    if (pNode != null){
                        collapse(pNode);
                        expand(pNode);
                        showNode(nd.id);
                    }
                });
    }

    // только выделение ноды дерева, без открытия карты и прочих заморочек
    @SuppressWarnings("unchecked")
    private void showNode(long node, Function<Node, Node> virtualChild){

        // Walks the ancestor chain from the top. Each ancestor is found among the loaded children
        // of the one before it, and the target is finally scrolled to among the last ancestor's
        // children. For example, if parentIds returns [7, 5], the walk visits 5 with nextId 7,
        // then 7 with nextId 9 for node 9.
        AtomicReference<Node> currentParent = new AtomicReference<>(null);
        AtomicReference<Node> firstParent = new AtomicReference<>(null);
        List<Long> parents = FDL.node().parentIds(node);
        AtomicBoolean added = new AtomicBoolean(false);

        if (parents != null){
            Collections.reverse(parents);
            AtomicInteger aIdx = new AtomicInteger(0);

            StreamDM.streamDM(parents).forEach(idp -> {
                List<Node> children = children(currentParent.get());
                // The ancestor being descended into is flagged as having children, so it keeps an
                // expand toggle.
                if (currentParent.get() != null) currentParent.get().hasChild = true;

                Node pItem = StreamDM.streamDM(children).filterFirst(nd -> nd.id == idp);
                if (pItem != null){
                    if (firstParent.get() == null) firstParent.set(pItem);
                    currentParent.set(pItem);
                    long nextId = parents.size() > aIdx.get() + 1 ? parents.get(aIdx.get() + 1) : node;
                    // A collapsed ancestor, or one whose loaded children lack the next id on the
                    // path, is refilled through childrenTopFixed around that id and expanded
                    // directly through the data communicator.
                    if (!isExpanded(pItem) ||
                            StreamDM.streamDM(children(pItem)).filterFirst(nd -> nd.id == nextId) == null){
                        added.set(true);
                        clear(pItem);
                        addItems(pItem,
                                FDL.node().childrenTopFixed(idp, nextId, 200),
                                nd -> nd.hasChild, this::virtualNode);
                        getDataCommunicator().expand(pItem);
                    }
                }
                aIdx.getAndIncrement();
            });
        }
        List<Node> level = children(currentParent.get());
        Node item = StreamDM.streamDM(level).filterFirst(nd -> nd.id == node);
        if (item != null)
            NodeSelector.scrollTo(item, this);
        // The tree is refreshed only when some level was reloaded.
        if (added.get()) refreshAll();
    }

}
