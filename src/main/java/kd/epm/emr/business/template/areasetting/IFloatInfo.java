/*
 * Describes one float range inside a data area: its type, its start and end offsets for rows and
 * columns, the partition of header scopes it is built from, its display switches, its sort keys
 * and an optional top count. groupFloatDimSetting gives its floating scopes keyed by dimension or
 * field number.
 */
package kd.epm.emr.business.template.areasetting;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.template.dimension.FloatParameterSetting;
import kd.epm.emr.business.template.dimension.SortDiminfo;
import kd.epm.emr.common.template.enums.FloatTypeEnum;

/** One float range of a data area: where it starts and ends (offsets in the area), its scopes, sort and display settings. */
public interface IFloatInfo extends Serializable {
    FloatTypeEnum getFloatType();
    void setFloatType(FloatTypeEnum floatType);
    /**
     * Offsets come in start and end pairs for rows and for columns, and are counted from the
     * area's first cell.
     */
    int getRow_offset();
    void setRow_offset(int offset);
    int getRowEnd_offset();
    void setRowEnd_offset(int offset);
    int getCol_offset();
    void setCol_offset(int offset);
    int getColEnd_offset();
    void setColEnd_offset(int offset);
    FloatPartition getPartition();
    FloatParameterSetting getFloatParameterSettingInfo();
    void setFloatParameterSettingInfo(FloatParameterSetting setting);
    List<SortDiminfo> getSortDimInfos();
    void setSortDimInfos(List<SortDiminfo> sortDimInfos);
    Integer getTop();
    void setTop(Integer top);
    boolean isBlockFloat();
    boolean isShowAll();
    /** The floating scopes by dimension (or field) number. */
    Map<String, IScopeInfo> groupFloatDimSetting();
}
