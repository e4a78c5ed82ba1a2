/*
 * Reads a process's potential-starter block and adds each listed entry to the process's candidate
 * starter users or groups. It moves down two levels, expecting a resourceAssignmentExpression that
 * wraps a formalExpression. It then splits that element's text on commas, trims each entry and
 * sorts it by its user( or group( prefix.
 */
package datamaster.bpmnprocessor.model.xmlconverter.parser;

import datamaster.bpmnprocessor.model.xmlconverter.BpmnXMLConstants;
import datamaster.bpmnprocessor.model.xmlconverter.XMLStreamReaderUtil;
import datamaster.utils.StreamDM;

import java.util.List;

import javax.xml.stream.XMLStreamReader;

public class PotentialStarterParser implements BpmnXMLConstants {

	public void parse(XMLStreamReader xtr, datamaster.bpmnprocessor.model.bpmn.Process process) throws Exception {
		// The second moveDown runs only if the first child is resourceAssignmentExpression, and
		// both names must match; otherwise nothing is added.
		if ("resourceAssignmentExpression".equals(XMLStreamReaderUtil.moveDown(xtr))
				&& "formalExpression".equals(XMLStreamReaderUtil.moveDown(xtr))) {
			String userPrefix = "user(";
			String groupPrefix = "group(";
			String txt = xtr.getElementText();
			// Example: "user(a), group(b),sales" splits into "user(a)", " group(b)" and "sales".
			// After trimming, a goes to users, and b and sales go to groups.
			List<String> assignmentList = txt.contains(",") ? List.of(txt.split(",")) : StreamDM.singleList(txt);
			StreamDM.streamDM(assignmentList)
					.filter(av -> av != null && !av.trim().isEmpty())
					.withMap(String::trim, av -> {
						if (av.startsWith(userPrefix)) {
							// Drops the prefix and the final character, whatever that character
							// is, so "user(a)" yields "a".
							process.candidateStarterUsers.add(av.substring(userPrefix.length(), av.length() - 1).trim());
						} else if (av.startsWith(groupPrefix)) {
							process.candidateStarterGroups.add(av.substring(groupPrefix.length(), av.length() - 1).trim());
						} else {
							// An entry with neither prefix is treated as a group name.
							process.candidateStarterGroups.add(av);
						}
					});
		}
	}

}
