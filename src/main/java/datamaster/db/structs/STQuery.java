/*
 * Builds, prepares and runs table queries over nodes: it stores the target attribute, node, extra
 * card values, filter text and paging, and it loads column definitions lazily through the
 * connection's configuration. The entry points (page, all, ids, comboLinks, groupedVals) follow
 * the same order: prepareSTQuery, then initSolrConds turns the STCond list into SolrCond filters,
 * then setStartNodes takes a leading structural condition out of conds and turns it into start
 * nodes, then prepare builds prefixes, sort columns and calculated columns. The query then goes to
 * the search layer, and the rows are filled through imine(). withConn must be called before any
 * method that reaches con.
 */
package datamaster.db.structs;

import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.KEYS;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.CalcAttr;
import datamaster.db.dataobjects.FaceItem;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Report;
import datamaster.db.dataobjects.SolrCond;
import datamaster.db.dataobjects.Table;
import datamaster.db.dataobjects.TableParams;
import datamaster.db.dataobjects.Type;
import datamaster.db.dataobjects.User;
import datamaster.db.files.FileExtraParams;
import datamaster.db.files.FileNode;
import datamaster.db.solr.SolrQueryBuilder;
import datamaster.utils.AttrTypes;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public class STQuery implements IQuery {
	public int attr;
	public long node;
	/**
	 * Cached node type; the value -1 makes type() fetch it from the node service on first use.
	 */
	private int type = -1; // -1 not checked
	/**
	 * Values keyed by attribute id that take precedence over stored node values when conditions
	 * are resolved; keys from -2000 downward carry group filter values.
	 */
	private Map<Integer, Object> card; // additional filters
	public boolean calcFaceType = false;
	public boolean needTypeField = false;
	public String filter = "";
	public boolean fileST = false;
	public boolean isUserLink = false;
	public boolean isTree;
	public boolean groupingST;
	public int statattr; // grouping attr

	public List<SolrCond> conds;

	private ConnectItem con;
	public List<String> nodes;
	public Set<String> groups;
	public List<Integer> searchTypes;
	private List<Table.Col> cols;
	public List<Attr> attrCols;
	public List<String> prefixes;
	public List<Map.Entry<Integer, Boolean>> sortcols;
	private List<CalcAttr> footerAttrs;
	public List<CalcAttr> calcedAttrs;
	public List<String[]> groupConds;
	public List<Integer> groupCols;
	public String xmlParams = ""; // table params: grouping and footer totals
	public List<STCond> stConds;

	public int start, cnt;
	/**
	 * The value -1 means no explicit sort, so prepare derives the sort from each column's sort
	 * order.
	 */
	private int sortcol = -1;
	private boolean sortasc = false;
	public boolean hasEditCols = false;

	/**
	 * Lazily cached result of condAttrParam; null means not fetched yet.
	 */
	private Integer condParam = null;
	public TableParams tableParams = null;

	/**
	 * Every other field keeps its default, so type stays -1 and is looked up on demand.
	 */
	public static STQuery of(int attr, long node) {
		STQuery query = new STQuery();
		query.attr = attr;
		query.node = node;
		return query;
	}

	public static STQuery of(int attr, long node, int type) {
		STQuery query = of(attr, node);
		query.type = type;
		return query;
	}

	/**
	 * A node of -1 means there is no node context; initSolrConds stops at the first structural
	 * condition other than -14, -19 or -20 when it has no node.
	 */
	public static STQuery of(int attr) {
		return of(attr, -1L);
	}

	/**
	 * Uses attr -1, so initSolrConds treats every condition as one that may be dropped when empty.
	 */
	public static STQuery chart(ChartQuery chartQuery) {
		STQuery query = of(-1, chartQuery.node).withInterval(chartQuery.start, chartQuery.cnt);
		query.card = chartQuery.card;
		query.searchTypes = chartQuery.types;
		return query;
	}

	public STQuery withConn(ConnectItem con) {
		this.con = con;
		return this;
	}

	public STQuery withCard(Map<Integer, Object> card) {
		this.card = card;
		return this;
	}

	public STQuery withFilter(String filter) {
		this.filter = filter;
		return this;
	}

	public STQuery withCalcFaceType() {
		this.calcFaceType = true;
		return this;
	}

	public STQuery withTableParams(TableParams tableParams) {
		this.tableParams = tableParams;
		return this;
	}

	public STQuery withInterval(int start, int cnt) {
		this.start = start;
		this.cnt = cnt;
		return this;
	}

	public STQuery withSort(int sortcol, boolean sortasc) {
		this.sortcol = sortcol;
		this.sortasc = sortasc;
		return this;
	}

	public STQuery withCols(List<Table.Col> cols) {
		this.cols = cols;
		return this;
	}

	public STQuery withCalcAttrs(List<CalcAttr> calcedAttrs) {
		this.calcedAttrs = calcedAttrs;
		return this;
	}

	public STQuery withGroupCols(List<Integer> groupCols) {
		this.groupCols = groupCols;
		return this;
	}

	/**
	 * The result is cached in cols, so a list set by withCols or initSortMap is never reloaded;
	 * con must already be set.
	 */
	public List<Table.Col> tableCols() {
		if (cols == null) {
			cols = con.iconf().tableCols(attr);
		}
		return cols;
	}

	/**
	 * Cached after the first lookup, but a node whose real type is -1 is looked up again on every
	 * call.
	 */
	private int type() {
		if (type == -1) {
			type = con.inode().type(node);
		}
		return type;
	}

	/**
	 * Returns null when table params are present but their faceStyles are empty; otherwise it
	 * loads the face from configuration.
	 */
	public List<FaceItem> tableFace() {
		return tableParams != null && DMUtils.isEmpty(tableParams.faceStyles) ? null : con.iconf().tableFace(attr);
	}

	public List<CalcAttr> calcedAttrsDB() {
		return con.imine().calcedAttrs(attr, type(), node);
	}

	@Override
	public boolean isCalcFaceType() {
		return calcFaceType;
	}

	@Override
	public int startIndex() {
		return start;
	}

	@Override
	public List<String> aprefixes() {
		return prefixes;
	}

	@Override
	public List<Attr> attrCols() {
		if (attrCols == null) {
			attrCols = initAttrCols();
		}
		return attrCols;
	}

	/**
	 * The attribute parameter, keyed by attr and the node type, decides in initSolrConds whether
	 * conditions with no value are dropped.
	 */
	public int condAttrParam() {
		if (condParam == null) {
			condParam = con.iconf().attrParam1(Attr.ofType(attr, type()));
		}
		return condParam;
	}

	/**
	 * Reads the cols field directly, so the columns must already be loaded; each group entry is an
	 * index into cols.
	 */
	public List<String> groupPrefixes() {
		return StreamDM.streamDM(groupCols)
				.mapList(icol -> KEYS.DB_KEY(cols.get(icol).intParam1, cols.get(icol).intParam2));
	}

	/**
	 * Column id -5 marks a file column.
	 */
	public boolean hasfile() {
		return StreamDM.streamDM(attrCols()).anyMatch(ai -> ai.id == -5);
	}

	/**
	 * An attribute type of 8 is the one initSolrConds also treats as a link.
	 */
	public boolean hasref() {
		return StreamDM.streamDM(attrCols()).anyMatch(ai -> ai.atp == 8);
	}

	public boolean hasnumber() {
		return StreamDM.streamDM(attrCols()).anyMatch(ai -> ai.id == -2); // line_number
	}

	private boolean haslabel() {
		return StreamDM.streamDM(attrCols()).anyMatch(ai -> ai.id == -1); // item_name
	}

	/**
	 * Builds one key per attribute column, in column order; solrFields and the fill step read
	 * these keys.
	 */
	public void initPrefixes() {
		prefixes = new ArrayList<>();
		StreamDM.streamDM(attrCols()).forEach(ai -> prefixes.add(KEYS.DB_KEY(ai.id, ai.atp)));
	}

	/**
	 * Must run after initSolrConds and setStartNodes; page passes true only for the first page, so
	 * footer totals are computed once.
	 */
	public void prepare(boolean calcAttrs) {
		initPrefixes();
		// The sort map goes from sort order to column; keys are sorted by absolute value and a
		// positive key means ascending. Example: {-1→1, 2→4} gives [(1, desc), (4, asc)].
		if (sortcol == -1) {
			sortcols = new ArrayList<>();
			Map<Integer, Integer> orders = initSortMap();
			if (orders != null) {
				StreamDM.streamDM(orders.keySet()).sortedInt(Math::abs)
						.forEach(vol -> sortcols.add(DMUtils.entry(orders.get(vol), vol > 0)));
			}
		} else {
			sortcols = StreamDM.singleList(DMUtils.entry(sortcol, sortasc));
		}
		if (calcAttrs) {
			List<Integer[]> lstCols = footerSumCols();
			if (!DMUtils.isEmpty(lstCols)) {
				if (footerAttrs == null) {
					footerAttrs = new ArrayList<>();
				}
				lstCols.forEach(array -> {
					// The footer index is the negated column plus the number of earlier columns
					// with coltype below 6. Example: column 5 with two such columns before it
					// gives footer(-3, prop).
					int iCol = array[0];
					long nflags = StreamDM.intRange(0, iCol)
							.filter(idx -> cols.size() > idx && cols.get(idx).coltype < 6).count();
					footerAttrs.add(CalcAttr.footer(-iCol + (int) nflags, array[1]));
				});
			}
		}
		// Overwrites any list set by withCalcAttrs: calculated attributes are kept only for
		// grouping queries or when calcAttrs is true.
		calcedAttrs = !groupingST && !calcAttrs ? null : calcedAttrsDB();
		List<Table.Col> tcols = tableCols();
		if (calcedAttrs != null && tcols != null && StreamDM.streamDM(tcols).anyMatch(tci -> tci.coltype < 6)) {
			calcedAttrs.forEach(vi -> vi.checkSimpleCols(tcols));
		}
		// isDeny is set in initAttrCols for columns with coltype 7, so this flag controls whether
		// page computes row rights.
		hasEditCols = StreamDM.streamDM(attrCols()).anyMatch(ai -> ai.isDeny);
	}

	/**
	 * Appends the footer totals to calcedAttrs; calling this twice after one prepare adds them
	 * twice.
	 */
	public void mergeFooterAttrs() {
		if (DMUtils.isNotEmpty(footerAttrs)) {
			if (calcedAttrs == null) {
				calcedAttrs = new ArrayList<>();
			}
			calcedAttrs.addAll(footerAttrs);
		}
	}

	/**
	 * Type is needed when it is requested outright, or when face types are computed and the label
	 * column (-1) is shown.
	 */
	public boolean hasTypeField() {
		return needTypeField || (calcFaceType && haslabel());
	}

	public String[] solrFields() {
		// A set, so duplicate keys collapse and the field order is not kept.
		Set<String> sfields = new HashSet<>();
		sfields.add("id");
		if (hasTypeField()) {
			sfields.add("Type");
		}
		StreamDM.streamDM(prefixes).withAll(DMUtils::isNotEmpty, st -> sfields.add(KEYS.SOLR_KEY(st)));
		return StreamDM.streamDM(sfields).toArray(String[]::new);
	}

	/**
	 * Paged searches return only ids (and Type if needed); column values are filled in afterwards
	 * by fillAttrs.
	 */
	public String[] solrPagedFields() {
		Set<String> sfields = new HashSet<>();
		sfields.add("id");
		if (hasTypeField()) {
			sfields.add("Type");
		}
		return StreamDM.streamDM(sfields).toArray(String[]::new);
	}

	public boolean intrash() {
		return node == 1L;
	}

	/**
	 * Returns false only when a start node condition gave an empty node list and no other
	 * conditions are left; null nodes means no restriction.
	 */
	public boolean setStartNodes() {
		nodes = null;
		if (DMUtils.isNotEmpty(conds)) {
			SolrCond firstCond = conds.get(0);
			// a leading special condition defines the start nodes
			if (firstCond.attr < -9 && (firstCond.attr != -12 || !firstCond.notFlag)) {
				conds.remove(0);
				if (firstCond.attr == -18) {
					// For -18 the start nodes are the values of the attribute named in moreVal,
					// read on the current node.
					List<Long> lst = Attr.of(DMUtils.parseInt(firstCond.moreVal)).valList(node, con);
					nodes = StreamDM.streamDM(lst).mapList(DMUtils::assertNull);
				} else if (firstCond.attr != -14) {
					nodes = treeNodes(firstCond, con);
				}
			}
		}
		return nodes == null || !nodes.isEmpty() || !DMUtils.isEmpty(conds);
	}

	/**
	 * Empty when no attribute column matches the grouping attribute.
	 */
	public String statPrefix() {
		Attr aiStat = StreamDM.streamDM(attrCols()).filterFirst(a -> a.id == statattr);
		return aiStat == null ? "" : KEYS.SOLR_KEY(aiStat);
	}

	/**
	 * Does nothing unless stConds was set, presumably by prepareSTQuery; it rebuilds conds from
	 * scratch on each call.
	 */
	public void initSolrConds() {
		if (stConds == null) {
			return;
		}
		boolean isNullConds;
		if (attr != -1) {
			int atop = condAttrParam();
			// For attribute params other than 3 and at most 5, conditions that resolve to no value
			// are dropped below.
			isNullConds = atop != 3 && atop <= 5;
		} else {
			isNullConds = true;
		}
		List<Integer> valAttrs = new ArrayList<>();
		for (STCond csti : stConds) {
			String txt = csti.value.trim();
			// A value such as "<17>" refers to attribute 17 of the current node; link, table and
			// type 9 attributes are not resolved this way.
			if (txt.startsWith("<") && txt.endsWith(">")) {
				int va = DMUtils.parseInt(txt.substring(1, txt.length() - 1));
				if (va > 0) {
					int atp = con.iconf().attrType(va);
					if (atp != 8 && atp != 9 && atp != 7) { // skip link, table and type 9 attributes
						valAttrs.add(va);
						csti.vAttr = va;
					}
				}
			}
		}
		if (DMUtils.isNotEmpty(valAttrs)) {
			// All referenced attributes are fetched in one call; if that call returns null, the
			// references are cleared so condValue falls back to the literal text.
			Map<Integer, byte[]> vals = con.inode().attrBytes(node, valAttrs);
			for (STCond csti : stConds) {
				if (csti.vAttr != -1) {
					if (vals != null) {
						csti.bytes = vals.get(csti.vAttr);
					} else {
						csti.vAttr = -1;
					}
				}
			}
		}
		conds = new ArrayList<>();
		for (STCond csti : stConds) {
			SolrCond queryObject;
			// Attributes of -9 and above are value conditions; lower ids are structural (tree,
			// parent or id) conditions.
			if (csti.attr >= -9) {
				TableCond stcond = tableCond(csti);
				// Skips a condition whose non-empty text resolved to no bound, and a link
				// condition whose two bounds are both "-1", when empty conditions may be dropped.
				if (stcond.noCond() && isNullConds && !csti.value.isEmpty()
						|| (AttrTypes.isLink(csti.atp) && stcond.noRefCond() && isNullConds)) {
					continue;
				}
				int col = -1;
				// Operators 1, 7 and 15 negate, 6 and 7 set the word flag, and 14 and 15 match by
				// prefix.
				boolean notflag = csti.op == 1 || csti.op == 7 || csti.op == 15;
				boolean wordFlag = csti.op == 6 || csti.op == 7;
				if (csti.atp == 7) { // Table
					col = 0;
					int idx = csti.operand.indexOf("->");
					if (idx != -1) {
						// The column comes from the text after "->", skipping one more character
						// and the last one. Example: "t->(3)" gives column 3, and with no "->" the
						// column is 0.
						col = DMUtils.parseInt(csti.operand.substring(idx + 3, csti.operand.length() - 1), 0);
					}
				}
				queryObject = stcond.cond(csti, col, notflag, wordFlag);
				queryObject.startsWithFlag = csti.op == 14 || csti.op == 15;
			} else {
				if ((csti.attr == -14 || csti.attr == -19 || csti.attr == -20 || node != -1)) {
					long idn = node;
					int idasti = csti.attr;
					// -19 is always skipped, -20 needs its first attribute present in card, and
					// -18 needs at least one attribute.
					if (idasti == -20 && (csti.attrs.length == 0 || card == null
							|| !card.containsKey(csti.attrs[0])) || (idasti == -19)
							|| (idasti == -18 && csti.attrs.length == 0)) {
						continue;
					}
					if (idasti == -20) {
						// -20 is rewritten to -15, with the node taken from card, so treeNodes
						// later builds a PARENT_M filter for it.
						idasti = -15;
						idn = (Long) card.get(csti.attrs[0]);
					} else if (idasti == -18) {
						idn = csti.attrs[0];
					}
					boolean isNotFlag = csti.attr == -12 && csti.op == 1;
					queryObject = SolrCond.of(idasti, 0, DMUtils.assertNull(Long.valueOf(idn)), 0,
							DMUtils.assertNull(Long.valueOf(idn)), 0, -1, isNotFlag, true, false);

					queryObject.isAnd = csti.isAnd;
				} else {
					// A structural condition with no node ends the conversion, leaving only the
					// conditions already added.
					return;
				}
			}
			conds.add(queryObject);
		}
	}

	/**
	 * Link placeholders such as ID_NODE are handled first; otherwise the value is resolved and
	 * turned into bounds.
	 */
	private TableCond tableCond(STCond cond) {
		TableCond stc = new TableCond();
		if (stc.checkRefAttr(cond, node, con)) {
			return stc;
		}
		stc.init(cond, condValue(cond));
		return stc;
	}

	private Object condValue(STCond cond) {
		String strVal;
		// A card value for the referenced attribute takes precedence over the fetched bytes, so
		// the text path is used instead.
		if (cond.vAttr != -1 && (card == null || !card.containsKey(cond.vAttr) || card.get(cond.vAttr) == null)) {
			if (DMUtils.isEmpty(cond.bytes)) {
				strVal = "";
			} else {
				int atp = con.iconf().attrType(cond.vAttr);
				Object val = AttrType.of(atp).recover(cond.bytes);
				strVal = DMUtils.strDate(val);
			}
		} else {
			strVal = condStrValue(cond.value, null, con, node, con.user(), card);
		}
		// An empty result means no bound; TableCond.init then leaves both values null.
		if (strVal.isEmpty()) {
			return null;
		}
		if (!"NULL".equalsIgnoreCase(strVal) && !"!NULL".equalsIgnoreCase(strVal)) {
			// For a table condition, the type of its column 0 decides how the value is parsed.
			int attrtype = cond.atp == 7 ? con.iconf().tableColtype(cond.attr, 0) : cond.atp;
			if (AttrTypes.isNumeric(attrtype) && !strVal.contains("#&#")) {
				// Commas become decimal points before evaluation. Example: "1,5*2" is evaluated as
				// "1.5*2"; text containing "#&#" is kept as a string.
				return MathEval.run(strVal.replaceAll(",", "."),
						(e, s) -> DMUtils.toLog("STQuery.condValue", e, new Object[] { s }), true);
			} else if (attrtype == 5) {
				// A boolean condition only ever filters for true; any other value means no bound.
				return DMUtils.is1(strVal) ? Boolean.valueOf(true) : null;
			} else if (attrtype == 4) { // AT_DATETIME
				// A date value without a dot is taken as a numeric expression; with a dot it is
				// parsed as a date-time and widened by timeWin.
				if (strVal.indexOf('.') == -1) {
					return MathEval.run(strVal.replaceAll(",", "."),
							(e, s) -> DMUtils.toLog("STQuery.condValue", e, new Object[] { s }), true);
				} else {
					LocalDateTime ldt = DMUtils.parseLocalDateTime(strVal);
					return ldt == null ? null : DMUtils.timeWin(ldt);
				}
			}
			return strVal;
		} else {
			// NULL and !NULL are uppercased so that TableCond.init can match them exactly.
			return DMUtils.upper(strVal);
		}
	}

	/**
	 * Texts shorter than 3 characters are returned unchanged. Braced attribute references are
	 * replaced first, and their non-negative ids are collected into condAttrs when that set is
	 * given; after that, only the first matching user or date placeholder is replaced.
	 */
	public static String condStrValue(String text, Set<Integer> condAttrs, ConnectItem con, long node, long user,
			Map<Integer, Object> card) {
		if (text.length() < 3) {
			return text;
		}
		text = AttrParser.parseTBraceText(text, sattr -> { // #ex: pr.name{5}
			int attr = DMUtils.parseInt(sattr, Integer.MIN_VALUE);
			if (attr >= 0 && condAttrs != null) {
				condAttrs.add(attr);
			}
			// An id that does not parse is replaced with an empty string.
			return attr == Integer.MIN_VALUE ? "" : condAttrValue(attr, node, card, con);
		});
		AtomicReference<String> calcVal = new AtomicReference<>(text);
		String resLow = DMUtils.lower(text);
		// The match is found in the lowercased copy, and the replacement is spliced into the
		// original text at the same position.
		if (replaceCalc(resLow, "{user_id}", calcVal, () -> DMUtils.assertNull(user))) {
			return calcVal.get();
		}
		if (replaceCalc(resLow, "{current_year}", calcVal,
				() -> DMUtils.assertNull(LocalDate.now().getYear()))) {
			return calcVal.get();
		}
		if (replaceCalc(resLow, "{current_user}", calcVal, () -> userData(user, 0, con))) {
			return calcVal.get();
		}
		if (replaceCalc(resLow, "{user_full_name}", calcVal, () -> userData(user, 1, con))) {
			return calcVal.get();
		}
		if (replaceCalc(resLow, "{user_first_name}", calcVal, () -> userData(user, 2, con))) {
			return calcVal.get();
		}
		if (replaceCalc(resLow, "{user_last_name}", calcVal, () -> userData(user, 3, con))) {
			return calcVal.get();
		}
		if (replaceCalc(resLow, "{user_middle_name}", calcVal, () -> userData(user, 4, con))) {
			return calcVal.get();
		}
		if (replaceCalc(resLow, "{user_unit}", calcVal, () -> userData(user, 5, con))) {
			return calcVal.get();
		}
		if ((resLow.contains("{today}") || !resLow.contains("{today"))
				&& replaceCalc(resLow, "{today}", calcVal, DMUtils::strDateFull)) {
			return calcVal.get();
		}
		// Handles offsets such as "{today-2M}": the sign sits at index 6 and the last character
		// before "}" picks months (M) or years (y), otherwise days. Example: "{today+3d}" gives
		// today plus 72 hours.
		int idx = resLow.indexOf("{today"); // today calcs
		if (idx != -1) {
			int idx1 = text.indexOf('}', idx);
			if (idx1 < 0) {
				return text;
			}
			String s1 = text.substring(idx, idx1 + 1);
			int idOp = s1.charAt(6) == '-' ? 1 : 0;
			// The number lies between the sign and the unit letter, so "{today+3}" yields an
			// offset of 0.
			int inc = DMUtils.parseInt(text.substring(idx + 7, idx1 - 1), 0);
			LocalDateTime dt1 = LocalDateTime.now();
			if (text.charAt(idx1 - 1) == 'M') {
				dt1 = idOp == 0 ? dt1.plusMonths(inc) : dt1.minusMonths(inc);
			} else if (text.charAt(idx1 - 1) == 'y') {
				dt1 = idOp == 0 ? dt1.plusYears(inc) : dt1.minusYears(inc);
			} else {
				dt1 = idOp == 0 ? dt1.plusHours(24L * inc) : dt1.minusHours(24L * inc);
			}
			// Every occurrence of the same placeholder text is replaced by the short date.
			text = text.replace(s1, DMUtils.strDateShort(dt1));
		}
		return text;
	}

	/**
	 * -1 gives the node label, -2 the type name, and -3 and -4 entries 1 and 0 of the service
	 * data; other ids read card first, then the node.
	 */
	private static String condAttrValue(int attr, long node, Map<Integer, Object> card, ConnectItem con) {
		if (attr == -1) {
			return con.inode().label(node);
		}
		if (attr == -2) {
			return con.iconf().typeName(con.inode().type(node));
		}
		if (attr == -3 || attr == -4) {
			List<String> lstRes = con.inode().serviceData(node);
			int idx = attr == -3 ? 1 : 0;
			return lstRes != null && lstRes.get(idx) != null ? lstRes.get(idx) : "";
		}
		int atp = con.iconf().attrType(attr);
		if (card == null || !card.containsKey(attr) || card.get(attr) == null) {
			Attr atr = Attr.of(attr, atp);
			if (atp == 7) { // Table
				return atr.tableFlat(node, con);
			}
			Object o1 = atr.val(node, con, false);
			// A boolean with no stored value is shown as 0.
			o1 = atp == 5 && o1 == null ? 0 : o1;
			return DMUtils.strDate(o1);
		} else if (card.get(attr) instanceof ArrayList) {
			// A list of strings is joined with commas; otherwise each element is an Object[] whose
			// first entry is used, with one per line.
			if (StreamDM.streamDM((List) card.get(attr)).anyMatch(s -> s instanceof String)) {
				return String.join(",", (List) card.get(attr));
			} else {
				return StreamDM.streamDM((List<Object[]>) card.get(attr)).map(obj -> DMUtils.assertNull(obj[0]))
						.join("\n");
			}
		} else if (card.get(attr) instanceof byte[]) {
			Object val = AttrType.of(atp).recover((byte[]) card.get(attr));
			return DMUtils.strDate(val);
		} else {
			return AttrType.of(atp).strValue(card.get(attr));
		}
	}

	/**
	 * Returns whether a replacement was made; a braced term that is not found is retried without
	 * its braces, so "user_id" also matches.
	 */
	private static boolean replaceCalc(String text, String term, AtomicReference<String> atomicText,
			Supplier<String> calculated) {
		int idx = text.indexOf(term);
		if (idx != -1) {
			atomicText.set(
					atomicText.get().substring(0, idx) + calculated.get() + tailStr(atomicText.get(), idx + term.length()));
			return true;
		}
		if (DMUtils.wrapped(term, "{", "}")) {
			return replaceCalc(text, term.substring(1, term.length() - 1), atomicText, calculated);
		}
		return false;
	}

	/**
	 * Modes 0, 1 and 5 come from user parameters, modes 2 to 4 from the personal name parts, and
	 * any other mode gives an empty string.
	 */
	private static String userData(long user, int mode, ConnectItem con) { // user data by mode
		if (mode == 0 || mode == 1 || mode == 5) {
			return con.iadmin().userParam(user, mode);
		}
		if (mode == 2 || mode == 3 || mode == 4) {
			User usr = con.iadmin().user(user, true);
			if (usr == null || usr.personal == null) {
				return "";
			}
			return mode == 2 ? usr.personal.firstName : mode == 3 ? usr.personal.lastName : usr.personal.middleName;
		}
		return "";
	}

	private static String tailStr(String text, int idxTail) {
		return text.length() > idxTail ? text.substring(idxTail) : "";
	}

	/**
	 * Turns a structural condition into start node filters; an empty list means no start nodes,
	 * which setStartNodes reports as no results when no conditions remain.
	 */
	static List<String> treeNodes(SolrCond cond, ConnectItem con) {
		if (DMUtils.isEmpty(cond.moreVal) || "-1".equals(cond.moreVal)) {
			return new ArrayList<>();
		}
		if (cond.attr == -11) {
			return StreamDM.singleList("PARENT=" + cond.moreVal);
		}
		if (cond.attr == -12) {
			// A negated -12 excludes one id; otherwise moreVal is split on commas into a list of
			// ids.
			return cond.notFlag ? StreamDM.singleList("ID!=" + cond.moreVal) : List.of(cond.moreVal.split(","));
		}
		if (cond.attr == -13) {
			long parent = con.inode().parent(DMUtils.parseLong(cond.moreVal));
			return parent == -1 ? new ArrayList<>() : StreamDM.singleList("PARENT=" + parent);
		}
		if (cond.attr == -15) {
			return StreamDM.singleList("PARENT_M=" + cond.moreVal);
		}
		if (cond.attr == -16) {
			long parent = con.inode().parent(DMUtils.parseLong(cond.moreVal));
			return parent == -1 ? new ArrayList<>() : StreamDM.singleList("PARENT_M=" + parent);
		}
		// -17 goes two levels up; a missing parent at either step gives an empty list.
		if (cond.attr == -17) {
			long parent = con.inode().parent(DMUtils.parseLong(cond.moreVal));
			parent = parent == -1 ? -1 : con.inode().parent(parent);
			return parent == -1 ? new ArrayList<>() : StreamDM.singleList("PARENT=" + parent);
		}
		return new ArrayList<>();
	}

	/**
	 * Reads the totals table from xmlParams and keeps columns other than -1 whose property is 0,
	 * 1, 2 or 40 and above.
	 */
	private List<Integer[]> footerSumCols() {
		List<Object[]> totalParams = DataTable.TBL_TOTAL().fromXml(xmlParams);
		if (DMUtils.isNotEmpty(totalParams)) {
			List<Integer[]> res = new ArrayList<>();
			totalParams.forEach(row -> {
				int col = DMUtils.parseIntO(row[0]);
				int prop = DMUtils.parseIntO(row[1]);
				if ((prop == 0 || prop == 1 || prop == 2 || prop >= 40) && col != -1) {
					res.add(new Integer[] { col, prop });
				}
			});
			return res;
		}
		return new ArrayList<>();
	}

	/**
	 * Runs only when card has key -2000; the key -2000-i holds the filter value for the i-th
	 * grouping column, so key -2000 serves both as the marker and as the first value.
	 */
	private void setGroupConds() {
		if (card == null || !card.containsKey(-2000)) {
			return;
		}
		groupConds = new ArrayList<>();
		TableParams tableParams = new TableParams(xmlParams);
		if (DMUtils.isNotEmpty(tableParams.grouper)) {
			List<Integer> groupCols = StreamDM.streamDM(tableParams.grouper).mapList(io -> io[0]);
			if (DMUtils.isNotEmpty(groupCols)) {
				List<Table.Col> tcols = tableCols();
				List<Table.Col> groupTCols = StreamDM.streamDM(groupCols).mapList(tcols::get);
				StreamDM.intRange(0, groupTCols.size(), i -> {
					if (card.containsKey(-2000 - i)) {
						groupConds.add(new String[] { KEYS.DB_KEY(groupTCols.get(i).intParam1, groupTCols.get(i).intParam2),
								DMUtils.assertNull(card.get(-2000 - i)) });
					}
				});
			}
		}
	}

	/**
	 * Loads up to 200 child nodes of the parent with the tree types, then marks the query as a
	 * tree so results post-processes the rows.
	 */
	public RowResults level(long parent) {
		groups = con.iadmin().userGroups();
		searchTypes = con.iconf().treeTableTypes(attr);
		nodes = con.solrAttr().childrenLevel(parent, searchTypes, groups, 200);
		isTree = true;
		return DMUtils.isEmpty(nodes) ? RowResults.of(null) : results(true);
	}

	/**
	 * Returns the matching ids joined with commas, or null when there are no start nodes.
	 */
	public String ids() {
		con.iconf().prepareSTQuery(this);
		initSolrConds();
		if (!setStartNodes()) { // no start nodes - no results
			return null;
		}
		groups = con.iadmin().userGroups();
		prepare(false);
		// Replaces the attribute columns with an empty list after prepare, so later calls to
		// attrCols() do not reload them.
		attrCols = new ArrayList<>();
		List<Long> rows = con.solrAttr().findIds(this);
		return StreamDM.streamDM(rows).map(DMUtils::assertNull).join(",");
	}

	public RowResults all(boolean withImages) {
		con.iconf().prepareSTQuery(this);
		initSolrConds();
		// File and user tables return before start nodes are resolved.
		if (fileST) {
			return fileTable();
		}
		if (isUserLink) {
			return usersTable();
		}
		if (!setStartNodes()) { // no start nodes - no results
			return RowResults.of(null);
		}
		groups = con.iadmin().userGroups();
		// Grouping queries clear the text filter and return the statistics table instead of rows.
		if (groupingST) {
			filter = "";
			return con.solrAttr().statTable(this);
		}
		RowResults res = results(withImages);
		if (DMUtils.isEmpty(res.data)) {
			return res;
		}
		if (calcFaceType) {
			res.setFaceRows(this, con);
			if (con.iconf().attrType(attr) != 8) {
				res.setRights(con);
				List<CalcAttr> calcAttrs = calcedAttrsDB();
				if (DMUtils.isEmpty(calcAttrs)) {
					res.calcedMap = null;
				} else {
					List<Table.Col> cols = this.tableCols();
					// Calculated attributes whose column index lies outside the table columns are
					// left out of the map.
					res.calcedMap = StreamDM.streamDM(calcAttrs).filter(vi -> vi.getCol() < cols.size())
							.toMap(vi -> vi.attr, vi -> vi.calcTableRows(res.data, node, cols, con));
				}
			}
		}
		return res;
	}

	/**
	 * File tables return before the conditions are converted.
	 */
	public RowResults page() {
		con.iconf().prepareSTQuery(this);
		if (fileST) {
			return fileTable();
		}
		initSolrConds();
		// Virtual footer totals are computed only for the first page.
		boolean calcVirt = start == 0;
		if (!setStartNodes()) { // no start nodes - no results
			return RowResults.of(null);
		}
		prepare(calcVirt);
		groups = con.iadmin().userGroups();
		if (groupingST) {
			filter = "";
			return con.solrAttr().statTable(this);
		}
		// Group filters and footer totals must be set after prepare and before the search that
		// uses them.
		setGroupConds();
		mergeFooterAttrs();
		RowResults res = con.solrAttr().searchTablePage(this);
		if (DMUtils.isEmpty(res.data)) {
			return res;
		}
		con.imine().fillAttrs(res.data, this, true);
		res.setFaceRows(this, con);
		if (hasEditCols) {
			res.setRights(con);
		}
		return res;
	}

	/**
	 * Returns the rows in the order of starts; sorting uses indexOf, which costs time linear in
	 * the list for each comparison.
	 */
	public RowResults fillNodes(List<Long> starts) {
		if (DMUtils.isEmpty(starts)) {
			return RowResults.of(null);
		}
		List<Node> lNodes = con.imine().fixedNodes(starts);
		List<RowResult> rows = StreamDM.streamDM(lNodes).mapList(n -> new RowResult(n.id, n.type));
		con.imine().fillAttrs(rows, this, true);
		if (DMUtils.isEmpty(rows)) {
			return RowResults.of(null);
		}
		rows.sort(Comparator.comparing(row -> starts.indexOf(row.node)));
		return RowResults.of(rows);
	}

	public RowResults multiLinks() {
		List<Long> nodes = Attr.of(attr).valList(node, con);
		if (DMUtils.isEmpty(nodes)) {
			return RowResults.of(null);
		}
		List<RowResult> rows = StreamDM.streamDM(nodes).mapList(RowResult::new);
		con.imine().fillAttrs(rows, this, true);
		return RowResults.of(rows);
	}

	/**
	 * Uses the column sort orders whatever sortcol holds, and ignores the result of setStartNodes,
	 * so an empty start set does not stop the search.
	 */
	public List<Node> comboLinks() {
		con.iconf().prepareSTQuery(this);
		initPrefixes();
		sortcols = new ArrayList<>();
		Map<Integer, Integer> orders = initSortMap();
		if (orders != null) {
			StreamDM.streamDM(orders.keySet()).sortedInt(Math::abs)
					.forEach(vol -> sortcols.add(DMUtils.entry(orders.get(vol), vol > 0)));
		}
		initSolrConds();
		if (isUserLink) {
			List<User> users = con.iadmin().usersShort();
			return users == null ? null
					: StreamDM.streamDM(users).map(ui -> Node.of(ui.id, 0, ui.toString())).sorted(nd -> nd.label).toList();
		}
		setStartNodes(); // without check
		groups = con.iadmin().userGroups();
		filter = "";
		return con.imine().linksTable(con.solrAttr().findIds(this));
	}

	public List<Report> groupedVals() {
		// Attribute columns are built from every table column before prepareSTQuery runs, and
		// their keys are used directly as prefixes.
		attrCols = StreamDM.streamDM(tableCols()).mapList(tc -> Attr.of(tc.intParam1, "", tc.intParam2));
		con.iconf().prepareSTQuery(this);
		initSolrConds();
		prefixes = StreamDM.streamDM(attrCols).mapList(ai -> KEYS.DB_KEY(ai.id, ai.atp));
		if (!setStartNodes()) {
			return null;
		}
		groups = con.iadmin().userGroups();
		return con.solrAttr().groupTreeVals(this);
	}

	/**
	 * prepare(false) runs here, so calculated attributes are dropped unless the query is a
	 * grouping one.
	 */
	public RowResults results(boolean withImages) {
		prepare(false);
		List<Long> ids = con.solrAttr().findIds(this);
		List<RowResult> rows;
		if (hasTypeField()) {
			List<Node> lNodes = con.imine().fixedNodes(ids);
			rows = StreamDM.streamDM(lNodes).mapList(n -> new RowResult(n.id, n.type));
		} else {
			rows = StreamDM.streamDM(ids).mapList(n -> new RowResult(n, -1));
		}
		// More than 5000 rows are filled in chunks of 500.
		if (rows.size() <= 5000) {
			con.imine().fillAttrs(rows, this, withImages);
		} else {
			AttrParser.processListParts(rows, 500, subList -> con.imine().fillAttrs(subList, this, withImages));
		}
		if (DMUtils.isEmpty(rows)) {
			return RowResults.of(null);
		}
		// The line number column (-2) gets each row's position starting at 1.
		if (hasnumber()) {
			StreamDM.intRange(0, rows.size(),
					i -> rows.get(i).add(-2, Integer.valueOf(i + 1)));
		}
		RowResults rr = RowResults.of(rows);
		if (isTree) {
			rr.processTreeData(this, con);
		}
		return rr;
	}

	/**
	 * Returns null when there are no table columns; the label (-1) is forced to type 0 and service
	 * columns -3 and -4 to type 4.
	 */
	private List<Attr> initAttrCols() {
		List<Table.Col> tcols = tableCols();
		return DMUtils.isEmpty(tcols) ? null : StreamDM.streamDM(tcols).filter(Table.Col::isAttr).mapList(tci -> {
			int atp = tci.intParam2;
			if (tci.intParam1 == -1) {
				atp = 0;
			} else if (tci.intParam1 == -3
					|| tci.intParam1 == -4) {
				atp = 4;
			}
			Attr ai = Attr.of(tci.intParam1, tci.caption, atp);
			ai.isDeny = tci.coltype == 7;
			// The first character of strParam becomes both int params and the rest replaces
			// strParam. Example: "2abc" gives 2 and "abc", while "-1" is parsed whole.
			int iot = DMUtils.parseInt(!"-1".equals(tci.strParam) && tci.strParam.length() > 1
					? tci.strParam.substring(0, 1) : tci.strParam);
			ai.intParam1 = iot;
			ai.intParam2 = iot;
			ai.strParam = DMUtils.assertNull(tci.sort);
			if (!"-1".equals(tci.strParam) && tci.strParam.length() > 1) {
				ai.strParam = tci.strParam.substring(1);
			}
			return ai;
		});
	}

	/**
	 * Gives one row per user, with one cell per column read from the user record.
	 */
	private RowResults usersTable() {
		List<User> users = con.iadmin().usersShort();
		List<Table.Col> cols = tableCols();
		if (users == null || cols == null) {
			return RowResults.of(null);
		}
		List<RowResult> data = new ArrayList<>();
		users.forEach(ui -> {
			RowResult rr = new RowResult(ui.id);
			cols.forEach(col -> rr.add(col.intParam1, ui.attrDB(col.intParam1, con)));
			data.add(rr);
		});
		return RowResults.of(data);
	}

	/**
	 * Lists the cells defined for the node type, then the node's own cells.
	 */
	private RowResults fileTable() {
		List<Table.Col> cols = tableCols();
		if (node == -1 || DMUtils.isEmpty(cols)) {
			return RowResults.of(null);
		}
		List<Type> typeCells = con.iconf().fileCells(type());
		int defcount = typeCells == null ? 0 : typeCells.size();
		List<Type> cells = StreamDM.streamDM(typeCells).toList();
		StreamDM.streamDM(con.inode().fileNodeCells(node)).forEach(cells::add);
		Map<Integer, Integer> convertExtra = FileExtraParams.columnValues();
		boolean hasExtraParams = StreamDM.streamDM(cols).anyMatch(tc -> Enums.FileCol.isExtraCol(tc.intParam1));
		List<RowResult> resList = new ArrayList<>();
		List<User> users = new ArrayList<>();
		StreamDM.intRange(0, cells.size(), k -> {
			// Type cells keep their index, and node cells are numbered from 1000. Example: with 3
			// type cells, the fourth cell has order 1000.
			int order = k >= defcount ? k - defcount + 1000 : k;
			RowResult rr = new RowResult(null, order);
			String file = con.inode().file(FileNode.of(node, order));
			// Extra file attributes are fetched only for a non-empty file and only when some
			// column needs them.
			Map<Integer, String> mextra = file.isEmpty() || !hasExtraParams ? null : con.inode().fileExtraAttrs(file);
			Map<Integer, String> extraParams = mextra == null ? new HashMap<>() : mextra;
			cols.forEach(tc -> rr.add(tc.intParam1,
					fileTableCell(tc.intParam1, convertExtra, extraParams, users, file, cells.get(k).name, order)));
			resList.add(rr);
		});
		return RowResults.fileTable(resList);
	}

	/**
	 * Column -6 is the cell name and -7 and -8 the file name; the other columns need a file and
	 * return null when it is empty.
	 */
	private Object fileTableCell(int ct, Map<Integer, Integer> mpConvert, Map<Integer, String> mpExtra,
			List<User> users, String file, String cell, int pos) {
		if (ct == -6) {
			return cell;
		} else if (ct == -7 || ct == -8) {
			return file;
		} else if (!file.isEmpty()) {
			if (ct == -10) {
				long lval = con.inode().fileSize(FileNode.of(node, pos));
				return lval <= 0 ? null : DMUtils.assertNull(Long.valueOf(lval));
			} else if (ct == -25) {
				int idx = file.lastIndexOf(".");
				return idx == -1 ? "" : file.substring(idx + 1);
			} else if (ct == -26) {
				String cntVersion = DMUtils.assertNull(con.inode().versionCount(FileNode.of(node, pos)));
				// A version count that DMUtils.is0 accepts is shown as "1".
				return DMUtils.is0(cntVersion) ? "1" : cntVersion;
			} else if (ct == -13) {
				return con.inode().lastComment(FileNode.of(node, pos));
			} else if (mpConvert.containsKey(ct)) {
				if (ct == -16) {
					String sval = mpExtra.getOrDefault(mpConvert.get(ct), "");
					String susershort = "";
					if (DMUtils.isNotEmpty(sval)) {
						// The users list is shared across all cells of one table and loaded only
						// the first time it is needed.
						if (DMUtils.isEmpty(users)) {
							users.addAll(con.iadmin().users(false));
						}
						User author = StreamDM.streamDM(users).filterFirst(ui -> ui.name.contains(sval) || ui.login.contains(sval));
						if (author != null) {
							String[] ssplit = author.name.split(" ");
							// A three-part name is shortened to the first part plus initials.
							// Example: "Aaa Bbb Ccc" becomes "Aaa B.C."; if no user matches, the
							// value mapped for -17 is used.
							susershort = ssplit.length == 3 ? ssplit[0] + " " + ssplit[1].charAt(0) + "." + ssplit[2].charAt(0)
									+ "." : author.name;
						}
					}
					return susershort.isEmpty() ? mpExtra.getOrDefault(mpConvert.get(-17), null)
							: susershort;
				} else {
					return mpExtra.getOrDefault(mpConvert.get(ct), null);
				}
			}
		}
		return null;
	}

	/**
	 * Maps each sort order to the first column that has it, then shifts the index down by the
	 * earlier columns with coltype below 6. Example: a sort on column 4 with two such columns
	 * before it maps to 2.
	 */
	private Map<Integer, Integer> initSortMap() {
		if (cols == null) {
			cols = con.iconf().tableCols(attr);
		}
		List<List<Integer>> scols = StreamDM.intRange(0, cols.size()).filter(i -> cols.get(i).sort != 0)
				.mapList(i -> List.of(i, cols.get(i).sort));
		Map<Integer, Integer> orders = new HashMap<>();
		scols.forEach(il -> orders.putIfAbsent(il.get(1), il.get(0)));
		if (orders.isEmpty()) {
			return null;
		}
		orders.keySet().forEach(nOrder -> {
			int sortcol = orders.get(nOrder) - (int) StreamDM.intRange(0, cols.size())
					.filter(i -> i < orders.get(nOrder) && cols.get(i).coltype < 6).count();
			orders.put(nOrder, sortcol);
		});
		return orders;
	}

	public SolrQueryBuilder build() {
		return build(false);
	}

	public SolrQueryBuilder build(boolean withSort) {
		return new SolrQueryBuilder(this, withSort);
	}

	/**
	 * A negative count asks for up to 1000000 rows.
	 */
	public SolrQueryBuilder buildST() {
		return build(true).withFields(solrPagedFields())
				.withRows(cnt < 0 ? 1000000 : cnt).withStart(start);
	}

	/**
	 * Holds the lower bound (moreVal, moreSign) and upper bound (lessVal, lessSign) of one
	 * condition, plus NULL and NOT NULL flags.
	 */
	private static class TableCond {
		private int moreSign = -1;
		private int lessSign = -1;
		private Object moreVal = null;
		private Object lessVal = null;
		private boolean isNull = false;
		private boolean isNotNull = false;

		private boolean noCond() {
			return (moreVal == null && lessVal == null && !isNull && !isNotNull);
		}

		private boolean noRefCond() {
			return ("-1".equals(DMUtils.assertNull(moreVal)) && "-1".equals(DMUtils.assertNull(lessVal)) && !isNull
					&& !isNotNull);
		}

		private SolrCond cond(STCond cnd, int col, boolean notFlag, boolean wordFlag) {
			SolrCond query = SolrCond.of(cnd.attr, cnd.atp, DMUtils.assertNull(moreVal), moreSign, DMUtils.assertNull(lessVal),
					lessSign, col, notFlag, wordFlag, false);
			query.isAnd = cnd.isAnd;
			return query;
		}

		/**
		 * Equality keeps the same value as both bounds; for numbers and dates, operators 4, 5, 12
		 * and 13 keep only the upper bound, and 2, 3, 10 and 11 only the lower.
		 */
		private void init(STCond cond, Object val) {
			if (val != null && "NULL".equals(val.toString())) {
				isNull = true;
			} else if (val != null && "!NULL".equals(val.toString())) {
				isNotNull = true;
			} else {
				moreVal = val;
				lessVal = val;
				if (AttrTypes.isNumericDate(cond.atp)) {
					if (cond.op == 4 || cond.op == 5 || cond.op == 12 || cond.op == 13) {
						moreVal = null;
						lessSign = cond.op;
					} else if (cond.op == 2 || cond.op == 3 || cond.op == 10 || cond.op == 11) {
						lessVal = null;
						moreSign = cond.op;
					}
				}
			}
		}

		/**
		 * Returns true when a link placeholder set the bounds, so no value parsing is done;
		 * ID_USER keeps the literal text as its upper bound.
		 */
		private boolean checkRefAttr(STCond cond, long node, ConnectItem con) {
			if (AttrTypes.isLink(cond.atp)) {
				if ("ID_NODE".equalsIgnoreCase(cond.value)) {
					moreVal = node;
					lessVal = node;
					return true;
				}
				if ("ID_USER".equalsIgnoreCase(cond.value)) {
					moreVal = con.user();
					lessVal = "ID_USER";
					return true;
				}
				if ("ID_PARENT".equalsIgnoreCase(cond.value)) {
					moreVal = con.inode().parent(node);
					lessVal = moreVal;
					return true;
				}
				if ("ID_CHILD".equalsIgnoreCase(cond.value)) {
					moreVal = con.solrAttr().children(node);
					lessVal = moreVal;
					return true;
				}
			}
			return false;
		}
	}
}
