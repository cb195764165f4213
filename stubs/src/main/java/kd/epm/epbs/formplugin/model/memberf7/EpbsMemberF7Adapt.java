// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): adapter that builds and opens member F7s from custom parameters.
package kd.epm.epbs.formplugin.model.memberf7;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;

/**
 * A page opened with the custom params modelId (or KEY_MODEL_ID) and dimNumber opens the app's multi-select member F7
 * built by createMemberF7Param, and hands what was picked back to its opener.
 */
public abstract class EpbsMemberF7Adapt extends AbstractFormPlugin {

    private static final String CALLBACK = "memberf7adapt";

    public abstract MemberF7Parameter createMemberF7Param(Map<String, Object> customParams);

    public abstract void openMultiF7(MemberF7Parameter f7Param, String retruenlistener);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        if (getDimNumber(params) != null) {
            openMultiF7(createMemberF7Param(params), CALLBACK);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (CALLBACK.equals(e.getActionId())) {
            getView().returnDataToParent(e.getReturnData());
            getView().close();
        }
    }

    protected long getModelId(Map<String, Object> customParams) {
        Object id = customParams.get("modelId");
        if (id == null) {
            id = customParams.get("KEY_MODEL_ID");
        }
        return id == null ? 0L : Long.parseLong(id.toString());
    }

    protected String getDimNumber(Map<String, Object> customParams) {
        Object number = customParams.get("dimNumber");
        return number == null ? null : number.toString();
    }
}
