/*
 * Shows an object-list chart as a scrolling column of cards, one per result row whose type has a
 * card layout, loaded page by page. run builds the query, an optional top row with the found label
 * and a sort combo, and the scroll container, then loads the first page. Each load runs on a
 * background thread under lockObject and queues card creation onto the UI through access, with
 * polling enabled so the cards appear. When the browser reports the scroll container reached its
 * bottom, scrollResultBottom uses isSearch so that only one next-page load starts until the
 * current one finishes. currentCount and allCount compare rows already fetched against the
 * reported total.
 */
package welvilio.charts;

import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.server.Command;

import datamaster.db.dataobjects.Chart;
import datamaster.db.structs.ChartQuery;
import datamaster.db.structs.RowResult;
import datamaster.db.structs.RowResults;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.Styles;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.ComboItem;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoReport;

import welvilio.attrs.AttrBase;
import welvilio.card.ICard;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public class ChartObjectListRunner extends ChartBaseRunner {
  private ChartQuery chartQuery;
  private LayoutVG vlResult;
  /**
   * Index 0 enables the child-panel lookup, index 3 disables paging, and index 4 gives cards a
   * dynamic height.
   */
  private boolean[] bFlags;
  private ICard iCard;
  /**
   * Start offset of the next page; set by each load that returns rows.
   */
  private int currentCount = 0;
  /**
   * Set by the scroll callback and cleared at the end of each load.
   */
  private boolean isSearch = false;
  /**
   * Incremented when the sort changes; a load only adds cards while its value is still current.
   */
  private volatile int loadGen = 0;
  /**
   * Serializes background loads so two pages never update currentCount or allCount at the same
   * time.
   */
  private final Object lockObject = new Object();

  ChartObjectListRunner(ProtoReport data, AttrBase attrChart) {
    super(data);
    this.attrChart = attrChart;
  }

  @Override
  public void run(long node, LayoutVG runPanel, ICard iCard) {
    this.iCard = iCard;
    try {
      chartQuery = ChartQuery.of(node, data.templateBytes, iCard.cardMap());
      // A null query leaves an empty panel and skips all other setup.
      if (chartQuery == null) {
        runPanel.removeAll();
        return;
      }
      bFlags = Chart.initFlags(data);
      //панелька для результата и записи
      boolean showFound = !data.isWord;
      // The top row is shown for non-Word reports, or whenever sort fields exist.
      boolean showTop = showFound || !DMUtils.isEmpty(chartQuery.sortFields); //переход и сортировку
      if (showTop) {
        LayoutVG alTop = runPanel.layoutH(30);
        if (showFound) {
          lblFound = alTop.spanBold("").withMargin(8).withMinWidth(120);
        }
        if (!DMUtils.isEmpty(chartQuery.sortFields)) { //сортировка
          alTop.fillRatio();
          ComboCtrl cbSort = alTop.combo().withMinWidth(250);
          // -2 is the default-sort entry; the other values are indexes into sortFields.
          cbSort.add(ComboItem.of(-2, LC.sortDef));
          StreamDM.intRange(0, chartQuery.sortFields.size(), i -> cbSort.add(ComboItem.of(i, chartQuery.sortFields.get(i).name)));
          cbSort.withValue(-2);
          cbSort.withChanger(iVal -> {
            chartQuery.changeSort((long)iVal);
            loadGen++;
            // A new sort clears all cards and reloads from offset 0.
            vlResult.removeAll();
            loadLayoutResult(0);
          });
        }
      }
      //дочернего узла еще нет
      if (bFlags[0] && DMUtils.isNotEmpty(attrChart.childPanel) && childPanel == null) {
        childPanel = (DivCtrl) FormBuilder.findCtrl(attrChart.childPanel.get(0).ctrlName, iCard.parentPanel());
      }
      //панель со скроллингом
      VerScrollLayout resParent = new VerScrollLayout();
      vlResult = LayoutVG.verFull().withScroll();
      resParent.add(vlResult.ctrl());
      runPanel.add(resParent);
      //загружаем данные
      loadLayoutResult(0);
    } catch(Exception ex) {
      FDL.error(LC.chartBuildErr);
      runPanel.removeAll();
    }
  }

  //индикатор загрузки
  private Component lazyIndicator() {
    // The indicator is appended below the cards already shown.
    LayoutVG indLayout = vlResult.layoutH(50);
    indLayout.image(Icons.loading().withOpacity());
    indLayout.span(LC.search).withMargin(16, 12);
    return indLayout.ctrl();
  }

  //ленивая загрузка следующей страницы
  private void lazyLayoutNext() {
    if (currentCount < allCount) {
      loadLayoutResult(currentCount);
    }
  }
  
  //асинхронное получение данных
  private void loadLayoutResult(int start) {
    Component indicator = lazyIndicator();
    UI ui = UI.getCurrent();
    // The captured UI is set on the worker thread so UI.getCurrent works inside
    // loadVerticalLayout.
    new Thread(() -> {
      UI.setCurrent(ui);
      synchronized (lockObject) {
        AtomicLong firstNode = new AtomicLong(-1);
        // Pages hold 20 rows unless flag 3 is set, in which case -1 is sent as the count. The
        // second scroll, with currentCount at 20, asks for start 20 and count 20.
        try {
          allCount = loadVerticalLayout(bFlags[4], start, bFlags[3] ? -1 : 20, firstNode);
        } finally {
          showChildCard(vlResult, indicator, firstNode);
        }
      }
    }).start();
    // Polling every 200 ms delivers the cards queued through access from the worker thread.
    UI.getCurrent().setPollInterval(200);
  }

  //получаем данные и формируем карточки
  private int loadVerticalLayout(boolean isDynamic, int start, int count, AtomicLong firstNode) {
    int gen = loadGen;
    RowResults mRes = FDL.mine().objectList(chartQuery.withInterval(start, count));
    int allCount = 0;
    if (!mRes.isEmpty()) {
      allCount = mRes.total;
      for (RowResult row : mRes.data) {
        int type = (Integer) row.cell(-2);
        if (chartQuery.xmlCards.containsKey(type) && !chartQuery.xmlCards.get(type).isEmpty()) {
          // Records the first row that gets a card.
          if (firstNode != null && firstNode.get() == -1) firstNode.set(row.node);
          //выводим запись только если есть привязанная карточка
          UI.getCurrent().access((Command & Serializable) () -> {
            if (gen != loadGen) return;
            ChartObjectCard cellLayout = new ChartObjectCard(row, chartQuery, iCard);
            //Если внутрь карточки поместить одно поле типа SpanCtrl - карточка будет отображаться только тем полем (SpanCtrl)
            //без этого карточка будет всегда весить как документ Word A4 и не пускать изменения размеров
            if (FormBuilder.childStream(cellLayout.ctrl()).count() == 1) {
              Component fc = FormBuilder.childStream(cellLayout.ctrl()).findFirst().orElse(null);
              if (fc instanceof SpanCtrl) {
                vlResult.add(fc);
                ((SpanCtrl)fc).setHeight(null);
              } else vlResult.add(cellLayout);
            } else vlResult.add(cellLayout);
            if (isDynamic) cellLayout.setDynamic(); //динамическая высота
            
            if (childPanel != null) { //привязываем событие на клик
              cellLayout.withClick(() -> {
                // Focus styling is cleared from every VerticalLayout child before the clicked card
                // is highlighted.
                FormBuilder.childStream(vlResult.ctrl()).withAll(ctrl -> ctrl instanceof VerticalLayout, Styles::removeFocusStyle);
                Styles.setFocusStyle(cellLayout.ctrl());
                attrChart.showChildCard(row.node);
              });
            }
          });
        }
      }
      // An empty result leaves currentCount unchanged and returns 0, so lazyLayoutNext stops
      // loading.
      if (gen == loadGen) currentCount = start + mRes.data.size();
    }
    // Reset even after an empty page, so the next bottom scroll can try again.
    isSearch = false;
    return allCount;
  }
  
  //вертикальный layout с событием
  private class VerScrollLayout extends VerticalLayout {
    private VerScrollLayout() {
      super();
      setSizeFull();
      // The id is unique per chart attribute so the script finds this container.
      String sid = "obListResult" + attrChart.attr();
      setId(sid);
      //появляется скролинг когда он нужен, иначе не влазит на экран с остальными объектами
      Styles.set(this, "overflow", "auto", "scrollbar-width", "thin");
      // Fires on every scroll event at or past the bottom; the isSearch guard drops repeats.
      getElement().executeJs(
              "let elem = document.getElementById('" + sid + "');" +
              "  elem.addEventListener('scroll', () => {  \n" +
              "  if (elem.offsetHeight + elem.scrollTop >= elem.scrollHeight) {  \n" +
              "    $0.$server.scrollResultBottom();  \n" +
              "  }  \n" +
              "})", getElement());
    }
    
    @ClientCallable
    private void scrollResultBottom() {
      if (!isSearch) {
        isSearch = true;
        lazyLayoutNext();
      }
    }
  }
}
