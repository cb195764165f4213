/*
 * Drives the edit form of an index info record and picks one of two entry grids by the business
 * model's type. In beforeBindData it reads the business model and checks isMultiAndNotExtModel,
 * which picks the member grid "multlist" or the relation grid "relationlist". It then fills the
 * member-name column of existing rows from the member cache. When the form opens in ADDNEW with a
 * JSON "emrIndexInfoBean" custom parameter, jumpAutoAdd prefills the header and creates entry rows
 * from that bean. Before an operation the number and business model are validated; after a
 * successful one a log is written, "emr_index_info_ok" goes back to the parent and the form
 * closes. Every cache lookup and the "indextype" F7 filter go through getModelId, which reads the
 * "KEY_MODEL_ID" custom parameter.
 */
package kd.epm.emr.formplugin.index;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.common.importscheme.LongUtil;
import kd.epm.emr.common.index.IndexScopeEnum;
import kd.epm.emr.formplugin.index.bean.EmrIndexInfoBean;
import kd.epm.emr.formplugin.index.bean.EmrIndexMemberScopeBean;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * Implements BeforeF7SelectListener so the plugin itself can receive the selection event of the
 * "indextype" field.
 */
public class EmrIndexInfoEditPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {


    /**
     * Hooks beforeF7Select onto the "indextype" basedata field, so every opening of its selection
     * list passes through the model filter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit datasetBasedata = this.getControl("indextype");
        datasetBasedata.addBeforeF7SelectListener(this);
    }
    /**
     * Limits the selectable rows to those whose "model" equals the current model id. The cast
     * assumes the F7 opens a list form, since only ListShowParameter offers the list filter
     * parameter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Long modelId = this.getModelId();
        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();

        QFilter filter = new QFilter("model","=",modelId);
        formShowParameter.getListFilterParameter().setFilter(filter);
    }

    /**
     * Resolves the model and business model, switches which grid is shown, names the members of
     * existing rows, and in ADDNEW runs the autofill last. Any exception is rethrown as
     * KDBizException with "error:" followed by the exception text.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        try {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            OperationStatus status = formShowParameter.getStatus();
            Long modelId = getModelId();
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
            // Taken from the bean (ADDNEW) or the form's "bizmodel" field, and that value is what
            // the business model lookup below receives.
            Long bizModelId = 0L;
            // In ADDNEW the bean's model id replaces the one from getModelId and is what
            // jumpAutoAdd later writes to "model". epbsModelCache was already loaded for the
            // getModelId value, and every dimension lookup here uses that cache.
            if (status.equals(OperationStatus.ADDNEW)) {
                String emrIndexInfoBeanStr = (String) getView().getFormShowParameter().getCustomParam("emrIndexInfoBean");
                if (emrIndexInfoBeanStr != null) {
                    EmrIndexInfoBean emrIndexInfoBean = JSON.parseObject(emrIndexInfoBeanStr, EmrIndexInfoBean.class);
                    modelId=emrIndexInfoBean.getModelId();
                    bizModelId=emrIndexInfoBean.getBizModelId();
                }
            }else if (status.equals(OperationStatus.VIEW)) {
                // In VIEW the confirm button and toolbar are hidden. The dimension id of every
                // "indexdims" row is copied into the multi-select "muldims", so saved rows with
                // d_dimension 11 and 12 show as [11, 12].
                getView().setVisible(false,"btnsure","advcontoolbarap");
                DynamicObject bizmodel =(DynamicObject) getModel().getValue("bizmodel");
                bizModelId = bizmodel.getLong("id");

                DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection("indexdims");
                List<Long> dimIds=new ArrayList<>(dynamicObjectCollection.size());
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dimIds.add(dynamicObject.getLong("d_dimension"));
                }
                getModel().setValue("muldims",dimIds.toArray());
            }
            // Reached with 0 in EDIT or other statuses, or in ADDNEW without the bean parameter.
            // In that case the form's "bizmodel" field is read. If that field is empty the id
            // stays 0 and the lookup below receives 0.
            if (bizModelId == 0L) {
                DynamicObject bizmodel = (DynamicObject) getModel().getValue("bizmodel");
                if (bizmodel != null) {
                    bizModelId = bizmodel.getLong("id");
                }
            }
            // When no business model is found, bizModelById is null and the relation layout below
            // is used.
            BizModelBean bizModelById = epbsModelCache.getBizModelById(bizModelId);
             // For a multi, non-extension model, "multlist" is shown read-only and the relation
             // grid and "flexpanelap4" are hidden. Each existing row's member id is wrapped in a
             // fresh bean only so fillMultName can look up its name. rowIndex follows the
             // collection order, so each name lands in its own row.
             if (bizModelById != null && bizModelById.isMultiAndNotExtModel()) {
                getView().setEnable(false,"multlist");
                getView().setVisible(false,"relationlist","flexpanelap4");
                getView().setVisible(true,"multlist");
                 DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("multlist");
                 int rowIndex=0;
                 for (DynamicObject dynamicObject : entryEntity) {
                     DynamicObject dim = (DynamicObject) dynamicObject.get("m_dimension");
                     DimensionBean dimension = epbsModelCache.getDimensionById(dim.getLong("id"));
                     EmrIndexMemberScopeBean emrIndexMemberScopeBean = new EmrIndexMemberScopeBean();
                     emrIndexMemberScopeBean.setMemberId(dynamicObject.getLong("m_memberid"));
                     fillMultName(epbsModelCache, dimension, emrIndexMemberScopeBean, rowIndex);
                     rowIndex++;
                 }

            } else {
                // Relation layout: "relationlist" and "flexpanelap4" are disabled and "multlist"
                // is hidden. Each row's r_dimension and r_memberid drive the name lookup. A row
                // whose dimension is not in the cache gets no name, because fillRelationName skips
                // a null dimension.
                getView().setEnable(false,"relationlist","flexpanelap4");
                getView().setVisible(false,"multlist");
                 getView().setVisible(true,"relationlist");
                  DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("relationlist");
                int rowIndex=0;
                for (DynamicObject dynamicObject : entryEntity) {
                    DynamicObject field=(DynamicObject)dynamicObject.get("r_fieldid");
                    Long dimId = dynamicObject.getLong("r_dimension");
                    Long memberId = dynamicObject.getLong("r_memberid");
                    DimensionBean dimension = epbsModelCache.getDimensionById(dimId);
                    fillRelationName(rowIndex, dimension, memberId);
                    rowIndex++;
                }

             }
            // Runs after the grids are switched, so rows created by jumpAutoAdd land in the grid
            // just made visible. The bean string is read from the custom parameters a second time.
            if (status.equals(OperationStatus.ADDNEW)) {
            String emrIndexInfoBeanStr = (String) getView().getFormShowParameter().getCustomParam("emrIndexInfoBean");
                if (emrIndexInfoBeanStr != null) {
                    jumpAutoAdd(emrIndexInfoBeanStr, bizModelById, modelId, epbsModelCache);
                }
            }

        } catch (Exception ex) {
            throw new KDBizException("error:"+ex);
        }
    }
    /**
     * Locks the fields it prefills, then sets "source" to "1" and copies template, business model,
     * point and model. It branches on the same isMultiAndNotExtModel test as beforeBindData, so
     * the filled grid matches the visible one. bizModelById must be non-null, because getId and
     * isMultiAndNotExtModel are called on it.
     */
    private void jumpAutoAdd(String emrIndexInfoBeanStr,BizModelBean bizModelById,Long modelId,EpbsModelCache epbsModelCache){
        this.getView().setEnable(false, new String[]{"template", "bizmodel", "source","point","muldims"});
        this.getView().setVisible(false, new String[]{"advcontoolbarap"});

        EmrIndexInfoBean emrIndexInfoBean = JSON.parseObject(emrIndexInfoBeanStr,EmrIndexInfoBean.class);
        this.getModel().setValue("source", "1");
        this.getModel().setValue("template", emrIndexInfoBean.getTemplateId());
        this.getModel().setValue("bizmodel", bizModelById.getId());
        this.getModel().setValue("point", emrIndexInfoBean.getPoint());
        this.getModel().setValue("model", modelId);
        if (bizModelById.isMultiAndNotExtModel()) {
            doMutlJumpAutoAdd(emrIndexInfoBean, epbsModelCache);
        } else {
            doRelJumpAutoAdd(emrIndexInfoBean, epbsModelCache);
        }
    }

