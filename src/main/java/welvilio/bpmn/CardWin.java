/*
 * Opens a 700-wide dialog with the given title and height and lets the BpmnCard fill its content.
 */
package welvilio.bpmn;

import datamaster.uiflow.dlg.Dlg;

public class CardWin extends Dlg {
  public static void show(BpmnCard cc, String title, int height) {
    CardWin win = new CardWin(title, height);
    win.open();
    cc.show(win.content);
  }

  private CardWin(String title, int height) {
    super(title, 700, height, true);
  }
}
