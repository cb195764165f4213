package kd.epm.emr.formplugin.report.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.bizstatus.model.StatusResult;
import kd.epm.emr.business.report.cache.MemberGroupKey;
import kd.epm.emr.business.report.helper.ReportRecordHandler;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.postman.ReportPostmanFactory;
import kd.epm.emr.business.report.service.ReportLockService;
import kd.epm.emr.business.rules.articulationcheck.enums.CheckResultenum;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.emr.common.report.model.ReportStatusResponse;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.business.formula.model.CalCommonDim;
import kd.epm.epbs.business.formula.model.CalMember;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.TXUtils;

public class ReportStatusHandler {

    /* 按模板、主体、币种对报表分组，并构造查询报表记录的过滤条件 */
    private static QFBuilder getQFBuilderFromReportList(List<DynamicObject> dyos,
                                                        Map<Long, Long> mainToCurMap,
                                                        Map<MemberGroupKey, List<DynamicObject>> groupMap,
                                                        Set<Long> currencyIds) {
        // Scheme and model come from the first report, so all reports passed in must share them.
        long schemeId = ReportPostmanFactory.getId(dyos.get(0), "rptscheme");
        long modelId = ReportPostmanFactory.getId(dyos.get(0), "model");
        Map<String, Long> recordIdMap = new HashMap<>(16);
        LinkedHashMap<String, String> recordDimMap = ReportSchemeProvider.getReportRecordDimMap(schemeId);
        String entityDim = ReportSchemeProvider.getMainDImNum(schemeId);
        Pair<String, String> currencyPair = ReportSchemeProvider.getCurrencyPair(modelId, schemeId);
        AtomicBoolean isDc = new AtomicBoolean(false);
        if (currencyPair != null) {
            long currencyId = ReportPostmanFactory.getId(dyos.get(0), currencyPair.p2);
            MemberBean memberBean = EpbsThreadCache.findMemberBeanById(modelId, currencyPair.p1, currencyId);
            if (memberBean != null) {
                isDc.set("DC".equals(memberBean.getNumber()));
            }
            // With "DC" the first report's currency is not a real filter value, so each entity's
            // default currency is collected instead.
            if (!isDc.get()) {
                currencyIds.add(currencyId);
            }
        }

        Set<Long> temIds = new HashSet<>(16);
        dyos.forEach(dyo -> {
            long temId = ReportPostmanFactory.getId(dyo, "template");
            long mainDimId = ReportPostmanFactory.getId(dyo, "maindimmem");
            temIds.add(temId);
            long baseMainId = mainDimId;
            long currencyId1 = 0L;

            if (currencyPair != null) {
                currencyId1 = ReportPostmanFactory.getId(dyo, currencyPair.p2);
            }
            MemberBean memberBean1 = EpbsThreadCache.findMemberBeanById(modelId, entityDim, mainDimId);
            if (memberBean1 != null) {
                if (memberBean1.isShare()) {
                    // A shared entity member is replaced by the member it refers to. Stored
                    // records are matched on that base id, and the group key uses the same id.
                    baseMainId = memberBean1.getRefMemberId();
                }
                // An entity whose member is not found adds nothing here, so it is left out of the
                // "maindimmem in" filter and its reports stay unmatched.
                mainToCurMap.put(baseMainId, memberBean1.getBaseMemberBean().getDefcurrency());
                if (isDc.get()) {
                    currencyId1 = memberBean1.getBaseMemberBean().getDefcurrency();
                    currencyIds.add(currencyId1);
                }
            }

            // Non-entity, non-currency record dimensions are read from the first report only and
            // filtered with "=", so every report in the list must share those members. While
            // nothing has been stored, each later report tries again.
            if (MapUtils.isEmpty(recordIdMap)) {
                recordDimMap.forEach((k, v) -> {
                    if ("maindimmem".equals(v) ||
                            (currencyPair != null && currencyPair.p2.equals(v))) {
                        return;
                    }
                    recordIdMap.put(v, ReportRecordHandler.
                            shareToBaseMemId(modelId, k, ReportPostmanFactory.getId(dyo, v)));
                });
            }

            // The group key is template, base entity and currency, with 0 when there is no
            // currency dimension. It matches the key built from each queried row in
            // updateReportRecords.
            groupMap.computeIfAbsent(MemberGroupKey.create(Lists.newArrayList(temId, baseMainId, currencyId1)), v -> new ArrayList<>(16))
                    .add(dyo);
        });

        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("rptscheme", "=", schemeId);
        builder.add("template", "in", temIds);
        builder.add("maindimmem", "in", mainToCurMap.keySet());
        recordIdMap.forEach((k, v) -> {
            builder.and(k, "=", v);
        });
        // The currency filter is added only when some currency was collected. Otherwise rows in
        // every currency are returned.
        if (CollectionUtils.isNotEmpty(currencyIds) && currencyPair != null) {
            builder.add(currencyPair.p2, "in", currencyIds);
        }
        return builder;
    }

