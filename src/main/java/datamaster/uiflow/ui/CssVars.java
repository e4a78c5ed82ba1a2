/*
 * Parses the CSS declarations that FDL.conf() holds for a class name into a property-to-value map,
 * and offers lookups that pass found values to callbacks. OF picks the class name through
 * Styles.standartCss with an index such as TBL_CM or EXPLORER.
 */
package datamaster.uiflow.ui;

import datamaster.uiflow.FDL;
import datamaster.uiflow.Styles;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class CssVars {
    public static int TBL_CM = 1;
    public static int EXPLORER = 2;

    private final Map<String, String> mp = new HashMap();

    public static CssVars OF(int idx) {
        return new CssVars(Styles.standartCss(idx));
    }

    public CssVars(String className) {
        if (DMUtils.isNotEmpty(className)) {
            String css = FDL.conf().css(className);
            // Splits on ';' then on ':', keeping only parts with exactly one colon; "color: red;
            // width:10px" gives color→red and width→10px, while a value holding another colon or
            // an empty trailing part is dropped.
            StreamDM.streamDM(css.split("[;]"))
                    .forEach(st -> {
                        String[] sSplit = st.split("[:]");
                        if (sSplit.length == 2) {
                            mp.put(sSplit[0].trim(), sSplit[1].trim());
                        }
                    });
        }
    }

    /**
     * The property name must match exactly, but the value is compared ignoring case.
     */
    public boolean isEqual(String var, String val) {
        return mp.containsKey(var) && val.equalsIgnoreCase(mp.get(var));
    }

    public String get(String var) {
        return mp.getOrDefault(var, "");
    }

    public String get(String var, String def) {
        return mp.getOrDefault(var, def);
    }

    public boolean has(String var) {
        return mp.containsKey(var);
    }

    public void check(String var, Consumer<String> setter) {
        if (has(var)) {
            setter.accept(get(var));
        }
    }

    /**
     * Runs nullSetter when the property is absent, so a caller can reset a setting instead of
     * leaving it unchanged.
     */
    public void check(String var, Consumer<String> setter, Runnable nullSetter) {
        if (has(var)) {
            setter.accept(get(var));
        } else {
            nullSetter.run();
        }
    }
}
