// Stand-in for the maker's base-service module (kd.epm.epbs.business.datatrace.model): event and operation name written with data.
package kd.epm.epbs.business.datatrace.model;

import java.io.Serializable;

import kd.epm.epbs.common.enums.EventTypeEnum;

public class TraceInfoParam implements Serializable {
    private final EventTypeEnum eventType;
    private final String opName;

    public TraceInfoParam(EventTypeEnum eventType, String opName) {
        this.eventType = eventType;
        this.opName = opName;
    }

    public EventTypeEnum getEventType() {
        return eventType;
    }

    public String getOpName() {
        return opName;
    }
}
