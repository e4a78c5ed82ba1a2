/*
 * Abstract base for one log view that holds its columns, the user's filters, the current grouping
 * value and sort state, and turns coded event texts into readable messages. Coded info and details
 * strings from LogEvent are expanded with format arrays gathered by reflection from the subclass's
 * locale object and cached on first use. Filters move between a display form (LogFilterData) and
 * query form (LogFilter); setFilter and filter() convert in opposite directions. collectFilter
 * merges the grouping filter into the list that secQuery sends with sort and paging. Subclasses
 * supply columns, pages, titles, event names and the locale object.
 */
package datamaster.uiflow.logs;

import datamaster.db.logs.LogEvent;
import datamaster.db.logs.LogFilter;
import datamaster.db.structs.SecQuery;
import datamaster.utils.DMUtils;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.dateWin;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.parseInt;
import static datamaster.utils.DMUtils.parseLocalDate;
import static datamaster.utils.DMUtils.strDate;
import static datamaster.utils.DMUtils.strDateShort;
import static datamaster.utils.StreamDM.intRange;
import static datamaster.utils.StreamDM.singleList;
import static datamaster.utils.StreamDM.streamDM;
import static datamaster.utils.StreamMap.streamMap;
import static java.util.Collections.reverse;
import static java.util.regex.Pattern.quote;

public abstract class LogData {
	
	/**
	 * Filled by the subclass; fullRowInit reads index 1, so at least two columns are needed.
	 */
	protected List<LogColumn> columns;
	/** Количество объектов после фильтрации */
	protected int filterCnt = 0;
	/** Количество всех полученных объектов */
	public int totalCnt = 0;
	
	/**
	 * Null means no user filters; setFilter rebuilds it from scratch each time.
	 */
	private List<LogFilter> filters;
	/**
	 * Single filter for the chosen group value, kept apart from filters and merged in
	 * collectFilter.
	 */
	private LogFilter grouped;
	
	protected LogColumn sortedColumn;
	protected boolean sortedColumnDesc;
	
	private LocalDate minDate;
	private Map<Integer,String> eventTitles = null;
	
	/**
	 * Read by secQuery and kept apart from sortedColumn, which init() passes to the subclass.
	 */
	protected int sortCol = -1; protected boolean sortDesc = false;
	
	
	/**
	 * Event number to format strings, each built lazily from localeObject() on first parse.
	 */
	protected Map<Integer,String[]> mapLog;
	protected Map<Integer,String> mapIllegalLog;
	protected Map<Integer,String[]> mapLogDetails;
	
	
	protected String info(LogEvent o) {
		
		// Only texts starting with "#" are coded; event 610 uses the access-attempt table instead
		// of the general one.
		if (isEmpty(o.info) || !o.info.startsWith("#")) return o.info;
		if (o.event == 610) return parseIllegalInfo(o);
		return parseInfo(o);
	}
	protected String details(LogEvent o) {
		
		if (isEmpty(o.details) || !o.details.startsWith("#")) return o.details;
		return parseDetails(o);
	}
	
	protected String[] illegalLogInfo() {return null;}
	
	
	/** LD - LogDetails, LI - LogInfo */
	protected abstract Object localeObject();
	
	/**
	 * Scans the locale object's declared fields whose names start with "li" (info) or "ld"
	 * (details), parses the rest of the name as the event number, and maps it to the field's
	 * String[] value, so field li301 becomes key 301. Null values and fields that cannot be read
	 * as String[] are skipped, and any wider failure yields an empty map.
	 */
	Map<Integer,String[]> logMap(boolean isInfo) {
		
		try {
			Object LC = localeObject(); Map<Integer,String[]> mp = new HashMap<>();
			
			Field[] fields = LC.getClass().getDeclaredFields();
			streamDM(fields).forEach(f -> {
				
				if (!f.getName().startsWith(isInfo ? "li" : "ld")) return;
				
				int num = parseInt(f.getName().substring(2));
				
				try {
					String[] val = (String[]) f.get(LC);
					if (val != null) mp.put(num, val);
					
				} catch (Exception e) {}
			});
			return mp;
			
		} catch (Exception e) {return new HashMap<>();}
	}
	
