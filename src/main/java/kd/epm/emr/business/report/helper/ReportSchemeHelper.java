package kd.epm.emr.business.report.helper;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

/** Report schemes a user may use. */
public class ReportSchemeHelper {
    /** The schemes of the model the user has that permission on. */
    public static QFilter getRptSchemeQFilter(Long modelId, DataPermTypeEnum permType) {
        BizTreeListPermContext ctx = new BizTreeListPermContext(modelId, "emr_reportschemecatalog", "emr_rptscheme", permType);
        kd.epm.epbs.business.permission.bean.PermCollectionResult perm = BizDataPermHelper.getBizIds(ctx, null);
        QFilter f = new QFilter("model", "=", modelId);
        return perm.isHasAllPerm() ? f : f.and(new QFilter("id", "in", perm.getCollection()));
    }
}
