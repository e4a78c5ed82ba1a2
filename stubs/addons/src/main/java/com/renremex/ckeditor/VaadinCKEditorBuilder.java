// Replacement for the renremex CKEditor add-on's builder: the caller sets the public fields, then creates the editor.
package com.renremex.ckeditor;

import java.util.function.Consumer;

public class VaadinCKEditorBuilder {
    public Constants.EditorType editorType = Constants.EditorType.CLASSIC;
    public Config config = new Config();
    // true: every edit is sent to the server (after a short pause); false: the text is sent when the editor loses focus
    public boolean autosave = true;
    // General HTML Support: keeps any HTML element, attribute, class and style of the text
    public boolean ghsEnabled;

    public VaadinCKEditorBuilder with(Consumer<VaadinCKEditorBuilder> setter) {
        setter.accept(this);
        return this;
    }

    public VaadinCKEditor createVaadinCKEditor() {
        return new VaadinCKEditor(config, autosave, ghsEnabled);
    }
}
