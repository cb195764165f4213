/*
 * Holds what an AdjustDataImportHandler run reads and what it reports back: the scheme, the import
 * type, the replaced members, and counters and a tip that the handler fills in. The constructor
 * hands the model cache, business model, fields, range and scheme id to AdjImportContext, then
 * normalises the replaced members so keys are field numbers and values member numbers, whichever
 * form the caller used.
 */
package kd.epm.emr.business.dataadjust;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.common.dataadjust.model.DataAdjRangeDetail;
import kd.epm.emr.common.dataadjust.model.DataInputAdjustScheme;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * What a data input import works on: the business model and its fields, the scheme (its fixed values) and data range,
 * the import type ("2" replace: the stored rows of the replaced members go first) and the replaced members by field number
 * (given by field and member ids or numbers).
 */
public class AdjustDataImportContext extends AdjImportContext {
    private final DataInputAdjustScheme scheme;
    private final String adjImportType;
    /**
     * Field number to replaced member numbers; never null, empty when none were given.
     */
    private final Map<String, Set<String>> dimReplaceMap;
    /**
     * Taken when the context is built, so it marks the start of the import it serves.
     */
    private final long importStartTime = System.currentTimeMillis();
    private String tip;
    /**
     * Rows read from all books, faulty ones included; the handler adds to it per book.
     */
    private int allSizeCount;
    /**
     * Rows actually saved; rows skipped as repeats are not counted.
     */
    private int importSizeCount;

    public AdjustDataImportContext(EmrModelCache emrModelCache, kd.epm.epbs.common.model.bean.BizModelBean bizModel,
                                   DataInputAdjustScheme scheme, Map<String, DataAdjRangeDetail> dataRange, List<FieldInfo> fields,
                                   Long schemeId, String adjImportType, Map<String, Set<String>> dimReplaceMap) {
        // Integer.MAX_VALUE as the row limit means no count limit applies to this context.
        super(emrModelCache, bizModel, fields, dataRange, Integer.MAX_VALUE, schemeId);
        this.scheme = scheme;
        this.adjImportType = adjImportType;
        this.dimReplaceMap = new HashMap<>();
        if (dimReplaceMap != null) {
            // the import page passes field ids with member ids, the import task field numbers with member numbers
            for (Map.Entry<String, ? extends java.util.Collection<?>> e : dimReplaceMap.entrySet()) {
                // An all-digit key is taken as a field id, anything else as a field number; a key
                // matching no field is dropped together with its members.
                IBizModelDim field = e.getKey().matches("\\d+") ? bizModel.getBizModelDim(Long.valueOf(e.getKey())) : bizModel.getBizModelDim(e.getKey());
                if (field == null) {
                    continue;
                }
                // Keys in different forms that name the same field merge into one set.
                Set<String> members = this.dimReplaceMap.computeIfAbsent(field.getNumber(), k -> new HashSet<>());
                for (Object m : e.getValue()) {
                    // A number or all-digit value is first tried as a member id in the field's
                    // dimension; when no member has that id, and for any other value, the text
                    // itself is kept, so ["1001"] stays "1001" unless some member has id 1001.
                    MemberBean member = m instanceof Number || m.toString().matches("\\d+")
                            ? EmrMemberCacheHelper.get(emrModelCache.getModelId(), field.getDimensionId()).getMember(Long.valueOf(m.toString())) : null;
                    members.add(member == null ? m.toString() : member.getNumber());
                }
            }
        }
    }

    public DataInputAdjustScheme getScheme() {
        return scheme;
    }

    public boolean isReplace() {
        // Import type "2" is replace; any other value, null included, is a plain add.
        return "2".equals(adjImportType);
    }

    public Map<String, Set<String>> getDimReplaceMap() {
        return dimReplaceMap;
    }

    public long getImportStartTime() {
        return importStartTime;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public int getAllSizeCount() {
        return allSizeCount;
    }

    public void setAllSizeCount(int allSizeCount) {
        this.allSizeCount = allSizeCount;
    }

    public int getImportSizeCount() {
        return importSizeCount;
    }

    public void setImportSizeCount(int importSizeCount) {
        this.importSizeCount = importSizeCount;
    }
}
