/*
 * Turns a JSON request for one report export into the parameters the report export service needs,
 * runs the export and wraps the outcome in a ReportExportResult. exportSingleReport is the entry
 * point. It parses the DTO and calls genReportExportParamVOByFIDMDTO, which fills in page
 * dimensions, the export context, one template entry and default file settings. It then creates
 * and starts an export task and runs a MultiFileExportService on the file list the task returns.
 * Nothing is kept between calls, and no exception leaves exportSingleReport: business exceptions
 * and any other Throwable become failure results.
 */
package kd.epm.emr.formplugin.report.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.fidm.dto.FIDMReportExportDTO;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;
import kd.epm.emr.business.fidm.dto.ReportExportResult;
import kd.epm.emr.business.report.export.ExportContext;
import kd.epm.emr.business.report.export.ExportFileSettingVO;
import kd.epm.emr.business.report.export.ExportTemplateVO;
import kd.epm.emr.business.report.export.OneFileVO;
import kd.epm.emr.business.report.export.ReportExportParamVO;
import kd.epm.emr.business.report.export.helper.ExportTaskHelper;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.service.MultiFileExportService;
import kd.epm.emr.business.template.dimension.DefaultDimension;
import kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.common.report.ExportTypeEnum;
import kd.epm.emr.common.report.FileFormatEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.DefaultDimMember;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * FIDM导出报表帮助工具类
 * 将FIDM导出参数转换为EMR导出参数，并调用导出服务导出报表
 */
public class ReportExportToFIDMHelper {
    // 记录导出操作日志
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(
            true, ReportExportToFIDMHelper.class);

    /**
     * 导出单个报表并获取导出结果
     * @param dtoJson FIDM导出/单报表参数DTO Json
     * @return 导出结果，包括导出是否成功，导出的文件地址等
     */
    public static ReportExportResult exportSingleReport(String dtoJson) {
        // Empty or null input returns null, not a failure result, so callers must handle both null
        // and an unsuccessful ReportExportResult.
        if (StringUtils.isEmpty(dtoJson)) {
            return null;
        }
        try {
            // JSON转DTO，获取FIDM导出/单报表参数
            FIDMReportExportDTO dto = JSON.parseObject(dtoJson, FIDMReportExportDTO.class);
            // 转换为EMR的报表导出参数
            ReportExportParamVO paramVO = genReportExportParamVOByFIDMDTO(dto);
            // 创建导出任务
            Long taskId = ExportTaskHelper.createExportTask(paramVO);
            // 启动导出工作，获取导出任务内各张报表的导出任务信息
            List<OneFileVO> fileVOS = ExportTaskHelper.startExportTask(taskId);
            // 创建导出服务
            MultiFileExportService exportService = new MultiFileExportService(fileVOS);
            // The callback from getProgress ignores every update, so any progress the service
            // reports is discarded.
            exportService.setProgress(getProgress());
            // 执行导出
            exportService.exportReport();
            // 获取导出结果
            Map<String, Object> exportResult = exportService.getExportResult();
            log.info("ReportExportToFIDMHelper exportSingleReport export result is: "
                    + JSON.toJSONString(exportResult));
            // The result map is checked in order: a List under "data" counts as success, then a
            // "message" entry counts as a reported failure, and anything else is treated as no
            // result.
            if (exportResult.containsKey("data") && exportResult.get("data") instanceof List) {
                List<String> urls = (List<String>) exportResult.get("data");
                if (CollectionUtils.isNotEmpty(urls)) {
                    // Only the first URL is returned; any further URLs in the list are dropped.
                    return new ReportExportResult(true, urls.get(0));
                }
                // 查找不到报表导出链接，请联系管理员。
                return new ReportExportResult(ResManager.loadKDString(
                        "查找不到报表导出链接，请联系管理员。", "ReportExportToFIDMHelper_1",
                        "epm-emr-formplugin"));
            } else if (exportResult.containsKey("message")) {
                String message = exportResult.get("message").toString();
                // The service's message is passed on unchanged as the failure text.
                return new ReportExportResult(message);
            } else {
                // 报表导出服务无返回结果，请联系管理员。
                return new ReportExportResult(ResManager.loadKDString(
                        "报表导出服务无返回结果，请联系管理员。", "ReportExportToFIDMHelper_2",
                        "epm-emr-formplugin"));
            }
        } catch (KDBizException bizException) {
            // A KDBizException's own message becomes the failure text, and it is not logged,
            // unlike other errors.
            return new ReportExportResult(bizException.getMessage());
        } catch (Throwable ex) {
            // Every other Throwable, Errors included, is logged with its stack trace and replaced
            // by a generic localized message.
            log.error("ReportExportToFIDMHelper exportSingleReport fail", ex);
            // 报表导出失败，详情请查看日志。
            return new ReportExportResult(ResManager.loadKDString("报表导出失败，详情请查看日志。",
                    "ReportExportToFIDMHelper_3", "epm-emr-formplugin"));
        } finally {
            // Logging in finally records the input whether the export succeeded, failed or threw.
            // Empty input returns before the try, so it is never logged.
            log.info("ReportExportToFIDMHelper exportSingleReport() input is: " + dtoJson);
        }
    }

