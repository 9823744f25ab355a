// Stand-in for an Elasticsearch cluster: one real node (the cluster runner from Maven Central, of the version whose
// classpath it is started with), HTTP on 127.0.0.1 at the given port, until the process is stopped.
// Usage: java -cp <runner classpath> Node.java <port> <data folder>
import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.elasticsearch.Version;

public class Node {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        ElasticsearchClusterRunner runner = new ElasticsearchClusterRunner();
        runner.onBuild((number, settings) -> {
            settings.put("network.host", "127.0.0.1");
            // A transport port of its own, so that nodes of several versions start side by side.
            settings.put(Version.CURRENT.major >= 6 ? "transport.port" : "transport.tcp.port", String.valueOf(port + 100));
            if (Version.CURRENT.major >= 7) {
                settings.put("discovery.type", "single-node");
            }
        }).build(ElasticsearchClusterRunner.newConfigs().numOfNode(1).baseHttpPort(port - 1)
                .clusterName("node-" + port).basePath(args[1]).disableESLogger());
        runner.ensureYellow();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                runner.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            runner.clean();
        }));
        System.out.println("Elasticsearch " + Version.CURRENT + " ready on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
