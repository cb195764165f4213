/*
 * Opens the analytics parameter form inside a container panel and keeps the user's selections in
 * the query plugin's page cache, so they can later be rebuilt into query parameters. The right
 * area's type picks one of two layouts. The field layout is keyed by relation field id and has a
 * hidden area plus value settings. The dimension layout is keyed by dimension id. initParamsPlugin
 * seeds the cache after showing the form, receiveMessage updates it when an F7 selection changes,
 * and getMultiData or getRelationData read it back, throwing when no layout object has been
 * cached.
 */
package kd.epm.emr.formplugin.adanalytics.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.report.ReportShowParameter;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.adanalytics.base.RightAreaTypeEnum;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParam;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParamVo;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.RelationModelParamVo;
import kd.epm.emr.business.adanalytics.dto.RightAreaDto;
import kd.epm.emr.business.adanalytics.dto.fields.AdanalyticsModelF7SelectedItem;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.emr.formplugin.adanalytics.EmrAdanalyticsQueryPlugin;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;

public class FieldAreaHelper {


    /**
     * Target key of the container control the parameter form is embedded into.
     */
    private static final String CONTENTPANEL = "memberpanel";
    /**
     * Permission item id passed to ModelPermHelper.checkPermission before the parameter form may
     * be opened.
     */
    public static final String QUERY_PERMISSION = "47150e89000000ac";
    /**
     * Custom parameter key under which the isOpenMore flag is handed to the parameter form.
     */
    public static final String ISOPENMORE = "isOpenMore";


