/*
 * Does nothing and always returns 0.
 */
package datamaster.db.script.actions;

public class ActionThen extends Action { 
  @Override
  public int run() {
    return 0;
  }

}
