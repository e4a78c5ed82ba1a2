/*
 * Ends the script with result mode 20 and the variable-substituted action.mess as the message.
 */
package datamaster.db.script.actions;

import datamaster.db.script.ScriptVarsParser;

public class ActionReturn extends Action { 
  @Override
  public int run() {
   result.resMode = 20;
   result.message = ScriptVarsParser.run(action.mess, this);
    return 0;
  }

}
