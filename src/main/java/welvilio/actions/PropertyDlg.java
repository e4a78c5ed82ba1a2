/*
 * Shows and edits the properties of one catalog node in a dialog with up to three tabs: common
 * data (type, label, service info), the node's file cells, and per-group access rights. Selecting
 * a tab clears tabContent and rebuilds that tab from the server, creating its in-memory edit
 * state. Edits stay in fields until save(), which writes them in order: label, type, files,
 * rights. Files are written only if the files tab was built (filesUndo set), and rights only if
 * the security tab was built (treeUsers set).
 */
package welvilio.actions;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.upload.receivers.FileData;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;

import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Type;
import datamaster.db.dataobjects.User;
import datamaster.db.files.FileNode;
import datamaster.db.logs.LogEvent;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.ctrl.CheckCtrl;
import datamaster.uiflow.ctrl.CheckboxCtrl;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.MemoCtrl;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ctrl.TabsCtrl;
import datamaster.uiflow.ctrl.TreeGridFlow;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.dlg.HistoryDlg;
import datamaster.uiflow.dlg.SelectorTypeAttr;
import datamaster.uiflow.dlg.UploadDlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.IconsDM;
import welvilio.admin.NodeRightsDlg;
import welvilio.card.CardWorker;
import welvilio.common.FileWorker;
import welvilio.common.SecurityItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class PropertyDlg extends Dlg {
  //=====Fields and ctor
	private final long node;
	private final int type;
	/**
	 * Bit mask of the current user's rights on the node, tested with DMUtils.checkRight: 1024
	 * gates type and label editing, 8192 the security tab, 65536 and 131072 adding and deleting
	 * file cells.
	 */
	private final long rights;
	private final String label;
  private final CardWorker cardWorker;
  private MemoCtrl taLabel;
  /**
   * -1 means no new type was picked; save() applies it only when it differs from type.
   */
  private int changedType=-1;
  /**
   * Cell order to file name as loaded, kept to detect changes; filesChanged holds the pending
   * name, where "" means cleared. Orders below 1000 are cells defined by the type, 1000 and up are
   * the node's own cells.
   */
  private Map<Integer,String> filesUndo; //order: name
  private Map<Integer,String> filesChanged;
  /**
   * Upload data per cell order for files picked in this dialog; updateFiles uploads from it for
   * copy cells.
   */
  private final Map<Integer,FileData> uploadedFiles=new HashMap<>();
  /**
   * Orders of node cells removed in the table, compacted away by updateFiles.
   */
  private Set<Integer> deleted;
  private GridFlow<Type> tblFiles;
  private TreeGridFlow<SecurityItem> treeUsers;
  private CheckboxCtrl ogRights;
  private CheckboxCtrl ogRightsFiles;
  private CheckCtrl chbChildren;
  private CheckCtrl chbSelGroup;
  /**
   * Tree item whose rights the check boxes currently show, so its edits can be written back when
   * the selection moves.
   */
  private SecurityItem oldUserGroup;
  /**
   * Group id to the rights stored on this node for that group, used to compute a user's effective
   * rights.
   */
  private Map<Long, Long> grRights;
  private final LayoutVG tabContent;

  private final Locale LC=Locale.OF();


  //=====Constructors
  public static void show(long node, CardWorker cardWorker){
    new PropertyDlg(node, cardWorker).open();
  }

  private PropertyDlg(long node, CardWorker cardWorker){
    super(750,550);
    setTitle(LC.nodeProperties+FDL.node().label(node));
    this.node=node; this.cardWorker=cardWorker;
    // Records the opening of the dialog with the node id and path before anything is shown.
    FDL.admin().writeLog(LogEvent.of(202).withId(node).withInfo(0,new String[]{FDL.node().path(node)}));

    type=FDL.node().type(node);
    label=FDL.node().label(node);
    rights=FDL.admin().nodeRights(node);
    // Choosing a tab calls selectTab, which builds that tab's content.
    TabsCtrl sheet=content.tabs(false).withSelector(this::selectTab);
    tabContent=content.layoutVFull();
    if(FDL.admin().hasRight(1L))
    	downAnchor(LC.history, ()->HistoryDlg.show(node), 300);

    sheet.withTab(LC.commonProps, "common");
    // The files tab exists only for types whose file mode is 2, and the security tab only with
    // right bit 8192.
    if(FDL.conf().typeFileMode(type)==2)
    	sheet.withTab(LC.filesSet, "files");
    if(DMUtils.checkRight(rights,8192L))
    	sheet.withTab(LC.security, "security");
  }

  /**
   * Every build starts from an empty tabContent; any id other than common or files builds the
   * security tab.
   */
  private void selectTab(String sid){
  	tabContent.removeAll();
  	if("common".equals(sid)) initCommon(); else
  	if("files".equals(sid)) initFiles();
    else initSecurity();
  }
  private void infoLabel(String caption, String data){
  	tabContent.layoutHBorder(caption).span(data).withMargin(8);
  }

  private void initCommon(){
  	LayoutVG ver=tabContent.layoutVBorder(LC.objectType);
  	ImageCtrl imType=Icons.typeIcon(type).withMargin(8,4);
  	SpanCtrl bType=SpanCtrl.of(FDL.conf().typeName(type)).withMargin(16,2).withWidthFull();
  	boolean canRename=DMUtils.checkRight(rights,1024L);
  	// The picker offers only types the parent's type allows as children; the choice is shown at
  	// once but stored in changedType, not applied until save().
  	if(canRename)
  		ver.imageEdit(()->{
  			List<Type> types=FDL.conf().allowAddTypes(FDL.node().type(FDL.node().parent(node)));
  			SelectorTypeAttr.filteredTypes(types, (type, name)->{
  				changedType=type;
  				bType.setText(name);
  				imType.withValue(FDL.conf().typeIcon(type));
  			});
  		}).withMargin(100,-20);
  	LayoutVG hor=ver.layoutH(true);
  	hor.add(imType); hor.add(bType);
  	hor=tabContent.layoutHBorder(LC.label,90);
  	taLabel=hor.memo(label).withWidthFull();
  	taLabel.setEnabled(canRename);

  	// Indices 0, 1 and 2 hold the changed date, created date and operator, so the list needs at
  	// least three entries.
  	List<String> data=FDL.node().serviceData(node);
  	infoLabel(LC.created,data.get(1));
  	infoLabel(LC.changed,data.get(0));
  	infoLabel(LC.operator,data.get(2));
  }
  /**
   * The card label is updated only after the server accepts the new label.
   */
  private void rename(){
    if(!FDL.node().setLabel(Node.of(node,taLabel.getValue())))
      FDL.error(LC.renameErr);
    else cardWorker.setNodeLabel(node,taLabel.getValue());
  }
  /**
   * On success the card's icon is changed and the card reloaded so it shows the new type.
   */
  private void changeType(int newType){
    if(FDL.node().setType(node,newType)){
      cardWorker.updateIcon(node,newType);
			cardWorker.iCard().reload();
		} else FDL.error(LC.changeTypeErr);
  }

  //=====Server
  //------Files
  private <K,V> void moveMap(Map<K,V> map, K key, K removeKey){ if(map.containsKey(removeKey)) map.put(key,map.remove(removeKey)); }
  /**
   * Runs in three phases: compact node cells around deleted ones, rewrite the node cell list, then
   * store or clear the file of each pending cell.
   */
  private void updateFiles(){
    if(!deleted.isEmpty()){ //Перемещаем и удаляем
      // Example: loaded cells 1000, 1001, 1002 with 1001 deleted. At i=1 its file is cleared, its
      // entries dropped and offset becomes 1; at i=2 cell 1002 moves to 2-1+1000=1001 along with
      // its map entries. Using 1000+i for deletion relies on loaded node cells being numbered
      // contiguously from 1000, as initFiles does.
      AtomicInteger offset=new AtomicInteger(0);
      List<Integer> temp1=new ArrayList<>(); //Последовательность индексов
      // Cells added in this session are taken from filesChanged and deleted, so they are moved too.
      Set<Integer> allKeys=new HashSet<>(filesUndo.keySet()); allKeys.addAll(filesChanged.keySet()); allKeys.addAll(deleted);
      List<Integer> keys=StreamDM.streamDM(allKeys).filter(key->key>=1000).sorted(Integer::compareTo).toList();
      StreamDM.intRange(0,keys.size(),i->{
        if(!deleted.contains(keys.get(i))){
          temp1.add(keys.get(i));
          if(offset.get()!=0){
            if(filesUndo.containsKey(keys.get(i)))
              FDL.storage().moveFileCells(node, temp1.get(temp1.size()-1), i-offset.get()+1000);
            moveMap(filesUndo,i-offset.get()+1000,keys.get(i));
            moveMap(filesChanged,i-offset.get()+1000,keys.get(i));
            moveMap(uploadedFiles,i-offset.get()+1000,keys.get(i));
          }
        } else {
          if(filesUndo.containsKey(keys.get(i))) FDL.node().setFile(FileNode.of(node,1000+i),"",0);
          filesUndo.remove(1000+i);
          filesChanged.remove(1000+i);
          uploadedFiles.remove(1000+i);
          offset.incrementAndGet();
        }
      });
    }
    //Обновляем имена
    if(!deleted.isEmpty() || filesUndo.size()!=filesChanged.size()){
      List<Type> cells=new ArrayList<>();
      tblFiles.stream().withAll(cell->cell.order>=1000 && DMUtils.isNotEmpty(cell.name),
        cell->cells.add(Type.of(LC.link.equals(DMUtils.assertNull(cell.strParam))?1:0,cell.name)));
      if(!FDL.node().setFileNodeCells(node,cells)) FDL.error(LC.fileTblErr);
    }
    //Устанавилваем файлы
    filesChanged.keySet().forEach(key->{
      String sname=filesChanged.get(key);
      FileNode fn=FileNode.of(node,key);
      if(sname.isEmpty()){ //Была очистка ячейки
        if(filesUndo.containsKey(key) && !filesUndo.get(key).isEmpty())
          FDL.node().setFile(fn,"",0);
      } else if(!filesUndo.containsKey(key) || !filesUndo.get(key).equals(sname)){
        // Type cells take their kind from the configuration, node cells from the node's own cell
        // data.
        Type ti=key<1000?FDL.conf().fileCell(type,key):FDL.node().fileCell(fn);
        if(ti!=null && ti.id==1) FDL.node().setFile(fn,sname,0); //Ссылка
        else if(!FileWorker.uploadFile(fn,sname,uploadedFiles.get(key).getFile())) //Копия
          FDL.error(LC.fileAttachErr);
      }
    });
    cardWorker.iCard().reload();
  }
  /**
   * A blank label stops the save before anything is written.
   */
  protected boolean save(){
	  if(taLabel.getValue().trim().isEmpty()){
      FDL.error(LC.noCatalogName);
      return false;
    }
    if(!label.equals(taLabel.getValue())) rename();
    if(changedType!=-1 && changedType!=type) changeType(changedType);
    // Both maps are set only once the files tab has been built.
    if(filesUndo!=null && filesChanged!=null) updateFiles();
    updateRights();
  	return true;
  }

  //------UI
  private void initFiles(){
  	// Rebuilding this tab starts a fresh edit state for files.
  	filesUndo=new HashMap<>(); filesChanged=new HashMap<>(); deleted=new HashSet<>();

    boolean bpermAdd=DMUtils.checkRight(rights,65536L),
      bpermDel=DMUtils.checkRight(rights, 131072L);
    ImageCtrl imgAddCell=tabContent.imageAdd20(LC.addFileCell);
    //Таблица
    tblFiles=tabContent.grid(true);
    // Builds each row from its cell: a header with name and kind, and a line that either offers
    // attach/add or shows the current file with a delete button. id 1 is a link cell, anything
    // else a copy.
    tblFiles.colCtrl((ValueProvider<Type, Component> & Serializable)item->{
      Type cell=(Type)item;
      boolean isCopy=cell.id!=1; //0-копия сервер, 1-ссылка файлового сервера
      LayoutVG ver=LayoutVG.ver(true).withHeight(50);
      //Заголовок + кнопка удаления
      LayoutVG top=ver.layoutH(25);
        SpanCtrl fc=top.spanBoldM(cell.name).withMargin(8).withWidthFull();
        fc.withHint((cell.order<1000?LC.constFileCell:LC.nodeFileCell) + (isCopy?" "+DMUtils.wrapRnd(LC.copy):" "+DMUtils.wrapRnd(LC.link)));
      // Only node cells can be removed; the row is dropped from the table and marked in deleted,
      // while the server is changed only in save().
      if(bpermDel && cell.order>=1000)
        top.imageDel(()->FDL.confirm(LC.delFileCell+"?",()->{
          filesChanged.remove(cell.order); deleted.add(cell.order);
          tblFiles.remove(cell);
        })).withHint(LC.delFileCell).withOpacity(false);
      //Имя файла + тип + подключение/удаление
      LayoutVG hor=ver.layoutH(25);
      // The name comes from filesChanged, so pending attachments and clears show before saving.
      String fileName=filesChanged.getOrDefault(cell.order,"");
      if(DMUtils.isEmpty(fileName))
        hor.anchor(isCopy?LC.attachFile:LC.addUrl,()->{
          // Link cells edit a text value; other cells upload a file. replace only takes effect
          // because every shown cell already has an entry in filesChanged.
          if(cell.id==1) Dlg.rename(LC.linkValue,cell.strParam,str->setCellLink(str,cell));
          else UploadDlg.file(fileData->{
            uploadedFiles.put(cell.order,fileData);
            filesChanged.replace(cell.order,fileData.getFileName());
            tblFiles.refresh(cell);
          });
        }).withMargin(8);
      else{
        hor.imageDel(()->{
          // Clearing a file is re-checked against the delete right; the clear stays pending as ""
          // in filesChanged.
          if(!DMUtils.checkRight(rights,131072L))
            FDL.error(LC.noRightsDelFile);
          else FDL.confirm(LC.delFileConfirm,()->{ //удаление
            filesChanged.replace(cell.order,"");
            tblFiles.refresh(cell);
          });
        }).withPaddingTop(2).withMargin(8).withHint(LC.delFile);
        if(isCopy) hor.add(IconsDM.fileIcon(fileName).withMargin(16));
        String info;
        // Size is taken from the uploaded file when present, else asked from the server; cells
        // whose status is not copy show the external link text instead.
        if(!LC.copy.equals(cell.strParam)) info=LC.extLink;
        else if(uploadedFiles.containsKey(cell.order)) info=uploadedFiles.get(cell.order).getFile().length()+LC.byt;
        else {
          List<String> infoData=FileWorker.fileInfo(FileNode.of(node,cell.order));
          if(DMUtils.isEmpty(infoData)) info=LC.noFile; else info=infoData.get(0)+LC.byt;
        }
        hor.span(fileName+" "+DMUtils.wrapRnd(info)).withWidthFull().withMargin(8);
      }
      return ver.ctrl();
    });
    //Добавление ячеек
    if(bpermAdd) imgAddCell.withCmd(()->FileCellDlg.show((name,tp)->{
      addFileCell(name,tp==0?LC.copy:LC.link);
      tblFiles.refreshAll();
    })); else  imgAddCell.withVisible(false);
    //Заполнение таблицы до сохранения
    List<Type> cells=FDL.conf().fileCells(type);
    if(cells!=null) StreamDM.intRange(0,cells.size(),i->addFileCell(cells.get(i),i));
    List<Type> nodeFiles=FDL.node().fileNodeCells(node);
    if(nodeFiles!=null) StreamDM.intRange(0,nodeFiles.size(),i->addFileCell(nodeFiles.get(i),i+1000));
  }

  /**
   * Status: empty cells follow their kind; with a file, kind other than 0 means link, and a kind 0
   * file whose name looks like a path is shown as relation, else copy.
   */
  private void addFileCell(Type cell, int pos){
    cell.order=pos;
    String fileName=FDL.node().file(FileNode.of(node,pos));
    filesUndo.put(pos,fileName); filesChanged.put(pos,fileName);
    if(fileName.isEmpty()) cell.strParam=cell.id==1?LC.link:LC.copy;
    else cell.strParam=cell.id!=0?LC.link:isLink(fileName)?LC.relations:LC.copy;
    tblFiles.add(cell);
  }
  /**
   * The next order is the table's highest plus one but at least 1000: an empty table gives
   * 999+1=1000, type cells 0..2 give 1000, node cells up to 1004 give 1005. It gets "" in
   * filesChanged but no filesUndo entry.
   */
  private void addFileCell(String name, String status){
    int nOrder=tblFiles.stream().mapToInt(tp->tp.order).max().orElse(999)+1;
    if(nOrder<1000) nOrder=1000;
    Type cell=new Type(); cell.order=nOrder; cell.name=name;
    cell.strParam=status; cell.id=LC.link.equals(status)?1:0;
    tblFiles.add(cell);
    filesChanged.put(nOrder,"");
  }
  /**
   * Expects a non-empty name; true for a leading backslash or a colon at index 1, as in a drive
   * path like C:\dir.
   */
  private boolean isLink(String name){
    return name.charAt(0)=='\\' || name.length()>=2 && name.charAt(1)==':';
  }

  /**
   * Builds a tree of groups (the admins group left out) with their users as children, check boxes
   * for node and file rights, an action selector, and the options that decide how save() applies
   * rights.
   */
  private void initSecurity(){
  	LayoutVG main=tabContent.layoutHFull();
    treeUsers=main.treeGrid();
    treeUsers.withWidth(250)
      .treeColStr((ValueProvider<SecurityItem,String> & Serializable)item->item.name);
    LayoutVG rNodeLayout=main.layoutV().withHeightFull().withWidth(300);
    rNodeLayout.spanBold(LC.rightsForNode);
    LayoutVG rFileLayout=main.layoutV().withHeightFull().withWidth(300);
    rFileLayout.spanBold(LC.rightsForFile);
    ogRights=rNodeLayout.checkboxCtrl();
    ogRightsFiles=rFileLayout.checkboxCtrl();
    NodeRightsDlg.initRightChecks(ogRights, ogRightsFiles);

    LayoutVG actionsLayout=tabContent.layoutHBorder(LC.runAction).withMinHeight(56);
  		ComboCtrl cb=actionsLayout.combo(true).withStrings(LC.actions).withValue(0);
  	actionsLayout.image(IconsDM.run()).withCmd(()->rightAct(cb.valueKey()));
  	//Редактирование
  	LayoutVG hor=tabContent.layoutH(30);
  	chbChildren=hor.check(LC.toSubnodes);
  	chbSelGroup=hor.check(LC.onlySelected);

    // Each selection change first stores the previous group's check boxes, then shows the new
    // item.
    treeUsers.addSelectionListener((SelectionListener & Serializable)e->
      setRights((SecurityItem)e.getFirstSelectedItem().orElse(null)));

    List<Group> groups=FDL.admin().nodeGroups(node);
    grRights=groups==null?new HashMap<>():StreamDM.streamDM(groups).toMap(gr->gr.id, gr->gr.rights);
    Map<Long,List<User>> users = FDL.admin().usersInGroups();
    StreamDM.streamDM(FDL.admin().groups()).withAll(group->!DmData.isAdmins(group.name),
      group->SecurityItem.fillUserRights(treeUsers,users,group,grRights.getOrDefault(group.id,0L)));
    treeUsers.selectFirst();
  }

  private void setRights(SecurityItem si){
    // Only groups keep edited rights; a previously shown user is not written back.
    if(oldUserGroup!=null && oldUserGroup.data instanceof Group) //сохранение правил для предыдущей группы
      ((Group)oldUserGroup.data).rights= NodeRightsDlg.collectRights(ogRights,ogRightsFiles);
    oldUserGroup=si;
    if(si==null) return;

    // Root items are groups; children are users.
    boolean parentVisible,isGroup=treeUsers.parent(si)==null;
    if(isGroup){
      parentVisible=FDL.node().parentVisible(node,((Group)si.data).id);
      // If the parent node is not visible to the group, its check boxes are hidden below.
      NodeRightsDlg.initRights(((Group)si.data).rights,ogRights,ogRightsFiles);
    } else { //пользователь
      parentVisible=true;
      List<Group> groups=FDL.admin().groups(((User)si.data).id);
      long realRights=0;
      // Members of group 1 get all 32 bits; otherwise their groups' rights are ORed, e.g. 0b0101
      // and 0b0011 give 0b0111. User rights are shown read-only.
      if(StreamDM.streamDM(groups).anyMatch(gr->gr.id==1)) realRights=0xFFFFFFFFL; //группа админов вкл.
      else for(Group gr:groups) realRights|=grRights.getOrDefault(gr.id,0L);
      NodeRightsDlg.initRights(realRights,ogRights,ogRightsFiles);
    }
    ogRights.setVisible(parentVisible); ogRightsFiles.setVisible(parentVisible);
    ogRights.setEnabled(isGroup); ogRightsFiles.setEnabled(isGroup);
  }

  private void setGroupsOldRight(){ setGroupsRightBase(0,true);}
  private void setGroupsRight(int right){ setGroupsRightBase(right,false);}
  /**
   * Sets every root group's rights to right, or with old back to the unchanged copy in extData.
   */
  private void setGroupsRightBase(int right, boolean old){
    treeUsers.children(null).forEach(goid->((Group)goid.data).rights=old?goid.extData.rights:right);
  }
  /**
   * Returns the selected group, or the group of the selected user, as [editable rights holder,
   * unchanged copy].
   */
  private List<Group> selectedGroups(){
    SecurityItem si=(SecurityItem)treeUsers.selected();
    if(si==null) return null;
    if(treeUsers.parent(si)!=null) si=(SecurityItem)treeUsers.parent(si);
    return si==null?null:Arrays.asList((Group)si.data,(Group)si.extData);
  }

  /**
   * 0/2 clear or set all for the current group, 1/3 for all groups, 4 undoes the current group and
   * 5 all groups; -1 sets every bit. Passing null to setUIRights unchecks all, a key list checks
   * all.
   */
  private void rightAct(int idx){ //idx - индекс действия в LC.actions
    // Actions on all groups run without a selection and return early.
    if(idx==1 || idx==3){
      NodeRightsDlg.setUIRights(idx==1?null:StreamDM.streamDM(ogRights.items()).mapList(item->item.key),
        idx==1?null:StreamDM.streamDM(ogRightsFiles.items()).mapList(item->item.key),ogRights,ogRightsFiles);
      setGroupsRight(idx==1?0:-1);
      return;
    }
    List<Group> gr=selectedGroups();
    if(gr==null) return;
    if(idx==0 || idx==2){
      gr.get(0).rights=idx==0?0:-1;
      NodeRightsDlg.setUIRights(idx==0?null:StreamDM.streamDM(ogRights.items()).mapList(item->item.key),
        idx==0?null:StreamDM.streamDM(ogRightsFiles.items()).mapList(item->item.key),ogRights,ogRightsFiles);
    } else {
      // Action 5 restores every group, then both cases show the selected group's unchanged rights.
      if (idx==4) gr.get(0).rights=gr.get(1).rights; //Вернуть неизмененные
      else setGroupsOldRight();
      NodeRightsDlg.initRights(gr.get(1).rights,ogRights,ogRightsFiles);
    }
  }

  /**
   * Skipped when the security tab was never built. The selected group's check boxes are captured
   * first, since they are only written back on a selection change.
   */
  private void updateRights() { //из UI
    if(treeUsers==null) return;
    if(oldUserGroup!=null && oldUserGroup.data instanceof Group)
      ((Group)oldUserGroup.data).rights=NodeRightsDlg.collectRights(ogRights,ogRightsFiles);
    updateRights(chbChildren.getValue(),chbSelGroup.getValue());
  }

  /**
   * With selGroup only the selected group is written, otherwise every root group; subNodes passes
   * the change on to subnodes.
   */
  private void updateRights(boolean subNodes, boolean selGroup){
    if(selGroup){ //Обновление для выделенной группы
      List<Group> gr=selectedGroups();
      if(gr!=null) FDL.admin().setNodeRights(gr.get(0).rights,gr.get(0).id,node,subNodes);
    } else //Обновление для всех групп
      treeUsers.children(null).forEach(oid->FDL.admin().setNodeRights(
          ((Group)oid.data).rights,((Group) oid.data).id,node,subNodes));
  }

  /**
   * An empty link is ignored; otherwise it becomes the pending value and the row is redrawn.
   */
  private void setCellLink(String link, Type cell){
    if(DMUtils.isEmpty(link)) return;
    filesChanged.put(cell.order,link);
    tblFiles.refresh(cell);
  }

  /**
   * UI texts loaded from DmData.LC under "dlg.property". link and copy also serve as status
   * markers in strParam compared with equals, and the order of actions fixes the indices rightAct
   * handles.
   */
  private static class Locale {
  	public String nodeProperties="Свойства раздела: ";
  	public String objectType="Тип объекта";
  	public String label="Метка";
  	public String history="История изменений";
  	public String commonProps="Общие свойства";
  	public String filesSet="Набор файлов";
  	public String security="Безопасность";
  	public String created="Создан";
  	public String changed="Изменен";
  	public String operator="Оператор";
  	public String renameErr="Ошибка переименования";
  	public String changeTypeErr="Ошибка изменения типа";
  	public String link="Ссылка";
  	public String fileTblErr="Ошибка работы с таблицей файлов";
  	public String fileAttachErr="Ошибка подключения файла";
  	public String noCatalogName="Название в каталоге не заполнено";
  	public String addFileCell="Добавить файловую ячейку";
  	public String constFileCell="Постоянная файловая ячейка";
  	public String nodeFileCell="Файловая ячейка раздела";
  	public String delFileCell="Удалить файловую ячейку";
  	public String copy="Копия";
  	public String attachFile="подключить файл";
  	public String addUrl="добавить ссылку";
  	public String linkValue="Значение ссылки";
  	public String noRightsDelFile="Нет прав на удаление файла";
  	public String delFileConfirm="Подключенный файл будет удален без возможности восстановления. Продолжить?";
  	public String delFile="Удалить файл";
  	public String extLink="внешняя ссылка";
  	public String byt=" байт";
  	public String noFile="файл не доступен";
  	public String relations="Связь";
    public String rightsForNode="Объект права: раздел каталога";
    public String rightsForFile="Объект права: файл";
  	public String runAction="Выполнить действие";
  	public String toSubnodes="Перенести изменения на подразделы";
  	public String onlySelected="Учитывать только выделенную группу";
  	public String[] actions={"Сбросить все права для текущей группы",
      "Сбросить все права для всех групп",
      "Установить все права для текущей группы",
      "Установить все права для всех групп",
      "Отменить изменения прав для текущей группы",
      "Отменить изменения прав для всех групп"}; //индекс-действие!

  	private static Locale OF(){return DmData.LC("dlg.property", Locale.class);}
  }
}
