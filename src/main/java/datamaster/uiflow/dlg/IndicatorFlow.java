/*
 * Runs a step callback max times on a background thread while a progress bar and a count text show
 * how far it has got. Each step adds 1/max to the bar and pushes the change through UI.access, and
 * polling every 200 ms carries it to the browser. The stop anchor sets a flag that the loop checks
 * before each step. After the loop the thread waits a second, resets the bar, turns polling off,
 * closes the dialog and runs end.
 */
package datamaster.uiflow.dlg;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.server.Command;

import datamaster.uiflow.Styles;
import datamaster.uiflow.ctrl.SpanCtrl;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * show work indicator
 * the stop anchor stops work
 */
public class IndicatorFlow extends Dlg {
    /**
     * Set by the stop anchor and read by the worker loop; it ends the loop early, but the
     * finishing steps still run.
     */
    private volatile boolean stopped;

    public IndicatorFlow(int max, Consumer<Integer> stepPos, Runnable end) {
        super("", 550, 160, true);

        Locale LC = Locale.OF();
        setTitle(LC.indicator);

        content.withHeightFull();
        ((VerticalLayout) content.ctrl()).setDefaultHorizontalComponentAlignment(FlexComponent.Alignment.CENTER);
        ((VerticalLayout) content.ctrl()).setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);

        ProgressBar progress = new ProgressBar();
        progress.setValue(0);
        progress.setWidthFull();
        Styles.setMargin(progress, null, 16);
        stopped = false;
        content.add(progress);

        SpanCtrl status = content.span("0%");
        content.anchor(LC.stop, () -> stopped = true).withMargin(null, 16);

        //--- calculate and show async indicator value
        UI ui = UI.getCurrent();
        // Example: max 4 gives step 0.25, so after the first step the bar is at 0.25 and the text
        // is 1, then LC.of, then 4.
        class WorkThread extends Thread {
            private final AtomicReference<Float> current = new AtomicReference<>(0.0f);
            private final int maxInd = max;
            private final float step = 1.0f / max;
            private int pos = 0;

            public void run() {
                // The worker sets the captured UI again so that UI.getCurrent().access works on
                // this thread.
                UI.setCurrent(ui);

                while ((pos < maxInd) && !stopped) {
                    current.set(Math.min(1.0f, current.get() + step));
                    // stepPos receives 0 up to max-1 and runs on the worker thread, outside the
                    // access block.
                    stepPos.accept(pos);
                    pos++;
                    UI.getCurrent().access((Command & Serializable) () -> { // access to server data from other thread
                        progress.setValue(current.get());
                        status.setText(pos + LC.of + maxInd);
                    });
                }
                try {
                    // Holds the final value on screen for a second; an interrupt is only logged,
                    // and finishing still happens.
                    sleep(1_000);
                } catch (InterruptedException e) {
                    DMUtils.toLog("IndicatorFlow.WorkThread.run", e);
                }
                //--- finish
                UI.getCurrent().access((Command & Serializable) () -> { // access to server data from other thread
                    progress.setValue(0.0f);
                    UI.getCurrent().setPollInterval(-1);  //-1 to turn that off
                    IndicatorFlow.this.close();
                    if (end != null) {
                        end.run();
                    }
                });
            }
        }

        // The thread starts inside the constructor, before the caller opens the dialog.
        WorkThread thread = new WorkThread();
        thread.start();

        UI.getCurrent().setPollInterval(200);  // 5 times per second
        // Replaces the 0% placeholder set above.
        status.setText("0");
    }

    private static class Locale {
        public String indicator = "Индикатор выполнения";
        public String stop = "Остановить";
        public String of = " из ";

        private static Locale OF() {
            return UIData.LC("dlg.indicator", Locale.class);
        }
    }
}
