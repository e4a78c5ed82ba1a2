// Replacement for the componentfactory InputMask add-on: puts an imask (npm) pattern mask on a Vaadin field's input.
package com.vaadin.componentfactory.addons.inputmask;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;

import java.io.Serializable;

@NpmPackage(value = "imask", version = "7.6.1")
@JsModule("./dm-addons/input-mask.js")
public class InputMask implements Serializable {
    // imask pattern syntax: "0" is any digit, other characters are fixed, e.g. "00.00.0000"
    private final String mask;

    public InputMask(String mask) {
        this.mask = mask;
    }

    // Masks the native input of the field on every attach: a field put back into the page gets a new <input>.
    public void extend(Component field) {
        if (field.isAttached()) bind(field);
        field.addAttachListener(e -> bind(field));
    }

    private void bind(Component field) {
        field.getElement().executeJs("window.dmInputMask(this, $0)", mask);
    }
}
