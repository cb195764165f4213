/*
 * Report form that shows the data behind a share factor source. Its columns come from the
 * FieldInfo list in the "datas" show parameter plus a trailing numeric value column. These columns
 * are added when the form is created, and then the report filter triggers a search. Each search
 * serializes a ShareFactorReportQueryParam, holding the model, the business model, the fields and
 * a metric number, into the report's custom params under QUERY_PARAMS, together with an optional
 * data range JSON. After the query, a label shows the row count, adding a truncation notice when
 * the shown count reaches MAX_COUNT.
 */
package kd.epm.emr.formplugin.sharefactor;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.report.ReportList;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorHelper;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorReportQueryParam;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.common.reportform.EpbsAbstractReportFormPlugin;

/**
 * @description 因子来源取数报表
 */
public class ShareFactorDynReportFormPlugin extends EpbsAbstractReportFormPlugin implements SearchListener {
    public static String QUERY_PARAMS = "query_params";
    /**
     * The row count at which the count label switches to the "only showing X of Y" form.
     */
    public static final int MAX_COUNT = 100000;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Columns are added before the first search so that the report has a column for each
        // value.
        List<FieldInfo> fieldInfoList = getFields();
        this.formatColumns(fieldInfoList);
        ReportFilter reportFilter = this.getControl("reportfilterap");
        reportFilter.search();
    }

    @Override
    public void search(SearchEvent searchEvent) {
        super.search(searchEvent);
        ReportQueryParam repotParam = searchEvent.getRepotParam();
        List<FieldInfo> fieldInfoList = getFields();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // These are unboxing casts, so a missing "model" or "bizmodel" parameter throws a
        // NullPointerException.
        long modelId = (Long) formShowParameter.getCustomParam("model");
        long bizModelId = (Long) formShowParameter.getCustomParam("bizmodel");
        ShareFactorReportQueryParam shareFactorReportQueryParam = getShareFactorReportQueryParam(modelId, bizModelId, (String) formShowParameter.getCustomParam("fieldId"), fieldInfoList);
        repotParam.getCustomParam().put(QUERY_PARAMS, JSONUtils.toString(shareFactorReportQueryParam));
        String dataRangeJson = (String) formShowParameter.getCustomParam("datarangejson");
        if (StringUtils.isNotBlank(dataRangeJson)) {
            repotParam.getCustomParam().put("datarangejson", dataRangeJson);
        }

    }

    /**
     * Multi-dimension, non-extended models use the measure dimension key as the metric. Other
     * models look up the factor source field by id and use its number, and throw a business
     * exception if that field no longer exists.
     */
    public ShareFactorReportQueryParam getShareFactorReportQueryParam(long modelId, long bizModelId, String factorFieldIdStr, List<FieldInfo> fieldInfoList) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);
        String metricNumber;
        if (bizModelBean.isMultiAndNotExtModel()) {
            metricNumber = DimConstant.MEASURE_KEY;
        } else {
            Long factorFieldId = LongUtil.toLong(factorFieldIdStr);
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(factorFieldId);
            if (bizModelDim == null) {
                throw new KDBizException(ResManager.loadKDString("因子来源度量/字段不存在或已被删除，请重新设置。",
                        "ShareFactorDynReportFormPlugin_1", "epm-emr-formplugin"));
            }
            // 因子来源度量或字段
            metricNumber = bizModelDim.getNumber();
        }
        return new ShareFactorReportQueryParam(modelId, bizModelId, fieldInfoList, metricNumber);
    }

    /**
     * Returns an empty list when "datas" is blank or holds no fields, and in that case no value
     * column is added. Otherwise it appends a synthetic value column with ids 0 and number
     * "xhgbsharefactor_val".
     */
    private List<FieldInfo> getFields() {
        String dataStr = (String) this.getView().getFormShowParameter().getCustomParam("datas");
        List<FieldInfo> fieldInfoList = JSONUtils.parseArray(dataStr, FieldInfo.class);
        if (StringUtils.isBlank(dataStr) || CollectionUtils.isEmpty(fieldInfoList)) {
            return new ArrayList<>();
        }
        fieldInfoList.add(new FieldInfo(0L, 0L,
                "xhgbsharefactor_val", ResManager.loadKDString("数值", "ShareFactorDynReportFormPlugin_2",
                "epm-emr-formplugin"), BizModelErDataTypeEnum.NUMBER, true, false));
        return fieldInfoList;
    }

    private void formatColumns(List<FieldInfo> fieldInfoList) {
        if (fieldInfoList != null) {
            ReportList reportList = (ReportList) this.getControl("reportlistap");
            List<AbstractReportColumn> columns = reportList.getColumns();
            fieldInfoList.forEach(fieldInfo -> {
                // Every column is added with type "text", so the decimal branch of addDefineColumn
                // is not reached from here. Each field key is derived from the field's lower-case
                // number through ShareFactorHelper.getSignByNumber.
                columns.add(addDefineColumn(ShareFactorHelper.getSignByNumber(fieldInfo.getLowerCaseNumber()), new LocaleString(fieldInfo.getName()), "text"));
            });
        }
    }

    /**
     * The "decimal" type builds a column with scale 16, hides trailing zeros and sets summary 1.
     * Every column gets a width of 100px and left-aligned text.
     */
    private ReportColumn addDefineColumn(String label, LocaleString localeString, String type) {
        ReportColumn reportColumn = new ReportColumn();
        if ("decimal".equals(type)) {
            reportColumn = new DecimalReportColumn();
            reportColumn.setScale(16);
            reportColumn.setNoDisplayScaleZero(true);
            ((DecimalReportColumn) reportColumn).setSummary(1);
        }
        reportColumn.setCaption(localeString);
        reportColumn.setWidth(new LocaleString("100px"));
        reportColumn.setFieldKey(label);
        reportColumn.setFieldType(type);
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setTextAlign("left");
        reportColumn.setStyle(columnStyle);
        return reportColumn;
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        ReportList reportList = (ReportList) this.getView().getControl("reportlistap");
        if (reportList != null) {
            // The built-in count is hidden; the label below takes its place.
            reportList.setShowCount(false);
        }

        // Both counts are read from ThreadCache on the current thread. For example, showCount
        // 100000 with totalCount 250000 gives the "only showing 100000 of 250000" text, and
        // showCount 42 gives "42 in total".
        Integer showCount = (Integer) ThreadCache.get("showCount");
        Integer totalCount = (Integer) ThreadCache.get("totalCount");
        Label countLabel = this.getControl("countlabel");
        if (countLabel != null) {
            if (showCount != null && showCount >= MAX_COUNT && totalCount != null) {
                countLabel.setText(ResManager.loadKDString("仅显示%1$s条/共%2$s条", "ShareFactorDynReportFormPlugin_3", "epm-emr-formplugin", showCount, totalCount));
            } else if (showCount != null) {
                countLabel.setText(ResManager.loadKDString("共%s条", "ShareFactorDynReportFormPlugin_4", "epm-emr-formplugin", showCount));
            }
        }
    }
}
