package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.ClickNotifier;
import com.vaadin.flow.component.HtmlContainer;
import com.vaadin.flow.component.PropertyDescriptor;
import com.vaadin.flow.component.PropertyDescriptors;
import com.vaadin.flow.component.Tag;

import datamaster.uiflow.Styles;

/**
 * Контейнер для аудиозаписи.
 */
//HTML-тег audio контейнер.
@Tag("audio")
public class AudioCtrl extends HtmlContainer
        implements ClickNotifier<AudioCtrl> {

    private static final PropertyDescriptor<String, String> srcDescriptor = PropertyDescriptors.attributeWithDefault("src", "");

    /**
     * Создание аудиоконтрола с элементами управления.
     */
    public AudioCtrl() {
        Styles.setProperty(this, "controls", "" + Boolean.TRUE);
    }

    /**
     * Создание с указанием источника аудиозаписи.
     *
     * @param src The source address of the audio
     */
    public AudioCtrl(String src) {
        setSrc(src);
        Styles.setProperty(this, "controls", "" + Boolean.TRUE);
    }

    /**
     * Получение источника аудиозаписи.
     *
     * @return the src attribute value
     */
    public String getSrc() {
        return get(srcDescriptor);
    }

    /**
     * Изменение источника аудиозаписи.
     *
     * @param src The source address of the audio
     */
    public void setSrc(String src) {
        set(srcDescriptor, src);
    }
}
