/*
 * Turns a subprocess start element into a Transaction, EventSubProcess or plain SubProcess. It
 * fills the object from the element's attributes and from optional inputVars and outputVars
 * children, then attaches it to its container. The subProcesses list supplied by the caller acts
 * as a stack of open subprocesses. The new one is appended, and its container is the entry before
 * it, or the parent process when it is the only entry.
 */
package datamaster.bpmnprocessor.model.xmlconverter.parser;

import datamaster.bpmnprocessor.model.bpmn.EventSubProcess;
import datamaster.bpmnprocessor.model.bpmn.SubProcess;
import datamaster.bpmnprocessor.model.bpmn.Transaction;
import datamaster.bpmnprocessor.model.xmlconverter.BpmnXMLConstants;
import datamaster.bpmnprocessor.model.xmlconverter.XMLStreamReaderUtil;
import datamaster.utils.DMUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamReader;

public class SubProcessParser implements BpmnXMLConstants {

	public void parse(XMLStreamReader xtr, List<SubProcess> subProcesses, datamaster.bpmnprocessor.model.bpmn.Process parentProcess) {
		SubProcess subProcess;
		// The element name is checked first, so a transaction element stays a Transaction even
		// with triggeredByEvent="true".
		if ("transaction".equalsIgnoreCase(xtr.getLocalName())) {
			subProcess = new Transaction();
		} else {
			if ("true".equalsIgnoreCase(XMLStreamReaderUtil.attrVal(xtr, "triggeredByEvent"))) {
				subProcess = new EventSubProcess();
			} else {
				subProcess = new SubProcess();
			}
		}
		// The object is appended before anything else, so it is the last entry when the container
		// lookup runs below.
		subProcesses.add(subProcess);

		subProcess.id = XMLStreamReaderUtil.attrVal(xtr, "id");
		subProcess.name = XMLStreamReaderUtil.attrVal(xtr, "name");
		subProcess.processKey = XMLStreamReaderUtil.attrVal(xtr, "processKey");
		subProcess.asynchronous = "true".equalsIgnoreCase(XMLStreamReaderUtil.attrVal(xtr, "async", "http://activiti.org/bpmn"));
		// notExclusive becomes true only when exclusive is explicitly "false"; a missing attribute
		// leaves it false.
		subProcess.notExclusive = "false".equalsIgnoreCase(XMLStreamReaderUtil.attrVal(xtr, "exclusive", "http://activiti.org/bpmn"));
		subProcess.forCompensation = "true".equalsIgnoreCase(XMLStreamReaderUtil.attrVal(xtr, "isForCompensation"));
		if (DMUtils.isNotEmpty(XMLStreamReaderUtil.attrVal(xtr, "default"))) {
			subProcess.defaultFlow = XMLStreamReaderUtil.attrVal(xtr, "default");
		}
		subProcess.inputVars = new ArrayList<>();
		subProcess.outputVars = new ArrayList<>();
		// Only the first child is examined, plus the one after inputVars. The variable lists are
		// read only when they come first in the body, with inputVars before outputVars.
		String child = XMLStreamReaderUtil.moveDown(xtr);
		if ("inputVars".equals(child)) {
			readVars(xtr, "inputVars", subProcess.inputVars);
			child = XMLStreamReaderUtil.moveDown(xtr);
		}
		if ("outputVars".equals(child)) {
			readVars(xtr, "outputVars", subProcess.outputVars);
		}
		// Example: with two entries, the new subprocess at index 1 is added to the one at index 0,
		// which is the enclosing subprocess.
		if (subProcesses.size() > 1) {
			subProcesses.get(subProcesses.size() - 2).addElement(subProcess);
		} else {
			parentProcess.addElement(subProcess);
		}
	}

	/**
	 * Adds a {var1, var2} pair for every start element met before the end tag named title,
	 * including nested ones. Any reader exception ends the loop silently and keeps the pairs
	 * collected so far.
	 */
	private void readVars(XMLStreamReader xtr, String title, List<String[]> vars) {
		try {
			while (xtr.hasNext()) {
				xtr.next();
				if (xtr.isStartElement()) {
					vars.add(new String[] {XMLStreamReaderUtil.attrVal(xtr, "var1"), XMLStreamReaderUtil.attrVal(xtr, "var2")});
				} else if (xtr.isEndElement() && title.equals(xtr.getLocalName())) {
					break;
				}
			}
		} catch (Exception ignored) {}
	}

}
