// Stand-in host: the start command. Starts the host with the plugin, or a cluster of
// host.nodes nodes, and serves until stopped.
package host;

public class Main {

    public static void main(String[] args) throws Exception {
        HostSettings settings = HostSettings.load();
        if (settings.getNodes() > 1) {
            HostCluster cluster = new HostCluster(settings, settings.getNodes());
            Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(cluster::stop)));
            cluster.start();
            for (int n = 1; n <= settings.getNodes(); n++) {
                System.out.println("Node " + n + " is running at " + cluster.node(n).getBaseUrl());
            }
        } else {
            Host host = new Host(settings);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(host::stop)));
            host.start();
            System.out.println("Host with the plugin is running at " + host.getBaseUrl());
        }
        Thread.currentThread().join();
    }

    private interface Stop {
        void stop() throws Exception;
    }

    private static void stop(Stop stop) {
        try {
            stop.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
