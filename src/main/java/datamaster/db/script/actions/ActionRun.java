/*
 * Runs attribute number action.mess on the current object, or on every object when objectId() is
 * -2. It does nothing when the process is stopped, no object is set, or the action is resumed.
 */
package datamaster.db.script.actions;

import datamaster.db.dataobjects.Bpmn;
import datamaster.db.dataobjects.CalcAttr;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import java.util.HashMap;

public class ActionRun extends Action {
  @Override
  public int run() {
    if (script.stoppedProcess())
      return 0;
    long ido = objectId();
    if ((ido == -1) || resumed())
      return 0;
    if (ido == -2) {
      StreamDM.streamDM(objectIds()).forEach(this::runAction);
    } else {
      runAction(ido);
    }
    return 0;
  }

  private void runAction(long ido) {
    int attrid = DMUtils.parseInt(action.mess);
    if (attrid == -1)
      return;
    int eventId = conf.attrScriptId(attrid);
    // An attribute with its own script starts that script. Otherwise ca.fun picks a result mode,
    // and -17 starts the BPMN model whose number is in ca.expression. With several objects each
    // call overwrites result, so the last object's mode remains.
    if (eventId >= 0) {
      script.startAttrScript(eventId, attrid, ido);
    } else {
      CalcAttr ca;
      if ((ca = iconf().buttonParams(attrid)) != null) {
        if (ca.fun == -2) {
          result.resMode = 13;
        } else if (ca.fun == -6) {
          result.resMode = 14;
          result.extra = new Object[] { ido, ca.expression };
        } else if (ca.fun == -14) {
          result.resMode = 15;
          result.extra = new Object[] { ido, ca.expression };
        } else if (ca.fun == -17) {
          int model = DMUtils.parseInt(ca.expression);
          if (model > 0)
            Bpmn.of(model).new StartAPI(con(), ido, new HashMap<>()).act();
        }
      }
    }
  }
}
