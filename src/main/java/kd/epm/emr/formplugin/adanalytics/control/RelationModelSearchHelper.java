/*
 * Holds the option signs for filtering the hidden dimension area and the field selection, each
 * with all, non-empty and search variants, plus a logger; it has no methods.
 */
package kd.epm.emr.formplugin.adanalytics.control;

import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

public class RelationModelSearchHelper {

    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, RelationModelSearchHelper.class);


    //隐藏维度参数
    //全部
    protected static final String RELATIONHIDEFILTERALL = "relationhidefilterall";
    //非空
    protected static final String RELATIONHIDEFILTENOTNULL = "relationhidefiltenotnull";
    //搜索
    public static final String RELATIONHIDESEARCH = "relationhidesearch";

    //字段参数
    //全部
    protected static final String RELATIONSELECTALL = "relationselectall";
    //非空
    protected static final String RELATIONSELECTNOTNULL = "relationselectnotnull";
    //搜索
    protected static final String RELATIONSELECTSEARCH = "relationselectsearch";
}