    public static void updateReportRecords(List<DynamicObject> dyos) {
        if (CollectionUtils.isEmpty(dyos)) {
            return;
        }

        Map<Long, DynamicObject> map = new HashMap<>(16);
        dyos.forEach(d -> map.put(d.getLong("id"), d));

        long schemeId = ReportPostmanFactory.getId(dyos.get(0), "rptscheme");
        long modelId = ReportPostmanFactory.getId(dyos.get(0), "model");
        // 在折算的情况下查询出来的报表记录不能更新为同一个状态
        Pair<String, String> currencyPair = ReportSchemeProvider.getCurrencyPair(modelId, schemeId);

        Map<Long, Long> mainToCurMap = new HashMap<>(16);
        Map<MemberGroupKey, List<DynamicObject>> groupMap = new HashMap<>(16);
        Set<Long> currencyIds = new HashSet<>(16);
        QFBuilder builder = getQFBuilderFromReportList(dyos, mainToCurMap, groupMap, currencyIds);

        String select = "id,reportstatus,template.id,maindimmem.id";
        if (currencyPair != null) {
            select += "," + currencyPair.p2;
        }
        QueryServiceHelper.query("emr_reportentity", select, builder.toArray()).forEach(d -> {
            long entityId = d.getLong("maindimmem.id");
            long currencyId = 0L;
            if (currencyPair != null) {
                currencyId = d.getLong(currencyPair.p2);
            }

            long templateId = d.getLong("template.id");

            // Several currency ids appear only when the first report's currency is "DC", so each
            // report took its entity's default currency. In that case a stored row counts only if
            // its currency is that entity's default. For example, entity A defaults to 1 and
            // entity B to 2; of the rows, B-1 and B-2, only A-1 and B-2 are kept.
            if (currencyIds.size() > 1 &&
                    currencyPair != null &&
                    currencyId != mainToCurMap.get(entityId)) {
                return;
            }
            // The key is built from the stored entity id, which is already a base member, so it
            // finds reports grouped under their shared member's base id.
            List<DynamicObject> dynamicObjects = groupMap.get(MemberGroupKey.create(Lists.newArrayList(templateId, entityId, currencyId)));
            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                dynamicObjects.forEach(dyo -> {
                    dyo.set("reportstatus", d.getString("reportstatus"));
                    dyo.set("report", d.getLong("id"));
                    // Removing the id marks the report as matched, so it is not reset below.
                    map.remove(dyo.getLong("id"));
                });
            }
        });

