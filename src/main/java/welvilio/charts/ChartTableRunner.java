/*
 * Shows a table chart in a grid. The report in the template bytes names a table and a list of
 * column definitions, each holding a caption and a header that is parsed against every fetched
 * table row. With no column definitions it shows the table itself through a search-table
 * attribute. With no report, or on any failure, the panel is cleared.
 */
package welvilio.charts;

import com.vaadin.flow.component.Component;

import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CardAttr;
import datamaster.db.structs.RowResults;
import datamaster.db.structs.STQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoReport;

import welvilio.attrs.AttrBase;
import welvilio.attrs.AttrSearchTable;
import welvilio.card.ICard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartTableRunner extends ChartBaseRunner {
	ChartTableRunner(ProtoReport data) {
		super(data);
	}
	
	@Override public void run(long node, LayoutVG runPanel, ICard iCard) {
		try {
			ProtoReport rp = (ProtoReport) DMUtils.toClass(ProtoReport.class, data.templateBytes);
			// A missing report or an id of -1 means nothing is configured, so the panel is left
			// empty.
			if (rp == null || rp.id == -1) {
				runPanel.removeAll();
				return;
			}
			
			int idTable = rp.id;

			List<List<String>> rows = DMUtils.toDList(String.class, rp.templateBytes);
			if (rows == null || rows.isEmpty()) {
				runOriginal(idTable, node, runPanel, iCard);  // no params - get original table
				return;
			}
			
			Map<Long, Integer> mpStyles = new HashMap<>();
			List<String> visStyles = FDL.conf().tableFaceStyles(idTable);
			
			// prepare and show chart
			GridFlow<Object[]> mainTable = runPanel.grid();
			// Column i renders item[i], and the last element of every item is the row node added
			// below, which lastLong reads to look up that row's face style.
			StreamDM.intRange(0, rows.size(), i -> mainTable.colCtrl(rows.get(i).get(0),  item -> wrapFace(item[i], DMUtils.lastLong(item), visStyles, mpStyles)));  // add dynamic columns
			STQuery query = STQuery.of(idTable, node).withCalcFaceType().withCols(FDL.conf().tableCols(idTable)); 
			
			RowResults stRes = FDL.mine().stAll(query);
			if (!stRes.isEmpty()) 
				stRes.data.forEach(rr -> {
					List<Object> row = new ArrayList<>();
					// Each column definition's second entry is parsed against the row's values, so
					// the cell order follows the column order created above.
					rows.forEach(t -> row.add(parseHeader(t.get(1), rr.parseRow(query.tableCols()), query.tableCols())));
					row.add(rr.node);
					// A style is recorded only when the table has face styles and the row carries
					// one, and the column renderers look it up by node.
					if (DMUtils.isNotEmpty(visStyles) && rr.style != -1) mpStyles.put(rr.node, rr.style);
					mainTable.add(row.toArray());
				});
		} 
		catch (Exception ex) {
			FDL.error(LC.chartBuildErr);
			runPanel.removeAll();
		}
	}
	
	/**
	 * Passes the cell value through strDate with a day.month.year pattern and wraps it so that the
	 * style mapped to the row id is applied.
	 */
	private Component wrapFace(Object obj, long id, List<String> faceStyles, Map<Long, Integer> mpStyles) {
		Component ctrl = SpanCtrl.of(DMUtils.strDate(obj, "dd.MM.yyyy")).withMargin(4);
		return DivCtrl.wrapStyle(ctrl, faceStyles, mpStyles, id);
	}
	
	/**
	 * Builds a card attribute for the table with its configured parameters and lets
	 * AttrSearchTable fill the grid for this node.
	 */
	private void runOriginal(int attr, long node, LayoutVG runPanel, ICard parentCard) {
		GridFlow<Object[]> control = runPanel.grid();
		
		CardAttr ca = new CardAttr();
		ca.id = attr;
		ca.atp = 17;
		ca.intParam2 = FDL.conf().attrParam2(Attr.ofType(attr, FDL.node().type(node)));
		AttrBase.setTableParams(ca, attr);
		
		AttrSearchTable ast = new AttrSearchTable(parentCard, ca);
		ast.setModalParams(node);
		ast.showModalValue(control);
	}
}
