/*
 * Extends the rule scope dimension with three factor settings, which the second constructor copies
 * in.
 */
package kd.epm.emr.business.rules.sharerule.models;

import kd.epm.epbs.business.rules.models.RuleScopeDim;

/** The range of a factor field, with how the factor takes its value (accept object, value method, mapping). */
public class ShareFactorScopeDim extends RuleScopeDim {

    /**
     * Leaves every field unset.
     */
    public ShareFactorScopeDim() {
    }

    /** Copies a scope dimension and adds the factor's accept object, value method and mapping. */
    public ShareFactorScopeDim(RuleScopeDim src, String acceptObject, String valueMethod, Long mappingId) {
        // A null src leaves the inherited fields unset but still sets the factor fields. Otherwise
        // each field is copied through its setter, lists included.
        if (src != null) {
            setId(src.getId());
            setNumber(src.getNumber());
            setName(src.getName());
            setFieldNumber(src.getFieldNumber());
            setImportSettingId(src.getImportSettingId());
            setSource(src.getSource());
            setMembers(src.getMembers());
            setExcepts(src.getExcepts());
        }
        setAcceptObject(acceptObject);
        setValueMethod(valueMethod);
        setMappingId(mappingId);
    }
}