        // Reports that matched no stored row get UNWEAVE and report 0, so a stale status or record
        // id on them is never kept.
        if(MapUtils.isNotEmpty(map)) {
            map.forEach((k, v) -> {
                v.set("reportstatus", ReportStatusEnum.UNWEAVE.status());
                v.set("report", 0L);
            });
        }
    }


    /**
     * 重置报表状态
     * @param isReportListEntity:是否来自报表列表
     */
    public static ReportStatusResponse resetReportStatus(List<DynamicObject> records, boolean isReportListEntity) {
        ReportStatusResponse response = new ReportStatusResponse();
        List<Long> recordIds = new ArrayList<>(16);
        // This must run before the status checks, because it copies the stored status and record
        // id onto each report. A report with no stored record becomes UNWEAVE with report 0, so it
        // fails below and id 0 is never deleted.
        updateReportRecords(records);
        records.forEach(record -> {
            // Step:1 报表锁控制
            StatusResult statusResult = doTableCheck(response, record);
            // A locked report is skipped; doTableCheck has already recorded its failure message.
            if(statusResult!=null) return; // 报表已被锁定，不允许操作

            // Step:2 校验能否执行当前操作
            // 只有编制中、被打回的报表可以状态重置
            ReportStatusEnum curStatus = ReportStatusEnum.getEnumByStatus(record.getString("reportstatus"));
            switch (curStatus) {
                case COMPLETE:
                case UNWEAVE:
                case COMMIT: {
                    String name = String.join(" ", record.getString("template.name"), record.getString("template.number"));
                    String id = isReportListEntity ? record.getString("id") : record.getString("template.number");
                    response.getFailReports().add(id);
                    response.getErrorMessages().put(id, ResManager.loadKDString("“%s”：只可对状态为编制中和被打回的报表执行状态重置的操作。"
                            , "ReportStatusHandler_5", "epm-emr-formplugin", String.join("，", getMainDimMemberNameFromRecord(record), name)));
                    break;
                }
                default: {
                    // A list entry is deleted by the stored record id filled in by
                    // updateReportRecords; any other record is deleted by its own id.
                    recordIds.add(ReportPostmanFactory.getId(record, isReportListEntity ? "report" : "id"));
                    break;
                }
            }
        });

        // Step:3 根据id集合删除报表记录
        if(CollectionUtils.isNotEmpty(recordIds)) {
            // Deleting the stored record is what resets the status. A later updateReportRecords
            // finds no row and shows UNWEAVE.
            TXUtils.required(tx -> DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("emr_reportentity"),
                    recordIds.toArray(new Long[0])));
        }
        return response;
    }

    /**
     * 更新报表执行状态
     * @param statusEnum 状态类型
     * @param isForceComplete 是否强制编制完成
     * @param isReportListEntity 是否来自报表列表
     * @param notSaveDyo  未保存的报表记录集合
     */
    public static ReportStatusResponse updateReportStatus(List<DynamicObject> records, ReportStatusEnum statusEnum,
                                                          boolean isReportListEntity, boolean isForceComplete, List<DynamicObject> notSaveDyo){
        // 不能假定提交记录为同一模板，用户可能选择多个模板进行操作 {提交、重置}
        final ReportStatusResponse response = new ReportStatusResponse();
        // 所有提交时更新的记录表id全部收集，最后一起处理
        List<Long> recordIds = new ArrayList<>(16);

        if(isReportListEntity) {
            // Only list entries need their stored status and record id refreshed. Other records
            // are the stored records themselves.
            updateReportRecords(records);
        }

        Map<Pair<Long, Long>, CheckResultenum> checkResultMap = new HashMap<>(16);
        // Articulation checks are fetched once for the whole batch, and only for completing or
        // committing, since no other status uses them.
        if (statusEnum==ReportStatusEnum.COMPLETE //编制完成
                || statusEnum==ReportStatusEnum.COMMIT) { // 提交
            long modelId = ReportPostmanFactory.getId(records.get(0), "model");
            long schemeId = ReportPostmanFactory.getId(records.get(0), "rptscheme");
            checkResultMap = getArtCheckResult(modelId, schemeId, records, isReportListEntity);
        }

        // These are declared outside the loop and set only for COMPLETE and COMMIT, the only
        // branches that look up a check result.
        Long mainDimMemId = null, templateId = null;
        for (DynamicObject record : records) {
            /* Step:1 报表锁控制，仅来自报表列表时进行 */
            if (!isReportListEntity || doTableCheck(response, record) == null) {
                /* Step:2 报表状态一致性限制  */
                boolean flag = false;
                ReportStatusEnum curStatusEnum = ReportStatusEnum.getEnumByStatus(record.getString("reportstatus"));
                if (statusEnum==ReportStatusEnum.COMPLETE //编制完成
                        || statusEnum==ReportStatusEnum.COMMIT) { // 提交
                    mainDimMemId = ReportPostmanFactory.getId(record, "maindimmem");
                    templateId = ReportPostmanFactory.getId(record, "template");
                }

                // A status outside these cases leaves flag false, so the record is neither changed
                // nor reported.
                switch (statusEnum) {
                    case COMPLETE: // 编制完成
                        flag = verifyCompeteStatus(record, curStatusEnum, response
                                , isReportListEntity, checkResultMap.get(Pair.onePair(mainDimMemId, templateId)));
                        break;
                    case UNWEAVE:
                    case WEAVING: // 撤销编制完成  只有已编完状态可以取消编制完成
                        flag = verifyCancelCompeteStatus(record, curStatusEnum, response, isReportListEntity);
                        break;
                    case COMMIT: // 提交
                        flag = verifySubmitStatus(record, curStatusEnum, response, isReportListEntity,
                                checkResultMap.get(Pair.onePair(mainDimMemId, templateId)));
                        break;
                    case BACK: // 只有已上报才可以打回
                        flag = verifyBackStatus(record, curStatusEnum, response, isReportListEntity);
                        break;
                }

                // Step:3 成功加入收集记录集合recordIds
                if (flag) {
                    Long id = ReportPostmanFactory.getId(record, isReportListEntity ? "report" : "id");
                    // A null or 0 id means no stored record exists yet. Only COMPLETE can go on
                    // from there, because the other targets require a status that only a stored
                    // record has.
                    if (id!=null && id!=0) {
                        recordIds.add(id);
                    } else if (ReportStatusEnum.COMPLETE == statusEnum) {
                        /*
                         * Step:4 尚无报表记录时执行“编制完成”：
                         *  强制编制完成则创建一条报表记录，否则收集到未保存的报表记录集合
                         * */
                        if (isForceComplete) {
                            createEmptyRecord(record, recordIds, response, isReportListEntity);
                        } else {
                            notSaveDyo.add(record);
                        }
                    }
                    // Counted as a success even when the record went to notSaveDyo or
                    // createEmptyRecord saved nothing.
                    response.getSuccessReports().add(record.getString("template.number"));
                }
            }
        }
        // If not forced, one report without a stored record holds back the whole batch, including
        // reports that do have ids. Entries already in notSaveDyo before the call count too.
        if (CollectionUtils.isEmpty(recordIds) || (!isForceComplete && CollectionUtils.isNotEmpty(notSaveDyo))){
            return response;
        }

        // Step:5 根据id集合更新状态
        updateReportStatus(statusEnum, recordIds);
        return response;
    }

    /**
     * 批量获取报表的勾稽检查结果
     * @param isFromList 是否来自报表列表
     */
    public static Map<Pair<Long, Long>, CheckResultenum> getArtCheckResult(long modelId, long schemeId,
                                                                           List<DynamicObject> records, boolean isFromList) {
        Map<Pair<Long, Long>, CheckResultenum> artCheckResult = new HashMap<>(16);
        // With no records the map is empty. Lookups then return null, which never equals FAIL, so
        // the status checks pass.
        if (CollectionUtils.isNotEmpty(records)) {
            // 主体维度
            String mainDimNum = ReportSchemeProvider.getMainDImNum(schemeId);
            // 报表记录维度与字段的映射
            LinkedHashMap<String, String> map = ReportSchemeProvider.getReportRecordDimMap(schemeId);

            // check params
            List<CalCommonDim> commonDim = new ArrayList<>(10);
            Map<String, Long> memberMap = new HashMap<>(16);
            Map<String, Long> mapping = new HashMap<>(16);
            records.forEach(record -> {
                // 将报表记录转换成map
                // 有主体、多余的维度  所有的维度
                Map<String, Long> recordDimMemMap = ReportRecordHandler.getRecordDimMemMap(record);
                recordDimMemMap.forEach((k, v) -> {
                    // 获取维度对应成员的详细信息，基础成员id
                    MemberBean memberBean = EpbsThreadCache.findMemberBeanById(modelId, k, v);
                    ReportRecordDimMember rdm = ReportRecordDimMember.loadReportRecordDimMember(memberBean, modelId);
                    if(rdm!=null) {
                        // The entity member is sent only through memberMap. Every other dimension
                        // also becomes a check parameter and a field-to-member mapping.
                        if(!k.equals(mainDimNum)) {
                            // 构造非主体维度的勾稽检查参数
                            CalMember calMember = new CalMember(rdm.getViewId(), rdm.getViewNumber()
                                    , rdm.getParentNum(), rdm.getOriNum() == null ? "" : rdm.getOriNum()
                                    , rdm.getId(), rdm.getNumber(), rdm.getName());// 任务参数
                            CalCommonDim dim = new CalCommonDim(k, "", map.get(k), "", calMember);
                            commonDim.add(dim);
                            mapping.put(map.get(k), rdm.getId());
                        }
                        // memberMap and mapping keep one member per key, so a later record
                        // overwrites an earlier one. commonDim gets one entry per record and
                        // dimension.
                        memberMap.put(k, rdm.getId());
                    }
                });
            });

            // For list entries these are list ids; isFromList tells the check service which kind
            // it gets.
            List<Object> ids = records.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            artCheckResult = ArticulationCheckServiceHelper.check(modelId, schemeId, mainDimNum, ids
                    , isFromList,commonDim, mapping, memberMap);
        }
        return artCheckResult;
    }

    public static StatusResult doTableCheck(ReportStatusResponse response, DynamicObject record) {
        long modelId = record.getLong("model.id");
        long templateId = record.getLong("template.id");
        long bizDomainId = record.getLong("template.businessdomain.id");
        long templateGroupId = record.getLong("template.group");
        long rptSchemeId = record.getLong("rptscheme.id");

        // 将报表记录转换成map
        // 有主体、多余的维度  所有的维度
        Map<String, ReportRecordDimMember> reportRecordDimMemMap = ReportRecordHandler.collectRecordDimMemMap(record);

        // 检查报表是否被锁定，被锁定时记录错误信息
        StatusResult statusResult = new ReportLockService(modelId, bizDomainId, templateId, templateGroupId, 0L,
                rptSchemeId, reportRecordDimMemMap)
                .doEasyLockControl(true, false);
        // The failure is keyed by the record's own id, even when the caller is not the report
        // list.
        if (statusResult != null) {
            String name = String.join(" ", record.getString("template.name"), record.getString("template.number"));
            response.getFailReports().add(record.getString("id"));
            response.getErrorMessages().put(record.getString("id"),
                    ResManager.loadKDString("“%1$s”:%2$s", "ReportStatusHandler_4", "epm-emr-formplugin",
                            String.join("，", getMainDimMemberNameFromRecord(record), name)
                                    , statusResult.getTips()));
            return statusResult;
        }
        return null;
    }

    public static void createEmptyRecord(DynamicObject record, List<Long> recordIds, ReportStatusResponse response
            , boolean isReportListEntity ) {
        long schemeId = ReportPostmanFactory.getId(record, "rptscheme");
        DynamicObject object = ReportRecordHandler.createReportRecord(ReportPostmanFactory.getId(record, "model")
                , ReportPostmanFactory.getId(record, "template")
                , schemeId
                , ReportRecordHandler.getRecordDimMemMap(record)
                , true);
        // Nothing is added when no record is created, so the report keeps its current status.
        if (object != null) {
            recordIds.add(object.getLong("id"));
        }
    }


    public static String getMainDimMemberNameFromRecord(DynamicObject record) {
        return getNameFromRecord(record, "maindimmem");
    }

    public static String getTemplateNameFromRecord(DynamicObject record) {
        return getNameFromRecord(record, "template");
    }

    public static String getNameFromRecord(DynamicObject record, String property) {
        return String.join(" ", record.getString(property+".name"),record.getString(property+".number"));
    }

    public static boolean verifyCompeteStatus(DynamicObject record, ReportStatusEnum curStatusEnum,
                                              ReportStatusResponse response, boolean isFromList, CheckResultenum checkResultenum) {
        // 只有未编制、编制中、被打回可以完成编制
        if (curStatusEnum==ReportStatusEnum.COMPLETE || curStatusEnum==ReportStatusEnum.COMMIT) {
            fillFailMessageToResponse(response, record, ReportStatusEnum.COMPLETE, isFromList);
            return false;
        } else if (checkResultenum == CheckResultenum.FAIL) {
            String rptInfo = "";
            if (isFromList) {
                rptInfo = "\"" + getMainDimMemberNameFromRecord(record) + "," + getTemplateNameFromRecord(record) + "\":";
            }
            String msg = ResManager.loadKDString("%s当前报表勾稽不通过，不允许编制完成。", "ReportStatusHandler_6",
                    "epm-emr-formplugin", rptInfo);
            fillFailMessageToResponse(response, record, ReportStatusEnum.COMPLETE, isFromList, msg);
            return false;
        }
        return true;
    }

    public static boolean verifyCancelCompeteStatus(DynamicObject record, ReportStatusEnum curStatusEnum
            , ReportStatusResponse response, boolean isReportListEntity) {
        if (curStatusEnum!=ReportStatusEnum.COMPLETE) { // 只有已编完状态可以取消编制完成
            fillFailMessageToResponse(response, record, ReportStatusEnum.UNWEAVE, isReportListEntity);
            return false;
        }
        return true;
    }

    public static boolean verifySubmitStatus(DynamicObject record, ReportStatusEnum curStatusEnum,
                                             ReportStatusResponse response, boolean isFromList, CheckResultenum checkResultenum) {
        //只有已编完可以提交
        if (curStatusEnum != ReportStatusEnum.COMPLETE) {
            fillFailMessageToResponse(response, record, ReportStatusEnum.COMMIT, isFromList);
            return false;
        } else if (checkResultenum == CheckResultenum.FAIL) {
            String rptInfo = "";
            if (isFromList) {
                rptInfo = "\"" + getMainDimMemberNameFromRecord(record) + "," + getTemplateNameFromRecord(record) + "\":";
            }
            String msg = ResManager.loadKDString("%s:当前报表勾稽不通过，不允许上报。", "ReportStatusHandler_7",
                    "epm-emr-formplugin", rptInfo);
            // msg is not null, so this message is stored as given, whichever status picks the
            // branch.
            fillFailMessageToResponse(response, record, ReportStatusEnum.COMPLETE, isFromList, msg);
            return false;
        }
        return true;
    }

    public static boolean verifyBackStatus(DynamicObject record, ReportStatusEnum curStatusEnum, ReportStatusResponse response
            , boolean isReportListEntity) {
        if (curStatusEnum != ReportStatusEnum.COMMIT) {
            fillFailMessageToResponse(response, record, ReportStatusEnum.BACK, isReportListEntity);
            return false;
        }
        return true;
    }

    public static void fillFailMessageToResponse(ReportStatusResponse response, DynamicObject record
            , ReportStatusEnum statusEnum, boolean isReportListEntity, String msg) {
        String name = String.join(" ", record.getString("template.name"), record.getString("template.number"));
        // Outside the report list, failures are keyed by template number, so two reports with the
        // same template keep only the last message.
        String id = isReportListEntity ? record.getString("id") : record.getString("template.number");
        response.getFailReports().add(id);

        switch (statusEnum) {
            case COMPLETE:
                response.getErrorMessages().put(id, msg != null ? msg
                        : ResManager.loadKDString("“%s”：只可对状态为未编制、编制中和被打回的报表执行编制完成的操作。"
                            , "ReportStatusHandler_0", "epm-emr-formplugin"
                            , String.join("，", getMainDimMemberNameFromRecord(record), name)));
                break;
            case UNWEAVE:
            case WEAVING:
                response.getErrorMessages().put(id, msg != null ? msg
                        : ResManager.loadKDString("“%s”：只可对状态为编制完成的报表执行取消编制完成的操作。"
                            , "ReportStatusHandler_1", "epm-emr-formplugin"
                            , String.join("，", getMainDimMemberNameFromRecord(record), name)));
                break;
            case COMMIT:
                response.getErrorMessages().put(id, msg != null ? msg
                        : ResManager.loadKDString("“%s”：只可上报编制完成状态的报表。"
                            , "ReportStatusHandler_2", "epm-emr-formplugin"
                            , String.join("，", getMainDimMemberNameFromRecord(record), name)));
                break;
            case BACK:
                response.getErrorMessages().put(id, msg != null ? msg
                        : ResManager.loadKDString("“%s”：只可对状态为已上报报表执行打回操作。"
                            , "ReportStatusHandler_3", "epm-emr-formplugin"
                            , String.join("，", getMainDimMemberNameFromRecord(record), name)));
                break;
            // For other statuses the id is still listed as failed, but without a message.
            default:
                break;
        }
    }

    public static void fillFailMessageToResponse(ReportStatusResponse response, DynamicObject record
            , ReportStatusEnum statusEnum, boolean isReportListEntity) {
        fillFailMessageToResponse(response, record, statusEnum, isReportListEntity, null);
    }

    /**
     * 直接更新
     */
    public static void updateReportStatus(ReportStatusEnum statusEnum, List<Long> recordIds) {
        String selectFields = "id,template,model,reportstatus"
                + ",completer,completetime"
                + ", commitor,committime,firstcommittime,committimes"
                + ", sendbacker,sendbacktime,sendbacktimes";
        DynamicObject[] reports = BusinessDataServiceHelper.load("emr_reportentity", selectFields,
                new QFilter("id", "in", recordIds).toArray());

        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (DynamicObject report : reports) {
            switch (statusEnum) {
                case COMPLETE:
                    // 已编完
                    report.set("completer", userId);
                    report.set("completetime", date);
                    break;
                case UNWEAVE:
                case WEAVING:
                    // 将状态变为“编制中”/取消编制完成
                    report.set("completer", null);
                    report.set("completetime", null);
                    break;
                case COMMIT:
                    // 将状态变为“已上报”/提交
                    report.set("commitor", userId);
                    report.set("committime", date);
                    // The first commit time is set once and never overwritten, while the commit
                    // time and count change on every commit.
                    if (report.get("firstcommittime")==null) {
                        report.set("firstcommittime", date);
                    }
                    report.set("committimes", report.getInt("committimes")+1);
                    break;
                case BACK:
                    // 将状态变为“已被打回”/被打回
                    report.set("sendbacker", userId);
                    report.set("sendbacktime", date);
                    report.set("sendbacktimes", report.getInt("sendbacktimes")+1);
                    // Sending back also clears the completer, so the report has to be completed
                    // again before it can be committed.
                    report.set("completer", null);
                    report.set("completetime", null);
                    break;
            }
            // 真正修改状态 更新的为报表的状态
            report.set("reportstatus", statusEnum.status());
        }

        // The save and the extension hook run only when some requested record was loaded. The hook
        // is given the requested ids, not only the ones loaded.
        if (reports.length!=0) {
            TXUtils.required(tx -> SaveServiceHelper.update(reports));
            ExtPluginHelper.extAfterUpdateReportStatus(statusEnum, recordIds);
        }
    }

}
