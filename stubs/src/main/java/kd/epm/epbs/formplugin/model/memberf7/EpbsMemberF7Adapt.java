// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): adapter that builds and opens member F7s from custom parameters.
package kd.epm.epbs.formplugin.model.memberf7;

import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;

public abstract class EpbsMemberF7Adapt extends AbstractFormPlugin {

    public abstract MemberF7Parameter createMemberF7Param(Map<String, Object> customParams);

    public abstract void openMultiF7(MemberF7Parameter f7Param, String retruenlistener);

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
