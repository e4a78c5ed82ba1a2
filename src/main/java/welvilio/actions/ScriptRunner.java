/*
 * Runs server-side scripts for UI actions and type events and carries their results through the
 * Vaadin UI. run decodes an action code into a system command or a script by id or attribute;
 * runTypeScript runs event scripts synchronously, while runtAttrIdScript usually runs them on a
 * worker thread behind a wait dialog. Every Script.Result reaches postScriptResult, which for
 * interactive modes performs a UI step and later calls resume with the paused ScriptRun, repeating
 * until a non-interactive result arrives. Nested scripts wait on scriptsStack and findStack, and
 * attr -2 marks a type-event chain that ends in postTypeScript instead of postAttrIdScript.
 */
package welvilio.actions;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.server.Command;

import datamaster.db.dataobjects.Script;
import datamaster.db.dataobjects.Type;
import datamaster.db.files.FileNode;
import datamaster.db.script.ScriptRun;
import datamaster.uiflow.FDL;
import datamaster.uiflow.UtilConsts;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.dlg.Dlg;
import datamaster.uiflow.dlg.UploadDlg;
import datamaster.uiflow.ui.RES;

import welvilio.DmData;
import welvilio.attrs.AttrSearchTable;
import welvilio.card.CardWorker;
import welvilio.card.ICard;
import welvilio.card.ICardWorker;
import welvilio.card.ModalWin;
import welvilio.common.FileWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static datamaster.utils.DMUtils.assertNull;
import static datamaster.utils.DMUtils.entry;
import static datamaster.utils.DMUtils.isEmpty;
import static datamaster.utils.DMUtils.isNotEmpty;
import static datamaster.utils.DMUtils.parseInt;
import static datamaster.utils.DMUtils.thread;
import static datamaster.utils.StreamDM.streamDM;
import static datamaster.utils.StreamMap.streamMap;

/**
 * One runner serves one card worker; its stacks, modal list, tag, callback and wait dialog are
 * per-instance state shared by callbacks running on the worker thread or inside UI.access.
 */
public class ScriptRunner {
    private final ICardWorker iCardWorker;
    /**
     * Set when a background script starts and cleared by closeWaitDlg only once scriptsStack is
     * empty; while it is non-null, resume runs the continuation inline instead of opening another
     * dialog.
     */
    public Dialog waitDlg = null;
    /**
     * Each entry is a paused outer script with the attr it resumes with, pushed by mode 4 and
     * popped when the nested script ends; while it is non-empty, runtAttrIdScript skips card
     * collection and runs synchronously.
     */
    private Stack<Map.Entry<ScriptRun, Integer>> scriptsStack = null;
    /**
     * Modal windows currently open, kept current by each window's opened-change listener;
     * postReload does nothing while any remain.
     */
    private final List<ModalWin> modals = new ArrayList<>();
    /**
     * Mode 3 pushes attr here; the next non-interactive result pops one entry and then falls
     * through to the normal finishing step.
     */
    private Stack<Integer> findStack = null;
    /**
     * Context passed to run; postReload reloads it when it is an AttrSearchTable.
     */
    private Object tag = null;
    /**
     * Receives the boolean result of a type-event script.
     */
    private Consumer<Boolean> postScript;
    /**
     * Shared by all sessions; the signing callbacks of modes 9 and 10 resume only while the
     * current FDL.guid() is in this set, and remove it so each callback resumes once.
     */
    public static final Set<String> waitGuids = ConcurrentHashMap.newKeySet();
    // result modes that need a UI step before the script goes on
    private final static Set<Integer> interactive = Set.of(1, 2, 3, 4, 5, 11, 6, 7, 8, 9, 10, 12, 22, 23);

    public ScriptRunner(ICardWorker iCardWorker) {
        this.iCardWorker = iCardWorker;
    }

