/*
 * Collects insert commands and runs them together in one transaction on their connection.
 */
package datamaster.utils.sql;

import java.util.ArrayList;
import java.util.List;

public class BatchCmd {
    private final List<JdbcClient.Cmd> cmds = new ArrayList<>();

    public BatchCmd add(IInsertCmd cmd) {
        cmds.add((JdbcClient.Cmd) cmd);
        return this;
    }

    /**
     * The rows each command changed, in the order added (0 where an ON CONFLICT update found nothing
     * to change); null when one failed and all were rolled back.
     */
    public int[] execute() {
        int[] res = new int[cmds.size()];
        if (cmds.isEmpty()) {
            return res;
        }
        return JdbcClient.transaction(cmds.get(0).connection, () -> {
            for (int i = 0; i < res.length; i++) {
                res[i] = cmds.get(i).exec();
            }
            return true;
        }) ? res : null;
    }
}
