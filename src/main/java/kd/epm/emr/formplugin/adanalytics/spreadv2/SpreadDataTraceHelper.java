/*
 * Collects data-trace link parameters for the cells selected in an ad hoc analysis sheet and opens
 * a trace form in a new main tab with them. openTraceForm walks the selection. For multi-model
 * business models it hands MD cells to ReportDataTraceHelper. Otherwise it builds one
 * DataTraceLinkParams per area through createDataTraceLinkParams, which joins fixed dimensions
 * from createDataTraceDimensionInfos with a measure from createMeasure. createMeasure starts from
 * the page and hidden-dimension defaults of createCommonMemberMapByPage and overlays the header
 * members of the cell. Invalid input ends either in a tip notification or in a thrown
 * KDBizException.
 */
package kd.epm.emr.formplugin.adanalytics.spreadv2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.spread.SpreadStyleHelper;
import kd.epm.emr.business.datatrace.DataTraceDimensionInfo;
import kd.epm.emr.business.datatrace.DataTraceLinkParams;
import kd.epm.emr.business.enums.DataTraceSourceEnum;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.enums.PositionTypeEnum;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.formplugin.datatrace.IDataTraceConstant;
import kd.epm.emr.formplugin.report.helper.ReportDataTraceHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.FormShowParameterUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Point;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;

public class SpreadDataTraceHelper implements IDataTraceConstant{

    /**
     * The two entry points differ only in the form id; the card trace form also rejects
     * multi-model business models that are not MDDX, see openTraceForm.
     */
    public static void openDataTrace(EmrAdanalyticsFormPluginV2 plugin, TableInput spreadInput){
        openTraceForm(plugin, spreadInput, "emr_datatracepage");
    }
    public static void cardTrace(EmrAdanalyticsFormPluginV2 plugin, TableInput spreadInput){
        openTraceForm(plugin, spreadInput, "emr_cardtrace");
    }
    /**
     * If the selector is null or no cell yields parameters, neither a tip nor a form is shown.
     * Once any cell sets tips it stays set, so one invalid cell among valid ones shows the tip and
     * opens nothing.
     */
    public static void openTraceForm(EmrAdanalyticsFormPluginV2 plugin, TableInput spreadInput, String traceFormId){
        Long modelId = spreadInput.getRunningParam().getAdanalyticsSavaDto().getHeadAreaDto().getModelId();
        Long bizModelId = spreadInput.getRunningParam().getAdanalyticsSavaDto().getHeadAreaDto().getBizModelId();
        String tips = null;
        SpreadSelector selector = plugin.getSpreadSelector();
        // Insertion order is kept, so the serialized parameter list follows the order in which the
        // selection first reached each key.
        Map<String, DataTraceLinkParams> linkParamMap = new LinkedHashMap<>(16);
        if(selector != null) {
            for (Point point : selector.getSelectCells()) {
                boolean isSuccess = false;
                // The point's y is passed as the row and its x as the column.
                CellInfo cellInfo = plugin.getCellInfo(spreadInput, point.y, point.x);
                if(cellInfo != null) {
                    BizModelBean bizModelBean = spreadInput.getRunningParam().getBizModelBean();
                    // The break ends the loop at the first resolvable cell, so this message
                    // replaces any earlier tip and later cells are not examined.
                    if(StringUtils.equals(traceFormId, "emr_cardtrace") && bizModelBean != null && bizModelBean.isMultiModel() && !bizModelBean.isMddx()){
                        tips = ResManager.loadKDString("后续发布的补丁将会支持存储在MDD的数据模型的追溯。", "ReportDataTraceHelper_0", "epm-emr-formplugin");
                        break;
                    }
                    // In this branch only MD cells count as success; any other cell falls through
                    // to the invalid-cell tip.
                    if(bizModelBean != null && bizModelBean.isMultiAndNotExtModel()) {
                        if (cellInfo.isMDCell()) {
                            ReportDataTraceHelper.collectMDLinkParams(cellInfo, linkParamMap);
                            isSuccess = true;
                        }
                    } else{
                        // The shown builder throws KDBizException instead of returning null, so an
                        // invalid cell here leaves openTraceForm by exception rather than through
                        // tips.
                        DataTraceLinkParams dataTraceLinkParams = createDataTraceLinkParams(spreadInput, cellInfo);
                        if(dataTraceLinkParams != null){
                            // Keyed by area id, so later selected cells in one area add their
                            // measures to the parameters of the first cell of that area.
                            DataTraceLinkParams existParams = linkParamMap.get(cellInfo.getAreaId());
                            // Only the measures of a merged cell are kept; its own dimension infos
                            // and tab name are dropped. Appending works because
                            // createDataTraceLinkParams stores a mutable ArrayList as the measure
                            // list. If the stored entry has a null measure list, it is replaced
                            // instead.
                            if (existParams != null && existParams.getMeasureList() != null) {
                                existParams.getMeasureList().addAll(dataTraceLinkParams.getMeasureList());
                            } else {
                                linkParamMap.put(cellInfo.getAreaId(), dataTraceLinkParams);
                            }
                        }
                        isSuccess = true;
                    }

                }
                if(!isSuccess){
                    tips = ResManager.loadKDString("请选择有效的维度组合单元格。", "SpreadAreaHelper_1", "epm-emr-formplugin");
                }
            }
        }
        // A tip takes priority over opening the form, even when other cells produced parameters.
        if(StringUtils.isNotBlank(tips)) {
            plugin.getView().showTipNotification(tips);
        } else if(MapUtils.isNotEmpty(linkParamMap)){
            FormShowParameter showParameter = FormShowParameterUtil.getFormShowParameter(plugin.getView(), traceFormId, ShowType.MainNewTabPage, null, null, null, modelId);
            showParameter.setCustomParam("linkSource", DataTraceSourceEnum.REPORT.getNumber());
            // The map values are copied into an ArrayList in insertion order and serialized with
            // ObjectSerialUtil as a single custom parameter.
            showParameter.setCustomParam("params", ObjectSerialUtil.toByteSerialized(new ArrayList<>(linkParamMap.values())));
            showParameter.setCustomParam("KEY_MODEL_ID", "" + modelId);
            showParameter.setCustomParam("KEY_BIZMODEL_ID", "" + bizModelId); // 主数据模型
            showParameter.setCustomParam("entityNum", SpreadBaseHelper.getCtx(spreadInput).getMainDimNum());
            // Sets this view as the parent page of the new trace tab.
            showParameter.setParentPageId(plugin.getView().getPageId());
            plugin.getView().showForm(showParameter);
        }

    }

