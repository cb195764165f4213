/*
 * Builds, once per model and business model, the ordered column list of an adjustment entry and
 * the entity names of its head and detail forms, all looked up through AdjustDDLServiceHelper in
 * the constructor. The list is set in the constructor: three fixed columns, then the dimension
 * columns in the order the helper visits the entry's dimension fields, then four more fixed
 * columns. getDetailSelectProperties turns the same list into the field set a detail query
 * selects, so a column added here is also selected by that query.
 */
package kd.epm.emr.business.adjust.model.colmun;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;

/**
 * The entry columns of a business model's adjustments: group, sequence, summary, one column per
 * dimension field of the business model, then the amounts and the remark.
 */
public class AdjustCreateColumnParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String headEntityName;
    private final String detailEntityName;
    private final List<AdjustColumn> columnList = new ArrayList<>();

    public AdjustCreateColumnParam(long modelId, long bizModelId) {
        this.headEntityName = AdjustDDLServiceHelper.queryHeadFormNum(modelId, bizModelId);
        this.detailEntityName = AdjustDDLServiceHelper.queryEntryFormNum(modelId, bizModelId);
        columnList.add(new AdjustColumn("groupnum", ResManager.loadKDString("分组号", "AdjustCreateColumnParam_0", "epm-emr-business"), false, false));
        columnList.add(new AdjustColumn("dseq", ResManager.loadKDString("序号", "AdjustCreateColumnParam_1", "epm-emr-business"), false, false));
        columnList.add(new AdjustColumn("description", ResManager.loadKDString("摘要", "AdjustCreateColumnParam_2", "epm-emr-business"), false, false));
        // Each dimension column takes a form field name converted from the dimension number and is
        // flagged both dim and baseData, which makes getDetailSelectProperties also select its
        // number and name.
        AdjustDDLServiceHelper.forEachAllEntryMutiDimField(modelId, bizModelId, (id, dim) -> columnList.add(new AdjustColumn(
                AdjustDDLServiceHelper.convertFormName(dim.getDimensionBean().getNumber()), dim.getDimensionBean().getNameString(), true, true)));
        columnList.add(new AdjustColumn("debit", ResManager.loadKDString("借方", "AdjustCreateColumnParam_3", "epm-emr-business"), false, false));
        columnList.add(new AdjustColumn("credit", ResManager.loadKDString("贷方", "AdjustCreateColumnParam_4", "epm-emr-business"), false, false));
        columnList.add(new AdjustColumn("summoney", ResManager.loadKDString("金额", "AdjustCreateColumnParam_5", "epm-emr-business"), false, false));
        columnList.add(new AdjustColumn("remark", ResManager.loadKDString("备注", "AdjustCreateColumnParam_6", "epm-emr-business"), false, false));
    }

    public String getHeadEntityName() { return headEntityName; }
    public String getDetailEntityName() { return detailEntityName; }

    public List<AdjustColumn> getColumnList() {
        return columnList;
    }

    /** The columns shown per detail row: all entry columns. */
    public List<AdjustColumn> getDetailColumnList() {
        // Returns the same live list as getColumnList, so a change made through either getter is
        // seen by both.
        return columnList;
    }

    /** What the detail query selects: the keys the rows are grouped and ordered by, then each column (number and name of a base-data one). */
    public Set<String> getDetailSelectProperties() {
        // The LinkedHashSet keeps insertion order (the row keys first, then the columns in list
        // order) and drops a key that comes twice. For example, a base-data column with key k adds
        // k, k.number and k.name right after "description".
        Set<String> set = new LinkedHashSet<>();
        set.add("id");
        set.add("adjust");
        set.add("mainentry");
        set.add("islink");
        set.add("showseq");
        for (AdjustColumn c : columnList) {
            if (c.isBaseData()) {
                set.add(c.getFieldKey());
                set.add(c.getFieldKey() + ".number");
                set.add(c.getFieldKey() + ".name");
            } else {
                set.add(c.getFieldKey());
            }
        }
        return set;
    }
}
