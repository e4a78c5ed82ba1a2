/*
 * Keeps a full-text index of named contents in the "file" Solr core, with the name as the document
 * id. index replaces a name's document, delete and clear remove documents, and find returns
 * matching names with one highlighted snippet each.
 */
package datamaster.db.solr;

import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;

public class FileSolrSearcher extends SolrBase {

    public FileSolrSearcher(String solrServer, String solrClientId) {
        super(solrServer, solrClientId, "file");
    }

    public void clear() {
        deleteByQuery("*:*");
    }

    public void commit() {
        commitIndex();
    }

    /**
     * The old document is always deleted first, so indexing empty content just removes the name
     * from the index.
     */
    public void index(String name, String content) {
        deleteId(name);
        if (DMUtils.isNotEmpty(content))
            saveDoc(new SolrInputDocument("id", name, "content", content));
    }

    public void delete(String name) {
        deleteId(name);
    }


    /**
     * Each space-separated word becomes an escaped phrase on "content", and all phrases must
     * match. The search returns at most 1000 ids.
     */
    public List<String[]> find(String term) {
        String[] ssp = term.split("[ ]");

        StringJoiner sj = new StringJoiner(" AND ");
        StreamDM.streamDM(ssp).forEach(s -> sj.add("content:\""+ClientUtils.escapeQueryChars(s)+"\""));

        SolrDataResult results = new SolrQueryBuilder(sj.toString())
                .withRows(1000)
                .withFields("id")
                .runWithHighlights(this, List.of("content"));

        Map<String, Map<String, List<String>>> mpH = results.getHighlighting();
        // Each result is {id, snippet}, where the snippet is the first "content" highlight or ""
        // when there is none.
        return StreamDM.streamDM(results.docsStr()).mapList(sfn -> {
            String hnt = "";
            if (mpH != null && mpH.containsKey(sfn)) {
                List<String> hints = mpH.get(sfn).getOrDefault("content", null);
                if (DMUtils.isNotEmpty(hints))
                    hnt = hints.get(0);
            }
            return new String[]{sfn, hnt};
        });
    }
}
