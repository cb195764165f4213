/*
 * Builds the member F7 parameter for model member forms. The current model must have a currency
 * dimension, and its id is passed together with the model id into an EmrMemberF7Parameter.
 */
package kd.epm.emr.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.formplugin.model.BaseMemberFormPlugin;

/**
 * 封装公共的方法和功能类
 */
public class EmrBaseMemberFormPlugin extends BaseMemberFormPlugin {
	
	protected MemberF7Parameter getMemberF7Paramter() {
		DimensionBean currencyDimension = this.getModelCache().getCurrencyDimension();
		// A model without a currency dimension stops the F7 with a business exception that asks
		// the user to add one first.
		if(currencyDimension==null) {
			throw new KDBizException(ResManager.loadKDString("体系内不存在币种维度，请新增后在操作。", "EmrBaseMemberFormPlugin_1", "epm-emr-formplugin", new Object[0]));
		}
		return new EmrMemberF7Parameter(getModelId(), currencyDimension.getId());
	}
	
}
