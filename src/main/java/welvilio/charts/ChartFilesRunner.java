/*
 * Builds a month grid of documents for a node. Rows of a table attribute carry a date column, and
 * each row's document is grouped under the label of its parent node. The grid has one row per
 * parent label and one column per calendar month from the earliest to the latest date. Each cell
 * is a view link whose context menu lists that month's documents and opens the chosen one through
 * FileWorker. The template is a ProtoReport whose id is the table attribute, whose order is the
 * date column index and whose name is the caption pattern.
 */
package welvilio.charts;

import com.vaadin.flow.function.ValueProvider;

import datamaster.db.files.FileNode;
import datamaster.db.structs.RowResults;
import datamaster.db.structs.STQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.ContextMenuCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoReport;

import welvilio.card.ICard;
import welvilio.common.FileWorker;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartFilesRunner extends ChartBaseRunner {
	ChartFilesRunner(ProtoReport data) {
		super(data);
	}

	@Override
	public void run(long node, LayoutVG runPanel, ICard iCard) {
		try {
			ProtoReport rp = DMUtils.toClass(ProtoReport.class, data.templateBytes);
			// A template with no table, no date column or an empty caption pattern draws nothing.
			if (rp==null || rp.id == -1 || rp.order == -1 || rp.name.isEmpty()) {
				runPanel.removeAll();
				return;
			}
			int tableAttr = rp.id;
			int nCol2 = rp.order;
			STQuery query = STQuery.of(tableAttr, node)
					.withCalcFaceType()
					.withCols(FDL.conf().tableCols(tableAttr));
			RowResults stData = FDL.mine().stAll(query);
			long dMin = -1, dMax = -1;
			Map<String, List<Object[]>> mpList = new HashMap<>();
			if (!stData.isEmpty()) {
				List<Object[]> lrows = stData.parseRows(query.tableCols());
				// Min and max are epoch milliseconds taken over rows whose date column holds a
				// date (LocalDateTime, as parseRows gives it); -1 means no row did.
				dMin = StreamDM.streamDM(lrows).filter(orow->orow[nCol2] instanceof LocalDateTime)
						.mapToLong(orow -> DMUtils.time((LocalDateTime) orow[nCol2])).min().orElse(-1);
				dMax = StreamDM.streamDM(lrows).filter(orow->orow[nCol2] instanceof LocalDateTime)
						.mapToLong(orow -> DMUtils.time((LocalDateTime) orow[nCol2])).max().orElse(-1);
				StreamDM.streamDM(lrows).withAll(orow->orow[nCol2] instanceof LocalDateTime, orow -> {
					// Each entry is {document id, caption, date}. Rows whose parent label is empty
					// are dropped, and if all of them are, the grid is skipped below.
					long idDoc = DMUtils.lastLong(orow);
					String sParent = FDL.node().label(FDL.node().parent(idDoc));
					if (!sParent.isEmpty()) {
						mpList.computeIfAbsent(sParent, k->new ArrayList<>());
						mpList.get(sParent).add(new Object[]{idDoc,
								parseHeader(rp.name, orow, query.tableCols()), orow[nCol2]});
					}
				});
			}
			if (mpList.isEmpty() || dMin == -1 || dMax == -1) {
				runPanel.removeAll();
				return;
			}
			runPanel.add(photoTable(new Date(dMin), new Date(dMax), mpList, iCard));
		} catch (Exception ex){
			FDL.error(LC.chartBuildErr);
			runPanel.removeAll();
		}
	}

	private GridFlow<ItemRow> photoTable(Date dMin, Date dMax, Map<String, List<Object[]>> mpData, ICard iCard) {
		GridFlow<ItemRow> tbl = new GridFlow<>();
		// Both ends are converted in the system default zone, the same zone viewButton uses, so
		// each document's month matches one column id.
		LocalDate ldMin = dMin.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate ldMax = dMax.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		int month1 = ldMin.getMonthValue(), year1 = ldMin.getYear(), month2 = ldMax.getMonthValue(), year2 = ldMax.getYear();
		tbl.colString(LC.objectForControl, 80, (ValueProvider & Serializable) item -> ((ItemRow)item).name);
		// Adds every month before the last one, wrapping 12 to 1 and bumping the year when the
		// month wraps. The last month is added after the loop, so a range from November to
		// February gives four columns and a single month gives one.
		while (year1<year2 || year1==year2 && month1<month2) {
			String colId = monthYearString(month1, year1);
			tbl.colCtrl(colId, 80, (ValueProvider & Serializable) item -> viewButton((ItemRow)item, iCard, colId));
			month1 = month1 == 12 ? 1 : month1 + 1;
			year1 = month1==1 ? year1 + 1 : year1;
		}
		String colId = monthYearString(month2, year2);
			tbl.colCtrl(colId, 80, (ValueProvider & Serializable) item -> viewButton((ItemRow)item, iCard, colId));
		// One grid row per parent label, in natural String order.
		tbl.addAll(StreamDM.streamDM(mpData.keySet()).sorted().mapList(sTask->{
			ItemRow ir =  new ItemRow();
			ir.name = sTask;
			ir.cells = mpData.get(sTask);
			return ir;
		}));
		return tbl;
	}

	private String monthYearString(int month, int year) {
		// The column id is the two-digit month followed by the last two digits of the year, so
		// month 3 starts with "03".
		String sMonth = month<10 ? "0"+month : DMUtils.assertNull(month);
		return sMonth+ DMUtils.assertNull(year).substring(2);
	}

	private AnchorCtrl viewButton(ItemRow item, ICard iCard, String colId) {
		// Runs for each cell render, scanning all of the row's documents and keeping those dated
		// in this column's month. The link is created even when none match, which leaves its menu
		// empty.
		List<Object[]> data = new ArrayList<>();
		item.cells.forEach(odoc-> {
			LocalDate ldTemp = ((LocalDateTime)odoc[2]).toLocalDate();
			String scol = monthYearString(ldTemp.getMonthValue(), ldTemp.getYear());
			if (colId.equals(scol)) data.add(odoc);
		});
		AnchorCtrl ac = AnchorCtrl.of(LC.view);
		ContextMenuCtrl cm = ac.context();
		StreamDM.streamDM(data).forEach(orow-> cm.withItem(orow[1].toString(), ()-> {
			// A document id of -1 gives a menu item that does nothing when chosen.
			if ((Long)orow[0]!=-1)
				FileWorker.openFileFrame(orow[1].toString(), iCard, FileNode.of((Long) orow[0], 0));
		}));
		return ac;
	}

	private static class ItemRow {
		/**
		 * Parent label, and its {id, caption, LocalDateTime} entries.
		 */
		private String name;
		private List<Object[]> cells;
	}

}
