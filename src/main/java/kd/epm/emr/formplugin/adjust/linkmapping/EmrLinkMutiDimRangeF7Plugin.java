/*
 * Drives a dialog where the user picks a member range for each of several dimensions, with one
 * grid row per dimension. On creation it reads the model id, business model id and a serialized
 * MutiDimScopeF7Parameter from the form's custom parameters, then builds the rows and prefills any
 * ranges already chosen. Each row keeps readable text in "memscope" and a serialized
 * DimensionVersionScope in the hidden "rowdata" field. Clicking memscope opens a member picker
 * whose callback id carries the row index. On return, both fields of that row are rewritten, and
 * OK sends every row's scope back to the parent.
 */
package kd.epm.emr.formplugin.adjust.linkmapping;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.emr.business.adjust.model.scope.DimensionVersionScope;
import kd.epm.emr.business.adjust.model.scope.MultiScopeF7Result;
import kd.epm.emr.business.adjust.model.scope.MutiDimScopeF7Parameter;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

public class EmrLinkMutiDimRangeF7Plugin extends AbstractEmrBaseFormPlugin {

    /**
     * Key used for the batch row creation, the grid control lookup and the collection read on
     * confirm.
     */
    public static final String ENTRYENTITY = "entryentity";


    @Override
    public void registerListener(EventObject evt){
        super.registerListener(evt);
        // Both keys go through click(); memscope is the entry field whose click opens the picker.
        addClickListeners("memscope","btnok");
    }

    @Override
    public void afterCreateNewData(EventObject evt){
        super.afterCreateNewData(evt);
        Long modelId = (Long) this.getFormCustomParam("model");
        Long bizModelId = (Long) this.getFormCustomParam("bizmodel");
        // The model field is set before the id check, so it holds the passed value even when the
        // form stops early.
        this.getModel().setValue("model",modelId);
        // When either id is missing, the tip is shown and no rows are built, so the grid stays
        // empty.
        if(IDUtils.isNull(modelId) || IDUtils.isNull(bizModelId)){
            this.getView().showTipNotification(ResManager.loadKDString("请传入正确的体系及模型信息。", "EmrLinkMutiDimF7Plugin_1", "epm-emr-formplugin"));
            return;
        }
        MutiDimScopeF7Parameter f7Parameter = getMutiScopeF7Parameter();
        if(f7Parameter == null || f7Parameter.getShowDimScope().isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请传入要加载的维度信息。", "EmrLinkMutiDimF7Plugin_2", "epm-emr-formplugin"));
            return;
        }
        buildDimScope(f7Parameter);
    }

    private void buildDimScope(MutiDimScopeF7Parameter dimScope){
        // All rows are created in one batch, so dfirow addresses them in the iteration order of
        // the map's values; three dimensions give rows 0, 1 and 2.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY,dimScope.getShowDimScope().size());
        int dfirow = 0;
        DimensionVersionScope rowDataScope = null;
        for(long dimId : dimScope.getShowDimScope().values()){
            getModel().setValue("dimension",dimId,dfirow);
            // A dimension with no preselected range keeps a blank memscope and rowdata.
            rowDataScope = dimScope.getDimMemSelectRangeMap().get(dimId);
            if(rowDataScope != null){
                // rowdata is written after memscope, so the clearing in propertyChanged, which
                // reacts to a blank memscope, cannot undo it.
                getModel().setValue("memscope",rowDataScope.toPlantString(),dfirow);
                setRowData(rowDataScope, dfirow);
            }
            dfirow++;
        }
    }


    @Override
    public void  propertyChanged(PropertyChangedArgs args){
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        // Only the first change set entry is read, and its row index picks the row to clear.
        Object newvalue = args.getChangeSet()[0].getNewValue();
        int row = args.getChangeSet()[0].getRowIndex();
        //内容清空，行配置数据清空
        if((newvalue == null || StringUtils.isEmpty(newvalue.toString().trim()))
                && "memscope".equals(key)){
            // With rowdata cleared, getRowData returns null for this row, so btnokClick rejects it
            // until a new range is picked.
            setRowData(null,row);
        }
    }




