/*
 * Presents a group of checkboxes over ComboItem entries, each with an integer key and a text
 * label, as an ICtrl control with no caption. Items come from a list or from key/text pairs. The
 * selection can be set by keys, by space-separated labels or all at once, and is read back as the
 * keys of the checked items.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.checkbox.CheckboxGroup;

import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class CheckboxCtrl extends CheckboxGroup<ComboItem> implements ICtrl {
    //---------------------------------------------------------------------
    // Создание CheckboxCtrl
    //---------------------------------------------------------------------

    //Создание и настройка контрола
    public CheckboxCtrl() {
        iFontS();
    }

    //---------------------------------------------------------------------
    // Типовые методы контрола для каждого наследуемого класса свой
    //---------------------------------------------------------------------

    @Override
    public Component ctrl() {
        return this;
    }

    @Override
    public String caption() {
        return "";
    }

    @Override
    public void setCaption(String val) {
    }


    //---------------------------------------------------------------------
    // Стандарные методы настройки внешнего вида и поведения
    //---------------------------------------------------------------------

    public CheckboxCtrl withItems(List<ComboItem> items) {
        setItems(items);
        return this;
    }

    //Заполнение парами: ключ, текст
    public final CheckboxCtrl withFill(Object... argc) {
        if (DMUtils.isEmpty(argc)) return this;
        // The number of pairs is argc.length / 2, so a trailing odd argument is dropped: (1, "A",
        // 2, "B", 3) gives the items 1/A and 2/B. Each key must be an Integer or the cast fails.
        // An empty argument list leaves the current items unchanged.
        return withItems(
                StreamDM.intRange(0, argc.length / 2)
                        .mapList(i -> ComboItem.of((Integer) argc[2 * i], DMUtils.assertNull(argc[2 * i + 1])))
        );
    }

    //Видим ли контрол
    public CheckboxCtrl withVisible(boolean val) {
        setVisible(val);
        return this;
    }

    //---------------------------------------------------------------------
    // Методы настройки внешнего вида и поведения контрола, необходимые в конкретных струациях
    //---------------------------------------------------------------------

    public CheckboxCtrl withValue(Collection<Integer> keys) {
        // A null keys collection selects nothing, which clears the selection.
        setValue(StreamDM.streamDM(items()).filterSet(ci -> keys != null && keys.contains(ci.key)));
        return this;
    }

    //Ищем по текстовому значению
    public CheckboxCtrl withValue(String str) {
        // Splits on single spaces and matches labels exactly, so a label that contains a space
        // never matches. With items A and B, "A C" selects only A's key.
        String[] data = str.split("[ ]");
        Set<Integer> sv = new HashSet<>();
        StreamDM.streamDM(items()).forEach(item -> {
            if (StreamDM.streamDM(data).anyMatch(s -> s.equals(item.label)))
                sv.add(item.key);
        });
        withValue(sv);
        return this;
    }

    //---------------------------------------------------------------------
    // Методы и свой для использующеюся в DataLayoutDM (разметчики форм)
    //---------------------------------------------------------------------

    public Collection<ComboItem> items(){
        return getListDataView().getItems().collect(Collectors.toList());
    }

    public List<Integer> valueKeys(){
        return StreamDM.streamDM(getValue()).mapList(ci->ci.key);
    }

    public void selectAll(){
        setValue(StreamDM.streamDM(items()).toSet());
    }
}
