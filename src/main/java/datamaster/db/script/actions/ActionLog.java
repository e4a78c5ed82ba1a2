/*
 * Substitutes script variables into action.mess and writes the text to both the application log
 * and the script's own log; an empty message does nothing.
 */
package datamaster.db.script.actions;

import datamaster.db.script.ScriptVarsParser;
import datamaster.utils.DMUtils;

public class ActionLog extends Action {
  @Override
  public int run() {
    if (DMUtils.isEmpty(action.mess)) return 0;
    String s = ScriptVarsParser.run(action.mess, this);
    DMUtils.toLog("ActionLog.run", null, new Object[]{s});
    script.addLog(s);
    return 0;
  }
}
