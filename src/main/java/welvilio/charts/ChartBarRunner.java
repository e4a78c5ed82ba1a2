/*
 * Draws horizontal progress bars for one node. Each template row names two node attributes, a
 * total and an achieved value, reads both through FDL.node(), and renders a labelled bar row with
 * the cell helpers inherited from ChartBaseRunner. An empty template, or any exception while
 * building, leaves the panel empty.
 */
package welvilio.charts;

import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.utils.DMUtils;
import datamaster.utils.structs.ProtoReport;

import welvilio.card.ICard;

import java.util.List;

public class ChartBarRunner extends ChartBaseRunner {
	ChartBarRunner(ProtoReport data) {
		super(data);
	}

	@Override
	public void run(long node, LayoutVG runPanel, ICard iCard) {
		// Each template row is a string list: 0 optional group caption, 1 bar caption, 2 unit
		// suffix, 3 total attribute id, 4 achieved attribute id.
		List<List<String>> rows = data.templateBytes.length>0 ? DMUtils.toDList(String.class, data.templateBytes) : null;
		if(rows==null){
			runPanel.removeAll();
			return;
		}
		try {
			//формируем данные
			LayoutVG chartLayout = runPanel.layoutV(true);
				Styles.setBackgroundColor(chartLayout.ctrl(), "#E6E7E8");
				Styles.set(chartLayout.ctrl(), "border", "2px solid #fff");
			for(List<String> lst : rows) {
				int idAttrAll = DMUtils.parseInt(lst.get(3));
				int idAttrFact = DMUtils.parseInt(lst.get(4));
				if (idAttrAll==-1 || idAttrFact==-1) continue;
				double dAll = doubleAttrVal(idAttrAll,node);
				double dFact = doubleAttrVal(idAttrFact,node);
				// A non-empty group caption adds a header row that shows the total, shaped like a
				// bar row so the columns line up.
				if (!lst.get(0).isEmpty()){
					LayoutVG rowLayout = chartLayout.layoutH(true).withMargin(8);
					addChartCell(rowLayout,180, lst.get(0),"bold");
					addChartCell(rowLayout,140, formatNumbers(dAll, lst.get(2)),"right");
					addChartCellAll(rowLayout);
				}
				LayoutVG rowLayout = chartLayout.layoutH(true).withMargin(8);
				addChartCell(rowLayout,180, lst.get(1),"bold");
				addBarCells(rowLayout, dAll, dFact, lst.get(2));
			}
		} catch (Exception ex){
			FDL.error(LC.chartBuildErr);
			runPanel.removeAll();
			return;
		}
	}

	private double doubleAttrVal(int attr, long node) {
		Object oval = FDL.node().attrVal(attr, node);
		// Only Double and Integer values count; anything else, null included, reads as 0, so a
		// missing total ends up as a 0 % bar.
		return oval instanceof Double? (Double)oval : oval instanceof Integer? (Integer)oval : 0;
	}

}
