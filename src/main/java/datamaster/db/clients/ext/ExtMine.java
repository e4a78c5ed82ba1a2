/*
 * Exposes mining operations (type and attribute search, tree queries, reports, morphology search,
 * scripts, calculated attributes, REST calls) as single calls that each run through the shared
 * Client. Every method hands the client a lambda or method reference that receives the connection
 * q and does the work with it. Value-returning work goes through run and void work through runC.
 * The query or model objects passed in are bound to that connection inside the call, so callers
 * never hold a connection themselves.
 */
package datamaster.db.clients.ext;

import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CalcAttr;
import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Report;
import datamaster.db.dataobjects.Rest;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.Type;
import datamaster.db.dataobjects.User;
import datamaster.db.logs.LogEvent;
import datamaster.db.script.ScriptRun;
import datamaster.db.structs.AllResults;
import datamaster.db.structs.ChartQuery;
import datamaster.db.structs.MorphQuery;
import datamaster.db.structs.Options;
import datamaster.db.structs.ReportQuery;
import datamaster.db.structs.RowResults;
import datamaster.db.structs.STQuery;
import datamaster.db.structs.SearchQuery;

import java.util.List;
import java.util.Map;

/** внешние транзакции секции {@link IMine} */
public class ExtMine {
    /**
     * The only shared state; every method reaches the database solely through this client, so
     * instances carry no per-call data.
     */
    private final Client client;
    /** коннект к базе данных для транзакций по майнингу
     * @param client Клиент базы данных */
    public ExtMine(Client client) {
        this.client = client;
    }
    /** {@link IMine#searchTypes} */
    public List<Type> searchTypes() {
        return client.run(q -> q.imine().searchTypes());
    }
    /** {@link IMine#searchAttrs} */
    public List<Attr> searchAttrs(List<Integer> types) {
        return client.run(q -> q.imine().searchAttrs(types));
    }
    /** {@link IMine#resultAttrs} */
    public List<Attr> resultAttrs(int type) {
        return client.run(q -> q.imine().resultAttrs(type));
    }
    /** {@link STQuery#fillNodes} */
    public RowResults stNodes(STQuery query, List<Long> starts) {
        // withConn binds the caller's query to the connection handed out by run before fillNodes
        // executes; the same bind-then-call pattern is repeated by the tree-query methods below.
        return client.run(q -> query.withConn(q).fillNodes(starts));
    }
    /** {@link STQuery#all} */
    public RowResults stAll(STQuery query) {
        // all is always called with true here; callers of stAll cannot pass a different flag.
        return client.run(q -> query.withConn(q).all(true));
    }
    /** {@link STQuery#page} */
    public RowResults stPage(STQuery query) {
        return client.run(q -> query.withConn(q).page());
    }
    /** {@link STQuery#level} */
    public RowResults stLevel(STQuery query, long parent) {
        return client.run(q -> query.withConn(q).level(parent));
    }
    /** {@link STQuery#groupedVals} */
    public List<Report> stGroupedVals(STQuery query) {
        return client.run(q -> query.withConn(q).groupedVals());
    }
    /** {@link STQuery#comboLinks} */
    public List<Node> comboLinks(STQuery query) {
        return client.run(q -> query.withConn(q).comboLinks());
    }
    /** {@link STQuery#multiLinks} */
    public RowResults multiLinks(STQuery query) {
        return client.run(q -> query.withConn(q).multiLinks());
    }
    /** {@link SearchQuery.Find#result} */
    public AllResults find(SearchQuery query) {
        // Find is an inner class of the query, so it is created from the caller's query object and
        // the connection q, and result is read in the same call.
        return client.run(q -> query.new Find(q).result());
    }
    /** {@link ChartQuery#objectList} */
    public RowResults objectList(ChartQuery query) {
        // With a method reference, the connection supplied by run becomes the single argument of
        // objectList; morphFind and morphHints work the same way.
        return client.run(query::objectList);
    }
    /** {@link MorphQuery#run} */
    public AllResults morphFind(MorphQuery query) {
        return client.run(query::run);
    }
    /** {@link MorphQuery#hints} */
    public List<String> morphHints(MorphQuery query) {
        return client.run(query::hints);
    }
    /** {@link MorphQuery#filter} */
    public List<Type> morphFilter(int attr, MorphQuery query) {
        // The attribute id goes first and the connection last, so a lambda is needed instead of a
        // method reference.
        return client.run(q -> query.filter(attr, q));
    }
    /** {@link Options.SetResultAttrs#act} */
    public void setResultAttrs(int type, List<Attr> attrs) {
        // runC is used because the action returns nothing; the result attributes for the type are
        // written through a SetResultAttrs built on the same connection.
        client.runC(q -> new Options.SetResultAttrs(q, type, attrs).act());
    }
    /** {@link ReportQuery.Build#result} */
    public RowResults report(ReportQuery query) {
        return client.run(q -> query.new Build(q).result());
    }
    /** {@link IMine#attrScriptId} */
    public int attrScriptId(int attr) {
        // The cast turns the result of run into a primitive int.
        return (int) client.run(q -> q.imine().attrScriptId(attr));
    }
    /** {@link IMine#script(int, boolean)} */
    public Script script(int id, boolean full) {
        return client.run(q -> q.imine().script(id, full));
    }
    /** {@link IMine#typeScripts} */
    public Map<Integer, Script> typeScripts(int type) {
        return client.run(q -> q.imine().typeScripts(type));
    }
    /** {@link IMine#delAttrScript} */
    public void delAttrScript(int attr) {
        client.runC(q -> q.imine().delAttrScript(attr));
    }
    /** {@link IMine#attrScript} */
    public Script attrScript(int id, int attr) {
        return client.run(q -> q.imine().attrScript(id, attr));
    }
    /** {@link IMine#attrScriptId} и создание нового скрипта, если не привязан
     * @param rn ид поля
     * @return объект скрипта или null, в случае ошибки */
    public Script attrScriptOrCreate(int rn) {
        // Lookup and creation run inside one run call, so both steps share the same connection q.
        return client.run(q -> {
            int sid = q.imine().attrScriptId(rn);
            // An id of -1 means no script is bound to the field yet; any other id is wrapped as a
            // script of that field and returned without creating anything.
            if (sid != -1) return Script.ofAttr(sid, rn);
            // A new script bound to field rn, with every other id set to -1; for example rn = 42
            // gives a script whose field is 42 and whose own id is -1 until saved.
            Script scr = Script.of(-1, -1, rn, -1, -1);
            // The log event carries the field id so the creation is recorded against that field.
            LogEvent logDb = LogEvent.of(712).withId(rn);
            // The id returned by Update replaces the -1 placeholder on the script object.
            scr.id = scr.new Update(q, logDb).result();
            // If Update also returns -1, the caller gets null instead of a script with an invalid
            // id.
            return scr.id == -1 ? null : scr;
        });
    }
    /** {@link IMine#scriptAttrs} */
    public List<Attr> scriptAttrs(int type) {
        return client.run(q -> q.imine().scriptAttrs(type));
    }
    /** {@link IMine#calcedAttrsForTable} */
    public List<CalcAttr> calcedAttrsForTable(long node, int ida) {
        return client.run(q -> q.imine().calcedAttrsForTable(node, ida));
    }
    /** {@link ScriptRun#runUI} */
    public Script.Result runScript(ScriptRun srun) {
        return client.run(srun::runUI);
    }
    /** {@link ScriptRun#resumeUI} */
    public Script.Result resumeScript(ScriptRun srun) {
        return client.run(srun::resumeUI);
    }
    /** {@link ScriptRun#runTaskRest} */
    public void runTaskScript(ScriptRun srun) {
        client.runC(srun::runTaskRest);
    }
    /** {@link Script.DelType#act} */
    public void delTypeScript(Script script) {
        client.runC(q -> script.new DelType(q).act());
    }
    /** {@link Script.Update#result} */
    public int setScript(Script script, LogEvent log) {
        // Update returns the script id, cast here to a primitive int.
        return (int) client.run(q -> script.new Update(q, log).result());
    }
    /** {@link Script.Del#act} */
    public void delScript(int id, LogEvent log) {
        // ofId builds a script from its id alone, which is enough for Del to target it.
        client.runC(q -> Script.ofId(id).new Del(q, log).act());
    }
    /** {@link Script.SetData#act} */
    public boolean setScriptData(int script, Script data, LogEvent log) {
        // The script is addressed by id, while data holds the new content; the boolean comes from
        // the act call.
        return (boolean) client.run(q -> Script.ofId(script).new SetData(q, data, log).act());
    }
    /** {@link User#attrDBData} получение значения поля для пользователя */
    public Object userAttrVal(int attr, long user) {
        // The user model is built from the id alone and reads the field value on the current
        // connection.
        return client.run(q -> User.of(user).attrDBData(attr, q));
    }
    /** {@link CalcAttr#calcParentAll} */
    public void calcParentAttrs(long node) {
        client.runC(q -> CalcAttr.calcParentAll(node, q));
    }
    /** {@link Attr#calc} */
    public Object calcAttr(Attr attr, long node, Map<Integer, Object> vals) {
        return client.run(q -> attr.calc(node, vals, q));
    }
    /** {@link Cond#check} */
    public boolean calcConds(Cond cnd, long node) {
        // Only the node and the connection are supplied; the first and third arguments of check
        // are always null from this entry point.
        return (boolean) client.run(q -> cnd.check(null, node, null, q));
    }
    /** {@link Rest#run} */
    public Map<String, String> apiExecute(Rest rest, boolean kafka, Map<String, Object> argMap) {
        // rest.run takes the arguments map first and the kafka flag second, the reverse of this
        // method's parameter order.
        return client.run(q -> rest.run(argMap, kafka, q));
    }
    /** {@link Node#fixNode} */
    public void fixNode(long parent, long child, boolean fix) {
        // The action runs on the child node, with the parent id and the flag passed as arguments.
        client.runC(q -> Node.of(child).fixNode(parent, fix, q));
    }
}
