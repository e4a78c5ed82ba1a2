/*
 * Shows a small dialog that asks for a file cell name and whether the cell is a file or a link,
 * then hands both values to the caller's callback instead of storing them itself. show is the only
 * way to open it, because the constructor is private.
 */
package welvilio.actions;

import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.RadioCtrl;
import datamaster.uiflow.dlg.Dlg;

import welvilio.DmData;

import java.util.function.BiConsumer;

public class FileCellDlg extends Dlg {

/***
 * Диалог добавления файловой ячейки (имя ячейки и тип: файл или ссылка)
***/

  //***********Workflow-controls
  private final BiConsumer<String, Integer> commandAdd;   //Обработчик добавления файловой ячейки (имя + значение радио)
  private final EditCtrl tfFile;
  private final RadioCtrl single;

  private FileCellDlg(BiConsumer<String, Integer> commandAdd) {
    super(400, 150);
    Locale LC = Locale.OF();
    setTitle(LC.addingFileCell);
    this.commandAdd = commandAdd;
    tfFile = content.edit(LC.fileCellName, "");
    // The radio starts on the file item, so the callback gets that item's key unless the user
    // switches to the link item.
    single = content.radioS().withItems(LC.file, LC.url).withStartValue(LC.file);
  }

  public static void show(BiConsumer<String, Integer> commandAdd) {
    new FileCellDlg(commandAdd).open();
  }

  @Override
  protected boolean save() {
    // The name is passed as typed, which may be empty, with the radio key; returning true lets the
    // dialog close after the callback runs.
    commandAdd.accept(tfFile.getValue(), single.valueKey());
    return true;
  }

  private static class Locale {
    public String addingFileCell = "Добавление файловой ячейки";
    public String fileCellName = "Название файловой ячейки";
    public String file = "Файл";
    public String url = "Ссылка(URL)";
    
    private static Locale OF() {
        return DmData.LC("dlg.fileCell", Locale.class);
    }
  }

}
