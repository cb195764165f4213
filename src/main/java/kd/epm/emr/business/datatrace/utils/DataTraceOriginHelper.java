/*
 * Records and looks up where a stored business-model value came from. recordReportWrite writes one
 * trace row for each data row a report save writes. The trace row is keyed by "<entity
 * name>#<primary key>", and it carries the event, the template, the scheme, the user and the time.
 * traceInfo finds the single data row that matches a set of dimension members, rebuilds that key
 * from the business model's form id, and returns the newest trace row's details as TraceInfo JSON.
 * The two methods share only the trace entity and the key format, so they must change together.
 */
package kd.epm.emr.business.datatrace.utils;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfo;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.JSONUtils;

/** The origin of a stored value of a business model: a trace row beside each value a report save writes, read by the data trace page. */
public class DataTraceOriginHelper {
    /**
     * Entity that holds the trace rows, both written and read here.
     */
    private static final String TRACE = "epbs_olaptrace";

    /** The report save of the context wrote the data row: its template and scheme, the user and the time. */
    public static void recordReportWrite(ReportContext ctx, DynamicObject dataRow) {
        // Without template info there is no object id to record, so the write leaves no trace at
        // all.
        if (ctx.getTemplateInfo() == null) {
            return;
        }
        DynamicObject trace = BusinessDataServiceHelper.newDynamicObject(TRACE);
        trace.set("event", EventTypeEnum.R4.name());
        // Stored as text; traceInfo parses it back with Long.parseLong, so it must stay a plain
        // number.
        trace.set("object", String.valueOf(ctx.getTemplateInfo().p2));
        // Built by hand as JSON; a scheme id of 42 gives {"schemeId":42}, and a null id gives
        // {"schemeId":null}.
        trace.set("desc", "{\"schemeId\":" + ctx.getRptSchemeId() + "}");
        // traceInfo rebuilds this key from the business model's dyn form id, so a trace is found
        // only when this entity name equals that form id.
        trace.set("datarow", dataRow.getDynamicObjectType().getName() + "#" + dataRow.getPkValue());
        trace.set("user", RequestContext.get().getCurrUserId());
        trace.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {trace});
    }

    /** The trace info (JSON of TraceInfo) of the one stored value of the members (dimension number -> member number), or null. */
    public static String traceInfo(long modelId, Long bizModelId, Map<String, Object> members) {
        // No business model id, or an id the model cache does not know, ends in null below.
        BizModelBean bizModel = bizModelId == null ? null : EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (bizModel == null || bizModel.getDynFormId() == null) {
            return null;
        }
        QFilter f = null;
        // Each dimension whose number has a member in the map adds an equality on that dimension's
        // field, and all of them are AND-ed together; dimensions with no member put no limit on
        // the rows.
        for (IBizModelDim d : bizModel.getBizModelDimCollection(false)) {
            Object m = d.getDimensionBean() == null ? null : members.get(d.getDimensionBean().getNumber());
            if (m != null) {
                QFilter q = new QFilter(d.getNumber(), "=", String.valueOf(m));
                f = f == null ? q : f.and(q);
            }
        }
        // With no usable member at all nothing is queried, so an empty map yields null rather than
        // every row.
        DynamicObject[] rows = f == null ? new DynamicObject[0] : BusinessDataServiceHelper.load(bizModel.getDynFormId(), "id", f.toArray());
        // Zero rows, or several rows because the members do not pin one value, both give null.
        if (rows.length != 1) {
            return null;
        }
        // Ordering by id descending and keeping one row takes the latest write of that data row.
        DynamicObject[] traces = BusinessDataServiceHelper.load(TRACE, "event,object,desc,user,time",
                new QFilter[] {new QFilter("datarow", "=", bizModel.getDynFormId() + "#" + rows[0].getPkValue())}, "id desc", 1);
        if (traces.length == 0) {
            return null;
        }
        DynamicObject t = traces[0];
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,name", new QFilter[] {new QFilter("id", "=", t.getLong("user"))});
        TraceInfo info = new TraceInfo();
        info.setEventType(EventTypeEnum.valueOf(t.getString("event")));
        info.setObjectId(Long.parseLong(t.getString("object")));
        info.setTraceDesc(t.getString("desc"));
        // A deleted or unknown user leaves the operator name null; the rest of the info is still
        // returned.
        info.setOpUser(user == null ? null : user.getString("name"));
        info.setOpDate(t.getDate("time"));
        return JSONUtils.toString(info);
    }
}
