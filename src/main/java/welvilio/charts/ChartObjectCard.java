/*
 * Builds one read-only card for a single row of an object-list chart. The constructor reads the
 * row's object type from cell -2 and looks up, for that type, which attribute codes the query
 * binds to each named control. Controls bound to link, file or script-type attributes are declared
 * as atp 18 entries so the form builder creates them as buttons. The card is then built from the
 * type's XML layout, with the controls named in cell -8 hidden. Each built control is then passed
 * to the setters that match its codes. Every built control that is an AbstractField is made
 * read-only at the end.
 */
package welvilio.charts;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinSession;

import datamaster.db.dataobjects.CalcAttr;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileNode;
import datamaster.db.structs.ChartQuery;
import datamaster.db.structs.RowResult;
import datamaster.uiflow.FDL;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.CKEditorCtrl;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.EditCtrl;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ui.RES;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.actions.MailDlg;
import welvilio.card.ICard;
import welvilio.common.FileWorker;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//карточка отчета
public class ChartObjectCard extends LayoutVG {
  ChartObjectCard(RowResult row, ChartQuery query, ICard iCard) {
    super(false);
    withWidthFull();
    //готовим формат отображения данных
    Script.Result erForm = new Script.Result();
    // Cell -2 must hold a non-null Integer; otherwise the unboxing cast throws and the constructor
    // fails.
    int type = (Integer) row.cell(-2);
    // Null when the query has no mapping for this type; the card is then still built from the XML,
    // but nothing is declared or filled.
    Map<String, List<Integer>> controls = query.mpTypeControls.get(type);
    if (controls != null) {
      erForm.controls = new ArrayList<>();
      // One Control entry is added for each qualifying code, so a control holding two qualifying
      // codes gets two entries with the same name. For example, codes [-6, 3] with attrTypes[3] =
      // 5 yield a single entry from the -6 code.
      controls.forEach((key, value) -> StreamDM.streamDM(value)
        .withAll(
          iattr -> iattr <= -1000 || iattr == -6 ||
            query.attrTypes.containsKey(iattr) &&
              (query.attrTypes.get(iattr) == 18 || query.attrTypes.get(iattr) == 8),
          iattr -> {
            Script.Result.Control ec = new Script.Result.Control();
            ec.atp = 18;
            ec.name = key;
            erForm.controls.add(ec);
          }));
    }
    //строим карточку
    String xml = query.xmlCards.get(type);
    List<String> notVisCtrls = (List<String>)row.cell(-8);
    // The callback lets the layout set this card's height. A null map means nothing is filled or
    // made read-only.
    Map<String, Component> allControls = FormBuilder.buildChartCard(erForm, xml, this, notVisCtrls, s -> ((HasSize) ctrl()).setHeight(s), null);
    //наполняем данными
    if (controls != null && allControls != null) {
      allControls.forEach((key, value) -> {
        // Codes are decoded into positions with an offset. The file-open range -1000 to -1999 maps
        // to -code - 1001, so -1001 gives 0 and -1005 gives 4. The download range -2000 and below
        // maps to -code - 2001. Value codes are -10 (read from cell -1) and -5 to -2, plus 0 and
        // positive attributes; code -1 is never shown.
        if (controls.containsKey(key)) {
          //ссылка
          StreamDM.streamDM(controls.get(key))
            .withAll(iattr -> iattr == -6, iattr -> setButtonLink(row.node, value, iCard));
          //иконка типа
          StreamDM.streamDM(controls.get(key))
            .withAll(iattr -> iattr == -7, iattr -> setIcon(type, value));
          //открыть поле документа
          StreamDM.streamDM(controls.get(key))
            .withAll(
              iattr -> iattr <= -1000 && iattr > -2000,
              iattr -> setFileLink(row.node, -iattr - 1001, value, iCard));
          //скачать поле документа
          StreamDM.streamDM(controls.get(key))
            .withAll(
              iattr -> iattr <= -2000,
              iattr -> setDownloadLink(iCard, row.node, -iattr - 2001, value));
          //значение поля
          StreamDM.streamDM(controls.get(key))
            .withAll(
              iattr -> iattr == -10 || (iattr != -1 && iattr >= -5),
              iattr -> setCtrlValue(iattr, iattr == -10 ? row.cell(-1) : row.cell(iattr), value, row.node, query.attrTypes.getOrDefault(iattr, 0), iCard));
        }
        //запрещаем изменять значения
        setReadOnly(value);
      });
    }
  }

