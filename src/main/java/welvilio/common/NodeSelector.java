/*
 * Dialog that lets the user pick one node from a lazily filled tree and passes its id, or -1, to a
 * callback on save. The constructor loads up to 200 children of the given parent, can reveal a
 * start node through showNode, and wires up paging, expansion and the path display. save reads the
 * cleared flag and the tree selection. The static helpers take the tree as an argument, so other
 * code can use them on its own TreeGridFlow of nodes.
 */
package welvilio.common;


import datamaster.db.dataobjects.Node;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.TreeGridFlow;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

public class NodeSelector extends Dlg {
   private final Consumer<Long> selector;
   private final TreeGridFlow<Node> tree;
   /**
    * Set only by the clear link; it makes save report -1 whatever row is selected.
    */
   private boolean cleared = false;

   public static void show(Consumer<Long> selector) {
      new NodeSelector(selector, -1L, -1L).open();
   }

   public static void show(Consumer<Long> selector, long parent, long start) {
      new NodeSelector(selector, parent, start).open();
   }

   private NodeSelector(Consumer<Long> selector, long parent, long start) {
      super(584, 474);
      var LC = Locale.OF();
      setTitle(LC.selectNode);

      this.selector = selector;

      tree = content.treeGrid();
      tree.treeColStr(nd -> {
         // Rows with id -2 have their label split on '|', and the pieces fill the loaded template,
         // so "200|350" supplies both counts; a label that cannot fill it (format throws) is shown
         // as is.
         if (nd.id == -2) {
            try {
               var data = nd.label.split("[|]");
               return String.format(LC.loaded, data);
            } catch (Exception ex) {
               return nd.label;
            }
         } else return nd.label;
      }, this::iconSrc);
      var teComm = content.edit("", true);
      tree.withSelector(val -> {
         // Selecting the placeholder node loads the next page of its siblings
         if (val != null && val.id < -1 && DMUtils.assertNull(val.id).startsWith("-2")) {
            var pNode = tree.parent(val);
            var size = tree.size(pNode) - 1;
            var children = FDL.node().childrenTop(pNode == null ? parent : pNode.id, 200 + size);
            var subs = children;
            tree.removeItem(val);
            subs = StreamDM.streamDM(subs).filterList(nd -> StreamDM.streamDM(tree.children(pNode)).noneMatch(c -> c.id == nd.id));
            tree.addItems(pNode, subs, nd -> nd.hasChild, this::virtualNode);
         }
         teComm.setValue(val == null ? "" : FDL.node().path(val.id));
      });
      tree.withDblClicker(ok::click).withMargin(null, 8);
      tree.addItems(null, FDL.node().childrenTop(parent, 200), nd -> nd.hasChild, this::virtualNode);
      tree.refreshAll();

      if (start != -1L) showNode(start, tree, this::virtualNode);

      downAnchor(LC.clearLink, () -> {
         cleared = true;
         ok.click();
      }, 200);
      // Each expansion drops whatever the item held, placeholder included, and reloads its first
      // 200 children.
      tree.addExpandListener(items -> {
         var item = StreamDM.streamDM(items.getItems()).findFirst().orElse(null);
         if (item != null) {
            tree.clear(item);
            tree.addItems(item, level(item), nd -> nd.hasChild, this::virtualNode);
         }
      });
   }

   private String iconSrc(Node item) {
      final byte[] bytes = FDL.conf().typeIcon(item.type);
      return DMUtils.toBase64Img(bytes);
   }

   /**
    * Builds a placeholder child with id -2 and label "<parent id>-2", e.g. "15-2" for node 15.
    */
   private Node virtualNode(Node item) {
      return Node.of(-2L, item.id + "-2");
   }

   /**
    * Reports -1 after the clear link, otherwise the selected id, or -1 when nothing is selected;
    * the result is always true.
    */
   protected boolean save() {
      if (cleared) selector.accept(-1L);
      else {
         var fnode = tree.selected();
         if (selector != null) selector.accept(fnode == null ? -1L : fnode.id);
      }
      return true;
   }