    /**
     * Throws KDBizException with the invalid-cell message if the cell is not on a row/column
     * cross. It also throws when no page or hidden dimension yields a member, and when
     * createMeasure finds no headers or no metric.
     */
    protected static DataTraceLinkParams createDataTraceLinkParams(TableInput spreadInput, CellInfo cellInfo) {
        int rowIndex = cellInfo.getR();
        int colIndex = cellInfo.getC();
        //校验是否选在交叉点单元格
        if(PositionTypeEnum.ONCROSS != SpreadBaseHelper.getPositionTypeEnum(spreadInput.getSheet(), rowIndex, colIndex)){
            throw new KDBizException(ResManager.loadKDString("请选择有效的维度组合单元格。", "SpreadAreaHelper_1", "epm-emr-formplugin"));
        }
        List<DataTraceDimensionInfo> dataTraceDimensionInfos = createDataTraceDimensionInfos(spreadInput);//创建固定维度
        if(dataTraceDimensionInfos.size() == 0){
            throw new KDBizException(ResManager.loadKDString("请选择有效的维度组合单元格。", "SpreadAreaHelper_1", "epm-emr-formplugin"));
        }
        // Starts with one measure, but openTraceForm may append measures of later cells in the
        // same area to this same list.
        List<DataTraceLinkParams.Measure> measureList = new ArrayList<>(1);
        DataTraceLinkParams.Measure measure = createMeasure(spreadInput, rowIndex, colIndex);//创建measure
        measureList.add(measure);
        // A range covering only this cell's column and row; its range string is appended after a
        // space to the localized tab label on the following lines.
        RangeModel rangeModel = new RangeModel(colIndex, colIndex, rowIndex, rowIndex);
        DataTraceLinkParams linkParam = new DataTraceLinkParams();
        linkParam.setBizModelId(spreadInput.getRunningParam().getBizModelBean().getId());
        linkParam.setTabName(ResManager.loadKDString("即席分析", "SpreadAreaHelper_3", "epm-emr-formplugin"));
        linkParam.setTabName(linkParam.getTabName() + " " + rangeModel.getAreaRangeStr());

        linkParam.setDataTraceDimensionInfos(dataTraceDimensionInfos);
        linkParam.setMeasureList(measureList);
        return linkParam;
    }