    /**
     * Wraps the head and right areas in a save dto, checks query permission, shows
     * emr_adanalyticparams in memberpanel, then writes the right area's selection into the page
     * cache. A null rightm only shows a tip. A failed permission check returns before the form is
     * shown and before anything is cached.
     */
    public static void initParamsPlugin(EmrAdanalyticsQueryPlugin plugin, HeadAreaDto headm, RightAreaDto rightm, boolean isOpenMore) {
        if(rightm == null){
            plugin.getView().showTipNotification(ResManager.loadKDString("参数初始化失败。", "FieldAreaHelper_2", "epm-emr-formplugin", new Object[0]));
            return;
        }
        AdanalyticsSavaDto saveDto = new AdanalyticsSavaDto();
        saveDto.setHeadAreaDto(headm);
        saveDto.setRightAreaDto(rightm);
        //权限校验
        if (!ModelPermHelper.checkPermission(plugin.getModelId(), AppUtils.getAppPkId(plugin.getView()), "emr_adanalyticsquery", QUERY_PERMISSION)){
            return;
        }
        final ReportShowParameter reportShowParameter = new ReportShowParameter();
        FormHelper.createCustomParam(reportShowParameter, saveDto);
        reportShowParameter.setCustomParam(ISOPENMORE, isOpenMore);
        reportShowParameter.setFormId("emr_adanalyticparams");
        // The page id comes from InteractivePageUtil backed by this page's cache, and the parent
        // page id links the embedded form back to the query view.
        reportShowParameter.setPageId(InteractivePageUtil.getPageIdAndCache(plugin.getPageCache(), "emr_adanalyticparams", true));
        reportShowParameter.setParentPageId(plugin.getView().getPageId());
        reportShowParameter.getOpenStyle().setTargetKey(CONTENTPANEL);
        reportShowParameter.getOpenStyle().setShowType(ShowType.InContainer);

        plugin.getView().showForm(reportShowParameter);


        /// 界面加载后， 初始化相关缓存。
        if(RightAreaTypeEnum.FIELD.getType().equalsIgnoreCase(rightm.getType())){
            if(rightm.getRelationModelParam() == null) // 防止空指针
                return;

            RelationModelParam param = rightm.getRelationModelParam();
            // The cached layout keeps only the id lists taken from the map keys, in the maps'
            // iteration order, plus the value list, value placement and filter result. Each id's
            // selected item is cached under its own key, so an F7 change rewrites one entry only.
            RelationModelParamVo modelParamVo = new RelationModelParamVo(TypeUtils.setToList(param.getRowMap().keySet()),
                    TypeUtils.setToList(param.getColMap().keySet()),
                    TypeUtils.setToList(param.getPageMap().keySet()),
                    TypeUtils.setToList(param.getHideMap().keySet()),
                    param.getValList(), param.isValIsInCol(),param.getFiltersResult());
            modelParamVo.setValIndex(param.getValIndex()); // 数值放在列下面的什么位置
            modelParamVo.setValAreaType(param.getValAreaType());
            setAdanalyticsRelationModelParamVo(plugin,modelParamVo);

            // An id is cached only when getRelationFiled finds it for the head's model and
            // business model. A skipped id stays in the layout lists, so getRelationData later
            // returns an empty SelectedItem for it. Keys depend only on the id, so an id present
            // in several maps keeps the item from the last loop: col, then row, page and hide.
            if(MapUtils.isNotEmpty(param.getColMap())){
                for(Map.Entry<Long, RelationModelParam.SelectedItem> entry: param.getColMap().entrySet()){
                    if(AdanalyticsModelHelper.getRelationFiled(headm.getModelId(), headm.getBizModelId() , entry.getKey()) == null)
                        continue;
                    setAdanalyticsRelationMemberList(plugin,entry.getKey(), entry.getValue());
                }
            }
            if(MapUtils.isNotEmpty(param.getRowMap())){
                for(Map.Entry<Long, RelationModelParam.SelectedItem> entry: param.getRowMap().entrySet()){
                    if(AdanalyticsModelHelper.getRelationFiled(headm.getModelId(), headm.getBizModelId(), entry.getKey()) == null)
                        continue;
                    setAdanalyticsRelationMemberList(plugin,entry.getKey(), entry.getValue());
                }
            }
            if(MapUtils.isNotEmpty(param.getPageMap())){
                for(Map.Entry<Long, RelationModelParam.SelectedItem> entry: param.getPageMap().entrySet()){
                    if(AdanalyticsModelHelper.getRelationFiled(headm.getModelId(), headm.getBizModelId(), entry.getKey()) == null)
                        continue;
                    setAdanalyticsRelationMemberList(plugin,entry.getKey(), entry.getValue());
                }
            }
            if(MapUtils.isNotEmpty(param.getHideMap())){
                for(Map.Entry<Long, RelationModelParam.SelectedItem> entry: param.getHideMap().entrySet()){
                    if(AdanalyticsModelHelper.getRelationFiled(headm.getModelId(), headm.getBizModelId(), entry.getKey()) == null)
                        continue;
                    setAdanalyticsRelationMemberList(plugin,entry.getKey(), entry.getValue());
                }
            }
        } else if(RightAreaTypeEnum.DIM.getType().equalsIgnoreCase(rightm.getType())){
            if(rightm.getMuiltModelParam() == null ) // 防止空指针
                return;

            MuiltModelParam  param = rightm.getMuiltModelParam();
            // The dimension layout has no hidden area, and its members are cached without any
            // relation lookup; an empty member list removes that dimension's key instead of
            // storing it.
            MuiltModelParamVo modelParamVo = new MuiltModelParamVo(TypeUtils.setToList(param.getRowMap().keySet()),
                    TypeUtils.setToList(param.getColMap().keySet()),
                    TypeUtils.setToList(param.getPageMap().keySet()));
            setAdanalyticsMuiltModelParamVo(plugin,modelParamVo);

            if(MapUtils.isNotEmpty(param.getColMap())){
                for(Map.Entry<Long, List<EmrDefaultDimMember>> entry: param.getColMap().entrySet()){
                    setAdanalyticsMultiMemberList(plugin,entry.getKey(), entry.getValue());
                }
            }
            if(MapUtils.isNotEmpty(param.getRowMap())){
                for(Map.Entry<Long, List<EmrDefaultDimMember>> entry: param.getRowMap().entrySet()){
                    setAdanalyticsMultiMemberList(plugin,entry.getKey(), entry.getValue());
                }
            }
            if(MapUtils.isNotEmpty(param.getPageMap())){
                for(Map.Entry<Long, List<EmrDefaultDimMember>> entry: param.getPageMap().entrySet()){
                    setAdanalyticsMultiMemberList(plugin,entry.getKey(), entry.getValue());
                }
            }
        }
    }



    /**
     * Handles messages from the parameter form. Only the two F7 op keys are acted on, compared
     * case-insensitively; any other op key is ignored. Members are stored before the layout. If
     * the item carries a null layout, the layout key is removed, and the matching get*Data call
     * then throws.
     */
    public static void receiveMessage(EmrAdanalyticsQueryPlugin plugin, IContext context){
        // F7 选择变化后，更新缓存
        if ("multi_f7propertychanged".equalsIgnoreCase(context.getOpKey())){
            // The payload may arrive as a JSONObject, a string or a typed object; convert
            // normalises it, and a null payload skips the update.
            AdanalyticsModelF7SelectedItem item = (AdanalyticsModelF7SelectedItem) convert(context.getData(),AdanalyticsModelF7SelectedItem.class);
            if(item != null){
                setAdanalyticsMultiMemberList(plugin,item.getFieldId(), item.getMembers());
                setAdanalyticsMuiltModelParamVo(plugin,item.getMuiltModelParamVo());
            }
        } else if ("rela_f7propertychanged".equalsIgnoreCase(context.getOpKey())){
            AdanalyticsModelF7SelectedItem item = (AdanalyticsModelF7SelectedItem) convert(context.getData(),AdanalyticsModelF7SelectedItem.class);
            if(item != null){
                setAdanalyticsRelationMemberList(plugin,item.getFieldId(),item.getItems());
                setAdanalyticsRelationModelParamVo(plugin,item.getRelationModelParamVo());
            }
        }
    }


