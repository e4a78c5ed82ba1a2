/*
 * Maps numeric command ids to actions on the current card, the catalog tree and application
 * dialogs, and decides whether the controls bound to each command are shown or enabled. Callers
 * use the static run and checkAccess methods with an id. That id is resolved once to an enum
 * constant, cached in commandsById, and then dispatched to the constant's own run or checkAccess
 * override. Each run receives the ICardWorker, a node id where -1 means "use the current card",
 * and a loosely typed tag whose meaning differs per command. Access checks come in a card-based
 * form and a node-based form. Both end in setAccess, which toggles visibility, or in setNavAccess,
 * which toggles enabled state.
 */
package welvilio.actions;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasEnabled;
import com.vaadin.flow.component.UI;

import datamaster.db.dataobjects.Bpmn;
import datamaster.db.files.FileNode;
import datamaster.uiflow.FDL;
import datamaster.uiflow.actions.BuildInfoDlg;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.dlg.HistoryDlg;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.DmData;
import welvilio.attrs.AttrBase;
import welvilio.attrs.AttrSearchTable;
import welvilio.bpmn.TaskDlg;
import welvilio.card.ICard;
import welvilio.card.ICardWorker;
import welvilio.common.FileWorker;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Системные команды для работы с карточками / узлами дерева
 */