	public String parseInfo(LogEvent o) {
		
		if (mapLog == null) mapLog = logMap(true);
		
		int num = -1; String s; 
		// "##NN..." carries a two-digit format index NN before its arguments; with a single "#"
		// num stays -1, so no format is chosen and the text is returned unchanged.
		if (o.info.length() > 1 && o.info.charAt(1) == '#') {
			
			num = parseInt(o.info.substring(2, 4)); s = o.info.substring(4); 
		
		} else s = o.info.substring(1);
		
		if (!mapLog.containsKey(o.event)) return o.info;
		
		String[] sa = mapLog.get(o.event);
		String fstr = num < 0 || num >= sa.length ? "" : sa[num];
		if (isEmpty(fstr)) return o.info;
		
		// Arguments are separated by "^^", quoted because "^" is a regex symbol; for example
		// "##02abc^^5" formats sa[2] with "abc" and "5", and a specifier that does not fit a
		// string argument makes the raw text come back.
		Object[] data = s.split(quote("^^"));
		
		try {return String.format(fstr, data);}
		catch (Exception e) {return o.info;}
	}
	
	/**
	 * Details are segments separated by "##", each a two-digit index into the event's format array
	 * followed by "^^"-separated arguments; for example "##01a^^b##02c" splits into "", "01a^^b"
	 * and "02c", the empty one is skipped and the results are joined with "; ". An out-of-range
	 * index gives an empty part, and a segment that fails to format is added raw.
	 */
	private String parseDetails(LogEvent o) {
		
		if (mapLogDetails == null) mapLogDetails = logMap(false);
		
		if (!mapLogDetails.containsKey(o.event)) return o.details;
		
		String[] sd = o.details.split(quote("##"));
		
		
		StringJoiner sj = new StringJoiner("; ");
		
		String[] fields = mapLogDetails.get(o.event);
		streamDM(sd).forEach(s -> {
			
			if (isEmpty(s.trim())) return;
			
			int num = parseInt(s.substring(0, 2)); 
			String fstr = num < 0 || num >= fields.length ? "" : fields[num];

			Object[] data = s.substring(2).split(quote("^^"));
			
			try {sj.add(String.format(fstr, data));}
			catch (Exception e) {sj.add(s);}
		});
		
		return sj.toString();
	}
	
	/** Сообщения о попытках несанкционированного доступа */
	private String parseIllegalInfo(LogEvent o) {
		
		if (mapIllegalLog == null) {
			
			// Event codes paired by position with the strings from illegalLogInfo(); a shorter
			// array leaves the remaining codes mapped to "", and a null array leaves the map
			// empty, so every message returns raw.
			int[] illEvents = new int[] {
					203, 301, 302, 303, 304, 305, 306, 307, 308, 309,
					310, 313, 314, 402, 403, 502, 507, 508, 509, 510,
					511, 514, 601, 602, 605, 606, 607, 608, 609, 610,
					611, 615, 617, 704, 705, 706, 707, 708, 709, 710,
					711, 712, 713, 714, 715, 716, 717, 718, 723, 725,
					726, 727, 728, 729, 730, 731, 732, 733, 735, 736,
					737, 738, 739, 740, 741, 742, 743, 744};
			
			String[] res = illegalLogInfo();
			
			mapIllegalLog = res == null ? new HashMap<>() : 
				intRange(0, illEvents.length).
				toMap(i -> illEvents[i], i -> res.length > i ? res[i] : "");
		}
		
		int id; Object[] data = null;
		
		// Text is "#id" or "#id^^arg^^arg", where id is looked up in the table; for example
		// "#301^^x" gives id 301 and the argument "x".
		if (!o.info.contains("^^")) id = parseInt(o.info.substring(1));
		else {
			
			int idx = o.info.indexOf("^^");
			id = parseInt(o.info.substring(1, idx));
			data = o.info.substring(idx + 2).split(quote("^^"));
		}
		
		String text = mapIllegalLog.getOrDefault(id, ""); if (isEmpty(text)) return o.info;
		
		// Without arguments the text is returned as is, not passed through String.format.
		if (data == null) return text;
		try {return String.format(text, data);}
		catch (Exception e) {return o.info;}
	}
	
	
	protected SecQuery secQuery(int offset, int limit) {
		
		return new SecQuery(collectFilter()).withSort(sortCol, sortDesc).witOffset(offset, limit);
	}
	
	
	
	/**
	 * Built once by the subclass and reused for all later lookups.
	 */
	protected Map<Integer,String> eventTitles() {
		
		if (eventTitles == null) eventTitles = eventTitlesCore();
		return eventTitles;
	}
	protected String event(int num) {return eventTitles().getOrDefault(num, "");}
	
	
	
