/*
 * Builds a report file for a node from a stored report template, choosing the kind of builder by
 * what is stored. buidScript first asks for the template bytes with the flag true and, when there
 * are any, fills them through WordBuilderDocx. Otherwise it reads the data with the flag false as
 * text for the XML-based WordBuilder. Both builders read node data through WordBuilderDBCore,
 * which answers their attribute, table and search requests over the given connection.
 */
package datamaster.db.script;

import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Table;
import datamaster.db.structs.STQuery;
import datamaster.db.structs.WordBuilder;
import datamaster.db.structs.WordBuilderCore;
import datamaster.db.structs.WordBuilderDocx;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WordBuilderDB {

    public static byte[] buidScript(ConnectItem con, long node, int id) {

        byte[] data = con.iadmin().reportData(id, true);
        int format = con.iadmin().reportFormat(id);

        var dbCore = new WordBuilderDBCore(con.inode().type(node), node, con);

        if (!DMUtils.isEmpty(data)) {
            // Report format 1 is passed to the docx builder as a boolean flag.
            var wr = new WordBuilderDocx(dbCore, data, format == 1);
            // Returns null when the builder reports failure.
            return wr.run() ? wr.fileData : null;
        } else {
            data = con.iadmin().reportData(id, false);
            var wr = new WordBuilder(dbCore, DMUtils.toStr(data));
            return wr.run() ? DMUtils.toBytes(wr.xml) : null;
        }
    }

    //=================================================================================================

    public static class WordBuilderDBCore extends WordBuilderCore {

        private final ConnectItem con;

        protected WordBuilderDBCore(int type, long node, ConnectItem con) {
            super(type, node);
            this.con = con;
        }

        @Override
        protected int attrTypeDB(int ida) {
            return con.iconf().attrType(ida);
        }

        @Override
        protected String imageAttrVal(int ida) {
            // The stored image bytes are unzipped and returned as Base64 text.
            return DMUtils.toBase64(IOWorker.unzip((byte[]) Attr.of(ida).val(node, con)));
        }

        @Override
        protected List<String> simpleAttrsVals(List<Attr> simpleAttrs) {
            return con.inode().attrSVals(node, StreamDM.streamDM(simpleAttrs).mapList(ai -> ai.id));
        }

        @Override
        protected List<Table.Col> tableCols(int ida) {
            return con.iconf().tableCols(ida);
        }

        @Override
        protected List<List<String>> tableAttrVal(int ida) {
            return Attr.of(ida).valList(node, con);
        }

        @Override
        protected Object attrVal(int ida) {
            return Attr.of(ida).parseVal(node, con);
        }

        @Override
        protected Object attrCtrlVal(int ida) {
            // Control values use the same parsed value as ordinary attributes.
            return attrVal(ida);
        }


        @Override
        protected List<String[]> searchTableStrings(STQuery query) {
            return query
                    .withConn(con)
                    .all(false).strings(query.tableCols());
        }


        @Override
        protected int attrIdByName(String aName) {
            return con.iconf().attrIdByName(aName);
        }

        @Override
        protected List<String[]> tableVals(int ida, List<String[]> rows) {

            // When no rows are given, the lookup goes to ctrlsCard, which always returns a new
            // empty map, so the result stays null.
            if (rows == null)
                rows = (List<String[]>) ctrlsCard().getOrDefault(ida, null);

            return rows;
        }

        private Map<Integer, Object> ctrlsCard() {
            return new HashMap<>();
        }

    }

}
