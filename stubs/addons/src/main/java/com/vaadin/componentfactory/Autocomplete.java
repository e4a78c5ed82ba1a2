// Replacement for the componentfactory Autocomplete add-on: a Vaadin text field whose suggestions are a <datalist>.
package com.vaadin.componentfactory;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.shared.Registration;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class Autocomplete extends Composite<TextField> implements HasSize {
    private static final AtomicLong IDS = new AtomicLong();
    private final Element options = new Element("datalist");
    private int limit = Integer.MAX_VALUE;

    public Autocomplete() {
        getContent().setValueChangeMode(ValueChangeMode.LAZY);
        String id = "dm-autocomplete-" + IDS.incrementAndGet();
        options.setAttribute("id", id);
        getElement().appendChild(options);
        // the native input sits in the field's light DOM, beside the datalist
        addAttachListener(e -> getElement().executeJs(
                "customElements.whenDefined(this.localName).then(() => this.inputElement.setAttribute('list', $0))", id));
    }

    public String getValue() {
        return getContent().getValue();
    }

    public void setValue(String value) {
        getContent().setValue(value);
    }

    public void setPlaceholder(String placeholder) {
        getContent().setPlaceholder(placeholder);
    }

    // the most suggestions shown
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOptions(List<String> values) {
        options.removeAllChildren();
        // The limit is applied only here, when the options are listed, so a later setLimit changes
        // nothing until setOptions runs again; the add-on's web component applies its limit in the
        // browser to the options that match.
        values.stream().limit(limit).forEach(v -> options.appendChild(new Element("option").setAttribute("value", v)));
    }

    // Fires on every change of the text, typed (after a short pause) or set.
    public Registration addChangeListener(ComponentEventListener<AucompleteChangeEvent> listener) {
        return getContent().addValueChangeListener(e -> listener.onComponentEvent(new AucompleteChangeEvent(this, e.isFromClient())));
    }

    public static class AucompleteChangeEvent extends ComponentEvent<Autocomplete> {
        public AucompleteChangeEvent(Autocomplete source, boolean fromClient) {
            super(source, fromClient);
        }

        public String getValue() {
            return getSource().getValue();
        }
    }
}
