// Replacement for the tatu ColorPicker add-on: the browser's colour input (<input type="color">), value "#rrggbb".
package org.vaadin.addons.tatu;

import com.vaadin.flow.component.HasTheme;
import com.vaadin.flow.component.html.Input;

import java.util.stream.Stream;

public class ColorPicker extends Input implements HasTheme {
    public enum InputMode { PRESETANDCSS }

    public ColorPicker() {
        setType("color");
        setValue("#000000"); // what the browser shows before a colour is set
    }

    // The browser's colour dialog brings its own palette and text entry, so there is one mode here.
    public void setInputMode(InputMode mode) {
    }

    public void addThemeVariants(ColorPickerVariant... variants) {
        Stream.of(variants).forEach(v -> addThemeName(v.getVariantName()));
    }
}
