/*
 * Decodes serialized list-request parameters into lookup maps, then queries and fills rows. The
 * first block lists object types, each with its column controls. The second block holds filter
 * conditions. The third holds the default sort and the selectable sort fields. prepare turns these
 * into an STQuery. objectList runs the query and adds per-type attribute values and failed-control
 * names to each row. Typical order: of, then optionally withInterval and changeSort, then
 * objectList.
 */
package datamaster.db.structs;

import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.KEYS;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Cond;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;
import datamaster.utils.structs.ProtoReport;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Параметры запроса списка объектов
 *
 */
public class ChartQuery {
	public final long node;
	public final List<Integer> types;
	public final List<Cond> conds;
	/**
	 * Maps a type id to the attribute ids of its controls, in order; types without controls have
	 * no entry.
	 */
	public final Map<Integer, List<Integer>> mpAttrs;
	public List<Integer> sortAttrs;
	public List<Integer> sortOrders;
	public final Map<Integer, String> xmlCards;
	/**
	 * Maps a type id to control name to attribute ids; controls sharing a name are collected into
	 * one list.
	 */
	public final Map<Integer, Map<String, List<Integer>>> mpTypeControls;
	/**
	 * Maps a control's attribute id to its order value; a later type with the same attribute
	 * overwrites it.
	 */
	public final Map<Integer, Integer> attrTypes;
	/**
	 * Both default lists stay null when the sort block is absent or its first entry is empty.
	 */
	public List<Integer> defSortAttrs;
	public List<Integer> defSortOrders;
	public final List<ProtoReport> sortFields;
	/**
	 * Maps a type id to control name to conditions; only controls with non-empty templateBytes are
	 * stored, and a later control with the same name replaces an earlier one.
	 */
	public final Map<Integer, Map<String, List<Cond>>> mpCtrlConds;
	public int start;
	public int cnt;
	final Map<Integer, Object> card;

	/**
	 * Создание объекта с параметрами запроса списка объектов
	 *
	 * @param node корневой узел
	 * @param data параметры запроса, сериализованные в массив байт
	 * @param card дополнительные условия
	 * @return параметры запроса
	 */
	public static ChartQuery of(long node, byte[] data, Map<Integer, Object> card) {
		// Returns null when data is empty or the first block decodes to no types.
		List<byte[]> params = DMUtils.isEmpty(data) ? null : DMUtils.toListBytes(data);
		List<ProtoReport> types = DMUtils.isEmpty(params) ? null : DMUtils.toList(ProtoReport.class, params.get(0));
		if (DMUtils.isEmpty(types))
			return null;
		return new ChartQuery(node, params, types, card);
	}

	/**
	 * Установка параметров максимального количества загружаемых объектов в группе
	 *
	 * @param start начало блока
	 * @param cnt   количество объектов
	 * @return параметры запроса списка объектов
	 */
	public ChartQuery withInterval(int start, int cnt) {
		this.start = start;
		this.cnt = cnt;
		return this;
	}

	private ChartQuery(long node, List<byte[]> params, List<ProtoReport> rtypes, Map<Integer, Object> card) {
		this.node = node;
		this.card = card;
		this.conds = params.size() < 2 ? null : Cond.parseList(params.get(1));
		List<byte[]> sorts = params.size() < 3 ? null : DMUtils.toListBytes(params.get(2));
		// Selectable sort fields come from the second entry of the sort block; changeSort indexes
		// into this list.
		sortFields = sorts == null || sorts.size() <= 1 ? null : DMUtils.toList(ProtoReport.class, sorts.get(1));

		this.types = StreamDM.streamDM(rtypes).mapList(ri -> ri.id);
		List<ProtoReport> sortResList = sorts == null || sorts.isEmpty() ? null : DMUtils.toList(ProtoReport.class, sorts.get(0));
		if (sortResList != null && !sortResList.isEmpty()) {
			this.defSortAttrs = StreamDM.streamDM(sortResList).mapList(ri -> ri.id);
			this.defSortOrders = StreamDM.streamDM(sortResList).mapList(ri -> ri.order);
		}
		// The active sort starts as the default; changeSort can later swap it.
		this.sortAttrs = defSortAttrs;
		this.sortOrders = defSortOrders;
		this.mpAttrs = new HashMap<>();
		this.xmlCards = new HashMap<>();
		this.attrTypes = new HashMap<>();
		this.mpTypeControls = new HashMap<>();
		this.mpCtrlConds = new HashMap<>();
		// Each type's name is stored in xmlCards, and its templateBytes are decoded into the
		// control list.
		rtypes.forEach(ri -> {
			this.xmlCards.put(ri.id, ri.name);
			byte[] bControls = ri.templateBytes;
			List<ProtoReport> lControls = DMUtils.toList(ProtoReport.class, bControls);
			Map<String, List<Integer>> mpControls = new HashMap<>();
			List<Integer> attrs = lControls == null ? null : StreamDM.streamDM(lControls).mapList(riControl -> riControl.id);
			if (attrs != null && !attrs.isEmpty())
				this.mpAttrs.put(ri.id, attrs);
			if (lControls != null && !lControls.isEmpty()) {
				lControls.forEach(riControl -> {
					mpControls.computeIfAbsent(riControl.name, k -> new ArrayList<>());
					mpControls.get(riControl.name).add(riControl.id);
					this.attrTypes.put(riControl.id, riControl.order);
					if (riControl.templateBytes.length > 0) {
						this.mpCtrlConds.computeIfAbsent(ri.id, k -> new HashMap<>());
						this.mpCtrlConds.get(ri.id).put(riControl.name, Cond.parseList(riControl.templateBytes));
					}
				});
			}
			this.mpTypeControls.put(ri.id, mpControls);
		});
	}

