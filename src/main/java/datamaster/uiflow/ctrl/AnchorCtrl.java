/*
 * Builds a styled link control that implements ICtrl and offers fluent with... setters that return
 * an AnchorCtrl, so calls can be chained after a static factory. The protected constructor gives
 * text links a small font, a pointer cursor and the Lumo primary text color. The private
 * constructor only wraps a given component, such as an icon. asDownloader turns an instance into a
 * file download link whose bytes come from a supplier only when the browser fetches the file.
 * Clicks can run a plain action, pass the link itself to a handler, or open a context menu.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.server.InputStreamFactory;
import com.vaadin.flow.server.StreamResource;

import datamaster.uiflow.Icons;
import datamaster.uiflow.Styles;
import datamaster.utils.DMUtils;

import java.io.ByteArrayInputStream;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class AnchorCtrl extends Anchor implements ICtrl {
    //---------------------------------------------------------------------
    // Создание AnchorCtrl
    //---------------------------------------------------------------------
    public static AnchorCtrl of(String txt) {
        return new AnchorCtrl(txt);
    }

    //Создаем и сразу настраиваем ссылку на скачивание файла.
    public static AnchorCtrl download(String txt, String fileName, Supplier<byte[]> supplier) {
        return of(txt).asDownloader(fileName, supplier);
    }

    //Кнопка -- скачать картинку
    public static AnchorCtrl exportImg(String fileName, Supplier<byte[]> supplier) {
        // Uses the component constructor, so the icon link gets none of the font, cursor or color
        // styles that text links receive.
        return new AnchorCtrl(Icons.scriptExport()).asDownloader(fileName, supplier);
    }

    //---------------------------------------------------------------------
    // Static конструкторы создание контола с уникальными настройками
    //---------------------------------------------------------------------

    //Создание и настройка контрола
    protected AnchorCtrl(String txt) {
        Styles.setFontS(this);
        Styles.setCursorPointer(this);
        Styles.setColor(this, "var(--lumo-primary-text-color)");
        setText(txt);
    }

    /**
     * Only adds the given component as the link content; no text or styles are set.
     */
    private AnchorCtrl(Component ctrl) {
        add(ctrl);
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
        return getText();
    }

    @Override
    public void setCaption(String val) {
        setText(val);
    }

    //---------------------------------------------------------------------
    // Стандарные методы настройки внешнего вида и поведения
    //---------------------------------------------------------------------

    public AnchorCtrl withHint(String name) {
        // The ICtrl helper's result is cast back to AnchorCtrl so the chain keeps this class's
        // methods; the other wrappers below follow the same pattern.
        return (AnchorCtrl) iHint(name);
    }

    public AnchorCtrl withHeight(int h) {
        return (AnchorCtrl) iHeight(h);
    }

    public AnchorCtrl withWidth(int w) {
        return (AnchorCtrl) iWidth(w);
    }

    public AnchorCtrl withWidthFull() {
        return (AnchorCtrl) iWidthFull();
    }

    public AnchorCtrl withMargin(Integer left) {
        // Only the left margin is given; the other three sides are passed as null.
        return (AnchorCtrl) iMargin(left, null, null, null);
    }

    public AnchorCtrl withMargin(Integer left, Integer top) {
        return (AnchorCtrl) iMargin(left, top, null, null);
    }

    public AnchorCtrl withMargin(Integer left, Integer top, Integer right, Integer bottom) {
        return (AnchorCtrl) iMargin(left, top, right, bottom);
    }

    public AnchorCtrl withMinWidth(int w) {
        // The width is taken as pixels, so 120 becomes "120px".
        setMinWidth(w + "px");
        return this;
    }

    public AnchorCtrl withMaxWidth(int w) {
        setMaxWidth(w + "px");
        return this;
    }

    //---------------------------------------------------------------------
    // Методы настройки внешнего вида и поведения контрола, необходимые в конкретных струациях
    //---------------------------------------------------------------------

    public AnchorCtrl withFontL() {
        Styles.setFontL(this);
        return this;
    }

    public AnchorCtrl withFontXS() {
        Styles.setFontXS(this);
        return this;
    }

    public AnchorCtrl withEllipsis() {
        Styles.setEllipsis(this);
        return this;
    }

    public AnchorCtrl withVisible(boolean isVisible) {
        setVisible(isVisible);
        return this;
    }

    public AnchorCtrl withCmd(Runnable click) {
        // Listens on the DOM element rather than on a component click event. A null action adds
        // nothing, and each call adds another listener, so after two calls both actions run.
        if (click != null)
            getElement().addEventListener("click", e -> click.run());
        return this;
    }

    public AnchorCtrl withClick(Consumer<AnchorCtrl> click) {
        if (click != null)
            getElement().addEventListener("click", e -> click.accept(this));
        return this;
    }

    //Настраиваем ссылку на скачивание файла.
    private AnchorCtrl asDownloader(String fileName, Supplier<byte[]> supplier) {
        setId(DMUtils.randomUUID());
        // The current UI is captured now because the factory below runs later, when the browser
        // requests the file, and the supplier may rely on UI.getCurrent() at that point.
        UI current = UI.getCurrent();
        setHref(new StreamResource(
                fileName,
                (InputStreamFactory) () -> {
                    UI.setCurrent(current);
                    // The supplier is called on each download request, so the bytes reflect the
                    // data at download time, not at setup time.
                    return new ByteArrayInputStream(supplier.get());
                }));
        // The download attribute makes the browser save the response as a file named by the
        // resource instead of navigating to it.
        getElement().setAttribute("download", true);
        return this;
    }

    public AnchorCtrl withRightAlign() {
        return (AnchorCtrl) iRightAlign();
    }


    //---------------------------------------------------------------------
    // Методы и свойства для использующеюся в DataLayoutDM (разметчики форм)
    //---------------------------------------------------------------------

    //Контекстное меню. Стандартную ссылку подключаем к событию click для отображения меню.
    public ContextMenuCtrl context() {
        return ContextMenuCtrl.onClick(this);
    }

    //Устанавливаем стили из текстового представления.
    public AnchorCtrl withAllStyle(String style) {
        // A style string that DMUtils.isNotEmpty rejects is skipped, leaving the current styles
        // untouched.
        if (DMUtils.isNotEmpty(style))
            Styles.setAll(this, style);
        return this;
    }
}
