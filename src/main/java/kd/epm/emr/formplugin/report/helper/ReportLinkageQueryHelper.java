/*
 * Opens the data query analytics form for the cell selected in a report, prefilled with the cell's
 * business model dimension members and a serialized filter. linkageQuery reads the top-left cell
 * of the selection and, when that cell has both a model id and a business model id, builds the
 * parameters with getDataQueryParams. That method combines getDynamicDimJsonObject, which picks
 * one member per business model dimension from the cell's own members or else from the report's
 * main dimension members, with getCommonFilterStr, which ANDs conditions from the cell's dimension
 * members, row/column field values, field scopes and the cell's own value. Member lookups go
 * through EpbsThreadCache and EpbsModelCacheHelper by model id.
 */
package kd.epm.emr.formplugin.report.helper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.epm.emr.business.analysis.dto.DataQueryParamsInput;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisSelectedItem;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.common.formview.FilterSchemeHelper;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.formplugin.report.AbstractReportProcessPlugin;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * @desc: 联动查询帮助类
 **/
public class ReportLinkageQueryHelper {
    private static final Log log = LogFactory.getLog(ReportLinkageQueryHelper.class);

    /**
     * 跳转联查动态表单查询动态表详细数据
     *
     * @param plugin 报表处理插件
     */
    public static void linkageQuery(AbstractReportProcessPlugin plugin) {
        // With no selection, nothing happens.
        SpreadSelector selector = plugin.getSpreadSelector();
        if (selector != null) {
            ReportShowParameter showParameter = new ReportShowParameter();
            showParameter.setFormId("emr_dataqueryanalytics");
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(showParameter,plugin.getView(),plugin.getView().getFormShowParameter().getAppId());
            showParameter.setParentPageId(plugin.getView().getPageId());

            // Only the start row and column are used, so a multi-cell selection links from its
            // top-left cell.
            int row = selector.getStartRow();
            int col = selector.getStartCol();

            CellInfo cellInfo = plugin.getCellInfo(row, col);
            // If either id is missing, no form is shown and the call ends without a message.
            if (IDUtils.isNotNull(cellInfo.getModelId()) && IDUtils.isNotNull(cellInfo.getContext().getBizModelId())) {
                FormHelper.createCustomParam(showParameter,getDataQueryParams(cellInfo));
                plugin.getView().showForm(showParameter);
            }
        }
    }

    private static DataQueryParamsInput getDataQueryParams(CellInfo cellInfo) {
        EmrDataQueryParams params = new EmrDataQueryParams();
        params.setModelId(cellInfo.getModelId());
        params.setBizModelId(cellInfo.getContext().getBizModelId());
        params.setFieldMap(getDynamicDimJsonObject(cellInfo));
        params.setOutQFilterStr(getCommonFilterStr(cellInfo));
        log.info("ReportLinkageQueryHelper#getDataQueryParams :" + params + " params：" + JSONUtils.toJson(params));
        // If building the filter failed, the outer filter string is null and the form still opens.
        return new DataQueryParamsInput(params, FilterSchemeHelper.getDefaultAndResetScheme("emr_dataqueryanalytics"));
    }

    // 设置业务模型维度值
    protected static Map<Long, AnalysisSelectedItem> getDynamicDimJsonObject(CellInfo cellInfo) {
        // A LinkedHashMap keeps the business model's dimension order in the map passed to the
        // query form.
        Map<Long, AnalysisSelectedItem> fieldMap = new LinkedHashMap<>(20);
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(cellInfo.getModelId());
        long modelId = cellInfo.getModelId();
        Long bizModelId = cellInfo.getContext().getBizModelId();

        Collection<IBizModelDim> bizModelDims = modelCache.getBizModelById(bizModelId).getBizModelDimCollection();
        for (IBizModelDim field : bizModelDims) {
            if (field.getDimensionBean() == null) { // 业务模型维度需要维度定义支持
                continue;
            }
            String fieldNumber = field.getNumber();
            // This flag is passed to toSelectedMember, where it can widen a parent member's range
            // to all details.
            Boolean isDynamicCalc = field.getBizModelStorageType() == BizModelStorageTypeEnum.DYNAMIC_CALC;
            // The cell's own member takes priority over the report's main dimension member. Both
            // maps are looked up by the business model field number.
            SimpleDimMember sdm = cellInfo.getDimMemberMap().get(field.getNumber());
            ReportRecordDimMember rdm = (ReportRecordDimMember) cellInfo.getContext().getMainDimMemMap().get(fieldNumber);
            EmrDefaultDimMember selectedMember = null;
            if (sdm != null) {
                selectedMember = toSelectedMember(modelId, modelCache.getDimension(field.getDimensionBean().getNumber()), sdm.getViewNum(), sdm.getNumber(), isDynamicCalc);
            } else if (rdm != null) {
                selectedMember = toSelectedMember(modelId, modelCache.getDimension(field.getDimensionBean().getNumber()), rdm.getViewNumber(), rdm.getNumber(), isDynamicCalc);
            }

            // A dimension is left out of the map when neither source has a member or the member is
            // not found. Keys are business model dimension ids.
            if (selectedMember != null) fieldMap.put(field.getId(), new AnalysisSelectedItem(Collections.singletonList(selectedMember)));
        }
        return fieldMap;
    }

