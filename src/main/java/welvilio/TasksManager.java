/*
 * Runs per-database server tasks and BPMN timers on a shared scheduler. It also keeps Kafka
 * consumers in line with the Kafka settings stored for each database's service user. init must run
 * first: it builds one TaskExecutor per task config and schedules taskTimersRun every 60 seconds
 * after a 30 second delay. Each tick schedules due tasks, reconciles the Kafka consumers, then
 * checks BPMN timers on one thread per config and waits for them all. A KafkaExecutor polls its
 * topics on its own thread and queues each message for a per-topic worker, which runs the topic's
 * Rest function; close stops the scheduler and every consumer.
 */
package welvilio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.ClientsManager;
import datamaster.db.DBData;
import datamaster.db.clients.Client;
import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.Rest;
import datamaster.db.dataobjects.Task;
import datamaster.db.dataobjects.User;
import datamaster.db.logs.LogEvent;
import datamaster.db.script.ScriptRun;
import datamaster.utils.DMUtils;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;

import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.parseIntO;
import static datamaster.utils.StreamDM.streamDM;
import static datamaster.utils.StreamMap.streamMap;

public class TasksManager {

  /** Singleton экземпляр */
  public final static TasksManager MAIN = new TasksManager();

  /** Задачи, которые запускаются сервером */
  private List<TaskExecutor> taskConfigs;
  /**
   * Databases whose system client checks BPMN timers on every tick; like taskConfigs it is read
   * once in init and never refreshed.
   */
  private List<DBData> bpmnConfigs;
  /** Сервис запуска расписания */
  private ScheduledExecutorService scheduled;
  /**
   * Read and changed from the scheduler thread and from the public methods, so both levels are
   * concurrent maps; the inner guid key is also the consumer group id.
   */
  private final Map<String, Map<String, KafkaExecutor>> kafkas = new ConcurrentHashMap<>();//db -> guid -> consumer kafka,
  // если guid не указан, то его автоматически заполняет сервер

  void init() {
    taskConfigs = streamDM(ClientsManager.MAIN.taskConfigs()).mapList(TaskExecutor::new);
    bpmnConfigs = ClientsManager.MAIN.bpmnConfigs();
    if (DMUtils.isNotEmpty(taskConfigs) || DMUtils.isNotEmpty(bpmnConfigs)) {
      scheduled = ClientsManager.scheduledService();
      // When both lists are empty, scheduled stays null and no tick ever runs; close allows for
      // that.
      scheduled.scheduleWithFixedDelay(this::taskTimersRun, 30, 60, TimeUnit.SECONDS);
    }
  }

  /**
   * Returns one row per topic of every executor of the database: connection name, topic name,
   * queued messages, running executions; an unknown database gives an empty list.
   */
  public List<String[]> kafkaInfo(String db) {
    if (!kafkas.containsKey(db))
      return new ArrayList<>();
    List<String[]> kafkaInfoList = new ArrayList<>();
    kafkas.get(db).forEach((guid, executor) -> executor.info(kafkaInfoList));
    return kafkaInfoList;
  }

  /** Выполнение заданий */
  private void taskTimersRun() {
    try {
      //Задачи
      streamDM(taskConfigs).forEach(TaskExecutor::check);
      // Kafka reconciliation runs for every task config, even when the task check returned early
      // because the database is in update mode.
      streamDM(taskConfigs).forEach(this::checkKafkaConsumers);
      //BPMN
      if (DMUtils.isEmpty(bpmnConfigs)) return;
      // Every runBpmnTasks counts down in finally, so await returns even when a check fails; with
      // a fixed-delay schedule the next tick starts only after all BPMN checks end.
      var latch = new CountDownLatch(bpmnConfigs.size());
      streamDM(bpmnConfigs).forEach(cfg -> new Thread(() -> runBpmnTasks(cfg, latch)).start());
      try {
        latch.await();
      } catch (Exception e) {}//прерывание потока - отключение сервиса
    } catch (Exception ex) {
      DMUtils.toLog("TasksManager.taskTimersRun", ex);
    }
  }

