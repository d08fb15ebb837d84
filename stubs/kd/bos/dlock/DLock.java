// Stand-in for the host platform: a named lock shared by all callers of one key. The host's lock
// spans servers; this one spans the threads of this process (one ReentrantLock per key).
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

    private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;
    private int held;

    private DLock(String key) {
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** The host's cheaper lock mode; the same lock here. */
    public DLock fastMode() {
        return this;
    }

    /** Waits up to the given milliseconds for the lock. */
    public boolean tryLock(long waitMillis) {
        try {
            if (lock.tryLock(waitMillis, TimeUnit.MILLISECONDS)) {
                held++;
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        if (held > 0) {
            held--;
            lock.unlock();
        }
    }

    /** Releases every hold this object took. */
    @Override
    public void close() {
        while (held > 0) {
            unlock();
        }
    }
}
