// <dm-ckeditor> of the VaadinCKEditor replacement: a CKEditor 5 classic editor whose HTML is the "value" property.
// Set by the server: config (CKEditor config), autosave, ghs. Fires "value-changed" for the server to read the value.
import {
  ClassicEditor, Essentials, Paragraph, Bold, Italic, Underline, Font, Alignment, List, Indent, Link,
  Image, ImageUpload, Base64UploadAdapter, SourceEditing, HtmlEmbed, GeneralHtmlSupport
} from 'ckeditor5';
import ru from 'ckeditor5/translations/ru.js';
import 'ckeditor5/ckeditor5.css';
import './ckeditor.css';

const PLUGINS = [Essentials, Paragraph, Bold, Italic, Underline, Font, Alignment, List, Indent, Link,
  Image, ImageUpload, Base64UploadAdapter, SourceEditing, HtmlEmbed, GeneralHtmlSupport];

class DmCkEditor extends HTMLElement {
  get value() {
    return this._editor ? this._editor.getData() : (this._value ?? '');
  }

  set value(v) {
    this._value = v ?? '';
    if (this._editor && this._editor.getData() !== this._value) {
      this._setting = true;
      this._editor.setData(this._value);
      this._setting = false;
    }
  }

  connectedCallback() {
    if (this._started) return;
    this._started = true;
    // the server's properties arrive in the same batch as the element: read them after it
    queueMicrotask(() => this._create());
  }

  _create() {
    const config = { ...(this.config || {}), plugins: PLUGINS, translations: [ru] };
    if (this.ghs) config.htmlSupport = { allow: [{ name: /.*/, attributes: true, classes: true, styles: true }] };
    const source = document.createElement('div');
    this.appendChild(source);
    ClassicEditor.create(source, config).then(editor => {
      this._editor = editor;
      this.value = this._value;
      const send = () => this.dispatchEvent(new CustomEvent('value-changed'));
      let timer;
      editor.model.document.on('change:data', () => {
        if (this._setting || !this.autosave) return;
        clearTimeout(timer);
        timer = setTimeout(send, 400);
      });
      editor.ui.focusTracker.on('change:isFocused', (evt, name, focused) => focused || send());
    });
  }
}

customElements.define('dm-ckeditor', DmCkEditor);
