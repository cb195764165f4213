/*
 * Turns the current filter of a report list page into stored list rows: it first removes the
 * page's earlier rows, then builds one row for each template and chosen main-dimension member, and
 * saves them all at once. For each row it looks up the matching report record with a query on
 * model, scheme, template and every record dimension. The record's id, status, modifier and modify
 * time are copied onto the row. A row with no record gets report id 0 and the unwoven status.
 */
package kd.epm.emr.business.report.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.report.helper.ReportFilterParamVO;
import kd.epm.emr.business.report.helper.ReportRecordHandler;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.common.report.ReportStatusEnum;

/**
 * Builds the rows of the report list (emr_reportlistentity) of one list page (its group id): one row
 * per chosen main member and template, with the report record when there is one (its id, status,
 * modifier) and the members of the other record dimensions.
 */
public class ReportListService {
    public static final String ENTITY = "emr_reportlistentity";
    private final ReportFilterParamVO vo;

    public ReportListService(ReportFilterParamVO vo) {
        this.vo = vo;
    }

    public void saveReportListData(String groupId) {
        // Clearing the group first means running this again replaces the page's rows instead of
        // adding a second set. When no rows are built, the group ends up empty.
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("groupid", "=", groupId)});
        // The map goes from record dimension number to the field name that holds that dimension on
        // both the list row and the record entity.
        Map<String, String> recordDims = ReportSchemeProvider.getReportRecordDimMap(vo.getRptSchemeId());
        String mainDim = ReportSchemeProvider.getMainDImNum(vo.getRptSchemeId());
        Map<String, Long> others = new HashMap<>();
        for (ReportAreaDimInfo i : vo.getReportListDimInfos().values()) {
            // Only dimensions that have a chosen member, are record dimensions and are not the
            // main dimension are kept. The main dimension's member comes from each loop pass
            // instead.
            if (i.getDimMember() != null && recordDims.containsKey(i.getDimNum()) && !i.getDimNum().equals(mainDim)) {
                others.put(i.getDimNum(), i.getDimMember().getId());
            }
        }
        // With no main dimension there is no member entity to load from, so the row keeps the raw
        // member id.
        String memberEntity = mainDim == null ? null : kd.epm.epbs.common.cache.EpbsThreadCache.getMemberTreeModelByDimNum(vo.getModelId(), mainDim);
        List<DynamicObject> rows = new ArrayList<>();
        // The number of rows is templates times main members, each with its own record query. For
        // example, 2 templates and 3 members give 6 rows and 6 queries.
        for (Long templateId : vo.getTemplates()) {
            for (Long mainId : vo.getMainDimMems()) {
                QFilter f = new QFilter("model", "=", vo.getModelId()).and(new QFilter("rptscheme", "=", vo.getRptSchemeId()))
                        .and(new QFilter("template", "=", templateId));
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("groupid", groupId);
                row.set("model", vo.getModelId());
                row.set("rptscheme", vo.getRptSchemeId());
                row.set("template", BusinessDataServiceHelper.loadSingle(templateId, "emr_templateentity"));
                DynamicObject member = memberEntity == null ? null : BusinessDataServiceHelper.loadSingle(mainId, memberEntity);
                // If the member can't be loaded, the id is stored in place of the loaded object.
                row.set("maindimmem", member == null ? mainId : member);
                for (Map.Entry<String, String> e : recordDims.entrySet()) {
                    // For the main dimension, the base member mapped to the chosen one is used, or
                    // the chosen id when there is no mapping. For example, with {101→5}, member
                    // 101 gives 5 and member 102 gives 102.
                    Long memberId = e.getKey().equals(mainDim) ? vo.getBaseMemMap().getOrDefault(mainId, mainId) : others.get(e.getKey());
                    // A dimension with no member, other than the main one, adds no field and no
                    // query condition.
                    if (e.getKey().equals(mainDim) || memberId != null) {
                        // The "maindimmem" field already holds the loaded member object, so it is
                        // not overwritten with a bare id.
                        if (!"maindimmem".equals(e.getValue())) {
                            row.set(e.getValue(), memberId);
                        }
                        f.and(new QFilter(e.getValue(), "=", memberId));
                    }
                }
                DynamicObject record = QueryServiceHelper.queryOne(ReportRecordHandler.ENTITY, "id,reportstatus,modifier,modifytime", f.toArray());
                row.set("report", record == null ? 0L : record.getLong("id"));
                // A record whose status is null is also shown as unwoven.
                row.set("reportstatus", record == null || record.getString("reportstatus") == null ? ReportStatusEnum.UNWEAVE.status()
                        : record.getString("reportstatus"));
                if (record != null) {
                    row.set("modifier", record.get("modifier"));
                    row.set("modifytime", record.get("modifytime"));
                }
                rows.add(row);
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
