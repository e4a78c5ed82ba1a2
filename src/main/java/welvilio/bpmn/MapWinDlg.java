/*
 * Shows a dialog that replays one process run's log. A narrow grid of event icons sits on the
 * left, the centre holds the model scheme above an event-info strip, and a variable table sits on
 * the right. The constructor loads the run by guid, decodes its raw log entries with
 * MonitorBpmnDlg.logEvent and drops those that yield null. Selecting an event calls showRow, which
 * rebuilds the info strip, the variable table and the scheme, and the first event is selected on
 * open.
 */
package welvilio.bpmn;

import com.vaadin.flow.component.grid.Grid;

import datamaster.bpmnprocessor.runmodel.RunProcess;
import datamaster.db.dataobjects.Bpmn;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoBpmnLogEvent;

import welvilio.IconsDM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class MapWinDlg extends Dlg {
  /**
   * Decoded log events in stored order; showRow relies on this order through events.indexOf and
   * collectVars.
   */
  private final List<ProtoBpmnLogEvent> events;

  public static void show(String guid, MonitorBpmnDlg mbw) {
    new MapWinDlg(guid, mbw).open();
  }

  private MapWinDlg(String guid, MonitorBpmnDlg mbw) {
    super(mbw.LC.map, 0, 0, true);
    RunProcess rp = FDL.bpmn().process(guid);
    // A missing run passes model id -1 to svg and yields an empty log.
    String svgModel = DMUtils.toStr(FDL.bpmn().svg(rp == null ? -1 : rp.modelId));

    List<byte[]> log = rp == null ? new ArrayList<>() : rp.processLog;
    events = StreamDM.streamDM(log).map(MonitorBpmnDlg::logEvent).filterList(Objects::nonNull);
    LayoutVG hor = content.layoutHFull();

    GridFlow<ProtoBpmnLogEvent> tbl = hor.grid();
    tbl.withMargin(null, 4).setWidth("80px");
    tbl.withColCtrl(item -> IconsDM.bpmnEventIcon(item.event, 40).withCmd(() -> tbl.select(item)));
    tbl.addAll(events);

    LayoutVG centerLayout = LayoutVG.verFull();

    LayoutVG mapPanel = LayoutVG.verFull();

    LayoutVG aInfo = LayoutVG.horFull();
    centerLayout.splitVerPanel(mapPanel.ctrl(), aInfo.ctrl(), 75);

    // Rows are {name, notes, flag}; flag "1" marks a variable set by the selected event and
    // colours both of its cells.
    GridFlow<String[]> tblVars = new GridFlow<>();
    tblVars.withMargin(null, 4);
    tblVars.setSelectionMode(Grid.SelectionMode.NONE);
    tblVars.withColCtrl(s -> {
      SpanCtrl sc = SpanCtrl.of(s[0]);
      if ("1".equals(s[2]))
        Styles.setColor(sc, "#208000");
      return sc;
    }).withColCtrl(s -> {
      SpanCtrl sc = SpanCtrl.of(s[1]);
      if ("1".equals(s[2]))
        Styles.setColor(sc, "#208000");
      return sc;
    });
    hor.splitHorPanel(centerLayout.ctrl(), tblVars, 75);

    tbl.selector(item -> showRow(item, aInfo, tblVars, mapPanel, svgModel, mbw));

    tbl.selectFirst();
  }

  /**
   * Clears the info strip first. A null row, as when the selection is cleared, empties the
   * variable table and stops.
   */
  private void showRow(ProtoBpmnLogEvent row, LayoutVG layout, GridFlow<String[]> tbl, LayoutVG mapPanel, String svgModel,
      MonitorBpmnDlg mbw) {
    layout.removeAll();
    if (row == null) {
      tbl.clear(true);
      return;
    }

    layout.image(mbw.userPhotoResource(row.user).withSize(40))
        .withMargin(4, 4);
    LayoutVG ver = layout.layoutV().withWidth(200);
    String uName = row.user == -1 ? mbw.LC.system : mbw.userName(row.user);
    ver.spanBold(uName).withMargin(8, 4);
    ver.spanXS(DMUtils.strDateFull(row.date)).withMargin(8, 4);

    layout.span(MonitorBpmnDlg.parseEventInfo(row.details)).withMargin(16).withSizeFull();

    tbl.clear();
    // The table shows the variable state as of this event, listing only variables whose notes are
    // non-empty.
    Set<String> newVars = StreamDM.streamDM(row.vars).mapSet(rv -> rv.name);
    int idx = events.indexOf(row);
    Bpmn.Var[] vars = collectVars(idx);
    StreamDM.intRange(0, vars.length).withAll(i -> !vars[i].notes.isEmpty(),
        i -> tbl.add(new String[] {vars[i].name, vars[i].notes, newVars.contains(vars[i].name) ? "1" : "0"}));

    mapPanel.removeAll();
    Set<String> elems = new HashSet<>();
    if (DMUtils.isNotEmpty(row.details)) {
      // The details text is split on ==, and every piece after the first is taken as a scheme
      // element to highlight. Example: info==Task_1==Flow_2 highlights Task_1 and Flow_2. With no
      // such pieces the scheme panel stays empty.
      String[] ssplit = row.details.split("==");
      StreamDM.intRange(1, ssplit.length, i -> elems.add(ssplit[i]));
    }
    if (!elems.isEmpty())
      MonitorBpmnDlg.addSchemePng(mapPanel, svgModel, elems);

    tbl.refreshAll();
  }

  /**
   * Rebuilds the variable state up to idx by walking the events from idx back to 0 and keeping the
   * first value seen per name, so the latest assignment wins. The result is sorted by name.
   * Example: if event 0 sets x and event 2 sets x and y, idx 2 takes x from event 2. An idx of -1
   * gives an empty array.
   */
  private Bpmn.Var[] collectVars(int idx) {
    Map<String, Bpmn.Var> vars = new HashMap<>();
    StreamDM.intRange(0, idx + 1).sorted(Collections.reverseOrder())
        .map(events::get).withAll(row -> row.vars.length > 0, row -> StreamDM.cycleDM(row.vars,
            vr -> vars.putIfAbsent(vr.name, Bpmn.Var.of(vr))));
    return StreamDM.streamDM(vars.entrySet()).sorted(Map.Entry::getKey).map(Map.Entry::getValue).toArray(Bpmn.Var[]::new);
  }
}
