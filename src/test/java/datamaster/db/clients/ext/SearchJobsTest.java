/*
 * Builds one shared library once, with a Book type holding Title and Pages, a full-text chart over
 * titles and two books, "War and Peace" with 1200 pages and "Peace Treaty" with 80, then reindexes
 * and runs each kind of search against it. Term search, attribute conditions, saved queries,
 * file-content search and stem-based chart search each read the index that the setup or a later
 * reindex filled. The fields are static and the tests add to the same data: attrSearch sets result
 * columns on Book, fileSearch attaches a file to war, morphSearch adds a Deal type and a node.
 */
package datamaster.db.clients.ext;

import static org.assertj.core.api.Assertions.assertThat;

import datamaster.db.JobEnv;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Chart;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.SolrCond;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileNode;
import datamaster.db.structs.AllResults;
import datamaster.db.structs.MorphQuery;
import datamaster.db.structs.SearchQuery;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoReport;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SearchJobsTest {
    static Client c;
    static int book, title, pages, chart;
    static long war, peace;

    /**
     * Runs once for the whole class, so every test sees the same ids and index.
     */
    @BeforeAll
    static void start() throws Exception {
        JobEnv.start();
        JobEnv.needSolr();
        c = JobEnv.admin();
        book = c.conf().setType(Type.of(-1, "Book"));
        title = c.conf().addAttr(Attr.str(-1, "Title").ofType(book));
        pages = c.conf().addAttr(Attr.integer(-1, "Pages").ofType(book));
        // the full-text search chart searches the titles of books
        chart = c.conf().addChart("Library");
        c.conf().setChart(Chart.of(chart, "Library", -4));
        Chart.Search search = new Chart.Search();
        search.objectType = book;
        Chart.Search.Item item = new Chart.Search.Item();
        item.attr = title;
        search.attrs = List.of(item);
        c.conf().setChartSearch(chart, search);

        war = c.node().addNode(Node.of(-1, book, "war"), 0);
        peace = c.node().addNode(Node.of(-1, book, "peace"), 0);
        c.node().setCard(war, new HashMap<>(Map.of(title, "War and Peace", pages, 1200)));
        c.node().setCard(peace, new HashMap<>(Map.of(title, "Peace Treaty", pages, 80)));
        // The searches read the index, so the cards saved above are findable only after this
        // reindex.
        c.admin().indexSearch();
    }

    /**
     * Keeps the result order, so containsExactly checks the ranking as well.
     */
    static List<Long> ids(AllResults res) {
        return StreamDM.streamDM(res.rows).mapList(r -> r.node.id);
    }

    /** SearchAttrs.loadPage */
    static List<Long> find(List<SolrCond> conds) {
        // Limits the search to Book, the first 20 rows and sort mode 0, so only the conditions
        // change between calls.
        return ids(c.mine().find(SearchQuery.attrs(List.of(book), conds).withInterval(0, 20).withSort(0)));
    }

    @Test
    void simpleSearch() {
        assertThat(StreamDM.streamDM(c.mine().searchTypes()).mapList(t -> t.id)).contains(book);
        // Only the title of peace holds "Treaty", so exactly one row comes back.
        AllResults res = c.mine().find(SearchQuery.of(List.of(book)).withTerm("Treaty").withInterval(0, 20).withSort(0));
        assertThat(ids(res)).containsExactly(peace);
        // the matched attribute is named for the "found in" hint
        assertThat(res.rows.get(0).fields).extracting(a -> a.strParam).containsExactly("Title");
        // Both titles contain "peace"; with sort mode 1 the expected order is peace, then war.
        assertThat(ids(c.mine().find(SearchQuery.of(List.of(book)).withTerm("peace").withInterval(0, 20).withSort(1))))
                .containsExactly(peace, war);
        // An empty term yields no rows, with a total of zero.
        assertThat(c.mine().find(SearchQuery.of(List.of(book)).withTerm("").withInterval(0, 20)).total).isZero();
    }

    @Test
    void attrSearch() {
        // pages >= 100 (operator 3 of SearchAttrsLayout), title contains / = / != (wordFlag, notFlag)
        assertThat(find(SolrCond.conds(SolrCond.of(pages, 1, "100", 3, "", 0, 0, false, false, false)))).containsExactly(war);
        // The lower-case "treaty" still matches "Peace Treaty".
        assertThat(find(SolrCond.conds(SolrCond.of(title, 0, "treaty", 0, "treaty", 0, 0, false, false, false)))).containsExactly(peace);
        // With both flags set, "not equal to War and Peace" leaves only peace.
        assertThat(find(SolrCond.conds(SolrCond.of(title, 0, "War and Peace", 0, "War and Peace", 0, 0, true, true, false))))
                .containsExactly(peace);
        // AND binds before OR: (pages < 100 AND title contains war) OR pages >= 1000
        SolrCond less = SolrCond.of(pages, 1, "", 0, "100", 0, 0, false, false, false);
        // isAnd on a condition ties it to the one after it, which forms the bracketed AND group.
        less.isAnd = true;
        SolrCond warIn = SolrCond.of(title, 0, "war", 0, "war", 0, 0, false, false, false);
        warIn.isAnd = true;
        SolrCond big = SolrCond.of(pages, 1, "1000", 3, "", 0, 0, false, false, false);
        // Without the third condition nothing matches: war has 1200 pages and peace has no "war"
        // in its title.
        assertThat(find(SolrCond.conds(less, warIn))).isEmpty();
        // The OR with pages >= 1000 adds war alone, since 1200 qualifies and 80 does not.
        assertThat(find(SolrCond.conds(less, warIn, big))).containsExactly(war);
        // a script's search (ActionCycle) on the id (-4) with a list of ids
        Script.Cond ids = new Script.Cond();
        ids.attr = -4;
        // The connection is closed by try-with-resources once the ids are read.
        try (var con = c.connectItem()) {
            // The value lists both ids separated by a comma, and both come back in any order.
            assertThat(SearchQuery.of(List.of(book)).withConds(SolrCond.conds(SolrCond.scriptCond(ids, 1, war + "," + peace, -1, con)))
                    .findIdsFromScript(con, false)).containsExactlyInAnyOrder(war, peace);
        }
        // extra result columns of the type (the "optionally" link of a result row)
        c.mine().setResultAttrs(book, List.of(Attr.of(pages), Attr.of(-2)));
        // After setResultAttrs a result row reports hasAttrs.
        assertThat(c.mine().find(SearchQuery.attrs(List.of(book), SolrCond.conds(big)).withInterval(0, 20)).rows.get(0).hasAttrs).isTrue();
        // The columns come back in the order they were set; -2 is shown as "<-2>" with the type's
        // name as its value.
        assertThat(c.node().extraResult(war)).extracting(v -> v.name + "=" + v.val).containsExactly("Pages=1200", "<-2>=Book");
    }

    @Test
    void savedQueries() {
        // SearchAttrsLayout.save / loaded and QueriesDlg
        List<SolrCond> conds = SolrCond.conds(SolrCond.of(pages, 1, "100", 3, "", 0, 0, false, false, false));
        // Element 0 holds the type ids and element 1 the conditions; the list is packed into bytes
        // and then Base64, the same format queryData returns.
        List<byte[]> bld = new ArrayList<>(List.of(DMUtils.toBytes(List.of(book)), SolrCond.bytesList(conds)));
        assertThat(c.admin().addQuery("Big books", DMUtils.toBase64(DMUtils.toBytes(bld)), 1)).isTrue();
        // Saving the same name twice still leaves one entry, as the next assertion shows.
        assertThat(c.admin().addQuery("Big books", DMUtils.toBase64(DMUtils.toBytes(bld)), 1)).isTrue();
        List<ProtoReport> saved = c.admin().queries(1);
        assertThat(saved).extracting(r -> r.name).containsExactly("Big books");
        // The query was saved with 1 as its last argument, and the list for 0 stays empty.
        assertThat(c.admin().queries(0)).isEmpty();
        // Unpacks in reverse order: Base64, then the byte list, then each element.
        List<byte[]> data = DMUtils.toListBytes(DMUtils.fromBase64(c.admin().queryData(saved.get(0).id)));
        assertThat(DMUtils.toList(Integer.class, data.get(0))).containsExactly(book);
        // The stored conditions, once parsed, still find war alone.
        assertThat(find(SolrCond.parseList(data.get(1)))).containsExactly(war);
        assertThat(c.admin().checkQuery("Big books", 1)).isTrue();
        assertThat(c.admin().setQueryName(saved.get(0).id, "Large")).isTrue();
        // After the rename the old name is free again.
        assertThat(c.admin().checkQuery("Big books", 1)).isFalse();
        assertThat(c.admin().delQuery(saved.get(0).id, "Large")).isTrue();
        assertThat(c.admin().queries(1)).isEmpty();
    }

    @Test
    void fileSearch() throws Exception {
        // FileWorker.uploadFileWithCell, then SearchFiles.find / loadPage
        File f = File.createTempFile("upl", ".txt");
        Files.writeString(f.toPath(), "the quick brown fox");
        // The file cell is added to war before its content is stored.
        c.node().addFileCell("fox.txt", 0, war);
        // setFile answers "OK" on success.
        assertThat(c.storage().setFile(FileNode.of(war, 1000).withOrigin("fox.txt"), f)).isEqualTo("OK");
        // The file index is committed before the search so that the new content is visible.
        c.runC(ci -> ci.solrFile().commit());
        // Each hit is a string array: element 0 is the file key passed to nodesByFiles, and
        // element 1 is a text excerpt holding the match.
        List<String[]> found = c.storage().search("brown fox");
        assertThat(found).hasSize(1);
        assertThat(found.get(0)[1]).contains("brown");
        List<List<String>> rows = c.node().nodesByFiles(List.of(found.get(0)[0]), List.of(book), 0, 10);
        // The first row holds the count of matching nodes.
        assertThat(rows.get(0)).containsExactly("1");
        // The node rows start with id, label, type id and file name, here "fox.txt.txt".
        assertThat(rows.get(1).subList(0, 4)).containsExactly(String.valueOf(war), "war", String.valueOf(book), "fox.txt.txt");
        // Filtering by type -7 instead of Book leaves a count of "0".
        assertThat(c.node().nodesByFiles(List.of(found.get(0)[0]), List.of(-7), 0, 10).get(0)).containsExactly("0");
        assertThat(c.storage().search("lazy dog")).isEmpty();
    }

    @Test
    void morphSearch() {
        // ChartSearchRunner: hints, search, side filter
        MorphQuery q = new MorphQuery(20);
        // The chart's search settings tell morphFind which type and attributes to search.
        q.data = c.conf().chartSearch(chart);
        q.term = "treaty";
        assertThat(ids(c.mine().morphFind(q))).containsExactly(peace);
        // A prefix of a word gets the indexed word as a hint.
        assertThat(c.mine().morphHints(MorphQuery.of("treat"))).contains("treaty");
        q.term = "peace";
        assertThat(ids(c.mine().morphFind(q))).containsExactlyInAnyOrder(war, peace);
        // Returns the distinct Pages values among the hits, one for each book.
        assertThat(c.mine().morphFilter(pages, q)).extracting(t -> t.name).containsExactlyInAnyOrder("80", "1200");
        // Maps an attribute to an operator and a value; "<" with "100" keeps peace (80) and drops
        // war (1200).
        q.filter = Map.of(pages, List.of("<", "100"));
        assertThat(ids(c.mine().morphFind(q))).containsExactly(peace);
        // Russian words match by their stem: "поставка" finds "поставку" (MORF fields of the Solr schema)
        int deal = c.conf().setType(Type.of(-1, "Deal"));
        int subject = c.conf().addAttr(Attr.str(-1, "Subject").ofType(deal));
        long invoice = c.node().addNode(Node.of(-1, deal, "invoice"), 0);
        c.node().setCard(invoice, new HashMap<>(Map.of(subject, "Накладная на поставку")));
        int deals = c.conf().addChart("Deals");
        c.conf().setChart(Chart.of(deals, "Deals", -4));
        Chart.Search.Item item = new Chart.Search.Item();
        item.attr = subject;
        Chart.Search search = new Chart.Search();
        search.objectType = deal;
        search.attrs = List.of(item);
        c.conf().setChartSearch(deals, search);
        // The Deal node and chart were added after the setup, so another reindex is needed before
        // they can be found.
        c.admin().indexSearch();
        q.data = c.conf().chartSearch(deals);
        // The pages filter is cleared; otherwise it would also apply to the Deal search.
        q.filter = null;
        q.term = "поставка";
        assertThat(ids(c.mine().morphFind(q))).containsExactly(invoice);
    }
}
