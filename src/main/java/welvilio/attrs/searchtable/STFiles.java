/*
 * Shows a card's file table in a Vaadin grid and connects every file action to it. load builds the
 * grid through the base class, then adds the context menu, optional drag-and-drop upload, rows,
 * footer and profile-saving listeners. addCol picks a cell renderer for each column from the
 * column's intParam1. Renderers and menu commands all address a file as a FileNode built from the
 * card node and the row's position id. They act through FDL services and FileWorker, then refresh
 * the grid or reload the card so cells re-read the stored state. The comment helpers are static so
 * other callers can reuse them.
 */
package welvilio.attrs.searchtable;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.grid.contextmenu.GridMenuItem;
import com.vaadin.flow.component.grid.contextmenu.GridSubMenu;
import com.vaadin.flow.function.ValueProvider;

import datamaster.db.dataobjects.Table;
import datamaster.db.dataobjects.Type;
import datamaster.db.dataobjects.User;
import datamaster.db.files.FileCheck;
import datamaster.db.files.FileNode;
import datamaster.db.structs.DataTable;
import datamaster.db.structs.RowResults;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.ContextMenuCtrl;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ctrl.UploadCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.dlg.UploadDlg;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.IconsDM;
import welvilio.actions.CommentDlg;
import welvilio.actions.FileCellDlg;
import welvilio.actions.FileRightsDlg;
import welvilio.actions.LoadVersionDlg;
import welvilio.actions.MailDlg;
import welvilio.actions.SignaturesInfo;
import welvilio.actions.VersionsDlg;
import welvilio.attrs.AttrControl;
import welvilio.attrs.AttrSearchTable;
import welvilio.common.FileWorker;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.function.Consumer;

// ==================== Файловая таблица ============================
@SuppressWarnings("serial")
public class STFiles extends STBase {

    public STFiles(AttrSearchTable attrST, AttrControl attrControl) {
        super(attrST, attrControl);
    }

    // Загрузка атрибута
    @Override
    public void load(RowResults stRes, boolean filter) {
        // The base load must run first: it creates table and tableCols, which every following step
        // uses.
        super.load(stRes, filter);

        // Контекстное меню
        if (canChange()) {
            // With no selected row the menu gets position -1, which showMenu treats as the
            // table-level menu (entries keyed "-1") instead of a per-file menu.
            table.contextMenu(cm -> showMenu(cm, table.selected() == null ? -1 : (int)DMUtils.lastLong(table.selected())),
                             this::showHeaderMenu);
            // Drop upload is only set up outside filter mode, because it re-parents the grid into
            // an upload control inside the surrounding DivCtrl.
            if (!filter) {
                // Таблица дроп
                initDragDropFiles();            
            }
        }
        // Rows are parsed against tableCols, so the columns added through addCol must already
        // exist; an empty result just leaves the grid without rows.
        if (!stRes.isEmpty())
            table.addAll(stRes.parseFileRows(tableCols)); // данные
        // Footer, resize and reorder listeners are attached after the data so that loading rows
        // does not trigger profile saves.
        setFooter(true, null);

        // Параметры Grid
        table.addColumnResizeListener(event -> saveProfile());
        table.addColumnReorderListener(event -> saveProfile(event.getColumns()));

        // Стиль таблицы
        Styles.setLineHeight(table, 13);
        
        // Start widths are applied last, once all columns and the line height are in place.
        initStartWidths();
    }
    