    /**
     * parseActionCode yields a pair: [0] picks the kind (0 system command, 1 script id, 2
     * attribute), [1] carries the value; for example {2, 57} runs attribute 57's script with id
     * -1, and any other kind does nothing.
     */
    public void run(String info, String code, boolean toolbar, long node, Object tag) {
        this.tag = tag;
        int[] iAction = UtilConsts.parseActionCode(code, toolbar);
        if (iAction[0] == 0)
            SystemCommands.run(iAction[1], iCardWorker, node, tag);
        else if (iAction[0] == 1)
            runtAttrIdScript(info, iAction[1], -1, node, -1);
        else if (iAction[0] == 2)
            runtAttrIdScript(info, -1, iAction[1], node, -1);
    }

    public void runSystemCommand(int command, Object tag, long node) {
        SystemCommands.run(command, iCardWorker, node, tag);
    }

    public boolean runTypeScript(long node, int event, Consumer<Boolean> postScript) {
        return runTypeScript(node, -1, event, null, postScript);
    }

    /**
     * Events 1, 3, 5, 6, 9, 11 and 12 run without card values; every other event gets them.
     */
    private boolean needData(int event) {
        return event != 3 && event != 5 && event != 6 &&
                event != 1 && event != 11 && event != 12 && event != 9;
    }

    /**
     * Runs on the calling thread and returns false only when no result comes back. Null values in
     * card are dropped; without card the worker's scriptCard is used.
     */
    public boolean runTypeScript(long node, int type, int event, Map<Integer, Object> card, Consumer<Boolean> postScript) {
        this.postScript = postScript;
        Map<Object, Object> scriptData = null;
        if (needData(event))
            scriptData = card != null ?
                    streamMap(card).filterVal(Objects::nonNull).toMap(key -> key, val -> val) :
                    iCardWorker.scriptCard();
        // Event 9 first runs the same event on every descendant with type -1, ignoring their
        // results, and only then on the node itself.
        if (event == 9) {
            List<Long> children = FDL.node().allChildren(node);
            streamDM(children).forEach(child -> FDL.mine().runScript(ScriptRun.ofMode(child, -1, event)));
        }
        ScriptRun scriptRun = ScriptRun.ofMode(node, type, event).withCard(scriptData);
        Script.Result sr = FDL.mine().runScript(scriptRun);
        if (sr == null) return false;
        // A mode-1 question pauses the chain; the reply resumes with attr -2 so the final result
        // returns to postTypeScript, and postScript is kept for it.
        if (sr.resMode == 1) {
            FDL.confirmYesNo(processReturnMessage(sr), val -> resume(sr.script.withResumeReply(val), -2));
            return true;
        }
        postTypeScript(sr, event);
        this.postScript = null;
        return true;
    }


    /**
     * Failures carrying a message or error code are shown. On event 4 a message starting with '?'
     * is asked as a yes/no question instead, and the answer is inverted: yes gives postScript
     * false.
     */
    private void postTypeScript(Script.Result sr, int event) {
        if (!sr.result() && (isNotEmpty(sr.message) || sr.error > 0)) {
            if (event == 4 && isNotEmpty(sr.message) && sr.message.charAt(0) == '?') {
                // The answer comes after runTypeScript has cleared the field, so it is kept here.
                Consumer<Boolean> post = postScript;
                FDL.confirmYesNo(sr.message.substring(1), val -> post.accept(!val));
                return;
            }
            FDL.info(processReturnMessage(sr));
        }
        // Called after any info dialog has been opened; receives sr.result() as is.
        if (postScript != null) postScript.accept(sr.result());
    }

    /**
     * attr -2 continues a type-event chain synchronously; any other attr goes through
     * runEventThread as a resume.
     */
    public void resume(ScriptRun script, int attr) {
        if (attr == -2)
            postScriptResult(FDL.mine().resumeScript(script), attr);
        else
            runEventThread(attr, () -> FDL.mine().resumeScript(script), true);
    }

