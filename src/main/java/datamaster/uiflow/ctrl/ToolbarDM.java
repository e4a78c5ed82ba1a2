/*
 * Builds a Vaadin toolbar, or nested drop-down context menus, from configuration XML nodes, or a
 * fixed set of system command buttons. construct walks the record's children through constructItem
 * and constructCtrl, which turn each node's attributes into a text field, image, link or
 * image-with-text control. Items whose Name appears in the visibility or enabled condition maps
 * are shown or enabled by calcConds. calcConds evaluates against the current node and memoises
 * results in calcCondsCache. tagsMap links each created control to its command number or Tag
 * string so click handling elsewhere can find it.
 */
package datamaster.uiflow.ctrl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasEnabled;
import com.vaadin.flow.component.contextmenu.ContextMenu;

import datamaster.db.conf.ConfParams;
import datamaster.db.dataobjects.Cond;
import datamaster.uiflow.FDL;
import datamaster.uiflow.Icons;
import datamaster.uiflow.Styles;
import datamaster.uiflow.UtilConsts;
import datamaster.utils.DMUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class ToolbarDM {	
    public final LayoutVG layout;
    /**
     * Condition results keyed by "operand::op::value"; cleared by clear and construct so results
     * never carry over to a different node.
     */
    public final Map<String, Boolean> calcCondsCache = new HashMap<>();
    /**
     * Maps a control to an Integer command for system buttons, or to the configured Tag string for
     * built items; only items with a non-empty Tag are added.
     */
    public final Map<Component, Object> tagsMap = new HashMap<>();
    
    private Map<String, List<Cond>> visConds;
    private Map<String, List<Cond>> enConds;
    /**
     * Node id passed to FDL condition evaluation; stays -1 until construct is called.
     */
    public long node = -1;

    public static ToolbarDM hor() {
        return new ToolbarDM(LayoutVG.hor().withHeight(26).withMargin(null, 4));
    }
    
    public ToolbarDM(LayoutVG layout) {
        this.layout = layout;
    }

    /**
     * Resets controls, tags and cached condition results together so no stale control is looked up
     * after a rebuild.
     */
    public void clear() {
        layout.removeAll();
        tagsMap.clear();
        calcCondsCache.clear();
    }
    
    public void setVisible(boolean val) {
        layout.withVisible(val);
    }

    public boolean hasItems() {
        return DMUtils.isNotEmpty(layout.children());
    }

    /**
     * Only tagsMap is reset here, not the layout, so calling this on a filled toolbar appends a
     * second set of buttons. The "|" span separates the first eight commands from the last four.
     */
    public void constructSystem() {
        tagsMap.clear();
        systemButton(1057, Icons.cmdBackSrc());
        systemButton(1058, Icons.cmdForwardSrc());
        systemButton(1059, Icons.cmdFirstSrc());
        systemButton(1060, Icons.cmdPrevSrc());
        systemButton(1061, Icons.cmdNextSrc());
        systemButton(1062, Icons.cmdLastSrc());
        systemButton(1063, Icons.cmdDownSrc());
        systemButton(1064, Icons.cmdTopSrc());
        layout.span("|");
        systemButton(1000, Icons.cmdAddSrc());
        systemButton(1002, Icons.cmdDelSrc());
        systemButton(1010, Icons.cmdPropSrc());
        systemButton(1065, Icons.cmdSaveSrc());
    }

    /**
     * The hint text comes from UtilConsts.actionName for the command number, and the number itself
     * is stored as the tag.
     */
    private void systemButton(int command, String icon) {
        systemButton(UtilConsts.actionName(command), icon, command);
    }
    
    private void systemButton(String title, String icon, int command) {
        ImageCtrl im = layout.image(icon, 20).withHint(title);
        tagsMap.put(im, command);
    }

    /**
     * The condition maps are kept in fields because constructCtrl reads them for every nested
     * item, including drop-down children built later in the recursion.
     */
    public void construct(Node record, long node, Map<String, List<Cond>> visConds, Map<String, List<Cond>> enConds) {
        calcCondsCache.clear();
        tagsMap.clear();
        this.node = node;
        this.visConds = visConds;
        this.enConds = enConds;
        ConfParams.streamChildren(record).
                forEach(child -> constructItem(child, layout, null));
    }

    /**
     * hl and cm are alternatives: a non-null hl adds to a layout, while a null hl means the item
     * goes into the context menu cm. A failing item is logged and skipped, so its siblings are
     * still built.
     */
    private void constructItem(Node root, LayoutVG hl, ContextMenu cm) {
        try {
            if ("System.Windows.Forms.ToolStripSeparator".equals(root.getNodeName())) {
                separator(hl, cm);
                return;
            }

            Map<String, Object> tags = ConfParams.collectAttrs(root);
            constructCtrl(root.getNodeName(), hl, cm, tags);
            // A Separator attribute adds a spacer after the control, in addition to standalone
            // separator nodes.
            if (DMUtils.is1(tagVal(tags, "Separator"))) {
                separator(hl, cm);
            }
        } catch (Exception ex) {
            DMUtils.toLog("ToolbarDM.constructItem", ex);
        }
    }

    /**
     * In a horizontal layout the spacer is 6 px wide and full height, in a vertical one full width
     * and 6 px high, and inside a menu a horizontal rule.
     */
    private void separator(LayoutVG hl, ContextMenu cm) {
        if (hl != null) {
            SpanCtrl sc = hl.span("");
            if (hl.isHor()) {
                sc.withWidth(6).withHeightFull();
            }
            else {
                sc.withWidthFull().withHeight(6);
            }
        }
        else {
            cm.add(Ctrls.hr());
        }
    }
    
    private void constructCtrl(String ctrlType, LayoutVG hl, ContextMenu cm, Map<String, Object> tags) {
        // DropDownItems holds a child Node rather than text, so it is read directly instead of
        // through tagVal.
        Node subrecords = (Node) tags.getOrDefault("DropDownItems", null);
        String dstyle = tagVal(tags, "DisplayStyle");
        String simage = tagVal(tags, "Image");
        String ssize = tagVal(tags, "Size");
        String sText = tagVal(tags, "Text");
        String sfont = tagVal(tags, "Font");
        String stooltip = tagVal(tags, "Tooltip");
        String stag = tagVal(tags, "Tag");
        // When Size contains a comma, only the part before it is used, minus its first seven
        // characters; otherwise the whole Size string is the width.
        String sWidth = ssize.contains(",") ? ssize.split(",")[0].substring(7) : ssize;
        byte[] bIcon = DMUtils.fromBase64(simage);
        if ("System.Windows.Forms.ToolStripTextBox".equals(ctrlType) || "TextField".equals(dstyle)) 
        {
            EditCtrl sc = EditCtrl.of("").withWidth(100).withHeight(26);
            // The hint falls back to the item text when no tooltip is configured.
            sc.iHint(DMUtils.isEmpty(stooltip) ? sText : stooltip);
            if (DMUtils.isNotEmpty(sWidth)) {
                sc.setWidth(sWidth + "px");
            }    
            if (DMUtils.isNotEmpty(sfont)) {
                setUserStyle(sc, sfont);
            }
            if (hl != null) {
                hl.add(sc);
            }
            else {
                cm.add(sc);
            }

            if (DMUtils.isNotEmpty(stag)) {
                tagsMap.put(sc, stag);
            }
        } 
        else {
            Component btn = constructButton(dstyle, sText, sWidth, stooltip, bIcon);
            if (DMUtils.isNotEmpty(sfont)) {
                setUserStyle(btn, sfont);
            }
            if (hl != null) {
                hl.add(btn);
            }
            else {
                // In a menu, a Text-style item is replaced by a plain menu item, and btn is
                // reassigned. The drop-down, visibility, enabled state and tag that follow then
                // apply to that menu item, not the discarded anchor.
                if ("Text".equals(dstyle)) {
                    btn = cm.addItem(sText);
                }
                else {
                    cm.add(btn);
                }
            }
            
            if (subrecords != null) {
                // Children become a click-opened context menu on this control, built recursively
                // with a null layout.
                ContextMenuCtrl cmIne = ContextMenuCtrl.onClick(btn);
                ConfParams.streamChildren(subrecords).
                        forEach(child -> constructItem(child, null, cmIne));
            }
            
            String stname = tagVal(tags, "Name");
            // Conditions only apply when the item has a Name that is a key in the map; the Name
            // also becomes the component id.
            if (DMUtils.isNotEmpty(stname) && visConds != null && visConds.containsKey(stname)) {
                btn.setId(stname);
                btn.setVisible(calcConds(visConds.get(stname)));
            }
            if (DMUtils.isNotEmpty(stname) && enConds != null && enConds.containsKey(stname)) {
                btn.setId(stname);
                if (btn instanceof HasEnabled) {
                    ((HasEnabled) btn).setEnabled(calcConds(enConds.get(stname)));
                }
            }
            if (DMUtils.isNotEmpty(stag)) {
                tagsMap.put(btn, stag);
            }
        }
    }

    /**
     * sfont is colon-separated: index 1 is the size, with a comma decimal allowed and truncated,
     * so "x:10,5" gives 10. Index 2 "true" makes it bold, and italic from index 3 applies only
     * when bold did not. Indexes 4 and 5 are integer background and text colours, skipped when
     * "default", "true" or "false".
     */
    public static void setUserStyle(Component ctrl, String sfont) {
        String[] fparams = sfont.split(":");
        if (fparams.length > 1) {
            String sTemp = fparams[1];
            if (sTemp.contains(",")) {
                sTemp = sTemp.replace(",", ".");
            }
            Styles.setFont(ctrl, (int) Double.parseDouble(sTemp)); 
        }
        if (fparams.length > 2 && "true".equals(fparams[2])) {
            Styles.setFontWeight(ctrl, "bold");
        }
        else if (fparams.length > 3 && "true".equals(fparams[3])) {
            Styles.setFontStyle(ctrl, "italic");
        }
        if (fparams.length > 4 && !"default".equals(fparams[4]) && !"true".equalsIgnoreCase(fparams[4]) && !"false".equalsIgnoreCase(fparams[4])) {
            // java.awt.Color(int) reads the low 24 bits as RGB, so 16711680 becomes RGB(255, 0,
            // 0).
            Color clr = new Color(DMUtils.parseInt(fparams[4]));
            Styles.setBackgroundColor(ctrl, "RGB(" + clr.getRed() + ", " + clr.getGreen() + ", " + clr.getBlue() + ")");
        }
        if (fparams.length > 5 && !"default".equals(fparams[5]) && !"true".equalsIgnoreCase(fparams[5]) && !"false".equalsIgnoreCase(fparams[5])) {
            Color clr = new Color(DMUtils.parseInt(fparams[5]));
            Styles.setColor(ctrl, "RGB(" + clr.getRed() + ", " + clr.getGreen() + ", " + clr.getBlue() + ")");
        }
    }
    
    /**
     * Missing attributes become "" rather than null, so callers can call contains or isEmpty
     * directly.
     */
    static String tagVal(Map<String, Object> tags, String name) {
        return tags.getOrDefault(name, "").toString();
    }

    private Component constructButton(String itemStyle, String text, String width, String toolTip, byte[] icon) {
        if ("Image".equals(itemStyle)) {
            return ImageCtrl.of(icon).withSize(20).withMinWidth(20).withMargin(8).withHint(toolTip);            
        }
        else if ("Text".equals(itemStyle)) {
            return AnchorCtrl.of(text).withWidth(100).withEllipsis().withHeight(26).withMargin(8).withHint(toolTip);
        }
        else {
            // Fallback style shows an image plus optional text. The width defaults to 100 when
            // unparsable, and the full text is set as the title because the span is ellipsised.
            LayoutVG hor = LayoutVG.hor().
                    withWidth(DMUtils.parseInt(width, 100)).withMargin(8);
            Styles.setProperty(hor.ctrl(), "title", text);
            hor.image(icon).withSize(20).withMinWidth(20).withHint(toolTip);
            if (DMUtils.isNotEmpty(text)) {
                hor.span(text).withWidth(8).withEllipsis();            
            }
            return hor.ctrl();
        }
    }

    /**
     * A null list counts as satisfied. Each condition is evaluated once per cache lifetime. Op 0
     * comparisons without "<" in either side are plain string equality, and everything else goes
     * to FDL with the current node. The per-condition results and connector flags are then
     * combined by Cond.shrinkAndOr.
     */
    public boolean calcConds(List<Cond> conds) {
        if (conds == null) {
            return true;
        }
        List<Boolean> resPart = new ArrayList<>();
        List<Boolean> isAnd = new ArrayList<>();
        for (Cond cond : conds) {
            String shash = cond.operand + "::" + cond.op + "::" + cond.value;
            // As in Cond.calc: 14 is op 7 linked by AND, 21 is op 7 linked by OR, and any other op
            // of 7 or more is linked by OR.
            boolean isOr = cond.op >= 7 && cond.op != 14;
            int shift = cond.op == 21 ? 14 : cond.op >= 7 ? 7 : 0;
            if (!calcCondsCache.containsKey(shash)) {
                cond.op -= shift;
                boolean res;
                if (cond.op == 0 && !cond.operand.contains("<") && !cond.value.contains("<")) {
                    res = cond.operand.equals(cond.value);
                }
                else {
                    res = FDL.mine().calcConds(parseCond(cond), node);
                }
                cond.op += shift;
                calcCondsCache.put(shash, res);
            }
            isAnd.add(!isOr);
            resPart.add(calcCondsCache.get(shash));
        }
        return Cond.shrinkAndOr(isAnd, resPart);
    }

    /**
     * Modifies and returns the same Cond. An unset atp with op 0 or 1 becomes 0, and the aliases
     * user_full_name and user_id in value are swapped for the current user's data.
     */
    static Cond parseCond(Cond cond) {
        if (cond.atp == -1 && (cond.op == 0 || cond.op == 1)) {
            cond.atp = 0;
        }
        
        // Replace user aliases with the current user's values
        if (cond.value.equalsIgnoreCase("user_full_name")) {
            cond.value = FDL.admin().user(false).name;
        }
        else if (cond.value.equalsIgnoreCase("user_id")) {
            cond.value = DMUtils.assertNull(FDL.client().user());
        }
        return cond;
    }

}
