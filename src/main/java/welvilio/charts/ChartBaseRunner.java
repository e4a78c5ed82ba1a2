/*
 * Base for the chart renderers: init picks a subclass from data.order, and each subclass overrides
 * run to fill a LayoutVG panel for one node, building rows from the package-private helpers here.
 * A bar row is a caption cell, a 140-wide value cell, a flexible two-button bar showing the
 * achieved share, and a 140-wide remainder cell. addChartCellAll builds a header row with the same
 * column widths, formatNumbers formats values, and parseHeader fills caption patterns.
 * showChildCard uses UI.access to remove an indicator, stop polling and open the first child card
 * from the shared fields.
 */
package welvilio.charts;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.server.Command;

import datamaster.db.dataobjects.Table;
import datamaster.uiflow.Styles;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoReport;

import welvilio.DmData;
import welvilio.attrs.AttrBase;
import welvilio.card.ICard;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class ChartBaseRunner {
	public static ChartBaseRunner init(ProtoReport data, AttrBase attr) {
		// Order values outside 0–6 leave dc null, so callers get null for an unknown chart type.
		ChartBaseRunner dc = null;
		switch (data.order) {
		case 0: dc = new ChartBarRunner(data); break;
		case 1: dc = new ChartBarsRunner(data); break;
		case 2: dc = new ChartTableRunner(data); break;
		case 3: dc = new ChartGantRunner(data); break;
		case 4: dc = new ChartFilesRunner(data); break;
		case 5: dc = new ChartPieRunner(data); break;
		case 6: dc = new ChartObjectListRunner(data, attr); break;
		}
		return dc;
	}

	final ProtoReport data;
	ChartBaseRunner(ProtoReport data) {
		this.data = data;
	}

	final Locale LC = Locale.OF();
	/**
	 * Shared with showChildCard: attrChart opens the child card, lblFound and allCount show the
	 * found count, and a null childPanel makes it skip the child card.
	 */
	AttrBase attrChart;
	SpanCtrl lblFound;
    int allCount = 0;
    DivCtrl childPanel;

	/**
	 * Default rendering only clears the panel; subclasses replace it.
	 */
	public void run(long node, LayoutVG runPanel, ICard iCard){
		runPanel.removeAll();
	}

	void addChartCell(LayoutVG layout, Integer w, String text, String style) {
		LayoutVG colLayout = layout.layoutH(40).withWidthAndMin(w);
		// The text is set as plain text, so markup in captions shows literally.
		SpanCtrl span = colLayout.spanBold(text).withWidthFull();
		Styles.setColor(span, "#000");
		if ("right".equals(style)) {
			span.withMargin(null, 4, 8, null);
			Styles.setTextRight(span);
		} else {
			span.withMargin(8, 4);
		}
		// Style values exclude each other: "right" right-aligns with its own margins, "bold" uses
		// the medium font, and any other value, such as "fore", gets the plain margin.
		if ("bold".equals(style)) {
			span.withFontM();
		}
	}

	void addChartCellAll(LayoutVG layout) {
		// A flexible middle cell with a centred marker takes the bar's place, and the trailing
		// empty 140-wide cell stands in for the remainder column.
		LayoutVG hl = layout.layoutH(true);
		hl.span(" ");
		hl.spanXS("| 50").withWidthFull().withTextCenter();
		layout.layoutH().withWidthAndMin(140);
	}

	void addBarCells(LayoutVG layout, double dAll, double dFact, String sFormat) {
		addChartCell(layout, 140, formatNumbers(dFact, sFormat),"right");
		// Percent is rounded: a total of 200 with 50 achieved gives 25. A zero total gives 0
		// instead of dividing by zero. The last cell shows total minus achieved, 150 here.
		addChartCellButton(layout, dAll==0? 0 : Math.round(100*dFact/dAll));
		addChartCell(layout, 140, formatNumbers(dAll - dFact, sFormat),"fore");
	}

	private void addChartCellButton(LayoutVG layout, long percent) {
		LayoutVG hor = layout.layoutH(true);
		// The two weights keep the ratio percent:(100-percent), with the smaller side fixed at 1:
		// 25 % gives 1 and 3, 75 % gives 3 and 1, 50 % gives 1 and 1. At 0 only the right button
		// is added, at 100 or more only the left one, and a negative percent gives both buttons
		// weight 1.
		double ratioLeft = percent==0 ? 0 : percent>50 && percent<100 ? (double)percent/(100-percent) : 1;
		double ratio = percent>=100 ? 0 : percent>0 && percent<=50 ? (double)(100-percent)/percent : 1;
		if (percent!=0) {
			BtnCtrl btn1 = (BtnCtrl) hor.add(BtnCtrl.of(percent + " %"), ratioLeft);
			Styles.set(btn1,"text-align", "right",
					"white-space", "nowrap",
					"border", "none",
					"color", "#fff",
					"font-weight", "bold",
					"background-color", "#00B194",
					"border-radius", "unset");
		}
		if (percent<100) {
			BtnCtrl btn2 = (BtnCtrl) hor.add(BtnCtrl.of((100 - percent) + " %"), ratio);
			Styles.set(btn2, "text-align", "left",
					"white-space", "nowrap",
					"border", "none",
					"color", "#000",
					"font-weight", "bold",
					"background-color", "#BCBEC0",
					"border-radius", "unset");
		}
	}

	String formatNumbers(double dval, String suff) {
		// Grouping uses a space, while the decimal separator comes from the default locale. Up to
		// two decimals are kept, so 1234567.891 with suffix "x" becomes "1 234 567.89 x" where
		// that separator is a dot.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator(' ');
		return new DecimalFormat("#,###.##", symbols).format(dval) + " " + suff;
	}

	String parseHeader(String header, Object[] orow, List<Table.Col> cols) {
		// AtomicReference is a mutable holder the lambda can update. Each column index i replaces
		// every DMUtils.wrapAngle(i) placeholder with the row value converted by DMUtils.strDate
		// using dd.MM.yyyy; orow needs at least cols.size() entries.
		AtomicReference<String> res = new AtomicReference<>(header);
		StreamDM.intRange(0, cols.size(), i -> res.set(res.get().replace(DMUtils.wrapAngle(i), DMUtils.strDate(orow[i], "dd.MM.yyyy"))));
		return res.get();
	}

	void showChildCard(LayoutVG vlResult, Component indicator, AtomicLong firstNode) {
		// UI.getCurrent() here is read on the calling thread, so that thread must have a current
		// UI; access then runs the block under the session lock. The intersection cast makes the
		// lambda serializable along with the session.
		UI.getCurrent().access((Command & Serializable)()-> {
			vlResult.remove(indicator);
			// A value of -1 turns polling off.
			UI.getCurrent().setPollInterval(-1);
			// The child card opens only when childPanel is set and firstNode holds a node other
			// than -1; before that, the first VerticalLayout child of vlResult gets the focus
			// style.
			if (childPanel != null && firstNode.get() != -1) {
				FormBuilder.childStream(vlResult.ctrl())
						.withFirst(ctrl -> ctrl instanceof VerticalLayout, Styles::setFocusStyle);
				attrChart.showChildCard(firstNode.get());
			}
			if (lblFound != null)
				lblFound.setText(LC.found + allCount);
		});
	}

	static class Locale {
		public String chartBuildErr = "Ошибка построения карточки. Проверьте правильность настроек";
		//buttons
		public String view = "просмотр";
		//Controls
		public String objectForControl = "Объект контроля";
		public String startPeriod = "Начало отчетного периода: ";
		public String endOfPeriod = "конец отчетного периода: ";
		public String includedInPlan = "Включено в план: ";
		public String found = "Найдено: ";
		public String search = "Поиск";
		public String sortDef = "Сортировать по умолчанию";
		public String undefined = "не определено";
		public String source = "Источник:";
		public String enterText = "Введите текст";
		public String find = "Найти";
		public String sort = "Сортировать:";
		public String filter = "Фильтр";
		public String reset = "сброс";
		public String allValues = "Все значения";
		public String shownWithFilter = "Показано с учетом фильтра: ";
		public String searchResults = "Результаты поиска";
		public String card = "Карточка ";
		public String[] months = new String[]{"янв-","фев-","мар-","апр-","мая-","июн-","июл-","авг-","сен-","окт-","ноя-","дек-",
		};

		private static Locale OF() {
			return (Locale) DmData.LC("chart.base", Locale.class);
		}
	}

}
