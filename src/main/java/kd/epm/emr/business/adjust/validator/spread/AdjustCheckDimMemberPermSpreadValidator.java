/*
 * Checks each filled dimension cell against the user's data permissions in the head's model.
 * Unless the user is an admin, every member id is looked up under two permission contexts,
 * no-permission and read-only. A non-empty result from either one is reported as an error on that
 * row. Cells without a member are left to the other validators.
 */
package kd.epm.emr.business.adjust.validator.spread;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.business.adjust.model.AreaPositionManger;
import kd.epm.emr.common.adjust.model.AdjustInformationCollector;
import kd.epm.emr.common.adjust.model.Colmun;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/** A row may only use members the user may write (an admin may use all). */
public class AdjustCheckDimMemberPermSpreadValidator extends AbstractSpreadValidator<AdjustManualModel> {

    public AdjustCheckDimMemberPermSpreadValidator(AdjustInformationCollector collector, String itemKey) {
        super(collector, itemKey);
    }

    @Override
    protected void dealValidate() {
        long modelId = getModel().getModelId();
        PermContext noPerm = new EpbsPermContext(modelId, DataPermTypeEnum.NO);
        PermContext readPerm = new EpbsPermContext(modelId, DataPermTypeEnum.ONLY_READ);
        // Admins skip the whole sheet scan, so no row is checked for them.
        if (noPerm.isAdmin()) {
            return;
        }
        AreaPositionManger pos = new AreaPositionManger(getSpreadManger());
        for (int r : pos.getEffectiveRowList()) {
            for (Colmun colmun : pos.getColmunList()) {
                // Columns without a dimension give no cell, so they are skipped along with cells
                // that have no member.
                Cell cell = colmun.getDimId() == 0L ? null : getSpreadManger().getSheet().getCellNotAdd(r, colmun.getCol());
                Object memId = cell == null ? null : cell.getUserObject("memId");
                if (memId == null) {
                    continue;
                }
                DimensionBean dim = EpbsModelCacheHelper.get(modelId).getDimensionById(colmun.getDimId());
                // memId is parsed from its text, so it must hold a number; each call checks a
                // single member.
                Collection<Long> ids = Collections.singleton(Long.valueOf(memId.toString()));
                // A dimension that is missing from the model cache is not checked.
                if (dim != null && (!DimPermFactory.getInstance().getMembIds(noPerm, dim.getNumber(), ids).isEmpty()
                        || !DimPermFactory.getInstance().getMembIds(readPerm, dim.getNumber(), ids).isEmpty())) {
                    // The message names the member by the cell's shown value, not by its id.
                    addErrorMessage(r, String.format(ResManager.loadKDString("没有成员 %s 的写权限。", "AdjustCheckDimMemberPermSpreadValidator_0", "epm-emr-business"), cell.getValue()));
                }
            }
        }
    }
}
