/*
 * Draws a button-like bordered horizontal layout that holds a full-width, centered text span and
 * an optional image placed before the text. It implements ICtrl by mapping the caption to the span
 * text. It also keeps a dialog result number, which setXmlData fills together with the caption.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import datamaster.uiflow.Styles;
import datamaster.utils.DMUtils;

public class BtnDesignCtrl extends HorizontalLayout implements ICtrl {

    public static BtnDesignCtrl of(String txt) {
        return new BtnDesignCtrl(txt);
    }

    private final SpanCtrl spanCtrl;
    private ImageCtrl imgCtrl;

    private BtnDesignCtrl(String txt) {
        Styles.setBorder(this, true);
        spanCtrl = SpanCtrl.of(txt).withWidthFull();
        add(spanCtrl);
        Styles.setTextCenter(spanCtrl);
        Styles.setBorderColor(this);
        Styles.setPadding(this, "0");
    }

    public void setText(String txt) {
        spanCtrl.setText(txt);
    }

    public String getText() {
        return spanCtrl.getText();
    }

    public String getIconSrc() {
        return imgCtrl == null ? "" : imgCtrl.getSrc();
    }

    /**
     * Any existing image is removed first, so the layout never holds more than one. An empty src
     * leaves no image, and getIconSrc then returns "".
     */
    public void setIcon(String src) {
        if (DMUtils.isEmpty(src)) {
            if (imgCtrl != null) remove(imgCtrl);
            imgCtrl = null;
        } else {
            if (imgCtrl != null) remove(imgCtrl);
            imgCtrl = ImageCtrl.of(src);
            // Added as the first child so the icon sits before the text span.
            addComponentAsFirst(imgCtrl);
        }
    }

    /**
     * -1 means that no dialog result was given.
     */
    public int dialogResult = -1; //Значения диалога, которые можем в зависимости от напавленной кнопки.

    //---------------------------------------------------------------------
    // Типовые методы контрола для каждого наследуемого класса свой
    //---------------------------------------------------------------------

    @Override
    public Component ctrl() {
        return this;
    }

    @Override
    public String caption() {
        return getText();
    }

    @Override
    public void setCaption(String val) {
        setText(val);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Методы настройки и получения значений из UIAtributesXML
    //-----------------------------------------------------------------------------------------------------------------

    //Устанавливаем значения из UIAtributesXML
    public void setXmlData(String caption, String drs) {
        // An empty drs yields -1; otherwise the number comes from DMUtils.parseInt(drs, 0).
        dialogResult = DMUtils.isEmpty(drs) ? -1 : DMUtils.parseInt(drs, 0);
        setText(caption);
    }
}
