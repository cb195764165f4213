// Stand-in for the maker's base-service module (kd.epm.epbs.business.datatrace.model): where a stored value came from.
package kd.epm.epbs.business.datatrace.model;

import java.util.Date;

import kd.epm.epbs.common.enums.EventTypeEnum;

public class TraceInfo {
    private EventTypeEnum eventType;
    private long objectId;
    private String traceDesc;
    private String opName;
    private String opUser;
    private Date opDate;

    public EventTypeEnum getEventType() {
        return eventType;
    }

    public void setEventType(EventTypeEnum eventType) {
        this.eventType = eventType;
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public String getTraceDesc() {
        return traceDesc;
    }

    public void setTraceDesc(String traceDesc) {
        this.traceDesc = traceDesc;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpUser() {
        return opUser;
    }

    public void setOpUser(String opUser) {
        this.opUser = opUser;
    }

    public Date getOpDate() {
        return opDate;
    }

    public void setOpDate(Date opDate) {
        this.opDate = opDate;
    }
}
