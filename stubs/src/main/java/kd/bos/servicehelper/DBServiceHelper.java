// Stand-in for the host platform (kd.bos): ids from the store's one counter.
package kd.bos.servicehelper;

import standin.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.get().nextId();
    }
}
