// Stand-in for the host platform (kd.bos): entity types by number, from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Store;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.get().type(entityNumber);
    }
}
