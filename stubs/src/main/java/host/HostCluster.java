// Stand-in host: a cluster of nodes in one process. Each node has its own instance of the plugin
// (its own Spring context and components) and its own HTTP port; the nodes share the database,
// the content, the named locks, and carry cluster events to one another.
package host;

import host.ao.AoDatabase;
import host.content.Store;
import host.platform.Locks;
import host.platform.Nodes;

import java.util.ArrayList;
import java.util.List;

public class HostCluster {

    private final HostSettings settings;
    private final int size;
    private final List<Host> nodes = new ArrayList<>();

    public HostCluster(HostSettings settings, int size) {
        this.settings = settings;
        this.size = size;
    }

    /** Starts the nodes one after the other; node n listens on the settings' port + n - 1 (any free port when it is 0). */
    public void start() throws Exception {
        Store store = Store.load(settings.getSeed());
        Locks locks = new Locks();
        Nodes registry = new Nodes();
        for (int n = 1; n <= size; n++) {
            int port = settings.getPort() == 0 ? 0 : settings.getPort() + n - 1;
            HostSettings nodeSettings = HostSettings.load()
                    .set("host.port", String.valueOf(port))
                    .set("host.db.url", settings.getDatabaseUrl())
                    .set("host.seed", settings.getSeed())
                    .set("host.outbox", settings.getOutbox());
            Host node = new Host(nodeSettings, store, locks, registry, "node-" + n, this);
            node.start();
            nodes.add(node);
        }
    }

    /** Node n, from 1. */
    public Host node(int n) {
        return nodes.get(n - 1);
    }

    /** Stops node n as a crash would, while the others go on. */
    public void crash(int n) throws Exception {
        node(n).crash();
    }

    public void stop() throws Exception {
        for (Host node : nodes) {
            node.stop();
        }
        new AoDatabase(settings.getDatabaseUrl()).close();
    }
}