   /**
    * Walks the ancestor ids, matching the first against the roots and each next one among the
    * children of the previous. A found ancestor is expanded; a missing one is built and inserted,
    * so the path exists even beyond the 200 loaded rows.
    */
   public static void showNode(long node, TreeGridFlow<Node> tree, Function<Node, Node> virtualChild) {
      var currentParent = new AtomicReference<Node>(null);
      var firstParent = new AtomicReference<Node>(null);
      var parents = FDL.node().parentIds(node);
      if (parents != null) {
         Collections.reverse(parents);
         StreamDM.streamDM(parents).forEach(idp -> {
            var children = tree.children(currentParent.get());
            if(currentParent.get() != null) currentParent.get().hasChild = true;
            var pItem = StreamDM.streamDM(children).filterFirst(n -> n.id == idp);
            if (pItem != null) {
               if (firstParent.get() == null) firstParent.set(pItem);
               currentParent.set(pItem);
               tree.expand(currentParent.get());
            } else {
               var pnd = addNodeToTree(idp, currentParent.get(), tree, virtualChild);
               currentParent.set(pnd);
            }
         });
      }
      var level = tree.children(currentParent.get());
      var item = StreamDM.streamDM(level).filterFirst(n -> n.id == node);
      var hasAdd = false;
      if (item != null) scrollTo(item, tree);
      else {
         // If the target is not at that level, its parent is expanded and searched again before a
         // node is built; with no ancestor, a missing target is left unselected.
         if (currentParent.get() != null) {
            currentParent.get().hasChild = true;
            tree.expand(currentParent.get());
            item = tree.stream(currentParent.get()).filterFirst(n -> n.id == node);
            if (item != null) scrollTo(item, tree);
            else {
               var nd = addNodeToTree(node, currentParent.get(), tree, virtualChild);
               hasAdd = true;

               scrollTo(nd, tree);
            }
         }
      }
      // A newly built target needs a full refresh; otherwise refreshing the topmost existing
      // ancestor with its subtree is enough.
      if (hasAdd) {
         tree.refreshAll();
      } else if (firstParent.get() != null)
         tree.refreshItem(firstParent.get(), true);
   }

   /**
    * Looks up type, label and hasChild separately by id, appends the node under parent (null means
    * root), and adds one placeholder child when it has children and a factory was passed.
    */
   private static Node addNodeToTree(long node, Node parent, TreeGridFlow<Node> tree, Function<Node, Node> virtualChild) {
      var nd = Node.of(node, FDL.node().type(node), FDL.node().label(node));
      nd.hasChild = FDL.node().hasChild(node);
      tree.addItem(parent, nd);
      if (virtualChild != null) if (nd.hasChild) tree.addItem(nd, virtualChild.apply(nd));
      return nd;
   }

   /**
    * Selects nd, then scrolls the client grid 100 ms later so two rows above it stay visible:
    * index 10 scrolls to 8, and indexes 0 to 2 scroll to 0. An unknown index only selects.
    */
   public static void scrollTo(Node nd, TreeGridFlow<Node> tree) {
      if (nd == null) return;
      tree.select(nd);
      Integer index = tree.getDataCommunicator().getIndex(nd);
      if (index != null) {
         tree.getElement().executeJs("setTimeout(function() { $0.scrollToIndex($1) }, 100);", tree.getElement(), index <= 2 ? 0 : (index - 2));
      }
   }

   public static List<Node> level(Node parent) {
      return level(parent, false);
   }

   /**
    * Returns at most 200 children, with -1 standing for the root level.
    */
   public static List<Node> level(Node parent, boolean withFixed) {
      if (withFixed) return FDL.node().childrenTopFixed(parent == null ? -1L : parent.id, -1L, 200);
      return FDL.node().childrenTop(parent == null ? -1L : parent.id, 200);
   }

   private static class Locale {
      public String
            selectNode = "Выбрать раздел",
            clearLink = "Сбросить ссылку",
            loaded = "Загружен(о) %s из %s";

      private static Locale OF() {
         return DmData.LC("dlg.nodeSelector", Locale.class);
      }
   }
}
