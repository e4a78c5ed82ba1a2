/*
 * Shows HTML content either in a classic CKEditor editor or as a rendered preview, switched by two
 * buttons on a toolbar above it. The value field caches the latest HTML; it is fed by the editor's
 * change listener and by setValue. isSource records which view is attached. show removes both
 * views, gives the chosen view the cached value and attaches it, then dims and disables the button
 * of the active mode.
 */
package datamaster.uiflow.ctrl;

import com.renremex.ckeditor.Config;
import com.renremex.ckeditor.Constants;
import com.renremex.ckeditor.VaadinCKEditor;
import com.renremex.ckeditor.VaadinCKEditorBuilder;

import datamaster.uiflow.Styles;
import datamaster.utils.StreamDM;

import elemental.json.Json;
import elemental.json.JsonArray;
import elemental.json.JsonObject;
import elemental.json.JsonValue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CKEditorCtrl extends DivCtrl {
    private final DivCtrl divPreview;
    private final LayoutVG toolbar;
    private String value;
    private boolean isSource = true;
    private final BtnCtrl sourceBtn;
    private final BtnCtrl previewBtn;
    private final VaadinCKEditor vaadinCKEditor;

    public  CKEditorCtrl(String editorTitle, String viewTitle) {
        //Внешняя панель управления с кнопками переключения редактор/просмотр
        toolbar = LayoutVG.hor(true).withHeight(36);
        add(toolbar.ctrl());
        sourceBtn = toolbar.btn(editorTitle, null).withHeight(26).withMargin(8).asStandart().withClick(()->show(true));
        previewBtn = toolbar.btn(viewTitle, null).withHeight(26).withMargin(8).asStandart().withClick(()->show(false));
        // The editor is shown first, so its button starts disabled and dimmed, matching the state
        // that show(true) would set.
        sourceBtn.setEnabled(false);
        Styles.setOpacity(sourceBtn,"0.5");
        // Список элементов быстрой панели управления
        Constants.Toolbar [] toolbar = new Constants.Toolbar[]{
                Constants.Toolbar.fontFamily, Constants.Toolbar.fontSize,
                Constants.Toolbar.fontColor, Constants.Toolbar.fontBackgroundColor,
                Constants.Toolbar.bold, Constants.Toolbar.italic, Constants.Toolbar.underline,
                Constants.Toolbar.alignment,
                Constants.Toolbar.numberedList,
                Constants.Toolbar.imageUpload,
                Constants.Toolbar.sourceEditing, // Режим редактора или кода
        };

        //Настройки редактирования
        Config config = new Config();
        config.setEditorToolBar(toolbar);
        config.setFontSize(true, "8","9", "10", "11", "12", "14", "16", "18", "20", "24","32");
        Map<Constants.ConfigType, JsonValue> mpConfig = config.getConfigs();
        {
            JsonObject fontBackgroundColor = Json.createObject();
            fontBackgroundColor.put("columns", Json.create(4));
            fontBackgroundColor.put("documentColors",Json.create(2));
            // Each color name becomes an entry with the name as both color and label, for example
            // {'color':'red','label':'red'}; the entries are joined and parsed as a JSON array.
            List<String> colors = Arrays.asList("black","white","gray","silver","maroon","red","purple","fuchsia","green","lime","olive","yellow","navy","blue","teal","aqua");
            String ljoin = StreamDM
                    .streamDM(colors)
                    .map(c->"{'color':'"+c+"','label':'"+c+"'}")
                    .join(",");
            JsonArray array = (JsonArray) Json.instance().parse("[" + ljoin + "]");
            fontBackgroundColor.put("colors",array);

            mpConfig.put(Constants.ConfigType.fontBackgroundColor, fontBackgroundColor);
            // The same object configures the font color palette, so both pickers offer the same 16
            // colors in 4 columns.
            mpConfig.put(Constants.ConfigType.fontColor, fontBackgroundColor);
        }
        config.setPlaceHolder("");
        config.setUILanguage(Constants.Language.ru);//Локализация панели управления

        vaadinCKEditor = new VaadinCKEditorBuilder()
                .with(b -> {
                    b.config = config;
                    b.editorType = Constants.EditorType.CLASSIC;
                    b.ghsEnabled = true;
                })
                .createVaadinCKEditor();
        vaadinCKEditor.setSizeFull();
        add(vaadinCKEditor);
        // Keeps value in step with user edits while the editor is attached.
        vaadinCKEditor.addValueChangeListener(e -> value = e.getValue());

        // The preview is created here but is not attached until show(false) runs.
        divPreview = new DivCtrl().withSizeFull();
    }

    //---------------------------------------------------------------------------------
    //Работа для DataLayoutDM
    //---------------------------------------------------------------------------------
    public void setValue(String val) {
        value = val;
        // Only the attached view is updated; the other view receives the cached value when show
        // switches to it.
        if (isSource) vaadinCKEditor.setValue(value);
        else Styles.setProperty(divPreview,"innerHTML",val);
    }
    public String getValue() {
        return value;
    }


    public void setViewWithoutEditor(boolean val){
        // true hides the toolbar and shows the preview, which leaves no button to switch back;
        // false restores the toolbar and the editor.
        toolbar.withVisible(!val);
        show(!val);
    }

    private void show(boolean isCode){
        sourceBtn.setEnabled(!isCode);
        previewBtn.setEnabled(isCode);
        Styles.setOpacity(sourceBtn,isCode?"0.5":"1");
        Styles.setOpacity(previewBtn,isCode?"1":"0.5");
        remove(vaadinCKEditor);
        remove(divPreview);
        if(isCode){
            vaadinCKEditor.setValue(value);
            add(vaadinCKEditor);
        } else {
            Styles.setProperty(divPreview,"innerHTML",value);
            add(divPreview);
        }
        isSource = isCode;
    }
}
