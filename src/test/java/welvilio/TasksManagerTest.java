/*
 * Drives TasksManager against a live environment (JobEnv with database and Solr). A temporary
 * configuration turns on task and BPMN processing, and the private scheduler method taskTimersRun
 * is called through reflection instead of waiting for the schedule. Each test prepares data
 * through the admin Client or plain JDBC, calls init and one tick, then polls the database or the
 * Solr log core, since tasks and consumers finish on other threads. The private kafkas map is
 * cleared after every test, so a later test sees only its own consumers. Kafka tests use either an
 * unresolvable broker or skip when no local broker answers.
 */
package welvilio;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import datamaster.db.ClientsManager;
import datamaster.db.JobEnv;
import datamaster.db.clients.Client;
import datamaster.db.dataobjects.Rest;
import datamaster.db.dataobjects.Task;
import datamaster.utils.DMUtils;
import datamaster.utils.structs.ProtoOption;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.time.LocalDate;
import java.util.Map;
import java.util.Properties;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Background jobs: the scheduler tick of TasksManager on a configuration that runs tasks and timers. */
class TasksManagerTest {

    /**
     * Administrator client from JobEnv, taken again before every test.
     */
    private Client admin;

    @BeforeEach
    void start() throws Exception {
        JobEnv.start();
        JobEnv.needSolr();
        admin = JobEnv.admin();
        Path dir = Files.createTempDirectory("dmconf");
        Files.writeString(dir.resolve("DmFlow.properties"), "db=" + JobEnv.DB);
        // PROCESS_TASKS=1 and PROCESS_BPMN=1 give the configuration that, per the class comment,
        // runs tasks and timers; DmFlow.properties names JobEnv.DB as its database.
        Files.writeString(dir.resolve(JobEnv.DB + ".properties"), "DATA_SERVER=localhost\nDATA_USER=dm\nDATA_PWD=dm\nDB="
                + JobEnv.DB + "\nSEARCH_SERVER=" + JobEnv.SOLR + "\nPROCESS_TASKS=1\nPROCESS_BPMN=1\n");
        // The resolver prefixes each requested path with the temp directory, so both files written
        // above are the ones read.
        ClientsManager.MAIN.setConfigs("", false, p -> dir + p);
    }

    @AfterEach
    void close() throws Exception {
        // Stops the manager first; the map of consumers is then emptied by reflection, because
        // close alone would leave stopped entries behind.
        TasksManager.MAIN.close();
        // the stopped consumers of one test are not listed in the next
        Field kafkas = TasksManager.class.getDeclaredField("kafkas");
        kafkas.setAccessible(true);
        ((Map<?, ?>) kafkas.get(TasksManager.MAIN)).clear();
    }

    /** One scheduler tick, as the 60 s schedule runs it. */
    private static void tick() throws Exception {
        // taskTimersRun is private, hence getDeclaredMethod plus setAccessible. A failure inside
        // the tick reaches the test wrapped in InvocationTargetException.
        Method tick = TasksManager.class.getDeclaredMethod("taskTimersRun");
        tick.setAccessible(true);
        tick.invoke(TasksManager.MAIN);
    }

    private static long time(int h, int m) {
        // Today's timestamp at h:m in the form DMUtils.time returns; start, end and interval below
        // are all written this way.
        return DMUtils.time(LocalDate.now().atTime(h, m));
    }

    // a due interval task runs on the tick and its run is recorded; a disabled one is left alone
    @Test
    void scheduledTasks() throws Exception {
        // The two tasks are alike except that only the first (i == 0) is enabled, so any
        // difference in lastTime comes from that flag.
        int[] ids = new int[2];
        for (int i = 0; i < 2; i++) {
            // Both tasks run the same script attribute obtained from attrScriptOrCreate.
            Task task = Task.of(-1, "t" + i, admin.mine().attrScriptOrCreate(5100).attr, 0, "");
            task.enabled = i == 0;
            task.repeated = 1;
            task.timeStart = time(0, 0);
            task.timeEnd = time(23, 59);
            task.timeInterval = time(1, 0);
            // The ids returned by setTask are kept to read the tasks back after the tick.
            ids[i] = admin.conf().setTask(task);
        }
        TasksManager.MAIN.init();
        tick();
        // The task runs asynchronously, so lastTime is polled up to 50 times at 100 ms, about five
        // seconds, until it becomes positive.
        for (int i = 0; i < 50 && admin.conf().task(ids[0]).lastTime <= 0; i++)
            Thread.sleep(100);
        assertTrue(admin.conf().task(ids[0]).lastTime > 0, "the task ran");
        assertTrue(admin.conf().task(ids[1]).lastTime <= 0, "disabled");
    }

