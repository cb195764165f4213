/*
 * Each qualifying model is marked by setting issrcmeasure to true and saved on its own, so the
 * reported progress advances once per model. The result map is sent to the job form whether the
 * run succeeds or fails.
 */
package kd.epm.emr.business.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;

/**
 * Background job upgrading the enabled MDDX business models of this app that have a cube but no
 * source measure yet: each gets its source measure. Reports {"success": true} (or false with
 * "errormsg") to the job form.
 */
public class SourceMeasureUpgradeTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, Object> result = new HashMap<>(4);
        try {
            QFilter filter = new QFilter("issrcmeasure", "=", false)
                    .and("storagedbtype", "=", DataSourceTypeEnum.MDDX.getNumber())
                    .and("enable", "=", "1")
                    .and("model.srcappnum", "=", AppTypeEnum.EMR.getAppNum())
                    .and("cubenumber", "!=", "");
            // Only id and issrcmeasure are loaded, since only the flag changes.
            DynamicObject[] bizModels = BusinessDataServiceHelper.load("emr_bizmodel", "id,issrcmeasure", filter.toArray());
            for (int i = 0; i < bizModels.length; i++) {
                bizModels[i].set("issrcmeasure", true);
                // Models are saved one at a time, so those saved before a failure stay marked, and
                // a rerun skips them through the issrcmeasure filter.
                SaveServiceHelper.save(new DynamicObject[]{bizModels[i]});
                // Percent done uses integer division: with 3 models it reports 33, 66 and 100.
                // With no models the loop never runs, so there is no division by zero.
                feedbackProgress((i + 1) * 100 / bizModels.length, "", null);
            }
            result.put("success", true);
        } catch (RuntimeException e) {
            result.put("success", false);
            result.put("errormsg", e.getMessage());
        }
        // Sent after both outcomes.
        feedbackCustomdata(result);
    }
}