    private static String getCommonFilterStr(CellInfo cellInfo) {
        try {
            QFilter filter = null;
            // A filter is built only for cells whose isRelation is true; for other cells the
            // method returns null.
            if (cellInfo != null && cellInfo.isRelation()) {
                // fieldMap records the lower-cased field numbers already filtered. Later scope and
                // cell-value steps check it, so they skip fields that are already constrained,
                // whatever their case.
                Map<String, Boolean> fieldMap = new HashMap<>(cellInfo.getAllDimMemMap().size() + cellInfo.getRCFieldMemMap().size() + cellInfo.getFieldScopeMap().size());
                Set<String> recordDims = cellInfo.getContext().getMainDimMemMap().keySet();
                long modelId = cellInfo.getModelId();

                // 非末级成员展开为其末级子成员过滤，末级成员直接按编码过滤
                for (Map.Entry<String, SimpleDimMember> entry : cellInfo.getDimMemberMap().entrySet()) {
                    SimpleDimMember sdm = entry.getValue();
                    String dimNumber = sdm.getDimNum();
                    // Dimensions held in the report's main dimension members add no condition and
                    // are not marked in fieldMap.
                    if (recordDims.contains(dimNumber)) {
                        continue;
                    }
                    MemberBean mb = EpbsThreadCache.findMemberBeanByNum(modelId ,dimNumber, sdm.getViewNum(), sdm.getNumber());
                    // A non-leaf member is expanded to its leaf descendants. For example, a parent
                    // whose leaves are A1 and A2 gives "field in (A1, A2)", while a leaf member,
                    // or one not found, gives "field = number". The condition is keyed by the map
                    // key, not the dimension number.
                    if (mb != null && !mb.isLeaf()) {
                        Set<String> leafChildrenNums = mb.getAllChildrenOnlyLeaf().stream().map(m -> m.getNumber()).collect(Collectors.toSet());
                        if (filter == null) {
                            filter = new QFilter(entry.getKey(), "in", leafChildrenNums);
                        } else {
                            filter = filter.and(new QFilter(entry.getKey(), "in", leafChildrenNums));
                        }
                    } else {
                        if (filter == null) {
                            filter = new QFilter(entry.getKey(), "=", entry.getValue().getNumber());
                        } else {
                            filter = filter.and(new QFilter(entry.getKey(), "=", entry.getValue().getNumber()));
                        }
                    }
                    fieldMap.put(entry.getKey().toLowerCase(Locale.ROOT), true);
                }

                // A row/column value adds an equality condition only when getRCQFilter accepts its
                // type; unsupported values add nothing and leave the field unmarked.
                for (Map.Entry<String, Object> entry : cellInfo.getRCFieldMemMap().entrySet()) {
                    QFilter rcQFilter = getRCQFilter(entry.getKey(), entry.getValue());
                    if (rcQFilter != null) {
                        if (filter == null) {
                            filter = rcQFilter;
                        } else {
                            filter = filter.and(rcQFilter);
                        }
                        fieldMap.put(entry.getKey().toLowerCase(Locale.ROOT), true);
                    }
                }

                // getQFilter skips any scope whose field is already marked in fieldMap.
                for (Map.Entry<String, IScopeInfo> entry : cellInfo.getFieldScopeMap().entrySet()) {
                    IScopeInfo scopeInfo = entry.getValue();
                    if (filter == null) {
                        filter = getQFilter(scopeInfo, fieldMap);
                    } else {
                        filter = filter.and(getQFilter(scopeInfo, fieldMap));
                    }
                }

                // The cell's own field and value are added last, and only if no earlier step
                // constrained that field. For example, field "amount" with BigDecimal 1200.50 adds
                // amount = "1200.50".
                if (cellInfo.getFieldNum() != null && fieldMap.get(cellInfo.getFieldNum().toLowerCase(Locale.ROOT)) == null) {
                    QFilter moneyQFilter = getRCQFilter(cellInfo.getFieldNum(), cellInfo.getVal());
                    if (moneyQFilter != null) {
                        if (filter == null) {
                            filter = moneyQFilter;
                        } else {
                            filter = filter.and(moneyQFilter);
                        }
                    }
                }
            }

            // When no condition was collected, null is returned, so the form gets no outer filter.
            if (filter == null) return null;

            return filter.toSerializedString();
        } catch (Exception ex) {
            // Any exception while building the filter is logged and the method returns null.
            log.error("ReportLinkageQueryHelper getCommonFilterStr fail", ex);
        }
        return null;
    }

