/*
 * Renders an HTML video element with the browser's playback controls turned on, and exposes its
 * src attribute as a string property.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.ClickNotifier;
import com.vaadin.flow.component.HtmlContainer;
import com.vaadin.flow.component.PropertyDescriptor;
import com.vaadin.flow.component.PropertyDescriptors;
import com.vaadin.flow.component.Tag;

import datamaster.uiflow.Styles;

@Tag("video")
public class VideoCtrl extends HtmlContainer implements ClickNotifier<VideoCtrl> {
    /**
     * Reading src returns "" when the attribute is absent.
     */
    private static final PropertyDescriptor<String, String> srcDescriptor = PropertyDescriptors
            .attributeWithDefault("src", "");

    public VideoCtrl() {
        super();
        // Both constructors set controls, so playback buttons show whether or not a source was
        // given.
        Styles.setProperty(this, "controls", Boolean.TRUE.toString());
    }

    public VideoCtrl(String src) {
        super();
        setSrc(src);
        Styles.setProperty(this, "controls", Boolean.TRUE.toString());
    }

    public String getSrc() {
        return get(srcDescriptor);
    }

    public void setSrc(String src) {
        set(srcDescriptor, src);
    }
}
