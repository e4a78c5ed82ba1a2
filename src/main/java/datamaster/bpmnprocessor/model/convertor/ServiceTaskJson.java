/*
 * Maps ServiceTask elements to JSON properties and back. On write, the task's type picks one of
 * four layouts. Mail, camel and mule tasks copy selected field extensions into named properties.
 * Any other task writes its implementation, result variable, body, field and header extensions,
 * and two custom properties. On read, the implementation kind comes from the first non-empty of
 * class, expression or delegate expression; a class-based task stores the other two slots as the
 * custom properties resCode and restType.
 */
package datamaster.bpmnprocessor.model.convertor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.model.bpmn.BaseElement;
import datamaster.bpmnprocessor.model.bpmn.CustomProperty;
import datamaster.bpmnprocessor.model.bpmn.FlowElement;
import datamaster.bpmnprocessor.model.bpmn.ServiceTask;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceTaskJson extends BaseBpmnJson {

    public static void init(Map<String, Class<? extends BaseBpmnJson>> bpmnConvMap,
                            Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJson>> jsonConvMap) {
        bpmnConvMap.put("ServiceTask", ServiceTaskJson.class);
        jsonConvMap.put(ServiceTask.class, ServiceTaskJson.class);
    }

    @Override
    protected String stenId(BaseElement baseElem) {
        return "ServiceTask";
    }

    @Override
    protected void convertElemToJson(ObjectNode propNode, BaseElement baseElem) {
        ServiceTask serviceTask = (ServiceTask) baseElem;
        // Comparing from the literal means a null type matches no branch and falls through to the
        // generic layout; "MAIL" matches like "mail".
        if ("mail".equalsIgnoreCase(serviceTask.type)) {
            // Every name must start with the eight-character "mailtask" prefix, because the
            // single-argument setFieldVal finds the field by stripping it; "mailtaskcc" looks up
            // the field "cc".
            StreamDM.cycleDM(new String[] {
                                  "mailtaskto",
                                  "mailtaskfrom",
                                  "mailtasksubject",
                                  "mailtaskcc",
                                  "mailtaskbcc",
                                  "mailtasktext",
                                  "mailtaskhtml",
                                  "mailtaskcharset" },
                    name -> setFieldVal(name, serviceTask, propNode));
        } else if ("camel".equalsIgnoreCase(serviceTask.type)) {
            setFieldVal("cameltaskcamelcontext", "camelContext", serviceTask, propNode);
        } else if ("mule".equalsIgnoreCase(serviceTask.type)) {
            setFieldVal("muletaskendpointurl", "endpointUrl", serviceTask, propNode);
            setFieldVal("muletasklanguage", "language", serviceTask, propNode);
            setFieldVal("muletaskpayloadexpression", "payloadExpression", serviceTask, propNode);
            setFieldVal("muletaskresultvariable", "resultVariable", serviceTask, propNode);
        } else {
            // The three keys are checked in this same order by convertJsonToElem when reading,
            // which ties class, expression and delegate expression to their slots.
            BpmnJsonConverterUtil.putListenerType(serviceTask.implementationType, serviceTask.implementation, propNode,
                    new String[] {
                                   "servicetaskclass",
                                   "servicetaskexpression",
                                   "servicetaskdelegateexpression" });

            setPropVal("servicetaskresultvariable", serviceTask.resultVariableName, propNode);
            setPropVal("servicetaskbodyexpression", serviceTask.body, propNode);

            addFieldExtensions(serviceTask.fieldExtensions, propNode);
            addHeaderExtensions(serviceTask.headerExtensions, propNode);

            // This runs after putListenerType, so resCode and restType replace any value already
            // under the expression and delegate-expression keys. This mirrors reading, where a
            // class-based task keeps those two slots as custom properties.
            List<CustomProperty> lstCustom = serviceTask.customProperties;
            if (lstCustom != null) {
                lstCustom.forEach(cp -> {
                    if ("resCode".equals(cp.name)) {
                        propNode.put("servicetaskexpression", cp.simpleValue);
                    } else if ("restType".equals(cp.name)) {
                        propNode.put("servicetaskdelegateexpression", cp.simpleValue);
                    }
                });
            }
        }
    }

    /**
     * Adds a custom property only when the JSON value is non-empty, so the list can come back
     * empty but the entry is never created with a blank value.
     */
    private void addCustom(String name, JsonNode node, String field, List<CustomProperty> customs) {
        String st = JsonConverterUtil.strPropVal(field, node);
        if (DMUtils.isNotEmpty(st)) {
            CustomProperty cm = new CustomProperty();
            cm.name = name;
            cm.simpleValue = st;
            customs.add(cm);
        }
    }

    @Override
    protected FlowElement convertJsonToElem(JsonNode jsonNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {
        ServiceTask task = new ServiceTask();
        // Class takes priority. If servicetaskclass is "a.B" and servicetaskexpression is "${x}",
        // the task becomes class "a.B", with "${x}" kept as custom resCode. If all three are
        // empty, implementationType and implementation keep their constructor values.
        if (DMUtils.isNotEmpty(JsonConverterUtil.strPropVal("servicetaskclass", jsonNode))) {
            task.implementationType = "class";
            task.implementation = JsonConverterUtil.strPropVal("servicetaskclass", jsonNode);
            List<CustomProperty> customs = new ArrayList<>();
            addCustom("resCode", jsonNode, "servicetaskexpression", customs);
            addCustom("restType", jsonNode, "servicetaskdelegateexpression", customs);
            task.customProperties = customs;
        } else if (DMUtils.isNotEmpty(JsonConverterUtil.strPropVal("servicetaskexpression", jsonNode))) {
            task.implementationType = "expression";
            task.implementation = JsonConverterUtil.strPropVal("servicetaskexpression", jsonNode);
        } else if (DMUtils.isNotEmpty(JsonConverterUtil.strPropVal("servicetaskdelegateexpression", jsonNode))) {
            task.implementationType = "delegateExpression";
            task.implementation = JsonConverterUtil.strPropVal("servicetaskdelegateexpression", jsonNode);
        }
        if (DMUtils.isNotEmpty(JsonConverterUtil.strPropVal("servicetaskresultvariable", jsonNode))) {
            task.resultVariableName = JsonConverterUtil.strPropVal("servicetaskresultvariable", jsonNode);
        }
        if (DMUtils.isNotEmpty(JsonConverterUtil.strPropVal("servicetaskbodyexpression", jsonNode))) {
            task.body = JsonConverterUtil.strPropVal("servicetaskbodyexpression", jsonNode);
        }
        // When the property is absent, fieldExtensions keeps its default. Fields and headers are
        // both built by initFields from a nested "fields" node.
        JsonNode fieldsNode = prop("servicetaskfields", jsonNode);
        if (fieldsNode != null) {
            task.fieldExtensions = initFields(fieldsNode.get("fields"));
        }
        JsonNode headersNode = prop("servicetaskheaders", jsonNode);
        if (headersNode != null) {
            task.headerExtensions = initFields(headersNode.get("fields"));
        }
        return task;
    }

    /**
     * Every matching extension is visited, not just the first. The expression is passed to
     * setPropVal under the same key only when the call with stringValue returned true.
     */
    private void setFieldVal(String name, ServiceTask task, ObjectNode propNode) {
        // substring(8) drops the "mailtask" prefix to get the field name
        StreamDM.streamDM(task.fieldExtensions)
                .withAll(ext -> name.substring(8).equalsIgnoreCase(ext.fieldName),
                        ext -> {
                            if (setPropVal(name, ext.stringValue, propNode)) {
                                setPropVal(name, ext.expression, propNode);
                            }
                        });
    }

    /**
     * The property key and the field name are given separately, for camel and mule keys that are
     * not a prefix plus the field name, as with "muletaskendpointurl" and "endpointUrl". Matching
     * on the field name ignores case.
     */
    private void setFieldVal(String propertyName, String fieldName, ServiceTask task, ObjectNode propNode) {
        StreamDM.streamDM(task.fieldExtensions)
                .withAll(ext -> fieldName.equalsIgnoreCase(ext.fieldName),
                        ext -> {
                            if (setPropVal(propertyName, ext.stringValue, propNode)) {
                                setPropVal(propertyName, ext.expression, propNode);
                            }
                        });
    }
}
