/*
 * Contract that attribute wrappers receive for their card: reading and changing attribute values,
 * running scripts and commands, saving, navigation, and access to tabs and frames. Most methods
 * have do-nothing defaults that return -1, null, false or an empty string. An implementation
 * therefore only has to supply node navigation, attribute lookup, the value map, controls, system
 * commands, scripts, commands, upload, the parent panel and the form.
 */
package welvilio.card;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.upload.receivers.FileData;

import datamaster.db.dataobjects.Form;
import datamaster.db.files.FileNode;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.LayoutVG;

import welvilio.attrs.AttrBase;

import java.util.Map;

public interface ICard {

    /**
     * Defaults report not in trash and every right granted.
     */
    default boolean notInTrash() {return true;}


    default boolean checkRight(long right) { return true; }

    void goNode(long node);

    AttrBase attr(int attr);

    default AttrBase attrCtrl(String name) { return null; }

     Map<Integer, Object>  cardMap();

    Object ctrl(String name);

    /**
     * The default -1 makes notRoot true and canAdd false.
     */
    default long id() { return -1; }

    default int type() { return -1; }

    void systemCommand(int command, Object tag);

    void systemCommand(int command, Object tag, long node);

    void runAttrScript(int eventId, int attr, long node, int type);

    void runTypeScript(long node, int type, int mode, Map<Integer, Object>  card);

    void runCommand(String logInfo, String command, boolean toolbar, long node);

    void runCommand(String logInfo, String command, boolean toolbar, long node, Object tag);

    void uploadFile(FileNode fn, FileData file, boolean checkScript);

    default void saveCard() {}

    default void saveCard(boolean noreload) {}

    default void reload() {}

    default boolean isModal() { return false; }

    default void setModalChildAttrs(long linkNode, int attr, Object tag) {}

    default long tableNode(int attr) { return -1; }

    default void setTableNode(int attr, long node) {}

    Component parentPanel();

    default void showCalcAttrs(Map<Integer, Object> calcData) {}

    default AttrBase parentAttrForChild(Component ctrl) { return null; }

    default void showChildren(LayoutVG parentLayout, long node, int view) {}

    default long navigate(int idx) { return -1; }

    default void setFrame(Component frame, int attr) {}

    default Component frame(int pos) { return null;  }

    default int currentView() { return -1; }

    default boolean hasNavNode(int idx) { return false; }

    default boolean isTabPage(Component ctrl) { return false; }

    default void setTabVisible(Component ctrl, boolean res) {}

    default void setTabEnable(Component ctrl, boolean res) {}

    default String startSpecialQuery() { return ""; }

    Form form();

    /**
     * Nodes 0 and 1 count as root.
     */
    default boolean notRoot() { return id() != 1L && id() != 0L; }

    /**
     * Adding needs a saved node other than 1 that is not in the trash.
     */
    default boolean canAdd() { return id() != -1L && id() != 1L && notInTrash();  }

    default void downloadAC(AnchorCtrl ac) {}
}
