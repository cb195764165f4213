/*
 * Adjustment reports of one main dimension member, laid out like ReportPostmanByMainEntity; a null
 * member id becomes 0 because the parent takes a primitive long.
 */
package kd.epm.emr.business.report.postman;

/** The adjustment reports of one main dimension member: one tab per template. */
public class AdjustPostmanByMainEntity extends ReportPostmanByMainEntity {
    private static final long serialVersionUID = 1L;

    public AdjustPostmanByMainEntity(long modelId, String mainDimNum, Long mainDimId) {
        super(modelId, mainDimNum, mainDimId == null ? 0L : mainDimId);
    }
}
