/*
 * Base for modal dialogs in this package. The constructor builds a header bar with a title and a
 * close icon, then a vertical content area that subclasses fill, then a bottom row with Cancel and
 * OK. OK disables itself, calls the overridable save, and closes the dialog only when save returns
 * true. Static helpers size any Dialog the same way and open input dialogs. They also run long
 * work on another thread behind a modal wait window: waitWin switches polling on and finishThread
 * switches it off.
 */
package datamaster.uiflow.dlg;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.server.Command;

import datamaster.uiflow.Icons;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.AnchorCtrl;
import datamaster.uiflow.ctrl.BtnCtrl;
import datamaster.uiflow.ctrl.Ctrls;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.uiflow.ctrl.ImageCtrl;
import datamaster.uiflow.ctrl.LayoutVG;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.utils.DMUtils;

import java.io.Serializable;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * modal Dialog with OK and cancel buttons
 * to use on finish call 'save' method, when it returns true - dlg will be closed
 */
public abstract class Dlg extends Dialog {
    /**
     * Clicking runs okClick, so subclasses change what OK does by overriding save.
     */
    protected final BtnCtrl ok;
    protected final BtnCtrl cancel;
    /**
     * Public so callers can add components; the constructor gives it less height when the button
     * row is shown.
     */
    public final LayoutVG content;
    /**
     * Button row. The export and anchor helpers insert before Cancel with addFirst. With noButtons
     * the row is hidden, not removed.
     */
    protected final LayoutVG down;
    /**
     * Assigned inside createHeader, which the constructor calls before setTitle could be used.
     */
    protected SpanCtrl titleSpan;

    protected Dlg(int w, int h) {
        this("", w, h, false);
    }

    protected Dlg(String title, int w, int h) {
        this(title, w, h, false);
    }

    /**
     * @param w         width of win, if 0 then max width
     * @param h         height of win, if 0 then max height
     * @param noButtons dont show buttons
     */
    protected Dlg(String title, int w, int h, boolean noButtons) {
        // Example: Dlg(400, 0) gives a 400px width and no fixed height, so the window is neither
        // draggable nor resizable.
        initBase(this, w, h);
        add(createHeader(title, this));

        content = LayoutVG.ver().withMargin(-20, -20, -20, -20)
                .withWidthFull(40);
        content.withHeightFull(noButtons ? 0 : -20);
        add(content.ctrl());

        down = LayoutVG.hor(24).withWidthFull(20).withJustifyContentMode(FlexComponent.JustifyContentMode.END)
                .withMargin(null, 24);
        // Cancel closes without calling save.
        cancel = BtnCtrl.cancel(Ctrls.Locale.OF().cancel).withClick(this::close);
        down.add(cancel);
        // OK is added after Cancel, so with END justification it is the rightmost control.
        ok = down.ok(this::okClick).withMargin(8);
        add(down.ctrl());

        // The row is built even without buttons, so ok and cancel are never null for subclasses.
        if (noButtons) {
            down.withVisible(false);
        }
    }

    /**
     * Static, but it writes dlg.titleSpan as a side effect, so setTitle only works on a dialog
     * this has run for.
     */
    public static Component createHeader(String title, Dlg dlg) {
        DivCtrl titleBar = DivCtrl.of();
        // In Vaadin the draggable class makes this bar a drag handle when the dialog is draggable.
        titleBar.addClassNames("draggable");
        titleBar.withMargin(-27, -27, null, 18).withWidthFull(54)
                .withHeight(32);
        titleBar.setDlgTitleStyle();
        dlg.titleSpan = SpanCtrl.ofM(title).withMargin(10);
        titleBar.add(dlg.titleSpan);
        // The icon on the right closes the dialog directly and, like Cancel, skips save.
        titleBar.add(ImageCtrl.DEL("", dlg::close)
                .withMargin(null, 6, 5, null).withFloatRight());
        return titleBar;
    }

    /**
     * Zero means unset for each side. w 0 switches to the dmdlgMax theme; h 0 leaves the height
     * free and keeps drag and resize off; both 0 also fill the page. Example: w 500, h 300 gives
     * 500px by 300px, draggable and resizable.
     */
    public static void initBase(Dialog dlg, int w, int h) {
        if (w != 0) {
            dlg.setWidth(w + "px");
        } else {
            dlg.setThemeName("dmdlgMax");
        }
        if (h != 0) {
            dlg.setHeight(h + "px");
            //--- allow resize and drag when height is set
            dlg.setDraggable(true);
            dlg.setResizable(true);
        }
        dlg.setModal(true);
        // Outside clicks never close it, so only the buttons or the close icon do.
        dlg.setCloseOnOutsideClick(false);
        if ((w == 0) && (h == 0)) {
            dlg.setSizeFull();
        }
    }