    /**
     * Builds "relationlist" in two passes. First comes one row per relation member, with condition
     * IN and the bean's own scope. Then one row per view-point entry, with condition EQUAL and
     * scope ONLY. After that it adds the dimension rows, fills "muldims" and sets "valfield".
     */
    private void doRelJumpAutoAdd(EmrIndexInfoBean emrIndexInfoBean, EpbsModelCache epbsModelCache) {
        List<EmrIndexMemberScopeBean> relationMembers = emrIndexInfoBean.getRelationMembers();
        for (EmrIndexMemberScopeBean emrIndexMemberScopeBean : relationMembers) {
            int rowIndex = getModel().createNewEntryRow("relationlist");
            DimensionBean dimension=null;
            // The dimension number of a relation member is optional. When it is null, r_dimension
            // is left unset and dimension stays null, so no member name is written for that row.
            if (emrIndexMemberScopeBean.getDimNumber() != null) {
                 dimension = epbsModelCache.getDimension(emrIndexMemberScopeBean.getDimNumber());
                getModel().setValue("r_dimension",dimension.getId(),rowIndex);
            }
            getModel().setValue("r_fieldid",emrIndexMemberScopeBean.getFieldId(),rowIndex);
            getModel().setValue("r_condition", IndexScopeEnum.IN.getValue(),rowIndex);

            getModel().setValue("r_membernumber", emrIndexMemberScopeBean.getMemberNumber(), rowIndex);
            getModel().setValue("r_memberid", emrIndexMemberScopeBean.getMemberId(), rowIndex);
            getModel().setValue("r_scope", emrIndexMemberScopeBean.getScope(), rowIndex);
            fillRelationName(rowIndex, dimension, emrIndexMemberScopeBean.getMemberId());
        }
        Map<String, EmrIndexMemberScopeBean> viewpointmemberMap = emrIndexInfoBean.getViewpointmembentry();
        //等于的数据
        Set<Map.Entry<String, EmrIndexMemberScopeBean>> emrIndexMemberScopeBeanEntrySet = viewpointmemberMap.entrySet();
        for (Map.Entry<String, EmrIndexMemberScopeBean> emrIndexMemberScopeBeanEntry : emrIndexMemberScopeBeanEntrySet) {
            EmrIndexMemberScopeBean value = emrIndexMemberScopeBeanEntry.getValue();
            // The map key is a dimension number, resolved through getDimension. Its id, not the
            // number, goes into r_dimension.
            DimensionBean dimension = epbsModelCache.getDimension(emrIndexMemberScopeBeanEntry.getKey());

            int rowIndex = getModel().createNewEntryRow("relationlist");
            getModel().setValue("r_dimension", dimension.getId(), rowIndex);
            getModel().setValue("r_fieldid", value.getFieldId(), rowIndex);
            getModel().setValue("r_condition", IndexScopeEnum.EQUAL.getValue(), rowIndex);

            getModel().setValue("r_membernumber", value.getMemberNumber(), rowIndex);
            getModel().setValue("r_memberid", value.getMemberId(), rowIndex);
            getModel().setValue("r_scope", RangeEnum.ONLY.getIndex(), rowIndex);
            Long memberId = value.getMemberId();
            fillRelationName(rowIndex, dimension, memberId);
        }

        // Ids are collected in row order, page members first, then page dimensions. Page members
        // ["A"] and page dims ["B","C"] give three "indexdims" rows and muldims [id(A), id(B),
        // id(C)]. A number present in both lists gives two rows.
        List<Long>ids=new ArrayList<>(16);
        List<String> pagemembentry = emrIndexInfoBean.getPagemembentry();
        for (String dimNum : pagemembentry) {
            int rowIndex = getModel().createNewEntryRow("indexdims");
            DimensionBean dimension = epbsModelCache.getDimension(dimNum);
            getModel().setValue("d_dimension", dimension.getId(), rowIndex);
            ids.add(dimension.getId());
            }
        List<String> pageDims = emrIndexInfoBean.getPageDims();
        for (String dimNum : pageDims) {
            int rowIndex = getModel().createNewEntryRow("indexdims");
            DimensionBean dimension = epbsModelCache.getDimension(dimNum);
            getModel().setValue("d_dimension",dimension.getId(),rowIndex);
            ids.add(dimension.getId());
        }
        getModel().setValue("valfield", emrIndexInfoBean.getValFeildId());
        getModel().setValue("muldims",ids.toArray());
    }

