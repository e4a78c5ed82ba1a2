/*
 * Draws a bordered horizontal layout whose only content is the given title in a full-width,
 * centered span, with no editing behavior.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import datamaster.uiflow.Styles;

public class CKEditorDesignCtrl extends HorizontalLayout {
    public static CKEditorDesignCtrl of(String title) {
        return new CKEditorDesignCtrl(title);
    }

    private CKEditorDesignCtrl(String title) {
        Styles.setBorder(this, true);
        SpanCtrl spanCtrl = SpanCtrl.of(title).withWidthFull();
        add(spanCtrl);
        Styles.setTextCenter(spanCtrl);
        Styles.setBorderColor(this);
    }
}
