/*
 * Does nothing when run and always returns 0.
 */
package datamaster.db.script.actions;

public class ActionElse extends Action {
    @Override
    public int run() {
        return 0;
    }

}
