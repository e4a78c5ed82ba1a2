/*
 * Sets the look of Vaadin Flow components by writing inline CSS properties, CSS custom properties
 * and DOM properties onto each component's element. Nearly every helper ends in set, which takes
 * name/value pairs. Styles that are configured by name are fetched through FDL.conf().css and
 * cached in UIData.data().allStyles. They are then applied in one of two ways: their declarations
 * are copied onto the element, or they are added once as a style child of a container element,
 * after which the class name is attached to the control. Grid controls follow their own path,
 * which turns selector blocks into GridFlow settings and custom properties.
 */
package datamaster.uiflow;

import com.fasterxml.jackson.databind.JsonNode;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;
import com.vaadin.flow.dom.Element;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.uiflow.actions.FormBuilder;
import datamaster.uiflow.ctrl.ComboCtrl;
import datamaster.uiflow.ctrl.DateCtrl;
import datamaster.uiflow.ctrl.GridFlow;
import datamaster.uiflow.ctrl.TimeCtrl;
import datamaster.uiflow.ui.UIData;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Styles {
    
    /**
     * CSS property names used as keys for set and remove. The private ones are referenced only
     * inside this class.
     */
    public static final String FONT_SIZE  = "font-size";
    public static final String FONT_WEIGHT  = "font-weight";
    public static final String FONT_STYLE  = "font-style";
    public static final String FONT_FAMILY  = "font-family";
    public static final String FONT_VARIANT  = "font-variant";

    public static final String TEXT_TRANSFORM  = "text-transform";
    public static final String VERTICAL_ALIGN  = "vertical-align";
    public static final String TEXT_INDENT  = "text-indent";
    public static final String WORD_SPACING  = "word-spacing";
    public static final String LETTER_SPACING  = "letter-spacing";

    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String MIN_HEIGHT = "min-height";

    public static final String MIN_WIDTH = "min-width";
    public static final String MARGIN = "margin";
    private static final String MARGIN_LEFT = "margin-left";
    public static final String MARGIN_TOP = "margin-top";
    private static final String MARGIN_BOTTOM = "margin-bottom";
    private static final String MARGIN_RIGHT = "margin-right";
    public static final String PADDING = "padding";
    private static final String FLOAT = "float";
    private static final String PADDING_LEFT = "padding-left";
    private static final String PADDING_TOP = "padding-top";

    public static final String BACKGROUND_COLOR = "background-color";
    public static final String BACKGROUND_IMAGE = "background-image";
    public static final String BACKGROUND_SIZE = "background-size";
    public static final String BACKGROUND_REPEAT = "background-repeat";
    public static final String BACKGROUND_ATTACHMENT = "background-attachment";
    public static final String BACKGROUND_POSITION = "background-position";

    private static final String CURSOR = "cursor";

    public static final String BORDER_STYLE = "border-style";
    public static final String BORDER_WIDTH = "border-width";
    public static final String BORDER_COLOR = "border-color";

    private static final String BORDER_BOTTOM = "border-bottom";
    private static final String BORDER_TOP = "border-top";
    private static final String BORDER_RIGHT = "border-right";
    private static final String BORDER_LEFT = "border-left";
    private static final String OPACITY = "opacity";
    private static final String DISPLAY = "display";
    private static final String BORDER_RADIUS = "border-radius";
    private static final String BORDER = "border";
    private static final String POSITION = "position";
    private static final String BOX_SHADOW = "box-shadow";
    public static final String COLOR = "color";
    public static final String TEXT_ALIGN = "text-align";
    public static final String TEXT_DECORATION = "text-decoration";

    private static final String OVERFLOW = "overflow";

    public static final String WHITE_SPACE = "white-space";
    private static final String TEXT_OVERFLOW = "text-overflow";
    private static final String MAX_WIDTH = "max-width";
    private static final String Z_INDEX = "z-index";
    public static final String LINE_HEIGHT = "line-height";

    public static final String OBJECT_FIT = "object-fit";
    
    /**
     * Fixed colour literals exposed as constants. The setColor helpers further down use their own
     * literals and do not read these.
     */
    public static final String COLOR_VAR = "#6c3483";
    public static final String COLOR_SERVICE = "#1f618d";
    public static final String COLOR_OBJECT = "#5dade2";

    /**
     * Writes the shared set of Lumo and dm custom properties as inline style on ctrl. Descendants
     * of that element inherit them through normal CSS custom-property inheritance, so calling this
     * on a container styles every field, checkbox and tree inside it. When a name appears twice in
     * the list, the later pair wins, because set applies the pairs in order on the same style
     * object.
     */
    public static void setVars(Component ctrl) {
        set(ctrl,
                "--lumo-font-size-xxs", "11px",
                "--lumo-font-size-xs", "12px",
                "--lumo-font-size-s", "14px",
                "--lumo-font-size-m", "16px",
                "--lumo-font-size-l", "20px",
                
                "--dm-tf-height", "26px",
                "--dm-tf-fontsize", "var(--lumo-font-size-s)",
                "--lumo-primary-color", "#6B8CAA",
                "--dm-tf-back-color", "white",
                "--dm-tf-border-style", "none",
                "--lumo-clickable-cursor", "pointer",
                
                "--dm-tf-label-fontsize", "var(--dm-tf-fontsize)",
                "--dm-tf-label-padding", "4px 1em 0.5em 4px",
                "--dm-tf-label-fontfamily", "inherit",
                "--dm-tf-label-fontfamily", "inherit",
                "--dm-tf-label-height", "22px",
                "--dm-tf-label-margin", "-3.5px 0 0 calc(var(--lumo-border-radius-m) / 4)",
                "--dm-tf-label-fontweight", "500",
                "--dm-tf-label-color", "var(--lumo-secondary-text-color)",
                
                "--dm-tf-border-color", "gainsboro",
                "--dm-tf-readonly-color", "var(--lumo-secondary-text-color)",
                "--dm-tf-readonly-back-color", "var(--dm-tf-back-color)",
                "--dm-tf-readonly-extra-border", "1px dashed var(--lumo-contrast-30pct)",

                "--dm-dp-btn-width", "1em",
                "--dm-dp-btn-height", "1em",
                "--dm-dp-btn-back-image", "none",
                "--dm-dp-btn-font-size", "var(--lumo-icon-size-m)",
                "--dm-chb-btn-width", "calc(1em + 2px)",
                "--dm-chb-btn-height", "calc(1em + 2px)",
                "--dm-chb-btn-margin", "4px",
                "--dm-chb-btn-radius", "4px",
                "--dm-chb-btn-not-checked-back-color", "hsla(214, 53%, 23%, 0.16)",
                "--dm-chb-btn-checked-back-color", "#6B8CAA",
                "--dm-chb-btn-color", "var(--lumo-primary-contrast-color)",
                "--dm-dp-btn-back-image", "unset",
                "--dm-chb-label-margin", "unset",
                "--dm-chb-label-color", "var(--lumo-secondary-text-color)",
                "--dm-chb-label-fontsize", "inherit",
                "--dm-chb-label-fontfamily", "inherit",
                "--dm-chb-label-fontweight", "inherit",
                "--vaadin-checkbox-size", "1em",
                "--dm-tf-padding", "2px",
                
                "--dm-tree-backgroundcolor", "white",
                "--dm-tree-item-height", "30px",
                "--dm-tree-item-selected-color", "rgba(51, 139, 255, 0.13)",
                "--dm-tree-toggle-icon-expand", "var(--lumo-icons-angle-right)",
                "--dm-tree-toggle-icon-collapse", "var(--lumo-icons-angle-right)",
                "--dm-tree-toggle-icon-transform", "rotate(90deg)"
                );  

    }
    
    /**
     * Custom properties read by tab controls, covering the tabs strip margin, every tab, the
     * selected tab and its underline. They are written inline on ctrl, so they reach the tabs
     * under it through inheritance.
     */
    public static void setTabCtrlVars(Component ctrl) {
        set(ctrl,
                "--dm-tabs-margin", "0 0.75rem", //Tabs

                "--dm-tab-padding", "0.5rem 0.75rem", //All Tabs
                "--dm-tab-font-family", "unset",
                "--dm-tab-font-size", "var(--lumo-font-size-m)",
                "--dm-tab-font-weight", "500",
                "--dm-tab-color", "var(--lumo-secondary-text-color)",
                
                "--dm-tab-sel-font-family", "unset", //Selected Tab
                "--dm-tab-sel-font-size", "var(--lumo-font-size-m)",
                "--dm-tab-sel-font-weight", "700",
                "--dm-tab-sel-color", "var(--lumo-primary-text-color)",

                "--dm-tab-sel-line-weight", "0", //Selected Line
                "--dm-tab-sel-line-height", "2px",
                "--dm-tab-sel-line-background-color", "var(--lumo-primary-color)",
                "--dm-tab-sel-line-border-radius", "var(--lumo-border-radius-s) var(--lumo-border-radius-s) 0 0",
                "--dm-tab-sel-line-margin", "0"
                );  

    }

    /**
     * Sets --lumo-text-field-size to 0 on the component, which overrides whatever value it would
     * otherwise inherit.
     */
    public static void setTextFieldSize(Component ctrl) {
        set(ctrl, "--lumo-text-field-size", "0");
    }

    // css holds name/value pairs
    public static void set(Component ctrl, String... css) {
        // Fewer than two strings cannot form a pair, so nothing is written.
        if (css.length < 2)
            return;
        // Looping to length/2 walks complete pairs only, so a trailing unpaired name is ignored.
        // For example, five strings give pairs (0,1) and (2,3), and string 4 is dropped. Each pair
        // is written onto the element's inline style, and a later pair for the same name
        // overwrites an earlier one.
        for (int i = 0; i < css.length/2; i++) 
            ctrl.getElement().getStyle().set(css[2*i], css[2*i+1]);
    }
    
    /**
     * Applies a declaration list exactly as written, without adding units.
     */
    public static void setAll(Component ctrl, String css) {
        setAll(ctrl, css, false);
    }
    
    public static void setAll(Component ctrl, String css, boolean withPx) {
        // Splits the declaration text on ';', so the empty piece after a trailing ';' is simply
        // skipped below.
        StreamDM.streamDM(css.split("[;]")).forEach(st -> {
            // A declaration is applied only when splitting on ':' gives exactly two parts. A value
            // that contains its own ':' therefore splits into three or more parts and is skipped.
            String[] sSplit = st.split("[:]");
            if (sSplit.length == 2) {
                String param = sSplit[0].trim();
                String val = sSplit[1].trim();
                // Adds px to bare numbers when withPx is set. For "width: 10; height: 50%", width
                // becomes "10px" and height stays "50%". Any value that does not end in px or %,
                // such as "auto", also gets px appended.
                if (withPx && !val.endsWith("px") && !val.endsWith("%")) {
                    val = val + "px";
                }
                Styles.set(ctrl, param, val);
            }});
    }

    /**
     * Turns the configured style named className into a map from property to value, parsing it the
     * same way setAll does. A later duplicate property replaces an earlier one. An empty className
     * returns an empty map without asking the configuration.
     */
    public static Map<String, String> fillCssMap(String className) {
        Map<String, String> mp = new HashMap<>();
        if (DMUtils.isNotEmpty(className)) {
            String css = FDL.conf().css(className);
            StreamDM.streamDM(css.split("[;]")).forEach(st -> {
                String[] sSplit = st.split("[:]");
                if (sSplit.length == 2) {
                    mp.put(sSplit[0].trim(), sSplit[1].trim());
                }});
        }
        return mp;
    }

    /**
     * Applies a declaration list while leaving out every padding entry and redirecting font-size
     * for controls that do not take it directly from their host element. Entries that are not
     * exactly name:value are skipped, as in setAll.
     */
    public static void setAllNoPadding(Component ctrl, String css) {
        StreamDM.streamDM(css.split("[;]")).forEach(st -> {
            String[] sSplit = st.split("[:]");
            if (sSplit.length == 2) {
                String param = sSplit[0].trim();
                // For date, time, combo and text-area controls, font-size is written both as
                // --dm-tf-fontsize and as font-size, so the inner field styled by that variable
                // follows the host. Because this branch is checked first, those controls never
                // reach the general branch for font-size.
                if (Styles.FONT_SIZE.equals(param) && (ctrl instanceof DateCtrl ||
                        ctrl instanceof TimeCtrl ||
                        (ctrl instanceof ComboCtrl) || 
                        (ctrl instanceof TextArea))) {
                    set(ctrl, "--dm-tf-fontsize", sSplit[1].trim(), Styles.FONT_SIZE, sSplit[1].trim());
                } else if (Styles.FONT_SIZE.equals(param) && (ctrl instanceof GridFlow)) {
                    ((GridFlow<?>)ctrl).setFontSize(sSplit[1].trim());                    
                } else if (!Styles.PADDING.equals(param)) {
                    set(ctrl, param, sSplit[1].trim());
                    // A right or center text-align on a TextField also adds the matching Lumo
                    // theme variant on top of the inline style. Other values, such as left, get
                    // the inline style only.
                    if (TEXT_ALIGN.equals(param) && (ctrl instanceof TextField)) {
                        if ("right".equals(sSplit[1].trim())) {
                            ((TextField)ctrl).addThemeVariants(TextFieldVariant.LUMO_ALIGN_RIGHT);
                        } else if ("center".equals(sSplit[1].trim())) {
                            ((TextField)ctrl).addThemeVariants(TextFieldVariant.LUMO_ALIGN_CENTER);
                        }
                    }
                }
            }});
    }

    /**
     * Sets only the left and top margins. Right and bottom are passed as null, which set-margin
     * treats as "leave unchanged".
     */
    public static void setMargin(Component ctrl, Integer left, Integer top) {
        setMargin(ctrl, left, top, null, null);
    }

    /**
     * Each side is optional: a null side is not touched, and a given side is written in pixels, so
     * left = 5 becomes margin-left "5px". Zero is written as "0px" rather than skipped.
     */
    public static void setMargin(Component elem, Integer left, Integer top, Integer right, Integer bottom) {
        if (left != null) {
            set(elem, MARGIN_LEFT, left + "px");
        }
        if (top != null) {
            set(elem, MARGIN_TOP, top + "px");
        }
        if (right != null) {
            set(elem, MARGIN_RIGHT, right + "px");
        }
        if (bottom != null) {
            set(elem, MARGIN_BOTTOM, bottom + "px");
        }
    }

    /**
     * As with setMargin, a null side is left alone and a non-null side is written in px.
     */
    public static void setPadding(Component ctrl, Integer left, Integer top) {
        if (left != null) {
            set(ctrl, PADDING_LEFT, left + "px");
        }
        if (top != null) {
            set(ctrl, PADDING_TOP, top + "px");
        }
    }

    // Cached lookup of a named style's css text
    private static String cssAllStyle(String name) {
        // Loads the named style from configuration only on the first request and keeps it in the
        // shared allStyles map. If the configuration returns null, computeIfAbsent stores nothing,
        // and the following get returns null.
        UIData.data().allStyles.computeIfAbsent(name, key -> {
            return FDL.conf().css(name);
        });
        
        return UIData.data().allStyles.get(name);
    }

    /**
     * Links a control to a named configured style. A GridFlow has no class attached and is styled
     * through custom properties instead. Any other control has its style rule added once to
     * parentDivDesign, then the class name added to its own class list.
     */
    public static void setCtrlCss(Component ctrl, String cssName, Component parentDivDesign) {
        if (ctrl instanceof GridFlow) {
            setCtrlClassGrid((GridFlow<?>)ctrl, cssName);
            return;
        }
        
        String css = cssAllStyle(cssName);            
        // The configured text is used as the body of a ".cssName { ... }" rule. addClass leaves
        // out an identical rule that is already present, so styling many controls with the same
        // name adds only one style element.
        Styles.addClass(parentDivDesign.getElement(), cssName, css);
        ctrl.getElement().getClassList().add(cssName);
    }

    /**
     * Reads up to three selector blocks from the named style. The header and cell blocks are
     * parsed into property maps and applied as "h" and "c" tags, while the link block's
     * declaration text is passed to setLinkStyle as it stands. A block that is missing or empty is
     * skipped.
     */
    private static void setCtrlClassGrid(GridFlow<?> ctrl, String cssName) {
        String css = cssAllStyle(cssName);
        
        String data = cssContent(".v-grid-header th", css);
        if (DMUtils.isNotEmpty(data)) { 
            // Newlines are replaced with spaces before parsing, so a multi-line block is treated
            // as a single declaration string.
            data = data.replace('\n', ' ');
            setGridTags(ctrl, FormBuilder.parseStyle(data), "h");
        }
        data = cssContent(".v-grid-cell", css);
        if (DMUtils.isNotEmpty(data)) { 
            data = data.replace('\n', ' ');
            setGridTags(ctrl, FormBuilder.parseStyle(data), "c");
        }
        data = cssContent(".link", css);
        if (DMUtils.isNotEmpty(data)) { 
            data = data.replace('\n', ' ');
            ctrl.setLinkStyle(data);
        }
    }
    
    /**
     * Applies the same list of supported properties for either the header ("h") or the cell ("c")
     * tag. Properties that are not on this list are ignored even if they appear in the block.
     */
    private static void setGridTags(GridFlow<?> ctrl, Map<String, Object> mStyle, String st) {
        setGridTag(ctrl, mStyle, st, FONT_SIZE, "fs", "fontsize");
        setGridTag(ctrl, mStyle, st, TEXT_ALIGN, "ta", "textalign");
        setGridTag(ctrl, mStyle, st, COLOR, "col", "color");
        setGridTag(ctrl, mStyle, st, BACKGROUND_COLOR, "bcol", "bcolor");
        setGridTag(ctrl, mStyle, st, BACKGROUND_IMAGE, "bimg", "bimage");
        setGridTag(ctrl, mStyle, st, FONT_FAMILY, "ff", "fontfamily");
        setGridTag(ctrl, mStyle, st, BORDER_LEFT, "bl", "borderleft");
        setGridTag(ctrl, mStyle, st, BORDER_BOTTOM, "bb", "borderbottom");
        setGridTag(ctrl, mStyle, st, PADDING, "pad", "padding");
    }

    /**
     * For a property found in mStyle, adds a marker class such as "styledhgrid_fs" (st "h", suffix
     * "fs") and sets the custom property "--dm-gs-" + var, for example --dm-gs-fontsize. Those two
     * together let stylesheet rules pick up the value.
     */
    private static void setGridTag(GridFlow<?> ctrl, Map<String, Object> mStyle, String st, String tag, String suffix, String var) {
        if (mStyle.containsKey(tag)) {
            ctrl.addClassName("styled" + st + "grid_" + suffix);
            String sStyle;
            // An Integer value from the parser is a bare number, so 12 becomes "12px". Any other
            // value goes through DMUtils.assertNull and is used as written.
            if (mStyle.get(tag) instanceof Integer) {
                sStyle = mStyle.get(tag) + "px";
            } else {
                sStyle = DMUtils.assertNull(mStyle.get(tag));
            }
            set(ctrl, "--dm-gs-" + var, sStyle);
            // Font size and font family are also passed to the grid's own setters. Font size goes
            // to the header or cell setter depending on st.
            if (FONT_SIZE.equals(tag)) {
                if ("h".equals(st)) {
                    ctrl.setHeaderFontSize(sStyle);
                } else {
                    ctrl.setFontSize(sStyle);
                }
            } else if (FONT_FAMILY.equals(tag)) {
                ctrl.setFontFamily(sStyle);
            }
        }
    }

    /**
     * Returns the body of the first block whose selector text contains name, using the first '{'
     * and '}' after that match, or "" if there is no match or no braces. The substring stops just
     * before '}', so for ".link { color: red; }" it returns " color: red; ".
     */
    private static String cssContent(String name, String css) {
        if (css.contains(name)) {
            int idx1 = css.indexOf(name);
            int idx2 = css.indexOf("{", idx1);
            int idx3 = css.indexOf("}", idx1);
            if (idx2 != -1 && idx3 != -1) {
                return css.substring(idx2+1, idx3);
            }
        }
        return "";
    } 

    /**
     * Finds the block for the first matching class name inside the named configured style and
     * copies its declarations inline, without the font-size variable handling.
     */
    public static void setCtrlClassName(Component ctrl, String cssName, String... className) {
        String css = cssAllStyle(cssName);
        setCtrlCssData(ctrl, css, false, className);
    }
    
    /**
     * Copies the declarations of one block from css inline onto ctrl. The block used is the one
     * whose name in className is found first, taken in array order; later names are checked only
     * while no match has been found. With dmFontSize set, the font-size value is also copied into
     * --dm-tf-fontsize for controls styled through that variable.
     */
    public static void setCtrlCssData(Component ctrl, String css, boolean dmFontSize, String... className) {
        if (DMUtils.isNotEmpty(css)) {
            int idx1 = -1;
            for (String cl: className) {
                if (idx1 == -1) {
                    idx1 = css.indexOf(cl);
                }
            }
            if (idx1 != -1) {
                int idx2 = css.indexOf("{", idx1);
                int idx3 = css.indexOf("}", idx1);
                if (idx2 != -1 && idx3 != -1) {
                    // Uses the same cut as cssContent: the text between the braces.
                    String data = css.substring(idx2+1, idx3);
                    Styles.setAll(ctrl, data);
                    if (dmFontSize && data.contains("font-size")) {
                        // The offset idx4+10 skips the ten characters of "font-size:". For
                        // "font-size: 13px!important;" the text taken is "13px!important".
                        // Removing the ten-character "!important" suffix then leaves "13px", which
                        // is the value placed in the variable.
                        int idx4 = data.indexOf("font-size:");
                        if (idx4 != -1) {
                            int idx5 = data.indexOf(";", idx4);
                            String sFont = data.substring(idx4+10, idx5 == -1 ? data.length() : idx5).trim();
                            if (sFont.endsWith("!important")) {
                                sFont = sFont.substring(0, sFont.length()-10).trim();
                            }
                            Styles.set(ctrl, "--dm-tf-fontsize", sFont);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The size helpers point font-size at the Lumo size variables, whose values setVars assigns on
     * an ancestor. Without those, the browser falls back to whatever the theme defines.
     */
    public static void setFontS(Component ctrl) {
        Styles.set(ctrl, FONT_SIZE, "var(--lumo-font-size-s)"); 
    }    
    
    public static void setFontXS(Component ctrl) {
        Styles.set(ctrl, FONT_SIZE, "var(--lumo-font-size-xs)"); 
    }
    
    public static void setFontXXS(Component ctrl) {
        Styles.set(ctrl, FONT_SIZE, "var(--lumo-font-size-xxs)"); 
    }

    public static void setFontM(Component ctrl) {
        Styles.set(ctrl, FONT_SIZE, "var(--lumo-font-size-m)"); 
    }    
    
    public static void setFontL(Component ctrl) {
        Styles.set(ctrl, FONT_SIZE, "var(--lumo-font-size-l)"); 
    }    
    
    /**
     * An int size is written in pixels, so 13 becomes "13px". The String overload writes its value
     * unchanged.
     */
    public static void setFont(Component ctrl, int size) {
        Styles.set(ctrl, FONT_SIZE, size + "px"); 
    }
    
    public static void setFont(Component ctrl, String size) {
        Styles.set(ctrl, FONT_SIZE, size); 
    }
    
    public static void setFontBold(Component ctrl) {
        Styles.set(ctrl, FONT_WEIGHT, "bold"); 
    }
    
    public static void setFontFamily(Component ctrl, String val) {
        Styles.set(ctrl, FONT_FAMILY, val); 
    }
    
    public static void setFontWeight(Component ctrl, String val) {
        Styles.set(ctrl, FONT_WEIGHT, val);
    }
    
    public static void setFontStyle(Component ctrl, String val) {
        Styles.set(ctrl, FONT_STYLE, val);
    }

    /**
     * A zero offset gives a plain 100%. Otherwise the sign chooses the operator, so -10 gives
     * "calc(100% - 10px)" and 5 gives "calc(100% + 5px)". The spaces around the operator are
     * required for CSS calc.
     */
    public static void setWidthFull(Component ctrl, int offset) {
        if (offset == 0) {
            set(ctrl, WIDTH, "100%");
        } else {
            set(ctrl, WIDTH, "calc(100% " + (offset > 0 ? "+ " : "- ") +  Math.abs(offset) + "px)");
        }
    }
    
    /**
     * Works the same way as setWidthFull, applied to height.
     */
    public static void setHeightFull(Component ctrl, int offset) {
        if (offset == 0) {
            set(ctrl, HEIGHT, "100%");
        } else {
            set(ctrl, HEIGHT, "calc(100% " + (offset > 0 ? "+ " : "- ") +  Math.abs(offset) + "px)");
        }
    }
    
    public static void setHeight(Component ctrl, int h) {
        set(ctrl, HEIGHT, h + "px");
    }
    
    public static void setWidth(Component ctrl, int w) {
        set(ctrl, WIDTH, w + "px");
    }

    public static void setFloat(Component ctrl, String val) {
        Styles.set(ctrl, FLOAT, val); 
    }
    
    public static void setPadding(Component ctrl, String val) {
        Styles.set(ctrl, PADDING, val); 
    }
    
    public static void setBackgroundColor(Component ctrl, String val) {
        Styles.set(ctrl, BACKGROUND_COLOR, val); 
    }

    public static void setBackgroundColorTransparent(Component ctrl) {
        Styles.set(ctrl, BACKGROUND_COLOR, "transparent");
    }
    
    public static void setCursorPointer(Component ctrl) {
        Styles.set(ctrl, CURSOR, "pointer"); 
    }
    
    public static void setColor(Component ctrl, String val) {
        Styles.set(ctrl, COLOR, val);
    }

    public static void setColorComment(Component ctrl) {
        Styles.set(ctrl, COLOR, "#33744c");
    }

    public static void setColorOperation(Component ctrl) {
        Styles.set(ctrl, COLOR, "#39b973");
    }

    public static void setColorService(Component ctrl) {
        Styles.set(ctrl, COLOR, "#eb984e");
    }

    public static void setColorVar(Component ctrl) {
        Styles.set(ctrl, COLOR, "#6c3483");
    }

    public static void setColorUsed(Component ctrl) {
        Styles.set(ctrl, COLOR, "#941aa3");
    }
    
    public static void setOpacity(Component ctrl, String val) {
        Styles.set(ctrl, OPACITY, val);
    }
    
    public static void setTextRight(Component ctrl) {
        Styles.set(ctrl, TEXT_ALIGN, "right"); 
    }
    
    public static void setTextCenter(Component ctrl) {
        Styles.set(ctrl, TEXT_ALIGN, "center"); 
    }
    
    public static void setBorderRadius(Component ctrl, String val) {
        Styles.set(ctrl, BORDER_RADIUS, val); 
    }
    
    public static void setLineHeight(Component ctrl, int h) {
        Styles.set(ctrl, LINE_HEIGHT, h + "px"); 
    }
    
    public static void setFocusStyle(Component ctrl) {
        setBackgroundColor(ctrl, "#f1f1f1");
    }
    
    public static void removeFocusStyle(Component ctrl) {
        setBackgroundColorTransparent(ctrl);
    }

    /**
     * Styles a dialog title bar with a coloured background, rounded top corners only, white text
     * and a line-height of twice the font size.
     */
    public static void setDlgTitle(Component ctrl) {
        Styles.set(ctrl, BACKGROUND_COLOR, "#6B8CAA", BORDER_RADIUS, "4px 4px 0 0", COLOR, "white", LINE_HEIGHT, "2");
    }

    /**
     * Switches between the two button states. Each branch sets both background-color and
     * border-style, so toggling one way or the other always replaces the previous state
     * completely.
     */
    public static void setBtnSelected(Component ctrl, boolean selected) {
        if (selected) {
            Styles.set(ctrl, BACKGROUND_COLOR, "#E7F2FE", BORDER_STYLE, "outset");
        } else {
            Styles.set(ctrl, BACKGROUND_COLOR, "gainsboro", BORDER_STYLE, "none");
        }
    }
    
    public static void setBorderTop(Component ctrl) {
        Styles.set(ctrl, BORDER_TOP, "1px solid rgba(0,0,0,.125)");
    }

    public static void setSceneHeader(Component ctrl) {
        Styles.set(ctrl, BACKGROUND_COLOR, "rgba(0,0,0,.03)", BORDER_BOTTOM, "1px solid rgba(0,0,0,.125)");
    }
    
    public static void setGroupBox(Component ctrl) {
        Styles.set(ctrl, BACKGROUND_COLOR, "#dbe1e6");
    }
    
    /**
     * Always uses the small font, a square 1px grey border and the primary text colour. isOk only
     * adds bold weight on top of that.
     */
    public static void setButtonStandart(Component ctrl, boolean isOk) {
        setFontS(ctrl);
        Styles.set(ctrl, BORDER_RADIUS, "0", BORDER, "1px solid #BCBEC0", COLOR, "var(--lumo-primary-text-color)");
        if (isOk)
            setFontBold(ctrl);
    }
    
    /**
     * With min-height unset and display block, the tabs strip lays out like a normal block. Paired
     * with setTabMultiline, the tabs can then flow onto more than one line.
     */
    public static void setTabsMultiline(Tabs tabs) {
        Styles.set(tabs, MIN_HEIGHT, "unset", DISPLAY, "block");
    }

    /**
     * display: contents removes the tab's own box, so its children take part directly in the
     * parent's layout.
     */
    public static void setTabMultiline(Tab tab) {
        Styles.set(tab, DISPLAY, "contents");
    }

    public static void setFieldBorder(Component ctrl) {
        Styles.set(ctrl, BORDER_WIDTH, "1px", BORDER_STYLE, "solid", BORDER_COLOR, "gainsboro");
    }

    public static void setBtnZIndex(Component ctrl) {
        Styles.set(ctrl, Z_INDEX, "1", BORDER_WIDTH, "1px");
    }
    
    public static void setBorder(Component ctrl, boolean withRadius) {
        Styles.set(ctrl, BORDER_STYLE, "solid", BORDER_WIDTH, "1px", BORDER_COLOR, "gainsboro");
        if (withRadius)
            Styles.set(ctrl, BORDER_RADIUS, "4px");
    } 

    public static void setBorderColor(Component ctrl) {
        Styles.set(ctrl, BORDER_STYLE, "solid", BORDER_WIDTH, "1px", BORDER_COLOR, "#6B8CAA");
    }

    public static void setBorderDotted(Component ctrl) {
        Styles.set(ctrl, BORDER_STYLE, "dotted", BORDER_WIDTH, "1px", BORDER_COLOR, "black");
    }
    
    public static void setBorderDashed(Component ctrl, String color) {
        Styles.set(ctrl, BORDER_STYLE, "dashed", BORDER_WIDTH, "1px", BORDER_COLOR, color);
    }

    public static void setBorderRight(Component ctrl) {
        Styles.set(ctrl, BORDER_RIGHT, "1px solid rgba(0,0,0,.125)");
    }
    
    public static void setBorderLeft(Component ctrl) {
        Styles.set(ctrl, BORDER_LEFT, "1px solid rgba(0,0,0,.125)");
    }
    
    /**
     * Gives a card look: rounded corners, no border, relative positioning as an anchor for
     * absolutely placed children, and a stacked multi-layer shadow.
     */
    public static void setSceneLayout(Component ctrl) {
        Styles.set(ctrl, BORDER_RADIUS, "10px",
            BORDER, "none",
            POSITION, "relative",
            BOX_SHADOW, "0 0.46875rem 2.1875rem rgba(90,97,105,0.1),0 0.9375rem 1.40625rem rgba(90,97,105,0.1),0 0.25rem 0.53125rem rgba(90,97,105,0.12),0 0.125rem 0.1875rem rgba(90,97,105,0.1)");
    }
    
    /**
     * Paints a repeating dot grid on a grey background, with each radial-gradient tile sized 8px
     * by 8px. Relative positioning lets design children be placed inside it.
     */
    public static void setDesignParent(Component ctrl) {
        Styles.set(ctrl, BACKGROUND_COLOR, "gainsboro",
            POSITION, "relative", 
            BACKGROUND_IMAGE, "-webkit-repeating-radial-gradient(bottom right, rgba(0,0,0,.2), rgba(0,0,0,.2) 1px, transparent 2px, transparent 100%)", 
            "background-size",  "8px 8px");
    }

    /**
     * Draws a 1px vertical tick every 5px along the top edge, 8px tall and repeated horizontally.
     * background-attachment fixed keeps the ticks tied to the viewport rather than to scrolled
     * content.
     */
    public static void setRulerXSmall(Component ctrl) {
        Styles.set(ctrl,
                BACKGROUND_ATTACHMENT, "fixed", 
                BACKGROUND_IMAGE, "linear-gradient(90deg, #BBB 0 1px, transparent 0)", 
                BACKGROUND_POSITION, "0 0",
                BACKGROUND_REPEAT, "repeat-x",
                BACKGROUND_SIZE, "calc(1px * 5 * 1) 8px");
    }
    
    /**
     * Draws the major horizontal ruler with a tick every 50px, 12px tall, and adds the label rules
     * as style children of ctrl.
     */
    public static void setRulerXLarge(Component ctrl, Component ul) {
        Styles.set(ctrl,
                BACKGROUND_ATTACHMENT, "fixed", 
                BACKGROUND_IMAGE, "linear-gradient(90deg, #BBB 0 1px, transparent 0)", 
                BACKGROUND_POSITION, "0 0",
                BACKGROUND_REPEAT, "repeat-x",
                BACKGROUND_SIZE, "calc(1px * 50 * 1) 12px");
        // The list counter starts at -50 and each li adds 50 before its label is drawn, so the
        // labels read 0, 50, 100 and so on. Each li takes a fixed basis of 50px, which lines the
        // labels up with the background ticks.
        Styles.addClass(ctrl.getElement(), "ruler-x", 
                "color: #888; counter-reset: d -50; display: flex; font-size: 10px; list-style: none; margin: 0; overflow: hidden; padding: 0;" + 
                        "height: 12px; inset-block-start: 0; inset-inline-start: 20px; opacity: 1; width: 100%;");
        Styles.addClass(ctrl.getElement(), "ruler-x li", "align-self: flex-end; counter-increment: d 50;flex: 0 0 calc(1px * 50);");
        Styles.addClass(ctrl.getElement(), "ruler-x li::after", "content: counter(d)'';padding-inline-start: 0.75ch;");

        // The class goes on the separate list component ul, which is the element the li rules
        // apply to. Ticks and labels line up only if ul sits inside ctrl.
        ul.getElement().getClassList().add("ruler-x");
    }

    /**
     * The vertical version of the small ruler: a tick every 5px, 8px wide, repeated down the left
     * edge.
     */
    public static void setRulerYSmall(Component ctrl) {
        Styles.set(ctrl,
                BACKGROUND_ATTACHMENT, "fixed", 
                BACKGROUND_IMAGE, "linear-gradient(0deg, #BBB 0 1px, transparent 0)", 
                BACKGROUND_POSITION, "0 0",
                BACKGROUND_REPEAT, "repeat-y",
                BACKGROUND_SIZE, "8px calc(1px * 5 * 1)");
    }
    
    /**
     * The vertical version of the major ruler. Ticks are drawn every 50px down the side, and the
     * list is laid out as a fixed-position column.
     */
    public static void setRulerYLarge(Component ctrl, Component ul) {
        Styles.set(ctrl,
                BACKGROUND_ATTACHMENT, "fixed", 
                BACKGROUND_IMAGE, "linear-gradient(0deg, #BBB 0 1px, transparent 0)", 
                BACKGROUND_POSITION, "0 0",
                BACKGROUND_REPEAT, "repeat-y",
                BACKGROUND_SIZE, "12px calc(1px * 50 * 1)");
        Styles.addClass(ctrl.getElement(), "ruler-y", 
                "color: #888; counter-reset: d -50; display: flex; font-size: 10px; list-style: none; margin: 0; overflow: hidden; padding: 0; position: fixed;" + 
                "flex-direction: column; height: 100%; inset-block-start: 20px; inset-inline-start: -12px; opacity: 1; width: 20px");
        Styles.addClass(ctrl.getElement(), "ruler-y li", "counter-increment: d 50;flex: 0 0 calc(1px * 50);");
        // Each label is rotated -90 degrees around its top-right corner and then shifted, so the
        // numbers read along the vertical ruler next to their ticks.
        Styles.addClass(ctrl.getElement(), "ruler-y li::after", "content: counter(d)''; display: block; padding-inline-end: 1px; transform: rotate(-90deg) translateY(-13px); transform-origin: 100% 0%; text-align: end; width: 100%;");

        ul.getElement().getClassList().add("ruler-y");
    }

    /**
     * The four declarations work together: hidden overflow, nowrap and a max-width are what allow
     * text-overflow: ellipsis to show the trailing dots.
     */
    public static void setEllipsis(Component ctrl) {
        Styles.set(ctrl, OVERFLOW, "hidden", WHITE_SPACE, "nowrap", TEXT_OVERFLOW, "ellipsis", MAX_WIDTH, "100%");
    }
    
    public static void setMenuBar(Component ctrl) {
        Styles.set(ctrl, BORDER_BOTTOM, "1px solid rgba(0,0,0,.125)");
    }
    
    /**
     * Returns a fixed stylesheet of complete selector blocks, with newlines inside. Unlike the
     * bodies passed to addClass, this text already carries its own selectors and braces.
     */
    public static String specialDefault() {
        return ".specialnoborder { \n" +
            "border:none!important;\n" +
            "box-shadow: none!important;\n" +
            "background-image: none!important;\n" +
            "border-radius:0!important; \n" +
            "font-family: 'Humanist531CBT'!important;\n" +
            "font-size: 13px!important;\n" +
        "}\n" +
        ".v-label-filterVal { \n" +
            "overflow:hidden !important; \n" +
            "line-height:11px; \n" +
            "text-overflow: ellipsis; \n" +
            "font-size: 11px!important;\n" +
        "}\n" +
        ".v-label-filterCount { \n" +
            "white-space: nowrap; \n" +
            "text-align: center; \n" +
            "color: #535353;\n" +
            "text-overflow: ellipsis;\n" +
            "padding: 2px 5px; \n" +
            "font-size: 11px!important;\n" +
        "}\n" +
        ".v-textfield-specialField { \n" +
            "margin-right: 15px!important; \n" +
            "padding: 0 15px!important; \n" +
            "border: 2px solid #E87722!important; \n" +
            "border-radius: 3px!important; \n" +
            "font-size: 17px!important;\n" +
        "}\n" +
        ".v-button-specialButton { \n" +
            "padding: 0 20px!important;\n" +
            "background: #E87722!important;\n" +
            "color: #fff!important; \n" +
            "border-radius: 3px!important; \n" +
            "font-size: 17px!important; \n" +
            "border: none!important;\n" +
            "outline: none!important;\n" +
            "font-weight: normal !important;\n" +
        "}\n" +
        ".v-label-specialLabel { \n" +
            "color: #535353!important;\n" +
            "font-size: 13px!important;\n" +
        "}\n" +
        ".v-link-specialLink { \n" +
            "font-size: 17px!important;\n" +
            "font-weight: bold !important; \n" +
            "color: #0000EE!important;\n" +
            "text-overflow: ellipsis;\n" +
            "overflow: hidden;\n" +
        "}\n" +
        ".v-button-specialLink { \n" +
            "font-size: 17px!important;\n" +
            "font-weight: bold !important; \n" +
            "color: #0000EE!important;\n" +
            "text-overflow: ellipsis;\n" +
            "overflow: hidden;\n" +
        "}\n" +
        ".v-label-specialText { \n" +
            "font-size: 13px!important;\n" +
            "text-overflow: ellipsis;\n" +
            "overflow: hidden;\n" +
            "line-height: 15px;\n" +
        "}\n" +
        ".v-label-specialAuthor { \n" +
            "font-size: 13px!important;\n" +
            "color: #878787;\n" +
        "}\n" +
        ".v-label-specialFilterTop { \n" +
            "font-size: 20px!important; \n" +
            "border-bottom: 1px solid #E87722;\n" +
        "}\n" +
        ".v-button-specialClear { \n" +
            "font-size: 12px!important;\n" +
            "outline: none!important;\n" +
        "}\n" +
        ".v-label-specialFilterGroup { \n" +
            "font-size: 13px!important;\n" +
            "text-overflow: ellipsis;\n" +
            "overflow: hidden;\n" +
            "line-height: 16px;\n" +
        "}\n" +
        ".v-panel-content-specialSearch { \n" +
            "scrollbar-color: #E87722 #e5e8e9!important; \n" +
            "scrollbar-width: thin; \n" +
        "}\n" +
        ".v-panel-content-specialSearch::-webkit-scrollbar { \n" +
            "border: none; \n" +
            "width: 8px;\n" +
        "}\n" +
        ".v-panel-content-specialSearch::-webkit-scrollbar-thumb {\n" +
            "border-radius: 10px;\n" +
            "border: 4px solid transparent;\n" +
            "background: #E87722!important;\n" +
            "-webkit-background-clip: content-box;\n" +
            "tbackground-clip: content-box;\n" +
        "}\n" +
        ".v-panel-specialnoborder { \n" +
            "background:transparent!important; \n" +
        "}\n" +
        ".v-panel-specialSearch { \n" +
            "background:transparent!important; \n" +
        "}";  
        
    }
    
    /**
     * Reads one inline style property of ctrl, passes it through DMUtils.assertNull and trims the
     * result. Only values set inline, as set does, are visible here, not values coming from
     * stylesheets.
     */
    public static String elemCss(Component ctrl, String param) {
        return DMUtils.assertNull(ctrl.getElement().getStyle().get(param)).trim();
    }
    
    public static String attrTabindex(Component ctrl) {
        return DMUtils.assertNull(ctrl.getElement().getAttribute("tabindex"));
    }

    /**
     * Removes each named inline property, which lets the stylesheet or inherited value apply
     * again.
     */
    public static void remove(Component ctrl, String... css) {
        StreamDM.streamDM(css).forEach(st -> {
            ctrl.getElement().getStyle().remove(st);
        });
    }
    
    // prop holds name/value pairs
    public static void setProperty(Component ctrl, String... prop) {
        if (prop.length < 2)
            return;
        // Uses the same pairing rule as set, with any trailing unpaired name ignored. These go to
        // DOM properties on the element, not to inline style.
        for (int i = 0; i < prop.length/2; i++) 
            ctrl.getElement().setProperty(prop[2*i], prop[2*i+1]);
    }

    public static String getProperty(Component ctrl, String prop) {
        return DMUtils.assertNull(ctrl.getElement().getProperty(prop));
    }

    /**
     * Marks a control as selected in the designer. It returns its argument so the call can be
     * chained, and a null control is returned unchanged.
     */
    public static Component setDesignSelect(Component ctrl) {
        if (ctrl != null) {
            Styles.setBackgroundColor(ctrl, "floralwhite");
            Styles.setColor(ctrl, "black");
            Styles.setBorderDotted(ctrl);
        }
        return ctrl;
    }
    
    /**
     * Removes exactly the five properties that setDesignSelect writes, including the three that
     * setBorderDotted sets. Unlike the setter, it does not check for null.
     */
    public static void removeDesignSelected(Component ctrl) {
        remove(ctrl, BACKGROUND_COLOR, COLOR, BORDER_STYLE, BORDER_WIDTH, BORDER_COLOR);
    }
    
    /**
     * A lighter selection mark that does not draw a border. It also sets --dm-tf-back-color, so
     * fields whose inner background reads that variable turn the same colour.
     */
    public static Component setDesignNSelect(Component ctrl) {
        if (ctrl != null) {
            Styles.setBackgroundColor(ctrl, "floralwhite");
            Styles.set(ctrl, "--dm-tf-back-color", "floralwhite");
            Styles.setColor(ctrl, "black");
        }
        return ctrl;
    }
    
    /**
     * Sets the variable back to white, the value setVars gives it, instead of removing it, and
     * clears the two inline properties set by setDesignNSelect.
     */
    public static void removeDesignNSelected(Component ctrl) {
        Styles.set(ctrl, "--dm-tf-back-color", "white");
        remove(ctrl, BACKGROUND_COLOR, COLOR);
    }
    
    // Left margin: the 4th value of a multi-value margin, or the single value
    public static int margin(String css) {
        // Empty text gives 0 before any index lookup.
        if (css.isEmpty())
            return 0;
        // Uses the first occurrence of "margin:" in the text, and gives 0 when there is none. The
        // offset idx+7 skips the seven characters of "margin:".
        int idx = css.indexOf(MARGIN + ":");
        if (idx == -1)
            return 0;
        int end = css.indexOf(";", idx);
        String margin = css.substring(idx+7, end == -1 ? css.length() : end).trim();
        // A multi-value margin is split on single spaces, and the empty tokens left by repeated
        // spaces are filtered out. Each token then goes through FormBuilder.pxString, and the
        // fourth token, the left side, is parsed. For "margin: 0 0 0 12px" that fourth token comes
        // from "12px". With fewer than four values the result is 0.
        if (margin.contains(" ")) {
            String[] sSplit = margin.split("[ ]");
            List<String> vals = StreamDM.streamDM(sSplit).map(String::trim).filter(DMUtils::isNotEmpty)
                    .mapList(FormBuilder::pxString);
            return vals.size() > 3 ? DMUtils.parseInt(vals.get(3), 0) : 0;
        } else {
            // A single value is parsed directly, with 0 given as the fallback to DMUtils.parseInt.
            return DMUtils.parseInt(margin, 0);
        }
    }
    
    /**
     * Works like addClass, but also runs jsFun on the element at the moment the style is first
     * appended. A later call with an identical rule finds the existing child, so neither the style
     * nor the script is added again.
     */
    public static void addClassWithFun(Element elem, String className, String val, String jsFun) {
        String html = "." + className + " {" + val + "}";
        elem.getChildren().filter(el -> {
            String outer = el.getOuterHTML();
            // The existing child is matched against a string built by hand as "<style>" + rule +
            // "</style>". It is not compared with a freshly built element the way addClass does
            // it.
            return outer.equals("<style>"+html+"</style>");
        }).findFirst().ifPresentOrElse((e) -> {
        }, () -> {
            elem.appendChild(new Element("style").setText(html));
            elem.executeJs(jsFun);
        });
    }

    // Appends a style element with the class unless an identical one already exists
    public static void addClass(Element elem, String className, String val) {
        // Only style children are candidates, so other children of elem never count as duplicates.
        String html = "." + className + " {" + val + "}";
        List<Element> lst = elem.getChildren().filter(el -> "style".equals(el.getTag())).collect(Collectors.toList());
        if (DMUtils.isNotEmpty(lst)) {
            Element elR = StreamDM.streamDM(lst).filterFirst(el -> {
                String outer = el.getOuterHTML();
                // Compares against the outer HTML of a new style element holding the same rule.
                // Both sides are therefore serialised the same way, and two rules differing only
                // in spacing count as different.
                String ps = new Element("style").setText(html).getOuterHTML();
                return outer.equals(ps);
            });
            if (elR == null) {
                elem.appendChild(new Element("style").setText(html));
            }
        } else {
            // When elem has no style children yet, the rule is appended without any comparison.
            elem.appendChild(new Element("style").setText(html));
        }
    }

    /**
     * Reads a JSON object from admin option (7, 5) and returns the text stored under "el" + idx,
     * for example "el3" when idx is 3. It returns "" when the option is empty, fails to parse, or
     * has no such key.
     */
    public static String standartCss(int idx) {
        String elConfig = FDL.admin().option(7, 5);
        if (DMUtils.isNotEmpty(elConfig)) {
            JsonNode elNode = JsonWorker.jsonNode(elConfig);
            if (elNode != null && elNode.has("el" + idx)) {
                return elNode.get("el" + idx).asText();
            }
        }
        return "";
    }
}
