package hbasestub;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.master.HMaster;
import org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts a real standalone HBase for the program (DATA_SOURCE=hbase, DATA_SERVER=localhost): ZooKeeper
 * on the given port (2181, the port HBaseClient dials), one master and one region server in this JVM,
 * tables stored in the local folder dataDir/hbase. Arguments: [dataDir] [zkPort]. Runs until stopped
 * (Ctrl-C, or SIGTERM to the pid written to dataDir/hbase.pid); prints "HBase ready" once the master
 * is initialized.
 */
public class HBaseLauncher {

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "hbase-data").getAbsoluteFile();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 2181;
        Configuration conf = HBaseConfiguration.create();
        conf.setBoolean("hbase.cluster.distributed", false);
        conf.set("hbase.rootdir", new File(dir, "hbase").toURI().toString());
        conf.set("hbase.zookeeper.quorum", "localhost");
        conf.setInt("hbase.zookeeper.property.clientPort", port);
        // a local file system has no hflush/hsync: accept it, as HBase's standalone mode does
        conf.setBoolean("hbase.unsafe.stream.capability.enforce", false);
        conf.set("hbase.wal.provider", "filesystem");
        conf.setInt("hbase.master.info.port", -1);
        conf.setInt("hbase.regionserver.info.port", -1);

        MiniZooKeeperCluster zk = new MiniZooKeeperCluster(conf);
        zk.setDefaultClientPort(port);
        zk.startup(new File(dir, "zookeeper"));
        LocalHBaseCluster cluster = new LocalHBaseCluster(conf, 1, 1, HMaster.class, HRegionServer.class);
        Path pid = new File(dir, "hbase.pid").toPath();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            pid.toFile().delete();
            cluster.shutdown();
            cluster.join();
            try {
                zk.shutdown();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }));
        cluster.startup();
        while (cluster.getActiveMaster() == null || !cluster.getActiveMaster().isInitialized()) {
            Thread.sleep(200);
        }
        Files.writeString(pid, String.valueOf(ProcessHandle.current().pid()));
        System.out.println("HBase ready: ZooKeeper localhost:" + port + ", data in " + dir);
        cluster.join();
    }
}
