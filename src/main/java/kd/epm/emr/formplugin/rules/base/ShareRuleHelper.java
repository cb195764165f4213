/*
 * Supports the share-rule form screens. It checks whether one logic card may move past another
 * when one imports the other's target as its source. It auto-matches target-model fields to fields
 * of a factor, target or origin model, producing ShareRuleTargetValueVo entries. It builds the
 * display strings for reference fields, target conditions and target values. It also opens member
 * pickers seeded from a RuleScopeDim and turns picker or field-condition results back into a pair
 * of display text and JSON. Every member is static; model metadata comes from EpbsModelCache or
 * EmrModelCache per call. In autoRef one set of already-matched target field numbers is passed
 * through the factor/target pass and then the origin pass, so the first pass to match a target
 * field keeps it.
 */
package kd.epm.emr.formplugin.rules.base;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.enums.ShareRuleSourceEnum;
import kd.epm.emr.business.enums.ShareRuleShareTypeEnum;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.rules.sharerule.models.ShareFactorScopeDim;
import kd.epm.emr.business.rules.sharerule.models.ShareRefDimFieldVO;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetCondtionExpressPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetValueVo;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.model.memberf7.MemberF7Utils;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.enums.ScopeMemberTypeEnum;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.bean.IBean;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epdm.common.util.LongUtil;

/**
 * 共享规则帮助类
 */
public class ShareRuleHelper {

    /**
     * Property names read from each logic card row in queryWhichLogicsImport: the card's own logic
     * number, and the number of the logic whose target it imports as its source.
     */
    private static final String CARD_LOGICNUMBER = "cardlogicnumber";
    private static final String CARDORIGIN_LOGICIMPORT = "cardorigin_logicimport";
    /**
     * Keys of the per-target-field maps built by autoRef and autoRefOriginOnly and read by
     * autoRefBuildShareTargetValues; ids are stored as strings and parsed back with
     * LongUtil.toLong, so a null id becomes the string "null" before parsing.
     */
    private static final String FIELD_ID = "fieldId";
    private static final String FIELD_NUMBER = "fieldNumber";
    private static final String DIM_ID = "dimId";
    private static final Log logger = LogFactory.getLog(ShareRuleHelper.class);

    /**
     * 判断是否会影响其他逻辑
     * 也就是说, 是否影响到被其他逻辑导入
     *
     * @param logicNumber 逻辑number
     * @return 导入了该逻辑的逻辑number, 以逗号分隔; 没有则返回null
     */
    public static String checkLogicBeImport(String logicNumber, DynamicObjectCollection dynamicObjectCollection) {
        // Finds every card that names logicNumber as its imported logic; duplicate card numbers
        // collapse because a set is returned.
        Set<String> importLogicNumbers = queryWhichLogicsImport(logicNumber, dynamicObjectCollection);
        // No importer is reported as null rather than an empty string, so callers test for null to
        // decide the logic can be changed freely.
        if (importLogicNumbers.isEmpty()) {
            return null;
        }
        // Join order follows HashSet iteration, not card order, so the same importers may be
        // listed in a different order between calls.
        return String.join(",", importLogicNumbers);
    }