    // Добавление колонки
    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    void addCol(Table.Col col) {
        // The chosen renderer depends on col.intParam1: -7 info link, -8 attach or delete link, -9
        // signature panel, -13 comments, -6 and -12 file name with icon, anything else a plain
        // value (shown in megabytes for -10).
        String name = setColName(col.caption);
        Grid.Column<Object[]> column;
        if (col.intParam1 == -7) {
            // info
            column = table.colCtrl((ValueProvider<Object[],Object> & Serializable) data-> {
                Object[] row = (Object[]) data;
                // Each renderer runs again whenever the grid redraws, so file state is read fresh
                // from FDL.node() on every draw rather than cached in the row.
                int rowId = (int)DMUtils.lastLong(row);
                boolean oEmpty = DMUtils.emptyObject(row[col.col]);
                FileNode fn = FileNode.of(node(), rowId);
                // An empty cell still gets a link object, but with empty text, so nothing
                // clickable shows while the column layout stays the same.
                return link(oEmpty ? "" : LC.info, () -> fileInfo(fn, FDL.node().file(fn)));
            });
        } else if (col.intParam1 == -8) {
            // attach
            column = table.colCtrl((ValueProvider<Object[],Object> & Serializable) data-> {
                Object[] row = (Object[]) data;
                // Without change rights the attach column shows an empty span rather than hiding
                // the column.
                if(!canChange()) return SpanCtrl.of("");
                int rowId = (int)DMUtils.lastLong(row);
                FileNode fn = FileNode.of(node(), rowId);
                Type tpFile = FDL.node().fileCell(fn);
                // A cell type with id 1 is a link cell, whose value is text edited in place
                // instead of an uploaded file.
                boolean isLink = tpFile != null && tpFile.id == 1; // ячейка-ссылка
                
                boolean oEmpty = DMUtils.emptyObject(row[col.col]);
                // Right 65536 gates attaching and 131072 gates deleting; an empty cell needs the
                // first, a filled cell needs the second, otherwise nothing is shown.
                boolean bpermAdd = card().checkRight(65536L);
                boolean bpermDel = card().checkRight(131072L);
                if((oEmpty && !bpermAdd) || (!oEmpty && !bpermDel)) return SpanCtrl.of("");
                
                return link(oEmpty ? LC.attach : (isLink?LC.change : LC.del), () -> {
                    // The file name is read again at click time, so the branch follows the stored
                    // value even if the row data is stale.
                    String fname = FDL.node().file(fn);
                    if(DMUtils.isEmpty(fname)) {
                        if(isLink) {
                            // For a link cell both attach and change open the same rename dialog,
                            // store the text with version argument 0L and reload the card.
                            Dlg.rename(LC.linkValue, fname, str->{
                                FDL.node().setFile(fn, str, 0L);
                                card().reload();
                            });
                        } else UploadDlg.file(fileData-> card().uploadFile(fn, fileData, true));
                    } else {
                        // The link text was chosen from row data while the checks here use the
                        // current name; a filled file without delete right only reports an error.
                        if (!bpermDel) FDL.error(LC.noRightsDelFile);
                        else if(isLink) {
                            Dlg.rename(LC.linkValue, fname, str->{
                                FDL.node().setFile(fn, str, 0L);
                                card().reload();
                            });
                        } else FDL.confirm(LC.delFileConfirm, ()->{
                            FDL.storage().removeSign(fn);
                            FDL.node().setFile(fn, "", -1L);
                            card().saveCard();
                        });
                    }
                });
            });
        } else if (col.intParam1 == -9) {
            // sign проверка и подписание подписями
            column = table.colCtrl((ValueProvider<Object[],Object> & Serializable) data-> {
                Object[] row = (Object[]) data;
                // The signature panel needs only the position id; it looks up the file and its
                // signature itself.
                return sigPanel((int)DMUtils.lastLong(row));
            });
        } else if (col.intParam1 == -13) {
            // comments
            column = table.colCtrl((ValueProvider<Object[],Object> & Serializable)data-> {
                Object[] row = (Object[]) data;
                // The cell holds comments as XML; DataTable.COMMENTS().fromXml turns it into the
                // list that setComment renders and later appends to.
                String comment = DMUtils.assertNull(row[col.col]);
                LayoutVG commentLayout = LayoutVG.verFull();
                setComment(commentLayout, (int)DMUtils.lastLong(row), DataTable.COMMENTS().fromXml(comment));
                return commentLayout.ctrl();
            });
        } else if (col.intParam1 != -6 && col.intParam1 != -12) {
            // простое значение, размер (-10) в Mb
            column = table.addColumn((ValueProvider<Object[],Object> & Serializable) data-> {
                Object[] row = (Object[]) data;
                // Only -10 columns go through megabytes, which still converts only when the
                // caption names megabytes.
                return col.intParam1 == -10 ? megabytes(col.col, row[col.col]) : row[col.col];
            });
        } else {
            // файл - картинка рядом
            column = table.colCtrl((ValueProvider<Object[],Object> & Serializable) data-> {
                Object[] row = (Object[]) data;
                int rowId = (int)DMUtils.lastLong(row);
                FileNode fn = FileNode.of(node(), rowId);
                // The cell text is the stored file name; its icon is chosen from that name by
                // IconsDM.fileIcon.
                String fileName = DMUtils.assertNull(row[col.col]);
                LayoutVG cellLayout = LayoutVG.horFull();
                cellLayout.image(IconsDM.fileIcon(fileName));
                cellLayout.span(fileName).withMargin(4);
                // A single click only selects the row, since the custom layout would otherwise
                // swallow grid selection; a double click opens the file.
                cellLayout.withClick(dblClick-> {
                    if(dblClick) FileWorker.openFile(card(), fn, true);
                    else table.select(row);
                });
                // файл в работе у пользователя
                String workUser = FDL.node().hasWorkingVersions(fn);
                if(DMUtils.isNotEmpty(workUser)) {
                    LayoutVG workLayout = cellLayout.layoutV();
                    workLayout.image(IconsDM.inWork());
                    SpanCtrl sc = workLayout.span(workUser);
                    Styles.setColor(sc, "gray");
                    cellLayout.withHeight(50);
                }
                return cellLayout.ctrl();
            });
        }
        // Sorting is turned off for every column type, since most cells are components built per
        // draw.
        column.setSortable(false); // нет сортировки
        setColParams(column, name, col, false);
    }
 
