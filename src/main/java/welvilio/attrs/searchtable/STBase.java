/*
 * Renders search-table results in a Vaadin grid, either the flat GridFlow or the hierarchical
 * TreeGridFlow, and serves pages to the flat grid on demand. load builds the columns and
 * setProvider stores the initial results. fetchLazy then takes rows from those results or from
 * page, and prepareRows turns each RowResult into an Object[] row whose last element is the node
 * id, recording icon types, editable nodes and row styles on the way. initColumn renders cells as
 * read-only views, attribute editors (kept in mpEditedAttrs until saveEditedAttrs writes them) or
 * free-edit cells (kept in mpEditedCells). setFooter computes column totals, and saveProfile
 * stores column order, widths, visibility and the filter text.
 */
package welvilio.attrs.searchtable;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.grid.FooterRow;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSingleSelectionModel;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.grid.contextmenu.GridMenuItem;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.ValueProvider;

import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Report;
import datamaster.db.dataobjects.Table;
import datamaster.db.files.FileNode;
import datamaster.db.structs.AttrType;
import datamaster.db.structs.DataTable;
import datamaster.db.structs.RowResult;
import datamaster.db.structs.RowResults;
import datamaster.db.structs.STQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.ContextMenuCtrl;
import datamaster.uiflow.ctrl.Ctrls;
import datamaster.uiflow.ctrl.DateCtrl;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.ILazyGridProvider;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ctrl.TreeGridFlow;
import datamaster.uiflow.ctrl.UrlCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.dlg.UploadDlg;
import datamaster.uiflow.ui.RES;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.actions.search.Searcher;
import welvilio.attrs.AttrBase;
import welvilio.attrs.AttrControl;
import welvilio.attrs.AttrSearchTable;
import welvilio.card.ICard;
import welvilio.common.FileWorker;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Acts as the lazy data source of the flat grid: the grid asks fetchLazy for row ranges and
 * lazyCount for the total.
 */
public class STBase implements ILazyGridProvider<Object[]> {
	/**
	 * Owning attribute; card, node, filter, navigation and paging calls are all delegated to it.
	 */
	final AttrSearchTable attrST;
	/**
	 * Wherever the code chooses a grid, it uses treeTable when this is null.
	 */
	final GridFlow<Object[]> table;  //только не иерархическая таблица
	final TreeGridFlow<Object[]> treeTable;  //только иерархическая таблица
	/**
	 * Column ids made unique by setColName, in the order columns were added; footer lookup indexes
	 * into this list.
	 */
	List<String> cols;
	final List<Table.Col> tableCols;
	/**
	 * When set, prepareRows records node types and the column whose id equals this value gets a
	 * type icon before its text.
	 */
	String iconColumn = null;
	/**
	 * Node id to node type, read when drawing the icon in stringCell.
	 */
	private Map<Long, Integer> nodeTypes = null;
	/**
	 * Filled from RowResult.right in prepareRows; coltype 7 editors are read-only for nodes not in
	 * this set.
	 */
	private Set<Long> editedNodes = null;  //в фильтре некоторые узлы могут быть только на просмотр - запрещаю их редактировать
	/**
	 * Node id to (attribute id taken from col.intParam1 to edited value), filled by editValidate;
	 * a non-empty map makes changed() true.
	 */
	private Map<Long, Map<Integer, Object>> mpEditedAttrs;
	/**
	 * Node id to an array of tableCols.size()+1 values for free-edit columns, with the node id
	 * text in the last slot.
	 */
	public Map<Long, Object[]> mpEditedCells;
	/**
	 * Set by free-edit cell listeners and reset by load.
	 */
	boolean changed;
	/**
	 * Node id to an index into faceStyles, used by wrapFace.
	 */
	private Map<Long, Integer> faceData;
	/**
	 * Sort column index counted among non-free-edit columns, or -1 when the grid asks for no known
	 * sort column.
	 */
	private int sortcol;
	private boolean sortasc;
	/**
	 * Row total from the initial results; returned by lazyCount and shown by count footers.
	 */
	int allCount = 0;
	/**
	 * If set, replaces the first row of the next prepared batch and is then cleared.
	 */
	Object[] firstRow;
	/**
	 * prepareRows consumes it once: true deselects and then selects every row of that batch, false
	 * only deselects.
	 */
	Boolean isSelectAll = null;  //был нажат выбор всех/отмена всех
	public List<Object[]> lastData;
	/**
	 * Initial results; fetchLazy serves rows from its data list while no sort is requested.
	 */
	private RowResults stInit;
	/**
	 * UI texts, loaded once per instance.
	 */
	final Locale LC = Locale.OF();


	/**
	 * Both grid references come from attrControl according to its isTable and isTreeTable flags.
	 */
	STBase(AttrSearchTable attrST, AttrControl attrControl) {
		this.attrST = attrST;
		this.tableCols = attrST.tableCols();
		this.table = attrControl.isTable() ? attrControl.table() : null;
		this.treeTable = attrControl.isTreeTable() ? attrControl.treeTable() : null;
	}

	ICard card() { return attrST.card();}

	long node() { return attrST.node();}

	int attr() { return attrST.attr();}

	boolean canChange() { return attrST.canChange();}

	int intParam1() { return attrST.intParam1();}

	protected EditCtrl filter() { return attrST.filter();}

	void navigate(long id) { attrST.navigate(id); }

	void initChildCards(Grid<Object[]> tbl) { attrST.initChildCards(tbl); }

	void initContextMenu() { attrST.initContextMenu(table == null ? treeTable : table); }

	private List<String> faceStyles() { return attrST.faceStyles(); }

	void showChildCard(long child) { attrST.showChildCard(child); }

	/**
	 * Fetches cnt rows from start with the server-side sort column and direction.
	 */
	RowResults page(int start, int cnt, int sort, boolean sortasc) { return attrST.page(start, cnt, sort, sortasc); }

	/**
	 * True after a free-edit change or while attribute edits are still waiting to be saved.
	 */
	public boolean changed() { return changed || !DMUtils.isEmpty(mpEditedAttrs); }

	Object[] virtualNode(Object[] item) {
		return new Object[]{null };
	}

