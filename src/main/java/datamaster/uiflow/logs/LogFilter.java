/*
 * Builds the log filter dialog, where the user narrows the log view column by column. The
 * constructor asks LogData for the filterable columns and creates one control per column: a date
 * range for Date columns, a multi-select grid for groupable columns, and a text field for all
 * others. Each control prefills itself from the filter currently stored in LogData. On save every
 * control appends its own LogFilterData to one shared list, which replaces the stored filter
 * before the viewer reloads. The reset link clears the filter and reloads directly, without going
 * through save. The dialog height is recomputed from the controls, including whenever an option
 * group is expanded or collapsed.
 */
package datamaster.uiflow.logs;

import com.vaadin.flow.component.grid.Grid;

import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.DateCtrl;
import datamaster.uiflow.ctrl.DetailsCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

/** Окно фильтра журнала
 */
public class LogFilter extends Dlg
{
    /** Показать окно фильтра для журнала logData
     */
    public static void show(LogData logData, LogViewer aViewer)
    {
        // The dialog is opened at once and nothing is returned; all further work happens in its
        // handlers.
        new LogFilter(logData, aViewer).open();
    }
    
    /***************************** Элементы управления фильтра *****************************/
    private final List<FilterCtrl> controls;
    /**
     * Log whose filter is read to prefill the controls and replaced on save; it also supplies the
     * earliest date and the grouped values.
     */
    private final LogData data;
    /**
     * Viewer reloaded with loadGroups(false) after save and with loadGroups(true) after a reset.
     */
    private final LogViewer viewer;
    
    /**
     * Date range control. Both pickers always get a value at construction, so saving without
     * touching them still stores a range, from the stored or earliest date to the stored end or
     * today, unless the reset link emptied them.
     */
    private class FilterTimeCtrl extends FilterCtrl
    {
        private final DateCtrl from;
        private final DateCtrl to;
        
        private FilterTimeCtrl(LogColumn column, Locale LC)
        {
            super(column);
            LayoutVG layout=groupBox(column.name, 70);
            // Строка (от-до) 
            layout.span(LC.from).withMargin(8, 6, 8, null);
            LogFilterData filterColumn=filterColumn(column);
            // A stored time filter keeps two strings, start at index 0 and end at index 1, in
            // "dd.MM.yyyy HH:mm:ss"; only the date part survives as LocalDate.
            LocalDate dFrom=filterColumn == null ? null : DMUtils.parseLocalDate(filterColumn.values.get(0),"dd.MM.yyyy HH:mm:ss");
            LocalDate dTo=filterColumn == null ? null : DMUtils.parseLocalDate(filterColumn.values.get(1),"dd.MM.yyyy HH:mm:ss");
            // With no stored filter, the range defaults to data.minDate() through today.
            from=layout.date().withWidth(200).withValue(dFrom == null ? data.minDate() : dFrom);
            layout.span(LC.before).withMargin(8, 6, 8, null);
            to=layout.date().withWidth(200).withValue(dTo == null ? LocalDate.now() : dTo);
            // Reset empties both pickers, so parse adds nothing for this column.
            layout.anchor(LC.reset, () ->
            {
                from.setValue(null);
                to.setValue(null);
            }).withMargin(16, 6);
        }
        
        @Override void parse(List<LogFilterData> filters)
        {
            LocalDate fromTime=from.getValue();
            LocalDate toTime=to.getValue();
            // If only one end is set, the other is filled in: a missing start becomes
            // data.minDate() and a missing end becomes today.
            if (fromTime != null || toTime != null) // Если фильтр по датам установлен
            {
                fromTime=fromTime == null ? data.minDate() : fromTime;
                toTime=toTime == null ? LocalDate.now() : toTime;
                // A reversed range is swapped; for example, from 10.05 to 01.05 is stored as 01.05
                // to 10.05.
                if (fromTime.isAfter(toTime))
                {
                    LocalDate tempDate=fromTime;
                    fromTime=toTime;
                    toTime=tempDate;
                }
                // The start is written as a short date string and the end through
                // LogData.timeLastSecond, the same call LogReport uses for its period end.
                filters.add(new LogFilterData(column, 8,
                        List.of(DMUtils.strDateShort(fromTime),LogData.timeLastSecond(toTime))));
            }
        }        
    }
    /** Контрол фильтра для текстового поля
     */
    private class FilterTextCtrl extends FilterCtrl
    {
        private final EditCtrl field;
        
