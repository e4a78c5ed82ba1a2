/*
 * Edits the run schedule of one task. The constructor reloads the task from the configuration,
 * lays out a radio group of six modes with the time and day fields for each, and fills them from
 * the task's stored fields. Editing any time field selects its mode, and edits raise a changed
 * flag. On save, collect turns the selected mode and field values back into the task's fields,
 * which are written to the configuration before the task manager is asked to update its tasks. A
 * bottom panel shows when the task last started or finished.
 */
package welvilio.admin;

import datamaster.db.dataobjects.Task;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.ComboItem;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.RadioCtrl;
import datamaster.uiflow.ctrl.TimeCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.TasksManager;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

public class TaskScheduleDlg extends Dlg {

    public static void show(Task ti) {new TaskScheduleDlg(ti).open();}
    private final Task task;
    private boolean changed;
    private final RadioCtrl ogPeriod;
    private final TimeCtrl tfMinutes, tfRepTimeStart, tfRepTimeEnd;
    private final TimeCtrl tfTimeStart, tfDay, tfWeek, tfMonth;
    /**
     * Midnight of the day the dialog opened; its 00:00:00 time part is the starting value of every
     * time field.
     */
    private final LocalDateTime today;
    private final ComboCtrl cbWeeks, cbMonths;
    private final Locale LC = Locale.OF();

    private TaskScheduleDlg(Task ti) {
        super(650, 440);
        setTitle(LC.task + ti.name);
        // The dialog edits the object returned by the configuration for this id, not ti, whose
        // name only feeds the title.
        task = FDL.conf().task(ti.id);
        today = LocalDateTime.now().toLocalDate().atStartOfDay();

        LayoutVG hor = content.layoutHBorder(LC.schedule, 350);
        LayoutVG verLeft = hor.layoutV().withHeightFull().withWidth(130);
        ogPeriod = verLeft.radio(LC.periods).withWidthFull().withMargin(4);
        Styles.setLineHeight(ogPeriod, 40);

        LayoutVG verRight = hor.layoutVFull();
        this.tfTimeStart = timeField(verRight, 1);
        Styles.setMargin(tfTimeStart, null, 47);

        LayoutVG lineHor = verRight.layoutH(30).withMargin(null,7);
        lineHor.span(LC.via).withMargin(null, 6);
        this.tfMinutes = timeField(lineHor, 2);
        lineHor.span(LC.between).withMargin(12,6);
        this.tfRepTimeStart = timeField(lineHor, 2);
        lineHor.span(LC.and).withMargin(12,6);
        this.tfRepTimeEnd = timeField(lineHor, 2);

        this.tfDay = timeField(verRight, 3);
        Styles.setMargin(tfDay, null, 10);

        lineHor = verRight.layoutH(30).withMargin(null,6);
        this.cbWeeks = lineHor.combo().withWidth(150).withMargin(null,5)
            .withItems(StreamDM.intRange(1, LC.weekdays.length+1).mapList(i -> ComboItem.of(i, LC.weekdays[i-1])));
        this.tfWeek = timeField(lineHor, 4);

        lineHor = verRight.layoutH(30).withMargin(null,10);
        this.cbMonths = lineHor.combo().withWidth(150).withMargin(null,5)
            .withItems(StreamDM.intRange(1, 32).mapList(i -> ComboItem.of(i, DMUtils.assertNull(i))));
        this.tfMonth = timeField(lineHor, 5);

        // Заполняем поля по заданию
        ogPeriod.withValue(task.enabled  ?  task.repeated+1  :  0);
        // The radio was set above to repeated+1, or 0 when disabled; for example repeated 2,
        // daily, selects key 3, matching the mode numbers given to timeField.
        if (task.enabled) {
            // The array is indexed by repeated, so the start time lands in the field of the active
            // mode: 0 once, 1 periodic, 2 daily, 3 weekly, 4 monthly.
            if (task.timeStart != 0)      //время начальное заполняем для любого расписания
                new TimeCtrl[]{tfTimeStart, tfRepTimeStart, tfDay, tfWeek, tfMonth}[task.repeated]
                    .setValue(DMUtils.localDate(task.timeStart).toLocalTime());

            // timeInterval holds the period for the periodic mode and the weekday or month day
            // number for the weekly and monthly modes.
            if (task.repeated == 1) {      //каждые n минут + время начала и конца
                if (task.timeInterval != 0)
                    tfMinutes.setValue(DMUtils.localDate(task.timeInterval).toLocalTime());
                if (task.timeEnd != 0)
                    tfRepTimeEnd.setValue(DMUtils.localDate(task.timeEnd).toLocalTime());
            } else if (task.repeated == 3)    //еженедельно
                cbWeeks.withValue((int)task.timeInterval);
            else if (task.repeated == 4)    //ежемесячно
                cbMonths.withValue((int)task.timeInterval);
        }

        // Cleared after the fields are filled so that only later edits count; the radio and combo
        // listeners are attached only from here on.
        changed = false;
        ogPeriod.withChangerKey(key -> changed = true);
        cbWeeks.withChanger(key -> changed = true);
        cbMonths.withChanger(key -> changed = true);

        // Время запуска внизу
        hor = content.layoutHBorder(LC.lastRun);
        // A positive runTime is shown as a start time; otherwise a positive lastTime is shown as a
        // completion, with attrStr added as error text when it is not empty, and a dash when
        // neither is set.
        if (task.runTime > 0)
            hor.span(LC.started + DMUtils.strDate(DMUtils.localDateWin(task.runTime)) )
                .withMargin(8);
        else if (task.lastTime <= 0)
            hor.span(" - ").withMargin(8);
        else {
            String stime = " " + DMUtils.strDate(DMUtils.localDateWin(task.lastTime));
            String mess = DMUtils.isEmpty(task.attrStr) ? "" : ", "+ LC.withError + task.attrStr;
            hor.span(LC.completed + stime + mess).withMargin(8);
        }
    }