    // Заполнить контекстное меню (работа с файлами)
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void showMenu(GridContextMenu<Object[]> menu, int pos) {
        List<Object[]> lst = null;
        // A negative intParam1 asks for a menu defined for the attribute; -1 with no such
        // definition falls back to the built-in menu with value 127.
        int aParam = intParam1();
        if(aParam < 0) lst = AttrSearchTable.tableMenu(attr(), null, null);
        if (aParam == -1 && lst == null) aParam = 127;
        
        String cmStyleCss = Styles.standartCss(1); // Единый класс кнопок
        
        // Any other negative value with no menu definition leaves the menu empty.
        if(aParam < 0) {
            // свое меню
            if(lst == null) return;
            String sm;
            // Definition rows keyed "-1" describe the menu shown without a selected row; the first
            // other row describes the per-file menu. Only the first match is used, and an empty
            // string means no menu.
            if(pos == -1) sm = (String)StreamDM.streamDM(lst).filter(olst->"-1".equals(olst[0].toString()))
                    .mapFirst(olst->olst[1].toString(),"");
            else sm = (String)StreamDM.streamDM(lst).filter(olst->!"-1".equals(olst[0].toString()))
                    .mapFirst(olst->olst[1].toString(),"");
            if(DMUtils.isEmpty(sm)) return; // пустое меню
            FileNode fn = FileNode.of(node(), pos);
            ContextMenuCtrl.GridCM<Object[]> gcm = ContextMenuCtrl.GridCM.of(menu);
            if(DMUtils.isNotEmpty(cmStyleCss)) gcm.setClassName(cmStyleCss);
            gcm.construct(sm, null, -1L);
            // systemItems maps each built menu item to its command code; every item is either
            // removed or wired to runCommand, so the visible menu matches the rights checked here.
            gcm.systemItems.forEach((cmi, value)-> {
                // проверка ограничений
                boolean isVisible = false;
                switch (value) {
                case 1003: // переименование
                case 1045: // подписка
                case 1092: // права на файл
                    // Rename, subscription and file rights need right 1048576 on this file node;
                    // download, mail and open need 262144; card rights are checked separately for
                    // add and delete. A card in the trash shows none of them.
                    isVisible = card().notInTrash() && FileWorker.checkFileNodeRight(card(), 1048576L, fn);
                    break;
                case 1086: // скачать
                case 1089: // почта
                case 1091: // открыть
                    isVisible = card().notInTrash() && FileWorker.checkFileNodeRight(card(), 262144L, fn);
                    break;
                case 1087: // версии
                case 1088: // загрузить версию
                case 1094: // работа с файлом
                case 1099: // добавить ячейку
                    isVisible = card().notInTrash() && card().checkRight(65536L) 
                            && FileWorker.checkFileNodeRight(card(), 262144L, fn) ;
                    break;
                case 1090: // удаление
                case 1100:
                    isVisible = card().notInTrash() && card().checkRight(131072L);
                    break;
                // Codes without a case stay invisible and are removed.
                default:
                    break;
                }
                if(value==1045) {
                    // The subscription caption is flipped before the visibility test, so it reads
                    // unsubscribe when the current user is already subscribed (checkFileRight with
                    // 2 returns true).
                    Boolean bres = FDL.admin().checkFileRight(fn, 2);
                    cmi.setText(bres!=null && bres ? LC.unSubscribe : LC.subscribe); // сменим название подписки
                }
                
                if(!isVisible) gcm.removeItem(cmi);
                else {
                    cmi.addMenuItemClickListener((ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<Object[]>> & Serializable)event-> runCommand(value, pos));
                    // The work-with-file item gets a submenu whose entries depend on whether the
                    // file already has a working version.
                    if(value.intValue()==1094) initWorkedMenu(cmi, pos);
                }
            });
        } else {
            ContextMenuCtrl.GridCM<Object[]> gcm = ContextMenuCtrl.GridCM.of(menu);
            if(DMUtils.isNotEmpty(cmStyleCss)) gcm.setClassName(cmStyleCss);
            // The built-in menu is built from aParam, the card id and the position, and filters
            // its own items through the card-right callback.
            gcm.constructFileTable(aParam, card().id(), pos, LC.signature, rght-> card().checkRight(rght));
            // Built-in items are not filtered again here; each is wired straight to runCommand
            // with the same position.
            gcm.systemItems.forEach((key,value)->key.addMenuItemClickListener((ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<Object[]>> & Serializable)event->
                runCommand(value, pos)
            ));
        }
    }
    
