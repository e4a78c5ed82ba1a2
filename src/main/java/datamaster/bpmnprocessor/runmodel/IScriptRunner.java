/*
 * Defines the callbacks a running process instance uses to reach its host: scripts, model data,
 * tasks, timers, user lookup, mail, REST calls, state saving and subprocess launch. BPMNRunner
 * implements it, with one object serving one process instance per run.
 */
package datamaster.bpmnprocessor.runmodel;

import datamaster.utils.structs.ProtoBpmn;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IScriptRunner {
	/**
	 * In BPMNRunner, returns the script's output variables by name plus SYS_RETURN, or null when
	 * the attribute has no script.
	 */
	Map<String, Object> runScript(int attr, Map<String, Object> vars, RunProcess process);
	byte[] json(int id);
	ProtoBpmn bpmn(int id);
	void kill(RunProcess process);
	void killTask(String guid, long startUser, int task);
	void mail(Object to, String from, String subject, String body);
	int initTask(long user, int model, String taskGuid, String name, String form, Date due, long startUser, String guid, String processName, int priority);
	String userName(long id);
	long userId(String user);
	String userLogin(long id);
	long userWork(long id);
	void finish(String guid, byte[] json, RunProcess process, Map<String, Object> mpRet);
	boolean addTaskTimer(int taskId, long date, String timerGuid, String bpmnGuid);
	void delTimers(String guid, int task);
	void log(String data, Exception ex, Object... args);
	void save(String guid, byte[] data);
	String configLink();
	/**
	 * In BPMNRunner, a failed call is logged and yields null instead of throwing.
	 */
	List<String> callRest(String url, String command,
	                      Map<String, String> vars, Map<String, String> headers, String body);
	/**
	 * In BPMNRunner, returns false when the named subprocess is not found, cannot be loaded or
	 * cannot be serialized; otherwise it starts the subprocess asynchronously.
	 */
	boolean startSubProcess(String subProcessId, Map<String, Object> vars, long user, String parentGuid, String parentSubProcessId);
	/**
	 * Reports whether the stored instance has been marked stopped.
	 */
	boolean isStopped();
}
