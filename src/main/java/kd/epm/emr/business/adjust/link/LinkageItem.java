/*
 * Holds one row of a link mapping group. Its scalar values are fixed at construction, while its
 * dimension ranges are filled afterwards through the returned map. LinkageTypeEnum turns the
 * stored type code into the row's role.
 */
package kd.epm.emr.business.adjust.link;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.emr.business.adjust.model.scope.DimensionVersionScope;

/** One row of a link mapping group: its template, linkage type, weight, operator and dimension ranges. */
public class LinkageItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** How the row takes part: "1" linked target, "2" weighted target, "3" source. */
    public enum LinkageTypeEnum {
        TARGET("1"), WEIGHT("2"), SOURCE("3");
        private final String type;

        LinkageTypeEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Matches the code exactly against each constant's code. An unknown or null code never
         * matches, so it falls through to TARGET.
         */
        public static LinkageTypeEnum getByType(String type) {
            for (LinkageTypeEnum e : values()) {
                if (e.type.equals(type)) {
                    return e;
                }
            }
            // For example, "3" gives SOURCE, but "4" or null give TARGET. Callers therefore cannot
            // tell a bad code from a real "1".
            return TARGET;
        }
    }

    private final Long id;
    private final String groupNum;
    private final Long templateId;
    private final LinkageTypeEnum linkageType;
    /**
     * The weight is kept as it was passed in, without conversion, so callers must cast it
     * themselves.
     */
    private final Object weight;
    private final String operator;
    /**
     * Starts empty and is filled by callers through getDimMemSelectRangeMap. Being a
     * LinkedHashMap, it iterates in insertion order.
     */
    private final Map<Long, DimensionVersionScope> dimMemSelectRangeMap = new LinkedHashMap<>();

    public LinkageItem(Long id, String groupNum, Long templateId, LinkageTypeEnum linkageType, Object weight, String operator) {
        this.id = id;
        this.groupNum = groupNum;
        this.templateId = templateId;
        this.linkageType = linkageType;
        this.weight = weight;
        this.operator = operator;
    }

    public Long getId() { return id; }
    public String getGroupNum() { return groupNum; }
    public Long getTemplateId() { return templateId; }
    public LinkageTypeEnum getLinkageType() { return linkageType; }
    public Object getWeight() { return weight; }
    public String getOperator() { return operator; }
    public Map<Long, DimensionVersionScope> getDimMemSelectRangeMap() { return dimMemSelectRangeMap; }
}
