/*
 * Describes one chart entry in the configuration: id, name, a type code and opaque data bytes.
 * init classifies a stored chart as a search, a list or a generic chart and writes the type back.
 * The inner classes Del, SetData, Create and Update are logged configuration actions; being inner
 * classes, they read and write the enclosing chart's id, name and type. Search and ObjList decode
 * the chart data: Search from a serialized object or an older ProtoReport list, ObjList from JSON.
 */
package datamaster.db.dataobjects;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.clients.ConnectItem;
import datamaster.db.logs.LogEvent;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoNode;
import datamaster.utils.structs.ProtoReport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Chart {
    public String name = "";
    public int id = -1;
    public int type = -1;
    public byte[] data = null;

    public static final int SEARCH = -4;
    public static final int CHARTS = -5;
    public static final int LIST = -6;

    public static Chart of(int id) {
        Chart chart = new Chart();
        chart.id = id;
        return chart;
    }

    public static Chart of(int id, String name, int type) {
        Chart chart = of(id);
        chart.name = name;
        chart.type = type;
        return chart;
    }

    public Chart withData(byte[] data) {
        this.data = data;
        return this;
    }

    /**
     * Example: template "1==0==3==1==0" splits into five parts, giving hasChildCard true, bAll
     * true, bDyn false. With fewer than four parts, the whole template must equal "1" for
     * hasChildCard. The second and third flags are always false and true.
     */
    public static boolean[] initFlags(ProtoReport data) {
        //Форма отчёта = Имя шаблона == У каждой записи (0, 1) == Количество настраиваемых колонок = Строки группировки (1, 0) == Строки итоги (1/0)
        String[] ssplit = data.template.split("==");
        boolean hasChildCard = ssplit.length < 4 ? data.template.equals("1") : ssplit[0].equals("1"); //"У каждой записи"
        boolean bAll =  ssplit.length < 4 ? false : ssplit[3].equals("1"); //"Строки итоги"
        boolean bDyn =  ssplit.length < 5 ? false : ssplit[4].equals("1");
        return new boolean[] {hasChildCard, false, true, bAll, bDyn};
    }

    /**
     * Returns the configuration's copy of the chart, not this object. Stored types from -6 to -2
     * are returned unchanged. Anything else becomes CHARTS, or SEARCH when the data decodes to
     * exactly one ProtoReport with order 7, and is saved back.
     */
    public Chart init(ConnectItem con) {
        Chart res = con.iconf().chart(id);
        if(res.type < -1 && (res.type >= -6)) {
            return res;
        }

        res.type = CHARTS;
        List<ProtoReport> data = DMUtils.toList(ProtoReport.class, con.iconf().chartData(id));
        if (DMUtils.isNotEmpty(data)) {
            if(data.size() == 1) {
                if(data.get(0).order == 7)
                    res.type = SEARCH;
            }
        }
        con.iconf().setChart(res);
        return res;
    }

    public Search initSearch(ConnectItem con) {
        return Search.restore(con.iconf().chartData(id));
    }

    public ObjList initList(ConnectItem con) {
        return ObjList.restore(con.iconf().chartData(id));
    }

    /**
     * Captures the old chart on construction, before deletion, so the log can still show its name;
     * "-" when none was found.
     */
    public class Del extends LogEvent.ActConf {
        private final Chart old;

        public Del(ConnectItem con) {
            super(con);
            old = con.iconf().chart(id);
        }

        @Override
        protected int logEvent() {
            return 718;
        }

        @Override
        protected String logInfo() {
            return item(0, old == null ? "-" : old.name); //en = Name: <b>%1</b><br>ru = Имя: <b>%1</b><br>
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected boolean run() {
            return con.iconf().delChart(id);
        }
    }

    public class SetData extends LogEvent.ActConf {
        public SetData(ConnectItem con) {
            super(con);
        }

        @Override
        protected int logEvent() {
            return 718;
        }

        @Override
        protected String logInfo() {
            // The name is read from the configuration when the log text is built, not from this
            // object.
            return item(1, con.iconf().chart(id).name); //en = Name:<b>%1</b><br>ru = Имя: <b>%1</b><br>
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected boolean run() {
            return con.iconf().setChartData(Chart.this);
        }
    }

    /**
     * run stores the new id from addChart into the enclosing chart; -1 means the add failed.
     */
    public class Create extends LogEvent.ActConf {

        public Create(ConnectItem con) {
            super(con);
        }

        @Override
        protected int logEvent() {
            return 718;
        }

        @Override
        protected String logInfo() {
            return item(2, name);
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected boolean run() {
            id = con.iconf().addChart(name);
            return id != -1;
        }

        /**
         * Runs the action and returns the id run assigned, or -1 on failure.
         */
        public int result() {
            act();
            return id;
        }
    }

    /**
     * The stored chart is read at construction, before run saves this one, so logDetails compares
     * old values with the new ones.
     */
    public class Update extends LogEvent.ActConf {
        private final Chart old;

        public Update(ConnectItem con) {
            super(con);
            old = con.iconf().chart(id);
        }

        @Override
        protected int logEvent() {
            return 718;
        }

        @Override
        protected String logInfo() {
            return item(3, name);
        }

        @Override
        protected String logDetails() {
            StringBuilder sb = new StringBuilder();
            if(!old.name.equals(name))
                sb.append(item(0, old.name, name)); //en = Name:<br>Old = <b>%1</b><br>New = <b>%2</b>ru = Наименование:<br>Было = <b>%1</b><br>Стало = <b>%2</b>
            if(old.type != type)
                sb.append(item(1, DMUtils.assertNull(old.type), DMUtils.assertNull(type))); //en = Type:<br>Old = %1<br>New = %2<br>ru = Тип:<br>Было = %1<br>Стало = %2
            return sb.toString();
        }

        @Override
        protected long logId() {
            return id;
        }

        @Override
        protected boolean run() {
            return con.iconf().setChart(Chart.this);
        }
    }

    public static class Search implements Serializable {

        /**
         * A fixed serialVersionUID keeps previously serialized Search bytes readable across class
         * changes.
         */
        private static final long serialVersionUID = 1000L;

        public int objectType = -1;
        public int rightsADAttr = -1;
        public String css = "";
        public int topFilterDictAttr = -1;
        public int topFilterFlagAttr = -1;
        public boolean bTopAttrs = true;
        public boolean bTopFound = true;
        public String topAttrsTitle = "";
        public String topFoundTitle = "";
        public String topFoundFilter = "";
        public List<Item> attrs = null;
        public List<Item> filter = null;
        public List<Item> sortItems = null;
        public String topFilterDictTitle = "";
        public int excludeAttr = -1;
        public int view = -1;
        public int viewHeight = 100; //исп.на форме, % от Form.H
        public int filterWidth = 250; //px

        /**
         * Empty data gives a default Search. Otherwise the bytes are first read as a serialized
         * Search, and failing that as a ProtoReport list whose first entry carries the settings.
         */
        public static Search restore(byte[] data) {
            if (DMUtils.isEmpty(data)) {
                return new Search();
            }

            Search sc = (Search)DMUtils.toClass(Search.class, data);
            if (sc != null) {
                return sc;
            }

            List<ProtoReport> ldata = DMUtils.toList(ProtoReport.class, data);
            if (DMUtils.isEmpty(ldata)) {
                return new Search();
            }
            ProtoReport rp = ldata.get(0);
            Search res = new Search();
            // The first report's templateBytes hold a nested ProtoReport; that nested report's own
            // templateBytes later hold the byte-array list for filters and attributes.
            ProtoReport riItem = (ProtoReport)DMUtils.toClass(ProtoReport.class, rp.templateBytes);
            if (riItem != null) {
                res.objectType = riItem.id;
                // The xml is split on '='. Index 3 gives rightsADAttr, 8 gives topFilterDictAttr
                // and 9 gives topFilterFlagAttr; a shorter split leaves those at -1.
                String[] sp = riItem.xml.split("[=]");
                if (sp.length >= 3) {
                    if (sp.length >= 4) {
                        res.rightsADAttr = DMUtils.parseInt(sp[3]);
                    }
                    if (sp.length >= 9) {
                        res.topFilterDictAttr = DMUtils.parseInt(sp[8]);
                    }
                    if (sp.length >= 10) {
                        res.topFilterFlagAttr = DMUtils.parseInt(sp[9]);
                    }
                }
                // Example: template "12=15" gives two sort items with attr 12 and 15 and empty
                // captions; an unparsable part becomes attr 0.
                res.sortItems = StreamDM.streamDM(riItem.template.split("[=]")).mapList(s -> {
                    Item item = new Item();
                    item.attr = DMUtils.parseInt(s, 0);
                    item.caption = "";
                    return item;
                });
                List<byte[]> bList = DMUtils.toList(byte[].class, riItem.templateBytes);
                if (DMUtils.isNotEmpty(bList)) {
                    // The first byte array holds the filter nodes and the second, when present,
                    // the shown attributes.
                    res.filter = StreamDM.streamDM(DMUtils.toList(ProtoNode.class, bList.get(0))).mapList(Item::of);
                    if (bList.size() > 1) {
                        res.attrs = StreamDM.streamDM(DMUtils.toList(ProtoNode.class, bList.get(1))).mapList(Item::of);
                    }
                }
            }
            return res;
        }

        public static class Item implements Serializable {
            public int attr = -1;
            public String name = "";
            public String caption = "";
            public int param = -1;

            public static Item of(ProtoNode pn) {
                Item item = new Item();
                // Narrowing the long id to int keeps only its low 32 bits.
                item.attr = Long.valueOf(pn.id).intValue();
                item.name = pn.label;
                item.caption = pn.file;
                item.param = pn.type;
                return item;
            }
        }
    }

    /**
     * Layout settings for a list chart, stored as JSON. restoreJson and toJsonBytes use the same
     * keys, so a saved list restores to equal settings.
     */
    public static class ObjList {
        public int orientation = 0; //0 - Vertical, 1 - Horizontal
        public int placeType = -1;
        public int tableAttr = -1; //вкладка с AttrType.TABLEPARAMS
        public boolean bFound = false;
        public boolean bChildCards = false;
        public boolean bEntirely = false;
        public boolean bContentHeight = false;
        public final Map<Integer, Integer> mpViews = new HashMap<>();
        public final Map<Integer, Integer> mpViewSize = new HashMap<>();
        public int size = -1; //pixels width of LIST panel
        public List<SortItem> sortItems = new ArrayList<>();

        public static ObjList restore(byte[] data) {
            String json = DMUtils.toStr(data);
            ObjList obj = new ObjList();
            obj.restoreJson(json);
            return obj;
        }

        /**
         * Unparsable JSON leaves all defaults. Scalar keys that are missing keep their defaults.
         * The views, viewSize and sortItems arrays hold objects that are merged into the maps or
         * appended to the list.
         */
        private void restoreJson(String json) {
            JsonNode jn = JsonWorker.jsonNode(json);
            if(jn == null)
                return;
            if(jn.has("orientation"))
                orientation = jn.get("orientation").asInt();
            if(jn.has("placeType"))
                placeType = jn.get("placeType").asInt();
            if(jn.has("tableAttr"))
                tableAttr = jn.get("tableAttr").asInt();
            if(jn.has("size"))
                size = jn.get("size").asInt();
            bFound = jnBool(jn, "bFound");
            bChildCards = jnBool(jn, "bChildCards");
            bEntirely = jnBool(jn, "bEntirely");
            bContentHeight = jnBool(jn, "bContentHeight");
            if(jn.has("views"))
                StreamDM.streamDM(jn.get("views").spliterator()).forEach(ajn -> mpViews.put(ajn.get("key").asInt(), ajn.get("val").asInt()));
            if(jn.has("viewSize"))
                StreamDM.streamDM(jn.get("viewSize").spliterator()).forEach(ajn -> mpViewSize.put(ajn.get("key").asInt(), ajn.get("val").asInt()));
            if(jn.has("sortItems"))
                StreamDM.streamDM(jn.get("sortItems").spliterator()).forEach(ajn -> sortItems.add(SortItem.of(ajn)));
        }

        private static boolean jnBool(JsonNode jn, String field) {
            // A missing key reads as false.
            return jn.has(field) && jn.get(field).asBoolean();
        }

        public byte[] toJsonBytes() {
            // Scalar settings are always written. The arrays are written only when non-empty.
            // Example: mpViews {3→7} becomes "views":[{"key":3,"val":7}].
            ObjectNode on = JsonWorker.object("orientation", orientation, "placeType", placeType, "tableAttr", tableAttr, "bFound", bFound, "bChildCards", bChildCards, "bEntirely", bEntirely, "bContentHeight", bContentHeight, "size", size);
            if(!DMUtils.isEmpty(mpViews)) {
                ArrayNode an = on.putArray("views");
                mpViews.forEach((key,val)-> an.add(JsonWorker.object("key", key, "val", val)));
            }
            if(!DMUtils.isEmpty(mpViewSize)) {
                ArrayNode an = on.putArray("viewSize");
                mpViewSize.forEach((key,val)-> an.add(JsonWorker.object("key", key, "val", val)));
            }
            if(DMUtils.isNotEmpty(sortItems)) {
                ArrayNode an = on.putArray("sortItems");
                sortItems.forEach(item-> an.add(JsonWorker.object("col",item.col, "name", item.name, "caption", item.caption, "param", item.param)));
            }
            return DMUtils.toBytes(on.toString());
        }

        public static class SortItem {
            public int col = -1;
            public String name	= "";
            public String caption = "";
            public int param = -1;

            /**
             * Expects col, caption, name and param on every entry, as toJsonBytes writes them.
             */
            private static SortItem of(JsonNode jn) {
                SortItem si = new SortItem();
                si.col = jn.get("col").asInt();
                si.caption = jn.get("caption").asText();
                si.name = jn.get("name").asText();
                si.param = jn.get("param").asInt();
                return si;
            }

            /**
             * Converts between the list's col and the search item's attr. searchItem does the
             * reverse, so a value survives the round trip.
             */
            public static SortItem of(Search.Item item) {
                SortItem si = new SortItem();
                si.col = item.attr;
                si.caption = item.caption;
                si.name = item.name;
                si.param = item.param;
                return si;
            }

            public Search.Item searchItem() {
                Search.Item si = new Search.Item();
                si.attr = col;
                si.caption = caption;
                si.name = name;
                si.param = param;
                return si;
            }
        }
    }
}
