/*
 * Adapts the shared member F7 hook for this module: parameter construction returns an
 * EmrMemberF7Parameter built from the model id and dimension number in the custom params, and
 * multi-select opening goes through NewF7Utils.openF8 with a close callback bound to this adapter
 * and the given listener key.
 */
package kd.epm.emr.formplugin.memberf7;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.formplugin.model.memberf7.EpbsMemberF7Adapt;

/**
 * 适配类
 * 1.拥有扩展成员f7参数构造功能;
 * 2.拥有扩展调用成员f7页面功能;
 */
public class EmrMemberF7Adapt extends EpbsMemberF7Adapt {
    @Override
    public MemberF7Parameter createMemberF7Param(Map<String, Object> customParams) {
        MemberF7Parameter f7Param = new EmrMemberF7Parameter(getModelId(customParams), getDimNumber(customParams));
        return f7Param;
    }

    @Override
    public void openMultiF7(MemberF7Parameter f7Param, String retruenlistener) {
        NewF7Utils.openF8(getView(), f7Param, new CloseCallBack(this, retruenlistener));
    }

}
