/*
 * Runs report lock checks for adjustment documents on top of ReportLockService. When it builds the
 * business status context, it always hands the parent the fixed adjustPerm status codes in place
 * of the lock types the caller passes. It then adds the adjustment business model id and main
 * entity number to that context. The area and relation permission methods both return only the
 * ADJUSTBIZMODELCONTROL code. The two setters should be called before createEmrBizStatusContext;
 * otherwise the context gets 0 and null.
 */
package kd.epm.emr.formplugin.adjust.lock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.report.service.ReportLockService;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.template.ReportRecordDimMember;

// 调整单多态权限管控
public class AdjustReportLockService extends ReportLockService {
    
    /**
     * Key names under which the adjustment values are put into the status context.
     */
    public static final String ADJUST_BIZ_MODEL_ID = "adjustBizModelId";
    public static final String ADJUST_MAIN_ENTITY_NUM = "adjustMainEntityNumber";

    /**
     * Shared by all instances and filled once in the static block with four status codes.
     */
    protected static final List<Integer> adjustPerm = new ArrayList<>(16);

    static {
        adjustPerm.add(BizStatusAccessFactory.StatusCodeEnum.ADJUSTBIZMODELCONTROL.getCode());
        adjustPerm.add(BizStatusAccessFactory.StatusCodeEnum.BIZMODELSTATUSCONTROL.getCode());
        adjustPerm.add(BizStatusAccessFactory.StatusCodeEnum.NOPERMCONTROL.getCode());
        adjustPerm.add(BizStatusAccessFactory.StatusCodeEnum.ADJUSTMEMBERSELFCONTROL.getCode());

    }

    /**
     * Stays 0 until setAdjustBizModelId is called.
     */
    private long adjustBizModelId;
    private String mainEntity;

    public String getMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(String mainEntity) {
        this.mainEntity = mainEntity;
    }

    public long getAdjustBizModelId() {
        return adjustBizModelId;
    }

    public void setAdjustBizModelId(long adjustBizModelId) {
        this.adjustBizModelId = adjustBizModelId;
    }

    /**
     * Passes its arguments straight to the parent and sets neither adjustment field.
     */
    public AdjustReportLockService(long modelId, long templateId, long reportId, long rptSchemeId, ISheetManager sm, SpreadEasyInvoker easyInvoker, Map<String, ReportRecordDimMember> reportRecordDimMemMap) {
        super(modelId, templateId, reportId, rptSchemeId, sm, easyInvoker, reportRecordDimMemMap);
    }

    /**
     * Passes its arguments straight to the parent, the variant taking the business domain and
     * template group ids.
     */
    public AdjustReportLockService(long modelId, long bizDomainId, long templateId, long templateGroupId, long reportId, long rptSchemeId, Map<String, ReportRecordDimMember> reportRecordDimMemMap) {
        super(modelId, bizDomainId, templateId, templateGroupId, reportId, rptSchemeId, reportRecordDimMemMap);
    }

    @Override
    public EmrBizStatusContext createEmrBizStatusContext(List<Integer> lockTypes, Cell cell, boolean revertAimPeriod) {
        // Whatever the caller passes as lockTypes, the parent receives adjustPerm.
        EmrBizStatusContext biz = super.createEmrBizStatusContext(adjustPerm, cell, revertAimPeriod);
        // Both values are read at call time, so setters called later do not change a context
        // already built.
        biz.put(ADJUST_BIZ_MODEL_ID, this.getAdjustBizModelId());
        biz.put(ADJUST_MAIN_ENTITY_NUM, this.getMainEntity());
        return biz;
    }

    /**
     * 范围权限管控
     *
     * @see BizStatusAccessFactory.StatusCodeEnum#ADJUSTBIZMODELCONTROL
     */
    protected List<Integer> getAreaPerms() {
        // Returns an immutable one-element list.
        return Collections.singletonList(BizStatusAccessFactory.StatusCodeEnum.ADJUSTBIZMODELCONTROL.getCode());
    }

    protected List<Integer> getRelationPerms(String bizModelNum, List<Integer> codes) {
        // Returns the same single code whatever bizModelNum and codes are.
        return Collections.singletonList(BizStatusAccessFactory.StatusCodeEnum.ADJUSTBIZMODELCONTROL.getCode());
    }
}
