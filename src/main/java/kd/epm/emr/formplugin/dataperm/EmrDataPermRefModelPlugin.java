/*
 * Edits the data permission of one referenced business model, using two parts. The first is a
 * filter grid, whose filter fields and elements are built from the referenced model's fields. The
 * second is an entry grid of per-field visibility checkboxes. Hidden fields arrive as a JSON
 * id-to-number map under REFMODEL_FIELD_VALUE, are shown as unchecked rows, and are written back
 * in the same form by getFormatResultData. receiveMessage calls that method for the queryValidate
 * operation. Dimension-library fields open a member picker, and its result is fed back into the
 * grid. Filter properties of the form "field!number" and "field!name" are rewritten to plain or
 * dotted property paths.
 */
package kd.epm.emr.formplugin.dataperm;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.DecimalEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.IntegerEditElement;
import kd.epm.epbs.business.page.model.LongEditElement;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ControlValIfNullUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.control.FilterGridUtils;
import kd.epm.epbs.formplugin.common.filtergrid.AbstractFilterGridPanelPlugin;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * Reads the model id and referenced model id from the form's custom parameters, and resolves the
 * referenced model's fields from the model cache.
 */
public class EmrDataPermRefModelPlugin extends AbstractFilterGridPanelPlugin implements IConsumerService {

    public static final String REFMODEL_FIELD_VALUE = "refmodel_field_value";

    protected Long getModelId(){
        // The model id from the KEY_MODEL_ID custom parameter.
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    protected Long getRefModelId(){
        // The referenced business model id from the refModelId custom parameter.
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("refModelId"));
    }

    private Collection<BizModelFieldBean> getRefModelFieldBeans(){
        // The referenced model is looked up inside the cache of the current model, so both custom
        // parameters must be set.
        long bizmodelId = getRefModelId();
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        BizModelBean bizModel = emrModelCache.getBizModelById(bizmodelId);
        Map<Long, BizModelFieldBean> relationFieldMap = bizModel.getBizModelFieldMap();
        return relationFieldMap.values();
    }

    @Override
    protected List<Map<String, Object>> initDynamicFilterGrid(GetFilterFieldsParameter getFilterFieldsParameter) {
        // Only main-entity fields are offered. The filter below then limits reference
        // sub-properties.
        getFilterFieldsParameter.setOnlyMainEntityField(true);
        List<Map<String, Object>> resultDataList = super.initDynamicFilterGrid(getFilterFieldsParameter);
        return resultDataList.stream().filter(e->{
            // Plain field names, with no "!", are kept. A name with one "!" survives only for the
            // name or number suffix, so "org!number" stays while "org!level" and "org!a!name" are
            // dropped.
            String[] split = ((String) e.get("fieldName")).split("!");
            if(split.length==1){
                return true;
            }
            // !number !name
            if(split.length>2){
                return false;
            }
            boolean t = split[1].equals("name")||split[1].equals("number");
            if(t){
                Object o = e.get("compareTypes");
                // The kept reference properties get a reduced set of comparison operators.
                e.put("compareTypes", getCompareTypes((Collection<CompareTypeDto>) o));
            }
            return t;
        }).collect(Collectors.toList());
    }

    private Collection<CompareTypeDto> getCompareTypes(Collection<CompareTypeDto> c){
        // Removes the comparison types with these six ids and keeps the rest in their order.
        return c.stream().filter(e->!"37".equals(e.getId())
                && !"9".equals(e.getId())
                && !"21".equals(e.getId())
                && !"36".equals(e.getId())
                && !"19".equals(e.getId())
                && !"65".equals(e.getId())).collect(Collectors.toList());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The visibility rows are built before binding, so the view shows them filled in.
        initFieldPermEntryEntity(getRefModelFieldBeans());
    }

