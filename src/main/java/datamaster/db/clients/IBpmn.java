/*
 * Declares storage for BPMN process definitions, with their json, png and svg forms and
 * publishing, for running process instances addressed by a String guid, and for their tasks,
 * timers and group permissions. The default methods tie instance data to the connection returned
 * by iconn: process restores a running instance, preferring stored bytes and falling back to the
 * Solr store, and finished archives a completed one.
 */
package datamaster.db.clients;

import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.db.dataobjects.Bpmn;
import datamaster.db.structs.ProcessQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IBpmn {

   int add(String name);
   boolean del(int bpmnId);
   boolean set(int bpmnId, byte[] data);
   List<Bpmn> all(boolean active, long user, boolean admin);
   Bpmn item(int bpmnType);

   /**
    * Имя указанного процесса
    * @param bpmnType идентификатор процесса
    */
   String name(int bpmnType);
   byte[] json(int bpmnId);
   byte[] png(int bpmnId);
   byte[] svg(int bpmnId);
   boolean setJson(int bpmnType, byte[] data);
   void setPng(int bpmnId, byte[] data);
   boolean setSvg(int bpmnId, byte[] data);

   /**
    * Опубликовать процесс
    */
   boolean publish(int bpmnId, boolean publish);
   void start(long user, String guid, byte[] val);
   byte[] processData(String guid);
   void stop(String guid);
   void setRun(String guid, byte[] data);
   List<Bpmn.Task> tasks();
   void processes(ProcessQuery processQuery);
   Bpmn.Task task(int bpmnId, String id);
   int createTask(Bpmn.Task task);
   boolean addTaskTimer(int taskId, long time, String guid, String data);
   void delTimers(String guid, int taskId);
   void killTask(String guid, int task);
   boolean denyProcessRight(long user, boolean admin, int operation, int model);

   /**
    * Завершить выполнение задачи
    */
   boolean finishTask(String guid, int task, Map<String, String> vars, Bpmn.Task bti);
   List<Bpmn> subProcesses();
   List<String> allowGroups(int operation, int model);
   boolean setAllowGroup(int operation, int model, long group, boolean allow);
   boolean isResumed(String guid);
   void stopRequest(String guid);
   default RunProcess process(String guid) {
      // When processData(guid) returns null, the bytes come from iconn().solrBpmn().process(guid)
      // instead; restore always receives whichever bytes were found last, even null if neither
      // source had any.
      byte[] result = processData(guid);
      // нет данных в базе - берём из Solr
      if (result == null) {
         result = iconn().solrBpmn().process(guid);
      }
      return RunProcess.restore(result);
   }

   default void finished(String guid, byte[] data) {
      RunProcess run = RunProcess.restore(data);
      // When restore yields null, nothing is stopped or archived; otherwise stop(guid) runs first
      // and only then is the run passed to addToSolr with the connection from iconn.
      if (run != null) {
         stop(guid);
         run.addToSolr(iconn());
      }
   }

   void resume(String guid, boolean active);
   boolean isStopped(String guid);
   List<RunProcess> freezed(Set<String> guids);
   ConnectItem iconn();

}
