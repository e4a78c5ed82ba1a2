/*
 * Checks, through reflection on the static selectSvgElems, that the bg_frame path in a task's
 * "svg-" group gets a green stroke four wide when that task's id is in the selected set.
 */
package welvilio.bpmn;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.reflect.Method;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** The process map of the monitor highlights the active tasks' shapes. */
class MonitorBpmnDlgTest {

    @Test
    void activeTaskHighlight() throws Exception {
        Method select = MonitorBpmnDlg.class.getDeclaredMethod("selectSvgElems", String.class, Set.class);
        select.setAccessible(true);
        String svg = "<g id=\"svg-check\"><path class=\"bg_frame\" stroke=\"#000\" stroke-width=\"1\" d=\"M0\"/></g>";
        // Only the stroke colour and width change; the group id and the path data stay as given.
        assertThat(select.invoke(null, svg, Set.of("check")))
                .isEqualTo("<g id=\"svg-check\"><path class=\"bg_frame\" stroke=\"#007200\" stroke-width=\"4\" d=\"M0\"/></g>");
    }
}
