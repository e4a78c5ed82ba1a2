/*
 * Loads a chart panel for a card attribute only once and places what it draws into the attribute's
 * div layout. load looks up the chart configuration. Search and view-list charts go to their own
 * runners. Other charts fetch their reports, and when there are several, a row of tab buttons
 * picks which report is drawn into the shared content layout. show passes a control to setCtrl
 * only when it is a DivCtrl, and load then draws through layout() and node() from the base class.
 */
package welvilio.attrs;

import com.vaadin.flow.component.Component;

import datamaster.db.dataobjects.CardAttr;
import datamaster.db.dataobjects.Chart;
import datamaster.db.dataobjects.Control;
import datamaster.uiflow.FDL;
import datamaster.uiflow.actions.TabButtons;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoReport;

import welvilio.card.ICard;
import welvilio.charts.ChartBaseRunner;
import welvilio.charts.ChartSearchRunner;
import welvilio.charts.ChartViewListRunner;

import java.util.ArrayList;
import java.util.List;

public class AttrChart extends AttrBase {
	private LayoutVG content;
	private List<ProtoReport> cards;

	public AttrChart(ICard pcard, CardAttr cai) {
		super(pcard, cai);
	}

	// order 5 marks a pie chart
	public boolean hasPie() {
		return StreamDM.streamDM(cards).anyMatch(pr -> pr.order == 5);
	}

	@Override
	public void show(Component ctrl, Component bctrl) {
		if (ctrl instanceof DivCtrl)
			setCtrl(ctrl);
	}

	@Override
	public void load() {
		if (loaded)
			return;
		// The flag is set before any lookup, so a later call returns at once even if an early
		// return below added nothing to the layout.
		loaded = true;

		int chart = panelAttr();

		// A negative id ends loading with nothing added to the layout.
		if (chart < 0)
			return;

		List<Control> childCardCtrl = FDL.conf().subCardCtrl(chart, card.form());

		if (DMUtils.isNotEmpty(childCardCtrl)) {
			childPanel = new ArrayList<>();
			StreamDM.streamDM(childCardCtrl).forEach(ctrl -> childPanel.add(new ChildPanelData(ctrl)));
		}

		content = LayoutVG.verFull();
		DivCtrl parentLayout = layout();

		Chart chr = FDL.conf().chart(chart);

		// -4: search chart, -6: view list chart
		if (chr.type == -4) {
			Chart.Search cs = FDL.conf().chartSearch(chart);
			if (cs == null || DMUtils.isEmpty(cs.attrs))
				return;
			// Content is attached only after the search config proves usable, so an empty config
			// leaves the layout untouched.
			parentLayout.add(content.ctrl());
			new ChartSearchRunner(cs).run(node(), content, card);
			return;
		} else if (chr.type == -6) {
			Chart.ObjList cs = FDL.conf().chartList(chart);

			if (cs == null || cs.tableAttr == -1 || DMUtils.isEmpty(cs.mpViews))
				return;

			parentLayout.add(content.ctrl());
			new ChartViewListRunner(cs, this).run(node(), content, card);
			return;
		}

		cards = FDL.conf().chartData(chart);

		if (DMUtils.isEmpty(cards))
			return;

		// With two or more reports, the tab bar sits at the top and the content is offset 40px
		// below it. A single report fills the layout with no tabs.
		if (cards.size() > 1) {
			String[] buttons = StreamDM.streamDM(cards).map(ri -> ri.name).toArray(String[]::new);

			parentLayout.add(new TabButtons(this::switchTab, buttons).ctrl(), "top:2px;left:4px;right:4px");
			parentLayout.add(content.ctrl(), "top:40px;left:0px");
			content.withMargin(4, 8);
		} else
			parentLayout.add(content.ctrl());

		if (!(cards.isEmpty()))
			switchTab(0);
	}

	private void switchTab(int idx) {
		// The previous report is cleared before the selected one runs, so switching tabs replaces
		// the drawing instead of stacking drawings.
		content.removeAll();
		ChartBaseRunner.init(cards.get(idx), this).run(node(), content, card);
	}

}
