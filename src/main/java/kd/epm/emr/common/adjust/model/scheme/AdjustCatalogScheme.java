/*
 * Holds the data of a new adjust catalog in memory and turns it into a platform row. The
 * constructor fixes the model, the business model and the two dimension collections, while id,
 * parent, number and name can still change. toDynamicObject writes the header fields and then one
 * dimset entry for each dimension. The collections are kept by reference, so changes made later by
 * the caller, or through the getters, appear in any row built afterwards.
 */
package kd.epm.emr.common.adjust.model.scheme;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * An adjust catalog (emr_adjustcatalog_new): the dimensions fixed for all its adjustments with
 * their default member (common), and the dimensions spread on the adjustment's rows.
 */
public class AdjustCatalogScheme {
    public static final String ENTITY = "emr_adjustcatalog_new";
    private Long id;
    /**
     * Starts at 0, and setParentId also turns null into 0, so this field is never null.
     */
    private Long parentId = 0L;
    private final Long modelId;
    private final Long bizModelId;
    private String number;
    private ILocaleString name;
    private final Map<Long, String> commonDimMemMap;
    private final Set<Long> spreadDimMemSet;

    public AdjustCatalogScheme(Long modelId, Long bizModelId, String number, ILocaleString name,
            Map<Long, String> commonDimMemMap, Set<Long> spreadDimMemSet) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.number = number;
        this.name = name;
        // Null collections are replaced by empty ones that keep insertion order; a collection the
        // caller supplies is kept as it is, and its iteration order decides dseq.
        this.commonDimMemMap = commonDimMemMap == null ? new LinkedHashMap<>() : commonDimMemMap;
        this.spreadDimMemSet = spreadDimMemSet == null ? new LinkedHashSet<>() : spreadDimMemSet;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId == null ? 0L : parentId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    /** Common dimension id -> its default member (id as text, blank for none), in grid order. */
    public Map<Long, String> getCommonDimMemMap() {
        return commonDimMemMap;
    }

    /** Ids of the spread dimensions, in grid order. */
    public Set<Long> getSpreadDimMemSet() {
        return spreadDimMemSet;
    }

    /** A new catalog row with its dimension entry: common dimensions first, then spread ones. */
    public DynamicObject toDynamicObject() {
        // The row is new and unsaved, and the scheme's id is never written to it.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("model", modelId);
        row.set("bizmodel", bizModelId);
        row.set("number", number);
        row.set("name", name);
        // parent is set only for a nonzero id, so a top-level catalog leaves the field unset.
        if (parentId != null && parentId != 0L) {
            row.set("parent", parentId);
        }
        DynamicObjectCollection dimset = row.getDynamicObjectCollection("dimset");
        // dseq runs on across both loops: with two common dimensions and one spread dimension, the
        // common ones get 1 and 2 and the spread one gets 3.
        int seq = 1;
        for (Map.Entry<Long, String> e : commonDimMemMap.entrySet()) {
            DynamicObject d = dimset.addNew();
            d.set("dseq", seq++);
            d.set("dimension", e.getKey());
            d.set("member", e.getValue());
            // iscommonview is what tells the two kinds of entries apart once they are stored.
            d.set("iscommonview", true);
        }
        for (Long dimId : spreadDimMemSet) {
            DynamicObject d = dimset.addNew();
            d.set("dseq", seq++);
            d.set("dimension", dimId);
            // Spread dimensions have no default member; a single space is stored as their member.
            d.set("member", " ");
            d.set("iscommonview", false);
        }
        return row;
    }
}