    private void initFieldPermEntryEntity(Collection<BizModelFieldBean> values){
        if(CollectionUtils.isNotEmpty(values)){
            // Creates exactly one entry row per field, in the same order as the loop below fills
            // them.
            getModel().batchCreateNewEntryRow("bizmodelfieldentryentity",values.size());
            int i=0;
            String jsonStr = (String)getView().getFormShowParameter().getCustomParam(REFMODEL_FIELD_VALUE);
            // The map keys are field ids as strings, so each id is converted with +"" before the
            // lookup.
            Map<String,String> map = jsonStr==null? Collections.emptyMap():SerializationUtils.fromJsonString(jsonStr, HashMap.class);
            for(BizModelFieldBean value: values){
                getModel().setValue("field_id", value.getId(),i);
                getModel().setValue("field_number", value.getNumber(),i);
                getModel().setValue("field_name", value.getName(),i);
                // Fields listed in the incoming map are hidden, stored as "0". All others are
                // visible, stored as "1". i advances once per field.
                getModel().setValue("field_visiableperm", map.containsKey(value.getId()+"")?"0":"1",i++);
            }
            // The prefilled values are marked unchanged, so loading does not count as a user edit.
            getModel().setDataChanged(false);
        }
    }

    protected void createElements(Area area) {
        // Builds one filter-grid element per referenced-model field, chosen by its relation type
        // and data type.
        Consumer<BizModelFieldBean> action = field2 -> {
            Element e = null;
            if(RelationTypeEnum.NOTHING == field2.getRelationType()){
                //非维度
                BizModelErDataTypeEnum erTypeEnum = field2.getDataType();
                // Non-dimension fields get an editor matching their numeric or string type. Other
                // data types add no element.
                if(erTypeEnum.isDecimal()){
                    e = getDynamicElememt(field2.getNameString(), field2.getNumber(), "", DecimalEditElement.class);
                }else if(erTypeEnum == BizModelErDataTypeEnum.INTEGER){
                    e = getDynamicElememt(field2.getNameString(), field2.getNumber(), "", IntegerEditElement.class);
                }else if(erTypeEnum == BizModelErDataTypeEnum.LONG){
                    e = getDynamicElememt(field2.getNameString(), field2.getNumber(), "", LongEditElement.class);
                }else if(erTypeEnum.isString()){
                    e = getDynamicElememt(field2.getNameString(), field2.getNumber(), "", TextEditElement.class);
                }
            }else if(RelationTypeEnum.DIMLIB == field2.getRelationType() || RelationTypeEnum.MODEL == field2.getRelationType()){
                // Dimension and model references get two text elements: a number one, keyed
                // "!number", and a name one, keyed with the lowercased number plus "!name".
                area.addElement(getDynamicElememt(field2.getNameString()+"."+ ControlValIfNullUtil.getNumberLocaleString(), field2.getNumber()+"!number", null, TextEditElement.class));
                e = getDynamicElememt(field2.getNameString()+"."+ControlValIfNullUtil.getNameLocaleString(), field2.getNumber().toLowerCase()+"!name", null, TextEditElement.class);
            }else{
                //特殊类型字段
                e = getDynamicElememt(field2.getNameString(), field2.getNumber(), "", TextEditElement.class);
            }
            if(null != e){
                area.addElement(e);
            }
        };
        // 属性字段
        getRefModelFieldBeans().forEach(action);
    }

    @Override
    public EpbsOperationResult getFormatResultData() {
        // Hidden fields are added only when the base result succeeded.
        EpbsOperationResult res = super.getFormatResultData();
        if(res.isSuccess()){
            // 1.2、隐藏字段
            DynamicObjectCollection dys = getModel().getEntryEntity("bizmodelfieldentryentity");
            Map<Long,String> map = new HashMap<>(16);
            if(!dys.isEmpty()){
                dys.forEach(dy->{
                    // An unchecked visibility box marks the field as hidden.
                    if(! dy.getBoolean("field_visiableperm")){
                        map.put(dy.getLong("field_id"),dy.getString("field_number"));
                    }
                });
            }
            // The key is written only when at least one field is hidden, so reading nothing back
            // in initFieldPermEntryEntity means all fields are visible.
            if(!map.isEmpty()){
                // The base result data is expected to be a map. A new map is created when it is
                // null.
                Map<String,Object> mapres = (Map<String,Object>) res.getData();
                if(mapres == null){
                    mapres = new HashMap<>();
                    res.setData(mapres);
                }
                mapres.put(REFMODEL_FIELD_VALUE, SerializationUtils.toJsonString(map));
            }
        }
        return res;
    }

