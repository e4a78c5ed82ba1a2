/*
 * A mail task (type "mail", fields to, from, subject, text or html) or a REST call (implementation
 * type "class": the URL, with the custom properties restType for the method and resCode for the
 * variable that gets the status; resultVariableName gets the body, fields are the parameters,
 * headers the headers). Other kinds (expression, delegate, camel, mule) are logged as not
 * implemented. The token then goes on.
 */
package datamaster.bpmnprocessor.model.bpmn;

import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.utils.DMUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceTask extends FlowElement {
    public String type;
    public String implementationType;
    public String implementation;
    public String resultVariableName;
    public String body;
    public List<FieldExtension> fieldExtensions = new ArrayList<>();
    public List<FieldExtension> headerExtensions = new ArrayList<>();
    public List<CustomProperty> customProperties = new ArrayList<>();

    @Override
    protected String logEvent() {
        return "mail".equalsIgnoreCase(type) ? "MailTask" : "ServiceTask";
    }

    @Override
    public void execute(RunProcess rp, BpmnModel model, int thread) {
        if ("mail".equalsIgnoreCase(type))
            mail(rp, thread);
        else if ("class".equals(implementationType) && DMUtils.isNotEmpty(implementation)) {
            String method = custom("restType");
            rp.restCall(implementation, DMUtils.isEmpty(method) ? "GET" : method, resultVariableName, custom("resCode"),
                    fields(fieldExtensions), thread, fields(headerExtensions), DMUtils.assertNull(body), this);
        } else
            toLog(rp, 1, thread, 25);
        pass(rp, model, thread, 41);
    }

    /**
     * "to" may be an address, a user id or login list, or a variable holding them; subject, text
     * and sender have their placeholders expanded.
     */
    private void mail(RunProcess rp, int thread) {
        String to = field("to");
        if (DMUtils.isEmpty(to)) {
            toLog(rp, 1, thread, 5);
            return;
        }
        List<Object> targets = values(ref(rp, to, thread));
        if (targets.isEmpty()) {
            toLog(rp, 1, thread, 13, to);
            return;
        }
        // a login (no "@") goes to that user's mail, as UserTask resolves logins
        targets.replaceAll(t -> t instanceof String && !((String) t).contains("@") ? rp.userId((String) t) : t);
        String from = rp.processStringVars(DMUtils.assertNull(field("from")), thread);
        String subject = rp.processStringVars(DMUtils.assertNull(field("subject")), thread);
        String text = rp.processStringVars(DMUtils.assertNull(DMUtils.isNotEmpty(field("html")) ? field("html") : field("text")), thread);
        targets.forEach(target -> rp.sendMessage(target, from, subject, text));
        toLog(rp, 0, thread, 45, targets.toString(), from, subject, text);
    }

    private String field(String fieldName) {
        for (FieldExtension ext : fieldExtensions)
            if (fieldName.equalsIgnoreCase(ext.fieldName))
                return ext.value();
        return null;
    }

    private String custom(String propName) {
        for (CustomProperty cp : customProperties)
            if (propName.equals(cp.name))
                return cp.simpleValue;
        return null;
    }

    /**
     * A modifiable map, as RunProcess expands its values in place.
     */
    private static Map<String, String> fields(List<FieldExtension> exts) {
        Map<String, String> mp = new HashMap<>();
        exts.forEach(ext -> mp.put(ext.fieldName, DMUtils.assertNull(ext.value())));
        return mp;
    }
}