    /**
     * Interactive modes end in a UI step whose callback calls resume, so the method returns early;
     * non-interactive results either pop findStack, resume an outer script from scriptsStack, or
     * finish via postTypeScript (attr -2) or postAttrIdScript.
     */
    private void postScriptResult(Script.Result result, int attr) {
        if (result == null) return;
        String returnMessage = assertNull(result.message);
        int mode = result.resMode;
        if (interactive.contains(mode)) {
            if (mode == 1) {
                FDL.confirmYesNo(processReturnMessage(result), val -> resume(result.script.withResumeReply(val), attr));
            } else if (mode == 2) {
                // The window registers itself in modals while open, so later mode-3 results,
                // findModal and script params can reach it.
                ModalWin fc = new ModalWin(result, iCardWorker, attr);
                fc.addOpenedChangeListener(e -> {
                    if (e.isOpened()) {
                        modals.add(fc);
                        fc.focusFirstElem();
                    } else
                        modals.removeIf(elem -> elem == fc);
                });
                fc.open();
            } else if (mode == 3) {
                // findModal with -1 takes the first open modal; values are applied and the script
                // resumes at once, with attr pushed so the next non-interactive result pops
                // findStack.
                ModalWin cWindow = findModal(result.modal);
                if (cWindow != null) cWindow.setScriptValues(result);
                if (findStack == null) findStack = new Stack<>();
                findStack.push(attr);
                resume(result.script, attr);
            } else if (mode == 4) {
                // extra holds the nested call: [0] attribute, [1] node, [2] script id. A nested
                // call to the attr already running stops the chain and only closes the wait
                // dialog; otherwise the outer script waits on scriptsStack.
                int ida = (int) result.extra[0];
                if (ida == attr) {
                    closeWaitDlg(null);
                    return;
                }
                if (scriptsStack == null)
                    scriptsStack = new Stack<>();
                scriptsStack.push(entry(result.script, attr));
                runtAttrIdScript("", (int) result.extra[2], ida, (long) result.extra[1], -1);
            } else if (mode == 5) {
                long idn = (long) result.extra[0];
                // A cancelled upload still resumes with reply true, leaving the node unchanged.
                UploadDlg.file(fileData -> {
                    if (fileData == null)
                        resume(result.script.withResumeReply(true), attr);
                    else {
                        List<Type> fList = FDL.conf().fileCells(FDL.node().type(idn));
                        int nOrder = (int) result.extra[1];
                        // When extra[1] is -1 or the node's type defines no file cells, a new cell
                        // is added numbered 1000 plus the count of existing file cells, e.g. two
                        // existing cells give 1002, or 1000 when that list is null.
                        if (nOrder == -1 || isEmpty(fList)) {
                            fList = FDL.node().fileNodeCells(idn);
                            nOrder = fList == null ? 1000 : 1000 + fList.size();
                            FileWorker.addFileCell(idn, fileData.getFileName(), 0);
                        }
                        FileWorker.uploadFile(FileNode.of(idn, nOrder), fileData.getFileName(), fileData.getFile());
                        resume(result.script.withResumeReply(true), attr);
                    }
                });
            } else if (mode == 11) {
                long idn = (long) result.extra[0];
                int nOrder = (int) result.extra[1];
                // extra[2], when present, becomes the origin of the FileNode; if no resource can
                // be prepared the chain stops without resuming.
                String origin = result.extra.length > 2 ? assertNull(result.extra[2]) : "";
                FileNode fn = FileNode.of(idn, nOrder, "", origin);
                AnchorCtrl ac = FileWorker.prepareFileResource(fn);
                if (ac == null) return;
                if (iCardWorker.iCard() != null) iCardWorker.iCard().downloadAC(ac);
                // The resume waits one second after the download is triggered, blocking the thread
                // that runs this method; an interrupt is ignored.
                try {
                    Thread.sleep(1000);
                } catch (Exception ignored) {
                }
                resume(result.script, attr);
            } else if (mode == 6) {
                // pos >= 0 copies file (extra[0], extra[1]) to (extra[2], extra[3]); -2 builds a
                // document from node extra[0] with extra[4] and stores it at (extra[2], extra[3])
                // named "rep." plus data[1]; any other value only resumes.
                int pos = (int) result.extra[1];
                if (pos >= 0)
                    FDL.storage().copyFile(FileNode.of((long) result.extra[0], pos), FileNode.of((long) result.extra[2], (int) result.extra[3]));
                else if (pos == -2) {
                    Object[] data = WordBuilderUI.buidScript((long) result.extra[0], (int) result.extra[4]);
                    if (!isEmpty(data)) {
                        byte[] fileData = (byte[]) data[0];
                        if (!isEmpty(fileData))
                            FDL.storage().setFileBytes(FileNode.of((long) result.extra[2], (int) result.extra[3], "", "rep." + data[1]), fileData);
                    }
                }
                resume(result.script, attr);
            } else if (mode == 7) {
                // The uploaded file is read with extra as parameters, and the data travels with
                // the resumed run.
                UploadDlg.file(fileData -> resume(result.script.withResumeReply(true).withExcelData(Excel.read(result.extra, fileData.getFile(), fileData.getFileName())), attr));
            } else if (mode == 8) {
                // Exports the byte arrays in extra[1] under the pack name extra[0], then resumes.
                String packName = assertNull(result.extra[0]);
                List<byte[]> pFiles = (List<byte[]>) result.extra[1];
                FileWorker.exportFiles(packName, pFiles);
                resume(result.script.withResumeReply(true), attr);
            } else if (mode == 9) {
                long idn = (long) result.extra[0];
                int pos = (int) result.extra[1];
                // The guid is removed before signing, so the callback resumes only if it has been
                // put back by then.
                waitGuids.remove(FDL.guid());
                FileWorker.signFile(CardWorker.Locale.OF().signature, FileNode.of(idn, pos), () -> {
                    if (waitGuids.contains(FDL.guid())) {
                        waitGuids.remove(FDL.guid());
                        resume(result.script.withResumeReply(true), attr);
                    }
                });
            } else if (mode == 22) {
                long idn = (long) result.extra[0];
                int pos = (int) result.extra[1];
                FileNode fn = FileNode.of(idn, pos);
                // An empty check result shows an error, otherwise the signature details; the
                // script resumes either way.
                List<List<byte[]>> data = FDL.storage().checkSign(fn);
                if (isEmpty(data)) FDL.error(Locale.OF().signNotValid);
                else SignaturesInfo.show(data, false, null);
                resume(result.script.withResumeReply(true), attr);
            } else if (mode == 12) {
                long idn = (long) result.extra[0];
                int pos = (int) result.extra[1];
                String stamp = assertNull(result.extra[2]);
                // The file is (extra[0], extra[1]); this mode does not resume the script.
                FileWorker.openStamp(FileNode.of(idn, pos), stamp);
            } else if (mode == 10) {
                // Entries of extra[0] that don't deserialize are dropped, and each FileNode is
                // rebuilt from its node and pos.
                List<byte[]> pFiles = (List<byte[]>) result.extra[0];
                FileWorker.signFiles(CardWorker.Locale.OF().signature, streamDM(pFiles).map(bytes -> (FileNode) RES.deserialize(bytes)).filter(Objects::nonNull).mapList(fn -> FileNode.of(fn.node, fn.pos)), () -> {
                    if (waitGuids.contains(FDL.guid())) {
                        waitGuids.remove(FDL.guid());
                        resume(result.script.withResumeReply(true), attr);
                    }
                });
            } else if (mode == 23) {
                long idn = (long) result.extra[0];
                int pos = (int) result.extra[1];
                long idn2 = (long) result.extra[2];
                int pos2 = (int) result.extra[3];
                // Compares only when both positions are non-negative; this mode does not resume
                // the script.
                if (pos >= 0 && pos2 >= 0)
                    PDFCompareDlg.compare(FileNode.of(idn, pos), FileNode.of(idn2, pos2));
            }
            // The chain continues, if at all, from the callbacks set up above.
            return;
        } else if (!isEmpty(findStack))
            findStack.pop();
        else if (!isEmpty(scriptsStack)) {
            // A failing nested script shows its message, then the outer script popped from
            // scriptsStack resumes with its own attr.
            if (!result.result() && !returnMessage.isEmpty())
                FDL.info(processReturnMessage(result));
            Map.Entry<ScriptRun, Integer> entry = scriptsStack.pop();
            resume(entry.getKey(), entry.getValue());
            return;
        }
        if (attr == -2)
            postTypeScript(result, -1);
        else
            postAttrIdScript(result, attr);
    }

