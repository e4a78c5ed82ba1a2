/*
 * Describes one column of a log table: its header name, value class, a numeric type code, a width,
 * and flags for whether it appears in the table, starts visible, and allows grouping, sorting and
 * filtering. The constructor is private, so every instance comes from one of the static factories,
 * which preset flag combinations and then adjust the mutable fields.
 */
package datamaster.uiflow.logs;

public class LogColumn {
	
	public final String name;
	public final Class<?> cClass;
	
	public final boolean showInTable;
	/** Будет видна сразу */
	public boolean visible; 
	public boolean allowGroup;
	public final boolean allowSort;
	public boolean allowFilter;
	/** Тип колонки, 0 - id */
	public int type;
	
	private LogColumn(String name, Class<?> cClass, boolean showInTable, boolean visible, boolean allowGroup, boolean allowSort, boolean allowFilter) {
		
		this.name = name;
		this.cClass = cClass;
		
		this.showInTable = showInTable;
		this.visible = visible;
		this.allowGroup = allowGroup;
		this.allowSort = allowSort;
		this.allowFilter = allowFilter;
	}
	/**
	 * Stays 0 unless a factory calls setWidth, which clamps negatives to 0 (for example -5 becomes
	 * 0).
	 */
	public int width = 0;
	private void setWidth(int val) {width = Math.max(val, 0);}
	
	private static LogColumn tableColumn(String name, Class<?> cClass, boolean allowGroup, boolean allowSort) {
		return new LogColumn(name, cClass, true, true, allowGroup, allowSort, true);
	}
	private static LogColumn saveColumn(String name, Class<?> cClass) {
		return new LogColumn(name, cClass, false, false, false, false, false);
	}
	
	/** Нельзя сортировать, группировать и фильтровать */
	public static LogColumn id() {
		
		LogColumn ci = tableColumn("ID", Integer.class, false, false);
		// tableColumn sets visible and allowFilter to true, so they are switched off here
		// afterwards; sort and group are already false.
		ci.visible = false; ci.allowFilter = false;
		ci.setWidth(30); ci.type = 0;
		return ci;
	}
	/** Основные, видимые, с сортировкой и группировкой */
	public static LogColumn mainCol(String name, Class<?> cClass, int type, int width) {
		
		LogColumn ci = tableColumn(name, cClass, true, true);
		ci.type = type; ci.setWidth(width); return ci;
	}
	/** Не отображаются в таблице */
	public static LogColumn notVisible(String name, Class<?> cClass, int type, boolean allowFilter) {
		LogColumn ci = saveColumn(name, cClass);
		ci.allowFilter = allowFilter;
		ci.type = type; return ci;
	}
	/** Дополнительные, без сортировки, группировки и фильтрации */
	public static LogColumn ext(String name, int type, int width) {
		
		LogColumn ci = tableColumn(name, String.class, false, false);
		ci.allowFilter = false;
		ci.type = type;
		// A width of -1 leaves the default of 0.
		if (width != -1) ci.setWidth(width);
		return ci;
	}
	
	/**
	 * The text form of a column is its name.
	 */
	@Override public String toString() {return name;}
}