    @Override
    public void click(EventObject evt){
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key){
            case "memscope" :
                memScopeClick();
                break;
            case "btnok" :
                btnokClick();
                break;
            default:break;
        }
    }

    private void memScopeClick() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // Only the first selected row is handled, and its index goes into the callback id
        // "memscope_<row>" so the result can find its row.
        int selectRowIndex = entryGrid.getSelectRows()[0];
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(this.getModelId());
        // dimension_id is the id behind the row's dimension field and decides which dimension's
        // members the picker lists.
        long dimId = (long) this.getModel().getValue("dimension_id",selectRowIndex);
        MemberF7Parameter f7Param = new EmrMemberF7Parameter(this.getModelId(), dimId);
        BizModelBean bizModelBean = emrModelCache.getBizModelById(this.getBizModelId());
        IBizModelDim relationFieldBean = bizModelBean.getBizModelDim(dimId);
        // The view filter is applied only when the business model's dimension has view ids.
        if (CollectionUtils.isNotEmpty(relationFieldBean.getViewIds())){
            f7Param.setViewFilterList(relationFieldBean.getViewIds());
        }
        DimensionVersionScope rowData = getRowData(selectRowIndex);
        // The picker opens with the row's previous range already selected.
        if(rowData != null){
            f7Param.setSelectedMembers(rowData.getSelectRangeList());
        }
        f7Param.setShowExclude(true);
        f7Param.setLockRangeSelect(false);
        f7Param.setMultiSelect(true);
        f7Param.setShowCustomProperty(true);
        f7Param.setShowCustomPropertyColumn(true);
        f7Param.setBizModelId(getBizModelId());

        //设置常用成员相关
        f7Param.setShowCustomProperty(true);
        // The show type comes from a fresh deserialization of the form parameter; closedCallBack
        // formats the text with the same type.
        f7Param.setShowType(getMutiScopeF7Parameter().getShowType().getValue());
        f7Param.setEnableView(true);
        f7Param.setCanSelectRoot(true);
        f7Param.setVerifyPermission(true);
        //打开F7
        NewF7Utils.openF8(this.getView(),f7Param,new CloseCallBack(this,"memscope_"+selectRowIndex));
    }


    private void btnokClick(){


        // Rows are read from the full data entity, including entries, so every grid row is
        // checked.
        DynamicObjectCollection dc = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        MultiScopeF7Result multiScopeF7Result = new MultiScopeF7Result();
        for (DynamicObject rowData : dc) {
            // seq is 1-based while the row index is 0-based; seq 3 maps to row 2.
            int row = rowData.getInt("seq") - 1;
            DimensionVersionScope scope = getRowData(row);
            // A single row without a non-empty range throws and aborts the whole confirm, so
            // nothing is returned to the parent.
            if(scope != null && !CollectionUtils.isEmpty(scope.getSelectRangeList())){
                multiScopeF7Result.addSelectRangeScope(scope);
            }else {
                throw new KDBizException(ResManager.loadKDString("维度范围为必填项，请录入。", "EmrLinkMutiDimRangeF7Plugin_1", "epm-emr-formplugin"));
            }
        }
        // The result is returned before the dialog closes.
        this.getView().returnDataToParent(multiScopeF7Result);
        this.getView().close();
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        // A cancelled picker, or any return data that is not a MultiF7Result, leaves the row
        // unchanged.
        if(key.startsWith("memscope_") && e.getReturnData() instanceof  MultiF7Result){
            MultiF7Result f7Result = (MultiF7Result) e.getReturnData();
            // For "memscope_4", the split gives "4", which becomes row 4.
            int row = Integer.parseInt(key.split("_")[1]);
            // A new scope is built for the row's dimension, so the picked members replace the old
            // range rather than being added to it.
            DimensionVersionScope rowData = new DimensionVersionScope(getModelId(), getBizModelId(), IDUtils.toLong2(getModel().getValue("dimension_id",row)));
            rowData.addDimeMemRangeList(f7Result.getSelectedMemberList());
            getModel().setValue("memscope",rowData.toPlantString(getMutiScopeF7Parameter().getShowType()),row);
            setRowData(rowData,row);
        }
    }

    public long getBizModelId(){
        // Reads the same "bizmodel" custom parameter that afterCreateNewData checks.
        return IDUtils.toLong2(this.getFormCustomParam("bizmodel"));
    }

    public DimensionVersionScope getRowData(int row){
        String rowmodelcache = (String) getModel().getValue("rowdata",row);
        // An empty or null rowdata gives null, which callers treat as "no range chosen".
        return StringUtils.isEmpty(rowmodelcache) ? null : DimensionVersionScope.deSerializedBytes(rowmodelcache);
    }

    public void setRowData(DimensionVersionScope rowdata,int row){
        // Passing null clears the row's stored scope.
        this.getModel().setValue("rowdata",rowdata ==null ? null : rowdata.toByteSerialized(),row);
    }

    public MutiDimScopeF7Parameter getMutiScopeF7Parameter(){
        // Returns null when "f7_parameter" is absent; otherwise the string is deserialized again
        // on every call.
        return (this.getFormCustomParam("f7_parameter")== null) ? null : (MutiDimScopeF7Parameter)deSerializedBytes((String) this.getFormCustomParam("f7_parameter"));
    }

    
    
}
