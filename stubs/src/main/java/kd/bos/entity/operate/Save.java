// Stand-in for the host platform (kd.bos): the save operation (stores the form's data entity).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save() {
        setType("save");
    }
}