    /**
     * A null or empty card collection gives a new empty mutable set; otherwise a row matches only
     * when its import field equals beImportLogicNumber, so rows whose import field is null never
     * match.
     */
    public static Set<String> queryWhichLogicsImport(String beImportLogicNumber, DynamicObjectCollection dynamicObjectCollection) {
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return new HashSet<>(16);
        }
        return dynamicObjectCollection.stream()
                .filter(d -> beImportLogicNumber.equals(d.getString(CARDORIGIN_LOGICIMPORT)))
                .map(d -> d.getString(CARD_LOGICNUMBER))
                .collect(Collectors.toSet());
    }

    /**
     * 检查逻辑是否能移动
     */
    public static String checkLogicCanMove(String moveLogicNumber, String movelLogicImportNumber,
                                           String nextLogicNumber, String nextLogicImportNumber,
                                           String movieLogicName, String nextLogiName, boolean moveUp) {
        // Moving up is blocked only when the moved logic imports the neighbour it would pass;
        // moving up with no import number falls past both branches and is allowed.
        if (moveUp && StringUtils.isNotEmpty(movelLogicImportNumber)) {
            //被移动项要上移
            // 但被移动项引用了相邻逻辑, 此时禁止上移
            if (movelLogicImportNumber.equals(nextLogicNumber)) {
                // The first format argument is the moved logic and the second the neighbour: the
                // message says the moved logic must stay after the neighbour it imports.
                return ResManager.loadKDString("%1$s逻辑引用了%2$s逻辑的目标作为源，因此%1$s逻辑必须在%2$s逻辑之后。", "ShareRuleHelper_1", "epm-emr-formplugin", movieLogicName, nextLogiName);
            }
        } else if (!moveUp) {
            // 被移动项要下移
            // 但被移动项, 被 下一个逻辑引用, 此时禁止下移
            if (moveLogicNumber.equals(nextLogicImportNumber)) {
                return ResManager.loadKDString("%1$s逻辑引用了%2$s逻辑的目标作为源，因此%1$s逻辑必须在%2$s逻辑之后。", "ShareRuleHelper_1", "epm-emr-formplugin", nextLogiName, movieLogicName);
            }
        }
        // Null means the move is allowed; any non-null value is the localized reason to show.
        return null;
    }

    public static boolean isSourceTarget(String source) {
        // True only when source equals the TARGET code; null or any other code gives false.
        return ShareRuleSourceEnum.TARGET.getCode().equals(source);
    }


    /**
     * 自动引用
     */
    public static List<ShareRuleTargetValueVo> autoRef(long modelId, Long targetModelId, Long originModelId, Long factorId, Set<Long> factorIsGroupDimFieldIdSet, boolean isFactorType) {
        // Builds one uniform list of target fields, then runs either the factor pass or the target
        // pass, then the origin pass; each pass only fills target fields still missing from
        // alreadyMatchFieldNumbers.
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        List<Map<String, String>> targetAllFieldMap;
        // 如果是自定义模型目标,整理成字段投影模型相同数据方便处理
        BizModelBean targetModel = epbsModelCache.getBizModelById(targetModelId);
        targetAllFieldMap = new ArrayList<>(16);
        // For a multi-dimensional model that is not an extension model, each dimension stands in
        // for a field: field id and dimension id are both the dimension id, and the number is the
        // dimension number. A model of neither kind leaves the list empty, so no value can be
        // matched.
        if (targetModel.isMultiAndNotExtModel()) {
            // 自定义目标模型--实际用维度补齐
            Collection<DimensionBean> dimBeans = targetModel.getBizModelDimCollection().stream().map(bizModelDim -> (DimensionBean) epbsModelCache.getDimensionById(bizModelDim.getDimensionId())).collect(Collectors.toList());
            for (DimensionBean dimBean : dimBeans) {
                Map<String, String> map = new HashMap<>(16);
                map.put(FIELD_ID, dimBean.getId() + "");
                map.put(DIM_ID, dimBean.getId() + "");
                map.put(FIELD_NUMBER, dimBean.getNumber());
                targetAllFieldMap.add(map);
            }
        } else if (targetModel.isRelationModelOrExtMultiModel()) {
            // 字段投影模型和扩展多维模型,引用字段=字段+维度,自动引用根据字段引用
            Collection<BizModelFieldBean> fields = targetModel.getBizModelDimCollection().stream().map(bizModelDim -> (BizModelFieldBean) bizModelDim).collect(Collectors.toList());
            for (BizModelFieldBean field : fields) {
                Map<String, String> map = new HashMap<>(16);
                map.put(FIELD_ID, field.getId() + "");
                map.put(DIM_ID, field.getDimensionId() + "");
                map.put(FIELD_NUMBER, field.getNumber());
                targetAllFieldMap.add(map);
            }
        }

        List<ShareRuleTargetValueVo> shareRuleTargetValueVos = new ArrayList<>(16);
        // Shared by every pass below; holds target field numbers, not source ids, so one source
        // field may still be matched to several target fields.
        Set<String> alreadyMatchFieldNumbers = new HashSet<>(16);
        // 因子自动引用
        if (isFactorType) {
            // Factor pass: loads the factor by id with only the listed properties, then keeps the
            // factor's dimension fields whose bean id is in factorIsGroupDimFieldIdSet.
            if (IDUtils.isNotNull(factorId)) {
                QFilter idFilter = new QFilter("id", "=", factorId);
                DynamicObject shareFactor = BusinessDataServiceHelper.loadSingle("emr_sharefactor_entity", "number,model.id,bizmodel.id,emr_sharefactor_dimfield.id,emr_sharefactor_dimfield.beanid", new QFilter[]{idFilter});
                if (shareFactor != null) {
                    DynamicObjectCollection dimFields = shareFactor.getDynamicObjectCollection("emr_sharefactor_dimfield");
                    if (CollectionUtils.isNotEmpty(dimFields)) {
                        // 因子数值来源维度字段中属于分组维度的字段
                        List<Long> dimFieldIds = dimFields.stream().map(d -> d.getLong("beanid")).filter(factorIsGroupDimFieldIdSet::contains).collect(Collectors.toList());
                        // 因子模型的维度字段转换为 FieldInfo 对象
                        List<FieldInfo> fieldInfoList = ShareFactorHelper.buildFields(shareFactor.getLong("model.id"), shareFactor.getLong("bizmodel.id"), dimFieldIds);
                        if (CollectionUtils.isNotEmpty(fieldInfoList)) {
                            // Source is FACTOR and the origin model number is null, so each import
                            // value reads factor number, a dot, then the field number.
                            shareRuleTargetValueVos.addAll(autoRefBuildShareTargetValues(null, shareFactor.getString("number"), fieldInfoList, targetAllFieldMap, alreadyMatchFieldNumbers, ShareRuleSourceEnum.FACTOR.getCode(), shareFactor.getLong("bizmodel.id")));
                        }
                    }
                }
            }
        } else {
            // 目标自动引用
            if (IDUtils.isNotNull(targetModelId)) {
                // Target pass: uses the target model's own fields filtered to the group dimension
                // set, and passes the AVERAGE share type name as the prefix, so a value reads like
                // "AVERAGE.dept"; source stays the FACTOR code, so the target model number passed
                // here is not used in the value.
                BizModelBean targetBizModelBean = epbsModelCache.getBizModelById(targetModelId);
                List<FieldInfo> fieldInfoList = buildFieldInfos(epbsModelCache, targetBizModelBean);
                if (CollectionUtils.isNotEmpty(fieldInfoList)) {
                    //只能获取分组维度
                    fieldInfoList = fieldInfoList.stream().filter(f -> factorIsGroupDimFieldIdSet.contains(f.getId())).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(fieldInfoList)) {
                        shareRuleTargetValueVos.addAll(autoRefBuildShareTargetValues(targetBizModelBean.getNumber(), ShareRuleShareTypeEnum.AVERAGE.name(), fieldInfoList, targetAllFieldMap, alreadyMatchFieldNumbers, ShareRuleSourceEnum.FACTOR.getCode(), targetModelId));
                    }
                }
            }
        }
        // 源自动引用
        if (IDUtils.isNotNull(originModelId)) {
            BizModelBean originBizModelBean = epbsModelCache.getBizModelById(originModelId);
            // buildFieldInfos returns an empty list for a model id not in the cache, so the number
            // lookup below is only reached with a model present.
            List<FieldInfo> fieldInfoList = buildFieldInfos(epbsModelCache, originBizModelBean);
            if (CollectionUtils.isNotEmpty(fieldInfoList)) {
                shareRuleTargetValueVos.addAll(autoRefBuildShareTargetValues(originBizModelBean.getNumber(), null, fieldInfoList, targetAllFieldMap, alreadyMatchFieldNumbers, ShareRuleSourceEnum.ORIGIN.getCode(), originModelId));
            }
        }
        return shareRuleTargetValueVos;
    }

    public static List<ShareRuleTargetValueVo> autoRefOriginOnly(long modelId, Long targetModelId, Long originModelId) {
        // Both ids must be set; if either is null the empty list is returned without touching the
        // cache.
        List<ShareRuleTargetValueVo> shareRuleTargetValueVos = new ArrayList<>(16);
        if (IDUtils.isNull(originModelId) || IDUtils.isNull(targetModelId)) {
            return shareRuleTargetValueVos;
        }
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        List<Map<String, String>> targetAllFieldMap;
        // 如果是自定义模型目标,整理成字段投影模型相同数据方便处理
        BizModelBean targetModel = epbsModelCache.getBizModelById(targetModelId);
        targetAllFieldMap = new ArrayList<>(16);
        // Same target field list as in autoRef: dimensions stand in for fields on a plain
        // multi-dimensional model, real fields otherwise.
        if (targetModel.isMultiAndNotExtModel()) {
            // 自定义目标模型--实际用维度补齐
            Collection<DimensionBean> dimBeans = targetModel.getBizModelDimCollection().stream().map(bizModelDim -> (DimensionBean) epbsModelCache.getDimensionById(bizModelDim.getDimensionId())).collect(Collectors.toList());
            for (DimensionBean dimBean : dimBeans) {
                Map<String, String> map = new HashMap<>(16);
                map.put(FIELD_ID, dimBean.getId() + "");
                map.put(DIM_ID, dimBean.getId() + "");
                map.put(FIELD_NUMBER, dimBean.getNumber());
                targetAllFieldMap.add(map);
            }
        } else if (targetModel.isRelationModelOrExtMultiModel()) {
            // 字段投影模型和扩展多维模型,引用字段=字段+维度,自动引用根据字段引用
            Collection<BizModelFieldBean> fields = targetModel.getBizModelDimCollection().stream().map(bizModelDim -> (BizModelFieldBean) bizModelDim).collect(Collectors.toList());
            for (BizModelFieldBean field : fields) {
                Map<String, String> map = new HashMap<>(16);
                map.put(FIELD_ID, field.getId() + "");
                map.put(DIM_ID, field.getDimensionId() + "");
                map.put(FIELD_NUMBER, field.getNumber());
                targetAllFieldMap.add(map);
            }
        }

        // Starts empty because only the origin pass runs, so every target field is open to origin
        // matching.
        Set<String> alreadyMatchFieldNumbers = new HashSet<>(16);
        // 源自动引用
        BizModelBean originBizModelBean = epbsModelCache.getBizModelById(originModelId);
        List<FieldInfo> fieldInfoList = buildFieldInfos(epbsModelCache, originBizModelBean);
        if (CollectionUtils.isNotEmpty(fieldInfoList)) {
            shareRuleTargetValueVos.addAll(autoRefBuildShareTargetValues(originBizModelBean.getNumber(), null, fieldInfoList, targetAllFieldMap, alreadyMatchFieldNumbers, ShareRuleSourceEnum.ORIGIN.getCode(), originModelId));
        }
        return shareRuleTargetValueVos;
    }


    /**
     * Matches each target field to one source field. Rule one: a source field with the same
     * number, accepted when the target has no dimension or both sit on the same dimension. Rule
     * two, only when no source field has that number: the target has a dimension and exactly one
     * source field lies on that dimension.
     */
    private static List<ShareRuleTargetValueVo> autoRefBuildShareTargetValues(String originBizModelNumber, String factorNumber, List<FieldInfo> fieldInfoList, List<Map<String, String>> targetAllFieldMap, Set<String> alreadyMatchFieldNumbers, String source, Long importSettingBizModelId) {

        List<ShareRuleTargetValueVo> shareRuleTargetValueVos = new ArrayList<>(16);
        // 维度和对应字段,用于自动引用
        Map<Long, Set<String>> dimIdToFieldNumbersMap = new HashMap<>(16);
        // 字段Number对应字段id
        Map<String, Long> filedNumberToIdNumberMap = new HashMap<>(16);
        // 字段id对应字段
        Map<Long, FieldInfo> fieldIdMap = fieldInfoList.stream().collect(Collectors.toMap(FieldInfo::getId, Function.identity()));

        // Number-to-id map keeps the last field for a repeated number; the dimension map groups
        // field numbers per dimension for rule two and skips fields without a dimension.
        for (FieldInfo fieldInfo : fieldInfoList) {
            Long fieldId = fieldInfo.getId();
            String fieldNumber = fieldInfo.getNumber();
            filedNumberToIdNumberMap.put(fieldNumber, fieldId);
            Long dimId = fieldInfo.getDimId();
            if (IDUtils.isNotNull(dimId)) {
                dimIdToFieldNumbersMap.computeIfAbsent(dimId, k -> new HashSet<>()).add(fieldNumber);
            }
        }
        Long targetFieldId;
        String targetFieldNumber;
        Long targetDimId;
        // Targets are handled in list order, so a target field matched earlier in this loop or in
        // an earlier pass is skipped at once.
        for (Map<String, String> dimFieldMap : targetAllFieldMap) {
            targetFieldId = LongUtil.toLong(dimFieldMap.get(FIELD_ID));
            targetFieldNumber = dimFieldMap.get(FIELD_NUMBER);
            targetDimId = LongUtil.toLong(dimFieldMap.get(DIM_ID));
            // 已交叉的不重复引用
            if (alreadyMatchFieldNumbers.contains(targetFieldNumber)) {
                continue;
            }
            // Rule one applies whenever the source has a field with this number, even if the
            // dimension check then fails; in that case rule two is not tried.
            Long fieldId = filedNumberToIdNumberMap.get(targetFieldNumber);
            if (IDUtils.isNotNull(fieldId)) {
                FieldInfo fieldInfo = fieldIdMap.get(fieldId);
                if (fieldInfo != null) {
                    // 相同字段关键字引用--目标字段没有维度
                    if (IDUtils.isNull(targetDimId)) {
                        shareRuleTargetValueVos.add(buildShareRuleTargetValueVo(targetFieldId, fieldInfo, source, originBizModelNumber, factorNumber, importSettingBizModelId));
                        alreadyMatchFieldNumbers.add(targetFieldNumber);
                    } else {
                        Long dimId = fieldInfo.getDimId();
                        // 相同字段关键字引用--相同维度字段
                        if (targetDimId.equals(dimId)) {
                            shareRuleTargetValueVos.add(buildShareRuleTargetValueVo(targetFieldId, fieldInfo, source, originBizModelNumber, factorNumber, importSettingBizModelId));
                            alreadyMatchFieldNumbers.add(targetFieldNumber);
                        }
                    }
                }
            } else {
                // 维度自动引用--相同维度不同字段引用--需保证该维度在因子/源下有且仅有一个字段,且未有交叉引用
                if (IDUtils.isNotNull(targetDimId)) {
                    Set<String> dimIdToFieldNumbers = dimIdToFieldNumbersMap.get(targetDimId);
                    if (CollectionUtils.isNotEmpty(dimIdToFieldNumbers) && (dimIdToFieldNumbers.size() == 1)) {
                        Iterator<String> iterator = dimIdToFieldNumbers.iterator();
                        String fieldNumber = iterator.next();
                        Long refSameDimFieldId = filedNumberToIdNumberMap.get(fieldNumber);
                        FieldInfo fieldInfo = fieldIdMap.get(refSameDimFieldId);
                        if (fieldInfo != null) {
                            shareRuleTargetValueVos.add(buildShareRuleTargetValueVo(targetFieldId, fieldInfo, source, originBizModelNumber, factorNumber, importSettingBizModelId));
                            alreadyMatchFieldNumbers.add(targetFieldNumber);
                        }
                    }
                }
            }
        }
        return shareRuleTargetValueVos;
    }

    /**
     * 构造FieldInfo
     */
    public static List<FieldInfo> buildFieldInfos(EpbsModelCache epbsModelCache, BizModelBean originBizModelBean) {

        // A null model gives an empty list, which callers treat as nothing to match.
        List<FieldInfo> fieldInfoList = new ArrayList<>(16);
        if (originBizModelBean != null) {
            // Each dimension of a multi-dimensional model becomes a FieldInfo with field id and
            // dimension id both set to the dimension id and STRING type, matching the target
            // entries built the same way.
            if (originBizModelBean.isMultiAndNotExtModel()) {
                Collection<DimensionBean> dimBeans = originBizModelBean.getBizModelDimCollection().stream().map(bizModelDim -> (DimensionBean) epbsModelCache.getDimensionById(bizModelDim.getDimensionId())).collect(Collectors.toList());
                for (DimensionBean dimension : dimBeans) {
                    FieldInfo fieldInfo = new FieldInfo();
                    fieldInfo.setId(dimension.getId());
                    fieldInfo.setDimId(dimension.getId());
                    fieldInfo.setNumber(dimension.getNumber());
                    fieldInfo.setType(BizModelErDataTypeEnum.STRING);
                    fieldInfo.setName(dimension.getNameString());
                    fieldInfoList.add(fieldInfo);
                }
            } else if (originBizModelBean.isRelationModelOrExtMultiModel()) {
                // Field-projection and extension models keep their real field ids, data types and
                // possibly null dimension ids.
                Collection<BizModelFieldBean> fields = originBizModelBean.getBizModelDimCollection().stream().map(bizModelDim -> (BizModelFieldBean) bizModelDim).collect(Collectors.toList());
                for (BizModelFieldBean field : fields) {
                    FieldInfo fieldInfo = new FieldInfo();
                    fieldInfo.setId(field.getId());
                    fieldInfo.setNumber(field.getNumber());
                    fieldInfo.setType(field.getDataType());
                    fieldInfo.setDimId(field.getDimensionId());
                    fieldInfo.setName(field.getNameString());
                    fieldInfoList.add(fieldInfo);
                }
            }
        }
        return fieldInfoList;
    }

    /**
     * The import value is a prefix, a dot and the source field number. The prefix is the origin
     * model number for ORIGIN, else factorNumber. Example: ORIGIN from model M01 and field "dept"
     * gives "M01.dept".
     */
    private static ShareRuleTargetValueVo buildShareRuleTargetValueVo(Long targetFieldId, FieldInfo fieldInfo, String source, String originBizModelNumber, String factorNumber, Long importSettingBizModelId) {
        StringBuilder importSettingValue = new StringBuilder();
        if (ShareRuleSourceEnum.ORIGIN.getCode().equals(source)) {
            importSettingValue.append(originBizModelNumber);
        } else {
            importSettingValue.append(factorNumber);
        }
        importSettingValue.append(".").append(fieldInfo.getNumber());

        ShareRuleTargetValueVo shareRuleTargetValueVo = new ShareRuleTargetValueVo();
        shareRuleTargetValueVo.setTargetDimFieldId(targetFieldId);
        shareRuleTargetValueVo.setSource(source);
        shareRuleTargetValueVo.setImportSettingId(fieldInfo.getId());
        shareRuleTargetValueVo.setImportSettingBizModelId(importSettingBizModelId);
        shareRuleTargetValueVo.setImportSettingValue(importSettingValue.toString());
        return shareRuleTargetValueVo;
    }

    public static String getShareRefDimFieldVosShowValue(Long modelId, Long bizModelId, Long refBizModelId, List<ShareRefDimFieldVO> shareRefDimFieldVOs) {
        // Empty or null list gives an empty string; otherwise each entry's text is built, blank
        // ones dropped and the rest joined with commas.
        if (CollectionUtils.isEmpty(shareRefDimFieldVOs)) {
            return "";
        }
        return shareRefDimFieldVOs.stream().map(e -> getShareRefDimFieldVoShowValue(modelId, bizModelId, refBizModelId, e)).filter(StringUtils::isNotBlank).collect(Collectors.joining(","));
    }

    public static String getShareRefDimFieldVoShowValue(Long modelId, Long bizModelId, Long refBizModelId, ShareRefDimFieldVO shareRefDimFieldVO) {
        // A null entry shows as an empty string, which the list method then drops as blank.
        if (shareRefDimFieldVO == null) {
            return "";
        }
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);
        BizModelBean refBizModelBean = epbsModelCache.getBizModelById(refBizModelId);
        Long beanId = shareRefDimFieldVO.getBeanId();
        // A bean id not found in its model shows as an empty name instead of failing, here and for
        // the referenced field below.
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(beanId);
        String dimFieldName = bizModelDim == null ? "" : bizModelDim.getNameString();
        Long refBeanId = shareRefDimFieldVO.getRefBeanId();
        IBizModelDim refBizModelDim = refBizModelBean.getBizModelDim(refBeanId);
        String refDimFieldName = refBizModelDim == null ? "" : refBizModelDim.getNameString();
        String originString = ResManager.loadKDString("源", "ShareRuleHelper_2", "epm-emr-formplugin");
        StringBuilder sb = new StringBuilder();
        // Text reads "reference field name.value -> localized source label.field name", where
        // value is the free field text when the reference has no dimension, else the member
        // display name from EmrRuleHelper.
        sb.append(refDimFieldName).append(".").append(IDUtils.isNull(shareRefDimFieldVO.getRefDimensionId()) ? shareRefDimFieldVO.getRefFieldText() : EmrRuleHelper.getScopeDimShowName(modelId, refBizModelId, shareRefDimFieldVO.getRefMemberValue(), true));
        sb.append(" -> ");
        sb.append(originString).append(".").append(dimFieldName);
        return sb.toString();
    }

    public static String getShareRuleTargetConditionExpressListShowValue(List<ShareRuleTargetCondtionExpressPageVo> pageVoList, long modelId, boolean isDim, Long originBizModelId, Long factorScopeBizModelId, Long targetBizModelId) {
        // Empty or null list gives ""; otherwise the non-blank texts are joined with commas.
        if (CollectionUtils.isEmpty(pageVoList)) {
            return "";
        }
        return pageVoList.stream().map(e -> getShareRuleTargetConditionExpressShowValue(e, modelId, isDim, originBizModelId, factorScopeBizModelId, targetBizModelId)).filter(StringUtils::isNotBlank).collect(Collectors.joining(","));
    }

    public static String getShareRuleTargetConditionExpressShowValue(ShareRuleTargetCondtionExpressPageVo pageVo, long modelId, boolean isDim, Long originBizModelId, Long factorScopeBizModelId, Long targetBizModelId) {
        if (pageVo == null) {
            return "";
        }
        // Output is built from up to three sections, each closed by a semicolon: origin condition,
        // factor condition, then target, with empty condition lists left out.
        StringBuilder showValue = new StringBuilder();
        // 源条件
        List<RuleScopeDim> originConditionValue = pageVo.getOriginConditionValue();
        // 因子条件
        List<RuleScopeDim> factorConditionValue = pageVo.getFactorConditionValue();

        if (CollectionUtils.isNotEmpty(originConditionValue)) {
            // Origin conditions are rendered against the origin model, factor conditions below
            // against the factor scope model, so each uses the right model's field names.
            showValue.append(ResManager.loadKDString("源条件", "ShareRuleHelper_3", "epm-emr-formplugin")).append(".").append(EmrRuleHelper.getScopeDimsShowName(modelId, originBizModelId, originConditionValue, false)).append(";");
        }

        if (CollectionUtils.isNotEmpty(factorConditionValue)) {
            showValue.append(ResManager.loadKDString("因子条件", "ShareRuleHelper_4", "epm-emr-formplugin")).append(".").append(EmrRuleHelper.getScopeDimsShowName(modelId, factorScopeBizModelId, factorConditionValue, false)).append(";");
        }
        // The target label is followed directly by either the dimension-member label or the
        // field-value label, with no separator between them.
        showValue.append(ResManager.loadKDString("目标", "ShareRuleHelper_5", "epm-emr-formplugin"));
        // isDim picks the member display of the target member value; otherwise the raw target
        // field text is shown as entered.
        if (isDim) {
            RuleScopeDim targetMemberValue = pageVo.getTargetMemberValue();
            showValue.append(ResManager.loadKDString("维度成员", "ShareRuleHelper_6", "epm-emr-formplugin")).append(".").append(EmrRuleHelper.getScopeDimShowName(modelId, targetBizModelId, targetMemberValue, true)).append(";");
        } else {
            showValue.append(ResManager.loadKDString("字段值", "ShareRuleHelper_7", "epm-emr-formplugin")).append(".").append(pageVo.getTargetFieldText()).append(";");
        }
        return showValue.toString();
    }

    public static String getTargetValueShowValue(Long modelId, Long targetBizModelId, ShareRuleTargetValueVo shareRuleTargetValueVo) {
        // A null value object shows as "".
        if (shareRuleTargetValueVo == null) {
            return "";
        }
        StringBuilder showValue = new StringBuilder();
        String source = shareRuleTargetValueVo.getSource();
        // TARGET shows the chosen member; ORIGIN and FACTOR show their label plus ":" and the
        // source field name; CONDITION shows only its label; any other source code gives "".
        if (ShareRuleSourceEnum.TARGET.getCode().equals(source)) {
            RuleScopeDim memberValueValue = shareRuleTargetValueVo.getMemberValueValue();
            showValue.append(EmrRuleHelper.getScopeDimShowName(modelId, targetBizModelId, memberValueValue, true));
        } else if (ShareRuleSourceEnum.ORIGIN.getCode().equals(source) || ShareRuleSourceEnum.FACTOR.getCode().equals(source)) {
            Long importSettingBizModelId = shareRuleTargetValueVo.getImportSettingBizModelId();
            // With no import model id, or a model no longer in the cache, the text stays empty,
            // not even the label is shown.
            if (IDUtils.isNotNull(importSettingBizModelId)) {
                BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(importSettingBizModelId);
                if (bizModelBean != null) {
                    if (ShareRuleSourceEnum.ORIGIN.getCode().equals(source)) {
                        showValue.append(ShareRuleSourceEnum.ORIGIN.getValue().loadKDString());
                    } else {
                        showValue.append(ShareRuleSourceEnum.FACTOR.getValue().loadKDString());
                    }
                    Long importSettingId = shareRuleTargetValueVo.getImportSettingId();
                    IBizModelDim bizModelDim = bizModelBean.getBizModelDim(importSettingId);
                    if (bizModelDim != null) {
                        showValue.append(":").append(bizModelDim.getNameString());
                    } else {
                        // A field missing from the model leaves just the label and is logged with
                        // the model and field ids.
                        logger.warn("bizmodelDim not found, bizModelId = {}, fieldId = {}", bizModelBean.getId(), importSettingId);
                    }
                }
            }
        } else if (ShareRuleSourceEnum.CONDITION.getCode().equals(source)) {
            showValue.append(ShareRuleSourceEnum.CONDITION.getValue().loadKDString());
        }
        return showValue.toString();

    }

    /**
     * 获取子级范围的字段id中在fieldIds中存在的字段id
     */
    public static List<Long> getScopeDimIntersectFiledIds(List<Long> fieldIds, List<RuleScopeDim> ruleScopeDimList) {
        // Keeps order and duplicates of fieldIds, dropping ids absent from the scope list; scope
        // ids are strings converted with LongUtil.toLong. Either list empty or null gives an
        // immutable empty list.
        if (CollectionUtils.isNotEmpty(fieldIds) && CollectionUtils.isNotEmpty(ruleScopeDimList)) {
            Set<Long> ruleScopeFiledIds = ruleScopeDimList.stream().map(scope -> LongUtil.toLong(scope.getId())).collect(Collectors.toSet());
            return fieldIds.stream().filter(ruleScopeFiledIds::contains).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    public static String getExecSuffix() {
        // Localized suffix loaded from the resource bundle on each call.
        return ResManager.loadKDString(".移除", "ShareRuleHelper_9", "epm-emr-formplugin");
    }


    /**
     * @param isLockRange 是否启用锁定范围选择 true:只选一条且不可切换范围 false:可选多条 且可切换范围 */
    public static void openF7(IFormView view, Long modelId, Long bizModelId, Long fieldId, RuleScopeDim scopeDim, CloseCallBack callBack, boolean isLockRange) {
        // Same as the full form with mapping lock off.
        ShareRuleHelper.openF7(view, modelId, bizModelId, fieldId, scopeDim, callBack, isLockRange, false);
    }

    /**
     * @param isLockRange   是否启用锁定范围选择 true:只选一条且不可切换范围 false:可选多条 且可切换范围
     * @param isLockMapping 是否锁定映射
     */
    public static void openF7(IFormView view, Long modelId, Long bizModelId, Long fieldId, RuleScopeDim scopeDim, CloseCallBack callBack, boolean isLockRange, boolean isLockMapping) {
        // Resolves the field's dimension, fills an F7 parameter from the current scope, sets lock
        // or multi-select options, then opens one of three pickers.
        BizModelBean bizModelBean = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldId);
        // A field not in the model, or one with no dimension, opens nothing and the callback is
        // never fired.
        if (bizModelDim != null) {
            Long dimId = bizModelDim.getDimensionId();
            if (IDUtils.isNotNull(dimId)) {
                MemberF7Parameter f7Param = new EmrMemberF7Parameter(modelId, dimId);
                Map<Long, Integer> selectedIdRange = new HashMap<>();
                Set<Long> excludeIds = new HashSet<>(16);

                // View number comes from the first member, or the first excluded member when there
                // are no members; blank keeps the picker's default view.
                if (scopeDim != null) {
                    List<RuleMember> m = scopeDim.getMembers();
                    if (m == null || m.isEmpty()) {
                        m = scopeDim.getExcepts();
                    }
                    if (m != null && !m.isEmpty() && StringUtils.isNotBlank(m.get(0).getViewNumber())) {
                        f7Param.setViewNumber(m.get(0).getViewNumber());
                    }
                    // Both members and excluded members go into the preselection map of member id
                    // to range; ids and ranges are parsed with parseLong and parseInt, so
                    // non-numeric text throws NumberFormatException.
                    if (scopeDim.getMembers() != null) {
                        scopeDim.getMembers().stream()
                                .filter(v -> StringUtils.isNotBlank(v.getId()))
                                .forEach(x -> {
                                    Integer integer = selectedIdRange.put(Long.parseLong(x.getId()), Integer.parseInt(x.getRange()));
                                });
                    }
                    // Excepts are put after members, so an id present in both keeps the except's
                    // range; excepts are also collected as ids the picker treats as excluded.
                    if (scopeDim.getExcepts() != null) {
                        scopeDim.getExcepts().stream()
                                .filter(v -> StringUtils.isNotBlank(v.getId()))
                                .forEach(x -> {
                                    Integer integer = selectedIdRange.put(Long.parseLong(x.getId()), Integer.parseInt(x.getRange()));
                                });
                        scopeDim.getExcepts().stream()
                                .filter(v -> StringUtils.isNotBlank(v.getId()))
                                .forEach(x -> {
                                    excludeIds.add(Long.parseLong(x.getId()));
                                });

                    }
                }


                // Copies the field's view ids into a set to drop duplicates before handing them to
                // the picker as a view filter.
                Set<Long> viewIds = new HashSet<>(bizModelDim.getViewIds());
                if (CollectionUtils.isNotEmpty(viewIds)) {
                    f7Param.setViewFilterList(new ArrayList<>(viewIds));
                }
                // Empty preselection or exclusion sets are not passed, leaving the picker's
                // defaults in place.
                if (!selectedIdRange.isEmpty()) {
                    f7Param.setSelectIds(selectedIdRange);
                }
                if (!excludeIds.isEmpty()) {
                    f7Param.setExcludeMemberIds(excludeIds);
                }
                //若启用锁定范围选择, 则不显示排除
                if (isLockRange) { //启用锁定范围/只能选一个
                    f7Param.setShowExclude(false);
                    f7Param.setLockRangeSelect(true);
                    f7Param.setMultiSelect(false);
                } else {
                    f7Param.setLockRangeSelect(false);
                    f7Param.setShowExclude(true);
                    f7Param.setMultiSelect(true);
                    f7Param.setCustRangItems(Lists.newArrayList(RangeEnum.ONLY, RangeEnum.DIRECTSUB_EXCLUDE, RangeEnum.ALL_EXCLUDE, RangeEnum.ALL, RangeEnum.ALL_DETAIL));
                }
                f7Param.setBizModelId(bizModelId);
                f7Param.setShowCustomProperty(false);
                f7Param.setEnableView(true);
                f7Param.setCanSelectRoot(true);
                // A share factor scope opens the mapping picker with field, accept object, value
                // method, mapping, model ids and an optional lock flag; otherwise lock mode opens
                // the single F7 and free mode the multi F8.
                if (scopeDim instanceof ShareFactorScopeDim) {
                    Map<String, Object> customParams = getMappingF7CustomMap(fieldId, scopeDim);
                    customParams.put("bizmodel", bizModelBean.getId());
                    customParams.put("model", modelId);
                    if (isLockMapping) {
                        customParams.put("is_lockmapping", "true");
                    }
                    f7Param.setCustomParams(customParams);
                    MemberF7Utils.openF8Mapping(view, f7Param, callBack);
                } else if (isLockRange) {
                    MemberF7Utils.openF7(view, f7Param, callBack);
                } else {
                    MemberF7Utils.openF8(view, f7Param, callBack);
                }
            }
        }
    }

    /**
     * Only called after an instanceof ShareFactorScopeDim check, which makes the cast below valid;
     * the keys are the ones getMemberPair later reads back from the picker's custom return data.
     */
    private static Map<String, Object> getMappingF7CustomMap(Long fieldId, RuleScopeDim factorOrScope) {
        Map<String, Object> customParams = new HashMap<>(4);
        //维度字段id
        customParams.put("fieldId", fieldId);
        ShareFactorScopeDim shareFactorScopeDim =(ShareFactorScopeDim) factorOrScope;
        customParams.put("acceptobject", shareFactorScopeDim.getAcceptObject());
        customParams.put("factorvaluemethod", shareFactorScopeDim.getValueMethod());
        //映射id
        customParams.put("mappingrelation", shareFactorScopeDim.getMappingId());
        return customParams;
    }

    public static Pair<String, String> getMemberPair(Long modelId, Long bizModelId, Long fieldId, MultiF7Result result, boolean isLockRange) {

        // Same as the full form for a plain scope, not a share factor scope.
        return ShareRuleHelper.getMemberPair(modelId, bizModelId, fieldId, result, false, isLockRange);
    }

    public static Pair<String, String> getMemberPair(Long modelId, Long bizModelId, Long fieldId, MultiF7Result result, boolean isFactorScopeDim, boolean isLockRange) {
        // Groups the selected members by dimension id into RuleScopeDim objects, exclusions into
        // excepts and the rest into members, then returns only the scope of the field's own
        // dimension.
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        Map<Long, RuleScopeDim> scopeDims = new HashMap<>();
        for (EpbsSelectedMember obj : result.getSelectedMemberList()) {
            RuleScopeDim scopeDim;
            // First member of a dimension creates its scope with the dimension id and number, or
            // an empty number if the dimension is not cached; later members reuse it.
            if (scopeDims.containsKey(obj.getDimId())) {
                scopeDim = scopeDims.get(obj.getDimId());
            } else {
                DimensionBean dimensionById = (DimensionBean) emrModelCache.getDimensionById(obj.getDimId());
                scopeDim = new RuleScopeDim();
                scopeDim.setId(Long.toString(obj.getDimId()));
                scopeDim.setNumber(dimensionById == null ? "" : dimensionById.getNumber());
                scopeDims.put(obj.getDimId(), scopeDim);
            }
            RuleMember member = new RuleMember();
            member.setName(obj.getName());
            member.setNumber(obj.getNumber());
            member.setId(obj.getId().toString());
            member.setViewNumber(obj.getViewNumber());
            // Range is the picker's scope code as text, and rangeName its RangeEnum name, matching
            // how openF7 parses ranges back with parseInt.
            member.setRange(obj.getScope() + "");
            member.setRangeName(RangeEnum.getRangeByVal(obj.getScope()).getName());
            member.setType(obj.getType());
            if (obj.isExclude()) {
                List<RuleMember> excepts = scopeDim.getExcepts();
                if (excepts != null) {
                    excepts.add(member);
                } else {
                    scopeDim.setExcepts(new ArrayList<>(Collections.singletonList(member)));
                }
            } else {
                List<RuleMember> members = scopeDim.getMembers();
                if (members != null) {
                    members.add(member);
                } else {
                    scopeDim.setMembers(new ArrayList<>(Collections.singletonList(member)));
                }
            }
        }
        // A field not in the model returns null, and the scopes built above are discarded.
        IBizModelDim dim = emrModelCache.getBizModelById(bizModelId).getBizModelDim(fieldId);

        if (dim != null) {
            // Scopes of other dimensions are ignored; if no member of this field's dimension was
            // selected the scope is null here.
            RuleScopeDim scopeDim = scopeDims.getOrDefault(dim.getDimensionId(), null);
            if (scopeDim != null) {
                // The scope is re-keyed from the dimension id to the field id; its number stays
                // the dimension number unless the field has no dimension, where the field number
                // is used.
                scopeDim.setId(fieldId + "");
                scopeDim.setNumber(IDUtils.isNull(dim.getDimensionId()) ? dim.getNumber() : scopeDim.getNumber());
            }
            // For a factor scope the plain scope is wrapped with accept object, value method and
            // mapping id from the picker's custom return data.
            if (isFactorScopeDim) {
                Map<String, Object> customData = result.getCustomReturnData();
                scopeDim = new ShareFactorScopeDim(scopeDim, (String) customData.get("acceptobject"),
                        (String) customData.get("factorvaluemethod"), kd.epm.epbs.common.util.LongUtil.toLong(customData.get("mappingrelation")));
            }
            String member = EmrRuleHelper.getScopeDimShowName(modelId, bizModelId, scopeDim, isLockRange);
            // Pair holds the display text first and the JSON of the scope second.
            String memberValue = JSONUtils.toString(scopeDim);
            return new Pair<>(member, memberValue);
        }
        return null;
    }

    public static Pair<String, String> getFieldPair(JSONObject returnData, String dataType) {


        // Same as the full form for a plain field scope, not a factor scope.
        return ShareRuleHelper.getFieldPair(returnData, dataType, false);
    }

    public static Pair<String, String> getFieldPair(JSONObject returnData, String dataType, boolean isFactorScopeDim) {
        // Each row of the returned collection holds a condition code in "type" and its value in
        // "condition", or in "enumcondition" for enum fields; rows whose code is an exclusion go
        // to excepts, the rest to includes.
        DynamicObjectCollection collection = (DynamicObjectCollection) returnData.get("collection");
        List<RuleMember> excepts = new ArrayList<>();
        List<RuleMember> includes = new ArrayList<>();
        //生成排除成员与包含成员
        if (collection != null) {
            // Enum status comes here from the data type code passed by the caller.
            boolean isEnum = BizModelErDataTypeEnum.ENUMTP.getCode().equals(dataType);
            for (DynamicObject obj : collection) {
                boolean exclude = FieldConditionEnum.getEnumFromCode(obj.getString("type")).isExclude();
                RuleMember m = new RuleMember();
                m.setNumber(obj.getString("type"));
                m.setRange(obj.getString(isEnum ? "enumcondition" : "condition"));
                m.setDataType(dataType);
                m.setType(ScopeMemberTypeEnum.FIELD.getType());
                if (exclude) {
                    excepts.add(m);
                } else {
                    includes.add(m);
                }
            }
        }
        // Include and exclude texts are rendered separately and merged into one display string.
        String iStr = EmrRuleHelper.getFieldString(includes, true);
        String eStr = EmrRuleHelper.getFieldString(excepts, false);
        String str = EmrRuleHelper.mergeFieldString(iStr, eStr);
        RuleScopeDim data;
        // Factor scopes carry accept object, value method and mapping id from the return data; a
        // plain scope is used otherwise.
        if (isFactorScopeDim) {
            ShareFactorScopeDim factorScopeDim = new ShareFactorScopeDim();
            factorScopeDim.setAcceptObject(returnData.getString("acceptobject"));
            factorScopeDim.setValueMethod(returnData.getString("factorvaluemethod"));
            factorScopeDim.setMappingId(kd.epm.epbs.common.util.LongUtil.toLong(returnData.getString("mappingrelation")));
            data = factorScopeDim;
            Long mappingId = factorScopeDim.getMappingId();
            if (IDUtils.isNotNull(mappingId)) {
                // When a mapping id is set and the mapping row exists, its name is put in front of
                // the display text through the localized mapping format.
                DynamicObject mappingDyn = QueryServiceHelper.queryOne("emr_mapping_relation", "id,name", new QFilter("id", "=", mappingId).toArray());
                if (mappingDyn != null) {
                    str = ResManager.loadKDString("映射：%1$s;%2$s", "ShareRuleHelper_10", "epm-emr-formplugin", mappingDyn.getString("name"), str);
                }
            }
        } else {
            data = new RuleScopeDim();
        }


        // Members and excepts are always set, possibly as empty lists, so the JSON records an
        // empty condition set rather than leaving the fields null.
        data.setMembers(includes);
        data.setExcepts(excepts);
        return new Pair<>(str, JSONUtils.toString(data));
    }

    public static Pair<String, String> getFieldPair(JSONObject returnData, IBizModelDim bizModelDim, boolean isFactorScopeDim) {
        // Same as the data-type overload, but type and enum status come from bizModelDim, and enum
        // conditions get their member names resolved.
        DynamicObjectCollection collection = (DynamicObjectCollection) returnData.get("collection");
        List<RuleMember> excepts = new ArrayList<>();
        List<RuleMember> includes = new ArrayList<>();
        //生成排除成员与包含成员
        if (collection != null) {
            boolean isEnum = BizModelErDataTypeEnum.ENUMTP == bizModelDim.getDataType();
            EpbsEnumCache epbsEnumCache = null;
            for (DynamicObject obj : collection) {
                boolean exclude = FieldConditionEnum.getEnumFromCode(obj.getString("type")).isExclude();
                RuleMember m = new RuleMember();
                m.setNumber(obj.getString("type"));
                m.setRange(obj.getString(isEnum ? "enumcondition" : "condition"));
                if (isEnum) {
                    // The enum cache is fetched once on the first enum row and reused for the rest
                    // of the loop.
                    epbsEnumCache = epbsEnumCache == null ? EpbsEnumCacheHelper.get(bizModelDim.getModeId(), bizModelDim.getEnumId()) : epbsEnumCache;
                    // Example: range "A,,B" resolves names for A and B from the enum cache,
                    // skipping codes not found, and the range is then stored as "A,B" with blank
                    // entries removed.
                    String name = Arrays.stream(m.getRange().split(",")).map(epbsEnumCache::getEnumValue).filter(Objects::nonNull).map(IBean::getNameString).collect(Collectors.joining(","));
                    m.setName(name);
                    String number = Arrays.stream(m.getRange().split(",")).filter(StringUtils::isNotBlank).collect(Collectors.joining(","));
                    m.setRange(number);
                }
                m.setDataType(bizModelDim.getDataType().getCode());
                m.setType(ScopeMemberTypeEnum.FIELD.getType());
                if (exclude) {
                    excepts.add(m);
                } else {
                    includes.add(m);
                }
            }
        }
        // Display text is built exactly as in the data-type overload, from the include and exclude
        // lists.
        String iStr = EmrRuleHelper.getFieldString(includes, true);
        String eStr = EmrRuleHelper.getFieldString(excepts, false);
        String str = EmrRuleHelper.mergeFieldString(iStr, eStr);
        RuleScopeDim data;
        if (isFactorScopeDim) {
            ShareFactorScopeDim factorScopeDim = new ShareFactorScopeDim();
            factorScopeDim.setAcceptObject(returnData.getString("acceptobject"));
            factorScopeDim.setValueMethod(returnData.getString("factorvaluemethod"));
            factorScopeDim.setMappingId(kd.epm.epbs.common.util.LongUtil.toLong(returnData.getString("mappingrelation")));
            data = factorScopeDim;
            Long mappingId = factorScopeDim.getMappingId();
            // Mapping prefix is added only when the mapping id is set and its row still exists.
            if (IDUtils.isNotNull(mappingId)) {
                DynamicObject mappingDyn = QueryServiceHelper.queryOne("emr_mapping_relation", "id,name", new QFilter("id", "=", mappingId).toArray());
                if (mappingDyn != null) {
                    str = ResManager.loadKDString("映射：%1$s;%2$s", "ShareRuleHelper_10", "epm-emr-formplugin", mappingDyn.getString("name"), str);
                }
            }
        } else {
            data = new RuleScopeDim();
        }


        data.setMembers(includes);
        data.setExcepts(excepts);
        return new Pair<>(str, JSONUtils.toString(data));
    }

    public static Pair<String, String> getFieldPair(Long fieldId, ListSelectedRowCollection returnData) {
        // Turns selected list rows into one IN condition member on the given field, treated as an
        // enum field.
        RuleScopeDim ruleScopeDim = new RuleScopeDim();

        ruleScopeDim.setId(fieldId + "");
        StringBuilder numbersBuilder = new StringBuilder();
        StringBuilder namesBuilder = new StringBuilder();

        Iterator<ListSelectedRow> iterator = returnData.iterator();
        while (iterator.hasNext()) {
            ListSelectedRow row = iterator.next();
            numbersBuilder.append(row.getNumber());
            namesBuilder.append(row.getName());
            // The comma goes only between items; example rows (N1, n1) and (N2, n2) give range
            // "N1,N2" and name "n1,n2", and an empty selection gives empty strings.
            if (iterator.hasNext()) {
                numbersBuilder.append(",");
                namesBuilder.append(",");
            }
        }
        String ruleMemberNumbers = numbersBuilder.toString();

        RuleMember ruleMember = new RuleMember();
        ruleMember.setNumber(FieldConditionEnum.IN.getCode());
        ruleMember.setRange(ruleMemberNumbers);
        ruleMember.setName(namesBuilder.toString());
        ruleMember.setType(ScopeMemberTypeEnum.FIELD.getType());
        ruleMember.setDataType(BizModelErDataTypeEnum.ENUMTP.getCode());
        // singletonList makes the members list immutable, so later code cannot append to this
        // scope's members.
        ruleScopeDim.setMembers(Collections.singletonList(ruleMember));

        // Display text is the joined row names; the second value is the scope serialized to JSON.
        return Pair.onePair(namesBuilder.toString(), JSONUtils.toString(ruleScopeDim));
    }


}
