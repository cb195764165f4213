/*
 * Static helpers that turn previously chosen members into an id-to-range map and open the platform
 * member selector with it. Each open path builds a MemberF7Parameter through createParam, which
 * fixes the model, dimension, ordering and preselection. It then adds the business model id and
 * view filters where known, and open shows a single or multiple selector whose close callback
 * reaches the plug-in under actionId. The beforeF7Select methods instead narrow an existing
 * base-data edit by model and dimension.
 */
package kd.epm.emr.business.analysis.f7;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;

/**
 * Opens the dimension member selector for a model field or a dimension, with the members chosen so
 * far preselected (member id to range), and answers to the plug-in under the given action id.
 */
public class EMROpenF7Helper {

    /**
     * Builds the preselection map from display infos. A null list gives an empty map, and null
     * entries and null ids are skipped. A repeated id keeps its first position but takes the last
     * range; e.g. ids 3, 5, 3 with ranges 1, 2, 4 give {3=4, 5=2}.
     */
    public static Map<Long, Integer> convertByMemberDisplayInfo(List<MemberDisplayInfo> members) {
        Map<Long, Integer> selected = new LinkedHashMap<>();
        if (members != null) {
            members.stream().filter(m -> m != null && m.getId() != null).forEach(m -> selected.put(m.getId(), m.getRange()));
        }
        return selected;
    }

    /**
     * Works like convertByMemberDisplayInfo but reads the range from getScope of each default
     * dimension member.
     */
    public static Map<Long, Integer> convertByEmrDefaultDimMember(List<EmrDefaultDimMember> members) {
        Map<Long, Integer> selected = new LinkedHashMap<>();
        if (members != null) {
            members.stream().filter(m -> m != null && m.getId() != null).forEach(m -> selected.put(m.getId(), m.getScope()));
        }
        return selected;
    }

    public static void openDimensionByField(BizModelFieldBean field, boolean isSingle, Map<Long, Integer> selected,
            AbstractFormPlugin plugin, String actionId) {
        // Defaults isOnly to false, so the selector keeps its normal range choices.
        openDimensionByField(field, isSingle, selected, plugin, actionId, false);
    }

    /** With isOnly the selector offers only the member itself as range. */
    public static void openDimensionByField(BizModelFieldBean field, boolean isSingle, Map<Long, Integer> selected,
            AbstractFormPlugin plugin, String actionId, boolean isOnly) {
        // Without a field there is no model or dimension, so nothing opens and the plug-in gets no
        // callback.
        if (field == null) {
            return;
        }
        MemberF7Parameter param = createParam(field.getModeId(), field.getDimensionId(), selected);
        // A field without a business model bean passes a null business model id.
        param.setBizModelId(field.getBizModelBean() == null ? null : field.getBizModelBean().getId());
        // View filters apply only when the field lists at least one view; an empty or null list
        // leaves the selector unfiltered by view.
        if (field.getViewIds() != null && !field.getViewIds().isEmpty()) {
            param.setViewFilterList(field.getViewIds());
        }
        if (isOnly) {
            param.setCustRangItems(java.util.Collections.singletonList(RangeEnum.ONLY));
        }
        open(plugin, param, isSingle, actionId);
    }

    public static void openDimensionByDimensionId(Long modelId, Long dimId, boolean isSingle, Map<Long, Integer> selected,
            AbstractFormPlugin plugin, String actionId) {
        // Opens with model and dimension only, with no business model id and no view filter.
        open(plugin, createParam(modelId, dimId, selected), isSingle, actionId);
    }

    public static void openDimension(Long modelId, Long bizModelId, DimensionBean dimension, boolean isSingle,
            Map<Long, Integer> selected, AbstractFormPlugin plugin, String actionId) {
        // dimension must not be null, because its id is read directly; the business model id is
        // passed on as given.
        MemberF7Parameter param = createParam(modelId, dimension.getId(), selected);
        param.setBizModelId(bizModelId);
        open(plugin, param, isSingle, actionId);
    }

    /** Limits the platform F7 of a member field to the members of the field's dimension. */
    public static void beforeF7SelectByField(BasedataEdit edit, BizModelFieldBean field) {
        if (field == null) {
            return;
        }
        // Both conditions must hold, so only members of this model and this dimension are offered;
        // a null field leaves the edit's filter unchanged.
        edit.setQFilter(new QFilter("model", "=", field.getModeId()).and(new QFilter("dimension", "=", field.getDimensionId())));
    }

    public static void beforeF7Select(BasedataEdit edit, Long modelId, Long bizModelId, DimensionBean dimension) {
        // Filters by model and dimension id; dimension must not be null.
        edit.setQFilter(new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dimension.getId())));
    }

    private static MemberF7Parameter createParam(Long modelId, Long dimId, Map<Long, Integer> selected) {
        // Every selector is built here, so all paths order members by longnumber and preselect the
        // given map, which this method passes on without copying.
        MemberF7Parameter param = new EmrMemberF7Parameter(modelId, dimId);
        param.setOrderBy("longnumber");
        param.setSelectIds(selected);
        return param;
    }

    private static void open(AbstractFormPlugin plugin, MemberF7Parameter param, boolean isSingle, String actionId) {
        // The callback carries actionId so the plug-in's close handler can tell which selector
        // returned.
        CloseCallBack callBack = new CloseCallBack(plugin, actionId);
        // isSingle picks openF7; otherwise openF8 is used.
        if (isSingle) {
            NewF7Utils.openF7(plugin.getView(), param, callBack);
        } else {
            NewF7Utils.openF8(plugin.getView(), param, callBack);
        }
    }
}
