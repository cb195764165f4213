/*
 * Dialog for choosing one member for each entity-type dimension of a business model, starting from
 * a map of dimension id to member id. loadPageData builds one entry row per such dimension and
 * pre-fills each row's member from the "owner_selected" parameter. Clicking a row's member text
 * opens a single-select member picker, and the callback writes the chosen name and id into that
 * row. Clearing the text also clears the id. OK returns the dimension-to-member map to the parent
 * and closes the dialog.
 */
package kd.epm.emr.formplugin.dataadjust;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

public class DataAdjustBillOwnerSelectPlugin extends AbstractBaseFormPlugin {
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"btnok", "member_text"});
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadPageData();
    }
    
    @SuppressWarnings("unchecked")
    private void loadPageData() {
        // All three parameters are cast directly, so the caller must pass Longs and a Map.
        // "owner_selected" must not be null whenever the business model has entity dimensions.
        Long modelId = (Long) this.getFormCustomParam("model");
        Long bizModelId = (Long) this.getFormCustomParam("bizmodel");
        Map<Long, Long> selected = (Map<Long, Long>) this.getFormCustomParam("owner_selected");
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = emrModelCache.getBizModelById(bizModelId);
        List<DimensionBean> entityDimList = bizModelBean.getDimensions().stream()
                .map(emrModelCache::getDimensionById)
                .filter(d -> d.getDimType().getDimTypeEnum() == DimTypeEnum.Entity)
                .collect(Collectors.toList());
        // Old rows are removed before rebuilding, so reopening the data never doubles the rows.
        getModel().deleteEntryData("entryentity");
        getModel().getDataEntity(true);
        // The rows are filled between beginInit and endInit, and the grid is redrawn once
        // afterwards with updateView.
        getModel().beginInit();
        if (CollectionUtils.isNotEmpty(entityDimList)) {
            int[] index = getModel().batchCreateNewEntryRow("entryentity", entityDimList.size());
            // batchCreateNewEntryRow returns one index per new row, in order, so index[i] is the
            // row for dimension entityDimList.get(i).
            for (int i = 0; i < index.length; i++) {
                DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity", index[i]);
                if (rowEntity != null) {
                    DimensionBean dimensionBean = entityDimList.get(i);
                    rowEntity.set("dimid", dimensionBean.getId());
                    rowEntity.set("dimnum", dimensionBean.getNumber());
                    rowEntity.set("dimname", dimensionBean.getNameString());
                    Long memberId = selected.get(dimensionBean.getId());
                    if (IDUtils.isNotNull(memberId)) {
                        // The member is resolved by model, dimension number and id. If it is not
                        // found, the row stays empty and the stale id is not carried back.
                        MemberBean memberBeanById = EpbsThreadCache.findMemberBeanById(modelId, dimensionBean.getNumber(), memberId);
                        if (memberBeanById != null) {
                            rowEntity.set("member_text", memberBeanById.getNameString());
                            rowEntity.set("member", memberId);
                        }
                    }
                }
            }
        }
        getModel().endInit();
        getView().updateView("entryentity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opKey = ((Control) evt.getSource()).getKey();
        if ("member_text".equals(opKey)) {
            memberSelect();
        } else if ("btnok".equals(opKey)) {
            doReturnSelectMember();
        }
    }
    
    @SuppressWarnings("unchecked")
    private void doReturnSelectMember() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            // Rows without a member are left out. For example, with two entity dimensions and only
            // one member chosen, the parent gets a one-entry map.
            Map<Long,Long> selected = entryEntity.stream().filter(d -> IDUtils.isNotNull(d.getLong("member")))
                    .collect(Collectors.toMap(d -> d.getLong("dimid"), d -> d.getLong("member")));
            getView().returnDataToParent(selected);
        }
        // The dialog closes even when there are no rows, and in that case nothing is returned.
        getView().close();
    }
    
    private void memberSelect() {
        // The value of the entry field "dimnum" is taken from the entry's current row, so the
        // picker lists members of the clicked row's dimension.
        MemberF7Parameter f7Param = new EmrMemberF7Parameter(getModelId(), ((String)getModel().getValue("dimnum")));
        f7Param.setOrderBy("longnumber");
        f7Param.setEnableView(true);
        f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
        f7Param.setMultiSelect(false);
        f7Param.setLockRangeSelect(true);
        Long selected = (Long)getModel().getValue("member");
        // The row's current member is passed as the initial selection, so the picker opens with it
        // already selected.
        if (IDUtils.isNotNull(selected)) {
            f7Param.setSelectIds(Collections.singleton(selected));
        }
        // The "memberSelect" action id is what closedCallBack checks to send the result to
        // memberSelectCallBack.
        NewF7Utils.openF8(getView(), f7Param, new CloseCallBack(this, "memberSelect"));
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Any other return value, such as none after a cancel, leaves the row unchanged.
        if ("memberSelect".equals(actionId) && event.getReturnData() instanceof MultiF7Result) {
            memberSelectCallBack((MultiF7Result)event.getReturnData());
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the text can be cleared by hand. Nulling the id as well makes doReturnSelectMember
        // drop this dimension.
        if ("member_text".equals(name) && StringUtils.isEmpty((String)e.getChangeSet()[0].getNewValue())) {
            getModel().setValue("member", null);
        }
    }
    
    private void memberSelectCallBack(MultiF7Result multiF7Result) {
        List<EpbsSelectedMember> selectedMembers = multiF7Result.getSelectedMemberList();
        // Multi-select is off, so only the first selected member is used, and an empty result
        // changes nothing.
        if (selectedMembers.size() > 0) {
            getModel().setValue("member_text", selectedMembers.get(0).getName());
            getModel().setValue("member", selectedMembers.get(0).getId());
        }
    }
    
}
