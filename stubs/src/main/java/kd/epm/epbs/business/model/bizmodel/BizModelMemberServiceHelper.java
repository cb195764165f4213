// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel): member look-ups of one business model.
package kd.epm.epbs.business.model.bizmodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizModelMemberServiceHelper {
    private final Long modelId;
    private final String bizModelNumber;

    public BizModelMemberServiceHelper(Long modelId, String bizModelNumber) {
        this.modelId = modelId;
        this.bizModelNumber = bizModelNumber;
    }

    /** The first stored "datatype" among the cell's members (dimension number -> member number); "" when none has one. */
    public MemberDataType getMemberDataType(Map<String, String> dimMembers) {
        for (Map.Entry<String, String> e : dimMembers.entrySet()) {
            DynamicObject dim = QueryServiceHelper.queryOne("epbs_dimension", "id,dtypeid.membertreemodel",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", e.getKey())});
            if (dim == null) {
                continue;
            }
            String entity = dim.getString("dtypeid.membertreemodel");
            for (DynamicObject m : QueryServiceHelper.query(entity, "id,number,datatype",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", e.getValue())})) {
                String type = m.getString("datatype");
                if (type != null && !type.isEmpty()) {
                    return new MemberDataType(type, e.getValue());
                }
            }
        }
        return new MemberDataType("", null);
    }
}
