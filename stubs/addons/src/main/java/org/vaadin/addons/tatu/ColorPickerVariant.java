// Replacement for the tatu ColorPicker add-on's theme variants (see ColorPicker).
package org.vaadin.addons.tatu;

public enum ColorPickerVariant {
    COMPACT("compact");

    private final String variant;

    ColorPickerVariant(String variant) {
        this.variant = variant;
    }

    public String getVariantName() {
        return variant;
    }
}
