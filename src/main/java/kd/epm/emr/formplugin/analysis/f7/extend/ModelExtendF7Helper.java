/*
 * Builds and keeps in step the F7 selector controls that a form creates at runtime from a
 * model-extension description. initPanel creates one element per field, places them in an area,
 * disables read-only ones and stores a serialized list of control descriptors in the page cache.
 * Later calls (registerListener, click, beforeF7Select, propertyChanged, setValue) read that list
 * back and find a control by the field id parsed out of its sign, so initPanel must run first. The
 * members selected for each field are serialized into the page cache and sent to the parent view
 * as a message. A cache flag is raised while a selection result is applied so that propertyChanged
 * ignores the value changes this causes.
 */
package kd.epm.emr.formplugin.analysis.f7.extend;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendControlF7Dto;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendControlF7Item;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendControlF7ItemValue;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendControlItem;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendF7Finish;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendF7Input;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendF7ItemInput;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendInfo;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

/**
 * 模型扩展f7的辅助方法
 */
public class ModelExtendF7Helper {


    /**
     * 注册监听
     */
    public static void registerListener(AbstractFormPlugin plugin, BeforeF7SelectListener listener) {
        // Reads the list that initPanel cached; if this runs before initPanel, the list is empty
        // and no listener is registered.
        List<ModelExtendControlF7Item> f7List = getF7List(plugin.getPageCache());
        // Multi-select controls open their selector through a click listener; single-select
        // controls are BasedataEdit fields that get the before-select listener instead.
        List<ModelExtendControlF7Item> f7MutiList = getF7List(f7List,false);
        if (f7MutiList.size() > 0) {
            plugin.addClickListeners(f7MutiList.stream().map(m -> m.getF7Sign()).toArray(String[]::new));
        }

        List<ModelExtendControlF7Item> f7SingleList = getF7List(f7List,true);
        for (ModelExtendControlItem control : f7SingleList) {
            BasedataEdit dimDataEdit = plugin.getControl(control.getF7Sign());
            if (dimDataEdit != null) {
                dimDataEdit.addBeforeF7SelectListener(listener);
            }
        }
    }

    /**
     * f7按钮点击
     */
    public static boolean click(AbstractFormPlugin plugin, String key) {
        // Any non-empty key returns true, even if it lacks the F7 prefix; only prefixed keys open
        // a selector.
        if (StringUtils.isEmpty(key)) {
            return false;
        }

        if (key.startsWith("emr_f7_")) {
            // For example, "emr_f7_mutil42_1700000000000" yields field id 42, which openSelect
            // looks up in the cached list.
            Long fieldId = getFieldIdBySign(key);
            openSelect(plugin, fieldId);
        }
        return true;
    }

    /**
     * f7弹框关闭callback
     */
    public static void closedCallBack(DynamicPage page, ClosedCallBackEvent evt){

        String actionId = evt.getActionId();
        // Both single and multi callback ids from getF7Callback start with this prefix, so both
        // kinds are handled here.
        if (actionId != null && actionId.startsWith("emr_f7_select_callback_")){
            Object returnData = evt.getReturnData();
            if(returnData==null){
                return;
            }
            try {
                // Raises the flag that makes propertyChanged return early while the result is
                // written. The finally block lowers it even if the callback throws.
                setLockInitMuiltModePropertyChanged(page.getPlugin().getPageCache(), true);
                if (evt.getReturnData() instanceof MultiF7Result) {
                    EMRF7Helper.closedCallBack(page,evt);
                }
            } catch (Exception ex) {
                throw ex;
            } finally {
                setLockInitMuiltModePropertyChanged(page.getPlugin().getPageCache(), false);
            }
        }
    }

    public static void beforeF7Select(AbstractFormPlugin plugin, BeforeF7SelectEvent evt){

        // Only BasedataEdit sources carry an F7 sign as their key.
        if (!(evt.getSource() instanceof BasedataEdit)) {
            return;
        }
        BasedataEdit bs = (BasedataEdit) evt.getSource();
        String key = bs.getKey();
        if(key!=null && key.startsWith("emr_f7_")){
                Long filedId = getFieldIdBySign(key);
                ModelExtendControlF7Item controlItem = getF7Item(plugin.getPageCache(),filedId);
                // A sign with no matching cached control leaves the event unchanged.
                if(controlItem==null){
                    return;
                }
                EMRF7Helper.beforeF7Select(plugin,evt);
            }
    }

