/*
 * Deletes the user, group or node held by the script object, or each of several ids. When no id is
 * set yet, it first runs the ActionFind search. Modal objects are closed instead, and a resumed
 * run only checks the reply.
 */
package datamaster.db.script.actions;

import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Script;
import datamaster.utils.StreamDM;

import java.util.HashSet;

public class ActionDel extends ActionFind {

    @Override
    public int run() {
        Script.Object scriptObj = scriptObject(action.object);
        if (resumed()) {
            // On resume, a non-modal delete whose reply check fails sets resMode 20.
            if (!scriptObj.MODAL() && !context.checkReply()) result.resMode = 20;
            return 0;
        }

        if (scriptObj.MODAL()) {
            result.setModalClose(scriptObj.parentNode);
            return 0;
        }

        long id = objectId();
        if (id == -1) {
            super.run();
            id = objectId();
        }
        // -2 marks several ids, and each one is deleted in turn.
        if (id == -2)
            StreamDM.streamDM(objectIds()).forEach(ival -> delete(ival, scriptObj));
        else if (id != -1)
            delete(id, scriptObj);
        return 0;
    }

    private void delete(long id, Script.Object scriptObj) {
        if (scriptObj.USER()) {
            // Users with ids up to 2, and groups and nodes with ids up to 1, are left untouched.
            if (id > 2)
                iadmin().delUser(id);
            return;
        }
        if (scriptObj.GROUP()) {
            if (id > 1)
                iadmin().delGroup(id);
            return;
        }
        if (id <= 1) return;
        // Message "1" deletes the node. Anything else moves it under node 1 and sets error 1 if
        // the move fails.
        if ("1".equals(action.mess)) {
            Node.of(id).del(new HashSet<>(), con());
        } else if (!Node.of(id).move(1, con()))
            result.setError(1);
    }

}