    /**
     * Strings and every Number are compared as their toString text, and Dates are passed as Date
     * objects. Any other type, null included, or an empty field number gives null.
     */
    protected static QFilter getRCQFilter(String fieldNumber, Object val) {
        QFilter filter = null;
        if (StringUtils.isNotEmpty(fieldNumber)) {
            if (val instanceof String || val instanceof BigDecimal
                    || val instanceof Integer || val instanceof Long
                    || val instanceof Float || val instanceof Double
                    || val instanceof BigInteger || val instanceof Number) {
                if (filter == null) {
                    filter = new QFilter(fieldNumber, "=", val.toString());
                } else {
                    filter = filter.and(new QFilter(fieldNumber, "=", val.toString()));
                }
            } else if (val instanceof Date) {
                if (filter == null) {
                    filter = new QFilter(fieldNumber, "=", val);
                } else {
                    filter = filter.and(new QFilter(fieldNumber, "=", val));
                }
            }
        }
        return filter;
    }

    /**
     * ANDs one EPDMFilter condition for each scope entry across all field scopes and converts the
     * result with toQFilter(false). It returns null when scopeInfo is null, has no entries, or its
     * number is already in hadfieldMap.
     */
    private static QFilter getQFilter(IScopeInfo scopeInfo, Map<String, Boolean> hadfieldMap) {
        EPDMFilter epf = null;
        if (scopeInfo != null) {
            for (FieldScope fieldScope : scopeInfo.getFieldScopes()) {
                for (FieldScope.ScopeEntry scope : fieldScope.getScopes()) {
                    if (hadfieldMap.get(scopeInfo.getNumber().toLowerCase(Locale.ROOT)) == null) {
                        if (epf == null) {
                            epf = CondFilterHelper.getEPDMFilter(scopeInfo.getNumber(), scope);
                        } else {
                            epf = epf.and(CondFilterHelper.getEPDMFilter(scopeInfo.getNumber(), scope));
                        }
                    }
                }
            }
        }
        return epf == null ? null : epf.toQFilter(false);
    }

    /**
     * Returns null if the dimension, view number or member number is null, or if the member is not
     * found in the thread cache.
     */
    protected static EmrDefaultDimMember toSelectedMember(Long modelId, DimensionBean dimensionBean, String viewNumber, String memNumber, boolean isDynamicCalc) {
        EmrDefaultDimMember member = null;
        if (dimensionBean != null && memNumber != null && viewNumber != null) {
            MemberBean mb = EpbsThreadCache.findMemberBeanByNum(modelId, dimensionBean.getNumber(), viewNumber, memNumber);
            if (mb != null) {
                ViewBean viewBean = null;
                // A failed view lookup is logged, and the member is still built with an empty view
                // number.
                try {
                    viewBean = EpbsModelCacheHelper.get(modelId).getViewById(mb.getViewId());
                } catch (Exception ex) {
                    log.error("not find viewBean", ex);
                }
                // 业务模型开启了动态计算，且是动态计算的父成员，范围展开为【全部明细】
                int scope = RangeEnum.ONLY.getIndex();
                // Example: in a dynamic-calc business model dimension, a non-leaf member with
                // DYNAMIC_CALC storage gets ALL_DETAIL. The same member in a dimension that is not
                // dynamic-calc, or any leaf member, keeps ONLY.
                if (isDynamicCalc && !mb.isLeaf() && MemberStorageTypeEnum.DYNAMIC_CALC.getValue().equals(mb.getStorageType())) {
                    scope = RangeEnum.ALL_DETAIL.getIndex();
                }
                // For a member with no parent, the parent number is an empty string.
                member = new EmrDefaultDimMember(mb.getId(),
                        mb.getNameString(),
                        mb.getNumber(),
                        scope,
                        mb.getViewId(),
                        viewBean == null ? "" : viewBean.getNumber(),
                        mb.getParent() == null ? "" : mb.getParent().getNumber());
            }
        }
        return member;
    }
}