	private String eventKey(String val) {
		
		return eventKey(eventTitles(), val);
	}
	
	/**
	 * Reverse lookup returning the key whose title equals val, as a string, so {11: "Login"} turns
	 * "Login" into "11"; with a null map or no match, val comes back unchanged.
	 */
	private String eventKey(Map<Integer,String> mp, String val) {
		
		return mp == null ? val : streamMap(mp).filterVal(mval -> mval.equals(val))
				.map((mkey,mval) -> mkey.toString()).first(val);
	}
	
	/**
	 * Reapplies the subclass setup with the stored sort column and direction.
	 */
	protected void init() {init(sortedColumn, sortedColumnDesc);}
	
	protected void clearGrouped() {
		
		grouped = null;
		// Clearing the grouping also clears the sort column.
		setSorted(null, false);
	}
	
	public void setSorted(LogColumn ci, boolean desc) {
		
		// A column that disallows sorting is ignored and the previous sort is kept; null clears
		// the sort.
		if (ci == null || ci.allowSort) {sortedColumn = ci; sortedColumnDesc = desc;}
	}
	
	protected void clearFilter() {
		
		filters = null;
	}
	
	
	protected LocalDate minDate() {return minDate;}
	
	
	protected abstract void init(LogColumn ci, boolean desc);
	
	
	/** Список колонок - название для сохранения */
	protected List<String> saveColumns() {return streamDM(columns).mapList(ci -> ci.name);}
	/** Данные страницы для сохранения */
	protected abstract List<Object[]> pageSaved(int offset);
	
	/** Данные страницы для показа */
	protected abstract List<Object[]> page(int offset, int limit);
	/** Удаление записей до даты */
	protected abstract void erase(LocalDate erasedTo, LogViewer viewer);
	/** Колонки, отображаемые в таблице */
	public List<LogColumn> tableColumns() {return streamDM(columns).filterList(ci -> ci.showInTable);}
	/** Колонки для установки фильтров */
	protected List<LogColumn> filterColumns() {return streamDM(columns).filterList(ci -> ci.allowFilter);}
	
	/**
	 * When both are set, the grouping filter is inserted at index 0, ahead of all user filters.
	 */
	protected List<LogFilter> collectFilter() {
		
		if (grouped == null) return filters;
		if (filters == null) return singleList(grouped);
		
		List<LogFilter> dbFilter = new ArrayList<>(filters);
		dbFilter.add(0, grouped);
		return dbFilter;
	}
	/** Полные данные строки */
	protected abstract List<Object[]> fullRow(List<Object> rows, Object[] data);
	
	/** Данные для группировки */
	protected abstract List<String> groupedData(int col, boolean desc);
	
	private LogFilter filter(int col, int op, String ... val) {
		
		LogFilter bld = LogFilter.of(col, val); bld.op = op;
		return bld;
	}
	
	/**
	 * Groups by one day as op 8 with two quoted bounds, the given day and the next one, e.g.
	 * "05.03.2021" and the short form of 06.03.2021; a date that does not parse leaves grouped
	 * unchanged.
	 */
	private void setDateFilter(int col, String val) {
		
		LocalDate dt = DMUtils.parseLocalDate(val, "dd.MM.yyyy");
		
		if (dt != null) grouped = filter(col, 8, "'" + val + "'", "'" + strDateShort(dt.plusDays(1)) + "'");
	}
	
	/** Текущие фильтры для отображения */
	protected List<LogFilterData> filter() {
		
		if (filters == null) return null;
		List<LogFilterData> result = streamDM(filters).
				filter(f -> f.op != -1 && isNotEmpty(f.vals) && (f.op != 8 || f.vals.size() == 2)).
				mapList(f -> {
					
					LogColumn ciColumn = streamDM(columns).filterFirst(ci -> ci.type == f.col);
					List<String> values;
					
					if (f.col == 11) values = streamDM(f.vals).
							mapList(sv -> event(parseInt(sv)));
					else if (f.col == 10) values = streamDM(f.vals).
							mapList(sv -> categories().get(parseInt(sv)));
					else {
						
						if (ciColumn == null || ciColumn.cClass != Date.class) values = new ArrayList<>(f.vals);
						else values = streamDM(f.vals).mapList(sv -> sv.substring(1, sv.length() - 1));
					}
					
					return new LogFilterData(ciColumn, f.op, values);
				});
		
		return result.isEmpty() ? null : result;
	};
	