    public static void propertyChanged(AbstractFormPlugin plugin, PropertyChangedArgs evt){

        String f7Sign = evt.getProperty().getName();

        if (f7Sign != null && f7Sign.startsWith("emr_f7_")) {

            // Value changes made while a selection result is being applied are skipped here.
            if (getLockInitMuiltModePropertyChanged(plugin.getPageCache())) {
                return;
            }

            Long fieldId = getFieldIdBySign(f7Sign);
            ModelExtendControlF7Item controlItem = getF7Item(plugin.getPageCache(),fieldId);
            if(controlItem==null){
                return;
            }
            ModelExtendInfo displayInfo = controlItem.getDisplayInfo();
            // Multi-select controls hold only a display string, so the cached member list is
            // cleared only when that string becomes empty. Other edits to it are ignored here.
            if (f7Sign.startsWith("emr_f7_mutil")) {
                Object val = plugin.getView().getModel().getValue(f7Sign);
                if ("".equals(val)){
                    setMemberList(plugin, fieldId, new ArrayList<>(1));
                }
            } else {
                // Single-select: the value is a DynamicObject whose id is resolved to a member,
                // giving a list of zero or one member.
                List<MemberDisplayInfo> memberList = new ArrayList<>(1);
                Object val = plugin.getView().getModel().getValue(f7Sign);
                if(val instanceof DynamicObject){
                    Long memberId = FormHelper.getFormControlValueLong(plugin.getView().getModel().getValue(f7Sign));
                    if (LongUtil.isvalidLong(memberId)) {
                        MemberDisplayInfo MemberDisplayInfo = EMRF7Helper.getMemberById(displayInfo, fieldId, memberId);
                        if (MemberDisplayInfo != null) {
                            memberList.add(MemberDisplayInfo);
                        }
                    }
                }
                // An empty list removes the cache entry but still notifies the parent view.
                setMemberList(plugin, fieldId, memberList);
            }
        }
    }

    /**
     * Millisecond timestamp; two signs made for the same field in the same millisecond would be
     * equal.
     */
    public static String getRandomString() {
        return new Date().getTime()+"";
    }

    public static boolean getLockInitMuiltModePropertyChanged(IPageCache pageCache){
        // Stored as "1" or "0"; a missing entry reads as false.
        return "1".equalsIgnoreCase(pageCache.get("lockModelExtendF7HelperPropertyChanged"));
    }
    public static void setLockInitMuiltModePropertyChanged(IPageCache pageCache,boolean isLcok){
        pageCache.put("lockModelExtendF7HelperPropertyChanged", isLcok?"1":"0");
    }
    /**
     * 获得控件对应的key
     */
    public static String getF7Sign(Long fieldId,boolean isSingle) {
        // Formats: "emr_f7_<id>_<ms>" or "emr_f7_mutil<id>_<ms>". The multi prefix itself begins
        // with "emr_f7_", so startsWith("emr_f7_") matches both kinds.
        String f7Sign = "";
        if(isSingle){
            f7Sign = "emr_f7_" + fieldId+"_"+ getRandomString();
        }else{
            f7Sign = "emr_f7_mutil" + fieldId+"_"+ getRandomString();
        }
        return f7Sign;
    }

    /**
     * 从f7的唯一标识获得字段id
     */
    public static Long getFieldIdBySign(String f7Sign) {
        if (StringUtils.isEmpty(f7Sign)) {
            return 0L;
        }
        // The longer multi prefix is removed first; otherwise removing "emr_f7_" would leave
        // "mutil42_...". Example: "emr_f7_mutil42_1700000000000" becomes "42_1700000000000", then
        // "42".
        String last = f7Sign.replace("emr_f7_mutil", "")
                .replace("emr_f7_", "");
        int index = last.indexOf("_");
        // With no underscore, or one at position 0, the whole remainder is converted.
        if(index>0){
            last = last.substring(0,index);
        }
        return TypeUtils.convertToLong(last);
    }