	/**
	 * When filter is true, returns at once, so headers, cols and pending edits stay as they are.
	 * Otherwise it clears the edit state, starts a new cols list, prepares the grid and passes
	 * each column to addCol.
	 */
	public void load(RowResults stResults, boolean filter)
	{
		if (filter)  //заголовки уже построены
			return;
		mpEditedAttrs = null;
		changed = false;
		cols = new ArrayList<>();
		initTable();
		if (this instanceof STGroup)
			StreamDM.streamDM(tableCols).forEach(this::addCol);
		else {
			StreamDM.streamDM(tableCols).sorted(tc -> tc.col).forEach(this::addCol);
		}
		// Only the flat grid gets resizable columns.
		if (table != null)
			table.withColsResizable();
	}

	/**
	 * Writes each pending attribute edit with setCardValue, but only for nodes where the admin
	 * service grants right 32768. The map is cleared afterwards, so edits on nodes lacking that
	 * right are dropped.
	 */
	void saveEditedAttrs()
	{
		if (!DMUtils.isEmpty(mpEditedAttrs))
		{
			mpEditedAttrs.forEach((idn, value) ->
					value.keySet().forEach(idaEdit -> {
						if (FDL.admin().hasNodeRight(32768L, idn))
						{
							Object oval = value.get(idaEdit);
							// Booleans are stored as 1 or 0.
							if (oval instanceof Boolean)
							{
								boolean bval = (Boolean)oval;
								oval = bval ? 1 : 0;
							}
							FDL.node().setCardValue(idaEdit, idn, oval);
						}
			}));
			mpEditedAttrs.clear();
		}
	}

	/**
	 * Flushes pending attribute edits and returns initVal as given.
	 */
	public Object save(Map<Integer, Object> mpCard, boolean isSave, Object initVal)
	{
		saveEditedAttrs();
		return initVal;
	}

	/**
	 * Empty string when there is no filter control.
	 */
	String filterValue() { return filter() == null ? "" : DMUtils.assertNull(filter().getValue());}

	/**
	 * Loads all rows for this attribute and node, passing the card values, columns, current filter
	 * text and the face-type calculation flag.
	 */
	public RowResults stData()
	{
		return FDL.mine().stAll(STQuery.of(attr(), node()).withCard(card().cardMap()).
				withCols(tableCols).withFilter(filterValue()).withCalcFaceType());
	}

	/**
	 * Returns true when bit 0x100 of intParam1 is clear or intParam1 is negative: 5 gives true,
	 * 0x105 gives false, -1 gives true.
	 */
	boolean navDoubleClick() {
		int option =  intParam1();  //бит 2^8 определяет, переходить ли по двойному клику
		return option < 0 || (option & 0x100) == 0;
	}

	/**
	 * Uses the flat grid only. Turning off deselect means clicking the selected row leaves it
	 * selected.
	 */
	void initTable()
	{
		table.setColumnReorderingAllowed(true);
		((GridSingleSelectionModel<Object[]>)(table.getSelectionModel())).setDeselectAllowed(false);
	}

	void addCol(Table.Col col)
	{
	}

	/**
	 * Appends the first index i in 0..tableCols.size()-1 for which name+i is still free: with
	 * "Sum" taken and "Sum0" free, the result is "Sum0". The chosen id is added to cols.
	 */
	String setColName(String name)
	{
		String scol = name + (cols.contains(name) ? StreamDM.intRange(0, tableCols.size()).filterFirstInt(i -> !cols.contains(name + i)) : "");
		cols.add(scol);
		return scol;
	}

