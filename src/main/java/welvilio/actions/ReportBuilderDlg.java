/*
 * Builds a user-defined report: the user picks one search type, sets search conditions in a
 * SearchAttrsLayout, and lists the attributes to show as columns, each with a title, an optional
 * grouping filter and a total kind. Column rows live in the grid as ReportColumn objects, which
 * the type combo clears and reloadTemplate or load refills. When the layout asks for them,
 * columnsBytes serializes the rows into ProtoReport records. reloadTemplate reads such a template
 * back. run checks the inputs, queries FDL.mine().report and opens ReportOutputDlg with the parsed
 * rows.
 */
package welvilio.actions;

import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.SolrCond;
import datamaster.db.structs.ReportQuery;
import datamaster.db.structs.RowResults;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.dlg.SelectorTypeAttr;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoReport;

import welvilio.DmData;
import welvilio.actions.search.SearchAttrsLayout;

import java.awt.Color;
import java.util.List;

public class ReportBuilderDlg extends Dlg
{
	public static void show() { new ReportBuilderDlg().open(); }
//==========================================================	
	private int type = -1;
	private final SearchAttrsLayout attrsLayout;
	private final GridFlow<ReportColumn> tbl;
	private final ComboCtrl cbTypes;
	private final Locale LC = Locale.OF();
//==========================================================	
	private ReportBuilderDlg()
	{
		super("", 0, 0, true);
		
		setTitle(LC.userReport + LC.newItem);
		var typePanel = content.layoutH(30);
			typePanel.spanBold(LC.toSearch).withMargin(8,4);
			final var im = typePanel.image("", 20).withMargin(4,6);
			cbTypes = typePanel.combo(true).withMargin(4,2).withTypesRenderer();
		content.spanBold(LC.searchQuery).withMargin(8,4);
		attrsLayout = SearchAttrsLayout.report(this::columnsBytes, this::reloadTemplate);		
		content.add(attrsLayout);
		
		var visPanel = content.layoutH(30);
		tbl = content.grid();
		visPanel.spanBold(LC.appearance).withMargin(8,4);
		visPanel.anchor(LC.addCol, ()-> 
		{
			// The type must be known first, because the attribute selector lists only attributes
			// of that type.
			if(type == -1) 
				FDL.error(LC.selectSearchTypes);
			else 
				SelectorTypeAttr.forUserReport(type, (id,text) -> 
				{
					// setAttr returns null for an attribute already in the grid, so a duplicate is
					// never added.
					var col = setAttr(id, text);
					if(col != null)
						tbl.add(col, true);
				});
		}).withMargin(32, 2);
		
		tbl.withColCtrl(LC.attr, vai-> 
		{
			return AnchorCtrl.of(vai.attrName).withWidthFull().withMargin(4).withClick(ac ->
			{
				// Picking another attribute updates the row in place, refreshing its id, shown
				// name and attribute type from the configuration.
				SelectorTypeAttr.forUserReport(type, (id,text) -> 
				{
					if(id != vai.attr && tbl.stream().anyMatch(oi-> oi.attr == id))
					{
						FDL.error(LC.attrExistsInTable);
						return;
					}
					ac.setText(text);
					vai.attr = id;
					vai.attrName = text;
					int newAtp = FDL.conf().attrType(id);
					if(newAtp != vai.atp || vai.filter == null)
						vai.filter = new GroupFilter(newAtp);
					vai.atp = newAtp;
					tbl.refresh(vai);
				});
			});
		}).withColCtrl(LC.title, vai-> EditCtrl.of(vai.colName, val-> vai.colName = val).withWidthFull())
		.withColCtrl(LC.toGroup, 150, vai-> 
			{
				// The label shows the grouping level, for example level 2 gives LC.level followed
				// by 2, while level 0 shows LC.no.
				AnchorCtrl ac = AnchorCtrl.of(vai.filter.level == 0 ? LC.no : LC.level + vai.filter.level); 
				ac.withWidthFull().withMargin(4).withCmd(()-> 
					GroupFilterDlg.show(vai.filter, ()-> 
						{
							// After the filter dialog closes, the label and row are redrawn
							// because the dialog may have changed the level.
							ac.setText(vai.filter.level == 0 ? LC.no : LC.level + vai.filter.level); 
							tbl.refresh(vai);
						}));
				return ac;
			})
		.withColCtrl(LC.total, 150, vai-> 
			{
				// Keys -1, 0, 1 and 2 stand for no total, count, sum and average, so a new column
				// with total -1 shows no total.
				return ComboCtrl.of().withWidthFull().withFill(-1, LC.no, 0, LC.count, 1, LC.sum, 2, LC.average)
					.withValue(vai.total).withChanger(key-> vai.total = key);
			})
		.withColCtrl("", 200, vai-> 
			{
				return new CellActionLayout<>(vai, tbl, LC).withMargin(4).ctrl();
			});
		tbl.withColsResizable();
		
		cbTypes.withChanger(key-> 
		{
			// A key of -1 means nothing is selected and leaves the current state untouched.
			if(key == -1) return;
			im.withValue(FDL.conf().typeIcon(key));
			// Reselecting the same type keeps the conditions and columns; a different type resets
			// both, since they depend on the type.
			if(key != type)
			{
				type = key;
				attrsLayout.clearAttrs(StreamDM.singleList(type), this::run);
				tbl.clear(true);
			}
		}).withItems(FDL.mine().searchTypes(), t->t.id, t->t.name);
		// Selecting the first item runs the changer above, so a type is normally preset when the
		// dialog opens.
		cbTypes.withValueFirst();
	}
	
