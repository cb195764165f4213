/*
 * Builds the dimension fields of a query panel from the dimensions of one business model, and
 * turns the members picked in them into display text and query values. The model id comes from the
 * base class, and the business model id comes from the page cache or the form's custom parameters;
 * most methods look both up again on each call rather than keeping them. Each field opens a member
 * picker that is pre-filled with the members already chosen. Chosen members are shown by name, but
 * sent to the query as leaf member numbers, and validation results carry the business model's cube
 * number.
 */
package kd.epm.emr.formplugin.log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.form.CloseCallBack;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.formplugin.common.reportform.AbstractDimCotrolPanelPlugin;

public class EmrDimControlPanelPlugin extends AbstractDimCotrolPanelPlugin {

    /**
     * Reads the page cache first and falls back to the "bizmodel" custom parameter; the
     * concatenation with "" turns whatever that parameter holds into a string before IDUtils
     * converts it.
     */
    protected Long getBizModelId(){
        String s = getView().getPageCache().get("bizmodel");
        if (StringUtils.isEmpty(s)){
            s = getView().getFormShowParameter().getCustomParam("bizmodel") + "";
        }
        Long bizModelId = IDUtils.toLong(s);
        return bizModelId;
    }


    @Override
    protected TextEditElement createElement(String number, String name, String entitynumber) {
        TextEditElement element = super.createElement(number, name, entitynumber);
        // Only when the parent form id contains "trace_olaplog" does each dimension field become
        // mandatory; otherwise the base class setting stands.
        if (getView().getFormShowParameter().getParentFormId() != null && getView().getFormShowParameter().getParentFormId().contains("trace_olaplog")){
            element.setMustInput(true);
        }
        return element;
    }

    protected List<Dimension> getDimensionList() {
        Long modelId = getModelId();
        Long bizModelId = getBizModelId();
        // A zero model or business model id yields no dimensions, so the panel shows no fields.
        if (modelId == 0L || bizModelId ==0L){
            return Collections.emptyList();
        }
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        if (emrModelCache != null){
            BizModelBean bizModelBean = emrModelCache.getBizModelById(bizModelId);
            List<Dimension> dimensionList = new ArrayList<>();
            for (IBizModelDim bizModelDim : bizModelBean.getBizModelDimCollection()) {
                // Business model dimensions whose dimension id fails LongUtil's check are skipped.
                if (!LongUtil.isvalidLong(bizModelDim.getDimensionId())){
                    continue;
                }
                DimensionBean e = bizModelDim.getDimensionBean();
                // The Dimension takes its id from the dimension bean but its number and name from
                // the business model dimension.
                dimensionList.add(new Dimension(e.getId(), bizModelDim.getNumber(),
                        bizModelDim.getNameString(), e.getDimType().getMemberTreemodel(), false));
            }
            return dimensionList;
        }
        return Collections.emptyList();
    }

    /**
     * Expects a JSONArray of objects that each hold an "id" and joins the matching member names
     * with commas; ids [11, 12], where only 11 is cached, give just the name of 11, and a missing
     * cache gives "".
     */
    protected Object formatControlValue(Dimension dim, Object v) {
        StringJoiner showText = new StringJoiner(",");
        JSONArray set = (JSONArray) v;
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        if (emrModelCache == null){
            return showText.toString();
        }
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(getModelId(),
                dim.getId());
        if (epbsMemberCache == null){
            return showText.toString();
        }
        set.forEach(json ->{
            MemberBean member = epbsMemberCache.getMember(((JSONObject)json).getLong("id"));
            if (member != null){
                showText.add(member.getNameString());
            }
        });
        return showText.toString();
    }


    protected void openF7(String f7Key, String number) {
        long model = (long) getModelId();
        // Multi-select stays on when the parameter is absent or equals "true" in any case, so only
        // another value such as "false" turns it off.
        boolean isMultiSelect = getView().getFormShowParameter().getCustomParam("isMultiSelect") == null || "true".equalsIgnoreCase((String)getView().getFormShowParameter().getCustomParam("isMultiSelect"));
        IBizModelDim bizModelDim = EmrModelCacheHelper.get(getModelId()).getBizModelById(getBizModelId()).getBizModelDim(number);
        MemberF7Parameter f7Param = new EmrMemberF7Parameter(model,
                bizModelDim.getDimensionBean().getNumber());
        f7Param.setOrderBy("longnumber");
        f7Param.setEnableView(true);
        f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
        f7Param.setMultiSelect(isMultiSelect);
        f7Param.setBizModelId(getBizModelId());
        f7Param.setViewFilterList(bizModelDim.getViewIds());
        // Ids of members already chosen for this dimension are passed in so the picker opens with
        // them selected.
        JSONArray jsons = getMemberJSONDataCache(number);
        if (jsons != null) {
            Set<Long> ids = (Set)jsons.stream().map((e) -> {
                return ((JSONObject)e).getLong("id");
            }).collect(Collectors.toSet());
            f7Param.setSelectIds(ids);
        }

        // The callback carries f7Key so the picker's result returns to this plugin under that key.
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, f7Key));
    }

    @Override
    protected Object getdimMembers(Dimension dim){
        // Unlike formatControlValue, this method looks up the member cache by dimension number
        // rather than id.
        JSONArray set = (JSONArray)super.getdimMembers(dim);
        if (CollectionUtils.isNotEmpty(set)){
            // Expand selected members to their leaf member numbers
            Set<String> leafMembers = new HashSet<>(set.size());
            EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(getModelId(), dim.getNumber());
            for (Object json : set) {
                MemberBean member = epbsMemberCache.getMember(((JSONObject) json).getLong("id"));
                if (member == null){
                    continue;
                }
                if (member.isLeaf()){
                    leafMembers.add(member.getNumber());
                } else {
                    member.getAllChildren().forEach(e ->{
                        if (e.isLeaf()){
                            leafMembers.add(e.getNumber());
                        }
                    });
                }
            }
            return leafMembers;
        }
        // A null or empty selection is returned unchanged, so in that case the caller gets the
        // original array rather than a set of numbers.
        return set;
    }

    @Override
    protected EpbsOperationResult queryValidateAndResolve(IContext context) {
        EpbsOperationResult result =  super.queryValidateAndResolve(context);
        // Only the "queryValidate" operation with a non-null data map gets "cubeNumber" added;
        // other results pass through unchanged.
        if ("queryValidate".equals(context.getOpKey())){
            if (result.getData() != null){
                Map<String,Object > data = (Map<String, Object>) result.getData();
                EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
                data.put("cubeNumber", emrModelCache.getBizModelById(getBizModelId()).getCube());
            }
        }
        return result;
    }
}
