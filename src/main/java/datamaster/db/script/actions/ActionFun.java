/*
 * Runs the function script numbered in action.mess and stores its outcome in script variables.
 * When no condition has intParam 2, every condition is an input, and the single string result goes
 * to variable object - 1000. Otherwise only intParam 0 conditions are inputs, and each intParam 2
 * condition copies one output back.
 */
package datamaster.db.script.actions;

import datamaster.db.dataobjects.Script;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.Map;

public class ActionFun extends Action {
  @Override
  public int run() {
    if (script.stoppedProcess()) return 0;
    int attrid = DMUtils.parseInt(action.mess);
    if (attrid == -1) return 0;
    if (StreamDM.streamDM(action.conds).noneMatch(cond -> cond.intParam == 2)) {
      Map<Integer, Object> mVars = StreamDM.streamDM(action.conds).toMap(cond -> cond.attr,
        this::condObject);
      String res = script.runFunScript(attrid, mVars);
      getScriptVars().put(action.object - 1000, res);
    } else {
      Map<Integer, Object> mVars = StreamDM.streamDM(action.conds).filter(cond -> cond.intParam == 0)
        .toMap(cond -> cond.attr,
        this::condObject);
      Map<Integer, Object> outVars = script.runFunScriptMap(attrid, mVars);
      StreamDM.streamDM(action.conds).withAll(cond -> cond.intParam == 2, cond -> {
        
        // Output keys work like this: valueAttr -2 stays -2, and valueAttr 5 reads key -1005. A
        // missing output stores "", and the target variable is -attr - 1000.
        int key = (cond.valueAttr==-2)?-2:-cond.valueAttr - 1000;
        Object value = outVars.getOrDefault(key, "");
        getScriptVars().put(-cond.attr - 1000, value);
      });
    }
    return 0;
  }

  private Object condObject(Script.Cond cond) {
    Object val = condVal(cond, -1, 0);
    if (val == null) return "";
    return val;
  }
}
