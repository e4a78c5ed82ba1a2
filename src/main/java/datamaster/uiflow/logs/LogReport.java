/*
 * Dialog that builds an XML log report for a chosen date period from a template and offers it for
 * download. The build runs in a background thread: it fills the period into the template and
 * fetches rows through FDL.admin().logReport. The last row is treated as statistics and the others
 * are sorted and rendered through the {ROW} template, with column totals gathered as they go. On
 * success the result bytes are kept and a download link is added; on failure only the status text
 * changes.
 */
package datamaster.uiflow.logs;

import com.vaadin.flow.component.datepicker.DatePicker;

import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/** Генератор реестра журнала.
 */
public class LogReport extends Dlg
{
    /** Открыть генератор отчёта журнала
     */
    public static void show() { new LogReport().open(); }
    
    private final SpanCtrl lbInfo;
    /**
     * Replaced after each successful build, so the dialog shows one download link.
     */
    private AnchorCtrl nbSave;
    private final DatePicker dfFrom;
    private final DatePicker dfTo;
    /**
     * File name fixed when the dialog is created, so every download from this dialog uses the same
     * name.
     */
    private final String name;
    /** Инициализация отчёта
     */
    private LogReport()
    {
        super("",350,310,true);
        setTitle(LC.build);

        dfFrom=content.layoutVBorder(LC.start).date().withWidthFull();
        dfTo=content.layoutVBorder(LC.end).date().withWidthFull();
        lbInfo=content.spanBold(LC.notBuilt).withMargin(null,12);
        content.anchor(LC.generate, () -> build()).withMargin(null, 12, null, 12);
        name="reportlog"+DMUtils.time(LocalDateTime.now())+".xml";
    }

