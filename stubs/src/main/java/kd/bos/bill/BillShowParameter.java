// Stand-in for the host platform (kd.bos): bill form API of the in-memory form runtime.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Parameters of a bill form: the pk of the row it shows (none for a new one). */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