  /** Закрытие сервиса */
  void close() {
    if (scheduled != null)
      scheduled.shutdown();
    scheduled = null;
    if (taskConfigs != null)
      taskConfigs.forEach(te -> {
        te.executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        te.executor.shutdown();
      });
    if (!isEmpty(kafkas)) {
      // stop only sets a flag, and each consumer thread wakes its topic workers as it ends; the
      // pause gives consumer threads time to finish their last poll and commit, but nothing waits
      // for them to end.
      kafkas.forEach((db, mp) -> mp.forEach((guid, executor) -> executor.stop()));
      try {
        Thread.sleep(500);
      } catch (Exception ignored) {}
    }
  }
  /** Выполнение задач BPMN */
  private void runBpmnTasks(DBData dbData, CountDownLatch latch) {
    var client = dbData.getSystemClient();
    try {
      client.checkBpmnTimers();
    } catch (Exception ex) {
      DMUtils.toLog("TasksManager.runBpmnTasks", ex, dbData.getDB());
    } finally {
      if (latch != null)
        latch.countDown();
    }
  }
  /** Проверить consumers kafka для БД задания */
  private void checkKafkaConsumers(TaskExecutor executor) {
    // The connection is open only for this check; executors use it in their constructors and later
    // open their own through the client.
    try (var con = executor.client.connectItem()) {
      checkKafkaConsumers(executor.db, con, executor.client);
    }
  }
  /** Проверить конфигурации kafka:
   * в режиме обновления удалить остановленные consumers с пустыми очередями,
   * для активных конфигураций создать подключения,
   * для неактивных остановить чтение kafka
   * */
  private void checkKafkaConsumers(String db, ConnectItem con, Client client) {
    List<KafkaConfig> configs = KafkaConfig.configs(con);
    kafkas.computeIfAbsent(db, k -> new ConcurrentHashMap<>());
    var executors = kafkas.get(db);
    streamDM(configs).forEach(kc -> {
      String guid = kc.guid();
      // In update mode nothing is started or stopped; only stopped executors with drained queues
      // are dropped, so the next check outside update mode creates them anew. Example: a consumer
      // paused during the update with empty queues is removed, then recreated once update mode
      // ends if its config is active.
      if (ScriptRun.Current.updateMode(db)) {
        if (executors.containsKey(guid) && executors.get(guid).isStoppedNoQuery()) {
          executors.remove(guid);//для удаления и повторного запуска kafkaExecutor
        }
      } else
      if (kc.isActive()) {
        if (DMUtils.isEmpty(guid)) {
          // A config without a guid gets a random one, which is saved back with all other
          // settings, so the same group id is used on later checks.
          guid = kc.updateUUID(con);
        }
        // A stopped executor is replaced; its old threads end on their own after their queues
        // drain, and the new one subscribes under the same group id.
        if (!executors.containsKey(guid) || (executors.containsKey(guid) && executors.get(guid).stopped)) {
          executors.put(guid, new KafkaExecutor(guid, kc, con, client));
        }
      } else {
        if (isNotEmpty(guid)) {
          // The stopped executor stays in the map until an update-mode check removes it or
          // reactivation replaces it.
          stopKafkaConsumer(db, guid);
        }
      }
    });
  }
  /** Перечитать конфигурации kafka для БД */
  public void startStopKafkaConsumers(String db) {
    // Only the TaskExecutor whose db equals the argument supplies the client and connection.
    streamDM(taskConfigs).withFirst(te -> db.equals(te.db), this::checkKafkaConsumers);
  }
  /** Остановить все consumers БД */
  public void pauseKafkaConsumers(String db) {
    if (kafkas.containsKey(db)) {
      kafkas.get(db).forEach((guid, executor) -> executor.stop());
    }
  }
  /** Остановить consumer по guid */
  public void stopKafkaConsumer(String db, String guid) {
    if (kafkas.containsKey(db)) {
      if (kafkas.get(db).containsKey(guid))
        kafkas.get(db).get(guid).stop();
    }
  }
  /** Установить смещение для consumer */
  public void setOffsetKafkaConsumer(String db, String guid, String topic, long offset) {
    if (kafkas.containsKey(db)) {
      if (kafkas.get(db).containsKey(guid))
        kafkas.get(db).get(guid).setOffset(topic, offset);
    }
  }
  /** Сбросить задачи для повторного чтения */
  public void updateTasks() {
    // Runners are marked closed and dropped; the next tick rereads the tasks from the database.
    streamDM(taskConfigs).forEach(TaskExecutor::clear);
  }