        private FilterTextCtrl(LogColumn column)
        {
            super(column);
            LayoutVG layout=groupBox(column.name,60);
            field=layout.edit("",true).withPlaceholder();
            layout.anchor(LC.clear, ()->field.setValue("")).withWidth(100);
            LogFilterData lfColumn=filterColumn(column);
            // Only the first stored value is used to prefill the field.
            if (lfColumn != null && !DMUtils.isEmpty(lfColumn.values))
                field.setValue(lfColumn.values.get(0));
        }
        
        @Override void parse(List<LogFilterData> filters)
        {
            // An empty field adds no entry, so the column stays unfiltered.
            if (DMUtils.isNotEmpty(field.getValue()))
                filters.add(new LogFilterData(column, 0, StreamDM.singleList(field.getValue())));
        }        
    }
    /** Контрол фильтра для множественного выбора значения
     */
    private class FilterOptionCtrl extends FilterCtrl
    {
        /**
         * Not final because the grid is created inside the details content callback, not in the
         * constructor body.
         */
        private GridFlow<String> grid;
        private final DetailsCtrl dtls;

        private FilterOptionCtrl(LogColumn column, Locale LC)
        {
            super(column);
            LogFilterData lfColumn=filterColumn(column);
            // Stored values are turned into a set only to preselect matching rows in the grid.
            Set<String> filterSet=(lfColumn == null || lfColumn.values == null) ? null : new HashSet<>(lfColumn.values);
            // Grid rows come from data.groupedData(column.type, true).
            List<String> values=data.groupedData(column.type, true);
            dtls=DetailsCtrl.of();
            dtls.withContent(layout->
            {
                layout.withHeight(200);
                grid=layout.<String>grid();
                grid.setSelectionMode(Grid.SelectionMode.MULTI);
                grid.withColStr(LC.val,s->s);
                if (values != null)
                    grid.setItems(values);
                StreamDM.streamDM(filterSet).forEach(grid::select);
                // Every selection change rewrites the summary line through filterTitle.
                grid.selector(e->dtls.withSummary(column.name+": "+filterTitle()));
            }).withSummary(column.name+": "+filterTitle()).withWidthFull();
            content.add(dtls);
            // Opening or closing the details changes this control's height, so the whole dialog is
            // resized.
            dtls.addOpenedChangeListener(e->recalcHeight());
        }
        
        /**
         * Height in pixels, 270 when opened and 50 when closed, read by recalcHeight.
         */
        int height(){ return dtls.isOpened() ? 200+70 : 50; }
        
        @Override void parse(List<LogFilterData> filters)
        {
            Set<String> svals=grid.multiSelected();
            // Selecting nothing and selecting everything both mean no restriction; for example, 5
            // of 5 values selected adds no entry.
            if (DMUtils.isEmpty(svals) || svals.size()==grid.size())
                return;
            filters.add(new LogFilterData(column, 6, StreamDM.streamDM(svals).toList()));
        }
        
        /**
         * Summary text for the group header: the selected values joined by ", ", cut to 100
         * characters plus "...", or LC.noLimits when nothing or everything is selected.
         */
        private String filterTitle()
        {
            StringJoiner sj=new StringJoiner(", ");
            Set<String> oList=grid.multiSelected();
            int cnt=grid.size();
            if (DMUtils.isEmpty(oList) || oList.size()==cnt)
                return LC.noLimits;
            oList.forEach(sj::add);
            String sValue=sj.toString();
            return sValue.length() > 100 ? sValue.substring(0,100)+"..." : sValue;
        }
    }
    /** Обёртка для всех контролов
     */
    private abstract class FilterCtrl
    {
        final LogColumn column;
        
        FilterCtrl(LogColumn column)
        {
            this.column=column;
        }
        
