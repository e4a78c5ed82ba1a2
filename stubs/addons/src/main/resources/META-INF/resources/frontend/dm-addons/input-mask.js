// Input mask of the InputMask replacement: binds imask to the native <input> of a Vaadin field.
import IMask from 'imask';

window.dmInputMask = (field, mask) =>
  customElements.whenDefined(field.localName).then(() => {
    const input = field.inputElement;
    if (input && !input.dmMask) input.dmMask = IMask(input, { mask });
  });