    /**
     * 获取f7的回调
     */
    public static String getF7Callback(Long fieldId,boolean isSingle) {
        // Callback ids carry no timestamp, so the field id is the entire suffix.
        String f7Sign = "";
        if(isSingle){
            f7Sign = "emr_f7_select_callback_" + fieldId;
        }else{
            f7Sign = "emr_f7_select_callback_mutil" + fieldId;
        }
        return f7Sign;
    }

    public static Long getFieldIdByF7Callback(String actionId) {
        if (StringUtils.isEmpty(actionId)) {
            return 0L;
        }
        // Longer prefix first again: "emr_f7_select_callback_mutil7" becomes "7".
        String last = actionId.replace("emr_f7_select_callback_mutil", "")
                .replace("emr_f7_select_callback_", "");
        return TypeUtils.convertToLong(last);
    }

    /**
     * 判断是否是单选
     */
    public static boolean isSingleF7(String f7Sign) {
        // An empty sign counts as single-select.
        if (StringUtils.isEmpty(f7Sign)) {
            return true;
        }
        return !f7Sign.startsWith("emr_f7_mutil");
    }
    /*
    保存f7列表
     */
    public static void setF7List(IPageCache pageCache, List<ModelExtendControlF7Item> fieldDisplayInfos) {
        String entityKey = "mutil_f7_list";
        // Removing the key, rather than storing an empty list, makes getF7List return a fresh
        // empty list.
        if(fieldDisplayInfos == null || fieldDisplayInfos.size()==0){
            pageCache.remove(entityKey);
        }else{
            pageCache.put(entityKey, ObjectSerialUtil.toByteSerialized(fieldDisplayInfos));
        }
    }
    /*
    获取f7列表
     */
    public static List<ModelExtendControlF7Item> getF7List(IPageCache pageCache) {
        String data = pageCache.get("mutil_f7_list");
        if(StringUtils.isEmpty(data)){
            return new ArrayList<>(1);
        }
        // The data is the byte-serialized list written by setF7List.
        return (List<ModelExtendControlF7Item>)ObjectSerialUtil.deSerializedBytes(data);
    }
    /*
    获取 f7字段
     */
    public static ModelExtendControlF7Item getF7Item(IPageCache pageCache,Long fieldId) {
        // An invalid id returns null without reading the cache. Ids are compared with equals, and
        // the first match wins.
        if(!LongUtil.isvalidLong(fieldId)){
            return null;
        }
        List<ModelExtendControlF7Item> f7Items = getF7List(pageCache);

        return f7Items.stream().filter(m->m.getFieldId().equals(fieldId)).findFirst().orElse(null);
    }


    /*
    按单选/多选筛选f7列表
     */
    public static List<ModelExtendControlF7Item> getF7List(List<ModelExtendControlF7Item> f7List,boolean isSingle) {


        // This initial list is always replaced by one of the two filtered results.
        List<ModelExtendControlF7Item> result = new ArrayList<>(f7List.size());

        if (isSingle) {
            // Each item goes into exactly one of the two results, split by whether its sign has
            // the multi prefix.
            result = f7List.stream().filter(m -> isSingleF7(m.getF7Sign())).collect(Collectors.toList());
        } else {
            result = f7List.stream().filter(m -> !isSingleF7(m.getF7Sign())).collect(Collectors.toList());
        }

        return result;
    }
    /*
    保存所选成员
     */
    public static void setMemberList(AbstractFormPlugin plugin, Long fieldOrDimId, List<MemberDisplayInfo> selectedMembers) {

        // An invalid id neither changes the cache nor notifies the parent.
        if(!LongUtil.isvalidLong(fieldOrDimId)){
            return;
        }

        // One entry per field id, used for both single and multi controls; getMemberList reads it
        // back.
        String key = "mutil_f7_selectedMember_" + fieldOrDimId;
        if(selectedMembers == null || selectedMembers.size()==0){
            plugin.getPageCache().remove(key);
        }else{
            plugin.getPageCache().put(key, ObjectSerialUtil.toByteSerialized(selectedMembers));
        }

        // The parent gets "f7_propertychanged" with this view's entity id, the field id and the
        // members, which may be null or empty.
        IFormView parentView = FormHelper.getParentView(plugin);
        if(parentView!=null && parentView.getEntityId()!=null){
            FormHelper.sendMessage(plugin,parentView.getEntityId(), new EpbsContext("f7_propertychanged",
                    new ModelExtendControlF7ItemValue(plugin.getView().getEntityId(),fieldOrDimId, selectedMembers)));
        }
    }

