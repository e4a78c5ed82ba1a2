/*
 * Builds one shared configuration of Book and Author types in a static setup. It then checks how
 * attribute values of each kind are saved, read, inherited, calculated, linked and listed in
 * search tables. The setup runs once per class, needs Solr, and finishes all configuration before
 * any value is written. The helpers attr, table and col add Book attributes with card controls,
 * search conditions and columns; node creates a Book under a parent with an optional card. Tests
 * share the static client and configuration but create their own nodes, and those that search call
 * commit first.
 */
package datamaster.db.clients.ext;

import static org.assertj.core.api.Assertions.assertThat;

import datamaster.db.JobEnv;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CalcAttr;
import datamaster.db.dataobjects.CardAttr;
import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.Dict;
import datamaster.db.dataobjects.Form;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Table;
import datamaster.db.structs.MathEval;
import datamaster.db.structs.RowResults;
import datamaster.db.structs.STQuery;
import datamaster.db.dataobjects.Type;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;
import welvilio.attrs.AttrCommand;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AttrJobsTest {
    static Client c;
    /**
     * Ids of the types and attributes made once in start and read by every test.
     */
    static int book, title, pages, issued, notes, read, price, cover, twice;
    static int author, aname, books, authorRef, coauthors, authorName, chapters, total, stat, tree, image, button;

    @BeforeAll
    static void start() throws Exception {
        JobEnv.start();
        JobEnv.needSolr();
        c = JobEnv.admin();
        book = c.conf().setType(Type.of(-1, "Book"));
        // Each attribute is bound to Book and gets a card control with the name passed here.
        title = attr(Attr.str(-1, "Title"), "edTitle");
        pages = attr(Attr.integer(-1, "Pages"), "edPages");
        issued = attr(Attr.date(-1, "Issued"), "dtIssued");
        notes = attr(Attr.txt(-1, "Notes"), "mmNotes");
        read = attr(Attr.flag(-1, "Read"), "chRead");
        price = attr(Attr.of(-1, "Price", 11), "edPrice");
        cover = attr(Attr.of(-1, "Cover", 3), "cbCover");
        // configuration first, values later: the program caches it (DataCache)
        c.conf().setAttrParam1(Attr.ofType(notes, book), 2);
        c.conf().setAttrParam1(Attr.ofType(read, book), 3);
        // Twice is computed as <pages>*2, so 21 pages give 42.
        twice = c.conf().addAttr(Attr.integer(-1, "Twice").ofType(book));
        c.conf().setCalcFun(Attr.ofType(twice, book), CalcAttr.of(twice, -1, -1, -1, "<" + pages + ">*2"));
        // The Notes control gets a condition comparing pages with 10, which calcCtrlConds checks.
        c.conf().setCtrlConds("mmNotes", List.of(Cond.of("<" + pages + ">", "10", 0, true)), List.of(), Form.of(book));

        author = c.conf().setType(Type.of(-1, "Author"));
        aname = c.conf().addAttr(Attr.str(-1, "Name").ofType(author));
        // search tables of an author over the books under it: rows, statistics by cover (sum of pages), tree
        books = table(c.conf().addAttr(Attr.of(-1, "Books", 17).ofType(author)), book, "ID_PARENT", -1, false,
                col("Label", -1), col("Title", title), col("Pages", pages));
        // This copy of the Pages column is the one summed per cover value in the Stat table.
        Table.Col sum = col("Pages", pages);
        sum.strParam = "0";
        stat = table(c.conf().addAttr(Attr.of(-1, "Stat", 17).ofType(author)), book, "ID_PARENT", cover, false, col("Cover", cover), sum);
        // The Tree table lists the same books level by level, with the Book type as its tree
        // parameter.
        tree = table(c.conf().addAttr(Attr.of(-1, "Tree", 17).ofType(author)), book, "ID_PARENT", -1, true, col("Label", -1));
        // links of a book to any author, and a child value copied from the linked author
        authorRef = table(attr(Attr.link(-1, "Author"), "lnAuthor"), author, "ALL", -1, false, col("Label", -1), col("Name", aname));
        // The ALL operand leaves the right-hand value empty, so any Author node qualifies.
        coauthors = table(attr(Attr.of(-1, "Coauthors", 9), "grCoauthors"), author, "ALL", -1, false, col("Name", aname));
        authorName = attr(Attr.str(-1, "Author name"), "edAuthorName");
        // Author name on a Book takes the Name of the author chosen in the Author link.
        c.conf().setChildParams(Attr.ofType(authorName, book), 4, Attr.of(authorRef, "", aname));
        // table of a book: text, number, date and flag columns, and a card total of the number column
        chapters = attr(Attr.of(-1, "Chapters", 7), "grChapters");
        // Four columns at indexes 0 to 3, which bookTable reads back as text, number, date and
        // flag.
        c.conf().setTableCols(Table.of(chapters).withCols(List.of(Table.Col.of("Name", 0, 100, 0, -1),
                Table.Col.of("Pages", 1, 60, 1, -1), Table.Col.of("Written", 2, 80, 4, -1), Table.Col.of("Done", 3, 40, 5, -1))));
        total = attr(Attr.of(-1, "Total", 11), "edTotal");
        // Total is computed over the Chapters table. bookTable expects the sum of its Pages
        // column, 10.5 + 20 = 30.5.
        c.conf().setCalcFun(Attr.ofType(total, book), CalcAttr.of(total, 0, -1, chapters, "1"));
        image = attr(Attr.of(-1, "Image", 16), "imCover");
        button = attr(Attr.btn(-1, "Delete"), "btDelete");
    }

    static Table.Col col(String caption, int attr) {
        // Every column built here has the same kind and width. Attr -1 gives the node label, as
        // the rows in linkAttrs show.
        return Table.Col.of(caption, 0, 100, 6, attr);
    }

    /** Search condition (ID_PARENT = ID_NODE, or ALL) over nodes of a type, and columns of a table/link attribute. */
    static int table(int attr, int type, String operand, int stat, boolean tree, Table.Col... cols) {
        // ALL needs no right-hand value; otherwise the parent is matched with the ID_NODE of the
        // card's node.
        Cond cond = Cond.of(operand, operand.equals("ALL") ? "" : "ID_NODE", 0, true);
        cond.types = List.of(type);
        cond.statAttr = stat;
        // The conditions must save successfully before the columns are saved in a separate call.
        // Only tree tables get the type as a tree parameter.
        assertThat(c.conf().setTableConds(Table.of(attr).withConds(new ArrayList<>(List.of(cond))).asTree(tree)
                .withTreeParams(tree ? List.of(type) : null))).isTrue();
        c.conf().setTableCols(Table.of(attr).withCols(List.of(cols)));
        return attr;
    }

    /** An attribute of the type Book with a control on its card form, as the configurator adds them. */
    static int attr(Attr a, String ctrl) {
        int id = c.conf().addAttr(a.ofType(book));
        // The control ties the new attribute to the Book card form under the given name.
        c.conf().addCtrl(ctrl, id, 0, Form.of(book));
        return id;
    }

    static Map<Integer, Object> m() {
        // A mutable map, unlike Map.of, so tests can add keys and null values.
        return new HashMap<>();
    }

    static long node(long parent, String label, Map<Integer, Object> card) {
        long n = c.node().addNode(Node.of(-1, book, label), parent);
        // A null card skips the card save.
        if (card != null) c.node().setCard(n, card);
        return n;
    }

    @Test
    void simpleValuesOnCard() {
        c.admin().addDictVal(Dict.of(cover), "Hardcover");
        c.admin().addDictVal(Dict.of(cover), "Paperback");
        // dictStrs is called here with the attribute id instead of a Dict.
        assertThat(c.admin().dictStrs(cover)).containsExactly("Hardcover", "Paperback");
        // Values go in as the card form holds them: text, digits, a LocalDate, a boolean, a
        // decimal with a comma and a dictionary string.
        Map<Integer, Object> card = new HashMap<>(Map.of(title, "War and Peace", pages, "1200", issued, LocalDate.of(1869, 1, 2),
                notes, "long text", read, true, price, "3,5", cover, "Paperback"));
        long n = node(0, "b1", null);
        assertThat(c.node().setCard(n, card)).isZero();
        Map<Integer, Object> vals = StreamDM.streamDM(c.node().card(n, -1, null).attrs).toMap(a -> a.id, CardAttr::data);
        // Read back, pages is the integer 1200, the date sits at the start of its day, and "3,5"
        // becomes 3.5.
        assertThat(vals).containsEntry(title, "War and Peace").containsEntry(pages, 1200).containsEntry(notes, "long text")
                .containsEntry(issued, LocalDate.of(1869, 1, 2).atStartOfDay()).containsEntry(read, true)
                .containsEntry(price, 3.5).containsEntry(cover, "Paperback");
        // hints of the field come from the Solr index
        assertThat(c.node().hints(Attr.of(title, 0), "War")).contains("War and Peace");
        // An empty title clears the text, and attrVal then returns an empty string.
        card.put(title, "");
        c.node().setCard(n, card);
        assertThat((String) c.node().attrVal(title, n)).isEmpty();
    }

    @Test
    void inheritCalcAndConds() {
        // The parent gets notes and pages 10. The control condition at the end of the test reads
        // the pages value.
        long parent = node(0, "shelf", Map.of(notes, "from parent", pages, 10));
        long child = node(parent, "child", null);
        // a new child takes the inherited value, and follows its parent until the box is cleared
        assertThat(c.node().inheritParam(notes, child)).isEqualTo(1);
        // A child with state 1 follows its parent. Clearing the box with key -notes and false
        // switches it to 2, after which parent changes no longer reach the child.
        assertThat(c.node().attrVal(notes, child)).isEqualTo("from parent");
        c.node().setCard(parent, Map.of(notes, "changed"));
        assertThat(c.node().attrVal(notes, child)).isEqualTo("changed");
        c.node().setCard(child, Map.of(-notes, false));
        assertThat(c.node().inheritParam(notes, child)).isEqualTo(2);
        c.node().setCard(parent, Map.of(notes, "again"));
        assertThat(c.node().attrVal(notes, child)).isEqualTo("changed");

        // The card map passed in overrides the stored pages of 10: 21 * 2 = 42.
        assertThat(c.mine().calcAttr(Attr.ofType(twice, book), parent, new HashMap<>(Map.of(pages, 21)))).isEqualTo(42);
        // a function call inside another one's arguments keeps the outer call's arguments
        assertThat(MathEval.run("max(3,max(1,2))", null, true)).isEqualTo(3.0);

        // Pages 10 against 10 passes, while 11 from the passed card fails.
        assertThat(c.node().calcCtrlConds("mmNotes", parent, m(), 0)).isTrue();
        assertThat(c.node().calcCtrlConds("mmNotes", parent, new HashMap<>(Map.of(pages, 11)), 0)).isFalse();
    }

    /** Solr commit, as the script action "service" does it (writes commit within 1 ms, but not at once). */
    static void commit() {
        // Commits the Solr attribute index through runC, so the searches that follow see the new
        // nodes.
        c.runC(ci -> ci.solrAttr().commit());
    }

    static List<String> rows(RowResults res, int attr) {
        // Each row becomes its column strings joined with "|", for example label|title|pages.
        return StreamDM.streamDM(res.data).mapList(r -> String.join("|", r.strings(c.conf().tableCols(attr))));
    }

    @Test
    void linkAttrs() {
        long tolstoy = c.node().addNode(Node.of(-1, author, "tolstoy"), 0), chekhov = c.node().addNode(Node.of(-1, author, "chekhov"), 0);
        c.node().setCard(tolstoy, Map.of(aname, "Leo Tolstoy"));
        c.node().setCard(chekhov, Map.of(aname, "Anton Chekhov"));
        long b = node(0, "b2", null);
        commit();
        // the choices of the link (combo and selector table), the copied child values, the saved link
        assertThat(c.mine().comboLinks(STQuery.of(authorRef, b).withCard(m()))).extracting(n -> n.id)
                .contains(tolstoy, chekhov);
        // Each author row in the selector shows its label and Name.
        assertThat(rows(c.mine().stAll(STQuery.of(authorRef, b).withCols(c.conf().tableCols(authorRef)).withCalcFaceType()
                .withCard(m())), authorRef)).contains("tolstoy|Leo Tolstoy", "chekhov|Anton Chekhov");
        // the selector of a link table saved without parameters (MultiRef/SimpleRef) has no filter field
        assertThat(c.conf().hasFilterField(coauthors)).isFalse();
        // For the chosen author, the link's child values include Author name, copied from that
        // author's Name.
        Map<Integer, Object> child = c.node().childAttrVals(Attr.ofType(authorRef, book), tolstoy);
        assertThat(child).containsEntry(authorName, "Leo Tolstoy");
        // The copied values and the link itself are saved together in one card.
        child.put(authorRef, tolstoy);
        c.node().setCard(b, child);
        assertThat(c.node().attrVal(authorRef, b)).isEqualTo(tolstoy);
        assertThat(c.node().attrVal(authorName, b)).isEqualTo("Leo Tolstoy");
        // add links, list them in the grid, delete one, clear
        c.node().setCard(b, Map.of(coauthors, List.of(tolstoy, chekhov)));
        // A list of node ids is saved as the multi-link in that order, and a shorter list replaces
        // it.
        assertThat(rows(c.mine().multiLinks(STQuery.of(coauthors, b)), coauthors)).containsExactly("Leo Tolstoy", "Anton Chekhov");
        c.node().setCard(b, Map.of(coauthors, List.of(chekhov)));
        assertThat(c.node().attrVal(coauthors, b)).isEqualTo(List.of(chekhov));
        // Map.of rejects null values, so clearing goes through the HashMap from m().
        Map<Integer, Object> clear = m();
        clear.put(coauthors, null);
        c.node().setCard(b, clear);
        assertThat(c.mine().multiLinks(STQuery.of(coauthors, b)).isEmpty()).isTrue();
    }

    @Test
    void searchTable() {
        long a = c.node().addNode(Node.of(-1, author, "dostoevsky"), 0);
        node(a, "idiot", Map.of(title, "The Idiot", pages, 600));
        node(a, "demons", Map.of(title, "Demons", pages, 700));
        long poor = node(a, "poor", Map.of(title, "Poor Folk", pages, 200));
        commit();
        List<Table.Col> cols = c.conf().tableCols(books);
        // Takes a page of 2 rows from offset 0, sorted on column 2, Pages; total still counts all
        // 3 books.
        STQuery q = STQuery.of(books, a, author).withCols(cols).withFilter("").withInterval(0, 2).withSort(2, false)
                .withCalcFaceType().withCard(m());
        RowResults page = c.mine().stPage(q);
        assertThat(page.total).isEqualTo(3);
        // 700 comes before 600, so the sort runs from the largest, and the third book lands on the
        // page from offset 2.
        assertThat(rows(page, books)).containsExactly("demons|Demons|700", "idiot|The Idiot|600");
        assertThat(rows(c.mine().stPage(q.withInterval(2, 2)), books)).containsExactly("poor|Poor Folk|200");
        // the filter field of the table
        assertThat(rows(c.mine().stAll(STQuery.of(books, a).withCols(cols).withFilter("folk").withCard(m())), books))
                .containsExactly("poor|Poor Folk|200");
        // in-cell edit of a child node: needs the edit right (32768) unless the attribute is marked free (3)
        Client guest = JobEnv.login(2, "guest", false);
        assertThat(guest.admin().hasNodeRight(32768L, poor)).isFalse();
        // The guest lacks right 32768, so the pages edit is refused, but Read, marked with param1
        // 3 in the setup, is saved.
        assertThat(guest.node().setCardValue(pages, poor, 1)).isFalse();
        assertThat(guest.node().setCardValue(read, poor, true)).isTrue();
        assertThat(c.node().setCardValue(pages, poor, 250)).isTrue();
        commit();
        // stNodes reads the rows of the given ids, and 250 shows only after the commit.
        assertThat(rows(c.mine().stNodes(STQuery.of(books), List.of(poor)), books)).containsExactly("poor|Poor Folk|250");
    }

    @Test
    void bookTable() {
        long b = node(0, "b4", null);
        // "10,5" becomes 10.5, "01.02.2020" becomes 1 February 2020 at midnight, 20 becomes 20.0
        // and an empty date becomes null.
        List<Object[]> rows = List.of(new Object[]{"One", "10,5", "01.02.2020", true}, new Object[]{"Two", 20, "", false});
        c.node().setCard(b, Map.of(chapters, rows));
        List<Object[]> back = c.node().tableRows(chapters, b, c.conf().tableCols(chapters));
        assertThat(back).hasSize(2);
        assertThat(back.get(0)).containsExactly("One", 10.5, LocalDate.of(2020, 2, 1).atStartOfDay(), true);
        assertThat(back.get(1)).containsExactly("Two", 20.0, null, false);
        // Total is the only calculated attribute tied to the Chapters table.
        assertThat(c.mine().calcedAttrsForTable(b, chapters)).extracting(a -> a.attr).containsExactly(total);
        assertThat(c.mine().calcAttr(Attr.ofType(total, book), b, m())).isEqualTo(30.5);
        // The profile stored with setTableProfile is read back as the user's profile.
        c.admin().setTableProfile(chapters, "<profile/>");
        assertThat(c.conf().userTableProfile(chapters)).isEqualTo("<profile/>");
    }

    @Test
    void statGroupTree() {
        long a = c.node().addNode(Node.of(-1, author, "gogol"), 0);
        // Hardcover has 400 pages, Paperback 30 + 50 = 80, and vol2 under dead has 100 pages and
        // no cover.
        long dead = node(a, "dead", Map.of(cover, "Hardcover", pages, 400));
        node(a, "nose", Map.of(cover, "Paperback", pages, 30));
        node(a, "coat", Map.of(cover, "Paperback", pages, 50));
        node(dead, "vol2", Map.of(pages, 100));
        commit();
        List<Table.Col> cols = c.conf().tableCols(stat);
        RowResults st = c.mine().stPage(STQuery.of(stat, a, author).withCols(cols).withInterval(0, 50).withCard(m()));
        // Expected rows: vol2 under an empty cover with 100.0, Hardcover with 400.0 and Paperback
        // with 80.0.
        assertThat(st.parseStatRows(cols)).extracting(r -> r[0] + "=" + r[1]).containsExactly("=100.0", "Hardcover=400.0", "Paperback=80.0");
        // Grouping on column 2 lists the distinct Pages values as names.
        assertThat(c.mine().stGroupedVals(STQuery.of(books, a).withCard(m()).withFilter("").withGroupCols(List.of(2))))
                .extracting(r -> r.name).contains("30", "50", "400");
        RowResults top = c.mine().stLevel(STQuery.of(tree).withCols(c.conf().tableCols(tree)).withCalcFaceType(), a);
        // dead has a child, so its top-level row carries hasChilds; the level under dead holds
        // vol2 alone.
        assertThat(top.data).extracting(r -> r.node + ":" + r.hasChilds).contains(dead + ":true");
        assertThat(c.mine().stLevel(STQuery.of(tree).withCols(c.conf().tableCols(tree)), dead).data).extracting(r -> r.node).hasSize(1);
    }

    @Test
    void imageValue() {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        long b = node(0, "b8", null);
        // AttrImage.save hands zipped bytes to the card save; a cleared image is an empty array
        c.node().setCard(b, Map.of(image, IOWorker.zip(png)));
        // Zipped bytes go in, and imgAttr returns the original bytes.
        assertThat(c.node().imgAttr(image, b)).isEqualTo(png);
        // An empty array clears the image, and attrVal is then null.
        c.node().setCard(b, Map.of(image, new byte[0]));
        assertThat(c.node().attrVal(image, b)).isNull();
    }

    @Test
    void functionButton() {
        // AttrCommand.runCommand: no script, so the configured function picks the system command
        assertThat(c.mine().attrScriptId(button)).isEqualTo(-1);
        // -5 stores a function whose entry in AttrCommand.mpComands is 1002. Saving -1 removes it,
        // and buttonParams then returns null.
        c.conf().setButtonsParams(button, "", -5);
        CalcAttr fun = c.conf().buttonParams(button);
        assertThat(AttrCommand.mpComands.get(fun.fun)).isEqualTo(1002);
        c.conf().setButtonsParams(button, "", -1);
        assertThat(c.conf().buttonParams(button)).isNull();
        // a script of the button takes precedence
        assertThat(c.mine().attrScriptOrCreate(button)).isNotNull();
        // attrScriptOrCreate makes a script, so attrScriptId is no longer -1.
        assertThat(c.mine().attrScriptId(button)).isNotNegative();
    }
}
