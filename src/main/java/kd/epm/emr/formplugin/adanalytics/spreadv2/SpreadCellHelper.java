/*
 * Builds a text description of the dimensions and field values behind the selected spreadsheet
 * cell, and shows it in a modal dialog. showCellInfo resolves the selection to a CellInfo. For
 * relation or extended multi models it builds the text with getRelationMessage; for other models
 * it uses the cell's own all-dimension message. getRelationMessage joins three parts in order: the
 * model header from getModelInfo, the page and hidden-area selections gathered by
 * createCommonMemberMapByPage, and the fields taken from the cell's row and column headers. Every
 * part uses the same "name|number {value};\n" entry layout built from the separator constants.
 */
package kd.epm.emr.formplugin.adanalytics.spreadv2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adanalytics.base.AdanalyticsMemberHelper;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.OlapDateUtils;

/**
 * @desc: Spread 选区操作
 */
public class SpreadCellHelper {
    private final static Log log = LogFactory.getLog(SpreadCellHelper.class);


    /**
     * 字段名称+分隔符+成员编码+空格+成员名称
     **/
    protected static final String SEPARATOR_SIGN = "|";
    /**
     * 成员编码+分隔符+成员名称
     **/
    protected static final String MEMNUM_SEPARATOR_MEMNAME = " ";
    /**
     * 各维度之间的分隔符
     **/
    protected static final String DIM_SEPARATOR_DIM2 = ";\n";
    protected static final String SplitString = ",";