  //делаем динамической
  void setDynamic() {
    ((HasSize) ctrl()).setHeight(null);
  }

  //кнопка перехода
  private void setButtonLink(long node, Object ctrl, ICard iCard) {
    // Node -1 means the row has no object, so the control gets no action.
    if (node != -1) {
      // Only buttons and anchors get navigation; other control kinds are left untouched.
      if (ctrl instanceof BtnCtrl) ((BtnCtrl) ctrl).withClick(() -> iCard.goNode(node));
      else if (ctrl instanceof AnchorCtrl) ((AnchorCtrl) ctrl).withCmd(() -> iCard.goNode(node));
    }
  }

  //кнопка файла
  private void setFileLink(long node, int pos, Object ctrl, ICard iCard) {
    if (node != -1) {
      // Code -1000 gives position -1, which is clamped here to 0, so -1000 and -1001 open the same
      // position.
      int rpos = Math.max(pos, 0);
      if (ctrl instanceof BtnCtrl)
        ((BtnCtrl) ctrl).withClick(() -> FileWorker.openFile(iCard, FileNode.of(node, rpos), true));
      else if (ctrl instanceof AnchorCtrl)
        ((AnchorCtrl) ctrl).withCmd(() -> FileWorker.openFile(iCard, FileNode.of(node, rpos), true));
      else if (ctrl instanceof DivCtrl)
        FileWorker.openPanelFile(iCard, FileNode.of(node, rpos), (DivCtrl) ctrl);
    }
  }
  