    // 将 JSONObject、字符串或其他对象转换为指定类型
    public static <T> T convert(Object object, Class<T> clazz) {
        if(object == null)
            return null;
        if(object instanceof JSONObject) {
            return JSON.parseObject(((JSONObject)object).toJSONString(), clazz);
        } else if (object.getClass().equals(clazz)){
            return (T) object;
        }else if (object instanceof String ) {
            return JSON.parseObject(object.toString(), clazz);
        }
        return JSON.parseObject(JSON.toJSONString(object), clazz);
    }


    // 设置多模型下，选择的维度成员集合
    protected static void setAdanalyticsMultiMemberList(EmrAdanalyticsQueryPlugin plugin,Long dimId, List<EmrDefaultDimMember> selectedMember){
        if(!LongUtil.isvalidLong(dimId))
            return;
        String key = "mutil_f7_SelectedMember_" + dimId;
        if(null == selectedMember || selectedMember.size() == 0) {
            plugin.getPageCache().remove(key);
        } else {
            plugin.getPageCache().put(key, plugin.toByteSerialized(selectedMember));
        }
    }
    // 获取多模型下，选择的维度成员集合
    protected static List<EmrDefaultDimMember> getAdanalyticsMultiMemberList(EmrAdanalyticsQueryPlugin plugin,Long dimId){
        if(!LongUtil.isvalidLong(dimId))
            return new ArrayList(1);
        String key = "mutil_f7_SelectedMember_" + dimId;
        String data = plugin.getPageCache().get(key);
        if(StringUtils.isEmpty(data))
            return new ArrayList(1);
        return (List<EmrDefaultDimMember>) plugin.deSerializedBytes(data);
    }

    // 设置多模型下，行列页下面的维度情况。
    protected static void setAdanalyticsMuiltModelParamVo(EmrAdanalyticsQueryPlugin plugin,MuiltModelParamVo param){
        if(null == param) {
            plugin.getPageCache().remove("mutil_muiltModelParamVo");
        } else {
            plugin.getPageCache().put("mutil_muiltModelParamVo", plugin.toByteSerialized(param));
        }
    }
    // 获取多模型下，行列页下面的维度情况。
    protected static MuiltModelParamVo getAdanalyticsMuiltModelParamVo(EmrAdanalyticsQueryPlugin plugin){
        String data = plugin.getPageCache().get("mutil_muiltModelParamVo");
        if(StringUtils.isEmpty(data))
            return null;
        return (MuiltModelParamVo) plugin.deSerializedBytes(data);
    }

    // 多模型下，将缓存转化为参数。
    public static MuiltModelParam getMultiData( EmrAdanalyticsQueryPlugin plugin) {
        MuiltModelParamVo modelParamVo = getAdanalyticsMuiltModelParamVo(plugin);
        if(modelParamVo == null)
            throw  new KDBizException(ResManager.loadKDString("请选择当前维度成员。", "EmrAdanalyticsQueryPlugin_1", "epm-emr-formplugin", new Object[0]));

        MuiltModelParam muiltModelParam = new MuiltModelParam();
        // 维度ID 对应维度选择的成员
        LinkedHashMap<Long, List<EmrDefaultDimMember>> colMap = new LinkedHashMap<>(modelParamVo.getColIds().size());
        for(Long dimId : modelParamVo.getColIds()){
            colMap.put(dimId,getAdanalyticsMultiMemberList(plugin,dimId));
        }
        muiltModelParam.setColMap(colMap);

        LinkedHashMap<Long, List<EmrDefaultDimMember>> rowMap = new LinkedHashMap<>(modelParamVo.getRowIds().size());
        for(Long dimId : modelParamVo.getRowIds()){
            rowMap.put(dimId,getAdanalyticsMultiMemberList(plugin,dimId));
        }
        muiltModelParam.setRowMap(rowMap);

        LinkedHashMap<Long, List<EmrDefaultDimMember>> pageMap = new LinkedHashMap<>(modelParamVo.getPageIds().size());
        for(Long dimId : modelParamVo.getPageIds()){
            pageMap.put(dimId,getAdanalyticsMultiMemberList(plugin,dimId));
        }
        muiltModelParam.setPageMap(pageMap);
        return muiltModelParam;
    }

