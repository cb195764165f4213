/*
 * Builds the handler for a background member import from the task parameters: the model cache by
 * model id, the dimension and view ids, and the operation.
 */
package kd.epm.emr.business.model.member.impor;

import java.util.Map;

import kd.epm.emr.business.model.member.EmrMemberExcelImportHandler;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.handler.MemberExcelImportTask;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;

/** Background member import of this app (parameters modelId, dimensionId, viewId, isAddNew, filePath). */
public class EmrMemberExcelImportTask extends MemberExcelImportTask {

    @Override
    protected ExcelImportHandler<?, ?> getExcelImportHandler(Map<String, Object> map) {
        EmrSaveMemberContext context = new EmrSaveMemberContext(EpbsModelCacheHelper.get(LongUtil.toLong(map.get("modelId"))),
                LongUtil.toLong(map.get("dimensionId")), LongUtil.toLong(map.get("viewId")));
        // Only isAddNew "true", in any case, gives add-only; a missing value becomes "null" and,
        // like "false", gives add-and-update.
        context.setOperationType(Boolean.parseBoolean(String.valueOf(map.get("isAddNew"))) ? MemberOperEnum.ADD : MemberOperEnum.ADD_AND_UPDATE);
        return new EmrMemberExcelImportHandler(context);
    }
}
