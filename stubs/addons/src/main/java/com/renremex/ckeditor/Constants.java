// Replacement for the renremex CKEditor add-on's constants; the names are CKEditor 5 toolbar items and config keys.
package com.renremex.ckeditor;

public final class Constants {
    public enum Toolbar {
        alignment, bold, fontBackgroundColor, fontColor, fontFamily, fontSize, htmlEmbed, imageUpload, indent,
        italic, link, numberedList, sourceEditing, underline
    }

    public enum ConfigType { toolbar, fontSize, fontColor, fontBackgroundColor, placeholder, language }

    // Only the classic editor (toolbar above the editing area) is built.
    public enum EditorType { CLASSIC }

    public enum Language { ru }

    private Constants() {
    }
}
