/*
 * Div wrapper with fluent sizing and styling helpers, plus absolute placement of children and
 * wrapping of a styled control in an extra div. Most setters return this so calls can chain.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;

import datamaster.uiflow.Styles;
import datamaster.utils.DMUtils;

import java.util.List;
import java.util.Map;

public class DivCtrl extends Div implements ICtrl{
    public static DivCtrl of() {return new DivCtrl();}
    /**
     * Relative positioning makes this div the reference box for children placed with add(ctrl,
     * css).
     */
    public static DivCtrl absolute() {
        DivCtrl dc = new DivCtrl();
        Styles.set(dc,"position","relative");
        return dc;
    }
    public static DivCtrl of(String txt) {
        DivCtrl div = new DivCtrl();
        if(DMUtils.isNotEmpty(txt)) div.setText(txt);
        return div;
    }
    @Override public Component ctrl() {return this;}
    @Override public String caption() {return getText();}
    @Override public void setCaption(String val) {setText(val);}

    public DivCtrl withWidthFull() {return (DivCtrl) iWidthFull();}
    public DivCtrl withSizeFull() {return (DivCtrl) iSizeFull();}
    public DivCtrl withMargin(Integer left) {return (DivCtrl) iMargin(left,null,null,null);}
    public DivCtrl withMargin(Integer left, Integer top, Integer right, Integer bottom) {
        return (DivCtrl) iMargin(left,top,right,bottom);
    }
    public DivCtrl withWidth(int w) {iWidth(w);return this;}
    public DivCtrl withWidthFull(int offset) {Styles.setWidthFull(this,offset);return this;}
    public DivCtrl withHeightFull(int offset) {Styles.setHeightFull(this,offset);return this;}
    public DivCtrl withHeight(int h) {iHeight(h);return this;}
    public DivCtrl withId(String id) {setId(id);return this;}
    public DivCtrl withDotted() {Styles.setBorderDotted(this);return this;}
    public DivCtrl asTabSheet() {
        Styles.set(this,"position","absolute","top","40px");
        return this;
    }
    public void setDlgTitleStyle() {Styles.setDlgTitle(this);}

    //моды для scene
    public DivCtrl withSceneHeaderStyle() {
        withWidthFull();
        Styles.setSceneHeader(this);
        Styles.setPadding(this,"2px 0px");
        return this;
    }
    /**
     * Marks the child absolute before applying the css, so offsets in that string are measured
     * from this div.
     */
    public void add(Component ctrl, String css) {
        this.add(ctrl);
        Styles.set(ctrl,"position","absolute");
        Styles.setAll(ctrl,css,true);
    }

    //перенос стиля контрола на обертку, если для контрола задан стиль
    public static Component wrapStyle(Component ctrl, List<String> vs, Map<Long,Integer> faceData, long id ) {
        // Wraps only when faceData maps id to an index other than -1 that is below vs.size(); e.g.
        // vs = ["color:red", "font-size:20px"] with id 5 mapped to 1 wraps the control in a div
        // styled with the second entry, while a mapping to 2 or -1 returns ctrl unchanged.
        if(DMUtils.isNotEmpty(vs) && faceData!=null && faceData.containsKey(id) && faceData.get(id)!=-1 && vs.size()>faceData.get(id)) {
            DivCtrl div = (DivCtrl) new DivCtrl().withSizeFull().withMargin(-2).withWidthFull(4);
            Styles.setMargin(ctrl,2,null,8,null);
            div.add(ctrl);
            Styles.setAll(div,vs.get(faceData.get(id)));
            // Removing the control's own font-size lets it inherit the size set on the wrapper.
            if(vs.get(faceData.get(id)).contains("font-size")) ctrl.getElement().getStyle().remove("font-size");//это всегда будет на уровне рутового диве
            return div;
        }
        return  ctrl;
    }
}
