/*
 * Evaluates a condition action and returns 1 for true and 0 for false. Excel objects are
 * delegated, and user-reply conditions first show a message and decide on resume. All other
 * conditions go to checkConds.
 */
package datamaster.db.script.actions;

import datamaster.db.dataobjects.Script;
import datamaster.db.script.ScriptVarsParser;
import datamaster.utils.DMUtils;

public class ActionIf extends Action {
  @Override
  public int run() {
    Script.Object aoi = scriptObject(action.object);
    if (aoi.EXCEL()) {
      return context.scriptExcel().start(action, aoi.typeCaption, this);
    }
    boolean first = action.object <= 0;
    long curObj = first ? node() : objectId();
    if ((curObj == -1) && (!first)) return 0;
    if (DMUtils.isEmpty(action.conds)) return 1;
    int messUser = action.userReplyId();
    if (messUser != -1) {
      if (resumed()) {
        // With messUser 1, a checkReply() of true gives 0 and false gives 1.
        boolean res = (messUser == 1) == context.checkReply() ? false : true;
        return res ? 1 : 0;
      }
      String mess = action.conds.get(0).value;
      result.setMode(1, ScriptVarsParser.run(mess, curObj, this));
      return 0;
    }
    boolean res = checkConds(action.conds, curObj, first, aoi.type);
    return res ? 1 : 0;

  }
}