    public  EpbsOperationResult  receiveMessage(IContext context){
        // Only queryValidate triggers validation. Any other operation gets a default
        // EpbsOperationResult.
        if("queryValidate".equals(context.getOpKey())){
            return getFormatResultData();
        }
        return new EpbsOperationResult();
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        super.beforeF7Select(event);
        String fieldName = event.getFieldName();
        // Grid field names look like "field.property". Only names with a dot are matched,
        // case-insensitively, against field numbers.
        String[] split = fieldName.split("\\.");
        if(split.length > 1){
            Optional<BizModelFieldBean> first = getRefModelFieldBeans().stream().filter(e -> e.getNumber().equalsIgnoreCase(split[0])
            ).findFirst();
            // Only dimension-library fields replace the standard picker with a member picker.
            if(first.isPresent() && first.get().getRelationType() == RelationTypeEnum.DIMLIB) {
                QFilter qFilter = null;
                if (null == qFilter) {
                    // Limits the members offered to the field's configured views.
                    qFilter = new QFilter("view", "in", first.get().getViewIds());
                } else {
                    qFilter.or(new QFilter("view", "in", first.get().getViewIds()));
                }
                // Cancelling the event suppresses the default F7, so only the member picker opens.
                event.setCancel(true);
                MemberF7Parameter f7Param = new EmrMemberF7Parameter(getModelId(), first.get().getDimensionId());
                f7Param.setOrderBy("longnumber");
                //显示自定义属性列
                f7Param.setShowCustomProperty(true);
                //显示视图
                f7Param.setEnableView(true);
                f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
                f7Param.setMultiSelect(event.isMulti());
                f7Param.addCustomCommFilter(qFilter);
                // Values already in this grid row are preselected in the picker.
                Set<Long> selectIds = FilterGridUtils.getSelectIds((FilterGrid) getView().getControl("filtergridap"),fieldName , event.getRowIndex());
                if (CollectionUtils.isNotEmpty(selectIds)) {
                    f7Param.setSelectIds(selectIds);
                }
                // The callback action id lets closedCallBack route the result back to the grid
                // field that opened the picker.
                NewF7Utils.openF8(this.getView(), f7Param, new CloseCallBack(this, FilterGridUtils.getCloseCallBackActionId(event)));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only member-picker results are converted here. Other callbacks are left to the
        // superclass.
        if (closedCallBackEvent.getReturnData() != null&&closedCallBackEvent.getReturnData() instanceof MultiF7Result) {

            ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
            MultiF7Result res = (MultiF7Result) closedCallBackEvent.getReturnData();
            res.getSelectedMemberList().forEach(e -> {
                ListSelectedRow listSelectedRow = new ListSelectedRow(e.getId(), true);
                listSelectedRow.setName(e.getName());
                listSelectedRow.setNumber(e.getNumber());
                listSelectedRows.add(listSelectedRow);
            });
            // The members are rewrapped as selected list rows so the filter grid can apply them as
            // it does a standard F7 return.
            ClosedCallBackEvent c = new ClosedCallBackEvent(closedCallBackEvent.getSource(), closedCallBackEvent.getActionId(), listSelectedRows);
            c.setView(getView());
            ((FilterGrid) getView().getControl("filtergridap")).closedCallBack(c);
        }
    }

    @Override
    protected QFilter formatQfilter(FilterCondition filterCondition) {
        QFilter qFilter = super.formatQfilter(filterCondition);
        // Nested filters are rewritten first, then the top-level filter, so every property in the
        // tree is converted.
        for(QFilter.QFilterNest e :qFilter.getNests(true)){
            formatQfilter(e.getFilter());
        }
        formatQfilter(qFilter);
        return qFilter;
    }

    private void formatQfilter(QFilter qf){
        // "org!number" becomes "org", and "org!name" becomes "org.name". Properties without "!"
        // are left as they are.
        if (qf.getProperty().contains("!")){
            qf.__setProperty(qf.getProperty().replace("!number","").replace("!","."));
        }
    }
}
