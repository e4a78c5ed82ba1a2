/*
 * Collects shared UI control helpers: styled password fields, a colour picker, a borderless
 * iframe, a horizontal rule, XML reading and writing, and colour-to-hex conversion. Locale holds
 * the user-facing captions, which the XML helpers and DateCtrl fetch through Locale.OF() whenever
 * they need text. XML failures are shown to the user through FDL.error and signalled to the caller
 * by a null or empty return, so callers must check the result.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.IFrame;
import com.vaadin.flow.component.textfield.PasswordField;

import datamaster.db.structs.AttrParser;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.vaadin.addons.tatu.ColorPicker;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class Ctrls {
    /**
     * Captions with Russian defaults; OF() obtains an instance from UIData.LC under the key
     * "ctrl.data" and casts it, so the fields actually read come from whatever instance that call
     * yields.
     */
    public static class Locale {
        public String errorXML = "Ошибка загрузки xml";
        public String errorSave = "Ошибка сохранения. Обратитесь в службу поддержки";
        public String today = "Сегодня";
        public String cancel = "Отмена";
        /**
         * Indexed from Sunday at 0, the order DatePicker expects for weekday names; daysClip
         * follows the same order, and months runs January to December.
         */
        public String[] days = {
                "Воскресенье",
                "Понедельник",
                "Вторник",
                "Среда",
                "Четверг",
                "Пятница",
                "Суббота"
        };
        public String[] daysClip = {
                "Вс", "Пн", "Вт", "Ср", "Чт", "Пт", "Сб"
        };
        public String[] months = {
                "Январь",
                "Февраль",
                "Март",
                "Апрель",
                "Май",
                "Июнь",
                "Июль",
                "Август",
                "Сентябрь",
                "Октябрь",
                "Ноябрь",
                "Декабрь"
        };
        //картинки
        public String applyChanges = "Применить изменения";
        public String cancelChanges = "Отменить изменения";
        public String enterValue = "введите значение";
        public String saveChanges = "Сохранить изменения";
        public String clickImageLoad = "Кликните для загрузки изображения";
        public String load = "Загрузить";
        public String clear = "Очистить";
        public String edit = "Редактировать";
        public String del = "Удалить";
        public String change = "Изменить";
        public String close = "Закрыть";
        public String errorLoad = "Ошибка загрузки файла";
        public String setLink = "Установить ссылку";
        public String txt = "Текст";
        public String link = "Ссылка(url)";
        public String export = "Экспорт";
        public String importS = "Импорт";
        //enteration
        public String enterValueL = "Введите значение";
        public String dropHere = "перетащите файл сюда";

        public static Locale OF() {
            return (Locale) UIData.LC("ctrl.data", Locale.class);
        }
    }

    /**
     * Labelled form variant with a fixed 42px height, 8px margin and padding and a field border;
     * pwd below is the bare full-width version for inline use.
     */
    public static PasswordField pwdField(String label, String val) {
        PasswordField pf = new PasswordField();
        pf.setHeight("42px");
        pf.setWidthFull();
        pf.setLabel(label);
        Styles.setMargin(pf, null, 8);
        Styles.setFontS(pf);
        Styles.setPadding(pf, null, 8);
        Styles.setFieldBorder(pf);
        pf.setValue(val);
        return pf;
    }

    public static PasswordField pwd(String val) {
        PasswordField pf = new PasswordField();
        pf.setWidthFull();
        Styles.setFontS(pf);
        pf.setValue(val);
        return pf;
    }

    public static ColorPicker colorPicker() {
        ColorPicker colorPickerField = new ColorPicker();
        colorPickerField.setInputMode(ColorPicker.InputMode.PRESETANDCSS);
        colorPickerField.setHeight("26px");
        return colorPickerField;
    }

    public static IFrame frame(String src) {
        IFrame iFrame = new IFrame();
        iFrame.setSizeFull();
        iFrame.setSrc(src);
        Styles.set(iFrame, "border", "none");
        return iFrame;
    }

    /**
     * A null parse result still returns null after the error message, so the caller must test it
     * before use.
     */
    public static Document readXmlDoc(String xml) {
        Document doc = IOWorker.xmlDoc(xml);
        if (doc == null) FDL.error(Ctrls.Locale.OF().errorXML);
        return doc;
    }

    /**
     * Same pattern for writing: an empty serialisation shows the save error, and the empty result
     * is still returned.
     */
    public static String writeXml(Document doc) {
        String res = AttrParser.writeXml(doc);
        if (DMUtils.isEmpty(res)) FDL.error(Ctrls.Locale.OF().errorSave);
        return res;
    }

    /**
     * A missing file throws from the FileInputStream constructor, before the private overload's
     * error handling can catch anything.
     */
    public static Element topXml(File file) throws Exception {
        return topXml(new FileInputStream(file));
    }

    /**
     * Returns null without any message when the text cannot be turned into bytes; parse failures
     * are reported inside the private overload, which also returns null.
     */
    public static Element topXml(String xml) {
        byte[] buf = DMUtils.toBytes(xml);
        if (buf == null) return null;
        try {
            return topXml(new ByteArrayInputStream(buf));
        } catch (Exception ex) {
            DMUtils.toLog("Ctrls.topXml", ex, xml);
            return null;
        }
    }

    private static Element topXml(InputStream stream) {
        try {
            // Bytes are decoded as UTF-8 through the reader, and the encoding is declared on the
            // InputSource as well; any failure shows the XML error and yields null instead of
            // throwing.
            Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            InputSource is = new InputSource(reader);
            is.setEncoding("UTF-8");
            Document xmlDoc = IOWorker.xmlBuilder().parse(is);
            return xmlDoc.getDocumentElement();
        } catch (Exception ex) {
            FDL.error(Ctrls.Locale.OF().errorXML);
            return null;
        }
    }

    public static Component hr() {
        Hr hr = new Hr();
        hr.setMinHeight("1px");
        return hr;
    }

    public static String colorString(Color color) {
        if (color == null) color = Color.WHITE;
        // OR-ing in 0xff000000 forces a full alpha byte so the hex string is always eight digits;
        // substring(2) then drops the alpha pair, e.g. blue 0xff0000ff becomes "ff0000ff" and then
        // "#0000ff", and null gives "#ffffff".
        return ("#" + Integer.toHexString(color.getRGB() | 0xff000000).substring(2));
    }
}