	/**
	 * Rebuilds the single footer row from tableParams.footer entries {column index, kind}. Kind 3
	 * shows a count, kinds 1 and 2 on date columns of a stat table show the earliest or latest
	 * date, and kinds 0, 1, 2 and 40 or more show a numeric total. statTable aggregates the rows
	 * loaded in the grid, while other tables read precomputed values from calcData.
	 */
	void setFooter(boolean statTable, Map<Integer, Object> calcData)
	{
		if (table != null)
			table.clearFooters();
		if (DMUtils.isEmpty(attrST.tableParams.footer))
			return;
		FooterRow footer = null;
		if (table != null)
			footer = DMUtils.isEmpty(table.getFooterRows()) ? table.appendFooterRow() : table.getFooterRows().get(0);
		else
			footer = DMUtils.isEmpty(treeTable.getFooterRows()) ? treeTable.appendFooterRow() : treeTable.getFooterRows().get(0);
		// Entries whose column index falls outside cols are skipped.
		List<int[]> lparams = StreamDM.streamDM(attrST.tableParams.footer).filterList(olist -> olist[0] >= 0 && olist[0] < cols.size());
		FooterRow ffoot = footer;
		lparams.forEach(olist -> {
			int mcol = olist[0];
			// Row index of the value: the column's col when it is smaller than the column count,
			// otherwise its position. Example: col 7 with 5 columns gives mcol.
			int idcol = tableCols.get(mcol).col >= tableCols.size() ? mcol : tableCols.get(mcol).col;
			int prop = olist[1];
			String stotal = "";
			boolean isR = false;
			// In a tree grid, column 0 shows allCount and other columns show the remaining record
			// count, sizeRec(null) minus allCount.
			if (prop == 3)
			{
				if (table == null)
				{
					if (mcol == 0)
						stotal = DMUtils.assertNull(allCount);
					else
						stotal = DMUtils.assertNull(treeTable.sizeRec(null) - allCount);
				}
				else
					stotal = DMUtils.assertNull(allCount);
			}
			else if ((prop == 1 || prop == 2) && statTable && tableCols.get(mcol).intParam2 == 4)
			{
				// AtomicReference holds the running result because the stream lambda cannot assign
				// a local variable.
				AtomicReference<LocalDateTime> rDate = new AtomicReference<>(null);
				StreamDM<Object[]> stream = table != null ? table.stream() : treeTable.stream(null);
				// Nulls and non-date values are ignored; Date, LocalDate and LocalDateTime are
				// turned into LocalDateTime. Kind 1 keeps the earliest date and kind 2 the latest;
				// with no dates the result stays null.
				stream.map(row -> row[idcol]).filter(Objects::nonNull)
						.forEach(osv ->
						{
							LocalDateTime dEx = rDate.get();
							LocalDateTime dCurr = null;
							if (osv instanceof Date)
								dCurr = DMUtils.localDate(((Date)osv).getTime());
							else if (osv instanceof LocalDate)
								dCurr = ((LocalDate)osv).atStartOfDay();
							else if (osv instanceof LocalDateTime)
								dCurr = ((LocalDateTime)osv);
							if (dCurr != null)
							{
								if (dEx == null)
									rDate.set(dCurr);
								else if (prop == 1) {
									if (dCurr.isBefore(dEx))
										rDate.set(dCurr);
								}
								else {
									if (dCurr.isAfter(dEx))
										rDate.set(dCurr);
								}
							}
						});
				stotal = DMUtils.strDateShort(rDate.get());
			}
			else if (prop == 0 || prop == 1 || prop == 2 || prop >= 40)  //сумма, минимум, макс, процент, рейтинг
			{
				// Counts the free-edit columns (coltype below 6) before mcol, because calcData is
				// keyed by the negative index among the other columns. Example: mcol 4 with one
				// free-edit column before it gives calcCol 3 and key -3.
				long nflags = StreamDM.intRange(0, mcol).filter(idx -> tableCols.size() > idx && tableCols.get(idx).coltype < 6).count();
				int calcCol = mcol - (int)nflags;
				double isum = 0;
				if (statTable)
				{
					StreamDM<Object[]> stream = table != null ? table.stream() : treeTable.stream(null);
					// Rows shorter than idcol count as 0 and empty values are dropped. Double and
					// Integer are used directly, and SpanCtrl text or other values go through
					// parseDouble with a default of 0.
					DoubleStream ds = stream.map(row -> row.length > idcol ? (Object)row[idcol] : 0d).filter(osv -> !DMUtils.emptyObject(osv)).mapToDouble(osv -> {
						if (osv instanceof Double)
							return (Double)osv;
						else if (osv instanceof Integer)
							return ((Integer)osv).doubleValue();
						else if (osv instanceof SpanCtrl)
							return DMUtils.isEmpty(((SpanCtrl)osv).getText())
									? 0 :
									DMUtils.parseDouble(((SpanCtrl)osv).getText(), 0);
						else
							return DMUtils.parseDouble(osv.toString(), 0);
					});
					// Kind 0 sums; kind 1 takes the minimum; kind 2 and kinds 40 and up take the
					// maximum. An empty stream gives 0.
					if (prop == 0)
						isum = ds.sum();
					else if (prop == 1)
						isum = ds.min().orElse(0);
					else
						isum = ds.max().orElse(0);
				}
				else if (calcData != null && calcData.containsKey(-calcCol))
				{
					// A precomputed total must be a Double or an Integer.
					Object oVirt = calcData.get(-calcCol);
					isum = oVirt instanceof Double ? (Double)oVirt : ((Integer)oVirt).doubleValue();
				}
				// A caption containing "мб" or "mb" shows bytes as megabytes rounded to two
				// decimals: 3145728 becomes 3.0, which is formatted with "%f" and trimmed.
				if (DMUtils.checkContains(tableCols.get(mcol).caption, "мб") || DMUtils.checkContains(tableCols.get(mcol).caption, "mb"))
					stotal = DMUtils.trimZeros(String.format("%f", Math.round(isum / 1024 / 1024 * 100.0) / 100.0));
				else if (AttrTypes.isNumeric(tableCols.get(mcol).intParam2))
				{
					// Uses strParam as the format only if it is longer than one character and not
					// "-1". For stat tables its first character is dropped, so "R%.1f" becomes
					// "%.1f". A leading "R" marks right alignment and is stripped before
					// String.format.
					String format = (tableCols.get(mcol).strParam.length() > 1 && !"-1".equals(tableCols.get(mcol).strParam)) ? tableCols.get(mcol).strParam : "";
					if (statTable)
						format = format.length() > 1 ? format.substring(1) : "";
					if (DMUtils.isNotEmpty(format))
					{
						isR = format.startsWith("R");
						try
						{
							// An invalid pattern falls back to roundTotal.
							stotal = String.format(isR ? format.substring(1) : format, isum);
						}
						catch (Exception ex)
						{
							stotal = roundTotal(isum);
						}
					}
					else
						stotal = roundTotal(isum);
				}
				else if (tableCols.get(mcol).intParam2 == 4)
				{
					// Date columns outside stat tables turn the total, truncated to long, into a
					// date with localDateWin.
					LocalDateTime ldt = DMUtils.localDateWin((long)isum);
					stotal = DMUtils.strDateShort(ldt);
				}
				else
					stotal = roundTotal(isum);
			}
			Grid.Column<Object[]> ftCol;
			if (table != null)
			{
				// The flat grid matches the column by the id at idcol and the tree grid by the id
				// at mcol; if no column matches, nothing is written.
				ftCol = StreamDM.streamDM(table.getColumns()).filterFirst(tc -> cols.get(idcol).equals(FormBuilder.ctrlId(tc)));
			}
			else {
				ftCol = StreamDM.streamDM(treeTable.getColumns()).filterFirst(tc -> cols.size() > mcol && cols.get(mcol).equals(FormBuilder.ctrlId(tc)));
			}
			if (ftCol != null)
			{
				FooterRow.FooterCell fc = ffoot.getCell(ftCol);
				SpanCtrl totalSpan = SpanCtrl.of(stotal).withMargin(4);
				if (isR)
					Styles.setTextRight(totalSpan);
				fc.setComponent(totalSpan);
				// The flat grid also gets the footer text under the column id.
				if (table != null)
					table.addFooterValue(cols.get(idcol), stotal);
			}
		});
	}

	/**
	 * Rounds to two decimals before "%f" formatting: 1.256 gives round(125.6) = 126, so 1.26.
	 */
	private String roundTotal(double isum)
	{
		return DMUtils.trimZeros(String.format("%f", Math.round(isum * 100) / 100.0));
	}

	public void saveProfile() { saveProfile(table != null ? table.getColumns() : treeTable.getColumns());}

	/**
	 * Builds one record per configured column, matched by caption: {index, position, width, ""}.
	 * Width is the number before the two-letter unit ("120px" gives 120), or -1 when unset, and
	 * 100 if i is at or past the column count. Hidden or unmatched columns get position -100 minus
	 * their index: hidden at 2 gives -102, and unmatched gives -99 because indexOf returns -1.
	 */
	public void saveProfile(List<Grid.Column<Object[]>> columns)
	{
		List<Object[]> dt = new ArrayList<>();
		StreamDM.intRange(0, tableCols.size(), (i) -> {
			Grid.Column<?> col = StreamDM.streamDM(columns).filterFirst(cl ->
					FormBuilder.ctrlId(cl).equals(tableCols.get(i).caption));
			if (col != null && col.isVisible())
			{
				String sWidth = col.getWidth();
				int iWidth = DMUtils.isEmpty(sWidth) ? -1 : DMUtils.parseInt(sWidth.substring(0, sWidth.length() - 2));
				dt.add(new Object[]{i, columns.indexOf(col), columns.size() > i ? iWidth : 100, ""});
			}
			else
				dt.add(new Object[]{i, -100 - columns.indexOf(col), 100, ""});
		});
		saveProfileDB(dt);
	}

