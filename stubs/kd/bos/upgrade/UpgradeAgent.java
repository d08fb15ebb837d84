// Stand-in for the host platform: the managed platform's agent that acts on the cluster machines
// (deploys patches and restarts services, replaces the console itself, toggles a blue-green cluster,
// runs gray completion/rollback, publishes gray strategies). It only prints what it is asked to do.
package kd.bos.upgrade;

public class UpgradeAgent {

    public static String run(String action, Object... args) {
        String line = action + " " + java.util.Arrays.toString(args) + " done";
        System.out.println("[agent] " + line);
        return line;
    }
}