  /**
   * Конфигурация подключения к kafka из параметров kafka сервисного пользователя
   * guid может не быть. Это значит, что guid присваивается автоматически
   * */
  private static class KafkaConfig {
    private final JsonNode jn;
    /**
     * jn is an element of an and is edited in place by updateUUID, so the whole array can be saved
     * with the new guid.
     */
    private final ArrayNode an;
    /** Чтение конфигурации kafka из сервисного пользователя по ci */
    private static List<KafkaConfig> configs(ConnectItem con) {
      ArrayNode an = con.iadmin().kafkaParams();
      // No stored Kafka parameters means no configs and so no consumers.
      return an == null ? new ArrayList<>() : streamDM(an.spliterator()).mapList(jn -> new KafkaConfig(jn, an));
    }
    /** Инициализация настроек подключения к kafka
     * jn - Object, содержащий настройки подключения (guid, broker, name, id, type),
     * an - Array всех настроек, json которого сохраняется через setKafkaParams
     * */
    private KafkaConfig(JsonNode jn, ArrayNode an) {
      this.jn = jn;
      this.an = an;
    }
    /** Если сервер прочитал, что конфигурация активная */
    private boolean isActive() {
      // Only the string "1" counts as active; any other value or a missing key is inactive.
      return "1".equals(JsonWorker.strValue(jn, "active"));
    }
    /** Получить идентификатор подключения */
    private String guid() {
      return JsonWorker.strValue(jn, "guid");
    }
    /** Получить адрес контура kafka */
    private String broker() {
      return JsonWorker.strValue(jn, "broker");
    }
    /** Чтение названия продукта/хоста - записи в json */
    private String name() {
      return JsonWorker.strValue(jn, "name");
    }
    /** Прочитать id из json */
    private String id() {
      return DMUtils.assertNull(JsonWorker.strValue(jn, "id"));
    }
    /** Если guid не задан при создании - добавить при сохранении */
    private String updateUUID(ConnectItem con) {
      String guid = DMUtils.randomUUID();
      ((ObjectNode) jn).put("guid", guid);
      con.iadmin().setKafkaParams(an.toString());
      return guid;
    }
    /** CI интеграционный
     * Из интеграции - найти Object
     *  "name": "Иар",
     *    "description": "Настройки контура Производство",
     *    "topics": [
     *      {
     *        "name": "SM.InfobaseLifeCycle",
     *        "description": "регистрация БД/запрос статуса БД",
     *        "rest": 99
     *      },
     *      {
     *        "name": "SM.InfobaseOperationStatus",
     *        "description": "заблокировать/разблокировать",
     *        "rest": 106
     *      }
     *    ]
     * */
    private List<JsonNode> loadTopics(ConnectItem con) {
      // The integration list is read from options(9); the entry whose name equals this config's
      // type supplies the topics, and no match gives an empty list, so no consumer is started.
      String jsIntegrations = DMUtils.toStr(con.iadmin().options(9).bytesParam2);
      String jnType = DMUtils.assertNull(JsonWorker.strValue(jn, "type"));
      JsonNode typeJn = streamDM(JsonWorker.arrayNode(jsIntegrations).spliterator()).filterFirst(jin -> jnType.equals(JsonWorker.strValue(jin, "name")));
      if (typeJn != null) {
        ArrayNode anTopics = (ArrayNode) typeJn.get("topics");
        return streamDM(anTopics.spliterator()).toList();
      }
      return new ArrayList<>();
    }
  }

  /**
   * При создании запускается поток, в котором создается consumer, который работает пока stopped=false
   * */
  private static class KafkaExecutor {
    /**
     * Once true it is never reset; a stopped executor is replaced by a new instance.
     */
    private volatile boolean stopped = false;
    private final Client client;
    private final String kafkaConnectId, kafkaConnectName;//заполняется при создании из конфигурации
    /**
     * -1 means no pending seek; setOffset stores a topic and offset, and the consumer loop applies
     * them once and resets both.
     */
    private long offset = -1;//чтоб выполнить метод seek
    private String topicOffset = "";
    /** Set once the consumer thread has ended; topic workers then exit after draining their queues. */
    private volatile boolean consumerDone = false;
    private final Map<String, KafkaTopic> kafkaTopics = new ConcurrentHashMap<>();

