/*
 * Creates a Signal from the current element's id and name, and takes the activiti scope attribute
 * when it is present. It then lets parseChildElements read the nested content into the signal.
 * Only after that is the signal added to the model, so the model receives it fully populated.
 */
package datamaster.bpmnprocessor.model.xmlconverter.parser;

import datamaster.bpmnprocessor.model.bpmn.BpmnModel;
import datamaster.bpmnprocessor.model.bpmn.Signal;
import datamaster.bpmnprocessor.model.xmlconverter.BpmnXMLConstants;
import datamaster.bpmnprocessor.model.xmlconverter.BpmnXMLUtil;
import datamaster.bpmnprocessor.model.xmlconverter.XMLStreamReaderUtil;

import javax.xml.stream.XMLStreamReader;

public class SignalParser implements BpmnXMLConstants {


	public void parse(XMLStreamReader xtr, BpmnModel model) throws Exception {
		String id = XMLStreamReaderUtil.attrVal(xtr, "id");
		String name = XMLStreamReaderUtil.attrVal(xtr, "name");
		Signal signal = new Signal(id, name);
		String scope = XMLStreamReaderUtil.attrVal(xtr, "scope", "http://activiti.org/bpmn");
		// When the scope attribute is absent, the Signal keeps the scope its constructor gave it.
		if (scope != null) {
			signal.scope = scope;
		}
		BpmnXMLUtil.parseChildElements("signal", signal, xtr, model);
		model.addSignal(signal);
	}

}
