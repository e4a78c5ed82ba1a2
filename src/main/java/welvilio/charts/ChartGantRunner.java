/*
 * Builds a month-by-month Gantt grid for one card from two configured tables: a fact table whose
 * rows give a labelled period with up to two measures, and a plan table whose rows give a dated
 * plan value. run decodes the settings and groups rows by label into mpTasks. It then derives the
 * month span from the earliest and latest dates and adds a frozen label column and one column per
 * month. Each cell is an HTML string from ganttCell, which draws a red today marker, merged green
 * fact bars and a gray plan bar on a 100-pixel, 31-day month scale. The date helpers compare and
 * build {day, month, year} int arrays that all these steps share.
 */
package welvilio.charts;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.function.ValueProvider;

import datamaster.db.structs.RowResult;
import datamaster.db.structs.RowResults;
import datamaster.db.structs.STQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoReport;

import welvilio.card.ICard;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads its settings from the inherited data, whose templateBytes hold a nested ProtoReport.
 */
public class ChartGantRunner extends ChartBaseRunner {
    ChartGantRunner(ProtoReport data) { super(data); }

    @Override
    @SuppressWarnings("unchecked")
    public void run(long node, LayoutVG runPanel, ICard iCard) {
        try {
            // The nested ProtoReport's id names the fact table and its order names the plan table.
            // Its own templateBytes decode to the list of string settings read below. A missing
            // report or an empty list clears the panel.
            ProtoReport rp = DMUtils.toClass(ProtoReport.class, data.templateBytes);
            List<String> rows = rp == null ? null : DMUtils.toListStr(rp.templateBytes);
            if(rows == null || rows.isEmpty()) { runPanel.removeAll(); return; }   //нет данных

            int tableFact = rp.id,
                tablePlan = rp.order;

            // Settings by position: 0 is the fact label template, 1 and 2 the start and end date
            // columns, 3 and 5 the measure columns with 4 and 6 their units, 7 the plan label
            // template, 8 the plan date column, 9 the plan value column and 10 its unit. With
            // fewer than eleven entries get throws, and the catch turns that into an error message
            // and an empty panel.
            final String headerFact = rows.get(0);
            int nColFactD1 = DMUtils.parseInt(rows.get(1)),
                nColFactD2 = DMUtils.parseInt(rows.get(2)),
                nColFactP1 = DMUtils.parseInt(rows.get(3)); String dimFactP1 = rows.get(4);
            int nColFactP2 = DMUtils.parseInt(rows.get(5)); String dimFactP2 = rows.get(6);
            final String headerPlan = rows.get(7);
            int nColPlanD = DMUtils.parseInt(rows.get(8)),
                nColPlanP = DMUtils.parseInt(rows.get(9)); String dimPlanP = rows.get(10);
            // -1 marks an unset table or column. At least one table is needed, a fact table needs
            // both date columns and a plan table needs its date column. The measure and plan value
            // columns may stay -1 and then yield null.
            if((tableFact == -1 && tablePlan == -1) || (tableFact != -1 && (nColFactD1 == -1 || nColFactD2 == -1)) || (tablePlan != -1 && nColPlanD == -1)) {
                runPanel.removeAll(); return;   //не все реквизиты заданы
            }

            // Because facts and plans are keyed by the same label text, a fact and a plan with
            // equal labels share one grid row.
            Map<String, List<List<Object[]>>> mpTasks = new HashMap<>();        //метка -> [факты: [дата1, дата2, ресурс1, ресурс2], плановые: [день, месяц, год, план]]
            // dMin and dMax start null and end up holding the earliest and latest dates across
            // both tables; they decide the first and last month columns.
            LocalDateTime dMin = null, dMax = null;
            if(tableFact != -1) {
                STQuery query = STQuery.of(tableFact, iCard.id()).withCols(FDL.conf().tableCols(tableFact));
                RowResults stRes = FDL.mine().stAll(query);
                if(!stRes.isEmpty()) {
                    for (RowResult rr : stRes.data) {
                        Object[] orow = rr.parseRow(query.tableCols());
                        String label = parseHeader(headerFact, orow, query.tableCols());
                        // Fact rows whose label template yields an empty string are dropped; plan
                        // rows below get no such check.
                        if(label.isEmpty()) continue;   //нет метки
                        LocalDateTime d1 = (LocalDateTime) orow[nColFactD1],
                                d2 = (LocalDateTime) orow[nColFactD2];
                        // Only periods whose start is strictly before their end are kept, so
                        // zero-length periods are skipped as well.
                        if(d1 == null || d2 == null || DMUtils.time(d1) >= DMUtils.time(d2)) continue;  //нет дат или в неправильном порядке
                        dMin = minDate(dMin, d1);
                        dMax = maxDate(dMax, d2);
                        List<Object[]> lFacts = lFactPlan(mpTasks, label, true);
                        // Dates are stored as {day, month, year} arrays because ganttCell compares
                        // them field by field.
                        lFacts.add(new Object[] { processDate(d1), processDate(d2), nColFactP1 == -1 ? null : orow[nColFactP1], nColFactP2 == -1 ? null : orow[nColFactP2] });
                        mpTasks.get(label).set(0, lFacts);
                    }
                }
            }
            if(tablePlan != -1) {
                STQuery query = STQuery.of(tablePlan, iCard.id()).withCols(FDL.conf().tableCols(tablePlan));
                RowResults stRes = FDL.mine().stAll(query);
                if(!stRes.isEmpty()) {
                    for (RowResult rr : stRes.data) {
                        Object[] orow = rr.parseRow(query.tableCols());
                        LocalDateTime d1 = (LocalDateTime) orow[nColPlanD];
                        if (d1 == null) continue;   //нет даты
                        dMin = minDate(dMin, d1);
                        dMax = maxDate(dMax, d1);
                        String label = parseHeader(headerPlan, orow, query.tableCols());
                        List<Object[]> lPlans = lFactPlan(mpTasks, label, false);
                        int[] dates = processDate(d1);
                        // A plan keeps day, month and year as separate ints. ganttCell matches
                        // plans on month and year only, so the day never affects placement.
                        lPlans.add(new Object[] { dates[0], dates[1], dates[2], nColPlanP == -1 ? null : orow[nColPlanP] });
                        mpTasks.get(label).set(1, lPlans);
                    }
                }
            }
            if(mpTasks.isEmpty()) { runPanel.removeAll(); return; }         //нет данных для строки диаграммы
            //теперь пора отрисовать диаграмму
            List<int[]> months = new ArrayList<>();                         //номер дня, месяц, год
            // Worked span: if the earliest date falls in month 3 and the latest in month 5 of one
            // year, months gets month 3, then month 4 from processMY. The loop then adds 5 and 6
            // and stops on reaching myLast, the month after the maximum. Each entry is day 1 of
            // its month, so it serves as an inclusive lower column bound.
            int[] pMin = processDate(dMin);
            int[] pMax = processDate(dMax);
            int[] myLast = processMY(pMax);
            months.add( new int[] { 1, pMin[1], pMin[2] } );
            int[] myCurr = processMY(pMin);
            months.add( new int[] { 1, myCurr[0], myCurr[1] } );
            while(myCurr[1] < myLast[1] || (myCurr[1] == myLast[1] && myCurr[0] < myLast[0])) {
                myCurr[0] = myCurr[0] == 12 ? 1 : myCurr[0]+1;
                myCurr[1] = myCurr[0] == 1 ? myCurr[1]+1 : myCurr[1];
                months.add( new int[] { 1, myCurr[0], myCurr[1] } );
            }

            GridFlow<ItemRow> grid = runPanel.grid();
            grid.setSizeFull(); grid.setSelectionMode(Grid.SelectionMode.NONE);

            // The label column is frozen so labels stay visible while the month columns scroll;
            // the intersection cast makes the lambda Serializable.
            grid.colCtrl("", 250, (ValueProvider & Serializable) row -> SpanCtrl.of(((ItemRow)row).name)).setFrozen(true);
            StreamDM.intRange(0, months.size(), (i)-> {
                // The header is the month name from LC.months, indexed from 0, plus the year text
                // without its first two characters, so a four-digit year shows as its last two
                // digits.
                String sCol = LC.months[months.get(i)[1] - 1] + DMUtils.assertNull(months.get(i)[2]).substring(2);
                grid.withColCtrl(sCol, 100, (ValueProvider & Serializable) row -> {
                    DivCtrl dc = DivCtrl.absolute();
                    dc.withSizeFull();
                    // The cell renders item.data at the same index i, so the data must be filled
                    // in the same order as months.
                    Styles.setProperty(dc, "innerHTML", ((ItemRow)row).data.get(i));
                    return dc;
                });
            });
            grid.withColsResizable();
            // Today is taken once, so every row uses the same marker position.
            final int[] today = processDate(LocalDateTime.now());
            List<String> lTasks = new ArrayList<>(mpTasks.keySet());
            // Rows are sorted with String.compareTo, which orders by character code and is
            // case-sensitive.
            lTasks.sort(String::compareTo);
            List<ItemRow> data = new ArrayList<>();
            lTasks.forEach( skey -> {
                ItemRow item = new ItemRow();
                item.name = skey;
                item.data = new ArrayList<>();
                // Month j is bounded by the first day of month j and the first day of month j+1.
                // The last month has no successor in months, so its upper bound is built below by
                // rolling the month over; for example, 12 becomes 1 of the next year.
                StreamDM.intRange(0, months.size()-1, (j)-> {
                    item.data.add( ganttCell(mpTasks.get(skey).get(0), months.get(j), months.get(j+1), mpTasks.get(skey).get(1), today, dimFactP1, dimFactP2, dimPlanP) );   //мес.
                });
                int m1 = months.get(months.size()-1)[1],
                    y1 = months.get(months.size()-1)[2];    //последнее доб.месяц
                m1 = m1 == 12 ? 1 : m1+1;
                y1 = m1 == 1 ? y1+1 : y1;
                item.data.add(ganttCell(mpTasks.get(skey).get(0), months.get(months.size()-1), new int[] {1, m1, y1}, mpTasks.get(skey).get(1), today, dimFactP1, dimFactP2, dimPlanP) );    //мес.
                data.add(item);
            });
            grid.setItems(data);

        } catch (Exception ex) {
            FDL.error(LC.chartBuildErr);
            runPanel.removeAll();
        }
    }