    /*
    获取所选数据
     */
    public static List<MemberDisplayInfo> getMemberList(IPageCache pageCache,Long fieldOrDimId) {

        // Returns an empty list for an invalid id or a missing entry, so callers need not check
        // for null.
        if(!LongUtil.isvalidLong(fieldOrDimId)){
            return new ArrayList<>(1);
        }

        String key = "mutil_f7_selectedMember_" + fieldOrDimId;
        String data = pageCache.get(key);
        if(StringUtils.isEmpty(data)){
            return new ArrayList<>(1);
        }
        return (List<MemberDisplayInfo>)ObjectSerialUtil.deSerializedBytes(data);

    }
    /**
     * 初始化
     */
    public static void initPanel(DynamicPage page,String areaFlag, ModelExtendF7Input input){

        AbstractFormPlugin plugin = page.getPlugin();

        ModelExtendInfo displayInfo      = input.getModelDisplayInfoEx();
        List<ModelExtendControlF7Item> curFields  = new ArrayList<>(1);
        if(displayInfo!=null){
            List<ModelExtendControlF7Dto> createInfos   = new ArrayList<>(1);
            List<Long> readOnlyIds = new ArrayList<>(1);
            // Each returned dto pairs a created element with its input item.
            createInfos = EMRF7Helper.createElements(displayInfo,input.getF7Items());
            // Collects the field ids whose input items are marked read-only.
            readOnlyIds = input.getF7Items().stream().filter(m->m.isReadOnly()).map(m->m.getFieldId()).collect(Collectors.toList());
            curFields = new ArrayList<>(createInfos.size());
            Area dimPanel = new Area(areaFlag);
            for(ModelExtendControlF7Dto item : createInfos){
                // The style is applied before the element is added to the area.
                ModelExtendF7StyleHelper.setStyle(item.getElement(),item.getModelExtendControlF7Item().getStyle());
                dimPanel.addElement(item.getElement());
                // The descriptor keeps the element's generated sign; every later lookup parses the
                // field id from it.
                curFields.add(new ModelExtendControlF7Item(displayInfo,item.getElement().getClass().toString(),item.getElement().getSign(),item.getModelExtendControlF7Item().getFieldId(),
                        item.getModelExtendControlF7Item().getStyle()));
            }
            List<Area> areaList = new ArrayList<>(1);
            areaList.add(dimPanel);
            // Renders all new controls in one page update with a single area.
            FormHelper.updatePage(page,plugin.getView(),areaList,false);
            if(readOnlyIds.size()>0){
                List<Long> finalReadOnlyIds = readOnlyIds;
                // Turns the read-only field ids into element signs, which is what setEnable takes.
                List<String> readOnlyFlags = createInfos.stream().filter(m-> finalReadOnlyIds.contains(m.getModelExtendControlF7Item().getFieldId())).map(m->m.getElement().getSign()).collect(Collectors.toList());
                plugin.getView().setEnable(false,readOnlyFlags.toArray(new String[]{}));
            }
        }

        //保存列表数据到页面缓存
        setF7List(plugin.getPageCache(), curFields);
    }

    /*
    初始化值
     */
    public static void initValue(AbstractFormPlugin plugin, List<ModelExtendF7ItemInput> f7Items){

        //定义当前成员
        Map<Long, List<MemberDisplayInfo>> fieldValMap = new LinkedHashMap<>(1);

        // If a field id repeats, the later member list replaces the earlier one, but the entry
        // keeps its first position.
        for (ModelExtendF7ItemInput item : f7Items) {
            fieldValMap.put(item.getFieldId(), item.getMembers());
        }
        ModelExtendF7Helper.setValue(plugin,fieldValMap);
    }

