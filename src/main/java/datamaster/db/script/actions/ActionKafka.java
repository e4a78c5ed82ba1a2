/*
 * Publishes one message to a Kafka topic, taking broker, topic and body from the KAFKA table row
 * in action.mess after variable substitution. row[3] names a variable that receives "1" on an
 * acknowledged send and "0" otherwise. A new producer is opened and closed on every run.
 */
package datamaster.db.script.actions;

import datamaster.db.script.ScriptVarsParser;
import datamaster.db.structs.DataTable;
import datamaster.utils.DMUtils;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public class ActionKafka extends Action {
  @Override
  public int run() {
    String mess = action.mess;
    String broker = "";
    String topic = "";
    String body = "";
    int varResult = -1;
    Object[] row = DataTable.KAFKA().rowFromXml(mess);
    if (DMUtils.isNotEmpty(row)) {
      broker = complexVal(row[0]);
      topic = complexVal(row[1]);
      body = complexVal(row[2]);
      varResult = DMUtils.parseIntO(row[3]);
    }
    // Any empty part skips the send but still reports "0".
    if (DMUtils.isEmpty(broker) || DMUtils.isEmpty(topic) || DMUtils.isEmpty(body)) {
      if (varResult != -1) getScriptVars().put(varResult, "0");
      return 0;
    }
    Properties props = new Properties();
    props.put("bootstrap.servers", broker);
    // acks=all waits for all in-sync replicas, and max.block.ms limits blocking on metadata or a
    // full buffer to three seconds.
    props.put("acks", "all");
    props.put("max.block.ms", "3000");
    props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
    props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
    String result = "1";
    try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {

      // get() blocks until the broker answers, and the record key is a fresh random UUID.
      RecordMetadata data = producer.send(new ProducerRecord<>(topic, DMUtils.randomUUID(),
        body)).get();
      if (data == null) result = "0";
    } catch (Exception ex) {
      DMUtils.toLog("ActionKafka.run", ex, new Object[]{con().db(), conf.logData(), mess});
      result = "0";
    }
    if (varResult != -1) getScriptVars().put(varResult, result);
    return 0;
  }

  private String complexVal(Object oval) {
    if (oval == null) return "";
    return ScriptVarsParser.run(DMUtils.assertNull(oval), this);
  }

}
