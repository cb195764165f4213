/*
 * Carries one data adjust scheme, by id and number, with two maps of preset values keyed by field
 * number. Both maps are LinkedHashMaps with no setters, so they keep insertion order and are
 * filled only through the maps the getters return.
 */
package kd.epm.emr.common.dataadjust.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** A data adjust scheme: the fields it fixes (schemeConfig) and the defaults of new rows (defaultConfig), by field number. */
public class DataInputAdjustScheme implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private Map<String, DataSchemeDimFieldConfig> schemeConfig = new LinkedHashMap<>();
    /**
     * Created empty, so a scheme without defaults gives an empty map rather than null.
     */
    private Map<String, DataSchemeDimFieldConfig> defaultConfig = new LinkedHashMap<>();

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

    public Map<String, DataSchemeDimFieldConfig> getSchemeConfig() {
        return schemeConfig;
    }

    public Map<String, DataSchemeDimFieldConfig> getDefaultConfig() {
        return defaultConfig;
    }
}
