package datamaster.bpmnprocessor.model.xmlconverter.export;

import java.util.List;

/**
 * The process attributes that have fields of their own; other attributes are kept as custom ones.
 */
public class ProcessExport {
	public static final List<String> DEFAULT_PROCESS_ATTRIBUTES = List.of("id", "name", "isExecutable",
			"candidateStarterUsers", "candidateStarterGroups");

	private ProcessExport() {
	}
}
