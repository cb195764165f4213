/*
 * Collects data-trace link parameters for every selected spreadsheet cell and opens the trace page
 * in a new tab. openDataTrace visits each selected point. Measure cells of multidimensional,
 * non-extended models go to ReportDataTraceHelper. Cells of other models get parameters from
 * createDataTraceLinkParams, which pairs dimension infos from page and hidden selections
 * (createDataTraceDimensionInfos) with one Measure built from the cell's row and column headers.
 * Parameters are grouped per area id; a cell that cannot be resolved either throws or leaves a tip
 * that stops the page from opening.
 */
package kd.epm.emr.formplugin.adanalytics.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.spread.SpreadInput;
import kd.epm.emr.business.adanalytics.spread.MDQADataQueryHelper;
import kd.epm.emr.business.adanalytics.spread.MemberAnalysisService;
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
     * The model id comes from the head area and is used both to build the form parameter and as
     * the "model" custom parameter, sent as a string.
     */
    public static void openDataTrace(EmrAdanalyticsFormPlugin plugin, SpreadInput spreadInput) {
        Long modelId = spreadInput.getService().getParam().getHeadAreaDto().getModelId();
        String tips = null;
        SpreadSelector selector = plugin.getSpreadSelector();
        Map<String,DataTraceLinkParams> linkParamMap=new LinkedHashMap<String,DataTraceLinkParams>(16);
        if (selector != null) {
            MemberAnalysisService service=spreadInput.getService();
            // Point.y is passed as the row and Point.x as the column.
            for (Point item : selector.getSelectCells()) {
                boolean isSuccess = false;
                CellInfo cellInfo=plugin.getCellInfo(spreadInput,item.y,item.x);
                if (cellInfo != null) {
                    // In multidimensional, non-extended models only measure-crossing cells are
                    // traced; any other resolved cell leaves isSuccess false and produces the tip.
                    if (service.getBizModelBean().isMultiAndNotExtModel()) {//多维模型（非扩展模型）
                        if (cellInfo.isMDCell()) {//度量叉
                            ReportDataTraceHelper.collectMDLinkParams(cellInfo, linkParamMap);
                            isSuccess = true;
                        }
                    }else{
                        // createDataTraceLinkParams either returns parameters or throws
                        // KDBizException, so a resolved cell in this branch always counts as a
                        // success.
                        DataTraceLinkParams dataTraceLinkParams=createDataTraceLinkParams(spreadInput, cellInfo);
                        if (dataTraceLinkParams!=null){
                            // Link parameters are keyed by area id, so later selected cells in
                            // the same area add their measures to the first cell's parameters.
                            DataTraceLinkParams existParams = linkParamMap.get(cellInfo.getAreaId());
                            if (existParams != null && existParams.getMeasureList() != null) {
                                existParams.getMeasureList().addAll(dataTraceLinkParams.getMeasureList());
                            } else {
                                linkParamMap.put(cellInfo.getAreaId(),dataTraceLinkParams);
                            }
                        }
                        // Here the check covers only that the CellInfo was found; validation of
                        // the crossing itself happens by exception inside
                        // createDataTraceLinkParams.
                        isSuccess=true;
                    }
                }
                // Every failing cell writes the same text, so the tip appears once however many
                // cells fail.
                if (!isSuccess) {
                    tips = ResManager.loadKDString("请选择有效的维度组合单元格。", "SpreadAreaHelper_1", "epm-emr-formplugin", new Object[0]);
                }
            }
        }

        // A single failing cell suppresses the trace page even when other cells produced
        // parameters. An empty selection sets no tip and opens nothing.
        if (StringUtils.isNotBlank(tips)) {
            plugin.getView().showTipNotification(tips);
        } else if (MapUtils.isNotEmpty(linkParamMap)) {
            FormShowParameter showParameter = FormShowParameterUtil.getFormShowParameter(plugin.getView(), "emr_datatracepage", ShowType.MainNewTabPage,null,null,null,modelId);
            showParameter.setCustomParam("linkSource", DataTraceSourceEnum.REPORT.getNumber());
            // The trace page receives one entry per area, byte-serialized, in the order each area
            // was first met.
            showParameter.setCustomParam("params", ObjectSerialUtil.toByteSerialized(new ArrayList<DataTraceLinkParams>(linkParamMap.values())));
            showParameter.setCustomParam("model", "" + modelId);
            showParameter.setCustomParam("entityNum",SpreadBaseHelper.getCtx(spreadInput).getMainDimNum());
            showParameter.setParentPageId(plugin.getView().getPageId());
            plugin.getView().showForm(showParameter);
        }
    }


    /**
     * Builds parameters for one relation-model cell. The cell must be at an ONCROSS position and
     * at least one common dimension must resolve, otherwise KDBizException is raised. The measure
     * list is a mutable ArrayList so openDataTrace can append measures from later cells of the
     * same area.
     */
    protected static DataTraceLinkParams createDataTraceLinkParams(SpreadInput spreadInput, CellInfo cellInfo) {
        int rowIndex = cellInfo.getR();
        int colIndex = cellInfo.getC();
        if (PositionTypeEnum.ONCROSS != MDQADataQueryHelper.getPositionTypeEnum(rowIndex, colIndex, spreadInput.getSheet())) {
            throw new KDBizException(ResManager.loadKDString("请选择有效的维度组合单元格。", "SpreadAreaHelper_1", "epm-emr-formplugin", new Object[0]));
        }
        //公共维度部分
        List<DataTraceDimensionInfo> dataTraceDimensionInfos = createDataTraceDimensionInfos(spreadInput);
        if (dataTraceDimensionInfos.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择有效的维度组合单元格。", "SpreadAreaHelper_1", "epm-emr-formplugin", new Object[0]));
        }
        //度量
        List<DataTraceLinkParams.Measure> measureList = new ArrayList<>(1);
        DataTraceLinkParams.Measure measure = createMeasure(spreadInput, rowIndex, colIndex);
        measureList.add(measure);

        // The arguments run column, column, row, row, which describes a one-cell range. Its range
        // string is appended to the localized tab title.
        RangeModel rangeModel = new RangeModel(colIndex,colIndex,rowIndex,rowIndex);
        DataTraceLinkParams linkParam = new DataTraceLinkParams();
        linkParam.setBizModelId(spreadInput.getService().getBizModelId());
        linkParam.setTabName(ResManager.loadKDString("即席分析", "SpreadAreaHelper_3", "epm-emr-formplugin", new Object[0]));
        linkParam.setTabName(linkParam.getTabName()+" "+rangeModel.getAreaRangeStr());
        linkParam.setDataTraceDimensionInfos(dataTraceDimensionInfos);
        linkParam.setMeasureList(measureList);
        return linkParam;
    }

    /**
     * Only fields that map to a dimension and have at least one selected member are included, so
     * enum or date fields without a dimension are skipped. When several members are selected, only
     * the first member's id is used, and the dimension is always left unlocked. A hidden selection
     * replaces a page selection for the same field id.
     */
    protected static List<DataTraceDimensionInfo> createDataTraceDimensionInfos(SpreadInput spreadInput) {
        List<DataTraceDimensionInfo> dataTraceDimensionInfos= new ArrayList<>(100);
        BizModelBean bizModelBean=spreadInput.getService().getBizModelBean();
        Map<Long, RelationModelParam.SelectedItem> pageMap=spreadInput.getService().getParam().getRightAreaDto().getRelationModelParam().getPageMap();
        Map<Long, RelationModelParam.SelectedItem> hideMap=spreadInput.getService().getParam().getRightAreaDto().getRelationModelParam().getHideMap();
        Map<Long, RelationModelParam.SelectedItem>allPageMap=new LinkedHashMap<Long, RelationModelParam.SelectedItem>(pageMap.size()+hideMap.size());
        allPageMap.putAll(pageMap);
        allPageMap.putAll(hideMap);
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry :allPageMap.entrySet()) {
            IBizModelDim bizModelDim =bizModelBean.getBizModelDim(entry.getKey());
            if (bizModelDim!=null && bizModelDim.getDimensionBean()!=null && entry.getValue().getMembers().size()>0){
                EmrDefaultDimMember member=entry.getValue().getMembers().get(0);
                DataTraceDimensionInfo dimensionInfo=new DataTraceDimensionInfo();
                dimensionInfo.setMemberId(member.getId());
                dimensionInfo.setFieldNum(bizModelDim.getNumber());
                dimensionInfo.setDimNum(bizModelDim.getDimensionBean().getNumber());
                dimensionInfo.setLock(false);
                dataTraceDimensionInfos.add(dimensionInfo);
            }
        }
        return dataTraceDimensionInfos;
    }


    /**
     * Starts from the enum values of the common selections and layers the header fields on top,
     * row header first, then column header. Header values overwrite common values with the same
     * field number. If more than one metric entry resolves, the last one processed supplies the
     * measure field and value. If no metric entry resolves, KDBizException is raised.
     */
    protected static DataTraceLinkParams.Measure createMeasure(SpreadInput spreadInput, int rowIndex, int colIndex) {
        HeadObject colHeadObject = (HeadObject) spreadInput.getSheet().getColHeader().get(colIndex, false);
        HeadObject rowHeadObject = (HeadObject) spreadInput.getSheet().getRowHeader().get(rowIndex, false);
        if(colHeadObject==null || rowHeadObject==null){
            throw new KDBizException(ResManager.loadKDString("请选择有效的维度组合单元格。", "SpreadAreaHelper_1", "epm-emr-formplugin", new Object[0]));
        }
        BizModelBean bizModelBean=spreadInput.getService().getBizModelBean();
        Map<String, Object> commonMemberMap = createCommonMemberMapByPage(spreadInput);
        IBizModelDim measureFiled = null;
        Object measureValue = null;
        Map<String, IHeadVo> allMemberMap = new LinkedHashMap<String, IHeadVo>(rowHeadObject.getAllMemberMap().size() + colHeadObject.getAllMemberMap().size());
        allMemberMap.putAll(rowHeadObject.getAllMemberMap());
        allMemberMap.putAll(colHeadObject.getAllMemberMap());
        for (Map.Entry<String, IHeadVo> entry : allMemberMap.entrySet()) {
            IBizModelDim bizModelDim=null;
            RelationHeadVo relationHeadVo = (RelationHeadVo)entry.getValue();
            Object val = null;
            // A metric header is resolved through its own field number, and its value is read from
            // the data cell at rowIndex and colIndex.
            if (relationHeadVo.isMetric()) {
                bizModelDim=bizModelBean.getBizModelDim(relationHeadVo.getFieldNumber());
                if (bizModelDim==null){
                    continue;
                }
                measureFiled=bizModelDim;
                val=getMeasureValue(spreadInput,rowIndex,colIndex);
                measureValue=val;
            }else{
                // A non-metric header is resolved by its map key, which is the field number.
                bizModelDim= bizModelBean.getBizModelDim(entry.getKey());
                if (bizModelDim==null){
                    continue;
                }
                val=getValue(bizModelDim,relationHeadVo);
            }
            // A null value is not stored, so an enum value taken from a page selection survives
            // when the header holds no source value.
            if (bizModelDim!=null && val!=null) {
                commonMemberMap.put(bizModelDim.getNumber(), val);
            }
        }
        if (measureFiled == null) {
            throw new KDBizException(ResManager.loadKDString("请选择有效的维度组合单元格。", "SpreadAreaHelper_1", "epm-emr-formplugin", new Object[0]));
        }
        DataTraceLinkParams.Measure measure =new DataTraceLinkParams.Measure();
        measure.setMeasureValue(measureValue);
        measure.setMeasureNumber(measureFiled.getNumber());
        measure.setCommonMemberMap(commonMemberMap);
        return measure;
    }

    /**
     * Only plain fields (relation type NOTHING) can contribute. Enum fields contribute the number
     * of their first selected enum item, while datetime and all other data types add nothing. The
     * result is keyed by field number, so createMeasure can overwrite entries with header values.
     */
    protected static Map<String, Object> createCommonMemberMapByPage(SpreadInput spreadInput) {
        BizModelBean bizModelBean=spreadInput.getService().getBizModelBean();
        Map<String,Object> commonMemberMap = new LinkedHashMap<String, Object>(bizModelBean.getBizModelDimCollection().size());
        Map<Long, RelationModelParam.SelectedItem> pageMap=spreadInput.getService().getParam().getRightAreaDto().getRelationModelParam().getPageMap();
        Map<Long, RelationModelParam.SelectedItem> hideMap=spreadInput.getService().getParam().getRightAreaDto().getRelationModelParam().getHideMap();
        Map<Long, RelationModelParam.SelectedItem>allPageMap=new LinkedHashMap<Long, RelationModelParam.SelectedItem>(pageMap.size()+hideMap.size());
        allPageMap.putAll(pageMap);
        allPageMap.putAll(hideMap);
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry :allPageMap.entrySet()) {
            IBizModelDim bizModelDim =bizModelBean.getBizModelDim(entry.getKey());
            Object val =null;
            if(bizModelDim!=null && (RelationTypeEnum.NOTHING).equals(bizModelDim.getRelationType())){
                if ((BizModelErDataTypeEnum.ENUMTP).equals(bizModelDim.getDataType())){
                    if (entry.getValue().getEnumItems().size()>0){
                        val=entry.getValue().getEnumItems().get(0).getNumber();
                    }
                }else if ((BizModelErDataTypeEnum.DATETIME).equals(bizModelDim.getDataType()) ){
                    //日期暂时不做
                    val=null;
                }else {
                    //其他类型无需取值
                    val=null;
                }
                if (val!=null){
                    commonMemberMap.put(bizModelDim.getNumber(),val);
                }
            }
        }
        return commonMemberMap;
    }

    /**
     * A cell with no "isDecimal" user object has its value passed through getValByAmountUnit with
     * the YUAN unit. A cell that carries the flag returns its value unchanged. A missing cell
     * raises KDBizException.
     */
    protected static Object getMeasureValue(SpreadInput spreadInput, int rowIndex, int colIndex) {
        Cell cell = (Cell)spreadInput.getSheet().getCell(rowIndex, colIndex);
        if (cell == null) {
            throw new KDBizException(ResManager.loadKDString("请选择有效的维度组合单元格。", "SpreadAreaHelper_1", "epm-emr-formplugin", new Object[0]));
        } else  {
            Object measureValue = null;
            Object isdecimal = cell.getUserObject("isDecimal");
            if (isdecimal == null) {
                Object val = SpreadStyleHelper.getValByAmountUnit(AmountUnitEnum.YUAN, cell.getValue());
                measureValue = val;
            } else {
                measureValue =cell.getValue();
            }
            return measureValue;
        }
    }


    /**
     * Reads the header's source value through getSourceVal, not getFieldVal, and may return null,
     * which createMeasure skips.
     */
    protected static Object getValue(IBizModelDim bizModelDim, RelationHeadVo relationHeadVo) {
        Object val=relationHeadVo.getSourceVal();
        return val;
    }
}
