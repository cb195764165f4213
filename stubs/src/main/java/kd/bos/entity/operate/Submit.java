// Stand-in for the host platform (kd.bos): the submit operation (stores the form's data entity).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Submit extends FormOperate {
    public Submit() {
        setType("submit");
    }
}
