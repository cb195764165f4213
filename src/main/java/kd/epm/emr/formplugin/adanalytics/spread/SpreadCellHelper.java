/*
 * Builds the text for a modal dialog that describes the cell at the top-left of the current
 * spreadsheet selection in an ad hoc analysis view. showCellInfo resolves that cell through the
 * plugin. For relation models it asks getRelationMessage to assemble one line for the model
 * (getModelInfo), one per page or hidden selection (createCommonMemberMapByPage), and one per row
 * or column header field. Other models use the cell's own dimension message instead. Every line
 * has the form name|number {value} and ends with ";\n", and a selection that cannot be resolved
 * raises a KDBizException.
 */
package kd.epm.emr.formplugin.adanalytics.spread;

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
import kd.epm.emr.business.adanalytics.dto.spread.SpreadInput;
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

public class SpreadCellHelper {
    private static final Log log = LogFactory.getLog(SpreadCellHelper.class);
    /**
     * These separators make up each message line: name, SEPARATOR_SIGN, number,
     * MEMNUM_SEPARATOR_MEMNAME, the braced value, then DIM_SEPARATOR_DIM2. For example, a field
     * named Account with number acct and selected member Cash gives "Account|acct {Cash};\n".
     */
    protected static final String SEPARATOR_SIGN = "|";
    protected static final String MEMNUM_SEPARATOR_MEMNAME = " ";
    protected static final String DIM_SEPARATOR_DIM2 = ";\n";
    /**
     * Joins the names of several selected enum items inside one pair of braces; for items A and B
     * the value reads {A,B}.
     */
    protected static final String SplitString = ",";

