/*
 * Turns action.mess into a navigation result. A "URL" or "URLTAB" prefix yields a
 * variable-substituted URL; otherwise the text after the first character is an object number.
 */
package datamaster.db.script.actions;

import datamaster.db.script.ScriptVarsParser;
import datamaster.utils.DMUtils;

public class ActionGoto extends Action {
  @Override
  public int run() {
    if (action.mess.startsWith("URL")) {
      String url;
      // URLTAB is tested inside the URL branch because both prefixes start with "URL".
      if (action.mess.startsWith("URLTAB")) {
        result.resMode = 18;
        url = action.mess.substring(6);
      } else {
        result.resMode = 17;
        url = action.mess.substring(3);
      }
      result.extra = new Object[]{ScriptVarsParser.run(url, this)};
      return 0;
    }
    if (action.mess.length() <= 1) {
      result.resMode = 21;
      return 0;
    }
    // "#3" gives object 2, while a missing or unparsable number defaults to 0 and becomes -1.
    int object = DMUtils.parseInt(action.mess.substring(1), 0) - 1;
    if (object == -1) {
      result.resMode = 21;
      return 0;
    }
    long ido = context.objectId(object);
    result.resMode = 16;
    result.extra = new Object[]{(ido >= 0) ? ido : -1};
    return 0;
  }

}
