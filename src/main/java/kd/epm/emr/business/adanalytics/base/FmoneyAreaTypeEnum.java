/*
 * Maps the value area's int index to a panel, where 0 is rows, 1 is columns and 2 is page; this
 * index is stored in RelationModelParam and RelationModelParamVo. getIndexByParam settles the
 * panel first, preferring the stored area type over the boolean column flag. getRealValIndex then
 * clamps the value field's position to the size of that panel.
 */
package kd.epm.emr.business.adanalytics.base;

import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.RelationModelParamVo;

/** The panel the value (amount) field of a relation model analysis sits in. */
public enum FmoneyAreaTypeEnum {
    ROWAREA(0),
    COLAREA(1),
    PAGEAREA(2);

    /**
     * The number stored in valAreaType. All the lookups below compare against it, so the values
     * must stay distinct.
     */
    private final int index;

    FmoneyAreaTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static FmoneyAreaTypeEnum getEnumByIndex(int index) {
        for (FmoneyAreaTypeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        // Any other number yields null, which getIndexByParam treats as an unknown type.
        return null;
    }

    /** A known area type is kept; otherwise the column flag picks column or row. */
    public static int getIndexByParam(int valAreaType, boolean valIsInCol) {
        if (getEnumByIndex(valAreaType) != null) {
            return valAreaType;
        }
        // For example, valAreaType 5 with valIsInCol true gives 1, and with false gives 0.
        return valIsInCol ? COLAREA.index : ROWAREA.index;
    }

    /** Rows and columns swap (transpose); the page area and unknown types stay. */
    public static int reverseValAreaType(int valAreaType) {
        if (valAreaType == ROWAREA.index) {
            return COLAREA.index;
        }
        if (valAreaType == COLAREA.index) {
            return ROWAREA.index;
        }
        return valAreaType;
    }

    /** The value field's position, kept within 0 and the number of fields in its panel. */
    public static int getRealValIndex(int index, RelationModelParamVo vo) {
        // The panel size itself is allowed. With 3 column ids, index 4 gives 3, and index -1 gives
        // 0.
        int areaType = getIndexByParam(vo.getValAreaType(), vo.isValIsInCol());
        int size = areaType == PAGEAREA.index ? vo.getPageIds().size()
                : (areaType == COLAREA.index ? vo.getColIds().size() : vo.getRowIds().size());
        return Math.max(0, Math.min(index, size));
    }

    /**
     * Same clamp, using the sizes of the param's maps.
     */
    public static int getRealValIndex(int index, RelationModelParam param) {
        int areaType = getIndexByParam(param.getValAreaType(), param.isValIsInCol());
        int size = areaType == PAGEAREA.index ? param.getPageMap().size()
                : (areaType == COLAREA.index ? param.getColMap().size() : param.getRowMap().size());
        return Math.max(0, Math.min(index, size));
    }
}
