package datamaster.db.clients.ext;

import static org.assertj.core.api.Assertions.assertThat;

import datamaster.db.JobEnv;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Type;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Tree operations (pinning, allowed child types, rename, delete, copy, move, restore, sort) through the calls CatalogTree and CardWorker make on client.node(). */
class ExtNodeTreeTest {
    Client c;

    @BeforeEach
    void setUp() throws Exception {
        JobEnv.start();
        JobEnv.needSolr();
        c = JobEnv.admin();
    }

    /** CardWorker.addNode */
    long add(long parent, String label) {
        return c.node().addNode(Node.of(-1, 0, label).withRecalc(), parent);
    }

    /** Node writes reach Solr with commitWithin 1 ms; the tree is read after the commit. */
    void commit() {
        c.runC(q -> q.solrAttr().commit());
    }

    List<String> labels(long parent) {
        commit();
        return c.node().childrenTop(parent, 200).stream().map(n -> n.label).toList();
    }

    @Test
    void createRenameSortReorder() {
        long b = add(0, "B"), a = add(0, "A");
        assertThat(c.node().parent(a)).isEqualTo(0);
        assertThat(labels(0)).containsExactlyInAnyOrder("A", "B");
        // rename
        assertThat(c.node().setLabel(Node.of(a, "C"))).isTrue();
        assertThat(c.node().label(a)).isEqualTo("C");
        // sort alphabetically, reorder among siblings
        c.node().sortNodes(0);
        assertThat(labels(0)).containsExactly("B", "C");
        c.node().setNodeOrder(a, List.of(a, b));
        assertThat(labels(0)).containsExactly("C", "B");
    }

    @Test
    void treeTopAfterReindex() {
        long p = add(0, "P");
        add(p, "K");
        // the tree starts at level -1; a full reindex rebuilds it from the database
        assertThat(c.admin().indexSearch()).isTrue();
        assertThat(labels(-1)).containsExactly("Root", "Trash");
        assertThat(labels(p)).containsExactly("K");
        assertThat(c.node().childrenTop(0, 200).get(0).hasChild).isTrue();
        assertThat(JobEnv.login(2, "guest", false).node().childrenTop(-1, 200)).extracting(n -> n.label).containsExactly("Root");
    }

    @Test
    void lazyLevelAndPinned() {
        for (int i = 0; i < 20; i++)
            add(0, "N" + (char) ('a' + i));
        commit();
        List<Node> top = c.node().childrenTop(0, 5);
        assertThat(top).hasSize(6);
        assertThat(top.get(5).id).isEqualTo(-2);
        assertThat(top.get(5).label).isEqualTo("5|20");
        long sel = top.get(3).id;
        assertThat(c.node().childrenTopFixed(0, sel, 200)).extracting(n -> n.id).contains(sel, -2L);
        // pin a node: it comes first
        long last = c.node().childrenTop(0, 200).get(19).id;
        c.mine().fixNode(0, last, false);
        assertThat(c.node().childrenTopFixed(0, -1, 200).get(0).id).isEqualTo(last);
        // the tree icon of a type
        assertThat(c.conf().setTypeIcon(0, "icon", new byte[]{1, 2})).isTrue();
        assertThat(c.conf().typeIcon(0)).containsExactly(1, 2);
    }

    @Test
    void deleteToTrashRestoreAndClear() {
        long p = add(0, "P"), n = add(p, "N"), k = add(n, "K");
        assertThat(c.node().hasChild(p)).isTrue();
        // delete: live node to the trash
        assertThat(c.node().moveNode(n, 1)).isTrue();
        c.mine().calcParentAttrs(p);
        assertThat(c.node().isDeleted(n)).isTrue();
        assertThat(c.node().isDeleted(k)).isTrue();
        assertThat(labels(1)).containsExactly("N");
        assertThat(c.node().hasChild(p)).isFalse();
        // restore to the old parent
        assertThat(c.node().oldParent(n)).isEqualTo(p);
        assertThat(c.node().moveNode(n, c.node().oldParent(n))).isTrue();
        assertThat(c.node().isDeleted(n)).isFalse();
        assertThat(labels(p)).containsExactly("N");
        // a node already in the trash is deleted for good
        c.node().moveNode(n, 1);
        assertThat(c.node().del(n)).isTrue();
        assertThat(c.<Boolean>run(q -> q.inode().exists(k))).isFalse();
        // empty trash
        c.node().moveNode(add(0, "Q"), 1);
        commit(); // the user empties the trash later, on a committed index
        c.node().clearTrash();
        assertThat(labels(1)).isEmpty();
    }

    @Test
    void copyAndMove() {
        long p = add(0, "P"), n = add(p, "N");
        add(n, "K");
        long t = add(0, "T");
        // copy with children
        long cp = c.node().copyNode(n, t);
        assertThat(cp).isNotEqualTo(-1).isNotEqualTo(n);
        c.storage().processFilesAfterCopy(cp);
        c.mine().calcParentAttrs(t);
        assertThat(labels(t)).containsExactly("N");
        assertThat(labels(cp)).containsExactly("K");
        // cut/paste, drop: move, where the type of the target allows the type of the source
        assertThat(c.node().allowAdd(t, n)).isFalse();
        c.conf().setType(Type.of(0, "Folder").withParams(-2, List.of(0)));
        assertThat(c.node().allowAdd(t, n)).isTrue();
        assertThat(c.admin().hasNodeRight(4096L, t)).isTrue();
        assertThat(c.node().moveNode(n, t)).isTrue();
        assertThat(c.node().parentIds(n)).contains(t, 0L);
        assertThat(labels(t)).containsExactly("N", "N");
        assertThat(c.node().hasChild(p)).isFalse();
    }
}