    /**
     * Only the selection's start row and column are used, so a multi-cell selection shows the
     * first cell. A null selector returns without showing anything or raising an error.
     */
    public static void showCellInfo(EmrAdanalyticsFormPlugin plugin, SpreadInput spreadInput) {
        SpreadSelector selector = plugin.getSpreadSelector();
        if (selector != null) {
            CellInfo cellInfo=plugin.getCellInfo(spreadInput,selector.getStartRow(),selector.getStartCol());
            if (cellInfo == null) {
                throw new KDBizException(ResManager.loadKDString("请选择有效的维度组合单元格。", "SpreadAreaHelper_13", "epm-emr-formplugin", new Object[0]));
            }
            String message = "";
            // The service decides the format: relation models get the per-field message built
            // here, and any other model reuses the text the CellInfo already holds.
            boolean isRelation=spreadInput.getService().isRelation();
            if (isRelation){
                message = getRelationMessage(spreadInput, cellInfo);
            }else{
                message=cellInfo.getAllDimMemberMessage();
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("epbs_crossdiminfo");
            formShowParameter.setCaption(ResManager.loadKDString("维度及字段信息", "SpreadAreaHelper_14", "epm-emr-formplugin", new Object[0]));
            formShowParameter.setParentPageId(plugin.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The dialog form receives the finished text only through the "showmessage" custom
            // parameter.
            formShowParameter.setCustomParam("showmessage", message);
            plugin.getView().showForm(formShowParameter);
        }
    }
    /**
     * Lines are appended in a fixed order: model line, then common page and hidden fields, then
     * header fields. A header field whose number matches a common field therefore appears twice,
     * with the header value last.
     */
    protected static String getRelationMessage(SpreadInput spreadInput, CellInfo cellInfo) {
        StringBuilder message = new StringBuilder();
        message.append(getModelInfo(spreadInput));
        //1.公共维度部分
        Map<IBizModelDim, RelationModelParam.SelectedItem> fieldMap = createCommonMemberMapByPage(spreadInput);
        for (Map.Entry<IBizModelDim, RelationModelParam.SelectedItem> entry : fieldMap.entrySet()) {
            IBizModelDim bizModelDim = entry.getKey();
            RelationModelParam.SelectedItem selectedItem = entry.getValue();
            StringBuilder fieldStr = new StringBuilder();
            String memberNumber = bizModelDim.getNumber();
            String memberName = "{}";
            // Tree members take priority over enum items. A null selection, or one with neither
            // members nor enum items, prints as "{}".
            if (selectedItem != null) {
                if (selectedItem.getMembers().size() > 0) {
                    memberName = "{" + AdanalyticsMemberHelper.getDefaultMembersString(selectedItem.getMembers()) + "}";
                } else if (selectedItem.getEnumItems().size() > 0) {
                    memberName = "{" + String.join(SplitString, selectedItem.getEnumItems().stream().map(m -> m.getName()).collect(Collectors.toList())) + "}";
                }
            }
            fieldStr.append(bizModelDim.getNameString()).append(SEPARATOR_SIGN).append(memberNumber).append(MEMNUM_SEPARATOR_MEMNAME).append(memberName).append(DIM_SEPARATOR_DIM2);
            message.append(fieldStr);
        }
        //2.表头维度部分
        HeadObject colHeadObject = (HeadObject) spreadInput.getSheet().getColHeader().get(cellInfo.getC(), false);
        HeadObject rowHeadObject = (HeadObject) spreadInput.getSheet().getRowHeader().get(cellInfo.getR(), false);
        if(colHeadObject==null || rowHeadObject==null){
            throw new KDBizException(ResManager.loadKDString("请选择有效的维度组合单元格。", "SpreadAreaHelper_13", "epm-emr-formplugin", new Object[0]));
        }
        BizModelBean bizModelBean=spreadInput.getService().getBizModelBean();
        // Row header entries go in first and column entries overwrite any equal keys. Because the
        // map is a LinkedHashMap, row fields print before fields found only in the column header.
        Map<String, IHeadVo> allMemberMap = new LinkedHashMap<String, IHeadVo>(rowHeadObject.getAllMemberMap().size() + colHeadObject.getAllMemberMap().size());
        allMemberMap.putAll(rowHeadObject.getAllMemberMap());
        allMemberMap.putAll(colHeadObject.getAllMemberMap());
        for (Map.Entry<String, IHeadVo> entry : allMemberMap.entrySet()) {
            String fieldNumber = entry.getKey();
            RelationHeadVo relationHeadVo = (RelationHeadVo)entry.getValue();
            if(relationHeadVo==null){
                continue;
            }
            // A metric entry is keyed by something other than its field, so the model field is
            // looked up by the entry's own field number. Its value comes from the data cell, not
            // from the header.
            if (relationHeadVo.isMetric()) {
                fieldNumber = relationHeadVo.getFieldNumber();
            }
            IBizModelDim fieldBean = bizModelBean.getBizModelDim(fieldNumber);
            if (fieldBean == null) {
                continue;
            }
            StringBuilder fieldStr = new StringBuilder();
            String memberNumber = fieldBean.getNumber();
            String memberName ="{}";
            String val = relationHeadVo.getFieldVal() == null ? "" : relationHeadVo.getFieldVal().toString();
            if (relationHeadVo.isMetric()) {
                //  度量行或度量列
                val = cellInfo.getVal() == null ? "" : cellInfo.getVal().toString();
            }
            // 对日期格式标准时间进行转换
            if (relationHeadVo.getFieldVal() != null &&
                    ((RelationTypeEnum.NOTHING).equals(fieldBean.getRelationType()) && (BizModelErDataTypeEnum.DATETIME).equals(fieldBean.getDataType()))) {
                // Plain datetime fields (relation type NOTHING) hold an OLAP date string in the
                // header. It is converted and printed as yyyy/MM/dd. If conversion throws, the raw
                // string is printed instead of failing the dialog.
                try {
                    Date currentDate = OlapDateUtils.olapDateToDate(relationHeadVo.getFieldVal().toString());
                    val = new SimpleDateFormat("yyyy/MM/dd").format(currentDate);
                } catch (Exception ex) {
                    val = relationHeadVo.getFieldVal().toString() ;
                }
            }
            memberName="{"+val+"}";
            fieldStr.append(fieldBean.getNameString()).append(SEPARATOR_SIGN).append(memberNumber).append(MEMNUM_SEPARATOR_MEMNAME).append(memberName).append(DIM_SEPARATOR_DIM2);
            message.append(fieldStr);
        }
        return message.toString();
    }

    /**
     * Produces the first message line. isMultiAndNotExtModel picks the localized
     * multidimensional-model or relational-model label, followed by the model's number and name.
     */
    protected static String getModelInfo(SpreadInput spreadInput) {
        BizModelBean bizModelBean=spreadInput.getService().getBizModelBean();
        StringBuilder info = new StringBuilder();
        String modelType = bizModelBean.isMultiAndNotExtModel()? ResManager.loadKDString("多维模型","CellInfo_0","epm-emr-business",new Object[0]):ResManager.loadKDString("关系模型","CellInfo_3","epm-emr-business",new Object[0]);
        info.append(modelType).append(SEPARATOR_SIGN).append(bizModelBean.getNumber()).append(MEMNUM_SEPARATOR_MEMNAME).append(bizModelBean.getNameString()).append(DIM_SEPARATOR_DIM2);
        return info.toString();
    }

    /**
     * Page selections are merged with hidden selections keyed by field id. A hidden entry replaces
     * a page entry with the same id, but that id keeps its original position in insertion order.
     * Ids the model cannot resolve are dropped. Values may be null and are printed as "{}" by the
     * caller.
     */
    protected static Map<IBizModelDim, RelationModelParam.SelectedItem> createCommonMemberMapByPage(SpreadInput spreadInput) {
        BizModelBean bizModelBean=spreadInput.getService().getBizModelBean();
        Map<IBizModelDim, RelationModelParam.SelectedItem> commonMemberMap = new LinkedHashMap<IBizModelDim, RelationModelParam.SelectedItem>(bizModelBean.getBizModelDimCollection().size());
        Map<Long, RelationModelParam.SelectedItem> pageMap=spreadInput.getService().getParam().getRightAreaDto().getRelationModelParam().getPageMap();
        Map<Long, RelationModelParam.SelectedItem> hideMap=spreadInput.getService().getParam().getRightAreaDto().getRelationModelParam().getHideMap();
        Map<Long, RelationModelParam.SelectedItem>allPageMap=new LinkedHashMap<Long, RelationModelParam.SelectedItem>(pageMap.size()+hideMap.size());
        allPageMap.putAll(pageMap);
        allPageMap.putAll(hideMap);
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry :allPageMap.entrySet()) {
            IBizModelDim bizModelDim =bizModelBean.getBizModelDim(entry.getKey());
            if(bizModelDim!=null){
                commonMemberMap.put(bizModelDim,entry.getValue());
            }
        }
        return commonMemberMap;
    }



}