public enum SystemCommands {
    /**
     * Fallback for ids that match no constant: run does nothing, and the inherited checks either
     * leave controls untouched (card form) or hide them (node form).
     */
    UNDEFINED(-1) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
        }
    },
    /**
     * BACK and FORWARD move through the worker's card history, and their buttons are enabled only
     * while the history has a step in that direction.
     */
    BACK(1057) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            w.historyCards().back();
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setNavAccess(w.historyCards().hasBack(), ctrls);
        }
    },
    FORWARD(1058) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            w.historyCards().forward();
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setNavAccess(w.historyCards().hasForward(), ctrls);
        }
    },
    /**
     * The six NAV_* constants share navNode and setNavAccess and differ only by their id, which
     * the card itself interprets as the navigation direction.
     */
    NAV_FIRST(1059) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            navNode(w);
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setNavAccess(card, ctrls);
        }
    },
    NAV_PREV(1060) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            navNode(w);
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setNavAccess(card, ctrls);
        }
    },
    NAV_NEXT(1061) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            navNode(w);
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setNavAccess(card, ctrls);
        }
    },
    NAV_LAST(1062) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            navNode(w);
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setNavAccess(card, ctrls);
        }
    },
    NAV_DOWN(1063) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            navNode(w);
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setNavAccess(card, ctrls);
        }
    },
    NAV_UP(1064) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            navNode(w);
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setNavAccess(card, ctrls);
        }
    },
    SAVE(1065) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            w.iCard().saveCard();
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            // Visibility only; passing null for enabled leaves the control's enabled state as it
            // was.
            setAccess(card.notInTrash() && card.checkRight(32768L), null, ctrls);
        }
    },
    ADD_NODE(1000) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            w.create(node);
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setAccess(card.canAdd() && card.checkRight(4096L), null, ctrls);
        }

        // Node-based variant used when no card is open, checking the same right bit 4096 against
        // the given node through the admin service.
        @Override
        void checkAccess(long node, List<Object> ctrls) {
            setAccess(FDL.admin().hasNodeRight(4096L, node), null, ctrls);
        }
    },
    DEL(1002) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            // With no explicit node and a tree tag, a multi-selection of two or more nodes is
            // deleted as a batch after one confirmation, each node with its own parent; a single
            // selection falls through to the single-node path below.
            if (node == -1 && tag instanceof CatalogTree) {
                List<Long> nodes = ((CatalogTree) tag).focused();
                if (nodes != null && nodes.size() > 1) {
                    FDL.confirm(Locale.OF().delAllSelConfirm, () ->
                            nodes.forEach(inode -> w.delete(inode, FDL.node().parent(inode), true))
                    );
                    return;
                }
            }

            // Example: node -1 while the card has id 42 gives idn 42; an explicit node 7 is used
            // as is.
            long idn = node == -1 ? w.iCard().id() : node;

            // With neither a node nor an open card there is nothing to delete, so the command
            // delegates to id 1057, which resolves to BACK.
            if (idn == -1) {
                of(1057).run(w, -1, null);
                return;
            }

            FDL.confirm(String.format(Locale.OF().delCard, FDL.node().label(idn)),
                    () -> w.delete(idn, FDL.node().parent(idn), true));
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setAccess(card.notRoot() && card.checkRight(2048L), null, ctrls);
        }

        @Override
        void checkAccess(long node, List<Object> ctrls) {
            // Node ids 0 and 1 are never deletable here, whatever rights the user has.
            setAccess(node > 1 && FDL.admin().hasNodeRight(2048L, node), null, ctrls);
        }
    },
    PROPERTY(1010) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            // The right is checked again for the resolved node, because the node passed in may
            // differ from the card that checkAccess evaluated.
            node = node == -1 ? w.iCard().id() : node;

            if (node == -1) {
                return;
            }

            if (FDL.admin().hasNodeRight(4194304L, node)) {
                w.properties(node);
            } else {
                FDL.error(Locale.OF().noRightsOp);
            }
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setAccess(card.id() != -1 && card.notInTrash() && card.checkRight(4194304L), null, ctrls);
        }

        @Override
        void checkAccess(long node, List<Object> ctrls) {
            setAccess(FDL.admin().hasNodeRight(4194304L, node), null, ctrls);
        }
    },
    RENAME(1003) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            if (w.iCard().id() != -1) {
                // The tag's text is passed when present; otherwise the current label of the card's
                // node is passed to rename.
                w.rename(tag != null ? tag.toString() : FDL.node().label(w.iCard().id()));
            }
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            // Card id 1 is excluded from renaming, in addition to trash and right checks.
            setAccess(card.id() != 1L && card.notInTrash() && card.checkRight(1024L), null, ctrls);
        }

        @Override
        void checkAccess(long node, List<Object> ctrls) {
            setAccess(FDL.admin().hasNodeRight(1024L, node), null, ctrls);
        }
    },
    CUT(1004) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            ((CatalogTree) tag).copyClick(1);
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setAccess(card.notRoot() && card.checkRight(2048L) && card.checkRight(1024L), null, ctrls);
        }
    },
    COPY(1005) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            ((CatalogTree) tag).copyClick(2);
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setAccess(card.notRoot() && card.checkRight(2097152L), null, ctrls);
        }
    },
    PASTE(1006) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            ((CatalogTree) tag).pasteClick();
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            // Visibility depends on the card and its rights, while enabled state comes from the
            // worker's enablePaste, so the button can be shown but inactive.
            setAccess(card.id() != 1L && card.notInTrash() && card.checkRight(4096L), w.enablePaste(), ctrls);
        }
    },
    RESTORE(1007) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            long idn = w.iCard().id();
            // Restoring is automatic only when the node's former parent is known (non-negative)
            // and that parent is not itself deleted.
            long oldParent = FDL.node().oldParent(idn);
            if (oldParent < 0L || FDL.node().isDeleted(oldParent)) {
                FDL.error(Locale.OF().restoreOnlyManual);
                return;
            }

            // The tree is updated only after the move succeeds: the restored node is shown again
            // and the trash view is refreshed.
            if (w.move(idn, oldParent, 1L)) {
                ((CatalogTree) tag).restore(idn);
                ((CatalogTree) tag).refreshTrash();
            } else {
                FDL.error(Locale.OF().restoreErr);
            }
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setAccess(w.canRestore(card.id()), null, ctrls);
        }
    },
    CLEAR_TRASH(1008) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            // After confirmation the trash is cleared inside Dlg.thread with a wait window. The
            // refresh runs through Dlg.finishThread only after clearTrash has returned.
            FDL.confirm(Locale.OF().clearTrash,
                    () -> Dlg.thread(waitWin -> {
                        FDL.node().clearTrash();
                        Dlg.finishThread(waitWin, () -> w.refreshTrash(tag));
                    }));
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            // Shown only while the open card has id 1 and the user holds right bit 2048.
            setAccess(card.id() == 1L && card.checkRight(2048L), null, ctrls);
        }
    },
    DOCUMENT_VIEW(1021) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            // A null tag selects file index 0; otherwise the tag must be an Integer file index for
            // the current card.
            FileWorker.openFile(w.iCard(), FileNode.of(w.iCard().id(), tag == null ? 0 : (int) tag), true);
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setAccess(card.notInTrash() && card.checkRight(262144L), null, ctrls);
        }
    },
    EXIT(1020) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            UIData.data().exit();
        }
    },
    ABOUT(1034) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            AboutDlg.show();
        }
    },
    VERSION(1035) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            BuildInfoDlg.show();
        }
    },
    HELP(1033) {
        @SuppressWarnings("ResultOfMethodCallIgnored")
        @Override
        void run(ICardWorker w, long node, Object tag) {
            try {
                long role = FDL.roleID();
                String path = new File(UIData.data().realPath()).getAbsolutePath();
                // Inside a servlet container path the folder is taken beside webapps. Example:
                // "/opt/srv/webapps/app" gives "/opt/srv/" + "/conf/datamaster/". Outside one, the
                // real path itself is used.
                String folderName = path.contains("webapps") ? path.substring(0, path.indexOf("webapps")) + "/conf/datamaster/" : path + "/";
                File helpFile = null;
                // A role-specific file named db_role.pdf (for example db "x" and role 3 give
                // "x_3.pdf") is preferred, and the plain db.pdf is used when it is absent or no
                // role is set.
                if (role != -1) {
                    helpFile = new File(folderName + FDL.db() + "_" + role + ".pdf");
                    if (!helpFile.exists()) {
                        helpFile = null;
                    }
                }
                if (helpFile == null) {
                    helpFile = new File(folderName + FDL.db() + ".pdf");
                }
                if (helpFile.exists()) {
                    FileWorker.downloadFile(helpFile, helpFile.getName());
                } else {
                    FDL.info(Locale.OF().noHelp);
                }
            } catch (Exception ex) {
                // Any failure while resolving or sending the file is only logged; the user sees no
                // message.
                DMUtils.toLog("SystemFuncts.HELP", ex);
            }
        }
    },
    ADD_NODE_CATALOG(1001) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            // The tag is expected to be an int that is handed to newCard.
            w.newCard((int) tag);
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setAccess(card.canAdd() && card.checkRight(4096L), null, ctrls);
        }
    },
    ADMIN(1032) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            UI.getCurrent().navigate("admin");
        }
    },
    CHANGE_PASSWORD(1043) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            w.changePwd();
        }
    },
    SEARCH_QUERY(1025) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            w.find("");
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setAccess(true, null, ctrls);
        }
    },
    WORD_REPORTS(1044) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            w.wordReport(node, tag);
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setAccess(true, null, ctrls);
        }
    },
    BPMN_START(1082) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            node = node == -1 ? w.iCard().id() : node;

            // Nothing happens unless a node can be resolved and the tag holds a non-negative
            // process id.
            if (node == -1 || tag == null || (int) tag < 0) {
                return;
            }

            int processId = (int) tag;

            // If the silent start fails, the process definition is looked up and a task dialog is
            // opened for it. An unknown process id yields no dialog and no message.
            if (FDL.bpmn().startSilent(processId, node)) {
                FDL.info(Locale.OF().processStarted);
            } else {
                Bpmn item = FDL.bpmn().item(processId);
                if (item != null) {
                    TaskDlg.show(processId, item.name);
                }
            }
        }
    },
    REPORTS(1028) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            w.structReports();
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setAccess(true, null, ctrls);
        }
    },
    NAVIGATOR(1018) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            w.navigator();
        }
    },
    SIDE_MENU(1019) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            w.sideMenu();
        }
    },
    IMPORT_DIR(1012) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            // The admin right is checked before the worker action runs; -1 is passed as the import
            // argument here, while IMPORT_SCANS passes the tag.
            exportImport(64L, () -> w.importDir(-1));
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setAccess(true, null, ctrls);
        }
    },
    EXPORT_PACKAGE(1014) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            exportImport(256L, w::exportRun);
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setAccess(true, null, ctrls);
        }
    },
    IMPORT_PACKAGE(1011) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            exportImport(128L, w::importRun);
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setAccess(true, null, ctrls);
        }
    },
    ST_SORT(1080) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            if (w != null && w.iCard() != null && w.iCard().id() != -1) {
                FDL.confirm(Locale.OF().levelOrderConfirm, w::sortChildren);
            }
        }

        @Override
        void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
            setAccess(card.id() != -1 && card.notInTrash() && card.checkRight(4194304L), null, ctrls);
        }
    },
    TABLE_EXPORT(1075) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            // Works only when the tag is the table attribute itself; any other tag is ignored.
            if (tag instanceof AttrSearchTable) {
                ((AttrSearchTable) tag).printTable();
            }
        }

        // Overrides the default node check, which would hide the controls, so node-based checks
        // leave them unchanged.
        @Override
        void checkAccess(long node, List<Object> ctrls) {
            // controls are left as they are
        }
    },
    EXPORT_FILES(1093) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            if (tag instanceof AttrSearchTable) {
                ((AttrSearchTable) tag).exportFiles();
            } else {
                // Besides a table object, an Integer tag is accepted as an attribute index on the
                // current card and resolved to its table.
                if (tag instanceof Integer) {
                    ICard icard = w.iCard();
                    AttrBase attr = icard.attr((int) tag);
                    if (attr instanceof AttrSearchTable) {
                        ((AttrSearchTable) attr).exportFiles();
                    }
                }
            }
        }

        @Override
        void checkAccess(long node, List<Object> ctrls) {
            setAccess(FDL.admin().hasNodeRight(262144L, node), null, ctrls);
        }
    },
    ACTION_LOG(1095) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            // Falls back to the current card's id only when no node is given and a card exists;
            // otherwise the node value, possibly -1, is passed through.
            HistoryDlg.show(node == -1 && w.iCard() != null ? w.iCard().id() : node);
        }
    },
    IMPORT_SCANS(1100) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            ICard icard = w.iCard();

            // Requires three card rights plus the same admin right 64 that IMPORT_DIR checks.
            if (!icard.checkRight(4096L) || !icard.checkRight(32768L) ||
                    !icard.checkRight(65536L) || !FDL.admin().hasRight(64L)) {
                FDL.error(Locale.OF().noRightsOp);
                return;
            }

            // The card is saved before the directory import starts.
            icard.saveCard();
            w.importDir((int) tag);
        }
    },
    IMPORT_CSV(1101) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
        }
    },
    MASTER_DATA(1102) {
        @Override
        void run(ICardWorker w, long node, Object tag) {
            w.masterData();
        }
    };
    /**
     * Executes the command; every constant must supply it, even as an empty body.
     */
    abstract void run(ICardWorker w, long node, Object tag);

    /**
     * Numeric command id used for lookup, and by navNode and setNavAccess as the navigation code
     * sent to the card.
     */
    private final int id;

    SystemCommands(int id) {
        this.id = id;
    }

    /**
     * Linear search over all constants, returning UNDEFINED when no id matches; commandsById
     * caches the result so each id is searched once.
     */
    private static SystemCommands of(int id) {
        return StreamDM.streamDM(values()).filterFirst((curr) -> curr.id == id, UNDEFINED);
    }

    /**
     * Lazily filled cache from id to constant; unknown ids are cached as UNDEFINED too.
     */
    private static final Map<Integer, SystemCommands> commandsById = new ConcurrentHashMap<>();

    public static void run(int id, ICardWorker w, long node, Object tag) {
        // computeIfAbsent guarantees that the following get never returns null, since of always
        // yields a constant.
        commandsById.computeIfAbsent(id, (key) -> of(id));
        commandsById.get(id).run(w, node, tag);
    }

    public static void checkAccess(int id, ICardWorker w, ICard card, List<Object> controls) {
        commandsById.computeIfAbsent(id, (key) -> of(id));
        commandsById.get(id).checkAccess(w, card, controls);
    }

    /**
     * Node-based check for tree contexts; constants without an override hide all given controls.
     */
    public static void checkAccess(int id, long node, List<Object> controls) {
        commandsById.computeIfAbsent(id, (key) -> of(id));
        commandsById.get(id).checkAccess(node, controls);
    }

    /**
     * Default for the node form: hide every control, so only commands that override it appear in
     * node-based menus.
     */
    void checkAccess(long node, List<Object> ctrls) {
        setAccess(false, null, ctrls);
    }

    /**
     * Default for the card form: leave the controls exactly as they are.
     */
    void checkAccess(ICardWorker w, ICard card, List<Object> ctrls) {
    }

    /**
     * Shared gate for import and export: the action runs only when the user holds the given admin
     * right, and otherwise an error message is shown.
     */
    void exportImport(long right, Runnable act) {
        if (FDL.admin().hasRight(right)) {
            act.run();
        } else {
            FDL.error(Locale.OF().noRightsOp);
        }
    }

    void navNode(ICardWorker w) {
        // The card translates this constant's id into a target node; -1 means there is no target
        // in that direction and no navigation happens.
        long node = w.iCard().navigate(id);
        if (node != -1) {
            w.goNode(node);
        }
    }

    /**
     * Delegates to the boolean form using whether the card has a neighbour for this constant's id.
     */
    void setNavAccess(ICard card, List<Object> ctrls) {
        setNavAccess(card.hasNavNode(id), ctrls);
    }

    /**
     * Only ImageCtrl controls are affected; other controls in the list are skipped.
     */
    static void setNavAccess(boolean en, List<Object> ctrls) {
        StreamDM.streamDM(ctrls)
                .filter(ctrl -> ctrl instanceof ImageCtrl)
                .withMap(ctrl -> (ImageCtrl) ctrl, btn -> {
                    // The opacity flag is the inverse of enabled, so a disabled button gets true
                    // and an enabled one gets false.
                    btn.withOpacity(!en);
                    btn.setEnabled(en);
                });
    }

    /**
     * Null for either flag means "leave that property unchanged"; list entries that are not Vaadin
     * components are ignored.
     */
    private static void setAccess(Boolean vis, Boolean en, List<Object> ctrls) {
        ctrls.forEach(ctrl -> {
            if (ctrl instanceof Component) {
                if (vis != null) {
                    ((Component) ctrl).setVisible(vis);
                }
                // Enabled state is changed only for components that implement HasEnabled.
                if (ctrl instanceof HasEnabled && en != null) {
                    ((HasEnabled) ctrl).setEnabled(en);
                }
            }
        });
    }

    /**
     * User-facing messages; the initializers give the default text for each field.
     */
    private static class Locale {
        public String delAllSelConfirm = "Удалить все выделенные в дереве объекты?";
        public String delCard = "Удалить карточку '%s'?";
        public String noRightsOp = "Недостаточно прав для выполнения операции. Обратитесь в службу поддержки";
        public String restoreOnlyManual = "Восстановление узла возможно только вручную";
        public String restoreErr = "Ошибка восстановления";
        public String clearTrash = "Очистить корзину?";
        public String noHelp = "Справка не подключена";
        public String levelOrderConfirm = "Текущий порядок узлов на уровне будет потерян. Продолжить?";
        public String processStarted = "Процесс запущен";

        /**
         * Resolved through DmData.LC under the key "system.commands" on every call; callers do not
         * keep the result.
         */
        public static Locale OF() {
            return DmData.LC("system.commands", Locale.class);
        }
    }
}