    // Исполнение команды из меню
    private void runCommand(int command, int pos) {
        // pos may be -1 for table-level commands such as sign all or add cell; those ignore fn.
        FileNode fn = FileNode.of(node(), pos);
        switch (command) {
        case 1003: // переименование
            String cellName = cellName(pos);
            Dlg.rename(LC.dictVal, cellName, valueStr-> {
                // A failed setFileCell shows an error and skips the reload, so the old name stays
                // on screen.
                if(!FDL.node().setFileCell(fn, valueStr)) FDL.error(LC.renameErr);
                else card().reload();
            });
            break;
        case 1045: // подписка
            Boolean bres = FDL.admin().checkFileRight(fn, 2);
            // Subscribes when checkFileRight returns null or false, otherwise unsubscribes; the
            // call is a toggle of the current state.
            boolean sub = bres==null || !bres;
            FDL.admin().subscribeFile(FDL.node().file(fn), sub, node());
            FDL.info(sub ? LC.subscribedFile : LC.unsubscribedFile);
            break;
        case 1091: // открыть
            FileWorker.openFile(card(), fn, true);
            break;
        case 1090: // удаление
        case 1100:
            // Cells below position 1000 are never deleted here; only cells at 1000 and above are
            // removed after confirmation.
            if (pos >= 1000) { // исключаем старые поля
                FDL.confirm(String.format(LC.delFileNameConfirm, cellName(pos)), ()-> {
                    FileWorker.delFileCell(fn);
                    card().reload();
                });
            }
            break;
        case 1092: // права на файл
            String fileName = FDL.node().file(fn);
            // The rights dialog only opens for a cell that has a file attached; an empty cell does
            // nothing.
            if(DMUtils.isNotEmpty(fileName)) FileRightsDlg.show(node(), pos, cellName(pos), fileName);
            break;
        case 1084: // подписать
            // Signing refreshes the grid afterwards so the signature column redraws with the new
            // state.
            FileWorker.signFile(LC.signature, fn, table::refreshAll);
            break;
        case 1085: // подписать все
            FileWorker.signFiles(LC.signature, node(), table::refreshAll);
            break;
        case 1086: // скачать
            fileName = FDL.node().file(fn);
            if(DMUtils.isEmpty(fileName)) {
                FDL.error(LC.fileNotAttached);
                return;
            }
            // An empty version string downloads the current file rather than a specific version.
            downloadVersion("", pos);
            break;
        case 1087: // версии
            VersionsDlg.show(card(), fn);
            break;
        case 1088: // загрузить версию
            LoadVersionDlg.show(card(), fn, cellName(pos), "");
            break;
        case 1089: // почта
            MailDlg.file(fn);
            break;
        case 1099: // добавить ячейку
            FileCellDlg.show((cellName1, cellType)-> {
                 // A new cell changes the card's structure, so the whole card is reloaded rather
                 // than only the grid refreshed.
                 FileWorker.addFileCell(node(), cellName1, cellType);
                 card().reload();
            });
            break;
        case 1097: // проверить подписи
            checkSign(pos);
            break;
        case 1098: // удалить подписи
            removeSign(pos);
            break;           
        default:
        }
    }
    