    private KafkaExecutor(String guid, KafkaConfig kc, ConnectItem con, Client client) {
      this.client = client;
      String broker = kc.broker();
      kafkaConnectName = kc.name();
      kafkaConnectId = kc.id();
      List<JsonNode> topics = kc.loadTopics(con);
      // Without a broker or topics, no worker and no consumer thread start; the executor stays in
      // the map unstopped, so later checks do not replace it.
      if (isNotEmpty(broker) && isNotEmpty(topics)) {
        Properties props = kafkaProperties(guid, broker);
        List<String> topicNames = streamDM(topics).mapList(node -> {
          String tpcName = JsonWorker.strValue(node, "name");
          int restId = parseIntO(JsonWorker.strValue(node, "rest"));
          KafkaTopic kafkaTopic = new KafkaTopic(restId, con);
          kafkaTopics.put(tpcName, kafkaTopic);
          // The worker starts before the consumer thread, so a queue consumer exists before the
          // first message arrives.
          kafkaTopic.listen();
          return tpcName;
        });
        // subscribe loops until stopped, so it gets its own thread and the constructor returns at
        // once.
        new Thread(() -> subscribe(topicNames, props, guid)).start();
      }
    }
    /** Заполнить сведения о topics: размер очереди и число выполняемых */
    private void info(List<String[]> res) {
      kafkaTopics.forEach((tn, topic) -> res.add(new String[]{
          kafkaConnectName,
          tn,
          assertNull(topic.query.size()),
          assertNull(topic.executedAI.get())
      }));
    }
    /** Consumer остановлен и очереди topics пусты */
    private boolean isStoppedNoQuery() {
      // True only when stopped and every topic queue is empty; used by the update-mode check to
      // decide removal.
      return stopped && !streamMap(kafkaTopics).anyMatch((s, topic) -> !topic.query.isEmpty());
    }
    /** Параметры подключения к kafka, guid используется для группирования чтения */
    private static Properties kafkaProperties(String guid, String broker) {
      Properties props = new Properties();
      props.setProperty("bootstrap.servers", broker);
      // Consumers sharing a guid form one group and split the partitions; with "latest" a new
      // group reads only messages produced after it joins.
      props.setProperty("group.id", guid);
      props.setProperty("enable.auto.commit", "true");
      props.setProperty("auto.commit.interval.ms", "1000");
      props.setProperty("auto.offset.reset", "latest");
      props.setProperty("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
      props.setProperty("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
      return props;
    }

    /** Установить признак остановки */
    private void stop() {
      if (stopped) return;
      stopped = true;
    }
    /** Действия при смене partition */
    private ConsumerRebalanceListener rebalanceListener(Properties props, String guid) {
      return new ConsumerRebalanceListener() {
        @Override
        public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
          // Events 801, 802 and 803 log assignment, failed assignment and revocation with the
          // broker address.
          writeEvent(803, guid, props, "");
        }
        @Override
        public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
          if (isNotEmpty(partitions)) {
            writeEvent(801, guid, props, "");
          } else {
            writeEvent(802, guid, props, "не удалось подключиться к partition");
            // An empty assignment stops the whole executor.
            KafkaExecutor.this.stop();
          }
        }
      };
    }
    /** Подписка на topics и чтение сообщений до остановки */
    private void subscribe(final List<String> topicNames, final Properties props, final String guid) {
      try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
        consumer.subscribe(topicNames, rebalanceListener(props, guid));
        while (true) {
          synchronized (this) {
            if (offset != -1) {
              // The seek always targets partition 0 of the given topic.
              try {
                consumer.seek(new TopicPartition(topicOffset, 0), offset);
              } catch (Exception e) {
                DMUtils.toLog("KafkaExecutor.subscribe", e);
              }
              offset = -1;
              topicOffset = "";
            }
          }
          ConsumerRecords<String, String> consumerRecords = consumer.poll(Duration.ofMillis(50));
          consumerRecords.forEach(record -> {
            String topic = record.topic();
            String json = record.value();
            try (var con = client.connectItem()) {
              // Every record is logged with its offset, guid, topic, timestamp and body before
              // being queued; a record from a topic missing from kafkaTopics is logged and
              // dropped.
              LogEvent.of(804)
                  .withKafkaOffset(record.offset())
                  .withKafkaGuid(guid)
                  .withKafkaTopic(topic)
                  .withInfo(DMUtils.strDateFull(DMUtils.localDate(record.timestamp())))
                  .withDetails(json)
                  .writeKafka(con);
              if (kafkaTopics.containsKey(topic)) {
                kafkaTopics.get(topic).message(json);
              }
            } catch (Exception e) {
              // A failure on one record is logged and the remaining records are still processed.
              DMUtils.toLog("KafkaExecutor.subscribe", e);
            }
          });
          // On stop, offsets of the last batch are committed synchronously before leaving;
          // otherwise commits are asynchronous on each pass.
          if (stopped) {
            consumer.commitSync();
            break;
          } else
            consumer.commitAsync();
        }
        consumer.close();
      } catch (Exception ex) {
        DMUtils.toLog("KafkaExecutor.subscribe", ex);
        // A failure such as a bad broker ends the consumer thread and is logged as event 802;
        // the executor is stopped, so the next check replaces it.
        stop();
        writeEvent(802, guid, props, ex.toString());
      } finally {
        consumerDone = true;
        kafkaTopics.forEach((n, kt) -> kt.message(""));
      }
    }