    /**
     * Error codes 1, 2 and 3 map to localized texts; any other code, including 0, yields the
     * script's own message.
     */
    private String processReturnMessage(Script.Result sr) {
        if (sr.error == 1)
            return Locale.OF().errorDelNode;
        else if (sr.error == 2)
            return Locale.OF().errorCreateNode;
        else if (sr.error == 3)
            return Locale.OF().errorNoParent;
        else
            return sr.message;
    }

    /**
     * id and attr both -1 mean no script. Outside a nested chain the card is saved and its values,
     * plus its id under key -100, go to the script and all open modals. Node -1 means the current
     * card's id, or 0 without a card.
     */
    public void runtAttrIdScript(String info, int id, int attr, long node, int type) {
        if (id == -1 && attr == -1) return;
        Map<Object, Object> scriptData = new HashMap<>();
        if (scriptsStack == null || scriptsStack.isEmpty()) {
            ICard crd = iCardWorker.iCard();
            if (node == -1L) {
                node = 0L;
                if (crd != null) {
                    crd.saveCard(true);
                    node = crd.id();
                    scriptData.putAll(iCardWorker.scriptCard());
                }
            } else {
                scriptData.putAll(iCardWorker.scriptCard());
                if (crd != null) crd.saveCard(true);
            }
            if (crd != null)
                scriptData.put(-100, crd.id());
            streamDM(modals).forEach(fc -> fc.setScriptParams(scriptData));
        }
        ScriptRun scriptRun = ScriptRun.of(node, id, attr, type).withCard(scriptData).withInfoLog(info);
        // Inside a nested chain the script runs synchronously on this thread, keeping the outer
        // wait dialog open, and its result is handled via UI.access.
        if (scriptsStack != null && !scriptsStack.isEmpty()) {
            Script.Result result = FDL.mine().runScript(scriptRun);
            UI.getCurrent().access(((Command) () -> checkedPostScriptResult(result, attr)));
        } else
            runEventThread(attr, () -> FDL.mine().runScript(scriptRun), false);
    }

