/*
 * Serializable input for opening the ad-hoc analysis form. It carries a scheme id, the previous
 * scheme id, a source type string and the saved analysis parameter. The no-arg constructor leaves
 * all four null. The two-argument constructor fills the two ids and fixes the source type to the
 * scheme type, and adanalyticsSavaDto is supplied afterwards through its setter.
 */
package kd.epm.emr.business.adanalytics.dto.form;

import java.io.Serializable;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.analysis.base.SourceTypeEnum;

public class AdanalyticParamsInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private String schemeId;
    private String oldSchemeId;
    /**
     * Holds the string from SourceTypeEnum's getType, not the enum itself, so comparisons against
     * it must use that string.
     */
    private String sourceType;
    private AdanalyticsSavaDto adanalyticsSavaDto;

    public AdanalyticParamsInput() {
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public String getOldSchemeId() {
        return oldSchemeId;
    }

    public void setOldSchemeId(String oldSchemeId) {
        this.oldSchemeId = oldSchemeId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public AdanalyticsSavaDto getAdanalyticsSavaDto() {
        return adanalyticsSavaDto;
    }

    public void setAdanalyticsSavaDto(AdanalyticsSavaDto adanalyticsSavaDto) {
        this.adanalyticsSavaDto = adanalyticsSavaDto;
    }

    /** Opening a saved scheme: the scheme is loaded, then the old default scheme is restored. */
    public AdanalyticParamsInput(String schemeId, String oldSchemeId) {
        this.schemeId = schemeId;
        this.oldSchemeId = oldSchemeId;
        // Always the scheme source type here, whatever the ids are, so callers that open something
        // else must set the type themselves.
        this.sourceType = SourceTypeEnum.Scheme.getType();
    }
}
