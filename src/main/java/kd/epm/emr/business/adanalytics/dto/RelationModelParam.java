/*
 * Carries an analysis layout as a serializable bean. Four ordered maps place chosen fields in the
 * row, column, page and hidden areas; each is keyed by a Long id and holds a SelectedItem with
 * that field's members, typed text or enum items. valList, valIsInCol, valAreaType and valIndex
 * describe the value fields, and filtersResult holds the filters. The bean has no logic: getters
 * and setters pass the stored references straight through, so a caller that edits a returned map
 * or list edits this object.
 */
package kd.epm.emr.business.adanalytics.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import kd.epm.emr.common.template.EmrDefaultDimMember;

public class RelationModelParam implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * LinkedHashMap keeps the order in which fields were put, so iterating an area gives its
     * fields in that order; a plain HashMap would lose it.
     */
    private LinkedHashMap<Long, SelectedItem> rowMap = new LinkedHashMap<>();
    private LinkedHashMap<Long, SelectedItem> colMap = new LinkedHashMap<>();
    private LinkedHashMap<Long, SelectedItem> pageMap = new LinkedHashMap<>();
    private LinkedHashMap<Long, SelectedItem> hideMap = new LinkedHashMap<>();
    /**
     * Ids of the value fields, kept apart from the four area maps; duplicates are not rejected.
     */
    private List<Long> valList = new ArrayList<>();
    /**
     * False by default, so with valAreaType left at -1 the values count as not placed in the
     * column area.
     */
    private boolean valIsInCol;
    private int valAreaType = -1; // -1: not set, so the column flag decides (FmoneyAreaTypeEnum.getIndexByParam)
    /**
     * Defaults to 0; nothing here checks it against the size of valList.
     */
    private int valIndex;
    private FiltersResult filtersResult;

    public RelationModelParam() {
    }

    public LinkedHashMap<Long, SelectedItem> getRowMap() {
        return rowMap;
    }

    public void setRowMap(LinkedHashMap<Long, SelectedItem> rowMap) {
        // Stores the given map itself, null included, so a later getRowMap returns exactly what
        // was set.
        this.rowMap = rowMap;
    }

    public LinkedHashMap<Long, SelectedItem> getColMap() {
        return colMap;
    }

    public void setColMap(LinkedHashMap<Long, SelectedItem> colMap) {
        this.colMap = colMap;
    }

    public LinkedHashMap<Long, SelectedItem> getPageMap() {
        return pageMap;
    }

    public void setPageMap(LinkedHashMap<Long, SelectedItem> pageMap) {
        this.pageMap = pageMap;
    }

    public LinkedHashMap<Long, SelectedItem> getHideMap() {
        return hideMap;
    }

    public void setHideMap(LinkedHashMap<Long, SelectedItem> hideMap) {
        this.hideMap = hideMap;
    }

    public List<Long> getValList() {
        return valList;
    }

    public void setValList(List<Long> valList) {
        this.valList = valList;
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

    /** The chosen members of a field, the text typed for a text field, or the chosen items of an enum field. */
    public static class SelectedItem implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Which slot is used depends on the field kind; the lists start empty and valText starts
         * null, so an unused slot reads as empty or null.
         */
        private List<EmrDefaultDimMember> members = new ArrayList<>();
        private String valText;
        private List<EnumItem> enumItems = new ArrayList<>();

        public SelectedItem() {
        }

        /**
         * Leaves valText null and enumItems empty; the given list is stored, not copied.
         */
        public SelectedItem(List<EmrDefaultDimMember> members) {
            this.members = members;
        }

        /**
         * members and enumItems keep the empty lists from their initializers.
         */
        public SelectedItem(String valText) {
            this.valText = valText;
        }

        public List<EmrDefaultDimMember> getMembers() {
            return members;
        }

        public void setMembers(List<EmrDefaultDimMember> members) {
            this.members = members;
        }

        public String getValText() {
            return valText;
        }

        public void setValText(String valText) {
            this.valText = valText;
        }

        public List<EnumItem> getEnumItems() {
            return enumItems;
        }

        public void setEnumItems(List<EnumItem> enumItems) {
            this.enumItems = enumItems;
        }
    }

    /** One item of an enum field. */
    public static class EnumItem implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Boxed Long, so an item built by the no-arg constructor has a null id.
         */
        private Long id;
        private String number;
        private String name;

        public EnumItem() {
        }

        public EnumItem(Long id, String number, String name) {
            this.id = id;
            this.number = number;
            this.name = name;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
