// Stand-in for the host platform: database id generation (time-based, increasing within a run).
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {

    private static final AtomicLong LAST = new AtomicLong();

    public static long genLongId(String tableName) {
        long now = System.currentTimeMillis() * 1000L;
        return LAST.updateAndGet(last -> Math.max(last + 1, now));
    }
}
