/*
 * Holds the UI and the running state of one export or import, which runs on a worker thread while
 * this object updates the screen. The start button toggles the run. When idle, it checks that a
 * node is chosen and that rightChecker does not veto, then starts the supplied thread and turns on
 * one-second polling so background changes reach the browser. When running, it clears started so
 * the run can stop. The worker drives export through startExport, then per object checkExportGuid,
 * exportCard, exportStep, fileDir and buildExportName, and finally successExport. Every component
 * change from the worker goes through the session lock.
 */
package welvilio.actions.importdata;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.server.Command;

import datamaster.db.files.FileNode;
import datamaster.db.logs.LogEvent;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ui.RES;
import datamaster.utils.DMUtils;

import welvilio.DmData;
import welvilio.common.NodeSelector;

import java.io.File;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Manages state and UI of the export/import process
 */
public class ExportImportConfig
  {
  /**
   * -1 means no node chosen yet; the start button refuses to run in that state.
   */
  long node=-1;
  final LayoutVG rootLayout;
          
  private final MemoCtrl notesArea;
  private final AnchorCtrl startNodeLink;
  private ProgressBar progressor;
  private final SpanCtrl progressLabel;
  private final BtnCtrl startBtn;
  
  // number of processed records
  private int counter=0;
  /**
   * Maximum folder-name length, unset (-1) until initDirLength runs in startExport, so nodeDir
   * must not be used before that.
   */
  private int dirLength=-1;

  int total=0;
  /**
   * Set by startExport and cleared by a second press of the button; successExport reports a
   * stopped export when it is false.
   */
  boolean started=false;
  /**
   * Lazily created cache of inherited attribute ids per object type, filled by inheritInit.
   */
  Map<Integer, List<Integer>> inheritAttrs=null;
  private final boolean export;
  /**
   * Relative folder path per exported node id, built parent-first by checkExportGuid and read by
   * fileDir.
   */
  private Map<Long, String> reducedPaths;
  private final Locale LC=Locale.OF();

  ExportImportConfig(boolean export, Supplier<Boolean> rightChecker, Supplier<Thread> worker)
    {
    this.export=export;

    rootLayout=LayoutVG.verFull();
    rootLayout.span(LC.object+":");
    startNodeLink=startLink(rootLayout, "", this::setNode);
    startBtn=rootLayout.btn(messageStart(), ()->
    {

    // A press during a run only clears the flag; the button text is reset later through
    // refreshStartBtn.
    if(started)
      {
      started=false;
      return;
      }

    if(node==-1)
      {
      FDL.error(LC.noParent);
      return;
      }

    // A rightChecker returning true cancels the start.
    if(rightChecker!=null && rightChecker.get())return;

    progressor.setValue(0);
    note(messageStarted());

    // The supplier yields a fresh Thread on each start, because a Java thread cannot be started
    // twice.
    worker.get().start();
    UI.getCurrent().setPollInterval(1000);
    }).asOk();
    // The progress bar is created after the button, which is safe because the button handler reads
    // it only when clicked.
    progressor=progressBar();
    rootLayout.add(progressor);
    progressLabel=rootLayout.span(LC.object).withWidthFull().withTextCenter();

    notesArea=rootLayout.memo(messageLog(), "", 300).withReadOnly(true);
    }

  private String messageStart()
    {
    return export?LC.export:LC.importS;
    }

  private String messageStarted()
    {
    return (export?LC.exportStarted:LC.importStarted)+":"+DMUtils.strDate(new Date());
    }

  private String messageLog()
    {
    return (export?LC.exportLog:LC.importLog)+":";
    }

  /**
   * Creates link for selecting initial export/import node
   *
   * @param parent   parent layouter
   * @param txt      link text
   * @param selector results action
   * @return link control
   */
  static AnchorCtrl startLink(LayoutVG parent, String txt, Consumer<Long> selector)
    {
    // The link opens NodeSelector, which hands the chosen node id to selector.
    return parent.anchor(txt, ()->NodeSelector.show(selector)).withWidthFull().withEllipsis();
    }

  /**
   * Creates progress bar
   *
   * @return progress control
   */
  static ProgressBar progressBar()
    {
    ProgressBar pb=new ProgressBar();
    pb.setSizeUndefined();
    pb.setWidth("100%");
    return pb;
    }

  /**
   * Sets export/import node id and label
   *
   * @param node node id
   */
  void setNode(long node)
    {
    this.node=node;
    // The link shows the node's full path instead of its label.
    startNodeLink.setText(FDL.node().path(node));
    }

  /**
   * Holds the session lock around component changes, since the worker thread modifies them outside
   * a request; unlocking in finally keeps the session usable if the action throws.
   */
  private static void lockedAction(Runnable action)
    {
    UI.getCurrent().getSession().getLockInstance().lock();
    try
      {
      action.run();
      }
    finally
      {
      UI.getCurrent().getSession().getLockInstance().unlock();
      }
    }

  void noteNow(String value)
    {
    note(value+": "+DMUtils.strDate(LocalDateTime.now()));
    }

  /**
   * Addes value to log with a new line
   *
   * @param value text value
   */
  void note(String value)
    {
    note(notesArea, value);
    }

  // Adds value to field with a new line (static for external use)
  static void note(MemoCtrl field, String val)
    {
    // The memo is made writable just for the append, and the first entry is written without a
    // leading newline.
    lockedAction(()->
    {
    field.setReadOnly(false);
    if(DMUtils.isEmpty(field.getValue()))
      field.setValue(val);
    else
      field.setValue(field.getValue()+"\n"+val);
    field.setReadOnly(true);
    });
    }

  /**
   * Sets 'start'/'stop' button text
   */
  void refreshStartBtn(boolean finished)
    {
    lockedAction(()->
    {
    // Shows the start text when finished and the stop text while running, re-enabling the button
    // either way.
    startBtn.setText(finished?messageStart():LC.stop);
    startBtn.setEnabled(true);
    });
    }

  /**
   * Checks is attribute inherited
   *
   * @param type object type
   * @param attr attribute id
   * @return is inherited
   */
  boolean isInherit(int type, int attr)
    {
    // Returns false when the cache is absent or the type has not been loaded by inheritInit.
    return inheritAttrs!=null && inheritAttrs.get(type)!=null && inheritAttrs.get(type).contains(attr);
    }

  /**
   * Initializes list of attributes for inheritance processing
   *
   * @param type object type
   */
  void inheritInit(int type)
    {
    if(inheritAttrs==null)
      inheritAttrs=new HashMap<>();
    // computeIfAbsent queries the configuration only once per type.
    inheritAttrs.computeIfAbsent(type, key->FDL.conf().inheritAttrs(type));
    }

  // Increases status values
  void step()
    {
    lockedAction(()->
    {
    // Progress shows the object about to be counted, e.g. counter 4 and total 10 give 0.5 and "5
    // of 10"; counter is increased afterwards, outside the lock.
    progressor.setValue((float)(counter+1)/total);
    progressLabel.setText(String.format(LC.objectOf, DMUtils.assertNull(counter+1), DMUtils.assertNull(total)));
    });
    counter++;
    }

  /**
   * Marks export/import completion, sets finish status
   */
  void finished()
    {
    lockedAction(()->
    {
    // Forces the bar to full and the label to "total of total", even when the run stopped early.
    progressor.setValue(1);
    progressLabel.setText(String.format(LC.objectOf, DMUtils.assertNull(total), DMUtils.assertNull(total)));
    });
    }

  // Specific methods for export process

  /**
   * Processes actions before object export
   *
   * @param label object label
   */
  void exportStep(String label)
    {
    // Per-object log lines are written only for exports under 100 objects, which keeps the log
    // short.
    if(total<100)
      note(LC.exportedObject+label+".");
    step();
    }

  void startExport(boolean exportFiles)
    {
    reducedPaths=new HashMap<>();
    FDL.admin().writeLog(LogEvent.of(403).withId(node).withInfo(1, FDL.node().path(node)));
    // The total counts all descendants of the chosen node, and step divides by it.
    total=FDL.node().childrenCountRec(node);
    counter=0;
    // Must run before any nodeDir call, since it sets dirLength.
    initDirLength(exportFiles);
    started=true;
    refreshStartBtn(false);
    }

  Map<String, String> exportCard(long id, int type)
    {
    inheritInit(type);
    // Inherited attributes for the type are passed to the card export; an empty card is logged but
    // still returned to the caller.
    Map<String, String> card=FDL.node().exportCard(id, inheritAttrs.get(type));
    if(DMUtils.isEmpty(card))
      note(LC.exportObjectError+id+".");
    return card;
    }

  /**
   * The chosen root gets a new package GUID, which is logged and passed to action, and its folder
   * becomes its own name; any other node's folder is its parent's path plus its own name, so
   * parents must be registered before their children.
   */
  void checkExportGuid(long id, String label, long parent, Consumer<String> action)
    {
    if(id==node)
      {
      String gd=DMUtils.randomUUID();
      note(LC.packageGuid+gd);
      note(LC.exportProcess);
      action.accept(gd);
      reducedPaths.put(id, nodeDir(label));
      }
    else
      reducedPaths.put(id, reducedPaths.get(parent)+"/"+nodeDir(label));
    }

  /**
   * Processes actions after export
   *
   * @return was completely successfully
   */
  boolean successExport()
    {
    finished();
    refreshStartBtn(true);
    if(!started)
      noteNow(LC.exportStopped);
    else
      {
      note(LC.exportServiceParams);
      noteNow(LC.exportCompleted);
      }
    // True means completed; false means the button stopped the run.
    boolean completed=started;
    started=false;
    return completed;
    }

  // Calculates maximum allowed folder label length
  private void initDirLength(boolean exportFiles)
    {
    // Depth limits the name length so nested paths stay short, e.g. maxLevel 4 gives 215/5 = 43,
    // and maxLevel 2 gives 71, which is capped to 50; without files, or with maxLevel of 1 or
    // less, the 256 start is capped to 50.
    dirLength=256;
    if(exportFiles)
      {
      int ml=FDL.node().maxLevel(node);
      if(ml>1)
        dirLength=215/(ml+1);
      }
    if(dirLength>50)
      dirLength=50;
    }

  String nodeDir(String label)
    {
    // The label is sanitized, cut to dirLength and then trimmed, so the result can be shorter than
    // dirLength.
    label=RES.checkWrongSymbols(label);
    if(label.length()>dirLength)label=label.substring(0, dirLength);
    return label.trim();
    }

  String buildExportName(String file, String cellPrefix, String label, String docDir)
    {
    String ext=FileNode.ext(file);
    // Same scheme as the dialog's static version, but the label is shortened by nodeDir, e.g.
    // "Report_1.pdf", then "Report_10.pdf" and "Report_11.pdf" when taken.
    String fileName=nodeDir(label)+cellPrefix+"."+ext;
    int i=0;
    while(new File(docDir+"/"+fileName).exists())
      {
      fileName=nodeDir(label)+cellPrefix+i+"."+ext;
      i++;
      }
    return fileName;
    }

  String fileDir(long parent, String path)
    {
    // Parent -1 means the base path itself; otherwise the parent's relative path from reducedPaths
    // is appended, and mkdirs leaves existing folders in place.
    String dir=parent==-1?path:path+"/"+reducedPaths.get(parent);
    new File(dir).mkdirs();
    return dir;
    }

  /**
   * Dialog about export/import error
   *
   * @param mess error text
   */
  void error(String mess)
    {
    error(mess, false, 0);
    }

  /**
   * Dialog about export/import error
   *
   * @param mess    error text
   * @param addDate add current date to message text
   * @param format  0/1 - error mess box, other info message box
   */
  void error(String mess, boolean addDate, int format)
    {
    // Runs through UI.access so the worker thread may call it; format 0 or 1 shows an error box,
    // any other value an info box, and the button is reset to start.
    UI.getCurrent().access((Command & Serializable)()->
    {
    note(addDate?mess+" "+DMUtils.strDate(new Date()):mess);

    if(format==0 || format==1)
      FDL.error(mess);
    else
      FDL.info(mess);
    refreshStartBtn(true);
    });
    }

  // Hierarchy import helpers

  /**
   * Processes actions before import, checks hierarchy
   *
   * @param xtype type for import
   * @return true if import can't be started
   */
  boolean importCheckStart(int xtype)
    {
    // check hierarchy
    if(xtype==-1 || xtype==0 && this.node!=0)
      {
      error(xtype==-1?LC.importBadConf:LC.importInRoot);
      return true;
      }
    int ptype=FDL.node().type(node);
    // The hierarchy check is skipped only when both the imported type and the target type are 0;
    // otherwise a missing or non-matching list of allowed types blocks the import.
    if(xtype!=0 || ptype!=0)
      {
      List<Integer> canTypes=FDL.conf().allowAddTypeIds(ptype); //Список типов, которые могут быть добавлены в текущий раздел
      if(!(canTypes!=null && canTypes.contains(xtype)))
        {
        error(LC.importHierarchy);
        return true;
        }
      }
    return false;
    }

  /**
   * Texts for the panel and log, obtained from DmData.LC under the key "export.config"; objectOf
   * takes current and total counts as its two %s arguments.
   */
  private static class Locale
    {
    public String object="Объект";
    public String objectOf="Объект: %s из %s";
    public String noParent="Не указан родительский объект";
    public String export="Экспорт";
    public String importS="Импорт";
    public String exportStarted="Запущен экспорт пакета, объект";
    public String importStarted="Начало импорта";
    public String exportLog="Журнал экспорта";
    public String importLog="Журнал импорта";
    public String stop="Остановить";
    public String exportedObject="Экспортирован объект: ";
    public String exportObjectError="Ошибка экспорта объекта: ";
    public String packageGuid="GUID пакета: ";
    public String exportProcess="Идет экспорт объектов...";
    public String exportStopped="Экспорт остановлен";
    public String exportServiceParams="Экспорт служебных параметров";
    public String exportCompleted="Экспорт завершён";
    public String importBadConf="Импорт из другой конфигурации без дополнительных настроек невозможен";
    public String importInRoot="Импорт корневого объекта возможен только в корень";
    public String importHierarchy="Произвести импорт в данный раздел невозможно из-за настроек иерархии подчиненности типов разделов";

    private static Locale OF()
      {
      return (Locale)DmData.LC("export.config", Locale.class);
      }
    }
  }