    // the tick drops cancelled and expired BPMN timers (resuming the expired) and keeps future ones
    @Test
    void bpmnTimers() throws Exception {
        try (var con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + JobEnv.DB, "dm", "dm")) {
            // The fourth column is a time in milliseconds, as the third row's now plus one hour
            // shows. By the test comment, the -1 row is the cancelled timer and the 1000 row, long
            // past, is the expired one; only the future row should remain.
            con.createStatement().execute("INSERT INTO bpmn_timers VALUES (1, 1, 'p1', -1, 'a'), (2, 1, 'p2', 1000, 'b'), (3, 1, 'p3', "
                    + (System.currentTimeMillis() + 3600_000) + ", 'c')");
            TasksManager.MAIN.init();
            tick();
            // string_agg joins the remaining ids, so exactly "3" means rows 1 and 2 were removed
            // and row 3 kept.
            var rs = con.createStatement().executeQuery("SELECT string_agg(id_timer::text, ',') FROM bpmn_timers");
            rs.next();
            assertEquals("3", rs.getString(1));
        }
    }

    // an active Kafka connection gets its consumer (guid saved back) with the topics of its integration type;
    // a broker that cannot be reached is logged as event 802
    @Test
    void kafkaConsumers() throws Exception {
        ProtoOption integrations = new ProtoOption();
        // One integration type "erp" with a single topic "orders" whose rest is 0.
        integrations.bytesParam2 = DMUtils.toBytes("[{\"name\":\"erp\",\"topics\":[{\"name\":\"orders\",\"rest\":0}]}]");
        admin.adminC(adm -> adm.setOptions(9, integrations));
        // Two connections of type erp: an active one with an unresolvable broker, and an inactive
        // one that must get no consumer, hence one row in kafkaInfo.
        admin.admin().setKafkaParams("[{\"name\":\"ERP\",\"id\":\"7\",\"type\":\"erp\",\"broker\":\"nohost.invalid:9092\",\"active\":\"1\"},"
                + "{\"name\":\"Off\",\"type\":\"erp\",\"broker\":\"x:1\",\"active\":\"0\"}]");
        TasksManager.MAIN.init();
        tick();
        var rows = TasksManager.MAIN.kafkaInfo(JobEnv.DB);
        assertEquals(1, rows.size());
        // The row holds the connection name, the topic and two further columns that start at "0".
        assertArrayEquals(new String[]{"ERP", "orders", "0", "0"}, rows.get(0));
        // The tick writes a guid back into the stored connection parameters.
        assertFalse(DMUtils.isEmpty(admin.admin().kafkaParams().get(0).path("guid").asText()));
        String q = "/" + JobEnv.DB + "_log/select?rows=0&q=EVENT_ID:802";
        // Polls the Solr log core up to 50 times at 200 ms, forcing a commit each round so the
        // logged event becomes searchable.
        for (int i = 0; i < 50 && JobEnv.get(q).body().contains("\"numFound\":0"); i++) {
            Thread.sleep(200);
            JobEnv.get("/" + JobEnv.DB + "_log/update?commit=true");
        }
        assertFalse(JobEnv.get(q).body().contains("\"numFound\":0"), "bad broker logged");
        // the failed consumer is stopped, so the next tick starts a new one
        Field kafkas = TasksManager.class.getDeclaredField("kafkas");
        kafkas.setAccessible(true);
        // kafkas is keyed by database; its inner map holds one executor per connection. The first
        // executor is kept to compare after the next tick.
        Map<?, ?> executors = (Map<?, ?>) ((Map<?, ?>) kafkas.get(TasksManager.MAIN)).get(JobEnv.DB);
        Object failed = executors.values().iterator().next();
        tick();
        assertNotSame(failed, executors.values().iterator().next());
    }

    // a message on the topic is logged (804) and runs the topic's REST function (316), also for a connection
    // left without an id; needs the broker of stubs/kafka on localhost:9092
    @Test
    void kafkaMessageRunsRestFunction() throws Exception {
        // The socket only probes whether a broker listens; if it cannot connect, assumeTrue(false)
        // skips the test instead of failing it.
        try (Socket broker = new Socket("localhost", 9092)) {
        } catch (Exception ex) {
            assumeTrue(false, "no Kafka broker on localhost:9092");
        }
        int fun = admin.mine().attrScriptOrCreate(5101).attr;
        // The REST entry runs the script attribute created just above, and its id is what the
        // topic's rest field points to.
        int rest = admin.conf().setRest(Rest.fromJson("{\"name\":\"k\",\"path\":\"/k\",\"mode\":0,\"auth\":2,\"user\":1,\"bLog\":true,\"fun\":" + fun + "}"));
        // nanoTime gives each run its own topic, so a topic left over from an earlier run is not
        // reused.
        String topic = "orders" + System.nanoTime();
        ProtoOption integrations = new ProtoOption();
        integrations.bytesParam2 = DMUtils.toBytes("[{\"name\":\"erp\",\"topics\":[{\"name\":\"" + topic + "\",\"rest\":" + rest + "}]}]");
        admin.adminC(adm -> adm.setOptions(9, integrations));
        // Unlike kafkaConsumers, this connection has no "id", the case named in the method
        // comment.
        admin.admin().setKafkaParams("[{\"name\":\"ERP\",\"type\":\"erp\",\"broker\":\"localhost:9092\",\"active\":\"1\"}]");
        TasksManager.MAIN.init();
        tick();
        waitEvent(801, "partition assigned"); // the consumer reads from the latest offset on
        Properties props = new Properties();
        props.put("bootstrap.servers", "localhost:9092");
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
            // get() blocks until the broker acknowledges the send, so the message exists before
            // the log is polled.
            producer.send(new ProducerRecord<>(topic, "{\"order\":17}")).get();
        }
        // Solr returns the logged message inside a JSON string, so the quotes of the payload
        // appear escaped in the expected text.
        assertTrue(waitEvent(804, "message logged").contains("{\\\"order\\\":17}"));
        assertTrue(waitEvent(316, "REST function ran").contains("\"DETAILS\":\"kafka\""));
    }

    /**
     * Polls the log core for the event id up to 100 times at 200 ms, about twenty seconds,
     * committing each round. It then asserts a hit with the given message and returns the response
     * body for further checks.
     */
    private static String waitEvent(int event, String what) throws Exception {
        String q = "/" + JobEnv.DB + "_log/select?q=EVENT_ID:" + event;
        for (int i = 0; i < 100 && JobEnv.get(q).body().contains("\"numFound\":0"); i++) {
            Thread.sleep(200);
            JobEnv.get("/" + JobEnv.DB + "_log/update?commit=true");
        }
        String found = JobEnv.get(q).body();
        assertFalse(found.contains("\"numFound\":0"), what);
        return found;
    }
}