    /**
     * Returns null when no modal is open or none matches.
     */
    private ModalWin findModal(int id) {
        return (ModalWin) streamDM(modals).filterFirst(wnd -> id == -1 || wnd.checkId(id));
    }

    /**
     * Modes 13 to 15 end the session or hand node extra[0] and the number parsed from extra[1] to
     * system commands 1044 or 1093. On success, mode 18 opens a new page, 17 navigates, 16 moves
     * to a node unless it is -1; other successes reload.
     */
    private void postAttrIdScript(Script.Result sr, int attr) {
        if (sr.resMode == 13) {
            DmData.data().exit();
            return;
        } else if (sr.resMode == 14) {
            postReload();
            long idn = (long) sr.extra[0];
            int rep = parseInt(assertNull(sr.extra[1]));
            SystemCommands.run(1044, iCardWorker, idn, rep);
            return;
        } else if (sr.resMode == 15) {
            postReload();
            long idn = (long) sr.extra[0];
            int stAttr = parseInt(assertNull(sr.extra[1]));
            SystemCommands.run(1093, iCardWorker, idn, stAttr);
            return;
        }
        String resInfo = assertNull(sr.message);
        if (!sr.result() && (!resInfo.isEmpty() || sr.error > 0))
            FDL.info(processReturnMessage(sr));
        else if (sr.result()) {
            if (sr.resMode == 18)
                UI.getCurrent().getPage().open(assertNull(sr.extra[0]));
            else if (sr.resMode == 17)
                UI.getCurrent().getPage().setLocation(assertNull(sr.extra[0]));
            else if (sr.resMode == 16) {
                long goNode = (long) sr.extra[0];
                if (goNode != -1) {
                    if (iCardWorker != null) iCardWorker.goGlobalNode(goNode);
                    return;
                }
            }
            postReload();
        } else if (attr != -1)
            postReload();
    }

