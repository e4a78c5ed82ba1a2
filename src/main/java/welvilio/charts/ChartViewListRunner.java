/*
 * Shows the objects of a table attribute as a scrolling list of cards, either vertical or
 * horizontal. Cards load in pages of 20, or all at once, and the next page loads when the user
 * scrolls to the end. run builds an optional top bar with a found label and a sort combo, picks
 * the scroll container and loads the first page. Each page loads on a background thread that adds
 * cards through UI access while polling is on. The sort settings, the loaded count and the
 * isSearch flag are shared by the combo, the scroll callbacks and the loader threads.
 */
package welvilio.charts;

import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import datamaster.db.dataobjects.Chart;
import datamaster.db.structs.RowResult;
import datamaster.db.structs.RowResults;
import datamaster.db.structs.STQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.Styles;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.ComboItem;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.attrs.AttrBase;
import welvilio.card.ICard;

import java.util.concurrent.atomic.AtomicLong;

public class ChartViewListRunner extends ChartBaseRunner {
	private final Chart.ObjList data;
	private LayoutVG vhResult;
	private long startNode = -1;
	private int sort = -1;                    // sorting column
	private boolean sortAsc = false;
	/**
	 * Set when a scroll-end event starts a load and cleared when the page finishes, so repeated
	 * scroll events during a load are ignored.
	 */
	private boolean isSearch = false;
	private int currentCount = 0;  // current loaded objects count 
	/**
	 * Incremented when the sort changes; a load only adds cards while its value is still current.
	 */
	private volatile int loadGen = 0;
	/**
	 * Serializes the page-loading threads so that two pages never load at the same time.
	 */
	private final Object lockObject = new Object();
	
	public ChartViewListRunner(Chart.ObjList data, AttrBase attrChart) {
		super(null);
		this.data = data;
		this.attrChart = attrChart;
	}
	
	@Override public void run(long node, LayoutVG runPanel, ICard iCard) {
		try {
			startNode = node;
			boolean showTop = data.bFound || DMUtils.isNotEmpty(data.sortItems);
			
			if (showTop) {
				LayoutVG alTop = runPanel.layoutH(30);
				if (data.bFound) lblFound = alTop.spanBold("").withMargin(8).withMinWidth(120);
				if (DMUtils.isNotEmpty(data.sortItems)) {
					alTop.fillRatio();
					ComboCtrl cbSort = alTop.combo().withMinWidth(250);
					cbSort.add(ComboItem.of(-2, LC.sortDef));
					StreamDM.intRange(0, data.sortItems.size(), i -> cbSort.add(ComboItem.of(i, data.sortItems.get(i).caption)));
					cbSort.withValue(-2);
					// Item -2 is the default order. A negative value restores it; otherwise the
					// item's column is used, ascending when its param is 0, and the list is
					// cleared and reloaded from the first object.
					cbSort.withChanger(iVal -> {
						if (iVal < 0) {
							sort = -1;
							sortAsc = false;
						} 
						else {
							sort = data.sortItems.get(iVal).col;
							sortAsc = data.sortItems.get(iVal).param == 0;
						}
						loadGen++;
						vhResult.removeAll();
						loadLayoutResult(0);
					});
				}
			}
			
			// The child panel is looked up once, by the name stored in the chart attribute, and
			// kept for later runs.
			if (data.bChildCards && DMUtils.isNotEmpty(attrChart.childPanel) && childPanel == null) 
				childPanel = (DivCtrl) FormBuilder.findCtrl(attrChart.childPanel.get(0).ctrlName, iCard.parentPanel());
			
			// wrap the result into a scrollable layout that loads the next page at the end of scrolling
			if (data.orientation == 0) {
				VerScrollLayout resParent = new VerScrollLayout();
				vhResult = LayoutVG.verFull().withScroll();
				resParent.add(vhResult.ctrl());
				runPanel.add(resParent);
			}
			else {
				HorScrollLayout resParent = new HorScrollLayout();
				vhResult = LayoutVG.horFull();
				resParent.add(vhResult.ctrl());
				runPanel.add(resParent);
			}
			
			loadLayoutResult(0);
		} 
		catch (Exception ex) {
			FDL.error(LC.chartBuildErr);
			runPanel.removeAll();
		}
	}
	
	private Component lazyIndicator() {
		LayoutVG indLayout = vhResult.layoutH(50);
		indLayout.image(Icons.loading().withOpacity());
		indLayout.span(LC.search).withMargin(16, 12);
		return indLayout.ctrl();
	}
	
