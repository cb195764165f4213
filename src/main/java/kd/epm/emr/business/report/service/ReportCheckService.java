/*
 * Before a report opens, adds a message to the context for each page dimension of a data area that
 * has neither configured members nor a filter member in the context. Nothing is checked when the
 * report opens from a query or when there is no context.
 */
package kd.epm.emr.business.report.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;

/** Checks before a report's data is loaded: every page dimension of its data areas must have a member. */
public class ReportCheckService {
    private final IPageCache cache;
    private final ReportContext ctx;

    public ReportCheckService(IPageCache cache, ReportContext ctx) {
        this.cache = cache;
        this.ctx = ctx;
    }

    /** Notes in the report's messages each page dimension of an area that has no member (query mode notes nothing). */
    public void checkBeforeOpenReport(ISheetManager sm, boolean isFromQuery) {
        if (isFromQuery || ctx == null) {
            return;
        }
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            for (IPageDimensionEntry p : a.getPagemembentry()) {
                // Either source is enough: configured members, or a filter member for the
                // dimension's number.
                if (p.getMembers().isEmpty() && ctx.getFilterMember(p.getNumber()) == null) {
                    // The message shows the dimension's name, or its number when the name is null.
                    ctx.getMessages().add(ResManager.loadKDString("数据区域%1$s的页面维度“%2$s”没有成员。", "ReportCheckService_0",
                            "epm-emr-business", a.getAreaRange(), p.getName() == null ? p.getNumber() : p.getName()));
                }
            }
        }
    }
}
