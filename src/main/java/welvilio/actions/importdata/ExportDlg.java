/*
 * Walks a node subtree, writes each node's card as attributes of nested "nodedata" XML elements,
 * and optionally copies attached files and their digital signatures into an export directory
 * before offering the package for download. The dialog collects the two checkbox choices, and
 * ExportImportConfig supplies the subtree root, progress, notes and a started flag that allows
 * cancelling. The export path is captured on the UI thread in worker(); the recursion then runs in
 * the thread that ImportDirSettings creates. UI updates at the end go back through ui.access.
 */
package welvilio.actions.importdata;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.Command;

import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileNode;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.Ctrls;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.ui.RES;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;

import welvilio.DmData;
import welvilio.common.FileWorker;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds per-export state in path and typesWithFiles, so each dialog instance supports one export
 * at a time.
 */
public class ExportDlg extends Dlg {
    private final ExportImportConfig config;
    private final CheckCtrl chbFiles;
    private final CheckCtrl chbSign;
    
    public static void show(long startNode){
        new ExportDlg(startNode).open();
    }

    private String path="";
    /**
     * Caches per node type whether typeFileMode is 2, so the config is asked at most once per type
     * during a run.
     */
    private final Map<Integer,Boolean> typesWithFiles=new HashMap<>();
    private final UI ui;
    private final Locale LC=Locale.OF();

    private ExportDlg(long node) {
        super(600,600);
        this.setTitle(LC.exportPackage);
        // Captured here because the worker thread later needs this UI instance for access().
        // UI.getCurrent only returns it on the request thread.
        ui=UI.getCurrent();
        
        config=new ExportImportConfig(true,null,this::worker);
        LayoutVG hor=content.layoutH(true);
        chbFiles=hor.check(LC.exportFiles,true);
        chbSign=hor.check(LC.includeSigns,false).withMargin(16);
        // Unticking file export hides the signature option and clears it, so signatures are never
        // exported without their files.
        chbFiles.withChanger((val)->{
            chbSign.setVisible(val);
            chbSign.setValue(false);
        });
        content.add(config.rootLayout);
        
        config.setNode(node);
    }
    
    private Thread worker(){
        path=RES.exportPath(); //путь берётся до запуска рабочего потока
        return ImportDirSettings.worker(ui,this::start);
    }
    