    // Подменю для взятия файла в работу
    private void initWorkedMenu(GridMenuItem<Object[]> item, int pos) {
        FileNode fn = FileNode.of(node(), pos);
        // An empty list means nobody has the file in work; otherwise the first entry is the
        // version used for upload and check-in.
        List<String> chVersions = FDL.node().workingVersion(fn);
        if (DMUtils.isEmpty(chVersions)) {
            ((GridSubMenu)item.getSubMenu()).addItem(LC.takeToEdit, event-> {
                // Taking the file into work creates a new version and downloads it right away; an
                // empty version string means creation failed and nothing is downloaded.
                String sversion = FileWorker.addVersion(fn, "");
                if (DMUtils.isNotEmpty(sversion)) downloadVersion(sversion, pos);
            });
        } else {
            ((GridSubMenu)item.getSubMenu()).addItem(LC.uploadFile, event-> {
                // Uploads during work go into the working version's node, not into the current
                // file.
                UploadDlg.file(fileData-> FileWorker.uploadFile(FileNode.of(node(), pos, chVersions.get(0)),
                            fileData.getFileName(), fileData.getFile()));
            });
            ((GridSubMenu)item.getSubMenu()).addItem(LC.checkIn, event-> {
                String cellname = cellName(pos);
                LoadVersionDlg.show(card(), fn, cellname, chVersions.get(0), lvf-> {
                    FileWorker.endWorkVersion(lvf.version, FileNode.of(node(), pos, chVersions.get(0)),
                            lvf.actual, lvf.notes, lvf.file);
                        // Example: cell name "report.doc" with a new actual version whose name
                        // ends in "docx" is renamed to "report.docx", keeping everything up to the
                        // last dot. A cell name without an extension is left unchanged.
                        if (lvf.actual) { // проверим что расширение старого имени совпадает с текущей версией
                            String ext1 = FileNode.ext(FDL.node().fileVersion(FileNode.of(node(), pos, lvf.version)));
                            String ext2 = FileNode.ext(cellname);
                            if (DMUtils.isNotEmpty(ext2) && !ext1.equalsIgnoreCase(ext2)) {
                                FDL.node().setFileCell(fn, cellname.substring(0, cellname.lastIndexOf(".") + 1) + ext1);
                            }
                        }
                        // The reload is inside the dialog callback, so it runs only after the
                        // check-in dialog returns a result.
                        card().reload();
                });
            });
        }
    }
    
    // Получить имя поля файла по позиции
    private String cellName(int pos) {
        // Cells defined for the card type take precedence; positions beyond that list are cells
        // added to this node.
        List<Type> alist = FDL.conf().fileCells(card().type()); // описание ячеек по типу карточки
        Type pt;
        if (alist != null && alist.size() > pos) {
            pt = FDL.conf().fileCell(card().type(), pos); // описание ячеек по типу карточки
        } else {
            // Node cells are stored from 1000 up, so a small position is shifted: pos 3 with only
            // two type cells looks up 1003. A missing definition yields an empty name.
            if (pos < 1000) pos += 1000;
            pt = FDL.node().fileCell(FileNode.of(node(), pos));
        }
        return pt == null ? "" : pt.name;
    }
    
