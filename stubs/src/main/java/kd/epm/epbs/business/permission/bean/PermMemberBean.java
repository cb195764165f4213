// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.bean): one member (or text) of a permission row.
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;

public class PermMemberBean implements Serializable {
    private String memberid;
    private String dimnumber;
    private String entityNumber;
    private String name;
    private String viewName;
    private String text;
    private String type;
    private int scope;
    private int seq;
    private String[] disableFields;

    public String getMemberid() {
        return memberid;
    }

    public void setMemberid(String memberid) {
        this.memberid = memberid;
    }

    public String getDimnumber() {
        return dimnumber;
    }

    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setDisableFields(String[] disableFields) {
        this.disableFields = disableFields;
    }
}
