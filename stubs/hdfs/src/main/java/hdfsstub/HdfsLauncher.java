// Launcher of a real HDFS (Hadoop MiniDFSCluster from Maven Central) with WebHDFS on 9870, for FILE_SOURCE=HDFS.
package hdfsstub;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts a real HDFS for the program (FILE_SOURCE other than DIR, FILE_SERVER=localhost): Hadoop's
 * MiniDFSCluster with one NameNode, whose WebHDFS answers on the given HTTP port (9870, the port
 * StorageHadoop dials), and one DataNode, blocks kept in the local folder dataDir (kept across starts).
 * Permissions are off, so any user.name may write under /dmstorage. Arguments: [dataDir] [httpPort].
 * Runs until stopped (Ctrl-C, or SIGTERM to the pid written to dataDir/hdfs.pid); prints "HDFS ready".
 */
public class HdfsLauncher {

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "hdfs-data").getAbsoluteFile();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9870;
        boolean fresh = !new File(dir, "data").exists();
        Configuration conf = new HdfsConfiguration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, dir.getPath());
        conf.setBoolean("dfs.permissions.enabled", false);
        conf.setBoolean("dfs.webhdfs.enabled", true);
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).nameNodeHttpPort(port).numDataNodes(1)
                .format(fresh).manageNameDfsDirs(true).manageDataDfsDirs(true).build();
        cluster.waitActive();
        Path pid = new File(dir, "hdfs.pid").toPath();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            pid.toFile().delete();
            cluster.shutdown();
        }));
        Files.writeString(pid, String.valueOf(ProcessHandle.current().pid()));
        System.out.println("HDFS ready: WebHDFS http://localhost:" + port + "/webhdfs/v1, data in " + dir);
        Thread.currentThread().join();
    }
}