    private void postReload() {
        // Nothing is reloaded while any modal is open.
        if (isNotEmpty(modals)) return;
        if (tag instanceof AttrSearchTable)
            ((AttrSearchTable) tag).reload();
        else if (iCardWorker != null && iCardWorker.iCard() != null)
            iCardWorker.iCard().reload();
    }

    /**
     * Null results, e.g. when no script ran, are dropped.
     */
    private void checkedPostScriptResult(Script.Result result, int attr) {
        if (result != null) postScriptResult(result, attr);
    }

    /**
     * A resume with an open wait dialog runs the supplier on the calling thread and processes it
     * inside closeWaitDlg. Otherwise a wait dialog opens and the script runs on a new thread with
     * the current UI set. Modes 4 and 6 skip closeWaitDlg there, keeping the dialog open while the
     * chain continues.
     */
    private void runEventThread(int attr, Supplier<Script.Result> eventRes, boolean isResume) {
        if (isResume && waitDlg != null) {
            Script.Result result = eventRes.get();
            closeWaitDlg(() -> {
                if (result != null && (result.resMode == 4 || result.resMode == 6))
                    checkedPostScriptResult(result, attr);
                else
                    postScriptResult(result, attr);
            });
        } else {
            waitDlg = Dlg.waitWin();
            UI currentUI = UI.getCurrent();
            thread(() -> {
                UI.setCurrent(currentUI);
                Script.Result result = eventRes.get();
                if (result != null && (result.resMode == 4 || result.resMode == 6))
                    UI.getCurrent().access(((Command) () -> checkedPostScriptResult(result, attr)));
                else
                    closeWaitDlg(() -> checkedPostScriptResult(result, attr));
            });
        }
    }

    /**
     * Runs action first inside UI.access, then closes the dialog and turns polling off only when
     * no outer scripts wait; exceptions from closing are ignored.
     */
    private void closeWaitDlg(Runnable action) {
        UI.getCurrent().access(((Command) () -> {
            if (action != null)
                action.run();
            try {
                if (waitDlg != null && isEmpty(scriptsStack)) {
                    waitDlg.close();
                    UI.getCurrent().setPollInterval(-1);
                    waitDlg = null;
                }
            } catch (Exception ignored) {
            }
        }));
    }

    /**
     * OF obtains the instance from DmData.LC under key script.runner; the field initializers are
     * the values of a fresh instance.
     */
    private static class Locale {
        public String errorCreateNode = "Ошибка создания раздела в БД. Продолжение невозможно. Обратитесь в службу поддержки";
        public String errorNoParent = "Не определен родитель создаваемого объекта. Продолжение невозможно";
        public String errorDelNode = "Ошибка удаления раздела из БД. Продолжить?";
        public String signNotValid = "Подпись не действительна";

        private static Locale OF() {
            return (Locale) DmData.LC("script.runner", Locale.class);
        }
    }
}
