/*
 * Drives a search screen whose results appear in a lazily loaded grid, with subclasses supplying
 * the actual query through loadPage, isEmpty and initAttrCell. The static of factory clears the
 * target layout and picks the subclass from the tab index, passing along the type filter. find
 * validates the query through checkEmpty, asks loadPage for one row only to learn the total,
 * stores it in allCount and refreshes the grid, which then pulls pages through fetchLazy and its
 * size through lazyCount. Each row is drawn by resultCell as a numbered, typed node link plus the
 * subclass's attribute cell and an optional attached-files menu. SearchResult turns raw backend
 * results into ResultItem subclasses, and highlightFilter builds HTML-escaped text with matches
 * marked.
 */
package welvilio.actions.search;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.ValueProvider;

import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileNode;
import datamaster.db.structs.AllResults;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.ContextMenuCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.ILazyGridProvider;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.common.FileWorker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

//================ Поиск -------------------------------------------------------------------

public abstract class Searcher implements ILazyGridProvider<Searcher.ResultItem> {
	
	//---------------- статика 
	
	static Searcher of(int tab, LayoutVG dest, String term, MultiSelectComboBox<Type> typesSelector) {
		// The layout is cleared before building, so each call starts with an empty results area;
		// tab 1 receives the selector itself while the other tabs get the type list from collect.
		dest.removeAll();
		if (tab==0)
			return new SearchTerm(dest, term, collect(typesSelector)); 
		if (tab==1)
			return new SearchAttrs(dest, typesSelector);
		return new SearchFiles(dest, collect(typesSelector));
	}
	
	private static boolean notSetTypes(MultiSelectComboBox<Type> og)
	{
		List<Integer> vals = StreamDM.streamDM(og.getValue()).mapList(t->t.id);
		int cntAll = og.getListDataView().getItemCount();
		return DMUtils.isEmpty(vals) || vals.size()==cntAll;
	}
	
	// null means no type filter
	static List<Integer> collect(MultiSelectComboBox<Type> typesSelector) {
		return notSetTypes(typesSelector) ? null :
			StreamDM.streamDM(typesSelector.getValue()).mapList(t->t.id);
	}
	// ---------------------------------------------------------
	//// locale
	static class Locale
	{
		//// result bar
		public String 
		found ="Найдено: ",
		
		sortList[] = {"по релевантности", 
				"по алфавиту (А-Я)",
				"по алфавиту (Я-А)", 
				"по дате изменения (сначала новые)",
				"по дате изменения (сначала старые)", }
		;

		///files
		public String 
		attachedFiles ="Подключенные файлы",
		
		noSearchQuery ="Условие поиска не задано";

		/////search
		public String
		optionally = "Дополнительно",
		find = "Найти",
		foundIn = "найдено в: ",
		catalogName = "Название в каталоге",
		undefined = "не определено",
		version = "версия",
		objectType = "Тип объекта",
		creationDate ="Дата создания",
		changingDate ="Дата изменения";
		
		
		/**
		 * The instance is obtained from DmData.LC under the search.main key rather than built with
		 * new.
		 */
		private static Locale OF() {return DmData.LC("search.main", Locale.class);};

	}
	
	
	
	final Locale LC = Locale.OF();
	/**
	 * sortMode holds the key picked in cbSort, starting at 0; allCount is the total from the last
	 * find and is what lazyCount reports.
	 */
	int sortMode = 0, allCount=0;
	String term ="";
	List<Integer> types;
	
	
	
	
	//// results control 
	private int count() {return allCount;}
	
	
	// interface 
	
	public void setTypes(List<Integer> lst) {types=lst;
	}
	
	// base control
	SpanCtrl lblCount;
	ComboCtrl cbSort;
	GridFlow<ResultItem> lazyResults;
	
	void initSortCombo() {
		// Changing the sort stores the chosen key in sortMode and reruns find, so the total and
		// all pages are reloaded.
		cbSort.withStrings(LC.sortList).withValue(0).withChanger(key-> {sortMode=key; find();});
	}
	
	void find() {
		if (!checkEmpty()) { 
			// A one-row page is enough to read the total; allCount must be set before refreshAll
			// because the grid asks lazyCount for its size during the refresh.
			allCount = loadPage(0, 1).count;
			lazyResults.refreshAll();
			setCount();
		}
	}
	
	
	// control Search
	abstract SearchResult loadPage(int offset, int limit);
	
	void initResultTable(LayoutVG layout) {
		// The grid is bound to this object as its ILazyGridProvider, so it loads rows through
		// fetchLazy and lazyCount.
		lazyResults = GridFlow.lazy(this);
		layout.add(lazyResults);
		lazyResults
		.withNoBorder()
		.colCtrl((ValueProvider<ResultItem, Component> & Serializable) item -> resultCell(item));
	}
	
	private void openFile(long node, int pos, String version) {
		FileWorker.openFile(null, FileNode.of(node, pos, version), true);
	}
	
