// Stand-in for the host platform (kd.bos): lets a basedata entity adjust the filter of its pickers.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public abstract class AbstractBasedataController {
    /** Adds the entity's own conditions to a picker's filter; the base adds none. */
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }
}
