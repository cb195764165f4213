// Stand-in for the maker's base-service module (kd.epm.epbs.common): a field (dimension or metric) of a business model.
package kd.epm.epbs.common.model.bean;

import java.util.List;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;

public interface IBizModelDim extends IBaseBizModelDim {

    String getName();

    BizModelErDataTypeEnum getDataType();

    DimTypeEnum getDimType();

    DimensionBean getDimensionBean();

    Long getEnumId();

    long getModeId();

    Boolean getMustInput();

    /** The display order. */
    Integer getDseq();

    /** The column length of a text field. */
    int getFieldSize();

    RelationTypeEnum getRelationType();

    List<Long> getViewIds();

    /** Whether the field comes from the business domain. */
    boolean isFromDomain();

    boolean isDecimal();

    BizModelStorageTypeEnum getBizModelStorageType();

    /** The member of this field's dimension with the given number. */
    MemberBean getMember(String number);
}
