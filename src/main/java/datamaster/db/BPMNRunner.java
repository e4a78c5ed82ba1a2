/*
 * Resumes a stored BPMN process instance on its own thread and answers the IScriptRunner callbacks
 * for it. The static resume methods choose one of four start modes: plain resume, task completion
 * with variables, timer firing, and return from a child subprocess. Each mode builds a runner
 * around a ConnectItem, which run closes when it ends. run serialises work per guid through a lock
 * object, marks the instance resumed, calls the matching RunProcess method that calls back into
 * this class, and then writes the state back unless the process finished.
 */
package datamaster.db;

import datamaster.bpmnprocessor.model.bpmn.BpmnModel;
import datamaster.bpmnprocessor.runmodel.IScriptRunner;
import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.db.clients.Client;
import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.Bpmn;
import datamaster.db.script.ScriptRun;
import datamaster.db.structs.Mail;
import datamaster.utils.DMUtils;
import datamaster.utils.RestCaller;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;
import datamaster.utils.structs.ProtoBpmn;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BPMNRunner implements Runnable, IScriptRunner {

	/**
	 * Guids whose run is in progress in this JVM, shared by all runners; clean passes this set to
	 * the freezed query.
	 */
	private final static Set<String> running = ConcurrentHashMap.newKeySet();
	/**
	 * One monitor object per guid, so runners for the same process execute one at a time while
	 * different processes run in parallel.
	 */
	private final static Map<String, Object> locks = new ConcurrentHashMap<>();
	/**
	 * Number of runners per guid that hold or wait for its monitor, guarded by locks; the monitor
	 * is dropped from locks when this count reaches zero.
	 */
	private final static Map<String, Integer> lockUsers = new HashMap<>();
	private final ConnectItem con;
	/**
	 * 0 is plain resume, 1 is a task with variables, 2 is a timer, and 3 is returning to a parent
	 * after a subprocess.
	 */
	private final int startMode;
	private final String guid;
	private final String timer;
	private final int task;

	/**
	 * Every resume spawns a new thread, and the runner takes ownership of the ConnectItem and
	 * closes it, so callers hand over a copy, as startSubProcess does.
	 */
	public static void resume(ConnectItem con, String guid) {
		new Thread(new BPMNRunner(con, guid)).start();
	}

	public static void resume(Client client, String guid, int task, Map<String, Object> vars) {
		new Thread(new BPMNRunner(client.connectItem(), guid, task, vars)).start();
	}

	public static void resumeTimer(ConnectItem con, String guid, String timer, int task) {
		new Thread(new BPMNRunner(con, guid, timer, task)).start();
	}

	public static void resumeSubProcess(ConnectItem con, RunProcess process, Map<String, Object> outVars) {
		new Thread(new BPMNRunner(con, process, outVars)).start();
	}

	/**
	 * For each process returned by freezed, marks it finished now, logs it, runs the termination
	 * script, kills its tasks, stops it and indexes it.
	 */
	public static void clean(ConnectItem con) {
		List<RunProcess> processes = con.ibpmn().freezed(running);
		StreamDM.streamDM(processes)
			.forEach(pr -> {
				pr.finished = true;
				pr.finishTimeLD = LocalDateTime.now();
				pr.toLog("Exception", 1, -1L, -1, "", 46, pr.processName);
				bpmnTerminate(pr, con);
				con.ibpmn().stop(pr.guid);
				pr.addToSolr(con);
			});
	}

	public static void bpmnTerminate(RunProcess process, ConnectItem con) {
		// -1 from terminateScript or attrScriptId means there is no termination script, and only
		// the task killing below runs.
		int ida = BpmnModel.terminateScript(con.ibpmn().json(process.modelId));
		if (ida != -1) {
			int eventId = con.imine().attrScriptId(ida);
			if (eventId != -1) {
				// The script runs on a separate copy of the connection, which try-with-resources
				// closes, with the process variables as its card.
				try (ConnectItem ci = con.copy()) {
					Map<Object, Object> card = process.vars == null ? null : StreamMap.streamMap(process.vars).toMap(key -> key, val -> val);
					ScriptRun sr = ScriptRun.of(0L, eventId, ida).withCard(card);
					sr.runTaskRest(ci);
				}
			}
		}
		// Active tasks are killed whether or not a termination script ran.
		StreamDM.streamDM(process.activeTasks())
				.forEach(id -> con.ibpmn().killTask(process.guid, id));
	}

	/**
	 * computeIfAbsent followed by get gives every caller the same object for a given guid.
	 */
	private static Object syncRun(String guid) {
		synchronized (locks) {
			lockUsers.merge(guid, 1, Integer::sum);
			locks.computeIfAbsent(guid, key -> new Object());
			return locks.get(guid);
		}
	}

	private static void releaseRun(String guid) {
		synchronized (locks) {
			if (lockUsers.merge(guid, -1, Integer::sum) <= 0) {
				lockUsers.remove(guid);
				locks.remove(guid);
			}
		}
	}

	@Override
	public void run() {
		synchronized (syncRun(guid)) {
			try {
				// A resumed flag makes the runner leave without touching the process. This runner
				// clears its own flag before releasing the lock, so a queued runner for the same
				// guid proceeds afterwards.
				if ((con == null) || con.ibpmn().isResumed(guid)) {
					return;
				}
				RunProcess process = con.ibpmn().process(guid);
				if (process == null) {
					errorRun(null);
					return;
				}
				// Added to running before the resume flag is set, and always removed in finally.
				running.add(guid);
				con.ibpmn().resume(guid, true);
				process.serverId = con.serverId();
				boolean bResume;
				if (startMode == 0) {
					bResume = process.resume(this);
				} else if (startMode == 1) {
					bResume = process.resume(this, task, vars);
				} else if (startMode == 2) {
					bResume = process.resumeTimer(this, timer, task);
				} else {
					bResume = process.resumeSubProcess(this, subProcessId, vars);
				}
				// The flag and serverId are reset only on normal return; an exception goes to
				// errorRun, which stops the process.
				con.ibpmn().resume(guid, false);
				process.serverId = -1;
				// false means the RunProcess could not resume, so the instance is stopped. A
				// finished process is not saved here because finish already stored its final data.
				if (!bResume) {
					errorRun(null);
				} else if (!process.finished) {
					con.ibpmn().setRun(guid, process.toByteArray());
				}
			} catch (Exception ex) {
				errorRun(ex);
			} finally {
				running.remove(guid);
				releaseRun(guid);
				if (con != null) {
					// The runner owns its connection and closes it on every path.
					con.close();
				}
			}
		}
	}

	/**
	 * Only the mode 3 constructor sets this; other modes keep "".
	 */
	private String subProcessId = "";
	private final Map<String, Object> vars;

	private BPMNRunner(ConnectItem con, String guid) {
		this.con = con;
		this.guid = guid;
		this.startMode = 0;
		this.task = -1;
		this.vars = null;
		this.timer = null;
	}

	private BPMNRunner(ConnectItem con, String guid, int task, Map<String, Object> vars) {
		this.con = con;
		this.guid = guid;
		this.startMode = 1;
		this.task = task;
		this.vars = vars;
		this.timer = null;
	}

	private BPMNRunner(ConnectItem con, String guid, String timer, int task) {
		this.con = con;
		this.guid = guid;
		this.startMode = 2;
		this.task = task;
		this.vars = null;
		this.timer = timer;
	}

	/**
	 * Targets the parent instance: guid is the parent's guid, and outVars are the child's results,
	 * which are null when the child was killed.
	 */
	private BPMNRunner(ConnectItem con, RunProcess process, Map<String, Object> outVars) {
		this.con = con;
		this.guid = process.parentGuid;
		this.startMode = 3;
		this.task = -1;
		this.vars = outVars;
		this.timer = null;
		this.subProcessId = process.parentSubProcessId;
	}

	/**
	 * ex may be null when the failure is a false return rather than an exception.
	 */
	private void errorRun(Exception ex) {
		con.ibpmn().stop(guid);
		DMUtils.toLog("BPMNRunner.errorRun", ex, new Object[] {con.db(), guid});
	}

	@Override
	public Map<String, Object> runScript(int attr, Map<String, Object> vars, RunProcess process) {
		// A negative script id means the attribute has no script, and the caller gets null rather
		// than an empty map.
		int eventId = con.imine().attrScriptId(attr);
		if (eventId < 0) {
			return null;
		}
		Map<Object, Object> mapObjects = vars == null ? null : StreamMap.streamMap(vars)
			.filterVal(Objects::nonNull)
			.toMap(key -> key, val -> val);
		// SYS_STARTOBJECT, when present, must hold a Long; it becomes the script's object id, with
		// -1 otherwise.
		long idn = vars == null ? -1L : (Long) vars.getOrDefault("SYS_STARTOBJECT", -1L);
		ScriptRun sr = ScriptRun.of(idn, eventId, attr)
						.withCard(mapObjects);
		sr.runProcess(process, con);
		Map<Integer, Object> mVars = sr.scriptVars();
		Map<String, Object> mpRes;
		if (DMUtils.isEmpty(mVars)) {
			mpRes = new HashMap<>();
		} else {
			// Only script objects with order at least 1000, notes wrapped in braces and a value in
			// mVars become outputs. Example: notes "{total}" with value 5 gives "total"=5, and a
			// null value gives "".
			List<datamaster.db.dataobjects.Script.Object> lVars = con.imine().scriptObjects(sr.scriptId());
			List<datamaster.db.dataobjects.Script.Object> fvars = StreamDM.streamDM(lVars)
				.filter(eoi -> (eoi.order >= 1000) && DMUtils.wrapped(eoi.notes, "{", "}") && mVars.containsKey(eoi.varId())).toList();

					mpRes = StreamDM.streamDM(fvars)
				.toMap(eoi -> eoi.notes.substring(1, eoi.notes.length() - 1), eoi -> {
					Object val = mVars.getOrDefault(eoi.varId(), "");
					return val == null ? "" : val;
				});
		}
		// SYS_RETURN is always present, even when no variables were returned.
		mpRes.put("SYS_RETURN", DMUtils.assertNull(sr.result.message));
		return mpRes;
	}

	@Override
	public boolean startSubProcess(String processName, Map<String, Object> mpInput, long startUser, String parentGuid, String parentSubProcessId) {
		List<Bpmn> processes = con.ibpmn().subProcesses();
		Bpmn bpmn = (Bpmn) StreamDM.streamDM(processes)
				.filterFirst(b -> b.name.equals(processName));
		if (bpmn == null) {
			return false;
		}
		bpmn = con.ibpmn().item(bpmn.id);
		if (bpmn == null) {
			return false;
		}
		Map<String, Object> mp = new HashMap<>();
		StreamDM.streamDM(bpmn.vars)
				.forEach(bvi -> mp.put(bvi.name, mpInput.containsKey(bvi.name) ? mpInput.get(bvi.name) : bvi.startValue));
		RunProcess process = RunProcess.start(startUser, bpmn.id, mp);
		process.parentGuid = parentGuid;
		process.parentSubProcessId = parentSubProcessId;
		process.infoMap = new HashMap<>();
		byte[] buf = process.toByteArray();
		if (buf == null) {
			return false;
		}
		con.ibpmn().start(startUser, process.guid, buf);
		// Persists first, then resumes on a new thread with its own connection copy, so this call
		// returns without waiting for the child.
		resume(con.copy(), process.guid);
		return true;
	}

	@Override
	public byte[] json(int id) {
		return con.ibpmn().json(id);
	}

	@Override
	public ProtoBpmn bpmn(int id) {
		return con.ibpmn().item(id).proto();
	}

	@Override
	public void kill(RunProcess process) {
		bpmnTerminate(process, con);
		con.ibpmn().stop(process.guid);
		process.addToSolr(con);
		// A killed child still resumes its parent, passing null as output variables.
		if (DMUtils.isNotEmpty(process.parentGuid)) {
			resumeSubProcess(con.copy(), process, null);
		}
	}

	@Override
	public void mail(Object to, String from, String subject, String body) {
		String mail = userMail(to);
		if (DMUtils.isNotEmpty(mail)) {
			Mail.of(mail, subject, body).withFrom(from).send(con);
		}
	}

	@Override
	public int initTask(long user, int model, String taskGuid, String name, String form, Date due, long startUser, String guid, String processName, int priority) {
		Bpmn.Task bt = new Bpmn.Task();
		if (due != null) {
			bt.dueDate = due.getTime();
		}
		bt.form = form;
		bt.model = model;
		bt.user = user;
		bt.priority = priority;
		bt.bpmnGuid = guid;
		bt.bpmnName = processName;
		bt.startDate = new Date().getTime();
		bt.startUser = con.iadmin().userTitle(startUser);
		bt.guid = taskGuid;
		bt.name = name;
		return con.ibpmn().createTask(bt);
	}

	private String userMail(Object oval) {
		// Integer or Long values are treated as user ids and looked up, so 42 returns user 42's
		// mail. Any other value is converted by assertNull and used as the address directly.
		if (!(oval instanceof Integer || oval instanceof Long)) {
			return DMUtils.assertNull(oval);
		}
		long user = oval instanceof Integer ? (Integer) oval : (Long) oval;
		return con.iadmin().userMail(user);
	}

	@Override
	public String userName(long id) {
		return con.iadmin().userTitle(id);
	}

	@Override
	public long userId(String name) {
		return con.iadmin().userIdByLogin(name);
	}

	@Override
	public String userLogin(long id) {
		return con.iadmin().login(id);
	}

	@Override
	public long userWork(long id) {
		// Returns the id unchanged when that user has a non-empty login, otherwise -1.
		String checkLogin = con.iadmin().login(id);
		if (DMUtils.isNotEmpty(checkLogin)) {
			return id;
		}
		return -1L;
	}

	@Override
	public void finish(String guid, byte[] data, RunProcess process, Map<String, Object> outVars) {
		// The final state is stored before the parent is resumed, so the parent sees a finished
		// child.
		con.ibpmn().finished(guid, data);
		if (DMUtils.isNotEmpty(process.parentGuid)) {
			resumeSubProcess(con.copy(), process, outVars);
		}
	}

	@Override
	public boolean addTaskTimer(int task, long date, String timerGuid, String bpmnGuid) {
		return con.ibpmn().addTaskTimer(task, date, timerGuid, bpmnGuid);
	}

	@Override
	public void delTimers(String guid, int task) {
		con.ibpmn().delTimers(guid, task);
	}

	@Override
	public void killTask(String guid, long startUser, int task) {
		con.ibpmn().killTask(guid, task);
	}

	@Override
	public void log(String data, Exception exception, Object... argc) {
		// argc is passed as one array element after the database name, not spread out.
		DMUtils.toLog(data, exception, new Object[] {con.db(), argc});
	}

	@Override
	public String configLink() {
		return con.linkBpmn();
	}

	@Override
	public void save(String guid, byte[] data) {
		con.ibpmn().setRun(guid, data);
	}

	@Override
	public List<String> callRest(String url, String command, Map<String, String> vars, Map<String, String> headers, String body) {
		try {
			// Any failure is logged with this runner's guid, and null is returned, so callers must
			// handle null.
			return RestCaller.restCallCore(url, command, vars, headers, body);
		} catch (Exception ex) {
			DMUtils.toLog("BPMNRunner.callRest", ex, new Object[] {con.db(), guid});
			return null;
		}
	}

	@Override
	public boolean isStopped() {
		return con.ibpmn().isStopped(guid);
	}

}
