/*
 * Builds a bordered horizontal strip holding a single full-width, centered text span with the
 * title; instances come only from of.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import datamaster.uiflow.Styles;

public class GridDesignCtrl extends HorizontalLayout {

    public static GridDesignCtrl of(String title) {
        return new GridDesignCtrl(title);
    }

    private GridDesignCtrl(String title) {
        Styles.setBorder(this,true);
        SpanCtrl spanCtrl = SpanCtrl.of(title).withWidthFull();
        add(spanCtrl);
        Styles.setTextCenter(spanCtrl);
        Styles.setBorderColor(this);
    }
}