    /**
     * 获取导出进度回调，不做任何处理
     * @return 导出进度回调
     */
    protected static BiConsumer<AtomicBoolean, Integer> getProgress() {
        // Both the stop flag and the progress value are ignored.
        return (isStop, progress) -> {
        };
    }

    /**
     * 将FIDM导出参数转换为EMR导出参数
     * @param dto FIDM导出参数DTO
     * @return EMR导出参数
     */
    public static ReportExportParamVO genReportExportParamVOByFIDMDTO(FIDMReportExportDTO dto) {
        // A null DTO yields an empty param VO with nothing set, not null.
        ReportExportParamVO paramVO = new ReportExportParamVO();
        if (dto != null) {
            // 模型
            Long modelId = dto.getModelId();
            // 模型缓存
            EpbsModelCache cache = EpbsModelCacheHelper.get(modelId);
            // 页维度
            paramVO.setPageDimensionEntries(genPageDimensionEntriesByFIDMDTO(dto, cache));
            // 导出上下文信息
            paramVO.setExportContext(getExportContextByFIDMDTO(dto));
            // 报表模板
            paramVO.setExportTemplateList(genExportTempListByFIDMDTO(dto));
            // 导出文件设置
            paramVO.setExportFileSettingVO(genExportFileSettingVOByFIDMDTO());
            // 报表状态
            paramVO.setReportStatusEnums(null);
        }
        return paramVO;
    }

    /**
     * 根据FIDM导出参数生成页维度项
     * @param dto FIDM导出参数DTO
     * @param cache 模型缓存对象
     * @return 页维度项列表
     */
    protected static List<IPageDimensionEntry> genPageDimensionEntriesByFIDMDTO(
            FIDMReportExportDTO dto, EpbsModelCache cache) {
        List<IPageDimensionEntry> pageDimensionEntries = new ArrayList<>();
        // Each map entry pairs a dimension id with the members chosen for it. Entries with a null
        // id or an empty list are skipped, so the result can be empty.
        if (dto != null && MapUtils.isNotEmpty(dto.getRecordMemberMap())) {
            for (Map.Entry<Long, List<MemberDisplayInfo>> entry : dto.getRecordMemberMap().entrySet()) {
                if (IDUtils.isNotNull(entry.getKey()) && CollectionUtils.isNotEmpty(entry.getValue())) {
                    IPageDimensionEntry dimensionEntry = new DefaultPageDimensionEntry();
                    // The cast assumes the cache returns a DimensionBean for this id.
                    dimensionEntry.setDimension(DefaultDimension.loadFromDimensionBean(
                            (DimensionBean) cache.getDimensionById(entry.getKey())));
                    // The view id comes from the first member only; later members in the list are
                    // not read here or in genMembRangesByInfo.
                    dimensionEntry.setViewId(entry.getValue().get(0).getViewId());
                    List<IDimensionMember> members = genMembRangesByInfo(cache, entry.getValue());
                    dimensionEntry.setMembers(members);

                    pageDimensionEntries.add(dimensionEntry);
                }
            }
        }
        return pageDimensionEntries;
    }