    /**
     * Fills "multlist" the way doRelJumpAutoAdd fills the relation grid. Row-column members and
     * view-point members both get condition EQUAL, and no field id or scope is written. "valfield"
     * is not set on this path.
     */
    private void doMutlJumpAutoAdd(EmrIndexInfoBean emrIndexInfoBean, EpbsModelCache epbsModelCache) {
        Map<String, EmrIndexMemberScopeBean> rcDimMemMap = emrIndexInfoBean.getRcDimMemMap();
        for (Map.Entry<String, EmrIndexMemberScopeBean> emrIndexMemberScopeBeanEntry: rcDimMemMap.entrySet()) {
            EmrIndexMemberScopeBean value = emrIndexMemberScopeBeanEntry.getValue();
            int rowIndex = getModel().createNewEntryRow("multlist");
            DimensionBean dimension = epbsModelCache.getDimension(emrIndexMemberScopeBeanEntry.getKey());
            getModel().setValue("m_dimension", dimension.getId(), rowIndex);

            getModel().setValue("m_condition", IndexScopeEnum.EQUAL.getValue(), rowIndex);
            getModel().setValue("m_membernumber", value.getMemberNumber(), rowIndex);
            getModel().setValue("m_memberid", value.getMemberId(), rowIndex);
            fillMultName(epbsModelCache, dimension, value, rowIndex);
        }
        Map<String, EmrIndexMemberScopeBean> viewpointmemberMap = emrIndexInfoBean.getViewpointmembentry();
        Set<Map.Entry<String, EmrIndexMemberScopeBean>> emrIndexMemberScopeBeanEntrySet = viewpointmemberMap.entrySet();
        for (Map.Entry<String, EmrIndexMemberScopeBean> emrIndexMemberScopeBeanEntry : emrIndexMemberScopeBeanEntrySet) {
            EmrIndexMemberScopeBean value = emrIndexMemberScopeBeanEntry.getValue();
            int rowIndex = getModel().createNewEntryRow("multlist");
            DimensionBean dimension = epbsModelCache.getDimension(emrIndexMemberScopeBeanEntry.getKey());
            getModel().setValue("m_dimension", dimension.getId(), rowIndex);
            getModel().setValue("m_condition", IndexScopeEnum.EQUAL.getValue(), rowIndex);
            getModel().setValue("m_membernumber", value.getMemberNumber(), rowIndex);
            getModel().setValue("m_memberid",value.getMemberId(),rowIndex);
            fillMultName(epbsModelCache, dimension, value, rowIndex);
        }
        // Same ordering as the relation path: "pagemembentry" dimensions first, then "pageDims",
        // each adding one "indexdims" row and one id to "muldims".
        List<Long>ids=new ArrayList<>(16);
        List<String> pagemembentry = emrIndexInfoBean.getPagemembentry();
        for (String dimNum : pagemembentry) {
            int rowIndex = getModel().createNewEntryRow("indexdims");
            DimensionBean dimension = epbsModelCache.getDimension(dimNum);
            getModel().setValue("d_dimension",dimension.getId(),rowIndex);
            ids.add(dimension.getId());
        }
        List<String> pageDims = emrIndexInfoBean.getPageDims();
        for (String dimNum : pageDims) {
            int rowIndex = getModel().createNewEntryRow("indexdims");
            DimensionBean dimension = epbsModelCache.getDimension(dimNum);
            getModel().setValue("d_dimension",dimension.getId(),rowIndex);
            ids.add(dimension.getId());
        }
        getModel().setValue("muldims",ids.toArray());

    }

