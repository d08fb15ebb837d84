// Stand-in for the host platform: named thread pools; runs the task once on a new thread.
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnceIncludeRequestContext(String poolName, Runnable task) {
        new Thread(task, poolName).start();
    }
}