	/**
	 * Смена параметров сортировки по результатам поиска
	 *
	 * @param ival номер сортируемой колонки
	 */
	public void changeSort(Long ival) {
		// A negative value restores the defaults. Otherwise the value indexes sortFields and sorts
		// by that one column; for example, 1 sorts by sortFields.get(1).id with its order.
		if (ival < 0) {
			this.sortAttrs = defSortAttrs;
			this.sortOrders = defSortOrders;
		} else {
			this.sortAttrs = new ArrayList<>();
			this.sortOrders = new ArrayList<>();
			ProtoReport ri = sortFields.get(ival.intValue());
			this.sortAttrs.add(ri.id);
			this.sortOrders.add(ri.order);
		}
	}

	/**
	 * Подготовка запроса к БД для списка объектов
	 *
	 * @param con соединение
	 * @return запрос к БД списка объектов
	 */
	public STQuery prepare(ConnectItem con) {
		List<STCond> stConds = conds == null ? new ArrayList<>()
				: StreamDM.streamDM(conds).mapList(ci -> STCond.of(ci.operand, ci.value, ci.op, ci.isAnd));
		STCond.matchTableConds(stConds, con);
		STQuery query = STQuery.chart(this).withConn(con);
		query.stConds = stConds;
		query.initSolrConds();
		// When no start nodes can be set, prepare returns null, and objectList then returns an
		// empty RowResults.
		if (!query.setStartNodes())
			return null;

		query.sortcols = new ArrayList<>();
		query.prefixes = new ArrayList<>();
		if (sortAttrs != null) {
			// prefixes and sortcols are parallel by index: column i gets the DB key of its
			// attribute and type, plus the entry (i, order == 0). An order of 0 gives true,
			// meaning ascending.
			StreamDM.intRange(0, sortAttrs.size(), i -> {
				query.prefixes.add(KEYS.DB_KEY(sortAttrs.get(i), con.iconf().attrType(sortAttrs.get(i))));
				query.sortcols.add(DMUtils.entry(i, sortOrders.get(i) == 0));//0:sort asc / 1:sort desc
			});
		}
		query.groups = con.iadmin().userGroups();
		return query;
	}

	/**
	 * Формирование запроса к БД и выполнение для списка объектов
	 *
	 * @param con соединение
	 * @return результаты запроса к БД
	 */
	public RowResults objectList(ConnectItem con) {
		STQuery stQuery = prepare(con);
		if (stQuery == null)
			return RowResults.of(null);

		RowResults res = con.solrAttr().searchTablePage(stQuery);
		if (!res.isEmpty()) {
			// Every row gets the node id under key -5 and its type under key -2, before the
			// type-specific columns are added.
			res.data.forEach(rr -> {
				int type = con.inode().type(rr.node);
				rr.add(-5, rr.node);
				rr.add(-2, type);
				if (mpAttrs != null && mpAttrs.containsKey(type))
					initObjectList(rr, mpAttrs.get(type), con);

				if (mpCtrlConds != null && mpCtrlConds.containsKey(type))
					rr.add(-8, StreamMap.streamMap(mpCtrlConds.get(type)).filterVal(val -> !Cond.calc(val, ci -> ci.check(null, rr.node, null, con)))
							.mapList((key, val) -> key));
			});
		}
		return res;
	}

	private void initObjectList(RowResult rr, List<Integer> attrs, ConnectItem con) {
		if (DMUtils.isEmpty(attrs))
			return;

		attrs.forEach(ida -> {
			Object oTemp;
			// Codes -1 and -10 both store the label under key -1; -3 stores the creation time and
			// -4 the change time. Other negative codes add nothing.
			if (ida == -1 || ida == -10) {
				rr.add(-1, con.inode().label(rr.node));
			}
			else if (ida == -3) {
				rr.add(ida, con.inode().created(rr.node));
			}
			else if (ida == -4) {
				rr.add(ida, con.inode().changed(rr.node));
			}
			else if(ida >= 0){
				Attr atr = Attr.of(ida);
				oTemp = atr.val(rr.node, con);
				// For type 16, non-empty byte values are replaced by their MD5 digest in Base64,
				// so the row never holds the raw bytes.
				if (atr.atp == 16 && oTemp != null && ((byte[])oTemp).length > 0)
					oTemp = DMUtils.md5Base64((byte[])oTemp);
				setObjectListVal(oTemp, rr, ida, atr.atp, con);
			}
		});
	}

	private void setObjectListVal(Object val, RowResult rr, int attr, int atp, ConnectItem con) {
		if (val == null)
			return;
		// Null values add nothing. Type 8 values are node ids, stored as a link with the target's
		// label unless the id is -1. Dates stay as LocalDateTime, and everything else is stored as
		// a string.
		if (atp == 8) {
			long link = val instanceof Integer ? (Integer)val : (Long)val;
			if (link != -1)
				rr.addLink(attr, link, con.inode().label(link));
		} else if (val instanceof LocalDateTime)
			rr.add(attr, val);
		else
			rr.add(attr, val.toString());
	}
}
