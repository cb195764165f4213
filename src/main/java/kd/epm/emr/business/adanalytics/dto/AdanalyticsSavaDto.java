/*
 * Serializable pair of head settings and right-area layout. Either one may be null, and
 * AdanalyticsHelper.getValidSaveDto then returns the DTO untouched.
 */
package kd.epm.emr.business.adanalytics.dto;

import java.io.Serializable;

public class AdanalyticsSavaDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private HeadAreaDto headAreaDto;
    private RightAreaDto rightAreaDto;

    public AdanalyticsSavaDto() {
    }

    public HeadAreaDto getHeadAreaDto() {
        return headAreaDto;
    }

    public void setHeadAreaDto(HeadAreaDto headAreaDto) {
        this.headAreaDto = headAreaDto;
    }

    public RightAreaDto getRightAreaDto() {
        return rightAreaDto;
    }

    public void setRightAreaDto(RightAreaDto rightAreaDto) {
        this.rightAreaDto = rightAreaDto;
    }
}