    /**
     * Looks the member up by id in the member cache for the pair (getModelId, dimension id) and
     * writes its name to m_membername of the given row. The member must be found there for a name
     * to be written.
     */
    private void fillMultName(EpbsModelCache epbsModelCache, DimensionBean dimension, EmrIndexMemberScopeBean value, int rowIndex) {
        DimensionBean dimensionById = epbsModelCache.getDimensionById(dimension.getId());
        MemberBean member = EpbsMemberCacheHelper.get(getModelId(), dimension.getId()).getMember(value.getMemberId());
        getModel().setValue("m_membername", member.getName(), rowIndex);
    }

    /**
     * Same lookup as fillMultName but writes r_membername. A null dimension leaves the row's name
     * column untouched.
     */
    private void fillRelationName(int rowIndex, DimensionBean dimension, Long memberId) {
        if (null!=dimension) {
            MemberBean member = EpbsMemberCacheHelper.get(getModelId(), dimension.getId()).getMember(memberId);
            getModel().setValue("r_membername", member.getName(),rowIndex);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * The checks do not depend on the operate key. In order they are: number format, duplicate
     * number, then business model present. The first failure shows a tip, cancels the operation
     * and returns, so later checks do not run.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate=(FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        Object number1 = getModel().getValue("number");
        String number = (String) number1;
      if (!NumberRuleUtils.checkNumber(number)) {
            getView().showTipNotification(NumberRuleUtils.getMessage());
            args.setCancel(true);
            return;
        }
        // The existence query runs in every status but cancels only in ADDNEW. An edited record
        // keeping a number that is already stored is not blocked.
        QFilter filter = new QFilter("number", "=", String.valueOf(number));
        boolean existRepeatNumber = QueryServiceHelper.exists("emr_index_info", new QFilter[]{filter});
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.ADDNEW) && existRepeatNumber) {
            // The loaded resource text holds a %s placeholder that String.format fills with the
            // entered number.
            getView().showTipNotification(String.format(ResManager.loadKDString("”%s“编码重复。", "EmrIndexTypePlugin_1", "epm-epbs-formplugin", new Object[0]), number));
            args.setCancel(true);
            return;
        }
        DynamicObject bizModel = (DynamicObject) getModel().getValue("bizmodel");
        if ( bizModel == null) {
            getView().showTipNotification(String.format(ResManager.loadKDString("业务模型不能为空。", "EmrIndexInfoEditPlugin_2", "epm-epbs-formplugin", new Object[0]), number));
            args.setCancel(true);
            return;
        }



    }