    /**
     * Read by the download link's supplier only when the user downloads, so it serves the latest
     * build.
     */
    private byte[] resBytes=null;
    /** Сформировать отчёт
     */
    private void build()
    {
        String xml =UIData.data().logTemplateContent();
        resBytes=null;
        thread(waitWin->
        {
            // The result counts as an error unless non-empty bytes were produced; an exception
            // leaves it true.
            boolean isError=true;
            try{
                // An empty template produces no bytes and ends in the error message.
                if (!xml.isEmpty())
                    resBytes=DMUtils.toBytes(build(xml));
                isError=DMUtils.isEmpty(resBytes);
            }catch(Exception ex)
            {DMUtils.toLog("LogFlowReport.formReport",ex);}
             // Copied into an effectively final variable so the UI callback can capture it.
             boolean bRes=isError;
             finishThread(waitWin,()->
             {
                 if ( !bRes)
                 {
                     // The previous link is removed before the new one is added.
                     if ( nbSave != null )
                         content.remove(nbSave);
                     nbSave=AnchorCtrl.download(LC.download, name, ()->resBytes);
                     content.add(nbSave);
                     lbInfo.setText(LC.reportBuilt);
                 }
                 else
                    lbInfo.setText(LC.reportBuildErr);});
        });
    }
    /** Обработать строящуюся строку отчёта
     */
    private String processRow(List<String> data, String row, Long[] totals)
    {
        // Fills {COL1}…{COL15} from the row values, with missing or empty values written as "".
        // Index 6 holds seconds shown as hh:mm:ss; for example, "75" becomes "00:01:15" and adds
        // 75 to totals[6]. A non-numeric value in a summed column throws, and build's catch
        // reports that as an error.
        StringBuilder sb=new StringBuilder(row);
        StreamDM.intRange(0,totals.length,i->
        {
            String sVal=(i < data.size() && !DMUtils.isEmpty(data.get(i))) ?
                    (i == 6 ?
                            splitSeconds(Long.parseLong(data.get(i))) : data.get(i)) : "";
            DMUtils.replaceSb(sb, "{COL"+(i+1)+"}", sVal);
            // Only indices 3, 4 and 6 through 14 are summed.
            if ( !sVal.isEmpty() && ( i == 3 || i == 4 || (i >= 6 && i < totals.length)) )
                totals[i]+=Long.parseLong(data.get(i));
        });
        return sb.toString();
    }
    /** Получить отчёт xml
     */
    private String build(String xml)
    {
        LocalDate d1=dfFrom.getValue();
        LocalDate d2=dfTo.getValue();
        // With no end date, the period ends today; with no start date, the header shows
        // LC.undefined and an empty start is passed to the query.
        if ( d2 == null )
            d2=LocalDate.now();
        String s1=d1 == null ? LC.undefined : DMUtils.strDateShort(d1);
        xml=xml.replace("{DATE1}",s1).replace("{DATE2}",DMUtils.strDateShort(d2));

        List<List<String>> lstRes=FDL.admin().logReport(
                d1 == null ? "" : s1, LogData.timeLastSecond(d2));

        String[] rowData=LogMatrixReport.parseRowData(xml);   // Части шаблона: до строки, после строки, строка
        if ( rowData == null )
            return xml;
        
        StringBuilder sbRows=new StringBuilder();
        // The Long elements start as null, hence the explicit zeroing.
        Long[] totals=new Long[15]; // Поля для подсчёта итогов
        StreamDM.intRange(0,totals.length,i->totals[i]=0L); // Обнуляем значения итогов
        List<String> statRow=null;
        if ( DMUtils.isNotEmpty(lstRes) )
        {
            // The last returned row holds statistics, and its items 0 and 1 fill
            // {MAX_USERS_STRING}.
            statRow = lstRes.get(lstRes.size()-1);
            lstRes=lstRes.subList(0, lstRes.size() - 1);
            // Rows are sorted descending by the integer in column index 3. Unparsable values count
            // as 0, and rows shorter than 4 items get -1 and go last.
            lstRes.sort((o1,o2)->
            {
                int i1=o1.size() < 4 ? -1 : DMUtils.parseInt(o1.get(3),0);
                int i2=o2.size() < 4 ? -1 : DMUtils.parseInt(o2.get(3),0);
                return -Integer.compare(i1,i2);
            });                
            lstRes.forEach(lst->sbRows.append(processRow(lst, rowData[2],totals)));
        }
        // Сумму по 6-му индексу выводим в формате времени, остальные итоги - числами.
        String sTotal6=splitSeconds(totals[6]);
        StringBuilder sbRes=new StringBuilder(rowData[0]+sbRows+rowData[1]);
        // Only {TOTAL4}, {TOTAL5} and {TOTAL7} through {TOTAL15} are filled; index 5 is skipped.
        StreamDM.intRange(3,totals.length).
                withAll(i->i != 5, i->DMUtils.replaceSb(sbRes, "{TOTAL"+(i+1)+"}",
                        i == 6 ? sTotal6 : totals[i].toString()));
        // If no rows came back, {MAX_USERS_STRING} stays in the output as it is.
        if ( statRow != null )
            DMUtils.replaceSb(sbRes, "{MAX_USERS_STRING}",
                    String.format(LC.reportMaxUsers,statRow.get(0),statRow.get(1)));
        return sbRes.toString();
    }
    /** Перевести lSec секунд в строку "hh:mm:ss"
     */
    private String splitSeconds(long lSec)
    {
        // Each part is padded to two digits; for example, 3725 gives "01:02:05". Hours of 100 or
        // more print all their digits.
        String sVal;
        if ( lSec < 60 ) // Это просто секунды
            sVal="00:00:"+(lSec < 10 ? "0"+lSec : lSec);
        else if ( lSec < 3600 ) // Только минуты
        {
            long minit=lSec / 60;
            lSec=lSec % 60;
            sVal="00:"+(minit < 10 ?  "0"+minit : minit)+":"+(lSec < 10 ? "0"+lSec : lSec);
        }
        else
        {
            long hour=lSec / 3600;
            lSec=lSec % 3600;
            long minit=lSec / 60;
            lSec=lSec % 60;
            sVal=(hour < 10 ? "0"+hour : hour)+":"+(minit < 10 ? "0"+minit : minit)+":"+(lSec < 10 ? "0"+lSec : lSec);
        }
        return sVal;
    }
    
    /**
     * Texts are loaded under the key "log.report"; the field initialisers give the defaults.
     */
    private final Locale LC=Locale.OF();
    private static class Locale
    {
        private static Locale OF(){ return (Locale)UIData.LC("log.report",Locale.class); }

        /** Заголовок диалога */
        public String build="Сформировать отчет";
        /** Начало периода */
        public String start="Начало периода";
        /** Конец периода */
        public String end="Окончание периода";
        /** Информация */
        public String notBuilt="Отчет не сформирован";
        /** Кнопка создания отчёта */
        public String generate="Сформировать";
        /** Заголовок ссылки для загрузки сформированного отчёта */
        public String download="Скачать";
        /** Сообщение об успешном построении отчёта */
        public String reportBuilt="Отчет сформирован";
        /** Сообщение о неуспешном построении отчёта */
        public String reportBuildErr="Ошибка формирования отчета";
        /** Сообщение "дата не определена" */
        public String undefined="не определено";
        /** Формат вывода максимального количества одновременно работающих пользователей */
        public String reportMaxUsers="Наибольшее количество одновременно работающих пользователей в системе (%s) было %s.";
    }
}
