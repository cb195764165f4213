// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.models): a dimension of a rule scope with its members and exceptions.
package kd.epm.epbs.business.rules.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RuleScopeDim implements Serializable {
    private String id;
    private String number;
    private String name;
    private String fieldNumber;
    private String acceptObject;
    private String importSettingId;
    private Long mappingId;
    private String source;
    private String valueMethod;
    private List<RuleMember> members = new ArrayList<>();
    private List<RuleMember> excepts = new ArrayList<>();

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

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getAcceptObject() {
        return acceptObject;
    }

    public void setAcceptObject(String acceptObject) {
        this.acceptObject = acceptObject;
    }

    public String getImportSettingId() {
        return importSettingId;
    }

    public void setImportSettingId(String importSettingId) {
        this.importSettingId = importSettingId;
    }

    public Long getMappingId() {
        return mappingId;
    }

    public void setMappingId(Long mappingId) {
        this.mappingId = mappingId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getValueMethod() {
        return valueMethod;
    }

    public void setValueMethod(String valueMethod) {
        this.valueMethod = valueMethod;
    }

    public List<RuleMember> getMembers() {
        return members;
    }

    public void setMembers(List<RuleMember> members) {
        this.members = members;
    }

    public List<RuleMember> getExcepts() {
        return excepts;
    }

    public void setExcepts(List<RuleMember> excepts) {
        this.excepts = excepts;
    }
}