    /** Записать событие kafka в лог */
    private void writeEvent(int event, String guid, Properties props, String details) {
      try (var con = client.connectItem()) {
        LogEvent.of(event)
            .withKafkaGuid(guid)
            .withInfo("bootstrap.servers: " + props.getProperty("bootstrap.servers"))
            .withDetails(details)
            .writeKafka(con);
      }
    }

    /** Выполнение функции Rest */
    private void startKafkaRest(Rest rest, User user, String body) {
      if (rest == null) {
        // A topic without a Rest function logs event 318 with the connection name and drops the
        // message.
        client.admin().writeLog(LogEvent.of(318).withInfo(0).withDetails(kafkaConnectName), LocalDateTime.now());
        return;
      }
      // funEventId stays -1 when KafkaTopic found no script for the function, so the message is
      // ignored.
      if (rest.funEventId == -1) return;
      if (user != null) {
        client.setApiUser(user);//выполнение от имени пользователя rest
      }
      // The message body, the connection id and the fixed URL "kafka" are passed as request
      // parameters.
      client.mine().apiExecute(rest, true, restMap(body));
    }
    /** параметры выполнения функции */
    private Map<String, Object> restMap(String body) {
      return Map.of("SYS_REQUEST_BODY", body,
                    "id", kafkaConnectId,
                    "SYS_REQUEST_URL", "kafka");
    }

    /** Задать смещение для чтения topic */
    private synchronized void setOffset(String topic, long offset) {
      this.offset = offset;
      this.topicOffset = topic;
    }

    /** Получение события из конкретного topic */
    private class KafkaTopic {
      private final Rest rest;
      private final User user;
      private final boolean sync;
      /**
       * Messages waiting to run; an empty string is only a stop marker and is never executed.
       */
      private final LinkedBlockingQueue<String> query;
      private final AtomicInteger executedAI = new AtomicInteger(0);

