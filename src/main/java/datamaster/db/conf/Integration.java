/*
 * Wraps one integration entry, a JSON object held by reference. Name, type and topics are read and
 * written directly on that node, so changes land in whatever array holds it.
 */
package datamaster.db.conf;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.dataobjects.Attr;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.List;

public class Integration {

    public JsonNode node;
    public boolean isEdit=false;

    /**
     * A new entry starts with an empty name, edit "1" and type kafka. This is the only method that
     * sets isEdit.
     */
    public static Integration add(){
        Integration item=new Integration();
        item.node=JsonWorker.object("name", "", "edit", "1", "type", "kafka");
        item.isEdit=true;
        return item;
    }

    public static Integration of(JsonNode node) {
        Integration item=new Integration();
        item.node=node;
        return item;
    }

    public String name(){
        return JsonWorker.strValue(node, "name");
    }

    /**
     * The node must be a JSON object, as nodes made by add() are.
     */
    public void setName(String val){
        ((ObjectNode)node).put("name", val);
    }

    public boolean isKafka(){
        return "kafka".equals(JsonWorker.strValue(node, "type"));
    }

    public List<Attr> topics(){
        // Returns null, not an empty list, when there is no topics array. Each topic becomes an
        // Attr whose id is the parsed "rest" value and whose name is "name".
        ArrayNode anTopics=(ArrayNode) node.get("topics");
        return anTopics==null? null:StreamDM.streamDM(anTopics.spliterator())
            .mapList(el-> Attr.of(DMUtils.parseInt(JsonWorker.strValue(el,"rest")),
                JsonWorker.strValue(el,"name")));
    }

    public void setTopics(List<Attr> topics){
        ((ObjectNode)node).remove("topics");
        // The old array is dropped and rebuilt, writing each Attr's id under "rest" so that
        // topics() reads it back.
        ArrayNode anTopics=((ObjectNode)node).putArray("topics");
        StreamDM.streamDM(topics).forEach(topic->anTopics.add(
          JsonWorker.object("name", topic.name, "rest", topic.id)));
    }

}
