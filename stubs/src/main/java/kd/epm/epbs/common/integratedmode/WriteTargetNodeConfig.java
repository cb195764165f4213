// Stand-in for the maker's base-service module (kd.epm.epbs.common): where a write-target node writes.
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;
import java.util.List;

public class WriteTargetNodeConfig implements Serializable {

    private static final long serialVersionUID = 1L;
    private long modelId;
    private Long targetBizModelId;
    private String targetBizModelName;
    private String targetBizModelNumber;
    private String targetWrittenMode;
    private Boolean clearBeforeWrite;
    private String clearScope;
    private String clearScopeJson;
    private List<WriteTargetField> targetFields;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public Long getTargetBizModelId() {
        return targetBizModelId;
    }

    public void setTargetBizModelId(Long targetBizModelId) {
        this.targetBizModelId = targetBizModelId;
    }

    public String getTargetBizModelName() {
        return targetBizModelName;
    }

    public void setTargetBizModelName(String targetBizModelName) {
        this.targetBizModelName = targetBizModelName;
    }

    public String getTargetBizModelNumber() {
        return targetBizModelNumber;
    }

    public void setTargetBizModelNumber(String targetBizModelNumber) {
        this.targetBizModelNumber = targetBizModelNumber;
    }

    public String getTargetWrittenMode() {
        return targetWrittenMode;
    }

    public void setTargetWrittenMode(String targetWrittenMode) {
        this.targetWrittenMode = targetWrittenMode;
    }

    @com.alibaba.fastjson.annotation.JSONField(name = "clearBeforeWrite")
    public Boolean isClearBeforeWrite() {
        return clearBeforeWrite;
    }

    public void setClearBeforeWrite(Boolean clearBeforeWrite) {
        this.clearBeforeWrite = clearBeforeWrite;
    }

    public String getClearScope() {
        return clearScope;
    }

    public void setClearScope(String clearScope) {
        this.clearScope = clearScope;
    }

    public String getClearScopeJson() {
        return clearScopeJson;
    }

    public void setClearScopeJson(String clearScopeJson) {
        this.clearScopeJson = clearScopeJson;
    }

    public List<WriteTargetField> getTargetFields() {
        return targetFields;
    }

    public void setTargetFields(List<WriteTargetField> targetFields) {
        this.targetFields = targetFields;
    }
}
