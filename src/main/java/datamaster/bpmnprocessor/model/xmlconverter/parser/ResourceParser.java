/*
 * Records a resource definition in the model. If a resource with the same id is already there, it
 * instead renames that resource and rewrites every user task candidate group that names the id so
 * it uses the new name.
 */
package datamaster.bpmnprocessor.model.xmlconverter.parser;

import datamaster.bpmnprocessor.model.bpmn.BpmnModel;
import datamaster.bpmnprocessor.model.bpmn.Resource;
import datamaster.bpmnprocessor.model.bpmn.UserTask;
import datamaster.bpmnprocessor.model.xmlconverter.BpmnXMLConstants;
import datamaster.bpmnprocessor.model.xmlconverter.XMLStreamReaderUtil;
import datamaster.utils.StreamDM;

import javax.xml.stream.XMLStreamReader;

public class ResourceParser implements BpmnXMLConstants {


	public void parse(XMLStreamReader xtr, BpmnModel model) {
		final String id = XMLStreamReaderUtil.attrVal(xtr, "id");
		final String name = XMLStreamReaderUtil.attrVal(xtr, "name");
		// Example: the existing resource "r1" is now named "Managers". A user task whose
		// candidateGroups holds "r1" ends up holding "Managers", and the existing Resource object
		// is updated in place rather than replaced.
		if (model.hasResource(id)) {
			Resource resource = model.getResource(id);
			resource.name = name;
			model.processes.forEach(process -> StreamDM.streamDM(process.elements())
							.filter(fe -> fe instanceof UserTask)
							.map(fe -> ((UserTask) fe).candidateGroups)
							.withAll(cg -> cg.contains(id), cg -> {
								// The id is removed and the name is appended, so in an ordered
								// collection the entry moves to the end.
								cg.remove(id);
								cg.add(name);
							}));
		} else {
			Resource resource = new Resource(id, name);
			model.addResource(resource);
		}
	}

}
