/*
 * Draws a pie chart from a statistics table whose id is read from the report template. The table's
 * rows are queried for the current node and card. The first column becomes the slice labels and
 * each later column a numeric series. Only the series of the last column is drawn, titled with
 * that column's caption. An empty result or any failure clears the panel.
 */
package welvilio.charts;

import datamaster.db.structs.RowResults;
import datamaster.db.structs.STQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoReport;

import welvilio.card.ICard;

import java.util.ArrayList;
import java.util.List;

import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.PieChartConfig;
import org.vaadin.addons.chartjs.data.PieDataset;
import org.vaadin.addons.chartjs.options.Position;

//круговая диаграмма
public class ChartPieRunner extends ChartBaseRunner {

  ChartPieRunner(ProtoReport data) {
    super(data);
  }

  @Override
  public void run(long node, LayoutVG runPanel, ICard iCard) {
    try {
      int tableAttr = tableId();
      // A template that does not parse gives -1, and the panel is left empty.
      if (tableAttr == -1) { runPanel.removeAll(); return; }
      //получаем данные
      List<String> initLabels = new ArrayList<>();
      List<List<Double>> initData = new ArrayList<>();
      STQuery query = STQuery.of(tableAttr, node).withCalcFaceType().withCols(FDL.conf().tableCols(tableAttr)).withCard(iCard.cardMap());
      RowResults stRes = FDL.mine().stAll(query);
      if (!stRes.isEmpty()) {
        // One list per non-label column; a table with 3 columns gets 2 lists.
        StreamDM.intRange(1, query.tableCols().size(), i -> initData.add(new ArrayList<>()));
        stRes.data.forEach(rr -> {
          Object[] orow = rr.parseStatRow(query.tableCols());
          // An empty label is shown as LC.undefined.
          initLabels.add(DMUtils.emptyObject(orow[0]) ? LC.undefined : orow[0].toString());
          StreamDM.intRange(1, query.tableCols().size(), i -> {
            // Nulls and non-numeric values become 0.0, so every series has the same length as the
            // labels.
            if (orow[i] == null || (!(orow[i] instanceof Double) && !(orow[i] instanceof Integer))) initData.get(i - 1).add(0.0);
            else {
              if (orow[i] instanceof Double) initData.get(i - 1).add((Double)orow[i]);
              else if (orow[i] instanceof Integer) initData.get(i - 1).add(((Integer)orow[i]).doubleValue());
            }
          });
        });
      }
      // Empty when no rows were returned, including when the table has only one column.
      if (!initData.isEmpty()) { // конфигурируем
        // Index size - 2 is the last series. With 3 columns, index 1 holds column 2.
        List<Double> lst = initData.get(query.tableCols().size() - 2);
        // рисуем диаграмму
        final PieChartConfig config = new PieChartConfig();
        config.data().labelsAsList(initLabels).addDataset(new PieDataset().label("Dataset 1")).and();
        config.options()
                .legend().position(Position.BOTTOM).and()
                .responsive(true)
                .title().display(true).text(query.tableCols().get(query.tableCols().size() - 1).caption).and()
                .animation().animateRotate(true).and()
                .done();
        // The single dataset gets random slice colors and the chosen series as its data.
        StreamDM.streamDM(config.data().getDatasets())
                .map(ds -> (PieDataset) ds)
                .peek(lds -> lds.randomBackgroundColors(true))
                .forEach(lds -> lds.dataAsList(lst));
        //готовим контрол
        ChartJs chart = new ChartJs(config);
        chart.setWidth("100%");
        runPanel.add(chart);
        Styles.set(runPanel.ctrl(), "overflow", "auto");
      } else runPanel.removeAll();
    } catch(Exception ex) {
      FDL.error(LC.chartBuildErr);
      runPanel.removeAll();
    }
  }

  //идентификатор таблицы из шаблона
  private int tableId() {
    // A null parse result maps to -1.
    ProtoReport rp = DMUtils.toClass(ProtoReport.class, data.templateBytes);
    return rp == null ? -1 : rp.id;
  }
}
