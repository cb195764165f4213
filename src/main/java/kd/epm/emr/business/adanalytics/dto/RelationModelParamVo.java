/*
 * Mirrors the fields of RelationModelParam, but each area is a plain list of field ids, without
 * the selected members, typed text or enum items. It keeps the same value settings and filters.
 * Two constructors fill all fields at once; the shorter one leaves valAreaType at -1 and valIndex
 * at 0.
 */
package kd.epm.emr.business.adanalytics.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RelationModelParamVo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Empty lists by default; the constructors and setters store whatever list they get, null
     * included, without copying.
     */
    private List<Long> rowIds = new ArrayList<>();
    private List<Long> colIds = new ArrayList<>();
    private List<Long> pageIds = new ArrayList<>();
    private List<Long> hideIds = new ArrayList<>();
    /**
     * Ids of the value fields, kept apart from the four area lists.
     */
    private List<Long> valIds = new ArrayList<>();
    private boolean valIsInCol;
    private int valAreaType = -1; // -1: not set, so the column flag decides (FmoneyAreaTypeEnum.getIndexByParam)
    private int valIndex;
    private FiltersResult filtersResult;

    public RelationModelParamVo() {
    }

    /**
     * valAreaType stays at its initializer -1 and valIndex at 0, so the column flag alone places
     * the values.
     */
    public RelationModelParamVo(List<Long> rowIds, List<Long> colIds, List<Long> pageIds, List<Long> hideIds, List<Long> valIds, boolean valIsInCol, FiltersResult filtersResult) {
        this.rowIds = rowIds;
        this.colIds = colIds;
        this.pageIds = pageIds;
        this.hideIds = hideIds;
        this.valIds = valIds;
        this.valIsInCol = valIsInCol;
        this.filtersResult = filtersResult;
    }

    /**
     * Passing -1 for valAreaType and 0 for valIndex gives the same state as the shorter
     * constructor.
     */
    public RelationModelParamVo(List<Long> rowIds, List<Long> colIds, List<Long> pageIds, List<Long> hideIds, List<Long> valIds, boolean valIsInCol, int valAreaType, int valIndex, FiltersResult filtersResult) {
        this.rowIds = rowIds;
        this.colIds = colIds;
        this.pageIds = pageIds;
        this.hideIds = hideIds;
        this.valIds = valIds;
        this.valIsInCol = valIsInCol;
        this.valAreaType = valAreaType;
        this.valIndex = valIndex;
        this.filtersResult = filtersResult;
    }

    public List<Long> getRowIds() {
        return rowIds;
    }

    public void setRowIds(List<Long> rowIds) {
        this.rowIds = rowIds;
    }

    public List<Long> getColIds() {
        return colIds;
    }

    public void setColIds(List<Long> colIds) {
        this.colIds = colIds;
    }

    public List<Long> getPageIds() {
        return pageIds;
    }

    public void setPageIds(List<Long> pageIds) {
        this.pageIds = pageIds;
    }

    public List<Long> getHideIds() {
        return hideIds;
    }

    public void setHideIds(List<Long> hideIds) {
        this.hideIds = hideIds;
    }

    public List<Long> getValIds() {
        return valIds;
    }

    public void setValIds(List<Long> valIds) {
        this.valIds = valIds;
    }

    public boolean isValIsInCol() {
        return valIsInCol;
    }

    public void setValIsInCol(boolean valIsInCol) {
        this.valIsInCol = valIsInCol;
    }

    public int getValAreaType() {
        return valAreaType;
    }

    public void setValAreaType(int valAreaType) {
        // Any int is stored as given; there is no range check.
        this.valAreaType = valAreaType;
    }

    public int getValIndex() {
        return valIndex;
    }

    public void setValIndex(int valIndex) {
        this.valIndex = valIndex;
    }

    public FiltersResult getFiltersResult() {
        return filtersResult;
    }

    public void setFiltersResult(FiltersResult filtersResult) {
        this.filtersResult = filtersResult;
    }
}
