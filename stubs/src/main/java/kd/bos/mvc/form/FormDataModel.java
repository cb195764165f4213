// Stand-in for the host platform (kd.bos): the data model of an in-memory view; passes entry events to its plug-ins.
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormDataModel extends AbstractFormDataModel {
    private final FormView view;

    public FormDataModel(FormView view) {
        super(view.getEntityId());
        this.view = view;
        addDataModelChangeListener(new IDataModelChangeListener() {
            @Override
            public void beforePropertyChanged(PropertyChangedArgs e) {
                view.getPlugInProxy().fire("beforePropertyChanged", p -> p.beforePropertyChanged(e));
            }

            @Override
            public void propertyChanged(PropertyChangedArgs e) {
                view.getPlugInProxy().fire("propertyChanged", p -> p.propertyChanged(e));
            }
        });
    }

    @Override
    protected void afterAddRow(AfterAddRowEventArgs e) {
        view.getPlugInProxy().fire("afterAddRow", p -> p.afterAddRow(e));
    }

    @Override
    protected void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        view.getPlugInProxy().fire("beforeDeleteRow", p -> p.beforeDeleteRow(e));
    }

    @Override
    protected void afterMoveEntry(AfterMoveEntryEventArgs e, boolean up) {
        view.getPlugInProxy().fire(up ? "afterMoveEntryUp" : "afterMoveEntryDown",
                p -> {
                    if (up) {
                        p.afterMoveEntryUp(e);
                    } else {
                        p.afterMoveEntryDown(e);
                    }
                });
    }
}
