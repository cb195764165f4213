// Stand-in for the host platform (kd.bos): list view.
package kd.bos.mvc.list;

import kd.bos.mvc.form.FormView;
import kd.bos.list.IListView;

public class ListView extends FormView implements IListView {
    public ListView(kd.bos.form.FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }
}
