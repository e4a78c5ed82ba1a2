/*
 * Draws one bar block for each row of a table attribute of the node. The template is a nested
 * ProtoReport: its id names the table, its name is a caption pattern filled from each table row,
 * and its templateBytes list the bar definitions. For every table row, all definitions are drawn
 * from that row's columns with the shared cell helpers. A missing table or an empty definition
 * list clears the panel, and any exception shows the build error and clears it too.
 */
package welvilio.charts;

import datamaster.db.structs.RowResult;
import datamaster.db.structs.RowResults;
import datamaster.db.structs.STQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.utils.DMUtils;
import datamaster.utils.structs.ProtoReport;

import welvilio.card.ICard;

import java.util.List;

/**
* Класс управления диаграммами:
*  строит построчно окно когда несколько значений для вычислений
*/
public class ChartBarsRunner extends ChartBaseRunner {
	ChartBarsRunner(ProtoReport data) {
		super(data);
	}

	@Override
	public void run(long node, LayoutVG runPanel, ICard iCard) {
		try {
			int tableAttr = -1;
			String header = "";
			List<List<String>> rows = null;
			if (data.templateBytes.length>0) {
				ProtoReport riItem = DMUtils.toClass(ProtoReport.class, data.templateBytes);
				if (riItem == null) return;
				tableAttr = riItem.id;
				header = riItem.name;
				rows = DMUtils.toDList(String.class, riItem.templateBytes);
			}
			if (tableAttr == -1 || rows == null || rows.isEmpty()) {
				runPanel.removeAll();
				return;
			}
			STQuery query = STQuery.of(tableAttr, node)
					.withCols(FDL.conf().tableCols(tableAttr));
			RowResults stRes = FDL.mine().stAll(query);
			if (!stRes.isEmpty()) {
				for (RowResult rr : stRes.data) {
					// parseRow yields values in the order of query.tableCols(), so the template's
					// column numbers and the header placeholders both index into this array.
					Object[] orow = rr.parseRow(query.tableCols());
					String label = parseHeader(header, orow, query.tableCols());
					LayoutVG chartLayout = runPanel.layoutV(true);
					Styles.setBackgroundColor(chartLayout.ctrl(), "#E6E7E8");
					Styles.set(chartLayout.ctrl(), "border", "2px solid #fff");
					LayoutVG rowLayout = chartLayout.layoutH(true).withMargin(8);
					addChartCell(rowLayout, 250, label, "bold");
					for (List<String> lst : rows) {
						// Definition columns: 0 total column index, 1 achieved column index, 2
						// unit suffix, 3 flag that adds a total line before the bar.
						int ncol1 = DMUtils.parseInt(lst.get(0));
						int ncol2 = DMUtils.parseInt(lst.get(1));
						if (ncol1 == -1 || ncol2 == -1) continue;
						// Non-null cells are numbers: decimal columns give Double, whole-number ones Integer.
						double dAll = orow[ncol1]==null ? 0 : ((Number) orow[ncol1]).doubleValue();
						double dFact = orow[ncol2]==null ? 0 :((Number) orow[ncol2]).doubleValue();
						// The total line goes onto the current row, which for the first definition
						// already holds the 250-wide caption; a fresh row then starts for the bar.
						if (DMUtils.is1(lst.get(3))) {
							addChartCell(rowLayout, 140, formatNumbers(dAll, lst.get(2)), "right");
							addChartCellAll(rowLayout);
							rowLayout = chartLayout.layoutH(true).withMargin(8);
						}
						// The empty 180-wide cell keeps bar rows aligned under the caption column.
						addChartCell(rowLayout, 180, "", "bold");
						addBarCells(rowLayout, dAll, dFact, lst.get(2));
						rowLayout = chartLayout.layoutH(true).withMargin(8);
					}
				}
			}
		} catch (Exception ex){
			FDL.error(LC.chartBuildErr);
			runPanel.removeAll();
		}
	}
	
}
