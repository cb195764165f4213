// Stand-in for the maker's base-service module (kd.epm.epbs.common): a node of an integrated-mode flow.
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;

public class FlowNodeBase implements Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private String number;
    private String name;
    private String alias;
    private String aliasNumber;
    private String modelType;
    private String fromModelId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAliasNumber() {
        return aliasNumber;
    }

    public void setAliasNumber(String aliasNumber) {
        this.aliasNumber = aliasNumber;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getFromModelId() {
        return fromModelId;
    }

    public void setFromModelId(String fromModelId) {
        this.fromModelId = fromModelId;
    }
}
