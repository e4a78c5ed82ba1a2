/*
 * Holds one filter entry, made of a log column, an operation code and its value strings; the
 * filter dialog creates these and stores them in LogData.
 */
package datamaster.uiflow.logs;

import java.util.List;

/** Блок данных для задания фильтра колонки журнала
 */
public class LogFilterData {
    /** Колонка фильтра */
    public final LogColumn column;

    /** Код операции фильтра */
    final int op;

    /** Значения фильтра */
    public final List<String> values;

    LogFilterData(LogColumn column, int op, List<String> values) {
        this.column=column;
        this.op=op;
        this.values=values;
    }
}
