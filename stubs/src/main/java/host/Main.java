// Stand-in host: the start command. Starts the host with the plugin and serves until stopped.
package host;

public class Main {

    public static void main(String[] args) throws Exception {
        Host host = new Host(HostSettings.load());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        host.start();
        System.out.println("Host with the plugin is running at " + host.getBaseUrl()
                + " (sign in as admin/admin, alice/alice or bob/bob)");
        Thread.currentThread().join();
    }
}
