/*
 * Builds, checks and prunes the saved settings of an ad-hoc analysis. createNewSaveDto fills a
 * HeadAreaDto with starting values and asks createNewRightAreaDto for a first layout. That layout
 * depends on the kind of business model: relation-style models get a RelationModelParam keyed by
 * field id, and other models get a MuiltModelParam keyed by dimension id. getValidSaveDto later
 * drops the entries that the model cache no longer resolves. All model lookups go through
 * AdanalyticsModelHelper, whose null results are read as "gone".
 */
package kd.epm.emr.business.adanalytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.adanalytics.base.FmoneyAreaTypeEnum;
import kd.epm.emr.business.adanalytics.base.RightAreaTypeEnum;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.FiltersResult;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParam;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.RightAreaDto;
import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.util.LongUtil;

/** The saved parameters of an ad-hoc analysis: new defaults for a model, checks and clean-up. */
public class AdanalyticsHelper {

    /**
     * Throws a KDBizException on the first failing check, with the invalid model id checked first.
     * The business model check fails when its id is null, invalid, or unknown to the model cache,
     * because getBizModel returns null in all three cases.
     */
    public static void checkHead(HeadAreaDto head) {
        if (!LongUtil.isvalidLong(head.getModelId())) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "AdanalyticsHelper_1", "epm-emr-business"));
        }
        if (AdanalyticsModelHelper.getBizModel(head.getModelId(), head.getBizModelId()) == null) {
            throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "AdanalyticsHelper_2", "epm-emr-business"));
        }
    }

    /** Defaults for a model: its first business model, display by number, amounts in yuan; null for no model. */
    public static AdanalyticsSavaDto createNewSaveDto(Long modelId) {
        // An id that LongUtil.isvalidLong rejects yields null instead of a DTO, so callers must
        // handle null.
        if (!LongUtil.isvalidLong(modelId)) {
            return null;
        }
        List<Long> bizModelIds = AdanalyticsModelHelper.getBizModels(modelId);
        HeadAreaDto head = new HeadAreaDto();
        head.setModelId(modelId);
        // With no enabled business model the id stays null, and createNewRightAreaDto then returns
        // an empty RightAreaDto with no type.
        head.setBizModelId(bizModelIds.isEmpty() ? null : bizModelIds.get(0));
        head.setDisplayStyle(FloatMemberDisplayEnum.NUMBER.getNumber());
        head.setUnit(AmountUnitEnum.YUAN.getCode());
        // mainEntityId, filterNodataMember and hideNodata keep their field defaults: null, false
        // and false.
        head.setPageSize(100);
        head.setFilterAgg(true);
        AdanalyticsSavaDto dto = new AdanalyticsSavaDto();
        dto.setHeadAreaDto(head);
        // Must come after setBizModelId, because the layout is read from the business model chosen
        // above.
        dto.setRightAreaDto(createNewRightAreaDto(modelId, head.getBizModelId()));
        return dto;
    }

    /**
     * Default layout: a multi-dimension model puts its first dimension in the rows, the second in the
     * columns and the rest in the page area; a relation model puts its fields in the rows and its metric
     * fields as values in the columns.
     */
    public static RightAreaDto createNewRightAreaDto(Long modelId, Long bizModelId) {
        RightAreaDto right = new RightAreaDto();
        BizModelBean bizModel = AdanalyticsModelHelper.getBizModel(modelId, bizModelId);
        // For an unknown business model, an empty right area with no type and no params is
        // returned, not null.
        if (bizModel == null) {
            return right;
        }
        List<BizModelFieldBean> fields = AdanalyticsModelHelper.getRelationFileds(modelId, bizModelId);
        if (bizModel.isRelationModelOrExtMultiModel()) {
            RelationModelParam param = new RelationModelParam();
            for (BizModelFieldBean field : fields) {
                // Metric fields become value ids in field order. Every other field goes to the
                // rows with an empty SelectedItem, whether or not it has a dimension.
                if (field.isMetric()) {
                    param.getValList().add(field.getId());
                } else {
                    param.getRowMap().put(field.getId(), new RelationModelParam.SelectedItem());
                }
            }
            // Both values say "columns". valAreaType must be set explicitly, because its int
            // default 0 is ROWAREA, and getIndexByParam would keep that and ignore the flag.
            param.setValIsInCol(true);
            param.setValAreaType(FmoneyAreaTypeEnum.COLAREA.getIndex());
            param.setFiltersResult(new FiltersResult(""));
            right.setType(RightAreaTypeEnum.FIELD.getType());
            right.setRelationModelParam(param);
        } else {
            MuiltModelParam param = new MuiltModelParam();
            // i counts only the dimensions that are placed. For example, fields [metric, dim A,
            // field without dimension, dim B, dim C] give rows {A}, columns {B} and page {C}. Each
            // dimension starts with no members, which AdanalyticsMultiHelper rejects until members
            // are chosen.
            int i = 0;
            for (BizModelFieldBean field : fields) {
                if (field.isMetric() || !LongUtil.isvalidLong(field.getDimensionId())) {
                    continue;
                }
                (i == 0 ? param.getRowMap() : (i == 1 ? param.getColMap() : param.getPageMap())).put(field.getDimensionId(), new ArrayList<>());
                i++;
            }
            right.setType(RightAreaTypeEnum.DIM.getType());
            right.setMuiltModelParam(param);
        }
        return right;
    }

    /** Leaves out what no longer exists: fields or dimensions gone from the model, members without an id. */
    public static AdanalyticsSavaDto getValidSaveDto(AdanalyticsSavaDto dto) {
        // A missing DTO or area passes through unchanged. Otherwise the given maps and lists are
        // changed in place and the same instance is returned.
        if (dto == null || dto.getHeadAreaDto() == null || dto.getRightAreaDto() == null) {
            return dto;
        }
        HeadAreaDto head = dto.getHeadAreaDto();
        MuiltModelParam multi = dto.getRightAreaDto().getMuiltModelParam();
        if (multi != null) {
            // listOf skips null maps. Dimension keys the cache cannot resolve are removed with
            // their members. Then members with an invalid id are dropped, which can leave a
            // dimension with an empty list.
            for (LinkedHashMap<Long, List<EmrDefaultDimMember>> map : listOf(multi.getRowMap(), multi.getColMap(), multi.getPageMap())) {
                map.keySet().removeIf(dimId -> AdanalyticsModelHelper.getDimensionById(head.getModelId(), dimId) == null);
                map.values().forEach(members -> members.removeIf(m -> !LongUtil.isvalidLong(m.getId())));
            }
        }
        RelationModelParam relation = dto.getRightAreaDto().getRelationModelParam();
        if (relation != null) {
            for (Map<Long, RelationModelParam.SelectedItem> map : listOf(relation.getRowMap(), relation.getColMap(), relation.getPageMap(), relation.getHideMap())) {
                // Ids are resolved against the head's current business model, so switching
                // bizModelId removes every field that belongs to the old one.
                map.keySet().removeIf(id -> AdanalyticsModelHelper.getRelationFiled(head.getModelId(), head.getBizModelId(), id) == null);
            }
            // An emptied value list later fails AdanalyticsRelationHelper.checkModelParam.
            relation.getValList().removeIf(id -> AdanalyticsModelHelper.getRelationFiled(head.getModelId(), head.getBizModelId(), id) == null);
        }
        return dto;
    }

    @SafeVarargs
    private static <T> List<T> listOf(T... items) {
        List<T> list = new ArrayList<>(items.length);
        for (T item : items) {
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }
}