	private Component resultCell(ResultItem item) {
		LayoutVG layout = LayoutVG.ver(true).withHeight(64);
		
		
		LayoutVG hor = layout.layoutH(30);
		// The 1-based position set in fetchLazy is shown first, e.g. "51." for the first row of a
		// page starting at offset 50.
		hor.spanBold(item.index+".").withMargin(8);
		hor.image(Icons.typeIcon(item.nd.type)).withMargin(16);
		// Clicking the label navigates to the node by its id through DmData.
		AnchorCtrl ac = hor.anchor(item.nd.label, ()->DmData.data().goNode(item.nd.id)).withMargin(8).withWidthFull().withEllipsis();
		
		Styles.setFontBold(ac);
		Styles.setColor(ac, "#6B8CAA");
		hor.span(DMUtils.assertNull(item.nd.id)).withFontXXS();
		
		initAttrCell(item, layout);
		SpanCtrl sc = initFileCell(item, layout);
		// When a file cell control is returned, clicking it opens the item's file with the order
		// and version the item reports, which are 0 and empty unless a subclass overrides them.
		if (sc!=null)
			sc.withCmd(()-> openFile(item.nd.id, item.fileOrder(), item.fileVersion()));
		
		return layout.ctrl();
	}
	
	abstract void initAttrCell(ResultItem item, LayoutVG layout);

	SpanCtrl initFileCell(ResultItem item, LayoutVG layout) {
		// Items that report no files get no link; otherwise the anchor gets a context menu with
		// one entry per file row, labelled by column 2 and opening the file whose position is
		// parsed from column 0, with an empty version.
		if (!item.hasFiles()) return null;
		
		AnchorCtrl ac = layout.anchor(LC.attachedFiles).withRightAlign();
		List<List<String>> files = FDL.node().files(item.nd.id);
		if (DMUtils.isNotEmpty(files)) {
			ContextMenuCtrl cm = ac.context();
			files.forEach(cell->cm.withItem(cell.get(2),()->openFile(item.nd.id, DMUtils.parseInt(cell.get(0)), "")));
		}
		Styles.setFontXS(ac);
		return null;
	}
		
	//---- helper --------------
	abstract boolean isEmpty();
	
	boolean checkEmpty() {
		// The count and grid are reset before the emptiness test, so a rejected query leaves an
		// empty grid and shows the found label with 0 next to the error.
		allCount = 0;
		lazyResults.clear(true);
		if (isEmpty()) {
			FDL.error(LC.noSearchQuery);
			setCount();
			return true;
		}
		return false;
	}

	void setCount() {
		lblCount.setText(LC.found+count());
	}
	
	//---------------------- подструктуры ---------------------------------
	
	public static class SearchResult {
		public int count;
		public List<ResultItem> items;
		/**
		 * With null data the result has count 0 and an empty list; otherwise the total comes from
		 * data.total and each row becomes a ResultAttrItem.
		 */
		static SearchResult attrs(AllResults data) {
			SearchResult sr = new SearchResult();
			if (data!=null) {
				sr.count = data.total;
				if (DMUtils.isNotEmpty(data.rows)) 
					sr.items = StreamDM.streamDM(data.rows).mapList(r->ResultAttrItem.of(r));
			}
			else sr.items = new ArrayList<>();
			return sr;}
		static SearchResult files(int start, List<List<String>> data, Map<String, String> hints) {
			SearchResult sr = new SearchResult();
			if (!DMUtils.isEmpty(data)) {
				// the first row carries the total count
				if (start==0)	sr.count = DMUtils.parseInt(data.get(0).get(0), 0);
				data.remove(0);
				// Each remaining row gets one extra column: the hint looked up by the file name in
				// column 6, or empty when hints is null or has no entry. The caller's list is
				// modified in place.
				StreamDM.intRange(0, data.size(), 
						i->{
							String fn = data.get(i).get(6);
							data.get(i).add(hints==null ? "" : hints.getOrDefault(fn, ""));
						});
				sr.items = StreamDM.streamDM(data).mapList(r->ResultFileItem.of(r));
			}
			else sr.items = new ArrayList<>();			
			return sr;
		}
		public static SearchResult simple(AllResults data) {
			SearchResult sr = new SearchResult();
			// A total of 0 or less yields an empty list even if rows are present.
			if (data!=null && data.total>0) {
				sr.count = data.total;
				sr.items = StreamDM.streamDM(data.rows).mapList(r->ResultSimpleItem.of(r));
			}
			else sr.items = new ArrayList<>();
			return sr;
		}
	}
	
	public abstract static class ResultItem {
		public Node nd;
		ResultItem(Node nd) {this.nd=nd;}
		/**
		 * Filled by fetchLazy with the row's 1-based position across all pages.
		 */
		public int index = 0;
		int fileOrder() {return 0;}
		String fileVersion() {return "";}
		boolean hasFiles() {return false; }
	}
	
	static class ResultAttrItem extends ResultItem {
		final boolean hasFiles ;
		final boolean hasExtra ;
		static ResultAttrItem of(AllResults.Row row) { return new ResultAttrItem(row);}
		/**
		 * hasFiles is true when row.file passes DMUtils.is1.
		 */
		ResultAttrItem(AllResults.Row row) { super(row.node); hasFiles = DMUtils.is1(row.file); hasExtra=row.hasAttrs;}
		@Override boolean hasFiles() { return hasFiles; }
	}