	private void loadLayoutResult(int start) {
		Component indicator = lazyIndicator();
		UI ui = UI.getCurrent();
		// The UI is captured on the request thread and set again inside the loader, so that
		// UI.getCurrent().access in loadVerticalLayout works there.
		new Thread(() -> {
			UI.setCurrent(ui);
			synchronized (lockObject) {
				AtomicLong firstNode = new AtomicLong(-1);
				// A count of -1 loads every object when bEntirely is set; otherwise a page holds
				// 20.
				try {
					allCount = loadVerticalLayout(start, data.bEntirely ? -1 : 20, firstNode);
				} finally {
					showChildCard(vhResult, indicator, firstNode);
				}
			}
		}).start();
		// Polling every 200 ms lets the browser pick up the cards that the background thread adds.
		UI.getCurrent().setPollInterval(200);
	}
	
	private void lazyLayoutNext() {
		// For example, with 45 objects in total and 40 loaded, the next page starts at 40.
		if (! data.bEntirely && currentCount < allCount) 
			loadLayoutResult(currentCount);
	}	
	
	private int loadVerticalLayout(int start, int count, AtomicLong firstNode) {
		int gen = loadGen;
		STQuery query = STQuery.of(data.tableAttr, startNode).withInterval(start, count).withSort(sort, sortAsc);
		// The type field selects the per-type view sizes and views in mpViewSize and mpViews.
		query.needTypeField = true;
		RowResults mRes = FDL.mine().stPage(query);
		int allCount = 0;
		
		if (! mRes.isEmpty()) {
			allCount = mRes.total;
			
			for (RowResult row : mRes.data) {
				if (firstNode != null && firstNode.get() == -1) firstNode.set(row.node);
				int viewSize = data.mpViewSize.getOrDefault(row.type, -1);
				
				// Cards are built inside access because this runs on the loader thread; a per-type
				// size of -1 falls back to the chart's default size.
				UI.getCurrent().access(() -> {
					if (gen != loadGen) return;
					boolean isVertical = data.orientation == 0; 
					int sz = viewSize == -1 ? data.size : viewSize;
					LayoutVG la = isVertical ? vhResult.layoutV(sz).withMinHeight(sz).withMargin(8, 16) :
												vhResult.layoutV().withWidthAndMin(sz).withHeightFull().withMargin(16, 8);
					
					attrChart.showObjectListCard(la, row.node, data.mpViews.getOrDefault(row.type, -1));
					vhResult.add(la);
					
					// A click clears the focus style from every vertical layout in the list,
					// highlights this card and shows its child card.
					if (childPanel != null) la.withClick(() -> {
				    	FormBuilder.childStream(vhResult.ctrl()).withAll(cc -> cc instanceof VerticalLayout, Styles::removeFocusStyle);
						Styles.setFocusStyle(la.ctrl());
						attrChart.showChildCard(row.node);
					});
				});
			}
			
			// For example, a page starting at 20 that returns 20 rows leaves currentCount at 40.
			if (gen == loadGen) currentCount = start + mRes.data.size();
		}
		
		isSearch = false;
		return allCount;
	}
	
	@SuppressWarnings("serial")  private class VerScrollLayout extends VerticalLayout {
		private VerScrollLayout() {
			setSizeFull();
			String sid = "viewResult" + attrChart.attr(); 
			setId(sid);
			Styles.set(this, "overflow", "auto", "scrollbar-width", "thin");
			// The script finds the element by an id built from the chart attribute and calls
			// scrollResultBottom when it is scrolled to its bottom edge.
			getElement().executeJs("let elem = document.getElementById('" + sid +"');  "
		        + "elem.addEventListener('scroll', () => {  \n"
		        + "  if (elem.offsetHeight + elem.scrollTop >= elem.scrollHeight) {  \n"
		        + "    $0.$server.scrollResultBottom();  \n"
		        + "  }  \n"
		        + "})", getElement());
		}
		
		@ClientCallable	 private void scrollResultBottom() {
			if (!isSearch) {
				isSearch = true;
				lazyLayoutNext();
			}
		}
	}
	
	@SuppressWarnings("serial")  private class HorScrollLayout extends HorizontalLayout {
		private HorScrollLayout() {
			setSizeFull();
			String sid = "viewResult" + attrChart.attr(); 
			setId(sid);
			Styles.set(this, "overflow", "auto", "scrollbar-width", "thin");
			// Works like the vertical layout but calls scrollResultRight when the element is
			// scrolled to its right edge.
			getElement().executeJs("let elem = document.getElementById('" + sid +"');  "
		        + "elem.addEventListener('scroll', () => {  \n"
		        + "  if (elem.offsetWidth + elem.scrollLeft >= elem.scrollWidth) {  \n"
		        + "    $0.$server.scrollResultRight();  \n"
		        + "  }  \n"
		        + "})", getElement());
		}
		
		@ClientCallable private void scrollResultRight() {
			if (! isSearch) {
				isSearch = true;
				lazyLayoutNext();
			}
		}
	} 
}
