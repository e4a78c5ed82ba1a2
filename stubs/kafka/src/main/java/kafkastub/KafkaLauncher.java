/*
 * Starts a real Kafka 3.7 broker (kafka_2.13 from Maven Central) in KRaft mode, broker and controller in one
 * process: clients on localhost:9092, controller on localhost:9093, topics made on first use, logs in
 * <data>/logs (formatted once with a new cluster id). Prints "Kafka ready on localhost:9092" when it answers
 * and writes its pid to <data>/kafka.pid.
 * Usage: KafkaLauncher [data]; the program's Kafka connections (Администрирование › Интеграции Apache Kafka)
 * then take the broker localhost:9092.
 */
package kafkastub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.common.Uuid;

public class KafkaLauncher {

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "kafka-data").toAbsolutePath();
        Files.createDirectories(data);
        Path props = data.resolve("server.properties");
        Files.writeString(props, String.join("\n",
                "process.roles=broker,controller",
                "node.id=1",
                "controller.quorum.voters=1@localhost:9093",
                "listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093",
                "advertised.listeners=PLAINTEXT://localhost:9092",
                "controller.listener.names=CONTROLLER",
                "listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT",
                "log.dirs=" + data.resolve("logs"),
                "num.partitions=1",
                "offsets.topic.replication.factor=1",
                "transaction.state.log.replication.factor=1",
                "transaction.state.log.min.isr=1",
                "group.initial.rebalance.delay.ms=0", ""));
        // formatted once: a restart keeps the cluster id and the topics
        if (!Files.exists(data.resolve("logs").resolve("meta.properties"))
                && kafka.tools.StorageTool.execute(new String[] {"format", "-t", Uuid.randomUuid().toString(), "-c", props.toString()}) != 0)
            throw new IllegalStateException("formatting " + data.resolve("logs") + " failed");
        Files.writeString(data.resolve("kafka.pid"), ProcessHandle.current().pid() + "\n");
        Thread broker = new Thread(() -> kafka.Kafka.main(new String[] {props.toString()}), "kafka");
        broker.start();
        try (Admin admin = Admin.create(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9092"))) {
            admin.describeCluster().nodes().get();
        }
        System.out.println("Kafka ready on localhost:9092");
        broker.join();
    }
}