    // Загрузить версию в работу
    private void downloadVersion(String version, int pos) {
        // The resource for the chosen version is opened through the current UI's page, so this
        // must run on a UI thread.
        String res = FileWorker.openFileResource(card(), FileNode.of(node(), pos, version), true);
        UI.getCurrent().getPage().open(res);
    }
    
    // Создание ссылки на документ
    private AnchorCtrl link(String text, Runnable bRun) {
        return AnchorCtrl.of(text).withCmd(bRun).withAllStyle(table.getLinkStyle());
    }

    // проверка на размер столбца в Mb
    private Object megabytes(int col, Object data) {
        // Converts only when the caption mentions megabytes and the cell is not empty; anything
        // else is returned as is.
        if ((DMUtils.checkContains(tableCols.get(col).caption, "мб") || DMUtils.checkContains(tableCols.get(col).caption, "mb"))
                && !DMUtils.emptyObject(data)) {
            try {
                // Размер в M
                long lbt = Long.parseLong(data.toString());
                // Bytes become megabytes rounded to two decimals: 1572864 gives
                // 100*1572864/1024/1024 = 150, then 150/100 = 1.5, returned as "1.5".
                data = Double.toString(Math.round(100 * lbt / 1024. / 1024.) / 100.);
            } catch (Exception e) {}
        }
        return data;
    }
    
    // Информация о файле
    private void fileInfo(FileNode fn, String name) {
        Type tpFile = FDL.node().fileCell(fn);
        String mess;
        // For a link cell the stored name is the link value itself, so it is shown without
        // querying file info.
        if(tpFile != null && tpFile.id == 1) {
            mess = name; // ссылка
        } else {
            List<String> info = FileWorker.fileInfo(fn);
            if(DMUtils.isEmpty(info)) mess = LC.fileNotFound;
            else {
                mess = LC.fileName + name;
                // The info list is read by position: size first, then created and changed times
                // when present.
                if(DMUtils.isNotEmpty(info)) mess += "\n"+LC.size+": "+info.get(0) + " "+LC.byteS;
                if(info.size()>1) mess += "\n"+LC.created+": "+info.get(1);
                if(info.size()>2) mess += "\n"+LC.changed+": "+info.get(2);
            }
        }
        FDL.info(mess);        
    }
    
    // Колонка комментариев
    public static LayoutVG commentCell(LayoutVG commentLayout, List<Object[]> comments, Runnable show) {
        // Passing null creates a new vertical layout 50 high; an existing layout is cleared and
        // refilled, so repeated calls replace the cell contents instead of adding to them.
        if(commentLayout == null) {
            commentLayout = LayoutVG.ver(true).withHeight(50);
        }
         commentLayout.removeAll();
         Locale LC = Locale.OF();
        if(DMUtils.isNotEmpty(comments)) {
            // автор и дата последнего
            Object[] lastComment = comments.get(comments.size()-1);
            LayoutVG hor = commentLayout.layoutH(true);
            LayoutVG leftLayout = hor.layoutV(true);
            // Index 1 is the field saveComment fills with the author name.
            SpanCtrl sc = leftLayout.span(DMUtils.assertNull(lastComment[1]));
            Styles.setColor(sc, "purple");
            sc = leftLayout.spanXS(DMUtils.assertNull(lastComment[3])); 
            Styles.setColor(sc, "grey");
            leftLayout.span(LC.commentsTotal+comments.size());
            
            // текст
            LayoutVG rightLayout = hor.layoutV().withHeightFull().withMinWidth(200); 
            rightLayout.span(DMUtils.assertNull(lastComment[2]))
                .withMargin(4,4,4,null);
        } else {
            SpanCtrl sc = commentLayout.span(LC.addCommentInfo).withWidthFull(); 
            Styles.setColor(sc, "grey");
        }
        SpanCtrl commentShowComments = commentLayout.span("\u25BC").withHeight(10).withMinHeight(10).withRightAlign()
            .withMargin(null, DMUtils.isEmpty(comments) ? null : -18, 4,4);
        Styles.setCursorPointer(commentShowComments);
        // The arrow is the only control that opens the full comment list; show is supplied by the
        // caller.
        commentShowComments.addClickListener(event-> show.run());
        
        return commentLayout;
    }
    
