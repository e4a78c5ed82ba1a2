/*
 * Pauses the thread for the number of milliseconds in the substituted action.mess. A non-positive
 * value skips the pause, and any parse or interrupt exception is ignored.
 */
package datamaster.db.script.actions;

import datamaster.db.script.ScriptVarsParser;
import datamaster.utils.DMUtils;

public class ActionSleep extends Action { 
  @Override
  public int run() {
    if (DMUtils.isEmpty(action.mess)) return 0;
    try {
      long ms = DMUtils.parseLong(ScriptVarsParser.run(action.mess, this));
      if (ms>0) Thread.sleep(ms);
    } catch (Exception e) {
    }
    return 0;
  }
}