	/**
	 * null clears the stored profile; otherwise a {-1, -1, 100, filter text} record is added when
	 * a filter exists and the list is saved as XML.
	 */
	void saveProfileDB(List<Object[]> dt)
	{
		if (dt == null)
		{
			FDL.admin().setTableProfile(attr(), null);
			return;
		}
		if (filter() != null)
			dt.add(new Object[]{-1, -1, 100, DMUtils.assertNull(filter().getValue())});
		String sconf = DataTable.TABLE_CONF().toXml(dt);
		FDL.admin().setTableProfile(attr(), sconf);
	}

	/**
	 * Map is created on first use.
	 */
	private void initIconStyle(long node, int type)
	{
		if (nodeTypes == null)
			nodeTypes = new HashMap<>();
		nodeTypes.put(node, type);
	}

	/**
	 * Builds the editor for an attribute (coltype 7) cell according to intParam2: 8 link, 3
	 * dictionary combo, 1 text, 4 date, 5 checkbox, 11 formatted number, anything else multi-line
	 * text. Value changes go to editValidate, keyed by node and column. Editors for nodes that may
	 * not be edited are read-only.
	 */
	private Component editCtrl(Table.Col col, Object cell, long node, boolean edited)
	{
		Component cmp;
		if (col.intParam2 == 8)
			cmp = AttrSearchTable.initLinkControl((Node)cell, this::navigate);
		else {
			Object controlVal = cell;
			if (col.intParam2 == 3) {
				// Dictionary values load on first focus; the listener then unregisters itself and
				// only then adds the change listener, so values set before the first focus are not
				// recorded.
				ComboCtrl cbx = ComboCtrl.of().withAllowCustomValue().withWidth(col.width - 8);
				//значения словаря подгружаются при первом получении фокуса
				cbx.addFocusListener(event -> {
					if (!cbx.isReadOnly())
						AttrBase.setComboValues(cbx, FDL.admin().dictStrs(col.intParam1));
					event.unregisterListener();
					cbx.addValueChangeListener(e -> editValidate(e.getValue(), node, col));
				});
				// The current text is added as a value so it appears before the dictionary loads.
				if (cell != null)
					cbx.withValueAdd(cell.toString());
				cmp = cbx;
			} else {
				switch (col.intParam2) {
					case 1:
						controlVal = DMUtils.assertNull(cell);
						cmp = EditCtrl.of(DMUtils.assertNull(controlVal)).withWidthFull();
						break;
					case 4:
						// Accepts LocalDateTime or Date; any other type leaves the date empty.
						if (cell instanceof LocalDateTime)
							controlVal = ((LocalDateTime) cell).toLocalDate();
						else
							controlVal = cell instanceof Date ? DMUtils.localDate(((Date)cell).getTime()).toLocalDate() : null;
						cmp = new DateCtrl("").withWidthFull().withValue((LocalDate)controlVal);
						break;
					case 5:
						cmp = CheckCtrl.of("", cell instanceof Boolean && (Boolean)cell);
						break;
					case 11:  //double
					{
						// Same format rule as the footer: strParam counts only if longer than one
						// character and not "-1"; a leading "R" right-aligns the text.
						String format = (col.strParam.length() > 1 && !"-1".equals(col.strParam)) ? col.strParam : "";
						controlVal = doubleFormatVal(cell, format);
						cmp = EditCtrl.of(DMUtils.assertNull(controlVal)).withWidthFull();
						if (DMUtils.isNotEmpty(format) && format.startsWith("R"))
							Styles.setTextRight(cmp);
					}
					break;
					default:
						// Cleared font size and Lumo variables let the memo take the grid cell's
						// font and a 36px height.
						cmp = MemoCtrl.of(DMUtils.assertNull(controlVal)).withWidthFull();
						cmp.getElement().getStyle().remove("font-size");
						Styles.set(cmp, "padding", "0",
								"margin", "0",
								"--lumo-size-m", "13px",
								"--lumo-body-text-color", "inherit",
								"--lumo-font-size-m", "var(--dm-grid-cell-font-size)",
								"--lumo-font-family", "var(--dm-grid-cell-font-family)",
								"--lumo-space-xs", "0");
						((HasSize)cmp).setHeight("36px");
						break;
				}
				((AbstractField)cmp).addValueChangeListener(e -> editValidate(e.getValue(), node, col));
			}
		}
		if (!edited && cmp instanceof AbstractField)
			((AbstractField)cmp).setReadOnly(true);
		overChildCtrl(cmp, node);
		// Falls back to an empty span when no component was produced.
		if (cmp == null)
			cmp = SpanCtrl.of("");
		return cmp;
	}

	/**
	 * With a format, a Double is formatted with the leading "R" removed (format "R%.2f" on 3.5
	 * gives "3.50"), and a bad pattern gives null. Without a format, a Double is printed with "%f"
	 * and trimmed, and other values become their toString.
	 */
	public static Object doubleFormatVal(Object cell, String format)
	{
		Object controlVal = DMUtils.assertNull(cell);
		if (DMUtils.isNotEmpty(format)) {
			if (cell instanceof Double)
			{
				try
				{
					controlVal = String.format(format.startsWith("R") ? format.substring(1) : format, cell);
				} catch (Exception ex)
				{
					controlVal = null;
				}
			}
		}
		else
			controlVal = cell instanceof Double ? DMUtils.trimZeros(String.format("%f", cell))
					: (cell != null ? cell.toString() : null);
		return controlVal;
	}

