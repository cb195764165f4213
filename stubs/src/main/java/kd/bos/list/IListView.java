// Stand-in for the host platform (kd.bos): the view of a list form.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    void refresh();

    void clearSelection();
}
