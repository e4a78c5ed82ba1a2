import datamaster.utils.DMUtils;
import datamaster.utils.IOWorker;
import datamaster.utils.hbase.HBaseClient;
import datamaster.utils.hbase.PutCmd;

import java.time.LocalDateTime;
import java.util.HexFormat;
import java.util.List;

/**
 * The start rows of seed.sql for the HBase back end (DATA_SOURCE=hbase), written with the program's
 * own HBaseClient and PutCmd in the cells the HBase clients read. Run by setup/hbase.sh.
 * Arguments: [namespace (DB)] [server (DATA_SERVER)]. Safe to run again: existing rows are kept.
 */
public class HBaseStartRows {

    static boolean ok = true;

    public static void main(String[] args) {
        String ns = args.length > 0 ? args[0] : "dm";
        HBaseClient db = new HBaseClient(args.length > 1 ? args[1] : "localhost", ns);
        // options dlong: 0,1 last node creation time and 2 last log time (Windows time), 3 configuration
        // id sequence (ConfHbase.seqId), 4 main id sequence (ConnectItem.nextSeq, ClientHbase.seq);
        // menu_xml of 2 admin menu, 3 user menu, 4 toolbar, which the configurator updates: empty, zipped
        put(db, "options", 0L, "dlong", 0L);
        put(db, "options", 1L, "dlong", 0L);
        put(db, "options", 2L, "dlong", 0L, "menu_xml", IOWorker.zip(""));
        put(db, "options", 3L, "dlong", 1000L, "menu_xml", IOWorker.zip(""));
        put(db, "options", 4L, "dlong", 1000L, "menu_xml", IOWorker.zip(""));

        // group 1: members are administrators (the name matters to AccordanceDlg); group 2: default group
        put(db, "groups", 1L, "str_name", "Administrators", "n_right", 1L, "users", List.of(1L));
        put(db, "groups", 2L, "str_name", "Users", "n_right", 56L, "users", List.of(2L));

        // user 1 'administrator', password 'admin'; user 2 'guest' without a password until one is set;
        // dates in epoch milliseconds, as AdminHbase.setUser writes them
        long now = DMUtils.time(LocalDateTime.now());
        put(db, "users", 1L, "str_login", "administrator", "full_name", "Administrator", "b_disabled", false,
                "active_directory", false, "when_created", now, "when_changed", now,
                "bin_password", DMUtils.md5Pwd("admin"), "groups", List.of(1L));
        put(db, "users", 2L, "str_login", "guest", "full_name", "Guest", "b_disabled", false,
                "active_directory", false, "when_created", now, "when_changed", now, "groups", List.of(2L));

        // type 0 of the root and the trash (no files), with its tree icon (the 16x16 PNG of seed.sql);
        // node 0 = root, node 1 = trash, both at the top level (SP -1: AdminHbase.indexSearch takes the
        // parents from SP), dates in Windows time as NodeHbase.add writes them
        put(db, "types", 0, "str_name", "Folder", "n_order", 0, "file_type", -1, "icon", HexFormat.of().parseHex(
                "89504e470d0a1a0a0000000d49484452000000100000001008060000001ff3ff610000003349444154785e63601814e0fa6cadffd830"
                + "ba3a9c005d23c9066ca895f94f0e4631e0cb413f92f0a801c3d3007230dc80010500f976a474fbb4c1130000000049454e44ae426082"));
        long created = DMUtils.timeWinNow();
        // non-administrators need a right on node 0: group 2 gets VISIBLE | CARD_VIEW | FILE_VIEW
        put(db, "node", 0L, "SL", "Root", "SP", -1L, "ST", 0, "SD", created, "SC", created, "SU", 1L, "G2", 802816L);
        put(db, "node", 1L, "SL", "Trash", "SP", -1L, "ST", 0, "SD", created, "SC", created, "SU", 1L);
        HBaseClient.closePools();
        System.out.println(ok ? "HBase start rows ready: namespace " + ns : "HBase start rows not all written, see the log");
        System.exit(ok ? 0 : 1);
    }

    // cells as column, value pairs; a row that exists is kept as it is
    static void put(HBaseClient db, String table, Object key, Object... cells) {
        if (db.existsKey(table, key))
            return;
        PutCmd cmd = PutCmd.of(key);
        for (int i = 0; i < cells.length; i += 2)
            cmd.add((String) cells[i], cells[i + 1]);
        ok &= db.put(table, cmd);
    }
}
