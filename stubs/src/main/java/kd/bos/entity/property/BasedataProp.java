// Stand-in for the host platform (kd.bos): a basedata field property (holds a row of another entity).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    private static final long serialVersionUID = 1L;

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public String getNumberProp() {
        // Both fixed here; the platform takes them from metadata.
        return "number";
    }

    public String getDisplayProp() {
        return "name";
    }
}