    public static void showCellInfo(EmrAdanalyticsFormPluginV2 emrAdanalyticsFormPluginV2, TableInput spreadInput) {
        SpreadSelector selector = emrAdanalyticsFormPluginV2.getSpreadSelector();
        if (selector != null) {
            // Only the selection's start row and column are used, so for a multi-cell range the
            // top-left cell decides what is shown.
            CellInfo cellinfo = emrAdanalyticsFormPluginV2.getCellInfo(spreadInput,selector.getStartRow(), selector.getStartCol());

            // A null CellInfo means the selected cell is not a valid dimension combination, so a
            // localized business exception stops the dialog from opening.
            if (cellinfo == null) {
                throw new KDBizException(ResManager.loadKDString("请选择有效的维度组合单元格。", "SpreadAreaHelper_13", "epm-emr-formplugin"));
            }

            String message="";
            // The model type picks the message format; a relation or extended multi model needs
            // the field-based text built here, because the cell's own dimension message covers
            // only plain dimensions.
            boolean isRelation = spreadInput.getRunningParam().getBizModelBean().isRelationModelOrExtMultiModel();
            if(isRelation) {
                message=getRelationMessage(spreadInput, cellinfo);
            }else{
                message = cellinfo.getAllDimMemberMessage();
            }


            //展示页面
            FormShowParameter formShowParameter = new FormShowParameter();
            // The dialog is modal and parented to the current view's page, and the composed text
            // reaches it only through the custom parameter key showmessage.
            formShowParameter.setFormId("epbs_crossdiminfo");
            formShowParameter.setCaption(ResManager.loadKDString("维度及字段信息", "SpreadAreaHelper_14", "epm-emr-formplugin"));
            formShowParameter.setParentPageId(emrAdanalyticsFormPluginV2.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("showmessage", message);
            emrAdanalyticsFormPluginV2.getView().showForm(formShowParameter);
        }
    }
    /**
     * 获取选择单元格所有维的信息
     * 字段名称+'|'+字段编号+' '+{成员}
     */
    protected static String getRelationMessage(TableInput spreadInput, CellInfo cellInfo){
        StringBuilder message = new StringBuilder();
        //显示模型信息
        message.append(getModelInfo(spreadInput));
        //页面及隐藏区域的维成员
        Map<IBizModelDim, RelationModelParam.SelectedItem> fieldMap = createCommonMemberMapByPage(spreadInput);
        // Each page or hidden-area dimension adds one entry. The order follows the LinkedHashMap,
        // so these entries come before the header fields added below.
        for (Map.Entry<IBizModelDim, RelationModelParam.SelectedItem> entry : fieldMap.entrySet()) {
            IBizModelDim bizModelDim = entry.getKey();
            RelationModelParam.SelectedItem selectedItem = entry.getValue();
            StringBuilder fieldStr = new StringBuilder();
            String memberNumber =bizModelDim.getNumber();
            // The text stays "{}" when there is no selection or both lists are empty. Members take
            // precedence over enum items; for example, enum items named A and B give "{A,B}".
            String memberName = "{}";
            if(selectedItem!=null){
                if (selectedItem.getMembers().size() > 0) {
                    memberName = "{" +   AdanalyticsMemberHelper.getDefaultMembersString(selectedItem.getMembers()) + "}";
                } else if (selectedItem.getEnumItems().size() > 0) {

                    memberName = "{" + String.join(",", selectedItem.getEnumItems().stream().map(m->m.getName()).collect(Collectors.toList())) + "}";

                }
            }

            fieldStr.append(bizModelDim.getNameString())
                    .append(SEPARATOR_SIGN)
                    .append(memberNumber)
                    .append(MEMNUM_SEPARATOR_MEMNAME)
                    .append(memberName)
                    // 各维度之间add ';' 分隔符
                    .append(DIM_SEPARATOR_DIM2);
            message.append(fieldStr);
        }

        //再根据单元格所在的行列表头获取对应字段。
        HeadObject colHeadObject = spreadInput.getSheet().getColHeader().get(cellInfo.getC() ,false);
        HeadObject rowHeadObject = spreadInput.getSheet().getRowHeader().get(cellInfo.getR() ,false);
        if(colHeadObject==null || rowHeadObject==null){
            throw new KDBizException(ResManager.loadKDString("请选择有效的维度组合单元格。", "SpreadAreaHelper_13", "epm-emr-formplugin"));
        }
        BizModelBean bizModelBean = spreadInput.getRunningParam().getBizModelBean();
        // Row header entries go in first and column entries second. A key present in both keeps
        // its row position but takes the column's head value.
        Map<String, IHeadVo> allMemberMap=new LinkedHashMap<String, IHeadVo>(rowHeadObject.getAllMemberMap().size()+colHeadObject.getAllMemberMap().size());
        allMemberMap.putAll(rowHeadObject.getAllMemberMap());
        allMemberMap.putAll(colHeadObject.getAllMemberMap());
        for (Map.Entry<String, IHeadVo> entry : allMemberMap.entrySet()) {
            String fieldNumber =entry.getKey();
            // The cast requires every header value to be a RelationHeadVo; any other type throws
            // ClassCastException. Null values are skipped.
            RelationHeadVo relationHeadVo=(RelationHeadVo)entry.getValue();
            if(relationHeadVo==null){
                continue;
            }else if(relationHeadVo.isMetric()){
                fieldNumber = relationHeadVo.getFieldNumber();
            }
            IBizModelDim fieldBean = bizModelBean.getBizModelDim(fieldNumber);
            // Header fields that do not resolve to a dimension of the current model are left out
            // of the message.
            if(fieldBean==null){
                continue;
            }
            StringBuilder fieldStr = new StringBuilder();
            String memberNumber =fieldBean.getNumber();
            String memberName = "{}";
            String val =  relationHeadVo.getFieldVal() == null ? "" : relationHeadVo.getFieldVal().toString();
            if(relationHeadVo.isMetric()){
                // For a metric, the displayed value is the cell's own data value, not the header
                // value.
                val = cellInfo.getVal() == null ? "" : cellInfo.getVal().toString();
            }
            // This check runs after the metric branch. So for a metric field that has no relation,
            // has a DATETIME type and a non-null header value, the formatted header date replaces
            // the cell value. If parsing fails, the raw header string is shown instead.
            if (relationHeadVo.getFieldVal() != null && fieldBean.getRelationType() == RelationTypeEnum.NOTHING && fieldBean.getDataType() == BizModelErDataTypeEnum.DATETIME) {
                //1900/1/1 0:0:0  -->  1900/01/01
                try {
                    Date currentDate = OlapDateUtils.olapDateToDate(relationHeadVo.getFieldVal().toString());
                    val = new SimpleDateFormat("yyyy/MM/dd").format(currentDate);
                } catch (Exception ex) {
                    val = relationHeadVo.getFieldVal().toString();
                }
            }
            memberName =  "{" +   val + "}";

            fieldStr.append(fieldBean.getNameString())
                    .append(SEPARATOR_SIGN)
                    .append(memberNumber)
                    .append(MEMNUM_SEPARATOR_MEMNAME)
                    .append(memberName)
                    // 各维度之间add ';' 分隔符
                    .append(DIM_SEPARATOR_DIM2);
            message.append(fieldStr);
        }




        return message.toString();
    }

    /**
     * 模型信息
     */
    protected static String getModelInfo(TableInput spreadInput) {
        BizModelBean bizModelBean =spreadInput.getRunningParam().getBizModelBean();
        StringBuilder info = new StringBuilder();
        // A multi, non-extended model gets the multi-dimensional label and every other model gets
        // the relation label. The header line is then label|number name followed by ";\n".
        String modelType =  bizModelBean.isMultiAndNotExtModel()? ResManager.loadKDString("多维模型", "CellInfo_0", "epm-emr-business") : ResManager.loadKDString("关系模型", "CellInfo_3", "epm-emr-business");
        info.append(modelType).append(SEPARATOR_SIGN).append(bizModelBean.getNumber()).append(MEMNUM_SEPARATOR_MEMNAME).append(bizModelBean.getNameString()).append(DIM_SEPARATOR_DIM2);
        return info.toString();
    }

    /***
     * 当前页面公共成员的集合
     */
    protected static Map<IBizModelDim, RelationModelParam.SelectedItem> createCommonMemberMapByPage(TableInput spreadInput){
        BizModelBean bizModelBean = spreadInput.getRunningParam().getBizModelBean();
        // Keys are the model's dimension objects, and the capacity is sized to the model's
        // dimension count.
        Map<IBizModelDim, RelationModelParam.SelectedItem> commonMemberMap = new LinkedHashMap<>(bizModelBean.getBizModelDimCollection().size());

        final Map<Long, RelationModelParam.SelectedItem> pageMap = spreadInput.getRunningParam().getAdanalyticsSavaDto().getRightAreaDto().getRelationModelParam().getPageMap();
        final Map<Long, RelationModelParam.SelectedItem> hideMap = spreadInput.getRunningParam().getAdanalyticsSavaDto().getRightAreaDto().getRelationModelParam().getHideMap();
        // Hidden-area selections are added after page selections. If an id is in both maps, it
        // keeps its page position but takes the hidden-area selection.
        Map<Long, RelationModelParam.SelectedItem> allPageMap = new LinkedHashMap<>(pageMap.size() + hideMap.size());
        allPageMap.putAll(pageMap);
        allPageMap.putAll(hideMap);
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : allPageMap.entrySet()) {
            // Ids that do not resolve to a dimension of the current model are skipped, so stale
            // saved selections do not show up in the message.
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entry.getKey().longValue());
            if (bizModelDim == null) {
                continue;
            }
            commonMemberMap.put(bizModelDim, entry.getValue());
        }
        return commonMemberMap;
    }
}