	/**
	 * pos encodes slot and action. Below 1000 it opens slot pos; 1000-1999 offers attach or
	 * disconnect for slot pos-1000; 2000-2999 opens slot pos-2000 in a frame. An empty value
	 * offers attach for pos below 2000 when editing is allowed, else an empty span. A filled value
	 * at 1000-1999 without edit rights, or at 3000 and above, gives null.
	 */
	private Component fileCtrl(long node, int pos, Object val)
	{
		if (DMUtils.emptyObject(val))
		{
			if (pos < 2_000 && canChange())
			{
				// Example: pos 1003 attaches to slot 3.
				int order = pos >= 1000 ? pos - 1000 : pos;
				return AnchorCtrl.of(DMUtils.lower(LC.attach)).withCmd(() -> UploadDlg.file(fileData ->
						card().uploadFile(FileNode.of(node, order), fileData, true)));
			}
			else
				return SpanCtrl.of("");
		}
		else
		{
			if (pos < 1_000 || (pos >= 2_000 && pos < 3_000))
			{
				return AnchorCtrl.of(DMUtils.lower(LC.view)).withCmd(() -> {
					if (pos < 1_000)
						FileWorker.openFile(card(), FileNode.of(node, pos), true);
					else
						FileWorker.openFileFrame(LC.view, card(), FileNode.of(node, pos - 2_000));
				});
			}
			else if (pos < 2_000 && canChange())
				return AnchorCtrl.of(LC.disconnect).withCmd(
					() -> FDL.confirm(LC.delFileConfirm, () ->
					{
						// Clears the slot after confirmation, then reloads the card to show the
						// change.
						FDL.node().setFile(FileNode.of(node, pos - 1_000), "", -1L);
						card().reload();
					}));
			else
				return null;
		}
	}


	/**
	 * Shows cell text: with a filter, matches are highlighted and the text is rendered as HTML.
	 * Without one, text holding paragraph or list tags is rendered as HTML and other text as plain
	 * text, with ellipsis on no-wrap columns. The tooltip always holds the original value.
	 */
	Component stringCell(String val, boolean icon, Object[] row, boolean isRight, boolean noWrapCol)
	{
		String originVal = val;
		SpanCtrl lbl;
		if (DMUtils.isNotEmpty(filterValue()))
		{
			String filter = filterValue();
			if (val != null && DMUtils.checkContains(val, filter))
				val = Searcher.highlightFilter(val, filter);
			lbl = SpanCtrl.of("").asHtml(val);
		}
		else if (!val.contains("<p>") && !val.contains("<p ") && !val.contains("<ol>") && !val.contains("<ul>"))
		{
			lbl = SpanCtrl.of(val);
			if (noWrapCol)
				Styles.set(lbl, "white-space", "nowrap",
						"overflow", "hidden",
						"text-overflow", "ellipsis");
		}
		else
			lbl = SpanCtrl.of("").asHtml(val);
		lbl.getElement().getStyle().remove("font-size");
		lbl.withHint(originVal).withWidthFull().withHeightFull();
		Styles.set(lbl, "align-content", "center",
				"display", "inline-block");
		if (isRight)
			Styles.set(lbl, "float", "right",
					"text-align", "right",
					"margin-right", "4px");
		// Node id from the last row element, used for the face style.
		final long id = DMUtils.lastLong(row);
		lbl.addClickListener(e -> {
			if (e.getClickCount() > 1 && navDoubleClick())
				navigate(DMUtils.lastLong(row));
			else if (!attrST.tableParams.hasMultiSelect && table != null && table.selected() != row)
			{
				table.deselectAll();
				table.select(row);
			}
		});
		if (icon) {
			// -1 when no type was recorded for the node.
			int type = nodeTypes.getOrDefault(DMUtils.lastLong(row), -1);
			LayoutVG hor = LayoutVG.hor(true);
			hor.image(RES.typeIcon(Node.of(0L, type, ""), false), 20);
			lbl.setHeight("40px");
			hor.add(lbl.withMargin(8));
			overChildCtrl(hor.ctrl(), row);
			// The icon layout is returned without font settings or face wrapping.
			return hor.ctrl();
		}
		overChildCtrl(lbl, row);
		int fontSize = table != null ? table.fontSize() : 0;
		if (fontSize > 0)
			Styles.setFont(lbl, fontSize);
		String fontFamily = table != null ? table.fontFamily() : "";
		if (DMUtils.isNotEmpty(fontFamily))
			Styles.setFontFamily(lbl, fontFamily);
		return wrapFace(lbl, id);
	}

	/**
	 * Applies the face style recorded for node id through putStyle.
	 */
	Component wrapFace(Component ctrl, long id) {
		return DivCtrl.wrapStyle(ctrl, faceStyles(), faceData, id);
	}

	private boolean overChildCtrl(Component ctrl, Object[] row) { return overChildCtrl(ctrl, DMUtils.lastLong(row)); }

	/**
	 * Returns whether a hover listener was added; the image cell opens its own preview only when
	 * this is false.
	 */
	private boolean overChildCtrl(Component ctrl, long node) {
		if (ctrl != null && attrST.tableParams.hoverChild) {
			ctrl.getElement().addEventListener("mouseover", e -> showChildCard(node));
			return true;
		}
		else
			return false;
	}

	/**
	 * Records a style only when face styles exist and istyle is not -1.
	 */
	void putStyle(long row, int istyle)
	{
		if (DMUtils.isNotEmpty(faceStyles()) && istyle != -1)
		{
			if (faceData == null)
				faceData = new HashMap<>();
			faceData.put(row, istyle);
		}
	}

	/**
	 * Stores an edited value under node and attribute id. Number columns (11) first remove
	 * non-breaking and plain spaces when the format has "%," grouping, then turn commas into dots:
	 * "1 234,5" with "%,.1f" gives 1234.5. Unparsable numbers, and integers for type 1, are stored
	 * as null.
	 */
	private void editValidate(Object value, long row, Table.Col col)
	{
		if (mpEditedAttrs == null)
			mpEditedAttrs = new HashMap<>();
		mpEditedAttrs.computeIfAbsent(row, k -> new HashMap<>());
		if (col.intParam2 == 11) {
			String format = (col.strParam.length() > 1 && !"-1".equals(col.strParam)) ? col.strParam : "";
			String snew = DMUtils.assertNull(value);
			if (DMUtils.isNotEmpty(format) && format.contains("%,"))  //убираю разделители разрядов
				snew = snew.replace("\u00a0", "").replace(" ", "");
			snew = snew.replace(',', '.');
			double dval = DMUtils.parseDouble(snew, Double.MIN_VALUE);
			value = dval == Double.MIN_VALUE ? null : dval;
		}
		if (!DMUtils.emptyObject(value) && col.intParam2 == 1)
		{
			int ival = DMUtils.parseInt(value.toString(), Integer.MIN_VALUE);
			value = ival == Integer.MIN_VALUE ? null : ival;
		}
		mpEditedAttrs.get(row).put(col.intParam1, value);
	}