	public static class ResultSimpleItem extends ResultItem {
		public final List<String[]> content;
		final boolean hasFiles;
		static ResultSimpleItem of(AllResults.Row row) { return new ResultSimpleItem(row);}
		ResultSimpleItem(AllResults.Row row) { 
			super(row.node);
			hasFiles=DMUtils.is1(row.file);
			// Each field becomes a two-element array of strParam followed by name; the catalogue
			// name's placeholder {CATALOG_NAME} gets its label.
			content = 
					StreamDM.streamDM(row.fields).mapList(
				fld->new String[] {fld.strParam.replace("{CATALOG_NAME}", Locale.OF().catalogName), fld.name})
				;
		}
		@Override boolean hasFiles() { return hasFiles; }
	}
	
	static class ResultFileItem extends ResultItem {
		final int pos;
		final String cell, version, hint, ext;
		static ResultFileItem of(List<String> row) { return new ResultFileItem(row);}
		ResultFileItem(List<String> lst) {
			// Columns are read by position: 0 to 2 build the Node, 3 to 5 give cell, ext and
			// position (0 if unparsable), 7 the version, and 8 the hint that SearchResult.files
			// appends to eight-column rows.
			super(Node.of(DMUtils.parseLong(lst.get(0)), DMUtils.parseInt(lst.get(2)), lst.get(1)));
			cell=lst.get(3); ext=lst.get(4);
			pos= DMUtils.parseInt(lst.get(5), 0);
			version=lst.get(7); hint=lst.size()>8 ? lst.get(8) : "";
		}
		@Override int fileOrder() { return pos; }
		@Override String fileVersion() { return version; }
	}
	
	
	//---------------------------------------------------------------------------------------
	
	// wraps case-insensitive matches of filter in highlighted spans
	public static String highlightFilter(String cell, String filter) {
		// With no filter or no match the whole cell is only escaped.
		if (DMUtils.isEmpty(filter))
			return escapeHtml(cell);
		int idx=DMUtils.lower(cell).indexOf(DMUtils.lower(filter));
		if (idx==-1) return escapeHtml(cell);
		int idxprev = 0;
		boolean firstsearch =false;
		StringBuilder sb=new StringBuilder();
		// Each pass emits the text between the previous match's end and this match, then the match
		// inside a highlight span, taking characters from the original cell so their case is kept.
		// For cell "abcab" and filter "ab": idx 0 gives a span for ab, idx 3 emits c then a span
		// for ab, and the search from 5 finds nothing, giving <span>ab</span>c<span>ab</span>.
		while (idx!=-1) {
			if (idx==0) {
	sb.append("<span style='background-color:#ffca33'>");
				appendEscaped(sb, cell, 0, filter.length())
					.append("</span>");
				firstsearch=true;
			}
			else {
				// First match not at the start: the prefix from 0 is emitted before it, e.g. x
				// before ab in "xab".
				if ((idxprev==0)&&(firstsearch==false)) {
					appendEscaped(sb, cell, idxprev, idx)
						.append("<span style='background-color:#ffca33'>");
					appendEscaped(sb, cell, idx, idx+filter.length())
						.append("</span>");
				}
				else	
				if (idx>idxprev+filter.length()) {
					appendEscaped(sb, cell, idxprev+filter.length(), idx)
						.append("<span style='background-color:#ffca33'>");
					appendEscaped(sb, cell, idx, idx+filter.length())
						.append("</span>");
				}
				else
					appendEscaped(sb.append("<span style='background-color:#ffca33'>"), cell, idx, idx+filter.length()).append("</span>");
			}
			idxprev = idx;
			// The next search starts after the current match, so matches never overlap.
			idx=DMUtils.lower(cell).indexOf(DMUtils.lower(filter), idx+filter.length());
		}
		// Any text after the last match is appended escaped.
		if (idxprev+filter.length()<cell.length())
			appendEscaped(sb, cell, idxprev+filter.length(), cell.length());
		return sb.toString();			
	}	

	public static String escapeHtml(String s) {
		if (s==null) return null;
		return appendEscaped(new StringBuilder(), s, 0, s.length()).toString();
	}

	/**
	 * Copies s from index from up to but not including to, replacing the five HTML-special
	 * characters with entities, and returns the same builder for chaining.
	 */
	private static StringBuilder appendEscaped(StringBuilder sb, String s, int from, int to) {
		for (int i=from; i<to; i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb;
	}
	

	// ------------------------------------------
	@Override
	public Stream<ResultItem> fetchLazy(int offset, int limit, String order, SortDirection direction) {
		// The grid's order and direction are not passed on; only offset and limit reach loadPage.
		List<ResultItem> lst = loadPage(offset, limit).items;
		StreamDM.intRange(0, lst.size(), i->lst.get(i).index=offset+i+1); // set index
		return StreamDM.streamDM(lst);
	}
	@Override
	public int lazyCount() {
		// Returns the total saved by the last find, not a fresh query.
		return count();
	}

	
	
}