      private KafkaTopic(int restId, ConnectItem con) {
        rest = con.iconf().rest(restId);
        // With no Rest or a sync Rest, messages run one at a time on the worker thread, in arrival
        // order.
        sync = rest == null || rest.sync;
        query = new LinkedBlockingQueue<>();
        // The script id is looked up only when the Rest has a function; when one is found it is
        // stored in rest.funEventId and the Rest's user is loaded to run it.
        int eventId = rest != null && rest.fun != -1 ? con.imine().attrScriptId(rest.fun) : -1;
        if (eventId != -1) {
          rest.funEventId = eventId;
          user = con.iadmin().user(rest.user, false);
          if (user != null) {
            user.adUser = con.iadmin().isAdminUser(rest.user);
            user.unit = "localhost";
          }
        } else {
          user = null;
        }
      }
      /** Запуск выполнения с подсчетом выполняемых */
      private void startRest(Rest rest, User user, String body) {
        // executedAI is the running count shown by info; in async mode it can exceed one.
        executedAI.getAndIncrement();
        try {
          startKafkaRest(rest, user, body);
        } finally {
          executedAI.getAndDecrement();
        }
      }
      /** Получено событие в topic */
      private void message(String json) {
        try {
          query.put(json);
        } catch (Exception ex) {
          DMUtils.toLog("KafkaTopic.message", ex);
        }
      }
      /** Queue->rest */
      private void listen() {
        DMUtils.thread(this::processTopic);
      }
      /** Поток обработки очереди сообщений topic */
      private void processTopic() {
        // The loop ends only when the consumer thread has ended and the queue is empty, so queued
        // messages still run. Example: the consumer ends with three queued messages and appends
        // the marker; the worker runs all three, skips the marker, then exits.
        do {
          try {
            String message = query.take();
            if (isNotEmpty(message)) {//пустое сообщение - признак остановки
              if (sync) {
                startRest(rest, user, message);
              } else {
                DMUtils.thread(() -> startRest(rest, user, message));
              }
            }
          } catch (Exception ex) {
            DMUtils.toLog("KafkaTopic.processTopic", ex);
          }
        } while (!consumerDone || !query.isEmpty());
      }
    }
  }

  /**  Управление запуском задач */
  private static class TaskExecutor {
    private final Client client;
    private final String db;
    /**
     * null means not loaded yet; an empty list means the database has no tasks, and check then
     * does nothing until clear.
     */
    private List<TaskRunner> taskRunners;
    /**
     * One thread per database, so scheduled tasks of a database never run at the same time.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    /** Задания обслуживания сервера для работы с БД */
    private TaskExecutor(DBData dbData) {
      db = dbData.getDB();
      client = dbData.getSystemClient();
    }
    /** Отключить текущие задачи, они будут перечитаны при следующей проверке */
    private void clear() {
      // closed keeps an already scheduled run from saving its time or rescheduling.
      streamDM(taskRunners).forEach(tr -> tr.closed = true);
      taskRunners = null;
    }
    /**
     * Проверить задачи и запланировать запуск, если БД не в режиме обновления
     */
    private void check() {
      if (ScriptRun.Current.updateMode(db)) return;
      if (taskRunners != null && taskRunners.isEmpty()) return;
      initTaskRunners();
      // Called on every tick; the guards in run keep a task from being scheduled twice.
      streamDM(taskRunners).forEach(tr -> tr.run(client, executor));
    }
    private void initTaskRunners() {
      if (taskRunners == null) {
        try (var con = client.connectItem()) {
          List<Task> tasks = con.iconf().tasksForRunner();
          taskRunners = streamDM(tasks).mapList(t -> new TaskRunner(t, db));
        }
      }
    }
    /** Задача сервера */
    private static class TaskRunner {
      private final Task task;
      private final String db;
      private boolean isExecuted = false, waiting;
      private long lastRun;
      private long lastStart = -1;
      private volatile boolean closed = false;

      private TaskRunner(Task task, String db) {
        this.task = task;
        this.db = db;
        waiting = false;
        lastRun = task.lastTime;
      }
      /** Запланировать запуск задачи, если до него не более 65 секунд */
      private void run(Client client, ScheduledThreadPoolExecutor executor) {
        // Skips while a run is scheduled or executing, or the task is disabled.
        if (isExecuted || waiting || !task.enabled) return;
        long delay = task.nextRunDelay(lastRun, lastStart);
        // Only runs due within 65 seconds are scheduled, slightly over the 60 second tick, so none
        // is missed. Example: delay 70 is skipped now; the next tick sees about 10 and schedules
        // it.
        if (delay == -1 || delay > 65) return;//бесконечное ожидание или длительное
        waiting = true;
        executor.schedule(() -> {
          try (ConnectItem con = client.connectItem()) {
            isExecuted = true;
            lastStart = DMUtils.time(LocalDateTime.now());
            // Start time is saved before executing, and the last time with its error afterwards.
            con.iconf().setTaskProcessTime(task.id);
            String err = taskExecute(con);
            // A cleared runner keeps waiting true and is never scheduled again; its replacement
            // takes over.
            if (!closed) {
              con.iconf().setTaskLastTime(task.id, err);
              lastRun = DMUtils.timeWin(LocalDateTime.now());
              task.lastTime = lastRun;
              isExecuted = false;
              waiting = false;
              if (!ScriptRun.Current.updateMode(db)) {
                // Schedules the next run at once instead of waiting for a tick, unless the
                // database entered update mode.
                run(client, executor);
              }
            }
          } catch (Exception ex) {
            DMUtils.toLog("TaskRunner.run", ex, db);
            isExecuted = false;
            waiting = false;
          }
        }, delay, TimeUnit.SECONDS);
      }
      /** Выполнить задачу, вернуть текст ошибки или пустую строку */
      private String taskExecute(ConnectItem ci) {
        try {
          // Any exception becomes the returned error text saved with the last run time; success
          // returns an empty string.
          ScriptRun.of(-1L, -1, task.attr).runTask(task, ci);
          return "";
        } catch (Exception ex) {
          return ex.toString();
        }
      }
    }
  }
}
