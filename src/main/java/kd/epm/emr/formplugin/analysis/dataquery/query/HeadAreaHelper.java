/*
 * Runs the head area of the data query form. It narrows the F7 lookups for the model, business
 * model and maintain_dims fields, rebuilds the form when the model or business model changes, and
 * keeps the current query parameters, pivot string and limit DTOs in the plugin's page cache. init
 * copies a saved EmrDataQueryParams into the view and into the field, filter grid, pivot and
 * display-style areas, holding the LockHelper model lock so that propertyChanged ignores the
 * events raised by init's own setValue calls. getData works the other way, collecting the head,
 * field area and filter grid into a new params object. Params are cached serialized under
 * "queryParams" and limit DTOs as JSON under "limitDtos".
 */
package kd.epm.emr.formplugin.analysis.dataquery.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.analysis.dto.DataQueryParamsLimitDto;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisFieldItem;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.formplugin.analysis.dataquery.EmrDataQueryAnalysisPlugin;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.permission.bean.PermQfilterResult;
import kd.epm.epbs.business.permission.data.service.RelationModelPermExtService;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

public class HeadAreaHelper {
    /**
     * In this file it is written to only when getData meets an unexpected exception.
     */
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, HeadAreaHelper.class);

    /**
     * Field keys of the head area. The two exclude keys are checkboxes that hold the inverse of
     * the matching flag in EmrDataQueryParams, as init and getData show.
     */
    public static final String MODEL = "model";
    public static final String BIZ_MODEL = "bizmodel";
    public static final String MAINTAIN_DIMS = "maintain_dims";
    public static final String EXCLUDE_NULL_DATA = "excludenulldata";
    public static final String EXCLUDE_DY_DATA = "excludedynadata";

    /**
     * Makes the plugin the F7 listener for bizmodel and the before-F7 listener for maintain_dims,
     * so beforeF7Select receives their lookup events.
     */
    public static void registerListener(EmrDataQueryAnalysisPlugin plugin){
        plugin.addF7SelectListener(plugin, new String[]{"bizmodel"});

        // The cast requires maintain_dims to be a BasedataEdit control; any other control type
        // throws ClassCastException here.
        BasedataEdit control = ((BasedataEdit)plugin.getControl("maintain_dims"));
        control.addBeforeF7SelectListener(plugin);
    }

    /**
     * Adds a QFilter to the lookup's ListShowParameter, chosen by the field being looked up; the
     * casts require the lookup to be a list form.
     */
    public static void beforeF7Select(EmrDataQueryAnalysisPlugin plugin,BeforeF7SelectEvent evt){
        String name = evt.getProperty().getName();
        if (name.equals(MAINTAIN_DIMS)){
            //维护维度
            QFilter filter = new QFilter("model","=",getModelId(plugin));
            List<Long> ids = new ArrayList<>();
            // Keeps only field-area items whose field id maps to a business-model dimension of
            // type Entity. For example, items mapping to entity dimension 101 and to an account
            // dimension give ids [101].
            List<AnalysisFieldItem> fieldItemList = DataQueryHelper.getAnalysisFieldItems(getModelId(plugin), getBizModelId(plugin));
            BizModelBean bizModel = AdanalyticsModelHelper.getBizModel(getModelId(plugin), getBizModelId(plugin));
            if (bizModel!=null) {
                for (AnalysisFieldItem fieldItem : fieldItemList) {//字段区
                    IBizModelDim bizModelDim = bizModel.getBizModelDim(fieldItem.getFieldId());
                    if (bizModelDim != null && bizModelDim.getDimensionBean() != null) {
                        DimTypeBean dimType = bizModelDim.getDimensionBean().getDimType();
                        if (dimType != null && DimTypeEnum.Entity.equals(dimType.getDimTypeEnum())) {//实体
                            ids.add(bizModelDim.getDimensionBean().getId());
                        }

                    }
                }
            }
            // When no entity dimension is found, the id filter is skipped and the lookup lists
            // every dimension of the model rather than none.
            if(!ids.isEmpty()) {
                filter.and(new QFilter("id", "in", ids));
            }
            ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);

        } else if (name.equals(BIZ_MODEL)){
            Long modelId = getModelId(plugin);
            // Without a valid model the lookup is cancelled, so no business model can be picked
            // before a model.
            if(!LongUtil.isvalidLong(modelId)){
                plugin.getView().showErrorNotification(ResManager.loadKDString("请先选择“体系”。",
                        "EmrAdanalyticsQueryPlugin_0", "epm-emr-formplugin", new Object[]{}));
                evt.setCancel(true);
                return;
            }
            DataQueryParamsLimitDto limitDto = getLimitDtos(plugin,modelId);
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("enable", "in", Arrays.asList("1", "0")));
            PermQfilterResult permQfilterResult = new RelationModelPermExtService().getQFilter(modelId);
            // Permission rows are filtered only when the user lacks full permission and the
            // service returns a filter. A null result or full permission adds no restriction.
            if (permQfilterResult!=null && !permQfilterResult.isHasAllPerm() && permQfilterResult.qFilter()!=null){
                filter.and(permQfilterResult.qFilter());
            }

            // A cached limit DTO for this model with a non-empty id list narrows the choice
            // further to those business-model ids.
            if(limitDto!=null && limitDto.getBizModelLimitIds()!=null && limitDto.getBizModelLimitIds().size()>0){
                filter.and(new QFilter("id", "in",limitDto.getBizModelLimitIds()));
            }
            ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);


        } else if (name.equals(MODEL)){
            // 体系
            ModelListHelper.handleModelShowParam((ListShowParameter)evt.getFormShowParameter(), ModelListHelper.createModelF7Ctx(plugin.getView()));
        }
    }

    /**
     * Rebuilds the form through init when the model or business model is edited. The early return
     * while the lock is set stops init's own setValue calls from re-entering init.
     */
    public static void propertyChanged(EmrDataQueryAnalysisPlugin plugin, PropertyChangedArgs e){
        if(LockHelper.getLockInitModelPropertyChanged(plugin)){
            return;
        }
        String name = e.getProperty().getName();
        if (name.equals(BIZ_MODEL)){//业务模型
            long modelId = getModelId(plugin);
            long bizModelId = getBizModelId(plugin);

            // With no model selected, nothing is rebuilt.
            if (IDUtils.isNull(modelId)) {
                return;
            }

            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
            BizModelBean bizModel = null;
            // The business model is looked up in the model cache only for a valid id. When it is
            // not found, init gets the model id alone, which hides the exclude checkboxes.
            if(LongUtil.isvalidLong(bizModelId)){
                bizModel = epbsModelCache.getBizModelById(bizModelId);
            }

            if (bizModel != null){
                EmrDataQueryParams params = new EmrDataQueryParams();
                params.setModelId(modelId);
                params.setBizModelId(bizModelId);

                init(plugin, params);
            } else {
                EmrDataQueryParams params = new EmrDataQueryParams();
                params.setModelId(modelId);

                init(plugin, params);
            }
        } else if (name.equals(MODEL)){//体系
            long modelId = getModelId(plugin);
            // A model change selects the first business model returned, or none if the model has
            // none. The new params carry only ids, so init gets no field map, filters or pivot
            // from the previous query.
            List<Long> bizModelIds = AdanalyticsModelHelper.getBizModels(modelId);
            if (bizModelIds.size() > 0){
                Long bizModelId = bizModelIds.get(0);
                EmrDataQueryParams params = new EmrDataQueryParams();
                params.setModelId(modelId);
                params.setBizModelId(bizModelId);

                init(plugin, params);
            } else {
                EmrDataQueryParams params = new EmrDataQueryParams();
                params.setModelId(modelId);

                init(plugin, params);
            }
        }
    }

    /**
     * Returns null when nothing is cached; otherwise it deserializes what setParams stored with
     * toByteSerialized.
     */
    public static EmrDataQueryParams getParams(EmrDataQueryAnalysisPlugin plugin){
        String s = (String)plugin.getPageCache().get("queryParams");
        if (StringUtils.isEmpty(s)){
            return null;
        } else {
            return (EmrDataQueryParams)plugin.deSerializedBytes(s);
        }
    }

    /**
     * A null params object removes the cache entry. Otherwise an invalid id is replaced by a new
     * global id on the passed object itself before it is serialized.
     */
    public static void setParams(EmrDataQueryAnalysisPlugin plugin, EmrDataQueryParams params){
        if (params == null){
            plugin.getPageCache().remove("queryParams");
        } else {
            if (!LongUtil.isvalidLong(params.getId())) {
                params.setId(GlobalIdUtil.genGlobalLongId());
            }
            plugin.getPageCache().put("queryParams", plugin.toByteSerialized(params));
        }
    }

    /**
     * The error notification does not stop the flow: null is still returned, so callers must check
     * for it.
     */
    public static EmrDataQueryParams getAndCheckParams(EmrDataQueryAnalysisPlugin plugin){
        EmrDataQueryParams queryParams = HeadAreaHelper.getParams(plugin);
        if (queryParams == null){
            plugin.getView().showErrorNotification(ResManager.loadKDString("请先查询。",
                    "EmrModelDataQueryAnalysisPlugin_1", "epm-emr-formplugin", new Object[]{}));
        }

        return queryParams;
    }

    /**
     * The pivot string is cached as is; init stores the saved pivot here and getData reads it
     * back.
     */
    public static String getPivotParams(EmrDataQueryAnalysisPlugin plugin){
        return (String)plugin.getPageCache().get("pivotParams");
    }

    public static void setPivotParams(EmrDataQueryAnalysisPlugin plugin, String pivotStr){
        plugin.getPageCache().put("pivotParams", pivotStr);
    }

    /**
     * A null or empty list removes the key, so getLimitDtos then returns an empty list.
     */
    public static void setLimitDtos(EmrDataQueryAnalysisPlugin plugin, List<DataQueryParamsLimitDto> limitDtos){
        if(limitDtos==null || limitDtos.size()==0){
            plugin.getPageCache().remove("limitDtos");
        } else {
            plugin.getPageCache().put("limitDtos", JSON.toJSONString(limitDtos));
        }
    }

    /**
     * A missing entry yields a new empty list; otherwise the JSON written by setLimitDtos is
     * parsed back into DTOs.
     */
    protected static List<DataQueryParamsLimitDto> getLimitDtos(EmrDataQueryAnalysisPlugin plugin){
        String s = (String)plugin.getPageCache().get("limitDtos");


        List<DataQueryParamsLimitDto> dtoList = null;
        if (StringUtils.isEmpty(s)){
            return new ArrayList<>(1);
        } else {
            dtoList = JSONArray.parseArray(s, DataQueryParamsLimitDto.class);
            return dtoList;
        }
    }

    /**
     * Returns null for an invalid model id, or else the first cached DTO whose modelId equals it.
     * For example, with cached model ids [5, 7] and modelId 7, the second DTO is returned; with 9,
     * the result is null.
     */
    public static DataQueryParamsLimitDto getLimitDtos(EmrDataQueryAnalysisPlugin plugin, Long modelId){
        if (!LongUtil.isvalidLong(modelId)){
            return null;
        }
        List<DataQueryParamsLimitDto> limitDtos = getLimitDtos(plugin);
        DataQueryParamsLimitDto find =  limitDtos.stream().filter(e -> e.getModelId().equals(modelId)).findFirst().orElse(null);
        return find;
    }

    /**
     * 初始化
     */
    public static void init(EmrDataQueryAnalysisPlugin plugin, EmrDataQueryParams queryParams){
        // The lock is set first, and the finally block releases it and caches queryParams even on
        // an early return or an exception. A null queryParams therefore clears the cached params.
        try {
            LockHelper.setLockInitModelPropertyChanged(plugin,true);
            if (queryParams == null){
                return;
            }

            Long modelId = queryParams.getModelId();
            // Without a valid model, the checkboxes are hidden and no field value is set.
            if (!LongUtil.isvalidLong(modelId)){
                initByNotModel(plugin);
                return;
            }
            Long bizModelId = queryParams.getBizModelId();
            // An invalid business-model id only hides the checkboxes; the model and the other
            // areas are still filled below.
            if(!LongUtil.isvalidLong(bizModelId)){
                initByNotModel(plugin);
            } else {
                EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
                BizModelBean bizModel = epbsModelCache.getBizModelById(bizModelId);
                if (bizModel == null){
                    initByNotModel(plugin);
                } else {
                    initByModel(plugin, bizModel);
                }
            }

            // These setValue calls fire property changes that propertyChanged skips because the
            // lock is still set.
            plugin.getView().getModel().setValue("model", modelId);
            plugin.getView().getModel().setValue("bizmodel", bizModelId);

            // The checkbox shows the negated flag: isExcludeNullData true sets it false. getData
            // negates it again, so a round trip keeps the flag.
            plugin.getView().getModel().setValue(HeadAreaHelper.EXCLUDE_NULL_DATA, !queryParams.isExcludeNullData());
            plugin.getView().getModel().setValue(HeadAreaHelper.EXCLUDE_DY_DATA, !queryParams.isExcludeDynamicData());

            //字段区
            FieldAreaHelper.init(plugin, modelId, bizModelId, queryParams.getFieldMap());
            //条件
            FilterGridAreaHelper.init(plugin, modelId, bizModelId, queryParams.getFilterGridConditionStr(), queryParams.getOutQFilterStr());
            //pivot
            HeadAreaHelper.setPivotParams(plugin, queryParams.getPivotStr());
            ToolAreaHelper.setDisplayStyle(plugin, queryParams.getDisplayStyle());
        } catch (Exception ex){
            throw ex;
        } finally {
            // Caches the params that were applied, with an id assigned if they had none, so
            // getParams returns them afterwards.
            HeadAreaHelper.setParams(plugin, queryParams);
            LockHelper.setLockInitModelPropertyChanged(plugin,false);
        }
    }

    /**
     * Used when there is no usable model or business model; the exclude checkboxes are hidden.
     */
    protected static void initByNotModel(EmrDataQueryAnalysisPlugin plugin){
        plugin.getView().setVisible(Boolean.FALSE, new String[]{EXCLUDE_DY_DATA, EXCLUDE_NULL_DATA});
    }

    /**
     * The exclude checkboxes are shown only for a business model whose isMultiModel is true.
     */
    protected static void initByModel(EmrDataQueryAnalysisPlugin plugin, BizModelBean bizModel){
        boolean visible = Boolean.FALSE;
        if (bizModel != null && bizModel.isMultiModel()){
            visible = Boolean.TRUE;
        }

        plugin.getView().setVisible(visible, new String[]{EXCLUDE_DY_DATA, EXCLUDE_NULL_DATA});
    }

    public static Long getModelId(EmrDataQueryAnalysisPlugin plugin){
        return plugin.getModelId(plugin.getView(), MODEL);
    }

    /**
     * The raw bizmodel value is converted to a Long by FormHelper.
     */
    public static Long getBizModelId(EmrDataQueryAnalysisPlugin plugin){
        return FormHelper.getFormControlValueLong(plugin.getView().getModel().getValue(BIZ_MODEL));
    }

    /**
     * 获取头部+字段区+条件区的数据
     */
    public static EmrDataQueryParams getData(EmrDataQueryAnalysisPlugin plugin, boolean checkValiad) {
        // Each call gets a fresh global id, so TabAreaHelper's query-id check treats every
        // collected query as new.
        EmrDataQueryParams query = new EmrDataQueryParams();
        try {
            IDataModel dataModel = plugin.getView().getModel();
            query = new EmrDataQueryParams();
            query.setId(GlobalIdUtil.genGlobalLongId());
            query.setModelId(getModelId(plugin));
            query.setBizModelId(getBizModelId(plugin));

            // Negates the checkbox values, the inverse of init.
            query.setExcludeDynamicData(!FormHelper.getFormControlValueBool(dataModel.getValue(HeadAreaHelper.EXCLUDE_DY_DATA)));
            query.setExcludeNullData(!FormHelper.getFormControlValueBool(dataModel.getValue(HeadAreaHelper.EXCLUDE_NULL_DATA)));

            // The display style is stored as the number of the enum returned by ToolAreaHelper.
            query.setDisplayStyle(ToolAreaHelper.getDisplayStyle(plugin).getNumber());

            query.setFilterGridConditionStr(FilterGridAreaHelper.getData(plugin));
            query.setDynamicDimStr(FormHelper.getFormControlValueStr(dataModel.getValue("dimsvalue")));

            query.setFieldMap(FieldAreaHelper.getData(plugin));

            query.setPivotStr(getPivotParams(plugin));

            // Validation runs only when checkValiad is true; a KDBizException from it reaches the
            // caller unchanged.
            if (checkValiad) {
                DataQueryHelper.check(query);
            }
            return query;
        } catch (KDBizException kdBizException) {
            throw kdBizException;
        } catch (Exception ex){
            log.error("getData EmrDataQueryParams fail", ex);
            plugin.getView().showErrorNotification(ResManager.loadKDString("查询异常，请联系运维人员处理。",
                    "WorkbenchReportSpreadArea_4", "epm-emr-formplugin", new Object[]{}));
        }
        return query;
    }
}
