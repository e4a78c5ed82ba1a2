/*
 * A fixed-size dialog that shows two version rows. The first is the web application build read
 * from the deployed manifest; the second is the configuration value read through
 * FDL.admin().option(3, 5). The constructor is private, so show() is the only way to create and
 * open it. Labels come from a Locale object resolved through UIData.LC under the key dlg.build.
 */
package datamaster.uiflow.actions;

import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;

import java.io.File;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/** Окно версий */
public class BuildInfoDlg extends Dlg {

	public static void show() {
		new BuildInfoDlg().open();
	}
	
	private BuildInfoDlg() {
		// The title starts empty and is set just below, once the localized text is available.
		super("", 400, 170, true);
		
		Locale LC = Locale.OF();
		
		setTitle(LC.version);

		setResizable(false);

		// Reads the manifest under the application's real path; any read failure shows the
		// localized noData text.
		String build = manifestBuildVersion(UIData.data().realPath() + "/META-INF/MANIFEST.MF", LC.noData);
		String conf = FDL.admin().option(3, 5);
	
		blockInfo(Icons.web(), LC.webApp, build);
		blockInfo(Icons.configurator(), LC.conf, conf);
	}
	
	private void blockInfo(ImageCtrl img, String title, String val) {
		// Each row is a 60 pixel horizontal strip: the image on the left, then a vertical column
		// holding a bold title over its value.
		LayoutVG hor = content.layoutH(60).withMargin(0, 8);
		hor.add(img.withMargin(null, 8));
		LayoutVG ver = hor.layoutVFull().withMargin(12);
		ver.spanBoldM(title);
		ver.span(val);
	}

	private static String manifestBuildVersion(String path, String orElse) {
		try {
			File webinfFolder = new File(path);
			// A missing or unreadable file throws here, and the catch below turns that into
			// orElse.
			Manifest manifest;
			try (InputStream in = webinfFolder.toURI().toURL().openStream()) {
				manifest = new Manifest(in);
			}
		    Attributes attr = manifest.getMainAttributes();
		    String main = attr.getValue("Specification-Version");
		    String build = attr.getValue("Implementation-Version");
		    String time = attr.getValue("Implementation-Date");
		    StringBuilder sb = new StringBuilder();
			if (DMUtils.isNotEmpty(main)) {
				sb.append(main);
				// An empty or unresolved ${build.number} value is shown as a test build. For
				// example, Specification-Version 2.1 with Implementation-Version 57 gives "2.1,
				// build 57".
				if (DMUtils.isNotEmpty(build) && !"${build.number}".equals(build))
					sb.append(", build ").append(build);
				else
					sb.append(", build for the tests");
			    if (DMUtils.isNotEmpty(time))	sb.append(" - ").append(time);
			} else {
				// Without a specification version, the build and date are ignored entirely.
				sb.append(Locale.OF().noData);
			}
		    return sb.toString();
		} catch (Exception ex) {
			return orElse;
		}
	}

	/** Класс локализации */
	@SuppressWarnings("unused")
	private static class Locale {

		public String version = "Версия";

		public String noData = "нет данных";
		public String webApp = "Веб приложение";
		public String conf = "Конфигурация";

		private static Locale OF() { return (Locale) UIData.LC("dlg.build", Locale.class); }

	}
	
}
