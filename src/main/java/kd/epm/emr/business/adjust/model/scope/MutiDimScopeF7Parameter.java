/*
 * Carries what the multi-dimension range F7 opens with: a caption, the model ids, how members are
 * shown (number and name by default), the dimensions to offer as number to id, and the scopes
 * picked earlier, keyed by dimension id. Both maps start empty and keep insertion order.
 */
package kd.epm.emr.business.adjust.model.scope;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.common.enums.ShowTypeEnum;

/** What the multi-dimension range F7 opens with: the dimensions to show (number to id) and the ranges picked so far. */
public class MutiDimScopeF7Parameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String caption;
    private Long modelId;
    private Long bizModelId;
    private ShowTypeEnum showType = ShowTypeEnum.NUMNAME;
    private Map<String, Long> showDimScope = new LinkedHashMap<>();
    private Map<Long, DimensionVersionScope> dimMemSelectRangeMap = new LinkedHashMap<>();

    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public Long getModelId() { return modelId; }
    public void setModelId(Long modelId) { this.modelId = modelId; }
    public Long getBizModelId() { return bizModelId; }
    public void setBizModelId(Long bizModelId) { this.bizModelId = bizModelId; }
    public ShowTypeEnum getShowType() { return showType; }
    public void setShowType(ShowTypeEnum showType) { this.showType = showType; }
    public Map<String, Long> getShowDimScope() { return showDimScope; }
    public void setShowDimScope(Map<String, Long> showDimScope) { this.showDimScope = showDimScope; }
    public Map<Long, DimensionVersionScope> getDimMemSelectRangeMap() { return dimMemSelectRangeMap; }
    /**
     * A null map is replaced by an empty one, so getDimMemSelectRangeMap never returns null. A map
     * that is given is kept as the same object, so later changes the caller makes to it show here.
     */
    public void setDimMemSelectRange(Map<Long, DimensionVersionScope> map) { this.dimMemSelectRangeMap = map == null ? new LinkedHashMap<>() : map; }
}
