/*
 * Carries a template's base information and its stored sheet data, and moves them between a row of
 * the template entity and the pages that edit them. loadFrom reads a DynamicObject row and reduces
 * reference values to ids through idOf; saveTo writes the values back and turns ids into loaded
 * rows through refRow. putAll and setParamsByCustom take over edited values without touching the
 * id or the sheet data, and cloneBaseInfo returns a copy with the sheet data cleared. Both copying
 * and toByteSerialized go through ObjectSerialUtil, which relies on the class being Serializable.
 */
package kd.epm.emr.business.template.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** The base information of a template: what its base-info page edits and its row in the template entity holds. */
public class TemplateInfo implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long modelId;
    private String number;
    private Object name;
    private Long templatecatalog;
    private Long businessDomain;
    private String templatetype;
    private String status;
    private BigDecimal versionNumber;
    private String description;
    private Long group;
    private String data;
    private String spreadJson;
    private final List<String> sheetNames = new ArrayList<>();

    /** The entity whose rows hold templates of this kind. */
    public String getDataEntityNumber() {
        return "emr_templateentity";
    }

    public Long getId() {
        // An unset id reads as 0, never as null.
        return id == null ? 0L : id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        // Localized values are stored as their toString text, so name then holds a String; other
        // objects are kept as given.
        this.name = name instanceof OrmLocaleValue ? name.toString() : name;
    }

    public String getNameString() {
        // Returns an empty string when there is no name; saveTo writes this form.
        return name == null ? "" : name.toString();
    }

    public Long getTemplatecatalogId() {
        return templatecatalog;
    }

    public void setTemplatecatalog(Long templatecatalog) {
        this.templatecatalog = templatecatalog;
    }

    public Long getBusinessDomain() {
        return businessDomain;
    }

    public void setBusinessDomain(Long businessDomain) {
        this.businessDomain = businessDomain;
    }

    public String getTemplatetype() {
        return templatetype;
    }

    public void setTemplatetype(String templatetype) {
        this.templatetype = templatetype;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public BigDecimal getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(BigDecimal versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getGroup() {
        return group;
    }

    public void setGroup(Long group) {
        this.group = group;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    public List<String> getSheetNames() {
        return sheetNames;
    }

    public void addSingleTemplateSheet(String sheetName) {
        // Keeps each sheet name once, in the order it was first added.
        if (!sheetNames.contains(sheetName)) {
            sheetNames.add(sheetName);
        }
    }

    /** Takes over the custom parameters a page gives (keys named like the properties). */
    public void setParamsByCustom(Map<String, Object> params) {
        // Only keys with non-null values change a field; missing keys leave the field as it was.
        if (params.get("description") != null) {
            description = params.get("description").toString();
        }
        if (params.get("templatetype") != null) {
            templatetype = params.get("templatetype").toString();
        }
    }

    /** Takes over the base information edited on the base-info page (id and sheet data stay). */
    public void putAll(TemplateInfo other) {
        // id, data, spreadJson and sheetNames are left untouched.
        modelId = other.modelId;
        number = other.number;
        name = other.name;
        templatecatalog = other.templatecatalog;
        businessDomain = other.businessDomain;
        templatetype = other.templatetype;
        status = other.status;
        versionNumber = other.versionNumber;
        description = other.description;
        // A null group in other does not clear the current one.
        if (other.group != null) {
            group = other.group;
        }
    }

    /** A copy of the base information without the sheet data. */
    public TemplateInfo cloneBaseInfo() {
        // The sheet data fields are cleared on the copy only; this object keeps them.
        TemplateInfo copy = ObjectSerialUtil.deepCopy(this);
        copy.data = null;
        copy.spreadJson = null;
        return copy;
    }

    /** Loads the base information from a row of the template entity. */
    public void loadFrom(DynamicObject row) {
        id = row.getLong("id");
        // Reference columns may hold a row or a raw id, and idOf reduces either one to a Long.
        modelId = idOf(row.get("model"));
        number = row.getString("number");
        // Goes through setName so that a localized value becomes text.
        setName(row.get("name"));
        templatecatalog = idOf(row.get("templatecatalog"));
        businessDomain = idOf(row.get("businessdomain"));
        templatetype = row.getString("templatetype");
        status = row.getString("status");
        versionNumber = row.getBigDecimal("versionnumber");
        description = row.getString("description");
        group = row.getLong("group");
        data = row.getString("data");
        spreadJson = row.getString("spreadjson");
    }

    /** Writes the base information (and the sheet data) into a row of the template entity. */
    public void saveTo(DynamicObject row) {
        // Reference columns receive the loaded referenced row when one exists, and the raw id
        // otherwise.
        row.set("model", refRow("epbs_model", modelId));
        row.set("number", number);
        row.set("name", getNameString());
        row.set("templatecatalog", refRow("emr_templatecatalog", templatecatalog));
        row.set("businessdomain", refRow("emr_businessdomain", businessDomain));
        row.set("templatetype", templatetype);
        row.set("status", status);
        row.set("versionnumber", versionNumber);
        row.set("description", description);
        row.set("group", group);
        row.set("data", data);
        row.set("spreadjson", spreadJson);
    }

    /** The stored row of that entity with the id (a basedata value), else the id itself. */
    public static Object refRow(String entity, Long id) {
        // Null or 0 is handed back without a load.
        if (id == null || id == 0L) {
            return id;
        }
        DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, entity);
        // When no row with that id exists, the id itself is returned.
        return row != null ? row : id;
    }

    /**
     * Turns a row, a number or numeric text into a Long; null and empty text give null, and text
     * that is not a number throws NumberFormatException. Example: "42" gives 42L.
     */
    static Long idOf(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? null : Long.valueOf(v.toString());
    }

    public static String toByteSerialized(TemplateInfo info) {
        return ObjectSerialUtil.toByteSerialized(info);
    }
}
