// Stand-in for the host platform (kd.bos): form operation of the in-memory form runtime.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

/** An operation invoked on a view: its key, its type and the option it runs with. */
public abstract class AbstractOperate {
    protected IFormView view;
    protected String operateKey;
    protected String type;
    private final OperateOption option = OperateOption.create();

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public OperateOption getOption() {
        return option;
    }

    /** Does the work of the operation; the view fires before/afterDoOperation around it. */
    public abstract OperationResult invokeOperation();

    protected OperationResult success() {
        OperationResult r = new OperationResult();
        r.setSuccess(true);
        return r;
    }
}