	private byte[] columnsBytes()
	{
		// Returns null rather than an empty list when no columns are defined; otherwise one
		// ProtoReport per row, in grid order.
		return tbl.isEmpty() ? null : DMUtils.toBytes(tbl.stream().mapList(rec-> rec.toData()));
	}
	
	private void reloadTemplate(List<byte[]> template, String name)
	{
		// The template holds the type list at index 0, the conditions at index 1 and, optionally,
		// the column records at index 2.
		List<Integer> types = DMUtils.toList(Integer.class, template.get(0));
		List<SolrCond> conds = SolrCond.parseList(template.get(1));
		List<ProtoReport> colsData = template.size() > 2 ? DMUtils.toList(ProtoReport.class, template.get(2)) : null;
		List<ReportColumn> reportColumns = colsData == null ? null : 
			StreamDM.streamDM(colsData).mapList(ri-> new ReportColumn(ri, new GroupFilter(ri.order)));
		// Only the first stored type is used; an empty list loads with type -1.
		load(DMUtils.isEmpty(types) ? -1 :  types.get(0), conds, reportColumns);
		titleSpan.setText(LC.userReport + name);
	}
//==========================================================	
	private void run()
	{
		List<SolrCond> conds = attrsLayout.query();
		if(conds.isEmpty())
		{
			FDL.error(LC.noSearchQuery);
			return;
		}
		if(tbl.isEmpty())
		{
			FDL.error(LC.noReportAttrs);
			return;
		}
		// Fails when every column is grouped, for example two columns both at level 1, because at
		// least one column must stay ungrouped.
		if(tbl.stream().noneMatch(vai-> vai.filter == null || vai.filter.level == 0))
		{
			FDL.error(LC.reportGroupingErr);
			return;
		}
		// The attribute list keeps the grid's order, and the same list is used to parse the result
		// rows, so columns and values line up.
		List<Attr> attrs = tbl.stream().mapList(vai-> Attr.of(vai.attr, "", vai.atp));
		ReportQuery query = ReportQuery.of(type).withConds(conds).withAttrs(attrs);
		RowResults rows = FDL.mine().report(query);
		if(DMUtils.isEmpty(rows.data))
			FDL.info(LC.found0);
		else
		{
			ReportOutputDlg.show(tbl.stream().toList(), rows.parseReportRows(attrs), LC);
		}
	}
	
	private void load(int type, List<SolrCond> conds, List<ReportColumn> columns)
	{
		tbl.clear();
		cbTypes.withValue(type);
		this.type = type;
		// Conditions are cleared for the new type before the stored ones are applied.
		attrsLayout.clearAttrs(StreamDM.singleList(this.type), this::run);
		if(!DMUtils.isEmpty(conds)) attrsLayout.initConds(conds);
		if(!DMUtils.isEmpty(columns))
		{
			columns.forEach(vai-> 
			{
				// Columns go through setAttr so duplicates are rejected and the attribute type is
				// taken from the current configuration, then the stored title, filter and total
				// are copied over.
				var col = setAttr(vai.attr, vai.attrName);
				if(col != null)
				{
					col.colName = vai.colName;
					col.filter = vai.filter;
					col.total = vai.total;
					tbl.add(col);
				}
			});
		}
		// Rows are added without individual refresh, so the whole grid is redrawn once at the end.
		tbl.refreshAll();
	}
	
	private ReportColumn setAttr(int id, String text)
	{
		if(tbl.stream().anyMatch(oi-> oi.attr == id))
		{
			FDL.error(LC.attrExistsInTable);
			return null;
		}
		ReportColumn rc = new ReportColumn();
		rc.attr = id;
		rc.attrName = text;
		rc.colName = text;
		rc.atp = FDL.conf().attrType(id);
		// A new column starts with an ungrouped filter of level 0 for its attribute type.
		rc.filter = new GroupFilter(rc.atp);
		return rc;
	}
//==========================================================	
	public static class ReportColumn
	{
		ReportColumn() {}
		private ReportColumn(ProtoReport ri, GroupFilter filter)
		{
			this.attr = ri.id;
			// Fields are mapped onto ProtoReport slots: order holds the attribute type, xml the
			// total, template the column title and templateBytes the filter; toData writes the
			// same mapping back.
			this.atp = ri.order;
			total = DMUtils.parseInt(ri.xml);
			this.attrName = ri.name;
			this.colName = ri.template;
			this.filter = filter;
			this.filter.parse(ri.templateBytes, atp);
		}
		
