// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.helper): checks the parameters of a rule run.
package kd.epm.epbs.business.rules.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;

public class RuleCheckHelper {
    /** Every parameter dimension must be a stored dimension of the model and have a member. */
    public static void checkRuleExecuteParam(Long modelId, Long domainId, BizRuleExecParam.BizRuleExecCommonParam param) {
        param.getParams().forEach((dimNumber, member) -> {
            boolean exists = QueryServiceHelper.exists("epbs_dimension",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
            if (!exists || member == null || member.p1 == null || member.p1 == 0L) {
                throw new KDBizException(ResManager.loadKDString("维度“%s”的执行参数无效。", "RuleCheckHelper_0", "epm-epbs-business", dimNumber));
            }
        });
    }
}
