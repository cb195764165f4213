/*
 * Holds the metadata of one business-model field, filled through setters or the seven-argument
 * constructor. getLowerCaseNumber gives the key under which DataAdjustRangeHelper finds the field
 * in a scheme's data range map, so range checks match fields by lower-cased number. Enum fields
 * carry their allowed values as key/name Pair items, and getEunmSets reduces these to the set of
 * keys a value must belong to.
 */
package kd.epm.emr.business.dataadjust;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.util.Pair;

/** One field of a business model as the data entry pages show it: dimension or plain field, its type, and whether it is required or part of the unique key. */
public class FieldInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long dimId;
    private String number;
    private String name;
    private BizModelErDataTypeEnum type;
    /**
     * Required flag, read through isRequest.
     */
    private boolean request;
    /**
     * Marks the field as part of the unique key of a data row.
     */
    private boolean unique;
    private boolean metric;
    private boolean dynamic;
    private boolean fromOrRoute;
    private DimTypeEnum dimType;
    private int fieldLength;
    private Long eunmId;
    private String eunmShowType;
    /**
     * Starts as an empty list, and setEunmItems swaps a null for a new list, so getEunmSets never
     * iterates a null.
     */
    private List<Pair<String, Object>> eunmItems = new ArrayList<>();

    public FieldInfo() {
    }

    /**
     * Only these seven values are set here; metric, dynamic and fromOrRoute stay false, dimType
     * and the enum fields stay null, and fieldLength stays 0 until their setters run.
     */
    public FieldInfo(Long id, Long dimId, String number, String name, BizModelErDataTypeEnum type, boolean request, boolean unique) {
        this.id = id;
        this.dimId = dimId;
        this.number = number;
        this.name = name;
        this.type = type;
        this.request = request;
        this.unique = unique;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLowerCaseNumber() {
        // Locale.ENGLISH keeps the case mapping the same on every server locale, matching the
        // lower-casing in DataAdjustRangeHelper and DataAdjustSchemeHelper; for example "Entity"
        // becomes "entity".
        return number == null ? null : number.toLowerCase(Locale.ENGLISH);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BizModelErDataTypeEnum getType() {
        return type;
    }

    public void setType(BizModelErDataTypeEnum type) {
        this.type = type;
    }

    public boolean isRequest() {
        return request;
    }

    public void setRequest(boolean request) {
        this.request = request;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    /** A field the model's users added (dynamic), as opposed to a preset one. */
    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    /** The "from entity" or route dimension, which the pages fill themselves. */
    public boolean isFromOrRoute() {
        return fromOrRoute;
    }

    public void setFromOrRoute(boolean fromOrRoute) {
        this.fromOrRoute = fromOrRoute;
    }

    /** The type of the field's dimension; null for a plain field. */
    public DimTypeEnum getDimType() {
        return dimType;
    }

    public void setDimType(DimTypeEnum dimType) {
        this.dimType = dimType;
    }

    public int getFieldLength() {
        return fieldLength;
    }

    public void setFieldLength(int fieldLength) {
        this.fieldLength = fieldLength;
    }

    public Long getEunmId() {
        return eunmId;
    }

    public void setEunmId(Long eunmId) {
        this.eunmId = eunmId;
    }

    public String getEunmShowType() {
        return eunmShowType;
    }

    public void setEunmShowType(String eunmShowType) {
        this.eunmShowType = eunmShowType;
    }

    /** Enum value keys and display names. */
    public List<Pair<String, Object>> getEunmItems() {
        return eunmItems;
    }

    public void setEunmItems(List<Pair<String, Object>> eunmItems) {
        this.eunmItems = eunmItems == null ? new ArrayList<>() : eunmItems;
    }

    /** The enum value keys a value of this field must be one of; empty when the field is no enum. */
    public Set<String> getEunmSets() {
        // LinkedHashSet keeps the items' order and drops repeated keys, so items ("A", x), ("B",
        // y), ("A", z) give [A, B]; only each pair's p1 is used.
        Set<String> set = new LinkedHashSet<>();
        for (Pair<String, Object> item : eunmItems) {
            set.add(item.p1);
        }
        return set;
    }
}