    /**
     * 打开f7选择器
     */
    protected static boolean openSelect(AbstractFormPlugin plugin,Long fieldId) {

        // A null plugin or an unknown field returns false, and no selector opens.
        if (plugin == null) {
            return false;
        }

        ModelExtendControlItem controlItem = getF7Item(plugin.getPageCache(),fieldId);
        if(controlItem==null){
            return false;
        }

        return EMRF7Helper.openSelect(plugin, controlItem);
    }
    /*
    获得成员字符串
     */
    public static String getDisplayString(List<MemberDisplayInfo> memberInfos) {

        // A null list gives an empty string.
        if(memberInfos == null ){
            memberInfos = new ArrayList<>(1);
        }
        List<String> stringList = new ArrayList<>(memberInfos.size());
        for(int i=0;i<memberInfos.size();i++){
            MemberDisplayInfo member = memberInfos.get(i);
            // Members with range ONLY show their name alone. Other ranges use a localized template
            // built from the member name and the range name. Example: two ONLY members "A" and "B"
            // give "A,B".
            RangeEnum rangeEnum = RangeEnum.getRangeByVal(member.getRange());
            if(rangeEnum != RangeEnum.ONLY){
                stringList.add(String.format(ResManager.loadKDString("%1$s的%2$s", "AdanalyticsHelper_4", "epm-emr-business", new Object[0]),member.getName(),rangeEnum.getName()));
            }else{
                stringList.add(member.getName());
            }
        }
        return String.join(",", stringList);
    }
    /*
    设置value
     */
    public static void setValue(AbstractFormPlugin plugin, Map<Long, List<MemberDisplayInfo>> fieldValMap) {

        try {
            // Sets the propertyChanged flag to false both before and after (in finally), so
            // property changes raised here are not skipped.
            setLockInitMuiltModePropertyChanged(plugin.getPageCache(),false);

            // The cached list is read once and reused for every entry.
            List<ModelExtendControlF7Item> f7Items = getF7List(plugin.getPageCache());

            for (Map.Entry<Long, List<MemberDisplayInfo>> entry : fieldValMap.entrySet()) {

                Long fieldId = entry.getKey();
                List<MemberDisplayInfo> memberInfos = entry.getValue();

                ModelExtendControlF7Item controlF7Item = f7Items.stream().filter(m->m.getFieldId().equals(fieldId)).findFirst().orElse(null);

                // Fields with no cached control are skipped, and nothing is cached for them.
                if(controlF7Item!=null){
                    boolean isSingle = isSingleF7(controlF7Item.getF7Sign());

                    if (isSingle) {
                        // A single-select control takes the first member's id, or null when the
                        // list is empty.
                        Long memberId = memberInfos.size() > 0 ? memberInfos.get(0).getId() : null;
                        setValue(plugin,controlF7Item.getF7Sign(), memberId);
                    } else {
                        // A multi-select control shows the joined display string, not ids.
                        setValue(plugin,controlF7Item.getF7Sign(), getDisplayString(memberInfos));
                    }
                    // Caches the members and notifies the parent for each matched field.
                    setMemberList(plugin,fieldId,memberInfos);
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            setLockInitMuiltModePropertyChanged(plugin.getPageCache(), false);
        }
    }

    /*
    设置value
     */
    public static void setValue(AbstractFormPlugin plugin, String f7Sign, Object val) {
        // Only EpbsBaseFunction plugins can set the value; for any other plugin the call does
        // nothing.
        if(plugin instanceof EpbsBaseFunction){
            ((EpbsBaseFunction)plugin).setValue(f7Sign, val);
        }
    }

    /**
     * 加载完成
     */
    public static void initFinish(AbstractFormPlugin plugin,ModelExtendInfo modelDisplayInfoEx){
        // Sends "f7_init_finish" to the parent only when a parent view with an entity id exists.
        IFormView parentView = FormHelper.getParentView(plugin);
        if(parentView!=null && parentView.getEntityId()!=null){
            FormHelper.sendMessage(plugin,parentView.getEntityId(), new EpbsContext("f7_init_finish",
                    new ModelExtendF7Finish(modelDisplayInfoEx)));
        }
    }
}