	public void setStartNodes(List<Long> nodes)
	{
	}

	/**
	 * Creates the value provider for one column. coltype 7 uses attribute editors, coltype 6 uses
	 * read-only views, and any other coltype uses free-edit cells kept in mpEditedCells. The
	 * provider is registered under the caption; the flat grid also gets a flag for numeric
	 * read-only columns.
	 */
	Grid.Column<Object[]> initColumn(Table.Col col)
	{
		ValueProvider<Object[], Component> provider;
		if (col.coltype == 7)
			provider = (row ->
			{
				// A Report in the first element marks a group row, which gets no editor.
				if (row[0] instanceof Report) //для группировочной таблицы
					return SpanCtrl.of("");
				long itemId = DMUtils.lastLong(row);
				// Rows with node id -1 show nothing; editors are writable only for nodes in
				// editedNodes.
				Component resCtrl = itemId == -1 ? SpanCtrl.of("") :
						editCtrl(col, row[col.col], itemId,
								editedNodes != null && editedNodes.contains(itemId));
				resCtrl = wrapFace(resCtrl, itemId);
				return resCtrl;
			});
		else if (col.coltype == 6)
		{
			provider = (row -> {
				long itemId = DMUtils.lastLong(row);
				Component resCtrl = null;
				if (row[0] instanceof Report) //для группировочной таблицы
					resCtrl = SpanCtrl.of("");
				else if (col.intParam2 == 8)
				{
					// Link column: rows too short to hold the column give a null node.
					Node nd = row.length > col.col ? (Node)row[col.col] : null;
					AnchorCtrl btn = AttrSearchTable.initLinkControl(nd, this::navigate);
					if (btn != null)
					{
						Styles.set(btn, "align-content", "center",
								"display", "inline-block",
								"height", "100%");
						btn.getElement().getStyle().remove("font-size");
						if (table != null)
							btn.withAllStyle(table.getLinkStyle());
					}
					overChildCtrl(btn, row);
					resCtrl = btn == null ? SpanCtrl.of("") : btn;
				}
				else {
					Object ov = row.length > col.col ? row[col.col] : null;
					if (col.intParam2 == 0 && ov != null &&
							(ov.toString().contains("==http://")|| ov.toString().contains("==https://")))
					{
						AnchorCtrl lnk = AnchorCtrl.of("");
						lnk.setTarget("_blank");
						UrlCtrl.setComplexValue(lnk, ov.toString());
						overChildCtrl(lnk, row);
						resCtrl = lnk;
					}
					else if (col.intParam1 == -5)  //файл
					{
						// File column: strParam gives the slot position, and negative values
						// become 0.
						Component btn = fileCtrl(itemId, Math.max(DMUtils.parseInt(col.strParam), 0), ov);
						if (btn != null) {
							Styles.set(btn, "align-content", "center",
									"display", "inline-block",
									"height", "100%");
							btn.getElement().getStyle().remove("font-size");
						}
						overChildCtrl(btn, row);
						resCtrl = btn;
					}
					else if (col.intParam2 == 5)
					{
						boolean bval = ov instanceof Boolean && (Boolean)ov;
						CheckCtrl ch = CheckCtrl.of("", bval).withReadonly();
						overChildCtrl(ch, row);
						resCtrl = ch;
					}
					else if (ov != null)
					{
						AtomicBoolean isRight = new AtomicBoolean(false);
						if (col.intParam2 == 16) {
							// Image column: bytes are unzipped and shown as a centred 36px image.
							byte[] bv = ov instanceof byte[] ? IOWorker.unzip((byte[]) ov) : null;
							ImageCtrl img = ImageCtrl.of(bv).withSize(36);
							Styles.set(img, "position", "absolute",
									"top", "0px",
									"bottom", "0",
									"left", "0",
									"right", "0",
									"margin", "auto");
							// Without child-card hover, hovering opens a dialog with the full
							// image when it is wider than 100px; the image is decoded on every
							// hover, and decoding errors count as 36px.
							if (!overChildCtrl(img, row) && bv != null) {
								img.getElement().addEventListener("mouseover", e -> {
									int wd;
									try
									{
										BufferedImage image = ImageIO.read(new ByteArrayInputStream(bv));
										wd = image.getWidth();
									}
									catch (Exception ex)
									{
										wd = 36;
									}
									if (wd > 100) {
										class LWin extends Dlg
										{
											protected LWin() {
												super("", 300, 290, true);
												setCloseOnOutsideClick(true);
												setCloseOnEsc(true);
												ImageCtrl img2 = ImageCtrl.of(bv, -1);
												setWidth(img2.getWidth());
												setHeight(img2.getHeight());
												content.add(img2);
											}
										}
										new LWin().open();
									}
								});
							}
							resCtrl = img;
						}
						else
						{
							if (col.intParam1 == -3 || col.intParam1 == -4 || col.intParam2 == 4)
							{
								// Date columns (intParam1 -3 or -4, or intParam2 4) use strParam
								// as the pattern, defaulting to "dd.MM.yyyy".
								String format = (col.strParam.length() > 1 && !"-1".equals(col.strParam)) ? col.strParam : "dd.MM.yyyy";
								ov = DMUtils.strDate(ov, format);
							}
							else if (AttrTypes.isNumeric(col.intParam2)) {
								ov = numberColValue(ov, col, isRight);
							}
						}
						// Shows the icon when the column sort code is 101 or its id equals
						// iconColumn.
						if (resCtrl == null)
							resCtrl = stringCell(DMUtils.assertNull(ov),
									col.sort == 101 || (iconColumn != null && cols.size() > col.col && iconColumn.equals(cols.get(col.col))), row, isRight.get(),
									col.noWrapCol);
					}
				}
				if (resCtrl == null)
					resCtrl = SpanCtrl.of("");
				resCtrl = wrapFace(resCtrl, itemId);
				return resCtrl;
			});
		}
		else
			provider = (row -> {
				long itemId = DMUtils.lastLong(row);
				// Setting the stored value below fires the change listener, which sets changed;
				// the earlier flag is restored so that rendering alone does not mark the table
				// changed.
				boolean hsCh = changed;
				// Re-rendered rows get their earlier edits back from mpEditedCells.
				Object otval = mpEditedCells != null && mpEditedCells.containsKey(itemId) ? mpEditedCells.get(itemId)[col.col] : null;
				// coltype 5 checkbox, 3 combo, 4 date, anything else memo; only coltype 0 fills
				// the cell height, the rest are 24px tall.
				Component component = col.coltype == 5 ? CheckCtrl.of("", false)
						: (col.coltype == 3 ? ComboCtrl.of()
						: (col.coltype == 4 ? new DateCtrl("")
						: MemoCtrl.of()));
				((HasSize)component).setHeight(col.coltype == 0 ? "100%" : "24px");
				((HasSize)component).setWidth("100%");
				((AbstractField)component).addValueChangeListener(e -> {
					setEditCell(itemId, col.col, e.getValue());
					changed = true;
				});
				if (otval != null)
				{
					if (otval instanceof LocalDateTime)
						otval = ((LocalDateTime)otval).toLocalDate();
					// Matches setEditCell, which stores "true" or null for checkboxes.
					if (component instanceof CheckCtrl)
						((CheckCtrl)component).setValue("true".equalsIgnoreCase(otval.toString()));
					else if (component instanceof ComboCtrl)
						((ComboCtrl)component).withValue((otval instanceof Integer) ? otval.toString() : DMUtils.assertNull(otval));
					else if (component instanceof DateCtrl)
					{
						if (otval instanceof LocalDate)
							((DateCtrl)component).setValue((LocalDate)otval);
						else if (DMUtils.isNotEmpty(DMUtils.assertNull(otval)))
							((DateCtrl)component).setValue(DMUtils.parseLocalDate(DMUtils.assertNull(otval), "dd.MM.yyyy"));
					}
					else
						((MemoCtrl)component).setValue(otval instanceof Integer || otval instanceof Double ? otval.toString() : DMUtils.assertNull(otval));
				}
				if (!hsCh)
					changed = false;
				overChildCtrl(component, row);
				return component;
			});
		if (table != null)
			table.setValueProvider(col.caption, provider, col.coltype == 6 && AttrTypes.isNumeric(col.intParam2));
		else
			treeTable.setValueProvider(col.caption, provider);
		return table != null ? table.colCtrl(provider) : treeTable.colCtrl(provider);
	}

