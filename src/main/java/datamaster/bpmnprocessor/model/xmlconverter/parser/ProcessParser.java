/*
 * Builds a Process from the attributes of the current process element and registers it in the
 * model. It reads the id, name and executable flag, plus the candidate starter lists from the
 * activiti namespace. Every other attribute not listed in ProcessExport.DEFAULT_PROCESS_ATTRIBUTES
 * is handed to addCustomAttrs. An element without an id produces no process, and the caller gets
 * null.
 */
package datamaster.bpmnprocessor.model.xmlconverter.parser;

import datamaster.bpmnprocessor.model.bpmn.BpmnModel;
import datamaster.bpmnprocessor.model.xmlconverter.BpmnXMLConstants;
import datamaster.bpmnprocessor.model.xmlconverter.BpmnXMLUtil;
import datamaster.bpmnprocessor.model.xmlconverter.XMLStreamReaderUtil;
import datamaster.bpmnprocessor.model.xmlconverter.export.ProcessExport;
import datamaster.utils.DMUtils;

import javax.xml.stream.XMLStreamReader;

public class ProcessParser implements BpmnXMLConstants {

	public datamaster.bpmnprocessor.model.bpmn.Process parse(XMLStreamReader xtr, BpmnModel model) {
		String id = XMLStreamReaderUtil.attrVal(xtr, "id");
		// The id is the only required attribute; a missing or empty one skips everything below,
		// including adding the process to the model.
		if (DMUtils.isNotEmpty(id)) {
			datamaster.bpmnprocessor.model.bpmn.Process process = new datamaster.bpmnprocessor.model.bpmn.Process();
			process.id = id;
			process.name = XMLStreamReaderUtil.attrVal(xtr, "name");
			process.executable = DMUtils.parseBool(XMLStreamReaderUtil.attrVal(xtr, "isExecutable"));
			String candidateUsers = XMLStreamReaderUtil.attrVal(xtr, "candidateStarterUsers", "http://activiti.org/bpmn");
			// Each starter list is replaced only when its attribute is non-empty; otherwise the
			// Process keeps the list it was constructed with.
			if (DMUtils.isNotEmpty(candidateUsers)) {
				process.candidateStarterUsers = BpmnXMLUtil.parseDelimStr(candidateUsers);
			}
			// This is the same namespaced lookup as for candidateStarterUsers, made directly on
			// the reader.
			String candidateGroups = xtr.getAttributeValue("http://activiti.org/bpmn", "candidateStarterGroups");
			if (DMUtils.isNotEmpty(candidateGroups)) {
				process.candidateStarterGroups = BpmnXMLUtil.parseDelimStr(candidateGroups);
			}
			BpmnXMLUtil.addCustomAttrs(xtr, process, ProcessExport.DEFAULT_PROCESS_ATTRIBUTES);
			// The process joins the model before it is returned, so the caller gets an instance
			// the model already holds.
			model.processes.add(process);
			return process;
		} else {
			return null;
		}
	}

}
