/*
 * Small moves and reads on a StAX reader positioned on a start element.
 */
package datamaster.bpmnprocessor.model.xmlconverter;

import javax.xml.stream.XMLStreamReader;

public class XMLStreamReaderUtil {

	private XMLStreamReaderUtil() {
	}

	/**
	 * The attribute without namespace, or null.
	 */
	public static String attrVal(XMLStreamReader xtr, String name) {
		return xtr.getAttributeValue(null, name);
	}

	public static String attrVal(XMLStreamReader xtr, String name, String namespace) {
		return xtr.getAttributeValue(namespace, name);
	}

	/**
	 * Moves to the next start element and returns its local name; null when an end element or the
	 * end of the document comes first, or the reader fails.
	 */
	public static String moveDown(XMLStreamReader xtr) {
		try {
			while (xtr.hasNext()) {
				xtr.next();
				if (xtr.isStartElement())
					return xtr.getLocalName();
				if (xtr.isEndElement())
					return null;
			}
		} catch (Exception ignored) {}
		return null;
	}
}