    private void okClick() {
        // Disabled while save runs so a second click cannot start save again; it is re-enabled
        // only when save refuses to close.
        ok.setEnabled(false);
        if (!save()) {
            ok.setEnabled(true);
            return;
        }
        this.setDraggable(false); // don't allow drag after save
        this.close();
    }

    /**
     * @return true if closable
     */
    protected boolean save() {
        // The default accepts at once, so a subclass that does not override it closes on OK.
        return true;
    }

    /**
     * Puts an export download link before the buttons, with the same margin pattern as downAnchor.
     */
    protected void downExportAnchor(String fileName, Supplier<byte[]> supplier, int right) {
        down.addFirst(AnchorCtrl.download(Ctrls.Locale.OF().export, fileName, supplier)
                .withMargin(null, 6, right, null));
    }

    protected AnchorCtrl downImportAnchor(Runnable cmd, int right) {
        return downAnchor(Ctrls.Locale.OF().importS, cmd, right);
    }

    /**
     * adds an anchor to the start of the buttons row
     */
    protected AnchorCtrl downAnchor(String txt, Runnable cmd, int right) {
        AnchorCtrl ac = AnchorCtrl.of(txt).withCmd(cmd)
                .withMargin(null, 6, right, null);
        down.addFirst(ac);
        return ac;
    }

    /**
     * Sets only the pixel sizes; the theme and the drag and resize flags chosen by initBase stay
     * as they were.
     */
    public Dlg withSize(int w, int h) {
        setHeight(h + "px");
        setWidth(w + "px");
        return this;
    }

    public void setTitle(String title) {
        titleSpan.setText(title);
    }

    //---  start dlgs
    public static void rename(String title, String val, Consumer<String> action) {
        // Single-line input that accepts an empty result.
        rename(title, val, action, false, true);
    }

    /**
     * show input dialog
     *
     * @param multi  - multi row (memo)
     */
    public static void rename(String title, String val, Consumer<String> action, boolean multi, boolean canEmpty) {
        new RenameDlg(multi, canEmpty, title, val, action).open();
    }

    /**
     * start long-running task in thread, where window appears (progressWin)
     */
    public static void thread(Consumer<Dialog> command) {
        thread(false, command);
    }

    /**
     * UI.getCurrent is bound to the thread, so the caller's UI is captured here and set again in
     * the worker. The command can then call finishThread, which needs UI.getCurrent. The command
     * gets the open wait window so it can pass it to finishThread.
     */
    public static void thread(boolean noGif, Consumer<Dialog> command) {
        Dialog progressWin = waitWin(noGif);
        UI ui = UI.getCurrent();
        DMUtils.thread(() -> {
            UI.setCurrent(ui);
            command.accept(progressWin);
        });
    }

    /**
     * finish window created with {@link #thread(Consumer)}
     */
    public static void finishThread(Dialog win, Runnable afterFinish) {
        // access takes the session lock, so closing the window and running afterFinish apply as UI
        // changes from the worker thread. Polling is turned off only when a window was given.
        UI.getCurrent().access((Command & Serializable) () -> {
            if (win != null) {
                win.close();
                UI.getCurrent().setPollInterval(-1);
            }
            if (afterFinish != null) {
                afterFinish.run();
            }
        });
    }

    public static Dialog waitWin() {
        return waitWin(false);
    }

    public static Dialog waitWin(boolean noGif) {
        // Polling every 500 ms carries changes made from the worker thread to the browser;
        // finishThread sets it back to -1.
        UI.getCurrent().setPollInterval(500);
        ProgressWin progressWin = new ProgressWin(noGif);
        progressWin.setModal(true);
        progressWin.open();
        return progressWin;
    }

    /**
     * show waiting gif in the middle
     */
    public static class ProgressWin extends Dialog {
        public ProgressWin(boolean noGif) {
            // initBase with a height turns drag and resize on, so they are switched off again
            // below.
            initBase(this, 55, 59);
            setDraggable(false);
            setResizable(false);
            setModal(true);
            setCloseOnOutsideClick(false);
            setId("ProgressWin");
            Styles.setBackgroundColor(this, "gainsboro");

            if (!noGif) {
                add(Icons.loading().withOpacity().withMargin(-24, -24));
            } else {
                // Without the image the window shrinks to 1px but stays modal and still blocks
                // input until it is closed.
                setWidth("1px");
                setHeight("1px");
            }
        }
    }

}
