/*
 * Wraps one client's business-process operations: reading master models and their JSON, PNG and
 * SVG forms, handling running processes and their tasks, starting and stopping processes, reading
 * and erasing the process journal, and setting which domains may use a process. Direct reads and
 * writes go to the client's IBpmn through bpmnF when a value is returned and bpmnC when not.
 * Lifecycle changes build an inner action on a Bpmn made by Bpmn.of and run it inside CLIENT.run
 * or runC with the session object. setBpmnParam and startSilent are built from other methods of
 * this class rather than calling the back end directly.
 */
package datamaster.db.clients.ext;

import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.db.clients.Client;
import datamaster.db.clients.IBpmn;
import datamaster.db.dataobjects.Bpmn;
import datamaster.db.logs.LogFilter;
import datamaster.db.structs.ProcessQuery;
import datamaster.utils.DMUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**Расширитель клиентских операций в части работы с процессами*/
@SuppressWarnings("unused")
public class ExtBpmn 
{
  /**
   * The client every call delegates to. It provides the bpmnF, bpmnC, run and runC entry points,
   * the current user id and the admin flag.
   */
  private final Client CLIENT;
  /**
   * Конструктор по клиенту
   * @param client клиент
   */
  public ExtBpmn(Client client)
  {
    this.CLIENT = client;
  }
  //Общие операции с процессом
  /**Процесс по ид*/
  public Bpmn item(int processId)
  {
    // setBpmnParam treats a null from here as an unknown process and stops without writing.
    return CLIENT.bpmnF(ib -> ib.item(processId));
  }
  /**
   * Json мастермодели
   * @param processId ид мастермодели
   * @return byte[] Json строки
   */
  public byte[] json(int processId)
  {
    return CLIENT.bpmnF(ib -> ib.json(processId));
  }
  /**Png процесса*/
  public byte[] png(int processId)
  {
    return CLIENT.bpmnF(ib -> ib.png(processId));
  }
  /**Svg процесса*/
  public byte[] svg(int processId)
  {
    return CLIENT.bpmnF(ib -> ib.svg(processId));
  }
  /**Запись Png в процесс*/
  public void setPng(int processId, byte[] icon)
  {
    CLIENT.bpmnC(ib -> ib.setPng(processId, icon));
  }
  /**Запись Svg в процесс*/
  public boolean setSvg(int processId, byte[] svg)
  {
    // Unlike setPng, it goes through bpmnF because IBpmn.setSvg yields a flag, which is returned.
    return CLIENT.bpmnF(ib -> ib.setSvg(processId, svg));
  }
  //Задачи и процессы
  /**Запущенный процесс по guid*/
  public RunProcess process(String processGuid)
  {
    return CLIENT.bpmnF(ib -> ib.process(processGuid));
  }
  /**
   * Запись процесса
   * @param processGuid guid процесса
   * @param state состояние процесса
   */
  public void setRun(String processGuid, byte[] state)
  {
    // The state bytes are handed to IBpmn.setRun unchanged for the given guid.
    CLIENT.bpmnC(ib -> ib.setRun(processGuid, state));
  }
  /**каталог задач*/
  public List<Bpmn.Task> tasks()
  {
    return CLIENT.bpmnF(IBpmn::tasks);
  }
  /**
   * Состояние задачи
   * @param iStart ид задачи
   * @param guid guid процесса
   * @return задача
   */
  public Bpmn.Task task(int iStart, String guid)
  {
    return CLIENT.bpmnF(ib -> ib.task(iStart, guid));
  }
  /**
   * Удаление задачи
   * @param guid guid процесса
   * @param iStart ид задачи
   */
  public void killTask(String guid, int iStart)
  {
    CLIENT.bpmnC(ib -> ib.killTask(guid, iStart));
  }
  /**каталог подпроцессов*/
  public List<Bpmn> subProcesses()
  {
    return CLIENT.bpmnF(IBpmn::subProcesses);
  }
  /**
   * Создание мастерпроцесса
   * @param processName Название заготовки процесса
   * @return идентификатор процесса
   */
  public int add(String processName)
  {
    // Create is built on Bpmn.of(-1, processName), and the int from result() is returned as the
    // new process id.
    return CLIENT.run(ci -> Bpmn.of(-1, processName).new Create(ci).result());
  }
  /**
   * Удаление заготовки процесса
   * @param processId Идентификатор заготовки процесса
   */
  public void del(int processId)
  {
    CLIENT.runC(ci -> Bpmn.of(processId).new Del(ci).act());
  }
  /**
   * Сохранение данных заготовки процесса
   * @param processProto заготовка процесса с данными
   * @return операция состоялась
   */
  public boolean set(Bpmn processProto)
  {
    // Update takes every field from processProto, which is why setBpmnParam sends back the whole
    // loaded object.
    return CLIENT.run(ci -> processProto.new Update(ci).act());
  }
  /**
   * Установка параметров мастерпроцесса
   * @param processId ид мастерпроцесса
   * @param param параметр
   * @param mode тип параметра - 0 - имя, 1 - описание, иначе - иконка
   */
  public void setBpmnParam(int processId, Object param, int mode)
  {
    // Follows a read-modify-write sequence. The stored model is loaded, one field is replaced, and
    // the whole object is saved through set, whose boolean result is discarded.
    Bpmn origin = item(processId);
    // An unknown id leaves nothing changed and gives no signal to the caller.
    if(origin == null) return;
    // Mode 0 sets the name, mode 1 sets the notes, and any other mode sets the icon through a
    // byte[] cast. For example, mode 2 with a String param throws ClassCastException before set
    // runs.
    if(mode == 0) origin.name = DMUtils.assertNull(param);
    else if(mode == 1) origin.notes = DMUtils.assertNull(param);
    else origin.icon = (byte[])param;
    set(origin);
  }
  /**
   * Установка JSON-представления процесса
   * @param processId Идентификатор заготовки процесса
   * @param json Json процесса    
   * @return операция состоялась
   */
  public boolean setJson(int processId, byte[] json)
  {
    return CLIENT.run(ci -> Bpmn.of(processId).new SetJson(ci, json).act());
  }
    /**
   * Публикация процесса
   * @param processId ид мастерпроцесса
   * @param published признак публикации
   */
  public void publish(int processId, boolean published)
  {
    CLIENT.runC(ci -> Bpmn.of(processId).new Publish(ci, published).act());
  }
  /**
   * Старт процесса - вызов с клиента пользователя  
   * @param process Стартующий процесс
   * @return операция состоялась
   */
  public boolean start(RunProcess process)
  {
    // The Bpmn receiver is built from the running process's modelId and processName, and the
    // process itself is passed to Start.
    return CLIENT.run(ci -> Bpmn.of(process.modelId, process.processName).new Start(ci, process).act());
  }
  /**
   * Старт процесса - вызов со стороны кода  
   * @param model Мастермодель, по которой стартует процесс 
   * @param node узел, с которым связан процесс
   * @param vars Входные переменные процесса
   * @return результат старта
   */
  public String startAPI(int model, long node, Map<String, String> vars)
  {
    // The node id and variable map go to StartAPI, and its result() string is returned to the
    // calling code.
    return CLIENT.run(ci -> Bpmn.of(model).new StartAPI(ci, node, vars).result());
  }
  /**
   * Старт процесса без входных переменных
   * @param model Мастермодель, по которой стартует процесс 
   * @param node узел, с которым связан процесс
   * @return true, если результат старта не пуст
   */
  public boolean startSilent(int model, long node)
  {
    // Starts with a new empty variable map and reduces the returned string to a flag with
    // DMUtils.isNotEmpty.
    return DMUtils.isNotEmpty(startAPI(model, node, new HashMap<>()));
  }
  /**
   * Остановка процесса
   * @param model процесс
   */
  public void stop(RunProcess model)
  {
    // Only modelId is used to build the receiver, and the whole process object is passed to Stop.
    CLIENT.runC(ci -> Bpmn.of(model.modelId).new Stop(ci, model).act());
  }
  /**
   * Выполнение запроса по процессам
   * @param based запрос
   */
  public void processes(ProcessQuery based)
  {
    // ProcessQuery.run receives the session object, and this method itself returns nothing.
    CLIENT.runC(based::run);
  }
  /**каталог процессов*/
  public List<Bpmn> all(boolean active)
  {
    // The current user id and admin flag are passed along with active, so IBpmn.all can shape the
    // list for this client.
    return CLIENT.bpmnF(ib -> ib.all(active, CLIENT.user(), CLIENT.isAdmin()));
  }
  /**
   * Сообщение от процесса
   * @param guid Guid процесса
   */
  public List<String> response(String guid)
  {
    // The guid and session are given to response on a Bpmn built from id -1.
    return CLIENT.run(ci -> Bpmn.of(-1).response(guid, ci));
  }  
  /**
   * Страница журнала работы с процессами
   * @param nPage номер страницы
   * @param filter фильтр процесса
   */
  public List<RunProcess> log(int nPage, List<LogFilter> filter)
  {
    // Page nPage of the process journal is read from ci.solrBpmn() with the given filters.
    return CLIENT.run(ci -> ci.solrBpmn().pageToFile(nPage, filter));
  }
  /**
   * Удаление процессного журнала
   * @return true - все стерто
   */
  public boolean eraseLog()
  {
    return CLIENT.run(ci -> ci.solrBpmn().erase());
  }
  /**
   * Завершение задачи
   * @param guid Гуид процесса
   * @param iStart ид задачи
   * @param result словарь результата    
   * @return операция состоялась
   */
  public boolean finishTask(String guid, int iStart, Map<String, String> result)
  {
    // Routed through bpmnF, but the work is done by the static Bpmn.finishTask, which receives the
    // IBpmn instance together with guid, task id and result map.
    return CLIENT.bpmnF(ib -> Bpmn.finishTask(guid, iStart, result, ib));
  } 
//Права на запуск процесса для группы 
  /**
   * Установка признака доступа группы к процессу
   * @param operation код операции
   * @param processId Ид процесса
   * @param groupId Ид группы
   * @param allow признак доступа или запрета доступа
   */
  public void setAllowGroup(int operation, int processId, long groupId, boolean allow)
  {
    // The operation code, group id and allow flag go into one SetRights action on the process, and
    // no result is returned.
    CLIENT.runC(ci -> Bpmn.of(processId).new SetRights(ci, operation, groupId, allow).act());
  }
  /**
   * Домены с настроенным доступом к процессу
   * @param operation код операции
   * @param processId Ид процесса    
   * @return коллекция доменов
   */
  public List<String> allowGroups(int operation, int processId)
  {
    // The operation code and process id go to IBpmn.allowGroups, and its list of strings is
    // returned.
    return CLIENT.bpmnF(ib -> ib.allowGroups(operation, processId));
  }
}