    /**
     * Page selections are added first, then hidden ones. A dimension present in both takes the
     * hidden selection but keeps its page position. Only dimensions that exist in the business
     * model, have a dimension bean and have at least one selected member produce an entry, each
     * unlocked and carrying its first member's id. Example: page {A:[m1,m2]}, hide {B:[]} gives
     * one entry for A with m1's id. An empty result makes createDataTraceLinkParams throw.
     */
    protected static List<DataTraceDimensionInfo> createDataTraceDimensionInfos(TableInput spreadInput) {
        List<DataTraceDimensionInfo> dataTraceDimensionInfos = new ArrayList<>(100);
        BizModelBean bizModelBean = spreadInput.getRunningParam().getBizModelBean();
        Map<Long, RelationModelParam.SelectedItem> pageMap = spreadInput.getRunningParam().getAdanalyticsSavaDto().getRightAreaDto().getRelationModelParam().getPageMap();
        Map<Long, RelationModelParam.SelectedItem> hideMap = spreadInput.getRunningParam().getAdanalyticsSavaDto().getRightAreaDto().getRelationModelParam().getHideMap();
        Map<Long, RelationModelParam.SelectedItem> allPageMap = new LinkedHashMap<>(pageMap.size() + hideMap.size());
        allPageMap.putAll(pageMap);
        allPageMap.putAll(hideMap);
        for(Map.Entry<Long, RelationModelParam.SelectedItem> entry:allPageMap.entrySet()){
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entry.getKey().longValue());
            if(bizModelDim != null && bizModelDim.getDimensionBean() != null && entry.getValue().getMembers().size() > 0){//取第一个成员
                // The cast requires selected members to be EmrDefaultDimMember; any other type
                // raises ClassCastException.
                EmrDefaultDimMember first = (EmrDefaultDimMember)entry.getValue().getMembers().get(0);
                DataTraceDimensionInfo dimensionInfo = new DataTraceDimensionInfo();
                dimensionInfo.setMemberId(first.getId());
                dimensionInfo.setFieldNum(bizModelDim.getNumber());
                dimensionInfo.setDimNum(bizModelDim.getDimensionBean().getNumber());
                dimensionInfo.setLock(false);
                dataTraceDimensionInfos.add(dimensionInfo);
            }

        }
        return dataTraceDimensionInfos;
    }

    /**
     * Both the column header at colIndex and the row header at rowIndex must exist, or the cell is
     * rejected.
     */
    protected static DataTraceLinkParams.Measure createMeasure(TableInput spreadInput, int rowIndex, int colIndex) {
        HeadObject colHeadObject = spreadInput.getSheet().getColHeader().get(colIndex, false);//获取列表头
        HeadObject rowHeadObject = spreadInput.getSheet().getRowHeader().get(rowIndex, false);//获取行表头
        if(colHeadObject == null || rowHeadObject == null){
            throw new KDBizException(ResManager.loadKDString("请选择有效的维度组合单元格。", "SpreadAreaHelper_1", "epm-emr-formplugin"));
        }
        BizModelBean bizModelBean = spreadInput.getRunningParam().getBizModelBean();
        Map<String, Object> commonMemberMap = createCommonMemberMapByPage(spreadInput);//创建measure的公共维度成员
        IBizModelDim measureFiled =  null;//度量
        Object measureValue = null;//measure的值
        // Row header members go in first, then column members, so a key present in both ends up
        // with the column header's value. Every value is cast to RelationHeadVo.
        Map<String, IHeadVo> allMemberMap = new LinkedHashMap<>(rowHeadObject.getAllMemberMap().size() + colHeadObject.getAllMemberMap().size());
        allMemberMap.putAll(rowHeadObject.getAllMemberMap());
        allMemberMap.putAll(colHeadObject.getAllMemberMap());
        for(Map.Entry<String, IHeadVo> entry:allMemberMap.entrySet()){
            IBizModelDim bizModelDim = null;
            RelationHeadVo relationHeadVo = (RelationHeadVo) entry.getValue();
            Object val = null;
            // Metric entries are resolved by field number, other entries by the map key. If
            // several metric entries resolve, the last one processed sets the measure number and
            // value. The measure value is also stored in commonMemberMap under the metric's
            // number, because the put below runs for both branches.
            if (relationHeadVo.isMetric()) {
                bizModelDim = bizModelBean.getBizModelDim(relationHeadVo.getFieldNumber());
                if(bizModelDim != null) {
                    measureFiled = bizModelDim;
                    val = getMeasureValue(spreadInput, rowIndex, colIndex);//创建measure的度量值
                    measureValue = val;
                } else{
                    continue;
                }
            } else {
                bizModelDim = bizModelBean.getBizModelDim(entry.getKey());
                if(bizModelDim != null) {
                    val = getValue(bizModelDim, relationHeadVo);
                } else{
                    continue;
                }
            }
            // Header values replace page defaults with the same dimension number; a null value
            // leaves any page default in place.
            if (bizModelDim != null && val != null) {
                commonMemberMap.put(bizModelDim.getNumber(), val);
            }
        }
        // Without a resolvable metric in either header there is no measure to trace.
        if(measureFiled == null){
            throw new KDBizException(ResManager.loadKDString("请选择有效的维度组合单元格。", "SpreadAreaHelper_1", "epm-emr-formplugin"));
        }
        DataTraceLinkParams.Measure measure = new DataTraceLinkParams.Measure();
        measure.setMeasureValue(measureValue);
        measure.setMeasureNumber(measureFiled.getNumber());
        measure.setCommonMemberMap(commonMemberMap);
        return measure;
    }

    /**
     * Only dimensions with relation type NOTHING are considered. Enum dimensions get the number of
     * their first selected enum item; datetime and all other types never get a value. Example: an
     * enum dimension with items [X, Y] maps its number to X's number. Page and hidden maps are
     * merged as in createDataTraceDimensionInfos.
     */
    protected static Map<String, Object> createCommonMemberMapByPage(TableInput spreadInput) {
        BizModelBean bizModelBean = spreadInput.getRunningParam().getBizModelBean();
        Map<String, Object> commonMemberMap = new LinkedHashMap<>(bizModelBean.getBizModelDimCollection().size());
        Map<Long, RelationModelParam.SelectedItem> pageMap = spreadInput.getRunningParam().getAdanalyticsSavaDto().getRightAreaDto().getRelationModelParam().getPageMap();
        Map<Long, RelationModelParam.SelectedItem> hideMap = spreadInput.getRunningParam().getAdanalyticsSavaDto().getRightAreaDto().getRelationModelParam().getHideMap();
        Map<Long, RelationModelParam.SelectedItem> allPageMap = new LinkedHashMap<>(pageMap.size() + hideMap.size());
        allPageMap.putAll(pageMap);
        allPageMap.putAll(hideMap);
        for(Map.Entry<Long, RelationModelParam.SelectedItem> entry:allPageMap.entrySet()){
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entry.getKey().longValue());
            Object  val = null;
            if(bizModelDim != null && bizModelDim.getRelationType() == RelationTypeEnum.NOTHING) {
                if(bizModelDim.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
                    if(entry.getValue().getEnumItems().size()>0) {
                        val = ((RelationModelParam.EnumItem) entry.getValue().getEnumItems().get(0)).getNumber();//默认选中第一个
                    }
                } else if(bizModelDim.getDataType() == BizModelErDataTypeEnum.DATETIME){
                    //无法处理默认值，不设默认值
                    val = null;
                } else{
                    //无法处理默认值，不设默认值
                    val = null;
                }
                if(val != null) {
                    commonMemberMap.put(bizModelDim.getNumber(), val);
                }
            }

        }
        return commonMemberMap;
    }

    protected static Object getMeasureValue(TableInput spreadInput, int rowIndex, int colIndex) {
        // The sheet must hold a cell at the given position, otherwise the cell is rejected.
        Cell cell = spreadInput.getSheet().getCell(rowIndex, colIndex);
        if(cell == null){
            throw new KDBizException(ResManager.loadKDString("请选择有效的维度组合单元格。", "SpreadAreaHelper_1", "epm-emr-formplugin"));
        }
        Object measureValue = null;
        // Only the presence of the isDecimal user object matters. Any non-null value, even false,
        // returns the raw cell value. When it is absent, the value goes through the amount-unit
        // conversion.
        Object isdecimal = cell.getUserObject("isDecimal");
        if(isdecimal == null){
            Object val = SpreadStyleHelper.getValByAmountUnit(AmountUnitEnum.YUAN, cell.getValue());
            measureValue = val;//金额单位转换为：元
        } else{
            measureValue = cell.getValue();
        }

        return measureValue;
    }

    /**
     * Returns the header's source value unchanged; the result depends only on relationHeadVo.
     */
    protected static Object getValue(IBizModelDim bizModelDim, RelationHeadVo relationHeadVo) {
        Object val = relationHeadVo.getSourceVal();
        return val;
    }
}