	/**
	 * With a format, sets the right-align flag from a leading "R" and formats Double or Integer
	 * values, giving null for a bad pattern. Without one, a non-zero Double becomes megabytes for
	 * "мб"/"mb" captions (1572864 gives 1.5) or is rendered by AttrType 11; other values pass
	 * unchanged.
	 */
	protected Object numberColValue(Object ov, Table.Col col, AtomicBoolean isRight)
	{
		String format = (col.strParam.length() > 1 && !"-1".equals(col.strParam)) ? col.strParam : "";
		if (DMUtils.isNotEmpty(format))
		{
			isRight.set(format.startsWith("R"));
			if (ov instanceof Double || ov instanceof Integer) {
				try {
					ov = String.format(isRight.get() ? format.substring(1) : format, ov);
				} catch (Exception ex) {
					ov = null;
				}
			}
		}
		else if (ov instanceof Double && (Double)ov != 0)
		{
			if (DMUtils.checkContains(col.caption, "мб") || DMUtils.checkContains(col.caption, "mb"))
				ov = Math.round(100.0 * ((Double)ov) / 1024 / 1024) / 100.0;
			else
				ov = AttrType.of(11).strValue(ov);
		}
		return ov;
	}

	/**
	 * Stores Boolean true as "true" and false as null, and LocalDate as date text. The node id
	 * goes in the last slot; col must be below tableCols.size().
	 */
	private void setEditCell(long itemId, int col, Object val)
	{
		if (mpEditedCells == null)
			mpEditedCells = new HashMap<>();
		if (!mpEditedCells.containsKey(itemId))
			mpEditedCells.put(itemId, new Object[tableCols.size() + 1]);
		if (val instanceof Boolean)
			mpEditedCells.get(itemId)[col] = ((Boolean)val) ? val.toString() : null;
		else if (val instanceof LocalDate)
			mpEditedCells.get(itemId)[col] = DMUtils.strDate(val);
		else
			mpEditedCells.get(itemId)[col] = val;
		mpEditedCells.get(itemId)[mpEditedCells.get(itemId).length - 1] = DMUtils.assertNull(itemId);  //номер узла в последнем поле
	}

	/**
	 * Tree grids are only refreshed. The flat grid takes its count from total (0 for empty
	 * results) and registers this object as its lazy provider.
	 */
	public void setProvider(RowResults stInit)
	{
		this.stInit = stInit;
		if (table == null)
		{
			if (treeTable != null)
				treeTable.refreshAll();
			return;
		}
		if (stInit.isEmpty())
			allCount = 0;
		else
			allCount = stInit.total;
		table.withLazyProvider(this);
	}

	/**
	 * Finds the column whose caption equals order and subtracts the free-edit columns before it:
	 * index 3 with one such column before it gives 2. A missing order gives -1.
	 */
	private void initSortParams(String order, SortDirection direction)
	{
		this.sortcol = -1;
		if (DMUtils.isNotEmpty(order))
		{
			sortcol = StreamDM.intRange(0, tableCols.size()).filterFirstInt(i -> tableCols.get(i).caption.equals(order));
			sortasc = direction == SortDirection.ASCENDING;
			if (sortcol != -1)
			{
				int lsort = sortcol;
				long skip = StreamDM.intRange(0, tableCols.size()).filter(i -> lsort > i
						&& tableCols.get(i).coltype < 6).count();
				sortcol -= (int)skip;
			}
		}
	}

	/**
	 * Converts results to grid rows while recording icon types, editable nodes and styles. The
	 * first result is replaced by firstRow when that is set.
	 */
	private List<Object[]> prepareRows(List<RowResult> rows)
	{
		List<Object[]> tableData = new ArrayList<>();
		if (DMUtils.isEmpty(rows))
			return tableData;
		StreamDM.streamDM(rows).forEach(rr -> {
			long itemId = rr.node;
			if (iconColumn != null)
				initIconStyle(itemId, rr.type);
			if (rr.right)
			{
				if (editedNodes == null)
					editedNodes = new HashSet<>();
				editedNodes.add(itemId);
			}
			putStyle(itemId, rr.style);
			// Compares by identity with the first list element.
			if (firstRow != null && rows.get(0) == rr)
				tableData.add(firstRow);
			else
				tableData.add(rr.parseRow(tableCols));
		});
		firstRow = null;
		if (isSelectAll != null)
		{
			table.deselectAll();
			if (isSelectAll)
			{
				lastData = tableData;
				tableData.forEach(table::select);
			}
			isSelectAll = null;
		}
		return tableData;
	}

