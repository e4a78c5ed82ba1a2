/*
 * Shows a multi-select dialog of nodes and exports their attached files to a folder that is then
 * zipped. When opened with customize on, it also shows a signatures checkbox and a per-row "..."
 * link. That link opens a nested instance of the same dialog listing the node's file positions,
 * and the positions chosen there are stored in mpFilesPos under the node id. On save, the outer
 * dialog passes the selected ids, the checkbox flag and mpFilesPos to its selector. The static
 * start method is then expected to receive exactly that data.
 */
package welvilio.actions.importdata;

import com.vaadin.flow.component.grid.Grid;

import datamaster.db.dataobjects.Node;
import datamaster.db.files.FileNode;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.ui.RES;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.StreamDM;

import welvilio.DmData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class ExportFiles extends Dlg
  {
  private final GridFlow<Node> tbl;
  private CheckCtrl flagCheck;
  /**
   * Chosen file positions per node id, filled by the nested dialog; a node with no entry means all
   * its files, matching the rule in start, and choosing again replaces the earlier list.
   */
  private final Map<Long, List<Integer>> mpFilesPos=new HashMap<>();

  /**
   * Exactly one of the two callbacks is set, depending on whether the dialog lists nodes or file
   * cells, and save picks whichever is non-null.
   */
  private final Consumer<Object[]> selector;
  private final Consumer<List<Integer>> cellSelector;

  public static void showNodes(List<Node> nodes, boolean customize, Consumer<Object[]> selector)
    {
    new ExportFiles(nodes, customize, selector, null).open();
    }

  /**
   * Nested dialog whose rows are file cells with ids equal to file positions, so its selection
   * yields positions rather than node ids.
   */
  private static void showCells(List<Node> nodes, Consumer<List<Integer>> selector)
    {
    new ExportFiles(nodes, false, null, selector).open();
    }

  private ExportFiles(List<Node> nodes, boolean customize, Consumer<Object[]> selector, Consumer<List<Integer>> cellSelector)
    {
    super(600, 700);
    Locale LC=Locale.OF();
    setTitle(LC.exportFiles);
    this.selector=selector;
    this.cellSelector=cellSelector;

    LayoutVG hor=content.layoutH(30);
    hor.span(LC.selectNodes).withMargin(null, 6).withWidth(200);
    // Without customize, flagCheck stays null and flag() reports false.
    if(customize)flagCheck=hor.check(LC.includeSigns, false);

    tbl=content.grid();
    tbl.setSelectionMode(Grid.SelectionMode.MULTI);
    tbl.colString("", nd->nd.label);
    if(customize)tbl.colCtrl(50, (Node item)->AnchorCtrl.of("...").withCmd(()->fileCellSelector(item)).withFontL());
    tbl.addAll(nodes);
    // Every row starts selected, so confirming without changes exports everything.
    tbl.asMultiSelect().select(nodes);
    }

  private boolean flag()
    {
    return flagCheck!=null && flagCheck.getValue();
    }

  private List<Integer> selected()
    {
    // Ids are narrowed to int here; save widens them back to Long for node lists, while for file
    // cells they are already positions.
    return StreamDM.streamDM(tbl.multiSelected()).mapList(nd->(int)nd.id);
    }

  protected boolean save()
    {
    // The array layout is index 0 the selected node ids as List<Long>, index 1 the Boolean
    // signature flag, index 2 the mpFilesPos map itself.
    if(selector!=null)
      selector.accept(new Object[]{ StreamDM.streamDM(selected()).mapList(Integer::longValue), flag(), mpFilesPos });
    else if(cellSelector!=null)
      cellSelector.accept(selected());
    return true;
    }

  private void fileCellSelector(Node nd)
    {
    List<List<String>> files=FDL.node().files(nd.id);
    // Each file row holds its position at index 0, the stored file name at 1 (empty when no file
    // is present, so the row is skipped) and the cell label at 2, which becomes the row label.
    List<Node> fileCells=StreamDM.streamDM(files).filter(lFile->!lFile.get(1).isEmpty()).mapList(lFile->Node.of(DMUtils.parseInt(lFile.get(0)), -1, lFile.get(2)));
    // The callback keys the chosen positions by the outer node, so a later export filters that
    // node's files by them.
    showCells(fileCells, items->mpFilesPos.put(nd.id, items));
    }


/*
Непосредственно экспортирует файлы, упаковывает их в zip и возвращает путь к zip-файлу (null при ошибке)
poses - позиции файлов, включаемых в пакет, по объектам (для объектов без записи включены все файлы)
*/
  public static String start(List<Long> ids, boolean filesSign, Map<Long, List<Integer>> poses, String path)
    {
    try
      {
      // The archive sits beside the export folder, e.g. path "/tmp/exp" gives "/tmp/exp.zip".
      String zipFile=path+".zip";
      for(long id:ids)
        {
        List<List<String>> files=FDL.node().files(id);
        List<List<String>> existsFiles=StreamDM.streamDM(files).filterList(lFile->!lFile.get(1).isEmpty());
        if(DMUtils.isNotEmpty(existsFiles))
          {
          // The folder is named after the sanitized node label, so nodes with equal labels share a
          // folder and buildExportName keeps their files apart.
          String dirLabel=RES.checkWrongSymbols(FDL.node().label(id));
          String docDir=path+"/"+dirLabel;
          if(!new File(docDir).mkdirs())
            DMUtils.toLog("ExportFiles.start", "mkdirs error", docDir);
          StreamDM.streamDM(existsFiles).forEach(flArray->
          {
          int pos=DMUtils.parseInt(flArray.get(0));
          // No entry for the node exports every file; an entry exports only the listed positions,
          // and an empty list exports none.
          if(!poses.containsKey(id) || poses.get(id).contains(pos)) //Файл экспортируется?
            {
            String shortFile=buildExportName(flArray.get(1), "_"+RES.checkWrongSymbols(flArray.get(2)), dirLabel, docDir);
            File fDoc=new File(docDir+"/"+shortFile);
            // Signatures are written only when the storage call reports the file was written.
            if(FDL.storage().file(FileNode.of(id, pos), fDoc))
              if(filesSign)
                {
                byte[] sign=FDL.storage().fileSigns(id, pos);
                if(!DMUtils.isEmpty(sign))
                  {
                  List<byte[]> sigList=DMUtils.toList(byte[].class, sign);
                  AtomicInteger idx=new AtomicInteger(0);
                  StreamDM.streamDM(sigList).forEach(bytes->
                  {
                  // Signatures go to SIGNS_<exported file base name> next to the file, one
                  // numbered file per signature: 0.sig, 1.sig and so on.
                  String signDir=docDir+"/SIGNS_"+FileNode.baseName(shortFile);
                  if(!new File(signDir).mkdirs())
                    DMUtils.toLog("ExportFiles.start", "mkdirs error", signDir);
                  File fSign=new File(signDir+"/"+idx.getAndIncrement()+".sig");
                  try(FileOutputStream fos=new FileOutputStream(fSign))
                    {
                    fos.write(bytes);
                    }
                  catch(Exception ex)
                    {
                    // A failed signature write is logged and the remaining signatures and files
                    // continue.
                    DMUtils.toLog("ExportWin.exportFile.sign", ex, shortFile);
                    }
                  });
                  }
                }
            }
          });

          }
        }
      // The whole folder is zipped only after all nodes are processed; any exception before that
      // makes the method return null.
      IOWorker.zipFolder(path, zipFile);
      return zipFile;
      }
    catch(Exception ex)
      {
      DMUtils.toLog("ExportFiles.start", ex);
      }
    return null;
    }

  /**
   * Builds label + cellPrefix + extension and appends a counter until the name is unused, e.g.
   * "Doc_Scan.pdf", then "Doc_Scan0.pdf", "Doc_Scan1.pdf".
   */
  private static String buildExportName(String file, String cellPrefix, String label, String docDir)
    {
    String ext=FileNode.ext(file);
    String prefix=RES.checkWrongSymbols(label)+cellPrefix;
    String fileName=prefix+"."+ext;
    int i=0;
    while(new File(docDir+"/"+fileName).exists())
      {
      fileName=prefix+i+"."+ext;
      i++;
      }
    return fileName;
    }

  /**
   * Dialog texts, obtained from DmData.LC under the key "export.files"; the initializers hold the
   * Russian defaults.
   */
  public static class Locale
    {
    public String exportFiles="Экспорт файлов";
    public String selectNodes="Выберите объекты для экспорта";
    public String includeSigns="Включить цифровые подписи (при наличии)";

    private static Locale OF()
      {
      return (Locale)DmData.LC("export.files", Locale.class);
      }
    }
  }