    // Имя пользователя в комментариях (фамилия и инициалы)
    public static String userName(User user) {
        if(DMUtils.isNotEmpty(user.name)) {
            // Splits on dots or whitespace; exactly three parts become "Surname F.M.", for example
            // "Surname First Middle" gives "Surname F.M.". Any other count keeps the full name,
            // and an empty name falls back to the login.
            String[] ssplit = user.name.split("\\.|\\s+");
            return ssplit.length == 3 ? ssplit[0]+" "+ssplit[1].charAt(0)+"."+ssplit[2].charAt(0)+"." : user.name;
        }
        return user.login;
    }
    
    // Отображение комментария одной строки
    private void setComment(LayoutVG commentLayout, int pos, List<Object[]> comments) {
        // The show callback captures the same layout and list, so the form can redraw this cell
        // after saving.
        commentCell(commentLayout, comments, ()->showForm(commentLayout, pos, comments));
    }

    // Отображение формы редактирования всех комментариев
    private void showForm(LayoutVG commentLayout, int pos, List<Object[]> comments) {
        // The dialog is editable only when the table can change and a card is present.
        CommentDlg commentWin = new CommentDlg(comments, canChange() && card()!= null);
        
        commentWin.addOpenedChangeListener(e-> {
            // Saving happens when the dialog closes; saveComment ignores empty text, so closing
            // without writing stores nothing.
            if(!e.isOpened()) {
                saveComment(commentWin.newText, comments, dtCommentsXML-> {
                    FDL.node().setFileComment(FileNode.of(node(), pos), dtCommentsXML);
                    // The cell is redrawn from the same list, which saveComment has already
                    // appended the new entry to.
                    setComment(commentLayout, pos, comments);// обновить ячейку
                });
            }
        });
        commentWin.open();
    }
    
    // Сохранить обновленный комментарий
    public static void saveComment(String newText, List<Object[]> comments, Consumer<String>saveXml) {
        if(DMUtils.isEmpty(newText)) return;
        User ui = FDL.admin().user(false);
        // The new entry is appended to the caller's list in place, with current user id, short
        // name, current date and text, then the whole list is serialized to XML.
        comments.add(new Object[] {ui.id, userName(ui), DMUtils.strDate(LocalDateTime.now()), newText});
        saveXml.accept(DataTable.COMMENTS().toXml(comments));
    }

    // File drop
    private void initDragDropFiles() {
        Component cParent = (Component) table.getParent().orElse(null);
        // Drop upload only works when the grid sits directly in a DivCtrl; otherwise the grid is
        // left as is.
        if(!(cParent instanceof DivCtrl)) return;
        DivCtrl div = (DivCtrl)cParent;
        
        // Size and position are read before the grid is detached, then moved onto the upload
        // control that takes the grid's place.
        String sWidth = table.getWidth();
        String sHeight = table.getHeight();
        String sTop = Styles.elemCss(table, "top");
        String sLeft = Styles.elemCss(table, "left");
        String sRight = Styles.elemCss(table, "right");
        String sBottom = Styles.elemCss(table, "bottom");
        
        div.remove(table);
        
        table.setSizeFull();
        Styles.remove(table, "top", "left", "right", "bottom");
        // The negative margins counter the upload control's own padding so the grid still fills
        // the same area.
        table.withMargin(-18,-46);
    
        UploadCtrl upld = UploadCtrl.fileTable();
        upld.setHeight(sHeight);
        upld.setWidth(sWidth);
        // Label, icon and button are replaced with empty spans so only the grid is visible; with
        // auto upload a drop starts immediately.
        upld.setDropLabelIcon(SpanCtrl.of(""));
        upld.setDropLabel(SpanCtrl.of(""));
        upld.setUploadButton(SpanCtrl.of(""));
        upld.setAutoUpload(true);
        Styles.set(upld, "border", "none");
        if(DMUtils.isNotEmpty(sTop)) Styles.set(upld, "top", sTop);
        if(DMUtils.isNotEmpty(sLeft)) Styles.set(upld, "left", sLeft);
        if(DMUtils.isNotEmpty(sRight)) Styles.set(upld, "right", sRight);
        if(DMUtils.isNotEmpty(sBottom)) Styles.set(upld, "bottom", sBottom);
                
        // The grid element is appended inside the upload element, so files dropped onto the grid
        // reach the upload.
        upld.getElement().appendChild(table.getElement());
        upld.withFinishedFile(fd-> {
            List<Type> fList = FDL.node().fileNodeCells(node());
            // The new cell's position is computed before the cell is added: with two existing node
            // cells the upload targets 1002, and with none 1000.
            int nOrder = fList == null ? 1000 : 1000+fList.size();
            // The cell is created under the uploaded file's name with type 0; an upload failure
            // shows an error, but the card is reloaded either way.
            FileWorker.addFileCell(node(), fd.getFileName(), 0);// закладываем имя ячейки
            if(!FileWorker.uploadFile(FileNode.of(node(), nOrder), fd.getFileName(), fd.getFile()))
                FDL.error(LC.loadFileErr);
            card().reload();
        });

        div.add(upld);
    }
    
