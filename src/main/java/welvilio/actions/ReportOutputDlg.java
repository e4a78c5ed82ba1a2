/*
 * Output step of the user report builder: shows the report rows in a tree grid and exports it to
 * Excel. Each row is [row number, value of column 0, value of column 1, ...]. Columns whose group
 * filter has a level above 0 become nested group rows, level 1 outermost, and get no column of
 * their own: dates group by day, month or year (interval key 0, 1, 2), numbers by steps of the
 * interval counted from "from" (or by value without an interval), other values by their text;
 * empty values and values outside from..to fall into LC.undefined. A group row takes its filter's
 * colour and, like the closing total row, holds the column totals (count, sum or average) of the
 * rows under it.
 */
package welvilio.actions;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.function.ValueProvider;

import datamaster.db.dataobjects.Node;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.Ctrls;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ctrl.TreeGridFlow;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;

import welvilio.common.ExcelExport;

import java.awt.Color;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ReportOutputDlg extends Dlg
{
	public static void show(List<ReportBuilderDlg.ReportColumn> cols, List<Object[]> rows, ReportBuilderDlg.Locale LC)
	{
		new ReportOutputDlg(cols, rows, LC).open();
	}
//==========================================================	
	private final List<ReportBuilderDlg.ReportColumn> cols;
	private final ReportBuilderDlg.Locale LC;
	/** Indexes into cols of the grouping columns, in level order. */
	private final List<Integer> groupCols;
	private final TreeGridFlow<Object[]> tree;
	/** Group rows and the total row, each with the data rows it sums up. */
	private final Map<Object[], List<Object[]>> sums = new IdentityHashMap<>();
	/** Group rows with their background colour (null for none). */
	private final Map<Object[], Color> colors = new IdentityHashMap<>();
	private final Set<String> keys = new HashSet<>();
//==========================================================	
	private ReportOutputDlg(List<ReportBuilderDlg.ReportColumn> cols, List<Object[]> rows, ReportBuilderDlg.Locale LC)
	{
		super("", 0, 0, true);
		this.cols = cols;
		this.LC = LC;
		setTitle(LC.report);
		groupCols = new ArrayList<>();
		for (int i = 0; i < cols.size(); i++)
			if (cols.get(i).hasFilter()) groupCols.add(i);
		groupCols.sort(Comparator.comparingInt(i -> cols.get(i).filter.level));

		content.layoutH(30).anchor(LC.exportToExcel, this::export).withMargin(8, 4);
		tree = content.treeGrid();
		String treeTitle = groupCols.isEmpty() ? "№" :
			groupCols.stream().map(i -> cols.get(i).colName).collect(Collectors.joining(" / "));
		addColumn(treeTitle, 0, true);
		for (int i = 0; i < cols.size(); i++)
			if (!groupCols.contains(i)) addColumn(cols.get(i).colName, i + 1, false);

		fill(rows);
		sums.forEach(this::fillTotals);
		tree.expandAll();
	}

	/** The cells are components so that group rows can be coloured; the export reads the same providers. */
	private void addColumn(String title, int idx, boolean treeCol)
	{
		String key = title;
		for (int n = 2; !keys.add(key); n++) key = title + " (" + n + ")";
		ValueProvider<Object[], Component> cell = (ValueProvider<Object[], Component> & Serializable) item -> cell(item, item[idx]);
		(treeCol ? tree.treeColCtrl(cell) : tree.colCtrl(title, cell)).setHeader(title).setKey(key).setResizable(true);
		tree.setValueProvider(key, cell);
	}

	private Component cell(Object[] item, Object val)
	{
		SpanCtrl sc = SpanCtrl.of(text(val)).withWidthFull();
		if (sums.containsKey(item)) Styles.setFontBold(sc);
		if (colors.get(item) != null) Styles.setBackgroundColor(sc, Ctrls.colorString(colors.get(item)));
		return sc;
	}

	private void fill(List<Object[]> rows)
	{
		List<Object[]> sorted = new ArrayList<>(rows);
		// Groups come out in the order of their keys, empty keys last.
		for (int g = groupCols.size() - 1; g >= 0; g--)
		{
			int col = groupCols.get(g);
			sorted.sort(Comparator.comparing(r -> groupKey(col, r[col + 1]), Comparator.nullsLast(ReportOutputDlg::compareKeys)));
		}
		Map<List<Object>, Object[]> groups = new HashMap<>();
		List<Object[]> all = new ArrayList<>();
		for (Object[] row : sorted)
		{
			List<Object> path = new ArrayList<>();
			Object[] parent = null;
			for (int col : groupCols)
			{
				Object key = groupKey(col, row[col + 1]);
				path.add(key);
				Object[] group = groups.get(path);
				if (group == null)
				{
					group = new Object[row.length];
					group[0] = groupLabel(col, key);
					groups.put(new ArrayList<>(path), group);
					sums.put(group, new ArrayList<>());
					colors.put(group, cols.get(col).filter.color);
					add(parent, group);
				}
				sums.get(group).add(row);
				parent = group;
			}
			add(parent, row);
			all.add(row);
		}
		if (cols.stream().anyMatch(c -> c.total != -1))
		{
			Object[] total = new Object[cols.size() + 1];
			total[0] = LC.total;
			sums.put(total, all);
			add(null, total);
		}
	}

	private void add(Object[] parent, Object[] item)
	{
		if (parent == null) tree.addRoot(item);
		else tree.addItem(parent, item);
	}

	/** Totals of a group or total row: count of filled values, sum or average of the numbers. */
	private void fillTotals(Object[] item, List<Object[]> rows)
	{
		for (int i = 0; i < cols.size(); i++)
		{
			int kind = cols.get(i).total, idx = i + 1;
			if (kind == -1 || groupCols.contains(i)) continue;
			List<Double> nums = rows.stream().map(r -> r[idx]).filter(v -> v instanceof Number)
				.map(v -> ((Number) v).doubleValue()).toList();
			double sum = nums.stream().mapToDouble(Double::doubleValue).sum();
			if (kind == 0) item[idx] = rows.stream().filter(r -> r[idx] != null && !"".equals(r[idx])).count();
			else if (kind == 1) item[idx] = sum;
			else if (!nums.isEmpty()) item[idx] = sum / nums.size();
		}
	}

	/**
	 * The key of a value in its grouping column: a LocalDate for dates, the start of its step (or
	 * the value) for numbers, the text otherwise; null for LC.undefined.
	 */
	private Object groupKey(int col, Object val)
	{
		ReportBuilderDlg.GroupFilter f = cols.get(col).filter;
		if (val == null || "".equals(val)) return null;
		if (f.atp == 4)
		{
			LocalDate d = val instanceof LocalDateTime ldt ? ldt.toLocalDate() : val instanceof LocalDate ld ? ld : null;
			if (d == null || f.from instanceof LocalDate from && d.isBefore(from) || f.to instanceof LocalDate to && d.isAfter(to))
				return null;
			int by = f.interval instanceof Double dbl ? dbl.intValue() : 0;
			return by == 2 ? d.withDayOfYear(1) : by == 1 ? d.withDayOfMonth(1) : d;
		}
		if (AttrTypes.isNumeric(f.atp) && val instanceof Number num)
		{
			double x = num.doubleValue();
			if (f.from instanceof Double from && x < from || f.to instanceof Double to && x > to) return null;
			if (!(f.interval instanceof Double step) || step <= 0) return x;
			double start = f.from instanceof Double from ? from : 0;
			return start + Math.floor((x - start) / step) * step;
		}
		return text(val);
	}

	private String groupLabel(int col, Object key)
	{
		ReportBuilderDlg.GroupFilter f = cols.get(col).filter;
		if (key == null) return LC.undefined;
		if (key instanceof LocalDate)
		{
			int by = f.interval instanceof Double dbl ? dbl.intValue() : 0;
			return DMUtils.strDate(key, by == 2 ? "yyyy" : by == 1 ? "MM.yyyy" : "dd.MM.yyyy");
		}
		// A numeric step shows as its range, e.g. "10 - 20".
		if (key instanceof Double start && f.interval instanceof Double step && step > 0)
			return text(start) + " - " + text(start + step);
		return text(key);
	}

	@SuppressWarnings("unchecked")
	private static int compareKeys(Object a, Object b)
	{
		return a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable<Object>) a).compareTo(b) :
			Objects.toString(a).compareTo(Objects.toString(b));
	}

	private static String text(Object val)
	{
		if (val instanceof Node node) return node.label;
		if (val instanceof Double dbl) return BigDecimal.valueOf(dbl).stripTrailingZeros().toPlainString();
		if (val instanceof Boolean flag) return flag ? "+" : "";
		return DMUtils.strDate(val);
	}

	private void export()
	{
		Dlg.thread(waitWin -> {
			ExcelExport excelExport = new ExcelExport(tree, LC.tbl).withDisplayTotals(false);
			Dlg.finishThread(waitWin, excelExport::export);
		});
	}
}
