/*
 * Holds one REST endpoint definition: an HTTP method index, a path, and a JSON config that
 * parseJson unpacks into variable lists, input/output mappings for a main and a catch script
 * function, and start values. Instances come from a database row, from JSON, or from the
 * factories, and parseJson must run before run, internalVars or fillUriVars read those
 * collections. findCore matches a request's method and path to a stored endpoint, and run then
 * executes its script, logs the call and falls back to the catch function on failure. The inner
 * action classes wrap storage changes in LogEvent.ActConf, reading and writing the enclosing
 * instance's id and name.
 */
package datamaster.db.dataobjects;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.clients.ConnectItem;
import datamaster.db.logs.LogEvent;
import datamaster.db.script.ScriptRun;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.sql.ISqlRow;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Rest {
	/**
	 * -1 means not yet stored; Update treats -1 as a new endpoint and replaces it with the id
	 * returned by setRest.
	 */
	public int id = -1;
	public String name = "";
	public String path = "";
	/**
	 * Index into MODES (0 is GET, 1 is POST, and so on); modeStr returns "" for any index outside
	 * the list.
	 */
	public int mode = 0;
	public String json = "";
	public boolean bLog = true;
	public int auth = 0;
	public long user = -1L;
	public String uri = "";
	/**
	 * Entries are [variable name, default value]. Each list and mpStart stays null until parseJson
	 * runs, and every parse replaces them with fresh collections.
	 */
	public List<String[]> vars = null;
	public int fun = -1;
	public int funCatch = -1;
	/**
	 * Pairs of [var1, var2]. For inputs, var1 parsed as an integer and negated becomes the script
	 * variable key, and var2 names the request value; for outputs, var1 is the response name and
	 * var2 the script result variable.
	 */
	public List<String[]> inputFun = null;
	public List<String[]> outputFun = null;
	public List<String[]> inputCatchFun = null;
	public List<String[]> outputCatchFun = null;
	public String comment = "";
	public String funName = "";
	public String funCatchName = "";
	public boolean sync = true;
	public Map<String, String> mpStart = null;
	/**
	 * Not written by toJson; funEventId is resolved by findCore and used by run for the main
	 * function.
	 */
	public int folder = -1; // not in json
	public int funEventId = -1; // not in json
	public LocalDateTime runTime = null; // not in json

	public static final String SYS_REQUEST_URL = "SYS_REQUEST_URL";
	public static final String SYS_REQUEST_HEADERS = "SYS_REQUEST_HEADERS";
	public static final String SYS_REQUEST_BODY = "SYS_REQUEST_BODY";
	public static final String SYS_RESPONSE_STATUS = "SYS_RESPONSE_STATUS";
	public static final String SYS_RESPONSE_HEADERS = "SYS_RESPONSE_HEADERS";
	public static final String SYS_RESPONSE_BODY = "SYS_RESPONSE_BODY";
	
	/**
	 * The list order defines the stored mode integers and the lookup in findCore, so reordering it
	 * changes the meaning of existing modes.
	 */
	private static final List<String> MODES = List.of("GET", "POST", "PUT", "DELETE", "PATCH");

	public static Rest of(int id, String name, int mode) {
		Rest rst = new Rest();
		rst.id = id;
		rst.name = name;
		rst.mode = mode;
		return rst;
	}

	public static Rest path(int id, String path) {
		Rest rst = new Rest();
		rst.id = id;
		rst.path = path;
		return rst;
	}	
	
	/**
	 * parseJson must come first because fun and funCatch are read from data; con is dereferenced
	 * only when one of them is set, and the looked-up names overwrite any names stored in the
	 * JSON.
	 */
	public static Rest of(int id, String name, int mode, String path, String data, int folder, ConnectItem con) {
		Rest rst = of(id, name, mode);
		rst.path = path;
		rst.parseJson(data);
		if (rst.fun != -1)
			rst.funName = con.iconf().attrName(rst.fun);
		if (rst.funCatch != -1)
			rst.funCatchName = con.iconf().attrName(rst.funCatch);
		rst.folder = folder;
		return rst;
	}
	
	public static Rest of(int id) {
		return of(id, "", 0);
	}

	/**
	 * Columns are read by position: 0 name, 1 path, 2 mode, 3 the JSON config as bytes.
	 */
	public static Rest initRow(int id, ISqlRow row) {
		Rest rs = new Rest();
		rs.id = id;
		rs.name = row.sval0();
		rs.path = row.sval(1);
		rs.mode = row.ival(2);
		rs.parseJson(DMUtils.toStr(row.bytes(3)));
		return rs;
	}
	
	public String modeStr() {
		return mode >= 0 && mode < MODES.size() ? MODES.get(mode) : "";
	}

	public static Rest fromJson(String data) {
		JsonNode jn = JsonWorker.jsonNode(data);
		return fromJson(jn, data);
	}
	
	/**
	 * Non-empty data is parsed again as text instead of using jn; json is then cleared, and any
	 * exception while reading returns null.
	 */
	public static Rest fromJson(JsonNode jn, String data) {
		if (jn == null)
			return null;
		try {
			Rest rs = of(-1);
			if (jn.has("name"))
				rs.name = jn.get("name").asText();
			if (jn.has("path"))
				rs.path = jn.get("path").asText();
			if (jn.has("mode"))
				rs.mode = jn.get("mode").asInt(0);
			if (DMUtils.isNotEmpty(data))
				rs.parseJson(data);
			else
				rs.parseJson(jn);
			rs.json = ""; // not from object!
			return rs;
		} catch (Exception ex) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> run(Map<String, Object> requestMap, boolean kafka, ConnectItem con) {
		Map<Integer, Object> vars = apiParams(requestMap, false);
		ScriptRun scriptRun = ScriptRun.fun(funEventId, fun).withVars(vars);
		if (kafka)
			scriptRun.runTaskRest(con);
		else
			scriptRun.runRest(this, con);

		Script.Result sr = scriptRun.result;
		// The catch function runs only when the main result is false and funCatch is set; without
		// a catch function, a failed main run still returns its own outputs.
		boolean funCatchDone = !sr.result() && funCatch != -1;
		// The logged info value is 0 when the catch path is taken and 1 otherwise.
		if (bLog)
			LogEvent.of(316)
			.withId(id)
			.withDetails(DMUtils.assertNull(requestMap.get(SYS_REQUEST_URL)))
			.withInfo(funCatchDone ? 0 : 1, new String[0]).write(con);
		
		if (!funCatchDone) {
			// Only outputFun pairs naming a SYS_RESPONSE_* variable are returned, keyed by that
			// name and valued from the script result variable in pair[1].
			return StreamDM.streamDM(outputFun)
					.filter(pair -> isSystemResponse(pair[0]))
					.toMap(pair -> pair[0], pair -> scriptRun.resVarValue(pair[1]));
		}

		// try catch function
		vars = apiParams(requestMap, true);
		// Unlike the main function, whose event id comes from funEventId, the catch function's
		// event id is looked up on every failed call.
		int catchEventId = con.imine().attrScriptId(funCatch);
		ScriptRun scriptRunCatch = ScriptRun.fun(catchEventId, funCatch).withVars(vars);		
		if (kafka)
			scriptRunCatch.runTaskRest(con);
		else
			scriptRunCatch.runRest(this, con);
		
		return StreamDM.streamDM(outputCatchFun)
				.filter(pair -> isSystemResponse(pair[0]))
				.toMap(pair -> pair[0], pair -> scriptRunCatch.resVarValue(pair[1]));
	}
	
	/**
	 * Example: inputFun pair ["3", "city"] with vars entry ["city", "Paris"] and no "city" in
	 * requestMap gives {-3: "Paris"}; a name absent from both vars and the request maps to "".
	 */
	private Map<Integer, Object> apiParams(Map<String, Object> requestMap, boolean isCatch) {
		if (isCatch && funCatch == -1)
			return new HashMap<>();
		
		Map<Integer, Object> params = new HashMap<>();
		List<String[]> paramsList = isCatch ? inputCatchFun : inputFun;
		StreamDM.streamDM(paramsList)
		.forEach(pair -> {
			String[] match = StreamDM.streamDM(vars).filterFirst(arr -> arr[0].equals(pair[1]));
			Object val;
			if (match == null)
				val = requestMap.getOrDefault(pair[1], "");
			else
				val = requestMap.getOrDefault(match[0], match[1]);
			params.put(-DMUtils.parseInt(pair[0]), val);
		});
		
		return params;
	}

	/**
	 * Keeps the raw text in json so it can be stored; a null node from unparseable text still
	 * leaves empty collections.
	 */
	private void parseJson(String data) {
		json = data;
		JsonNode jn = JsonWorker.jsonNode(json);
		parseJson(jn);
	}
	
	private void parseJson(JsonNode jn) {
		// Collections are reset even when jn is null, while scalar fields keep their previous
		// values whenever their keys are absent.
		vars = new ArrayList<>();
		inputFun = new ArrayList<>();
		outputFun = new ArrayList<>();
		inputCatchFun = new ArrayList<>();
		outputCatchFun = new ArrayList<>();
		mpStart = new HashMap<>();

		if (jn != null) {
			if (jn.has("bLog")) bLog = jn.get("bLog").asBoolean(true);
			if (jn.has("auth")) auth = jn.get("auth").asInt(0);
			if (jn.has("user")) user = jn.get("user").asLong(-1);
			if (jn.has("uri")) uri = jn.get("uri").asText();
			if (jn.has("vars")) {
				// Each element must carry "var"; "def" is optional and defaults to "".
				StreamDM.streamDM(jn.get("vars").spliterator())
				.forEach(node -> vars.add(new String[] {node.get("var").asText(), 
						node.has("def") ? node.get("def").asText() : ""}));
			}

			if (jn.has("fun")) fun = jn.get("fun").asInt(-1);
			if (jn.has("funCatch")) funCatch = jn.get("funCatch").asInt(-1);
			if (jn.has("funName")) funName = jn.get("funName").asText();
			if (jn.has("funCatchName")) funCatchName = jn.get("funCatchName").asText();
			if (jn.has("comment")) comment = jn.get("comment").asText();
			if (jn.has("sync")) sync = jn.get("sync").asBoolean(true);
			parseFunVars("inputFun", inputFun, jn);
			parseFunVars("outputFun", outputFun, jn);
			parseFunVars("inputCatchFun", inputCatchFun, jn);
			parseFunVars("outputCatchFun", outputCatchFun, jn);
			
			if (jn.has("start")) {
				// Each element must carry both "key" and "val".
				StreamDM.streamDM(jn.get("start").spliterator())
				.forEach(node -> mpStart.put(node.get("key").asText(), node.get("val").asText()));
			}
			
		}
	}
	
	private void parseFunVars(String field, List<String[]> data, JsonNode jn) {
		if (jn.has(field)) {
			StreamDM.streamDM(jn.get(field).spliterator())
			.forEach(node -> data.add(new String[] {node.get("var1").asText(), node.get("var2").asText()}));
		}
	}
	
	/**
	 * Serializes only the stored part (no id, name, path or mode) into json and returns this so
	 * setRest receives the updated instance.
	 */
	private Rest convert() {
		// only stored parts
		json = toJson(false).toString();
		return this;
	}

	/**
	 * Empty lists and maps are left out; parseJson recreates them as empty, so an export followed
	 * by fromJson keeps the same content. isExport adds the identifying fields.
	 */
	public ObjectNode toJson(boolean isExport) {
		ObjectNode on = JsonWorker.object("bLog", bLog, "auth", auth, "user", user, "uri", uri,
				"fun", fun, "funCatch", funCatch,
				"comment", comment, "sync", sync,
				"funName", funName, "funCatchName", funCatchName);
		if (DMUtils.isNotEmpty(vars)) {
			ArrayNode an = on.putArray("vars");
			vars.forEach(s -> an.add(JsonWorker.object("var", s[0], "def", 
					DMUtils.assertNull(s[1]))));
		}
		convertFunVars("inputFun", inputFun, on);
		convertFunVars("outputFun", outputFun, on);
		convertFunVars("inputCatchFun", inputCatchFun, on);
		convertFunVars("outputCatchFun", outputCatchFun, on);
		if (!DMUtils.isEmpty(mpStart)) {
			ArrayNode an = on.putArray("start");
			mpStart.forEach((key, val) -> an.add(JsonWorker.object("key", key, "val", val)));
		}

		if (isExport) {
			on.put("id", id);
			on.put("name", name);
			on.put("path", path);
			on.put("mode", mode);
		}
		return on;
	}
	
	private void convertFunVars(String field, List<String[]> data, ObjectNode on) {
		if (DMUtils.isNotEmpty(data)) {
			ArrayNode an = on.putArray(field);
			data.forEach(s -> an.add(JsonWorker.object("var1", s[0], "var2", s[1])));
		}
	}

	public static boolean isSystemResponse(String cmd) {
		return SYS_RESPONSE_STATUS.equals(cmd) || SYS_RESPONSE_HEADERS.equals(cmd) || 
				SYS_RESPONSE_BODY.equals(cmd);		
	}

	/**
	 * Response side always gets the three fixed names; request side merges vars names, {name} uri
	 * segments and optionally SYS_REQUEST_*, removes duplicates through the set and sorts.
	 * Example: uri "/users/{id}" with vars [["q",""]] and sys false gives ["id", "q"].
	 */
	public String[] internalVars(boolean isRequest, boolean sys) {
		if (!isRequest)
			return new String[] {SYS_RESPONSE_BODY, SYS_RESPONSE_HEADERS, SYS_RESPONSE_STATUS};
		Set<String> res = new HashSet<>();
		if (DMUtils.isNotEmpty(vars))
			res.addAll(StreamDM.streamDM(vars).mapList(v -> v[0]));	
		if (DMUtils.isNotEmpty(uri)) {
			StreamDM.streamDM(uri.split("/"))
			.forEach(item -> {
				if (DMUtils.wrapped(item, "{", "}"))
					res.add(item.substring(1, item.length() - 1));
			});
		}
		if (sys) {
			res.add(SYS_REQUEST_URL);
			res.add(SYS_REQUEST_HEADERS);
			res.add(SYS_REQUEST_BODY);		
		}
		return StreamDM.streamDM(res)
				.sorted()
				.toArray(String[]::new);
	}

	/**
	 * Literal uri segments are kept and placeholders without a start value are skipped.
	 * Example: uri "/users/{id}", mpStart {id: "7", q: "x"}, vars [["q",""]] gives "/users/7?q=x".
	 * Requires mpStart to be non-null.
	 */
	public String fillUriVars() {
		StringBuilder sb = new StringBuilder();
		if (DMUtils.isNotEmpty(uri)) {
			String[] split = uri.split("/");
			StreamDM.streamDM(split)
			.forEach(item -> {
				String pVal = item;
				if (DMUtils.wrapped(item, "{", "}"))
					pVal = mpStart.getOrDefault(item.substring(1, item.length() - 1), "");
				if (DMUtils.isNotEmpty(pVal))
					sb.append("/").append(pVal);
			});
		}
		if (DMUtils.isNotEmpty(vars)) {
			StreamDM.intRange(0, vars.size(),
					i -> sb.append(i == 0 ? "?" : "&").append(vars.get(i)[0]).append("=")
					.append(mpStart.getOrDefault(vars.get(i)[0], "")));	
		}
		return sb.toString();
	}
	

	/**
	 * Static, so it acts only on the folder ids passed in; parent -1 picks the log item that
	 * carries no parent name.
	 */
	public static class MoveFolder extends LogEvent.ActConf {
		private final int folder;
		private final int parent;
		public MoveFolder(ConnectItem con, int folder, int parent) {
			super(con);
			this.folder = folder;
			this.parent = parent;
		}
		@Override
		protected int logEvent() {
			return 743;
		}
		@Override
		protected long logId() {
			return folder;
		}
		@Override
		protected String logInfo() {
			String fn = con.iconf().restFolderName(folder);
			return parent == -1 ? item(0, fn) :
				item(1, fn, con.iconf().restFolderName(parent));
		}
		@Override
		protected boolean run() {
			return con.iconf().moveRestFolder(folder, parent);
		}	
	}

	/**
	 * Inner action classes share the enclosing id and name; this constructor overwrites name with
	 * the stored endpoint name.
	 */
	public class Move extends LogEvent.ActConf {
		private final int parent;
		public Move(ConnectItem con, int parent) {
			super(con);
			this.parent = parent;
			name = con.iconf().restName(id);
		}
		@Override
		protected int logEvent() {
			return 743;
		}
		@Override
		protected long logId() {
			return id;
		}
		@Override
		protected String logInfo() {
			return parent == -1 ? item(2, name) : 
				item(3, name, con.iconf().restFolderName(parent));
		}
		@Override
		protected boolean run() {
			return con.iconf().moveRest(id, parent);
		}	
	}

	/**
	 * On success run writes the new folder id into the enclosing id; result performs the action
	 * and returns that id, or -1 when addRestFolder fails.
	 */
	public class CreateFolder extends LogEvent.ActConf {
		private final int parent;
		private final String name;
		public CreateFolder(ConnectItem con, int parent, String name) {
			super(con);
			this.parent = parent;
			this.name = name;
		}
		@Override
		protected int logEvent() {
			return 731;
		}
		@Override
		protected long logId() {
			return id;
		}
		@Override
		protected String logInfo() {
			return parent == -1 ? item(4, name) : 
				item(5, name, con.iconf().restFolderName(parent));
		}
		@Override
		protected boolean run() {
			id = con.iconf().addRestFolder(parent, name);
			return id != -1;
		}
		public int result() {
			act();
			return id;
		}
	}

	/**
	 * Treats the enclosing id as a folder id and replaces name with that folder's stored name for
	 * logging.
	 */
	public class DelFolder extends LogEvent.ActConf {
		public DelFolder(ConnectItem con) {
			super(con);
			name = con.iconf().restFolderName(id);
		}
		@Override
		protected int logEvent() {
			return 733;
		}
		@Override
		protected long logId() {
			return id;
		}
		@Override
		protected String logInfo() {
			return item(1, name);
		}
		@Override
		protected boolean run() {
			return con.iconf().delRestFolder(id);
		}
	}

	/**
	 * old is captured at construction, before run renames the folder, so the log can show both
	 * names; noChanges compares it against the enclosing name.
	 */
	public class UpdateFolder extends LogEvent.ActConf {
		private final String old;
		public UpdateFolder(ConnectItem con) {
			super(con);
			old = con.iconf().restFolderName(id);
		}
		@Override
		protected boolean noChanges() {
			return name.equals(old);
		}
		@Override
		protected int logEvent() {
			return 732;
		}
		@Override
		protected long logId() {
			return id;
		}
		@Override
		protected String logInfo() {
			return item(8, old, name);
		}
		@Override
		protected boolean run() {
			return con.iconf().setRestFolderName(id, name);
		}
	}

	/**
	 * isNew is fixed at construction from id, so logging still reports creation after run has
	 * replaced id with the stored id.
	 */
	public class Update extends LogEvent.ActConf {
		final String oldName;
		final boolean isNew;
		public Update(ConnectItem con) {
			super(con);
			isNew = id == -1;
			oldName = isNew ? "" : con.iconf().restName(id);
		}
		@Override
		protected int logEvent() {
			return isNew ? 742 : 743;
		}
		@Override
		protected long logId() {
			return id;
		}
		@Override
		protected String logInfo() {
			if (isNew)
				return item(0, name);
			else if (!oldName.equals(name))
				return item(4, oldName, name);
			else
				return item(5, name);
		}
		@Override
		protected boolean run() {
			id = con.iconf().setRest(convert());
			return id != -1;
		}
		public int result() {
			act();
			return id;
		}
	}

	public class Del extends LogEvent.ActConf {
		public Del(ConnectItem con) {
			super(con);
			name = con.iconf().restName(id);
		}
		@Override
		protected int logEvent() {
			return 744;
		}
		@Override
		protected long logId() {
			return id;
		}
		@Override
		protected String logInfo() {
			return item(0, name);
		}
		@Override
		protected boolean run() {
			return con.iconf().delRest(id);
		}
	}

	/**
	 * Cached lookup; findCore performs the uncached match.
	 */
	public static Rest find(String method, String path, ConnectItem con) {
		return con.cache().apiRest(method, path, con);
	}
	
	public static Rest findCore(String method, String path, ConnectItem con) {
		// The method is upper-cased first, so matching is case-insensitive; an unknown method
		// returns null.
		int methodId = MODES.indexOf(DMUtils.upper(method));
		if (methodId == -1)
			return null;
		List<Rest> methodRests = con.iconf().methodRests(methodId);
		if (DMUtils.isEmpty(methodRests))
			return null;

		// Prefix match by segments, ignoring case: stored "/api/users" splits to ["", "api",
		// "users"] and matches "/api/users/5". The first match in methodRests order wins, so a
		// shorter path listed earlier hides longer ones.
		String[] splitPath = path.split("[/]");
		Rest rRest = StreamDM.streamDM(methodRests)
				.filter(Objects::nonNull)
				.filter(rst -> DMUtils.isNotEmpty(rst.path))
				.filterFirst(rst -> {
					String[] splitRst = DMUtils.assertNull(rst.path).split("[/]");
					if (splitPath.length < splitRst.length)
						return false;
					return StreamDM.intRange(0, splitRst.length)
							.allMatch(i -> splitRst[i].equalsIgnoreCase(splitPath[i]));
				});
		if (rRest == null)
			return null;
		// The matched endpoint is loaded again by id and its function's event id resolved; a
		// negative event id is treated as not found.
		Rest res = con.iconf().rest(rRest.id);
		if (res == null)
			return null;
		res.funEventId = con.imine().attrScriptId(res.fun);
		return res.funEventId < 0 ? null : res;
	}

}
