// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel.combination): the field list of a union model.
package kd.epm.epbs.business.model.bizmodel.combination;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class UnionBizModelFormUtil {
    /** The fields in order, one per number (the first wins). */
    public static Collection<UnionBizModelField> getUnionBizModelFieldList(UnionModelBean bean, EpbsModelCache modelCache, Long domainId,
            List<UnionBizModelField> fields) {
        Map<String, UnionBizModelField> byNumber = new LinkedHashMap<>();
        for (UnionBizModelField field : fields) {
            byNumber.putIfAbsent(field.getNumber(), field);
        }
        return byNumber.values();
    }
}
