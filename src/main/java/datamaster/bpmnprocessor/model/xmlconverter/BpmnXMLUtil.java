/*
 * Helpers of the BPMN XML readers.
 */
package datamaster.bpmnprocessor.model.xmlconverter;

import datamaster.bpmnprocessor.model.bpmn.BaseElement;
import datamaster.bpmnprocessor.model.bpmn.BpmnModel;
import datamaster.bpmnprocessor.model.bpmn.Process;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamReader;

public class BpmnXMLUtil {

	private BpmnXMLUtil() {
	}

	/**
	 * Splits on commas that are not inside an expression, so "a, ${f(x, y)}" gives "a" and
	 * "${f(x, y)}"; entries are trimmed and empty ones dropped. The list can be added to.
	 */
	public static List<String> parseDelimStr(String str) {
		List<String> res = new ArrayList<>();
		int depth = 0;
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			depth += c == '{' ? 1 : c == '}' ? -1 : 0;
			if (c == ',' && depth <= 0) {
				add(sb, res);
			} else
				sb.append(c);
		}
		add(sb, res);
		return res;
	}

	private static void add(StringBuilder sb, List<String> res) {
		if (!sb.toString().isBlank())
			res.add(sb.toString().trim());
		sb.setLength(0);
	}

	/**
	 * Keeps every attribute of the current element whose local name is not in skip.
	 */
	public static void addCustomAttrs(XMLStreamReader xtr, Process process, List<String> skip) {
		for (int i = 0; i < xtr.getAttributeCount(); i++)
			if (!skip.contains(xtr.getAttributeLocalName(i)))
				process.attributes.put(xtr.getAttributeLocalName(i), xtr.getAttributeValue(i));
	}

	/**
	 * Reads past the children of the current element up to its end tag elemName; they carry
	 * nothing the model keeps.
	 */
	public static void parseChildElements(String elemName, BaseElement parent, XMLStreamReader xtr, BpmnModel model) throws Exception {
		while (xtr.hasNext()) {
			xtr.next();
			if (xtr.isEndElement() && elemName.equals(xtr.getLocalName()))
				break;
		}
	}
}