	/**
	 * Header and id are both scol; extra columns are hidden except in stat tables; a set width
	 * fixes the column without flex, else it auto-sizes.
	 */
	void setColParams(Grid.Column<Object[]> column, String scol, Table.Col col, boolean isStat)
	{
		column.setHeader(scol).setId(scol);
		if (!isStat && col.isExtra)
			column.setVisible(false);
		if (col.width != -1)
			column.setAutoWidth(false).setFlexGrow(0).setWidth(col.width + "px");
		else
			column.setAutoWidth(true);
	}

	/**
	 * Adds one checkable item per column that toggles its visibility and saves the profile at
	 * once, then a default item that clears the profile and reloads the card.
	 */
	public void showHeaderMenu(GridContextMenu<Object[]> menu)
	{
		String cmStyleCss = Styles.standartCss(1);
		ContextMenuCtrl.GridCM<Object[]> gcm = ContextMenuCtrl.GridCM.of(menu);
		if (DMUtils.isNotEmpty(cmStyleCss))
			gcm.setClassName(cmStyleCss);
		StreamDM.streamDM(table == null ? treeTable.getColumns() : table.getColumns()).forEach(tc -> {
			GridMenuItem<Object[]> mi = menu.addItem(gcm.spanStyled(FormBuilder.ctrlId(tc)), e -> {
				tc.setVisible(!tc.isVisible());
				saveProfile();
			});
			mi.setCheckable(true);
			mi.setChecked(tc.isVisible());
		});
		menu.add(Ctrls.hr());
		menu.addItem(gcm.spanStyled(LC.byDefault), e -> {
			saveProfileDB(null);
			card().reload();
		});
	}

	/**
	 * Applies configured widths to columns matched by caption and hides extra columns.
	 */
	public void initStartWidths()
	{
		List<Grid.Column<Object[]>> columns = table == null ? treeTable.getColumns() : table.getColumns();
		StreamDM.intRange(0, tableCols.size(), (i) -> {
			Grid.Column<?> col = StreamDM.streamDM(columns).filterFirst(cl ->
					FormBuilder.ctrlId(cl).equals(tableCols.get(i).caption));
			if (col != null) {
				if (tableCols.get(i).width != -1)
					col.setAutoWidth(false).setFlexGrow(0).setWidth(tableCols.get(i).width + "px");
				else
					col.setAutoWidth(true);
				if (tableCols.get(i).isExtra)
					col.setVisible(false);
			}
		});
	}


	/**
	 * Rows come from the initial results when no sort is requested and the range fits: with 200
	 * cached rows, offset 0 and limit 50 use rows 0-49, while offset 150 and limit 100 go to page.
	 * A sorted first page hides the child card first. An empty page is filled with blank rows so
	 * the grid still gets limit items.
	 */
	public Stream<Object[]> fetchLazy(int offset, int limit, String order, SortDirection direction)
	{
		initSortParams(order, direction);
		if (sortcol != -1 && offset == 0)
			showChildCard(-1);
		List<RowResult> rows;
		if (sortcol == -1 && offset == 0 && limit < 1000 && (stInit.data == null || limit <= stInit.data.size()))
			rows = stInit.data == null ? null : stInit.data.subList(0, limit);
		else if (sortcol == -1 && stInit.data != null && (offset + limit <= stInit.data.size()))
			rows = stInit.data.subList(offset, offset + limit);
		else
		{
			rows = page(offset, limit, sortcol, sortasc).data;
			if (DMUtils.isEmpty(rows))  //пустые строки на весь запрошенный диапазон
			{
				List<Object[]> tableData = new ArrayList<>();
				StreamDM.intRange(offset, offset + limit).forEach(i -> tableData.add(new Object[tableCols.size() + 1]));
				return tableData.stream();
			}
		}
		return prepareRows(rows).stream();
	}

	public int lazyCount() {
		return allCount;
	}

	/**
	 * Default Russian texts; the instance used comes from DmData.LC under key "attr.st".
	 */
	static class Locale {
		public String attach = "Подключить";
		public String view = "Просмотр";
		public String disconnect = "отключить";
		public String delFileConfirm = "Подключенный файл будет удален без возможности восстановления. Продолжить?";
		public String byDefault = "по умолчанию";
		public String fileName = "Имя файла: ";
		public String change = "Изменить";
		public String del = "Удалить";
		public String linkValue = "Значение ссылки";
		public String noRightsDelFile = "Нет прав на удаление файла";
		public String info = "Инфо";
		public String subscribe = "Подписаться на уведомления";
		public String unSubscribe = "Отписаться от уведомлений";
		public String signature = "Цифровая подпись";
		public String fileNotAttached = "Файл не подключен";
		//параметр - имя файла
		public String delFileNameConfirm = "Вы удаляете файл %s. Это действие нельзя будет отменить. Продолжить?";
		public String dictVal = "Значение словаря";
		public String renameErr = "Ошибка переименования";
		public String subscribedFile = "Вы добавлены в список рассылки по данному файлу";
		public String unsubscribedFile = "Вы исключены из списка рассылки по данному файлу";
		public String takeToEdit = "взять на редактирование";
		public String uploadFile = "загрузить файл";
		public String checkIn = "завершить редактирование";
		public String fileNotFound = "Файл не доступен";
		public String size = "Размер";
		public String byteS = "байт";
		public String created = "Создан";
		public String changed = "Изменен";
		public String commentsTotal = "Всего комментариев: ";
		public String addCommentInfo = "Для добавления комментария кликните по треугольнику";
		public String loadFileErr = "Ошибка загрузки файла";
		public String signedCheck = "Файл подписан, проверить";
		public String sign = "Подписать";
		public String signDel = "Удалить подпись";
		public String fileNotSigned = "Файл не подписан";
		public String signNotValid = "Подпись не действительна";
		public String delSignsConfirm = "Будут удалены все цифровые подписи файла. Продолжить?";
		public String signsDeleted = "Подписи удалены";
		public String undefined = "не определено";

		static Locale OF() {
			return DmData.LC("attr.st", Locale.class);
		}
	}
}
