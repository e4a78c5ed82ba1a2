/*
 * Split layout that remembers its splitter position in percent, whether it is set from code or
 * dragged by the user. The browser's dragend event carries the pixel sizes of both panes. The
 * current orientation decides whether widths or heights are read from that event. position() and
 * getPrimarySizePixel() then report the last known values on the server without a client round
 * trip.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.splitlayout.SplitLayout;
import com.vaadin.flow.dom.DomEventListener;

import datamaster.utils.DMUtils;

import java.io.Serializable;

public class SplitCtrl extends SplitLayout {
    /**
     * These are JavaScript expressions evaluated in the browser when the event fires. All four are
     * requested, so either orientation can read its pair.
     */
    private final static String PRIMARY_OFFSET_HEIGHT = "element._primaryChild.offsetHeight";
    private final static String SECONDARY_OFFSET_HEIGHT = "element._secondaryChild.offsetHeight";
    private final static String PRIMARY_OFFSET_WIDTH = "element._primaryChild.offsetWidth";
    private final static String SECONDARY_OFFSET_WIDTH = "element._secondaryChild.offsetWidth";
    /**
     * Starts with widths to match the default horizontal orientation; setOrientation switches to
     * heights for the vertical case.
     */
    private String PRIMARY_SIZE = PRIMARY_OFFSET_WIDTH;
    private String SECONDARY_SIZE = SECONDARY_OFFSET_WIDTH;
    /**
     * The two pixel sizes stay 0 until the first drag, and splitterPosition stays 0 until it is
     * set or dragged.
     */
    private double splitterPosition,primarySizePixel,secondarySizePixel;
    public SplitCtrl() {
        init();
    }
    public SplitCtrl(Component ctrl1, Component ctrl2) {
        super(ctrl1,ctrl2);
        init();
    }
    public SplitCtrl(boolean isHor) {
        this();
        setOrientation(isHor ? Orientation.HORIZONTAL : Orientation.VERTICAL);
    }
    public SplitCtrl(boolean isHor,Component ctrl1, Component ctrl2) {
        this(ctrl1,ctrl2);
        setOrientation(isHor ? Orientation.HORIZONTAL : Orientation.VERTICAL);
    }
    public SplitCtrl withPosition(double pos) {
        setSplitterPosition(pos);
        return this;
    }
    /**
     * An empty string leaves the position untouched. Otherwise DMUtils.parseDouble hands the
     * parsed number to withPosition.
     */
    public SplitCtrl withPosition(String sPos) {
        if (DMUtils.isNotEmpty(sPos)) {
            DMUtils.parseDouble(sPos,this::withPosition);
        }
        return this;
    }
    public boolean isHor() {
        return getOrientation() == Orientation.HORIZONTAL;
    }
    // after dragging, recompute the splitter position in percent from the pane sizes
    private void init() {
        getElement().addEventListener("splitter-dragend", (DomEventListener & Serializable) e -> {
                // For example, panes of 300 and 100 pixels give 300 / 400 * 100 = 75, rounded to a
                // whole percent.
                primarySizePixel = e.getEventData().getNumber(PRIMARY_SIZE);
                secondarySizePixel = e.getEventData().getNumber(SECONDARY_SIZE);
                double totalSize = primarySizePixel + secondarySizePixel;
                splitterPosition = Math.round((primarySizePixel / totalSize) * 100);
            })
            .addEventData(PRIMARY_OFFSET_HEIGHT)
            .addEventData(SECONDARY_OFFSET_HEIGHT)
            .addEventData(PRIMARY_OFFSET_WIDTH)
            .addEventData(SECONDARY_OFFSET_WIDTH);
    }
    @Override
    public void setOrientation(Orientation orientation) {
        super.setOrientation(orientation);
        if (orientation== Orientation.HORIZONTAL) {
            PRIMARY_SIZE = PRIMARY_OFFSET_WIDTH;
            SECONDARY_SIZE = SECONDARY_OFFSET_WIDTH;
        }
        else {
            PRIMARY_SIZE = PRIMARY_OFFSET_HEIGHT;
            SECONDARY_SIZE = SECONDARY_OFFSET_HEIGHT;
        }
    }
    /**
     * Overridden so that position() also reflects changes made from code, not only drags.
     */
    @Override
    public void setSplitterPosition(double position) {
        super.setSplitterPosition(position);
        splitterPosition = position;
    }
    public double position() {
        return splitterPosition;
    }
    public double getPrimarySizePixel() {
        return primarySizePixel;
    }
    /**
     * Fills the primary slot first and the secondary slot on later calls. A child that has a size
     * is stretched to fill its pane.
     */
    public void addNextChild(Component ctrl) {
        if (ctrl instanceof HasSize)
            ((HasSize)ctrl).setSizeFull();
        if (getPrimaryComponent()==null)
            addToPrimary(ctrl);
        else
            addToSecondary(ctrl);
    }
}
