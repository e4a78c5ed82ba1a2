/*
 * Static factory for image controls used across the UI. Each method asks Icons.imgCtrl for a named
 * icon at a fixed pixel size, some with a localized hint from DmData.Locale. File icons map an
 * extension to an icon family name through one switch, where a suffix selects the large variant.
 * BPMN element tags map to their icons the same way.
 */
package welvilio;

import datamaster.db.files.FileNode;
import datamaster.uiflow.Icons;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;

public class IconsDM {
	/**
	 * Resolves an icon code to the string UIData supplies, for callers that need a plain string
	 * rather than an ImageCtrl.
	 */
	private static String icon(String code) {
		return UIData.data().icon(code);
	}

	/**
	 * The hint here is a fixed English string, not a localized one.
	 */
	public static ImageCtrl admin() {
		return Icons.imgCtrl( "admin24", 24, "ADMINISTRATOR" );
	}

	public static ImageCtrl bpmnProc() {
		return Icons.imgCtrl( "bpmnProc", 24, "BPMN PROCESSOR" );
	}

	public static ImageCtrl mail() {
		return Icons.imgCtrl( "mail", 20, DmData.Locale.OF().sendLinkEmail );
	}

	public static ImageCtrl verticalLine() {
		return Icons.imgCtrl( "vertical-line", 24, DmData.Locale.OF().menu );
	}

	public static ImageCtrl run() {
		return Icons.imgCtrl("scriptAction", 20, DmData.Locale.OF().run);
	}

	public static ImageCtrl filter() {
		return Icons.imgCtrl( "filter", 20 );
	}

	public static ImageCtrl tune() {
		return Icons.imgCtrl("tune", 20);
	}

	public static ImageCtrl open() {
		return Icons.imgCtrl( "load", 20 );
	}

	public static ImageCtrl about() {
		return Icons.imgCtrl( "datamaster", 96 );
	}

	public static ImageCtrl rename() {
		return Icons.imgCtrl( "rename", 20 );
	}

	public static ImageCtrl refresh() {
		return Icons.imgCtrl("refresh", 20).withHint( DmData.Locale.OF().refresh );
	}

	public static ImageCtrl bpmnUser() {
		return Icons.imgCtrl("user", 20);
	}

	public static ImageCtrl bpmnSystem() {
		return Icons.imgCtrl( "bpmnSystem", 20 );
	}

	public static ImageCtrl bpmnLogSave() {
		return Icons.imgCtrl( "logsave", 20 ).withHint( DmData.Locale.OF().saveTextFile );
	}

	public static ImageCtrl bpmnLogSaveAll() {
		return Icons.imgCtrl( "logsaveall", 20 ).withHint( DmData.Locale.OF().saveAllLog );
	}

	public static ImageCtrl bpmnInfo() {
		return Icons.imgCtrl( "bpmnInfo", 20, DmData.Locale.OF().info );
	}

	public static ImageCtrl bpmnTasks() {
		return Icons.imgCtrl( "bpmnTasks", 20, DmData.Locale.OF().log );
	}

	public static ImageCtrl bpmnStop() {
		return Icons.imgCtrl( "bpmnStop", 20, DmData.Locale.OF().stop );
	}

	/**
	 * Reuses the bpmnProc image at 20 px, this time with the map hint.
	 */
	public static ImageCtrl bpmnMap() {
		return Icons.imgCtrl( "bpmnProc", 20, DmData.Locale.OF().map );
	}

	public static ImageCtrl bpmnVars() {
		return Icons.imgCtrl( "bpmnVars", 20, DmData.Locale.OF().varValues );
	}

	public static ImageCtrl bpmnRun() {
		return Icons.imgCtrl( "bpmnRun", 20, DmData.Locale.OF().run );
	}

	public static ImageCtrl userLoad() {
		return Icons.imgCtrl( "userLoad", 20, DmData.Locale.OF().select );
	}

	public static ImageCtrl inWork() {
		return Icons.imgCtrl("inwork", 16);
	}

	public static ImageCtrl person() {
		return Icons.imgCtrl("person", 16);
	}

	public static String downSrc() {
		return icon("down");
	}

	public static String upSrc() {
		return icon("up");
	}
	/**
	 * Treats name as a file name and derives its extension.
	 */
	public static ImageCtrl fileIcon( String name ) {
		return fileIcon( name, false );
	}

	/**
	 * When isExt is true, name is already the extension: fileIcon("DOCX", true) lowercases it to
	 * "docx" and yields the "word" icon at 16 px. Otherwise FileNode.ext extracts the extension
	 * from the name first.
	 */
	public static ImageCtrl fileIcon( String name, boolean isExt ) {
		String ext = isExt? name : FileNode.ext(name);
		String icon = iconNameFromFileExt(ext);
		return Icons.imgCtrl(icon, 16);
	}

	/**
	 * Appends "B" to the family name, so "xlsx" resolves icon code "excelB", returned as a string
	 * rather than a control.
	 */
	public static String fileIconLarge( String ext ) {
		String icon = iconNameFromFileExt(ext, "B");
		return icon(icon);
	}

	private static String iconNameFromFileExt(String ext) {
		return iconNameFromFileExt( ext, "");
	}

	private static String iconNameFromFileExt( String ext, String suffix ) {
		// Lowercasing first lets "PDF" and "pdf" match the same case.
		ext = DMUtils.lower(ext);

		return switch (ext) {
			case "doc", "docx" -> "word"+suffix;
			case "xls", "xlsx", "xlsm" -> "excel"+suffix;
			case "dwg" -> "autocad"+suffix;
			case "msg" -> "msg"+suffix;
			case "pdf" -> "pdf"+suffix;
			// All raster image formats share the single bmp icon.
			case "tif", "tiff", "bmp", "png", "gif", "jpg", "jpeg" -> "bmp"+suffix;
			case "vsd" -> "visio"+suffix;
			case "rar", "zip" -> "rar"+suffix;
			// Any extension not listed above falls back to the txt icon.
			default -> "txt"+suffix;
		};
	}

	public static ImageCtrl bpmnEventIcon(String tag, int size ) {
		// Tag matching is exact and case-sensitive; a null tag makes the string switch throw
		// NullPointerException.
		return switch( tag ) {
			case "StartEvent" -> Icons.imgCtrl("bpmnStartEvent", size);
			case "ExclusiveGateway" -> Icons.imgCtrl("bpmnExclusive", size);
			case "InclusiveGateway" -> Icons.imgCtrl("bpmnInclusive", size);
			case "ParallelGateway" -> Icons.imgCtrl("bpmnParallel", size);
			case "ScriptTask" -> Icons.imgCtrl("bpmnScriptTask", size);
			case "ServiceTask" -> Icons.imgCtrl("bpmnServiceTask", size);
			case "MailTask" -> Icons.imgCtrl("bpmnMailTask", size);
			case "UserTask" -> Icons.imgCtrl("bpmnUserTask", size);
			case "EndEvent" -> Icons.imgCtrl("bpmnEndEvent", size);
			case "ThrowEvent" -> Icons.imgCtrl("bpmnThrowEvent", size);
			// Boundary events always get the timer icon, whatever their kind.
			case "BoundaryEvent" -> Icons.imgCtrl("bpmnTimer", size);
			case "SubProcess" -> Icons.imgCtrl("bpmnSubProcess", size);
			// Unrecognized tags show the exception icon instead of failing.
			default -> Icons.imgCtrl("bpmnException", size);
		};
	}
}
