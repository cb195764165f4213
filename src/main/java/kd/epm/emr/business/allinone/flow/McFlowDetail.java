/*
 * Groups the status rows loaded for one organisation and one business model;
 * McFlowServiceHelper.detail splits them by their currencynumber value.
 */
package kd.epm.emr.business.allinone.flow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.Pair;

/** The stored merge status rows of one organisation for the domain or one business model: entity currency, parent currency and every converted currency. */
public class McFlowDetail implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 0 for the domain's own rows.
     */
    private Long bizModelId;
    private DynamicObject ecData;
    private DynamicObject pcData;
    /**
     * The organisation's default currency id and number, or id 0 when it has none; this value is
     * not used to pick rows.
     */
    private Pair<Long, String> currencyPair;
    /**
     * Every non-EC row, so the PC row appears here as well as in pcData.
     */
    private final List<DynamicObject> allConvertData = new ArrayList<>();

    public McFlowDetail(Long bizModelId, Pair<Long, String> currencyPair) {
        this.bizModelId = bizModelId;
        this.currencyPair = currencyPair;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public DynamicObject getEcData() {
        return ecData;
    }

    public void setEcData(DynamicObject ecData) {
        this.ecData = ecData;
    }

    public DynamicObject getPcData() {
        return pcData;
    }

    public void setPcData(DynamicObject pcData) {
        this.pcData = pcData;
    }

    public Pair<Long, String> getCurrencyPair() {
        return currencyPair;
    }

    public List<DynamicObject> getAllConvertData() {
        return allConvertData;
    }
}