    // Часть для подписи под файлом
    private Component sigPanel(int order) {
        LayoutVG layout = LayoutVG.verFull();
        FileNode fn = FileNode.of(node(), order);
        // Files that are absent or cannot be signed get an empty panel, so the signature column
        // stays blank.
        FileCheck fOrig = FDL.storage().checkFile(fn); // файл
        if(fOrig==null || !fOrig.canSign()) return layout.ctrl(); // нет то и подписи
        // The signature is checked as a companion "SIG" node at the same position.
        FileCheck fch = FDL.storage().checkFile(FileNode.of(node(), order, "", "SIG")); // подпись
        boolean hasSig = fch != null && fch.canSign();
        
        // permit 65536 прикрепление файла
        // permit 131072 удаление файла ведет к удалению подписи
        boolean bpermAdd = card().checkRight(65536L);
        if(hasSig) {
            // With a signature present the panel offers check, re-sign when adding is allowed, and
            // delete when deleting is allowed.
            layout.anchor(LC.signedCheck, ()-> checkSign(order)).withAllStyle(table.getLinkStyle());
            LayoutVG hor = layout.layoutH(true);
            if (bpermAdd) {
                hor.anchor(LC.sign,()-> {
                     FileWorker.signFile(LC.signature, fn, table::refreshAll);
                }).withMargin(null, null, 8, null).withAllStyle(table.getLinkStyle());
            }
            boolean bpermDel = card().checkRight(131072L);
            if(bpermDel) hor.anchor(LC.signDel, ()-> removeSign(order)).withAllStyle(table.getLinkStyle());
        } else {
            layout.span(LC.fileNotSigned);
            if(bpermAdd) layout.anchor(LC.sign,()->{
                FileWorker.signFile(LC.signature, fn, table::refreshAll);
            }).withAllStyle(table.getLinkStyle());
        }
        return layout.ctrl();
    }
    
    // Проверить имеющиеся у файла подписи
    private void checkSign(int order) {
        FileNode fn = FileNode.of(node(), order);
        // An empty result is reported as no valid signatures; otherwise each signature can be
        // removed by id, with the delete right passed to the dialog.
        List<List<byte[]>> data = FDL.storage().checkSign(fn);
        if(DMUtils.isEmpty(data)) {
            FDL.error(LC.signNotValid);
        } else {
            SignaturesInfo.show(data, card().checkRight(131072L), id-> {
                FDL.storage().removeSign(fn, id);
                table.refreshAll();
            });
        }
    }
    
    // Удалить все подписи
    private void removeSign(int order) {
        // Nothing happens on "no"; on "yes" the result is reported and the grid refreshed in
        // either case.
        FDL.confirmYesNo(LC.delSignsConfirm, val->{
            if(val) {
                if(FDL.storage().removeSign(FileNode.of(node(), order)))
                    FDL.info(LC.signsDeleted);
                else FDL.errorDb();
                 table.refreshAll();
            }            
        });
    }

}
// ====================== end of Файловая таблица ==============================