    // 设置关联模型下，选择的维度成员集合
    public static void setAdanalyticsRelationMemberList(EmrAdanalyticsQueryPlugin plugin,Long relationId, RelationModelParam.SelectedItem selectedMember){
        if(!LongUtil.isvalidLong(relationId))
            return ;
        String key = "relation_f7_SelectedMember_" + relationId;
        if(null == selectedMember) {
            plugin.getPageCache().remove(key);
        } else {
            if(selectedMember.getValText() != null)// 去掉前后空格
                selectedMember.setValText(selectedMember.getValText().trim());
            plugin.getPageCache().put(key, plugin.toByteSerialized(selectedMember));
        }
    }
    // 获取关联模型下，选择的维度成员集合
    public static RelationModelParam.SelectedItem getAdanalyticsRelationMemberList(EmrAdanalyticsQueryPlugin plugin,Long relationId){
        if(!LongUtil.isvalidLong(relationId))
            return  new RelationModelParam.SelectedItem();
        String key = "relation_f7_SelectedMember_" + relationId;
        String data = plugin.getPageCache().get(key);
        if(StringUtils.isEmpty(data))
            return  new RelationModelParam.SelectedItem();
        return (RelationModelParam.SelectedItem) plugin.deSerializedBytes(data);
    }

    // 设置关联模型下，行列页下面的拉出字段情况。
    public static void setAdanalyticsRelationModelParamVo(EmrAdanalyticsQueryPlugin plugin,RelationModelParamVo param){
        if(null == param) {
            plugin.getPageCache().remove("relationModelParamVo");
        } else {
            plugin.getPageCache().put("relationModelParamVo", plugin.toByteSerialized(param));
        }
    }
    /**
     * Returns null when nothing is cached; getRelationData converts that into an exception.
     */
    public static RelationModelParamVo getAdanalyticsRelationModelParamVo(EmrAdanalyticsQueryPlugin plugin){
        String data = plugin.getPageCache().get("relationModelParamVo");
        if(StringUtils.isEmpty(data))
            return null;
        return (RelationModelParamVo) plugin.deSerializedBytes(data);
    }

    // 关联模型下，将缓存转化为参数。
    public static RelationModelParam getRelationData( EmrAdanalyticsQueryPlugin plugin) {
        RelationModelParamVo modelParamVo = getAdanalyticsRelationModelParamVo(plugin);
        if(modelParamVo == null)
            throw  new KDBizException(ResManager.loadKDString("请选择当前维度成员。", "EmrAdanalyticsQueryPlugin_1", "epm-emr-formplugin", new Object[0]));

        RelationModelParam relationModelParam = new RelationModelParam();
        relationModelParam.setFiltersResult(modelParamVo.getFiltersResult());
        // 关联字段ID 对应选择的成员
        LinkedHashMap<Long, RelationModelParam.SelectedItem> colMap = new LinkedHashMap<>(modelParamVo.getColIds().size());
        for(Long relationId : modelParamVo.getColIds()){
            colMap.put(relationId,getAdanalyticsRelationMemberList(plugin,relationId));
        }
        relationModelParam.setColMap(colMap);

        LinkedHashMap<Long, RelationModelParam.SelectedItem> rowMap = new LinkedHashMap<>(modelParamVo.getRowIds().size());
        for(Long relationId : modelParamVo.getRowIds()){
            rowMap.put(relationId,getAdanalyticsRelationMemberList(plugin,relationId));
        }
        relationModelParam.setRowMap(rowMap);

        LinkedHashMap<Long, RelationModelParam.SelectedItem> pageMap = new LinkedHashMap<>(modelParamVo.getPageIds().size());
        for(Long relationId : modelParamVo.getPageIds()){
            pageMap.put(relationId,getAdanalyticsRelationMemberList(plugin,relationId));
        }
        relationModelParam.setPageMap(pageMap);

        LinkedHashMap<Long, RelationModelParam.SelectedItem> hideMap = new LinkedHashMap<>(modelParamVo.getHideIds().size());
        for(Long relationId : modelParamVo.getHideIds()){
            hideMap.put(relationId,getAdanalyticsRelationMemberList(plugin,relationId));
        }
        relationModelParam.setHideMap(hideMap);

        // The layout's value ids become the parameter's value list, restoring what
        // initParamsPlugin took from getValList.
        relationModelParam.setValList(modelParamVo.getValIds());
        relationModelParam.setValIsInCol(modelParamVo.isValIsInCol());
        relationModelParam.setValIndex(modelParamVo.getValIndex());
        relationModelParam.setValAreaType(modelParamVo.getValAreaType());
        return relationModelParam;
    }
}
