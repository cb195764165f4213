// Stand-in for the maker's data platform (kd.epm.epdm.formplugin.importscheme): the import scheme bill (epdm_importscheme),
// embedded in the app's scheme page, which sends it its toolbar's save, saveandnew, enable and disable as messages.
package kd.epm.epdm.formplugin.importscheme;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

/** A new scheme belongs to the model, domain and catalog node it is opened for; a copy is saved as a new scheme. */
public class ImportSchemeEditPlugin extends AbstractFormPlugin implements IConsumerService<Object, Object> {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter p = getView().getFormShowParameter();
        DynamicObject bill = getModel().getDataEntity();
        bill.set("model", p.getCustomParam("model"));
        bill.set("domain", p.getCustomParam("domain"));
        bill.set("biz", p.getCustomParam("biz"));
        Object node = p.getCustomParam("nodeId");
        bill.set("category", node == null ? null : Long.valueOf(node.toString()));
        bill.set("billstatus", "A");
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        if (Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("iscopy"))) {
            getModel().getDataEntity().setPkValue(null);
            getModel().getDataEntity().set("billstatus", "A");
        }
    }

    @Override
    public EpbsOperationResult receiveMessage(IContext<Object> context) {
        String op = context.getOpKey();
        OperationResult result = getView().invokeOperation("saveandnew".equals(op) ? "save" : op);
        if (result.isSuccess() && "saveandnew".equals(op)) {
            getModel().createNewData();
            afterCreateNewData(new EventObject(getModel()));
        }
        return new EpbsOperationResult<>(result.isSuccess(), result.getMessage(), result);
    }
}