  //скачивание файла
  private void setDownloadLink(ICard iCard, long node, int pos, Object ctrl) {
    if (node != -1) {
      // As with file links, -2000 gives -1 and is clamped to 0; -2003 gives 2.
      int rpos = Math.max(pos, 0);
      if (ctrl instanceof BtnCtrl) {
        FileNode fn = FileNode.of(node, rpos);
        ((BtnCtrl)ctrl).addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
          // The resource is resolved again on every click rather than once when the card is built.
          String res = FileWorker.openFileResource(iCard, fn, true);
          UI.getCurrent().getPage().open(res);
          event.getSource().setEnabled(true);
        });
      }
    }
  }

  //установка иконки
  private void setIcon(int type, Object ctrl) {
    // Only ImageCtrl controls receive the icon; any other control bound to -7 is left as built.
    if (ctrl instanceof ImageCtrl)
      ((ImageCtrl) ctrl).withValue(FDL.conf().typeIcon(type));
  }

  //выводим значение
  private void setCtrlValue(int attr, Object oval, Object ctrl, long node, int atp, ICard iCard) {
    // sVal stays empty when the value is null, so edits, memos and spans are cleared rather than
    // left with layout text.
    String sVal = "";
    try {
      if (oval != null) {
        switch (attr) {
          case -5: { //узел
            // Code -5 shows the row node, not the cell value, but only when cell -5 itself is
            // non-null.
            sVal = DMUtils.assertNull(node);
            break;
          }
          case -2: { //тип
            sVal = FDL.conf().typeName((Integer) oval);
            break;
          }
          default: {
            // Codes -3 and -4 are formatted with the time; any attribute of type 4 gets the date
            // only.
            if (attr == -3 || attr == -4 || atp == 4) { //дата
              String format = attr == -3 || attr == -4 ? "dd.MM.yyyy HH:mm:ss" : "dd.MM.yyyy";
              sVal = DMUtils.strDate(oval, format);
              if (DMUtils.isEmpty(sVal)) sVal = DMUtils.strDate(oval, "dd.MM.yyyy"); //пустое время - показываем только дату
            } else sVal = DMUtils.assertNull(oval);
          }
        }
      }
      //выводим значение в зависимости от типа контрола
      if (ctrl instanceof ImageCtrl) {
        // Only positive attribute codes load an image; codes -10 to 0 leave the image unset.
        if (attr > 0) {
          String sf = sVal;
          // The file lookup and setSrc are queued through the session lock, not run in the current
          // call.
          VaadinSession.getCurrent().access((Command & Serializable) () -> {
            File fres = RES.imageAttr(sf, attr, node);
            ((ImageCtrl) ctrl).setSrc(fres == null ? "" : FileWorker.fileUrl(fres, fres.getName()));
          });
        }
      } else if (ctrl instanceof EditCtrl) {
        ((EditCtrl) ctrl).setValue(sVal);
      } else if (ctrl instanceof MemoCtrl) {
        ((MemoCtrl) ctrl).setValue(sVal);
      } else if (ctrl instanceof CKEditorCtrl) {
        ((CKEditorCtrl) ctrl).setValue(sVal);
        ((CKEditorCtrl) ctrl).setViewWithoutEditor(true);
      } else if (ctrl instanceof SpanCtrl) {
        // Code 0 leaves the span's layout text as it is.
        if (attr != 0) ((SpanCtrl) ctrl).setText(sVal);
      } else if (ctrl instanceof BtnCtrl || ctrl instanceof AnchorCtrl) { //кнопки
        // Codes -10 to -2 usually have no entry in attrTypes, so atp is 0 and they fall through to
        // the plain-text default.
        switch (atp) {
          case 8: { //процесс-ссылка
            // Any value that is not a Node clears the control's text.
            if (oval instanceof Node) {
              Node nd = (Node) oval;
              if (ctrl instanceof BtnCtrl) {
                ((BtnCtrl) ctrl).withClick(() -> iCard.goNode(nd.id));
                ((BtnCtrl) ctrl).setText(nd.label);
              } else {
                ((AnchorCtrl) ctrl).withCmd(() -> iCard.goNode(nd.id));
                ((AnchorCtrl) ctrl).setText(nd.label);
              }
            } else ((HasText) ctrl).setText("");
            break;
          }
          case 18: { //процесс-скрипт или стандартная кнопка
            //определяем событие и code (stdcode) по кеш-таблицам
            Runnable cmd = () -> {
              // The script id is looked up when the control is clicked, not when the card is
              // built.
              int eventId = FDL.mine().attrScriptId(attr);
              // A non-negative id runs that script for this node, passing -1 as the last argument.
              if (eventId >= 0) iCard.runAttrScript(eventId, attr, node, -1);
              else { //стандартный код связанных функций
                CalcAttr ca = FDL.conf().buttonParams(attr);
                // Missing parameters, fun -1, or a fun value not listed below leave the click
                // doing nothing.
                if (ca != null && ca.fun != -1) {
                  switch (ca.fun) {
                    case -19: {
                      List<Type> lst = FDL.conf().fileCells(FDL.node().type(node));
                      // Uses 1000 when the node's type has no file cells, or when that list is
                      // null; otherwise 0.
                      int norder = (lst == null || lst.isEmpty()) ? 1000 : 0;
                      MailDlg.file(FileNode.of(node, norder));
                      break;
                    }
                    case -18: {
                      iCard.systemCommand(1095, null, node);
                      break;
                    }
                    case -17: {
                      // The expression is parsed as an int and passed as the command argument.
                      iCard.systemCommand(1082, DMUtils.parseInt(ca.expression), node);
                      break;
                    }
                    case -12: {
                      iCard.systemCommand(1012, null);
                      break;
                    }
                    case -11: {
                      iCard.systemCommand(1014, null);
                      break;
                    }
                    case -10: {
                      iCard.systemCommand(1010, null, node);
                      break;
                    }
                    case -9: {
                      iCard.systemCommand(1028, null);
                      break;
                    }
                    case -8: {
                      iCard.systemCommand(1025, null);
                      break;
                    }
                    case -6: {
                      iCard.systemCommand(1044, DMUtils.parseInt(ca.expression), node);
                      break;
                    }
                    case -5: {
                      iCard.systemCommand(1002, null, node);
                      break;
                    }
                    case -3: {
                      iCard.saveCard();
                      break;
                    }
                  }
                }
              }
            };
            //устанавливаем действие
            if (ctrl instanceof BtnCtrl) ((BtnCtrl) ctrl).withClick(cmd);
            else ((AnchorCtrl) ctrl).withCmd(cmd);
            break;
          }
          default: { //обычное значение (строка, число, дата)
            ((HasText) ctrl).setText(sVal);
          }
        }
      }
    } catch (Exception ex) {
      // A failure is logged with the code and the text built so far. The control keeps whatever
      // was already set, and the other controls are still filled.
      DMUtils.toLog("ChartObjectCard.setCtrlValue", ex, attr, sVal);
    }
  }
  
  //устанавливаем только чтение
  private void setReadOnly(Object control) {
    // Buttons and anchors are not AbstractField, so they stay clickable.
    if (control instanceof AbstractField) ((AbstractField) control).setReadOnly(true);
  }
}
