/*
 * Runs a status query code by code and, for the lock codes, looks for a matching row in the data
 * lock entity. queryBizStatus walks the status kinds and delegates to dataLock. dataLock turns the
 * context's entity, year and period members into ids and builds one filter from them.
 */
package kd.epm.emr.business.bizstatus.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.StatusResult;
import kd.epm.emr.business.datalock.DataLockServiceHelper;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Answers status queries: for each status code asked, whether the data of the context's members is
 * locked. The data lock (emr_datalock, locktype 1) locks an organisation's year and period of a business model.
 */
public class BizStatusService {
    public static final String BIZ_MODEL_ID = "bizModelId";

    /** Status code name -> (the members checked -> the result). */
    public static Map<String, Map<String, StatusResult>> queryBizStatus(EmrBizStatusContext cx) {
        Map<String, Map<String, StatusResult>> result = new LinkedHashMap<>();
        // Walking the enum rather than the asked codes has three effects. Result keys follow
        // declaration order, a repeated code counts once, and a code matching no constant is
        // ignored.
        for (BizStatusAccessFactory.StatusCodeEnum code : BizStatusAccessFactory.StatusCodeEnum.values()) {
            if (!cx.getStatusCodes().contains(code.getCode())) {
                continue;
            }
            Map<String, StatusResult> one = new HashMap<>();
            if (code == BizStatusAccessFactory.StatusCodeEnum.BIZMODELSTATUSCONTROL || code == BizStatusAccessFactory.StatusCodeEnum.ADJUSTBIZMODELCONTROL) {
                // Each inner map has one entry, keyed by the members' toString, for example
                // {Entity=E1, Year=Y1}. Codes 2 and 4 are always answered writable with empty
                // tips.
                one.put(cx.getDimMembers().toString(), dataLock(cx));
            } else {
                one.put(cx.getDimMembers().toString(), new StatusResult(StatusResult.WRITABLE, ""));
            }
            result.put(code.name(), one);
        }
        return result;
    }

    private static StatusResult dataLock(EmrBizStatusContext cx) {
        EpbsModelCache cache = EpbsModelCacheHelper.get(cx.getModelId());
        QFilter f = new QFilter("model", "=", cx.getModelId()).and(new QFilter("locktype", "=", DataLockServiceHelper.LOCKED));
        boolean hasEntity = false;
        StringBuilder names = new StringBuilder();
        for (Map.Entry<String, String> e : cx.getDimMembers().entrySet()) {
            DimTypeEnum type = cache.getDimTypeEnumByDimNumber(e.getKey());
            // Only entity, year and period dimensions map to a lock field. A member of any other
            // dimension, one with a null number, or one not found adds nothing to the filter.
            String field = type == DimTypeEnum.Entity ? "entity" : type == DimTypeEnum.Year ? "year" : type == DimTypeEnum.Period ? "period" : null;
            if (field == null || e.getValue() == null) {
                continue;
            }
            MemberBean mb = EpbsThreadCache.findMemberBeanByNum(cx.getModelId(), e.getKey(), null, e.getValue());
            if (mb == null) {
                continue;
            }
            // Only an entity member that was found sets hasEntity. Without one, the method answers
            // writable even when year and period match.
            hasEntity |= type == DimTypeEnum.Entity;
            f.and(new QFilter(field, "=", mb.getId()));
            names.append(names.length() == 0 ? "" : ", ").append(mb.getName());
        }
        // When no business model id is set, a lock on any business model of the model matches.
        Object bizModelId = cx.get(BIZ_MODEL_ID);
        if (bizModelId != null) {
            f.and(new QFilter("bizmodel", "=", bizModelId));
        }
        // Example: Entity E1, Year Y1 and Period P1 all found give a filter on model, lock type
        // and the three member ids. If such a row exists, the tips list the three member names,
        // separated by commas.
        if (hasEntity && QueryServiceHelper.exists(DataLockServiceHelper.ENTITY, f.toArray())) {
            return new StatusResult(StatusResult.LOCKED, ResManager.loadKDString("“%s”的数据已锁定，不可编辑。", "BizStatusService_0",
                    "epm-emr-business", names.toString()));
        }
        return new StatusResult(StatusResult.WRITABLE, "");
    }
}
