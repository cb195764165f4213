/*
 * The model, business model and measure are fixed at construction. The main dimension and link
 * source can be set afterwards and stay null until then.
 */
package kd.epm.emr.business.cardtrace.query;

import java.io.Serializable;

/** What a card trace queries: the model, the business model, the traced measure, the main dimension and where the trace came from. */
public class CardTraceQueryContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long modelId;
    /**
     * May be null, in which case CardTraceQueryHandler answers with no rows. A null measureNumber
     * makes the handler use fmoney instead.
     */
    private final Long bizModelId;
    private final String measureNumber;
    private String mainDimNum;
    private String linkSource;

    public CardTraceQueryContext(long modelId, Long bizModelId, String measureNumber) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.measureNumber = measureNumber;
    }

    public long getModelId() { return modelId; }
    public Long getBizModelId() { return bizModelId; }
    public String getMeasureNumber() { return measureNumber; }
    public String getMainDimNum() { return mainDimNum; }
    public void setMainDimNum(String mainDimNum) { this.mainDimNum = mainDimNum; }
    public String getLinkSource() { return linkSource; }
    public void setLinkSource(String linkSource) { this.linkSource = linkSource; }
}