        abstract void parse(List<LogFilterData> filters);

        /**
         * Adds a bordered vertical block of height h to the dialog content, with a title and a
         * rule. Returns the full-width horizontal row inside it, where the control places its
         * fields.
         */
        LayoutVG groupBox(String title, Integer h)
        {
            LayoutVG layout=content.layoutV(h).withBorder();
            Styles.setGroupBox(layout.span(title).withWidthFull(-8).withPaddingLeft(8));
            layout.hr();
            return layout.layoutHFull().withMargin(null,-4);
        }

        /** Получить текущий фильтр контрола column
         */
        LogFilterData filterColumn(LogColumn column)
        {
            // Looks up the stored entry by column type and takes the first match; null when no
            // filter is stored.
            List<LogFilterData> filter=data.filter();
            return filter == null ? null : StreamDM.streamDM(filter).filterFirst(lfc->lfc.column.type==column.type);
        }
    }
    
    /********************************** Собственно реализация **********************************/
    /** Инициализировать фабрику фильтров
     */
    private LogFilter(LogData data, LogViewer aViewer)
    {
        // The initial height is replaced by recalcHeight once the controls exist.
        super(618, 500);
        setTitle(LC.filter);
        this.data=data;
        this.viewer=aViewer;
        
        // Reset acts immediately: it clears the stored filter and reloads the viewer with true,
        // bypassing save.
        downAnchor(LC.resetFilter, ()->
        {
            data.clearFilter();
            aViewer.loadGroups(true);
        }, 200);        

        List<LogColumn> columns=data.filterColumns(); // Поля для фильтрации
        // The order of the columns gives both the order on screen and the order of the entries in
        // the saved filter.
        controls=StreamDM.streamDM(columns).mapList(ci->ci.cClass == Date.class ? new FilterTimeCtrl(ci, LC) :
                ci.allowGroup ? new FilterOptionCtrl(ci, LC) : new FilterTextCtrl(ci));
        recalcHeight();
    }
    /** Вычислить фактическую высоту диалога
     */
    private void recalcHeight()
    {
        // The height starts at 80 px, then adds 80 per time control, 70 per text control and each
        // option control's height(). For example, one time, one text and one closed option give
        // 80+80+70+50 = 280 px.
        AtomicInteger ah=new AtomicInteger(80);
        controls.forEach(ctrl->
        {
            if (ctrl instanceof FilterTimeCtrl)
                ah.set(ah.get()+80);
            else if (ctrl instanceof FilterTextCtrl)
                ah.set(ah.get()+70);
            else
            {
                FilterOptionCtrl foc=(FilterOptionCtrl) ctrl;
                ah.set(ah.get()+foc.height());
            }
        });
        setHeight(ah.get()+"px");
    }
    /** Сохранить данные
     */
    @Override protected boolean save()
    {
        if (controls == null)
            return true;
        List<LogFilterData> filters=new ArrayList<>();
        // Every control appends to the same list, in the order of controls.
        controls.forEach(ctrl->ctrl.parse(filters));
        // An empty list is stored as null, meaning no filter.
        data.setFilter(filters.isEmpty() ? null : filters);
        viewer.loadGroups(false);
        return true;
    }
    
    /**
     * Texts are loaded under the key "log.filter"; the field initialisers give the defaults.
     */
    private final Locale LC=Locale.OF();
    private static class Locale
    {
        private static Locale OF(){ return (Locale)UIData.LC("log.filter",Locale.class); }
        
        /** Диалог задания информации фильтра журнала */
        public String filter="Фильтр";
        /** Кнопка сброса фильтра */
        public String resetFilter="Сбросить фильтр";
        /** Заголовок поля фильтра "от" */
        public String from="От";
        /** Заголовок поля фильтра "до" */
        public String before="до";
        /** Заголовок кнопки "Сброс" */
        public String reset="Сброс";
        /** Наименование свойства фильтра Value */
        public String val="Значение";
        /** Значение фильтра без ограничений */
        public String noLimits="без ограничений";
        /** Кнопка очистки поля ввода */
        public String clear="Очистить";
    }
}