    /**
     * Only a non-null, successful result leads to logging, returning data and closing. A failed or
     * missing result leaves the form open.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The log entry and the "emr_index_info_ok" return value are produced only on success. The
        // form closes only after a successful operation.
        OperationResult operationResult =afterDoOperationEventArgs.getOperationResult();
        if (operationResult!=null){
            if (operationResult.isSuccess()){
                String number = (String) getModel().getValue("number");
                long modelId = this.getModelId();
                //操作日志使用
                String appNum=ModelCacheHelper.getModel(modelId).getSrcAppNum().toLowerCase(Locale.ENGLISH);
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                // ADDNEW logs an ADD entry and EDIT logs an UPDATE entry. Any other status writes
                // no log but still returns the marker and closes.
                if (status.equals(OperationStatus.ADDNEW)) {
                    OperationLogUtil.writeLog(appNum, getView().getEntityId(),
                            OperationTypeEnum.ADD, OperationMsgUtil.getSaveSucTipWithNumber(number));
                } else if (status.equals(OperationStatus.EDIT)) {
                    OperationLogUtil.writeLog(appNum, getView().getEntityId(),
                            OperationTypeEnum.UPDATE, OperationMsgUtil.getSaveSucTipWithNumber(number));
                }
               // Data is returned before close so the parent's close callback can see the
               // "emr_index_info_ok" marker.
               this.getView().returnDataToParent("emr_index_info_ok");
               this.getView().close();
            }

        }

    }

    /**
     * Reads the "KEY_MODEL_ID" custom parameter and converts it with LongUtil.toLong. Callers
     * invoke this again each time rather than keeping the value in a field.
     */
    @Override
    public long getModelId() {
        long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        return modelId;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();

    }
}
