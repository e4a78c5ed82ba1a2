// Replacement for the renremex VaadinCKEditor add-on: a CKEditor 5 classic editor (npm ckeditor5) as a field of HTML text.
package com.renremex.ckeditor;

import com.vaadin.flow.component.AbstractSinglePropertyField;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;

@Tag("dm-ckeditor")
@NpmPackage(value = "ckeditor5", version = "43.3.1")
@JsModule("./dm-addons/ckeditor.js")
public class VaadinCKEditor extends AbstractSinglePropertyField<VaadinCKEditor, String> implements HasSize, HasStyle {
    VaadinCKEditor(Config config, boolean autosave, boolean ghsEnabled) {
        super("value", "", true);
        getElement().setPropertyJson("config", config.toJson());
        getElement().setProperty("autosave", autosave);
        getElement().setProperty("ghs", ghsEnabled);
    }
}