    /**
     * A null d1 means no value yet, so the first date wins outright; on equal times d1 is kept.
     */
    private LocalDateTime minDate(LocalDateTime d1, LocalDateTime d2) {
        return d1 == null || DMUtils.time(d1) > DMUtils.time(d2) ? d2 : d1;
    }
    private LocalDateTime maxDate(LocalDateTime d1, LocalDateTime d2) {
        return d1 == null || DMUtils.time(d1) < DMUtils.time(d2) ? d2 : d1;
    }

    /**
     * Creates both empty slots the first time a label is seen, then returns the fact or the plan
     * slot.
     */
    private List<Object[]> lFactPlan(Map<String, List<List<Object[]>>> mpTasks, String label, boolean isFact) {
        mpTasks.computeIfAbsent(label, k-> new ArrayList<List<Object[]>>(){{ add(new ArrayList<>()); add(new ArrayList<>()); }});
        return mpTasks.get(label).get(isFact ? 0 : 1);
    }

    /**
     * Returns {month, year} of the month after the given date array, wrapping 12 to 1 and adding a
     * year.
     */
    private int[] processMY(int[] pMax) {
        int mLast = pMax[1] == 12 ? 1 : pMax[1]+1;
        int yLast = mLast == 1 ? pMax[2]+1 : pMax[2];
        return new int[] { mLast, yLast };
    }
    private int[] processDate(LocalDateTime dt) { return new int[] { dt.getDayOfMonth(), dt.getMonthValue(), dt.getYear() }; }
    /**
     * Builds the HTML for one label and one month column, running from col1 inclusive to col2
     * exclusive. Positions assume 100 pixels per month and 100/31 pixels per day, whatever the
     * real month length.
     */
    private String ganttCell(List<Object[]> facts, int[] col1, int[] col2, List<Object[]> plans, int[] today, String dimFactP1, String dimFactP2, String dimPlanP) {
        StringBuilder res = new StringBuilder();
        final int greenMargin = 0,
                greenHeight = 10,
                greenTop = 0,   //верхние отступы
                grayHeight = greenHeight,   //серая полоса
                grayTop = 5;
        if(dLess(today, col2) && dLessEqual(col1, today)) {      //текущая дата в диапазоне
            // Marker position: day 16 gives 100*(1-16/31) = 48.39, rounded to 48, so left is
            // 100-48 = 52 px; day 1 is pinned to 0.
            long xPoint = today[0] == 1 ? 0 : (long)(100 - Math.round(100 * (1.0 - today[0]/31.0)));
            res.append("<div style='position: relative;top: -1px; left:").append(xPoint).append("px")
                    .append("; height:").append("110%").append("; width:1px; border-right: 1px solid red;'></div>");
        }
        if(facts != null && !facts.isEmpty()) {      //ЗЕЛЕНЫЕ ПОЛОСЫ
            List<Object[]> factData = new ArrayList<>();
            for(Object[] ofact : facts) {
                int[] startDate = (int[])(ofact[0]),
                        endDate = (int[])(ofact[1]);
                // The original end day and month go into the tooltip, while the stretched endDate
                // is used only for placement. A period ending on the last day of a short month
                // becomes day 31, so its bar reaches the right edge, as round(100*31/31) = 100.
                final int origEndDay = endDate[0],
                        origEndMonth = endDate[1];
                if(endDate[0] >= 28 && endDate[1] == 2) endDate = new int[] { 31, 2, endDate[2] };  //каждый февраль 31 день
                if(endDate[0] == 30 && endDate[1] == 4) endDate = new int[] { 31, 4, endDate[2] };
                if(endDate[0] == 30 && endDate[1] == 6) endDate = new int[] { 31, 6, endDate[2] };
                if(endDate[0] == 30 && endDate[1] == 9) endDate = new int[] { 31, 9, endDate[2] };
                if(endDate[0] == 30 && endDate[1] == 11) endDate = new int[] { 31, 11, endDate[2] };
                // Mode 1 means the period covers the whole month, 2 that it starts inside and runs
                // to or past col2, 3 that it began at or before col1 and ends inside, and 4 that
                // it starts and ends inside. Mode 0 means no overlap, and nothing is drawn.
                int greenMode = 0;
                if(dLessEqual(startDate, col1) && dLessEqual(col1, endDate) && dLess(startDate, col2) && dLessEqual(col2, endDate)) greenMode = 1;    //полностью покрывает полосу этого месяца
                else if(dLessEqual(col1, startDate) && dLess(startDate, col2) && dLessEqual(col2, endDate)) greenMode = 2;                           //начало внутри месяца, конец позже
                else if(dLess(endDate, col2) && dLessEqual(startDate, col1) && dLessEqual(col1, endDate)) greenMode = 3;                             //конец внутри, начало раньше
                else if(dLess(endDate, col2) && dLessEqual(col1, startDate)) greenMode = 4;                                                          //в границах месяца
                if(greenMode > 0) {
                    //нарисуем зеленую полосу
                    String greenTip = LC.startPeriod+formatNum(startDate[0])+"."+formatNum(startDate[1])+"."+startDate[2]+
                            ", "+LC.endOfPeriod+formatNum(origEndDay)+"."+formatNum(origEndMonth)+"."+endDate[2]+
                            (ofact[2] == null ? "" : ", "+formatNumbers(((Number)ofact[2]).doubleValue(), dimFactP1))+
                            (ofact[3] == null ? "" : ", "+formatNumbers(((Number)ofact[3]).doubleValue(), dimFactP2));
                    int sleft = 0, swidth = 0;
                    switch(greenMode) {
                        // A left of -1 and a width of 102 overrun the 100 px column by about a
                        // pixel on each side, so bars in neighbouring months join.
                        case 1:       sleft = -1; swidth = 100+greenMargin+2; break;                                                         //полностью покрывает полосу
                        case 2:
                            // Start day 10 gives 100-round(100*21/31) = 100-68 = 32 px, so the bar
                            // runs from 32 to the right edge with width 102-32 = 70.
                            int xPoint = startDate[0] == 1 ? 0 : (int)(100 - Math.round(100 * (1.0 - startDate[0]/31.0)));
                            swidth = (100+greenMargin+2)-xPoint;
                            sleft = xPoint;  //начало внутри месяца, конец позже
                            break;
                        case 3:
                            // End day 15 gives round(1500/31) = 48, so the bar runs from the left
                            // edge and is 48 px wide.
                            xPoint = endDate[0] == 1 ? 0 : (int)(Math.round(100 * endDate[0]/31.0));
                            swidth = xPoint;
                            sleft = -1;             //конец внутри, начало раньше
                            break;
                        case 4:
                            xPoint = startDate[0] == 1 ? 0 : (int)(100 - Math.round(100 * (1.0 - startDate[0]/31.0)));
                            sleft = xPoint;
                            // Start day 10 and end day 20 give left 32 and right round(2000/31) =
                            // 65, so the width is 33.
                            int rPoint = endDate[0] == 1 ? 0 : (int)(Math.round(100 * endDate[0]/31.0));
                            swidth = rPoint-xPoint;     //в границах месяца
                            break;
                    }
                    factData.add(new Object[] { sleft, swidth, greenTip });
                }
            }
            //наложение диапазонов факт1, факт2 друг на друга
            List<Object[]> realData = new ArrayList<>();
            // A bar that overlaps or touches an already kept bar widens that bar instead of being
            // drawn twice, and the first tooltip is kept. Each new bar merges into its first match
            // only, and kept bars are not merged with each other after they grow.
            for(Object[] odata : factData) {
                int fLeft = (int)odata[0], fWidth = (int)odata[1];
                boolean exist = false;
                for(Object[] rdata : realData) {
                    int rLeft = (int)rdata[0], rWidth = (int)rdata[1];
                    if(fLeft+fWidth < rLeft || fLeft > rLeft+rWidth) continue;      //интервалы не пересекаются
                    exist = true;
                    if(fLeft < rLeft) {
                        rdata[0] = fLeft;
                        rdata[1] = (int)rdata[1] + (rLeft-fLeft);
                    }
                    if(fLeft+fWidth > rLeft+rWidth) {
                        rdata[1] = (int)rdata[1] + (fLeft+fWidth - rLeft-rWidth);   //увеличить ширину
                    }
                    break;
                }
                // A copy is stored, so widening entries of realData never changes factData.
                if(!exist) realData.add(new Object[] { odata[0], odata[1], odata[2] });
            }
            for(Object[] odata : realData) {
                res.append("<div title='").append(odata[2]).append("' ").append("style='position: relative; background-color: #00B194; " +
                        "top: ").append(greenTop).append("px; left: ").append(odata[0]).append("px; width: ").append(odata[1]).append("px; height: ").append(greenHeight).append("px;'></div>");
            }
        }
        //НАЧАЛО ПЛАНОВЫХ ПОЛОС
        if(plans != null && !plans.isEmpty()) {      //СЕРЫЕ ПОЛОСЫ
            // Picks the first plan whose month and year equal this column's. A null plan value
            // shows as 0, and no match gives null, so no gray bar is drawn.
            Double dplan = StreamDM.streamDM(plans).filter( oplan -> ((int)oplan[1]) == col1[1] && ((int)oplan[2]) == col1[2] ).findFirst().map( oplan -> oplan[3] != null ? ((Number)oplan[3]).doubleValue() : 0.0 ).orElse(null);
            if(dplan != null) {
                // The tooltip shows the column period, not the plan date, and ends on the first
                // day of the next month.
                String grayTip = LC.includedInPlan+formatNum(col1[0])+"."+formatNum(col1[1])+"."+col1[2]+" - "+
                                formatNum(col2[0])+"."+formatNum(col2[1])+"."+col2[2]+", "+formatNumbers(dplan, dimPlanP);
                // The gray bar spans the full column, like mode 1, and is offset 5 px down by
                // grayTop.
                res.append("<div title='").append(grayTip).append("' ").append("style='position: relative; background-color: #BCBEC0; " +
                        "top: ").append(grayTop).append("px; left: ").append(-1).append("px; width: ").append(100+greenMargin+2).append("px; height: ").append(grayHeight).append("px;'></div>");
            }
        }
        return res.toString();
    }
    /**
     * Pads one-digit values with a zero for dd.mm display, so 7 becomes 07.
     */
    private String formatNum(int val) { return val < 10 ? "0"+val : DMUtils.assertNull(val); }
    /**
     * Compares {day, month, year} arrays by year first, then month, then day; equal dates are not
     * less.
     */
    private boolean dLess(int[] d1, int[] d2) {     //d1 < d2
        return d1[2] <= d2[2]
        &&
                (d1[2] < d2[2]
                ||
                (d1[1] <= d2[1] && (d1[1] < d2[1] || d1[0] < d2[0]))
                );
    }
    /**
     * Uses the same order as dLess but returns true for equal dates, which keeps the column start
     * and the period end inclusive.
     */
    private boolean dLessEqual(int[] d1, int[] d2) {     //d1 <= d2
       if(d1[2] > d2[2]) return false;
       if(d1[2] < d2[2]) return true;
       if(d1[1] > d2[1]) return false;
       if(d1[1] < d2[1]) return true;
       return d1[0] <= d2[0];
    }

    /**
     * One grid row: the label for the frozen column and the HTML cells, read by month index.
     */
    private static class ItemRow {
        private String name;
        private List<String> data;      //ячейки
    }
}