	/**
	 * Inverse of filter(): titles become event or category codes, type 1 values are quoted, type 3
	 * keeps only non-negative numbers and forces op 0, and entries without values are dropped.
	 * Null or empty input leaves filters null.
	 */
	protected void setFilter(List<LogFilterData> lFilters) {
		
		filters = null; if (isEmpty(lFilters)) return;
		
		filters = new ArrayList<>();
		
		streamDM(lFilters).withAll(filt -> !isEmpty(filt.values), filt -> {
			
			int op = filt.op; List<String> values;
			
			if (filt.column.type == 11) values = streamDM(filt.values).mapList(this::eventKey);
			else if (filt.column.type == 10) values = streamDM(filt.values).mapList(sv -> eventKey(categories(), sv));
			else if (filt.column.type == 1) values = streamDM(filt.values).mapList(sv -> "'" + sv + "'");
			else if (filt.column.type == 3) {
				
				op = 0; values = streamDM(filt.values).filterList(sv -> parseInt(sv) >= 0);
			}
			else values = filt.values;
			
			filters.add(filter(filt.column.type, op, values.toArray(new String[0])));
		});
	}
	
	/** одинаковое начало fullRow() всех журналов */
	protected List<Object[]> fullRowInit(LogEvent o) {
		// Copied into a new ArrayList so subclasses can append their own rows after the second
		// column's name and the formatted time.
		return new ArrayList<>(singleList(new Object[] {columns.get(1).name, eventTime(o.time)}));}
	
	/** Заголовок журнала */
	protected abstract String title();
	
	protected String eventTime(long time) {return strDate(dateWin(time));}
	/**
	 * An id of -1 shows as an empty string.
	 */
	protected String eventId(long id) {return id == -1 ? "" : assertNull(id);}
	/**
	 * Newlines become spaces so the text stays on one line.
	 */
	protected String eventInfo(String info) {return info.replace("\n", " ");}
	
	
	
	/** Категории вида код/название */
	protected Map<Integer,String> categories() {return null;}
	
	
	/**
	 * "Все" clears grouping; dates become a one-day range, categories and events are turned from
	 * names back into codes, and other columns match the value with op 0.
	 */
	protected void setGrouped(int col, String val) {
		
		if ("Все".equals(val)) {grouped = null; return;}
		
		switch (col) {
		
		case 1: setDateFilter(col, val); break;
		case 10: grouped = filter(col, 0, eventKey(categories(), val)); break;
		case 11: grouped = filter(col, 0, eventKey(val)); break;
		
		default: grouped = filter(col, 0, val); break;
		}
	}
	
	/** Название и заголовок объекта события */
	protected abstract String objectName(int event, long node);
	protected abstract String objectTitle(int event, boolean isId);
	
	/** Строки с id и названием объекта события */
	protected void addNode(List<Object[]> rows, LogEvent o) {
		
		// A node of -1 means the event has no object, so no rows are added.
		if (o.node != -1) {
			
			rows.add(new Object[] {objectTitle(o.event, true), assertNull(o.node)});
			rows.add(new Object[] {objectTitle(o.event, false), objectName(o.event, o.node)});
		}
	}
	
	/** Сортировка значений группировки, даты - по убыванию */
	protected List<String> sortGrouped(List<String> rows, int col) {
		
		// Dates are sorted ascending so the earliest can be kept as minDate, then reversed for
		// newest first and reformatted; other columns sort as plain strings in place. An empty
		// list leaves minDate unchanged.
		if (col == 1) {
			
			List<LocalDate> dates = streamDM(rows).mapList(s -> parseLocalDate(s, "dd.MM.yyyy"));
			
			if (!dates.isEmpty()) {
				
				dates.sort(LocalDate::compareTo);
				minDate = dates.get(0); reverse(dates);
				rows = streamDM(dates).mapList(DMUtils::strDateShort);
			}
			
		} else rows.sort(String::compareTo); 
		
		return rows;
	}
	
	protected abstract Map<Integer,String> eventTitlesCore();
	
	
	
	/**
	 * Last second of the given day, usable as an inclusive upper bound.
	 */
	protected static String timeLastSecond(LocalDate dt) {
		
		return strDate(dt.atTime(23, 59, 59));
	}
}