    /**
     * 根据报表导出页维度线选成员序列生成报表定义的维度成员序列
     * @param cache 模型缓存对象
     * @param infos 页维度选中的维度成员
     * @return 报表定义的维度成员
     */
    protected static List<IDimensionMember> genMembRangesByInfo(EpbsModelCache cache,
                                                                List<MemberDisplayInfo> infos) {
        // Only the first info is converted, so the list holds at most one member. If that info's
        // id or view id is null, the list stays empty and the page dimension entry gets no
        // members.
        List<IDimensionMember> memberRanges = new ArrayList<>(1);
        MemberDisplayInfo info = infos.get(0);
        if (IDUtils.isNotNull(info.getId()) && IDUtils.isNotNull(info.getViewId())) {
            // The view number is taken from the cached ViewBean, not from the info. For example,
            // info id 101 with view 7 and range R gives a member with id 101, view 7, view 7's
            // cached number and range R, typed as MEMBER.
            ViewBean viewBean = cache.getViewById(info.getViewId());
            IDimensionMember m = new DefaultDimMember(info.getId(), info.getName(),
                    info.getNumber(), info.getRange());
            m.setViewId(viewBean.getId());
            m.setViewNumber(viewBean.getNumber());
            m.setType(QuoteTypeEnum.MEMBER.getValue());
            memberRanges.add(m);
        }
        return memberRanges;
    }

    /**
     * 根据FIDM导出参数生成EMR导出上下文信息
     * @param dto FIDM导出参数DTO
     * @return EMR导出上下文信息对象
     */
    protected static ExportContext getExportContextByFIDMDTO(FIDMReportExportDTO dto) {
        // Every context built here asks for one report in XLSX format, not packaged.
        ExportContext context = new ExportContext();
        context.setModelId(dto.getModelId());
        // 导出为Excel
        context.setFileFormat(FileFormatEnum.XLSX);
        // 报表导出
        context.setExportTypeEnum(ExportTypeEnum.REPORT);
        // 导出后不打包
        context.setNeedPackage(false);

        // The scheme id is optional. When it is present, the main dimension number is looked up
        // from that scheme; otherwise both values stay unset.
        if (IDUtils.isNotNull(dto.getRptSchemeId())) {
            Long rptSchemeId = dto.getRptSchemeId();
            context.setRptSchemeId(rptSchemeId);
            context.setMainDim(ReportSchemeProvider.getMainDImNum(rptSchemeId));
        }
        return context;
    }

    /**
     * 由FIDM导出参数生成EMR导出模板列表
     * @param dto FIDM导出参数DTO
     * @return EMR导出模板列表
     */
    protected static List<ExportTemplateVO> genExportTempListByFIDMDTO(FIDMReportExportDTO dto) {
        // Exactly one template entry is always returned, in an immutable list. Without a template
        // id, that entry carries no group id.
        ExportTemplateVO templateVO = new ExportTemplateVO();
        if (IDUtils.isNotNull(dto.getTemplateId())) {
            // 获取报表所在的模板分组Id
            Long groupId = getTemplateGroupId(dto.getModelId(), dto.getTemplateId());
            templateVO.setTemplateGroupId(groupId);
        }
        return Collections.singletonList(templateVO);
    }

    /**
     * 获取报表所在的模板分组Id
     * @param modelId 模型Id
     * @param templateId 报表Id
     * @return 报表所在的模板分组Id
     */
    protected static Long getTemplateGroupId(Long modelId, Long templateId) {
        // Matching on both id and model keeps a template from another model from being found.
        QFilter filter = new QFilter("id", "=", templateId).and("model", "=", modelId);
        Long groupId = QueryServiceHelper.queryOne("emr_templateentity", "group",
                filter.toArray()).getLong("group");
        return groupId;
    }

    /**
     * 生成默认的导出文件设置
     * @return 导出文件设置
     */
    protected static ExportFileSettingVO genExportFileSettingVOByFIDMDTO() {
        // The DTO is not consulted; the settings keep the VO's defaults.
        return new ExportFileSettingVO();
    }
}
