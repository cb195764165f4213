/*
 * Locates, for a cell inside a float range, the header and header object that the cell's position
 * selects, and classifies that header by its type text. For a row float (any type but COL), the
 * column offset picks the row header and the row offset picks its object. A column float swaps the
 * two. Positions outside the header lists leave both null, and then every header-based getter
 * returns null and every type check is false.
 */
package kd.epm.emr.business.template.model;

import java.io.Serializable;
import java.util.List;

import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.epbs.common.util.RangeModel;

/** A cell in a float range: the header (dimension or field) it floats on and the header member placed at it. */
public class FloatCellInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final IDataAreaSetting areaSetting;
    private final IFloatInfo floatInfo;
    private IHeaderInfo headerInfo;
    private IHeaderObject headerObject;
    private final int row;
    private final int col;

    public FloatCellInfo(int row, int col, IDataAreaSetting areaSetting, IFloatInfo floatInfo) {
        this.row = row;
        this.col = col;
        this.areaSetting = areaSetting;
        this.floatInfo = floatInfo;
        RangeModel area = new RangeModel(areaSetting.getAreaRange());
        boolean isRow = floatInfo.getFloatType() != FloatTypeEnum.COL;
        List<IHeaderInfo> headers = isRow ? areaSetting.getRowHeaders() : areaSetting.getColHeaders();
        // For an area starting at row 2, column 1, a row float cell at (6,3) uses header index 2
        // and object index 4.
        int headerIdx = isRow ? col - area.getX_start() : row - area.getY_start();
        int objIdx = isRow ? row - area.getY_start() : col - area.getX_start();
        // The object is looked up only when a header was found. A header found with too few
        // objects leaves headerObject null.
        if (headerIdx >= 0 && headerIdx < headers.size()) {
            headerInfo = headers.get(headerIdx);
            List<IHeaderObject> objs = headerInfo.getHeaderObjects();
            headerObject = objIdx >= 0 && objIdx < objs.size() ? objs.get(objIdx) : null;
        }
    }

    public int getRow() { return row; }
    public int getCol() { return col; }
    public IDataAreaSetting getIDataAreaSetting() { return areaSetting; }
    public IFloatInfo getFloatInfo() { return floatInfo; }
    public IHeaderObject getHeaderObject() { return headerObject; }
    public boolean isRelation() { return areaSetting.isRelation(); }
    public RelationAreaInfo getRelationAreaInfo() { return areaSetting.getRelationAreaInfo(); }
    public String getDimNum() { return headerInfo == null ? null : headerInfo.getDimNumber(); }
    public String getFieldNum() { return headerInfo == null ? null : headerInfo.getNumber(); }
    public String getHeaderType() { return headerInfo == null ? null : headerInfo.getType(); }

    public IRowColDimensionEntry getRowColDimEntry() {
        // Null when there is no header object or it has no scope.
        IScopeInfo s = headerObject == null ? null : headerObject.getScopeInfo();
        return s == null ? null : s.getRowColDimensionEntry();
    }

    public static boolean isDimField(FloatCellInfo info) {
        // The type is compared by exact text, so a null info or an unknown header type gives
        // false.
        return info != null && "Dimension".equals(info.getHeaderType());
    }

    public static boolean isMetricField(FloatCellInfo info) {
        return info != null && "Metric".equals(info.getHeaderType());
    }

    /** A relation field that is no dimension of the model (an extension field). */
    public static boolean isExtField(FloatCellInfo info) {
        // Needs both the relation field type and the absence of a dimension number. A relation
        // field bound to a dimension is excluded.
        return info != null && "RelField".equals(info.getHeaderType()) && info.getDimNum() == null;
    }

    /** Puts the value typed into an extension field cell as the header member at it. */
    public static void updateExtFieldIHeaderObject(FloatCellInfo info, String number) {
        // Does nothing when no header object was found. Otherwise number and name are both set to
        // the typed text, on the object taken from the area setting's header list.
        if (info.headerObject != null) {
            info.headerObject.setNumber(number);
            info.headerObject.setName(number);
        }
    }
}
