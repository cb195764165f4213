// Stand-in for the host platform (kd.bos): a named lock held in memory; closing releases it if this handle holds it.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {
    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();
    private final String name;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public String getName() {
        return name;
    }

    /** Takes the lock, waiting up to waitMillis for another holder to release it. */
    public boolean tryLock(long waitMillis) {
        long until = System.currentTimeMillis() + waitMillis;
        while (true) {
            DLock holder = HOLDERS.putIfAbsent(name, this);
            if (holder == null || holder == this) {
                return true;
            }
            if (System.currentTimeMillis() >= until) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public boolean tryLock() {
        return tryLock(0);
    }

    public void unlock() {
        HOLDERS.remove(name, this);
    }

    @Override
    public void close() {
        unlock();
    }
}
