// Replacement for MouseEventDetails of the paid Vaadin Charts: only its MouseButton enum.
package com.vaadin.flow.component.charts.events;

public final class MouseEventDetails {
    // The ordinals are the DOM MouseEvent.button numbers: LEFT 0, MIDDLE 1, RIGHT 2.
    public enum MouseButton { LEFT, MIDDLE, RIGHT }

    private MouseEventDetails() {
    }
}
