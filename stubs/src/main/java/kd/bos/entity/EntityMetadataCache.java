// Stand-in for the host platform (kd.bos): entity types by number, from the in-memory store.
package kd.bos.entity;

import standin.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.get().type(entityNumber);
    }
}