    /**
     * Each field steps by one second and, when changed, switches the radio to the given mode, so
     * editing the daily field selects Daily, key 3.
     */
    private TimeCtrl timeField(LayoutVG layout, int mode) {
        TimeCtrl tField = TimeCtrl.ofSeconds().withWidth(115).withHeight(24).withStepSeconds(1)
            .withValue(today.toLocalTime()).withChanger(val -> setScheduleMode(mode));
        layout.add(tField);
        return tField;
    }

    /** Сохранение в конфигурацию */
    @Override protected boolean save() {
        // Nothing is written unless something changed. An invalid time window returns false so the
        // dialog stays open; a database failure is only reported and save still returns true.
        if (changed) {
            if (!collect()) {
                FDL.error(LC.taskCheckStartTime);
                return false;
            }
            if (!FDL.conf().setTaskSchedule(task)) {
                FDL.errorDb();
                return false;
            } else
                TasksManager.MAIN.updateTasks();
        }
        return true;
    }

    private void setTask(boolean enabled, int repeated, long interval, long start, long end) {
        task.enabled = enabled;
        task.repeated = repeated;
        task.timeInterval = interval;
        task.timeStart = start;
        task.timeEnd = end;
    }

    /**
     * Combines the field's clock time with today's date; if DMUtils.time gives a negative value
     * for that, the same time on the next day is used instead.
     */
    private long val(TimeCtrl field) {
        LocalTime dt = field.getValue();
        return DMUtils.time(dt.atDate(LocalDate.now())) < 0  ?
            DMUtils.time(dt.atDate(LocalDate.now()).plusDays(1))
            : DMUtils.time(dt.atDate(LocalDate.now()));
    }

    private boolean collect() {
        // Radio key idx becomes repeated idx-1. Only the periodic mode checks its window: a start
        // after the end, such as 18:00 to 09:00, is rejected.
        int idx = ogPeriod.valueKey();
        if (idx == 2)
            if (tfRepTimeStart.getValue().isAfter(tfRepTimeEnd.getValue())) return false;

        // Fields unused by a mode are stored as zero. With no month day selected (key -1), day 1
        // is stored.
        if (idx == 0)           setTask(false, 0, 0, 0,0);
        else if (idx == 1)      setTask(true, 0, 0, val(tfTimeStart), 0);
        else if (idx == 2)      setTask(true, 1, val(tfMinutes), val(tfRepTimeStart), val(tfRepTimeEnd));
        else if (idx == 3)      setTask(true, 2, 0, val(tfDay), 0);
        else if (idx == 4)      setTask(true, 3, (cbWeeks.valueKey() == -1) ? 1 : cbWeeks.valueKey(), val(tfWeek), 0);
        else if (idx == 5)      setTask(true, 4, (cbMonths.valueKey() == -1) ? 1 : cbMonths.valueKey(), val(tfMonth), 0);
        return true;
    }

    /**
     * Called from the time fields' listeners: selects that field's mode and marks the schedule as
     * changed.
     */
    private void setScheduleMode(int i) {
        ogPeriod.withValue(i);
        changed = true;
    }

    /**
     * Default Russian texts; instances are obtained through DmData.LC under the admin.task key.
     */
    private static class Locale {     //локализуемые

        public String task = "Задание: ";
        public String schedule = "Расписание";
        public String [] periods = {"Запрещено", "Однократно в", "Периодически,", "Ежедневно", "Еженедельно", "Ежемесячно"};
        public String via = "через";
        public String between = "между";
        public String and = "и";
        public String [] weekdays = {"Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье"};
        public String lastRun = "Последний запуск";
        public String started = "Запущено ";
        public String completed = "Завершено";
        public String withError = "с ошибкой: ";
        public String taskCheckStartTime = "Проверьте введенные времена начала и окончания выполнения задания";

        private static Locale OF() {
            return DmData.LC("admin.task", Locale.class);
        }

    }

}
