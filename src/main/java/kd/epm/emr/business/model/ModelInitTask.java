/*
 * Runs as a scheduled task with the model id in its parameters, reporting progress at 50 and 100.
 * It first creates the missing preset change types. It then builds the Process and Route
 * dimensions from the model cache and saves the missing ones in one call. Each step checks what
 * already exists, so a repeated run adds nothing twice.
 */
package kd.epm.emr.business.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.invest.changetype.InvChangeTypeHelper;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;

/**
 * Initialises a newly saved model as a background job (parameter "modelId"): the preset
 * investment change types, then the Process and Route dimensions it does not have yet.
 */
public class ModelInitTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Long modelId = LongUtil.toLong(params.get("modelId"));
        InvChangeTypeHelper.initInvChangeTypeData(modelId);
        feedbackProgress(50, "change types", null);
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        List<DynamicObject> dimensions = new ArrayList<>(2);
        for (DefaultDimensionEnum dim : new DefaultDimensionEnum[]{DefaultDimensionEnum.Process, DefaultDimensionEnum.Route}) {
            // Existence is checked by dimension number within this model.
            if (!QueryServiceHelper.exists("epbs_dimension", new QFilter[]{new QFilter("model", "=", modelId),
                    new QFilter("number", "=", dim.getNumber())})) {
                dimensions.add(DimensionServiceHelper.buildDimension(modelCache, dim));
            }
        }
        // saveData is called only when at least one dimension is missing.
        if (!dimensions.isEmpty()) {
            DimensionServiceHelper.saveData(dimensions);
        }
        feedbackProgress(100, "done", null);
    }
}
