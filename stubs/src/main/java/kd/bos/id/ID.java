// Stand-in for the host platform (kd.bos): ids from the store's one counter.
package kd.bos.id;

import standin.Store;

public class ID {
    public static long genLongId() {
        return Store.get().nextId();
    }
}