		int attr = -1;
		public int atp = 0;
		String attrName = "";
		String colName = "";
		public GroupFilter filter = null;
		public int total = -1;
		
		/**
		 * Level 0 means no grouping, so only a positive level counts as a filter.
		 */
		boolean hasFilter() { return filter != null && filter.level > 0; }
		
		private ProtoReport toData()
		{
			ProtoReport report = new ProtoReport();
				report.id = attr;
				report.order = atp;
				report.xml = DMUtils.assertNull(total);
				report.name = attrName;
				report.template = colName;
			if(filter != null) report.templateBytes = filter.toBytes();
			return report;
		}
	}
	
	public static class GroupFilter
	{
		public int atp;
		int level;
		Color color;
		Object from, to, interval;
		
		GroupFilter(int atp)
		{
			this.atp = atp;
			this.level = 0;
			this.color = null;
			interval = null;
			to = from = null;
		}
		
		/**
		 * The stored form is six strings in order: attribute type, level, from, to, interval and
		 * packed color. Empty data resets the filter to level 0 with the given type.
		 */
		void parse(byte[] data, int atp)
		{
			List<String> sfilter = DMUtils.toListStr(data);
			if(!DMUtils.isEmpty(sfilter))
			{
				this.atp = DMUtils.parseInt(sfilter.get(0));
				level = DMUtils.parseInt(sfilter.get(1));
				from = parseFromTo(sfilter.get(2));
				to = parseFromTo(sfilter.get(3));
				// An empty interval or color string leaves that field unchanged.
				if(!sfilter.get(4).isEmpty())
					interval = Double.parseDouble(sfilter.get(4));
				if(!sfilter.get(5).isEmpty())
					color = new Color(DMUtils.parseInt(sfilter.get(5)));
			}
			else
			{
				this.atp = atp;
				level = 0;
			}
		}
		
		private Object parseFromTo(String sval)
		{
			if(DMUtils.isEmpty(sval)) return null;
			try
			{
				// attribute type 4 holds dates, everything else is numeric
				if(atp == 4)
					return DMUtils.parseLocalDate(sval, "dd.MM.yyyy");
				return Double.parseDouble(sval);
			}
			catch(Exception ex)
			{
				return "";
			}
		}
		
		private byte[] toBytes()
		{
			// The list order must match the indexes read back in parse.
			List<String> slist = List.of(
				DMUtils.assertNull(atp),
				DMUtils.assertNull(level),
				DMUtils.strDate(from, "dd.MM.yyyy"),
				DMUtils.strDate(to, "dd.MM.yyyy"),
				DMUtils.assertNull(interval),
				color == null ? "" : DMUtils.assertNull(color.getRGB()));
			return DMUtils.toBytes(slist);
		}
	}
//==========================================================	
	public static class Locale
	{
		public String delTblRowConfirm = "Удалить строку таблицы?";
		public String found0 = "Найдено: 0";
		public String userReport = "Пользовательский отчет: ";
		public String newItem = "Новый";
		public String toSearch = "Искать";
		public String searchQuery = "Поисковый запрос";
		public String appearance = "Настройка отображения";
		public String addCol = "Добавить столбец";
		public String selectSearchTypes = "Выберите типы разделов для поиска";
		public String attr = "Атрибут";
		public String title = "Заголовок";
		public String toGroup = "Группировать";
		public String no = "нет";
		public String level = "уровень ";
		public String total = "Итоги";
		public String count = "количество";
		public String sum = "сумма";
		public String average = "среднее";
		public String noSearchQuery = "Условие поиска не задано";
		public String noReportAttrs = "Не заданы атрибуты для включения в отчет";
		public String reportGroupingErr = "В отчете с группировкой должен быть по крайней мере один столбец без группировки";
		public String attrExistsInTable = "Атрибут уже присутствует в таблице";
		public String report = "Отчет";
		public String exportToExcel = "Экспорт в Excel";
		public String undefined = "не определено";
		public String tbl = "Таблица";
		
		/**
		 * Texts are obtained from DmData.LC under the key report.builder; the field initializers
		 * hold the wording shown here.
		 */
		private static Locale OF() { return DmData.LC("report.builder", Locale.class); } 
	}
}