    /**
     * The root element stands for the start node, which is exported with parent -1. The download
     * and final message run inside ui.access because this code is on the worker thread. Any
     * exception leaves only a note and a log entry, with no download.
     */
    private void start(){
        config.startExport(chbFiles.getValue());
        try{
            Document xmlDoc=Ctrls.readXmlDoc("<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                "<nodedata></nodedata>");
            exportObject(xmlDoc,config.node,xmlDoc.getDocumentElement(),-1);
            ui.access((Command&Serializable)()->{
                if(config.successExport()){
                    FileWorker.downloadPackage(path,xmlDoc);
                    FDL.info(LC.completedSuccess);
                }else{
                    FDL.info(LC.stopped);
                }
            });
        }catch(Exception ex){
            config.started=false;
            config.refreshStartBtn(true);
            config.note(LC.exportError);
            DMUtils.toLog("ExportDlg.start",ex,config.node);
        }        
    }

    /**
     * Returns at once once config.started is cleared, and checks again after each child so a
     * cancel stops the whole recursion. A node with an empty card is skipped together with its
     * entire subtree. Each child gets a fresh nodedata element appended under this node's element.
     */
    private void exportObject(Document doc,long node,Element elem,long parent){
        if(!config.started) return;
        int type=FDL.node().type(node);
        Map<String,String> card=config.exportCard(node,type);
        if(DMUtils.isEmpty(card)) return;
        
        exportAttrs(elem,node,type,parent,card);
        exportFiles(elem,node,type,parent,card);
        config.exportStep(card.get("label"));

        List<Long> nodes=FDL.node().childIds(node);
        if(DMUtils.isNotEmpty(nodes)) for(Long l:nodes){ long ln=l;
            exportObject(doc,ln,childXml(doc,elem),node);
            if(!config.started) return;
        }
    }
    
    /**
     * Writes every card entry except file keys (those starting with 'F'), so file references are
     * only written by exportFiles.
     */
    private void exportAttrs(Element elem,long node,int type,long parent,Map<String,String> card){
        //атрибуты
        xmlAttr(elem,"data_id",node);
        xmlAttr(elem,"type",type);
        config.checkExportGuid(node,card.get("label"),parent,guid->xmlAttr(elem,"GUID_EV",guid));
        StreamMap.streamMap(card).filterKey(key->!fileKey(key)).forEach((key,val)->xmlAttr(elem,key,val));
    }
    
    private void exportFiles(Element elem,long node,int type,long parent,Map<String,String> card){
        //файлы файл-таблиц
        typesWithFiles.computeIfAbsent(type,key->FDL.conf().typeFileMode(type)==2);
        if(typesWithFiles.get(type)){
            List<Type> cells=FDL.node().fileAllCells(node);
            //инфо-аттрибуты
            StreamDM.streamDM(cells).
                withAll(cell->cell.order>=1000,cell->{
                    xmlAttr(elem,"CellFileName"+cell.order,cell.name);
                    xmlAttr(elem,"CellFileType"+cell.order,cell.id);
                });
            //ссылки
            fileKeys(card).forEach((key,val)->{
                // A card key such as "F3" maps to cell order 2; its value is written as-is only
                // when that cell's id is 1.
                int order=DMUtils.parseInt(key.substring(1))-1;
                if(isLinkCell(cells,order)) xmlAttr(elem,key,val);
            });
            //файлы
            if(chbFiles.getValue()){
                // The target directory depends on the parent node and the captured root path.
                String dir=config.fileDir(parent,path);
                fileKeys(card).forEach((key,val)->{
                    int order=DMUtils.parseInt(key.substring(1))-1;
                    // Only cells with id 0 are copied, and their attribute gets the file's
                    // relative path.
                    StreamDM.streamDM(cells).filter((cell)->cell.order==order&&cell.id==0).findFirst().ifPresent((Type cell)->{
                        String exportName=config.buildExportName(val,DMUtils.wrapRnd(RES.checkWrongSymbols(cell.name)),card.get("label"),dir);
                        exportFile(val,dir,order,node,exportName,fn->xmlAttr(elem,key,fn));
                    });
                });
            }
        }
    }
    
    private StreamMap<String,String> fileKeys(Map<String,String> card){
        return StreamMap.streamMap(card).filterKey(this::fileKey).filterVal(DMUtils::isNotEmpty);
    }
    
    /**
     * The XML attribute is set only after the copy succeeded and the file exists. A failed copy
     * adds a note and leaves the card key out of the element.
     */
    private void exportFile(String file,String dir,int pos,long node,String exportName,Consumer<String> toXml){
        try{
            File exportFile=new File(dir+"/"+exportName);
            if(!FDL.storage().file(FileNode.of(node,pos),exportFile)||!exportFile.exists()){ //файл не доступен
                 config.note(LC.fileNotFound+file); return;
            }
            toXml.accept(relativePath(dir,exportName));            
            if(chbSign.getValue()){ //сохранение цифровых подписей
                byte[] sign=FDL.storage().fileSigns(node,pos);
                if(!DMUtils.isEmpty(sign)){
                    // Each file with signatures gets its own SIGNS_<base name> directory next to
                    // it.
                    String signDir=dir+"/SIGNS_"+FileNode.baseName(exportName);
                    (new File(signDir)).mkdirs();
                    exportSign(file,sign,signDir);
                }
            }
        }catch(Exception ex){
            DMUtils.toLog("ExportDlg.exportFile",ex,file);
            config.note(LC.fileNotFound+file);
        }
    }
    
    /**
     * Splits the stored signature bytes into a list and writes the parts as 0.sig, 1.sig, and so
     * on. Each failed write adds its own note.
     */
    private void exportSign(String file,byte[] sign,String signDir){
        List<byte[]> sigList=DMUtils.toList(byte[].class,sign);
        AtomicInteger idx=new AtomicInteger(0);
        StreamDM.streamDM(sigList).forEach(bytes->{
            String name=signDir+"/"+idx.getAndIncrement()+".sig";
            if(!RES.writeBytes(name,bytes)) config.note(LC.sigError+file);
        });
        config.note(LC.exportedSig+file);
    }
    
    //подкаталог относительно основного
    private String relativePath(String dir,String exportName){
        // Strips the root path and its separator from dir. With path "/exp" and dir "/exp/a/b",
        // "x.pdf" becomes "a/b/x.pdf"; when dir is the root itself, only the file name remains.
        String parentPath=dir.length()>path.length()+1?dir.substring(path.length()+1):"";
        return DMUtils.isEmpty(parentPath)?exportName:parentPath+"/"+exportName;
    }

    private Element childXml(Document doc,Element parent){ //xml-дочерняя нода
        Element child=doc.createElementNS("","nodedata");
        parent.appendChild(child);
        return child;
    }
    
    /**
     * Needs a non-empty key, since charAt(0) throws on an empty string.
     */
    private boolean fileKey(String key){
        return key.charAt(0)=='F'; //ключ карточки файла int(cell)
    }
    
    private void xmlAttr(Element elem,String key,Object val){
        // Needs a non-null value, because toString is called on it directly.
        elem.setAttribute(key,val.toString());
    }
    
    private boolean isLinkCell(List<Type> cells,int order){
        return StreamDM.streamDM(cells).anyMatch((cell)->cell.order==order&&cell.id==1);
    }

    /**
     * Fields hold the default texts. OF loads the instance from DmData.LC under "export.main".
     */
    public static class Locale { //локализация
        public String exportPackage="Экспорт пакета";
        public String exportFiles="Экспорт файлов";
        public String includeSigns="включить цифровые подписи (при наличии)";
        public String completedSuccess="Экспорт завершен успешно";
        public String stopped="Экспорт остановлен";
        public String exportError="Ошибка создания файла экспорта. Обратитесь в службу поддержки";
        public String fileNotFound="Файл не доступен: ";
        public String sigError="Ошибка экспорта цифровой подписи: ";
        public String exportedSig="Экспортирована цифровая подпись: ";
        
        private static Locale OF(){ return DmData.LC("export.main",Locale.class); }
    }
    
}
