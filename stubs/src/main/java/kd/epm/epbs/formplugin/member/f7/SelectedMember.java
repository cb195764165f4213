// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): a member picked in a member F7.
package kd.epm.epbs.formplugin.member.f7;

import java.io.Serializable;

public class SelectedMember implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;
    private Long dimId;
    private int scope;
    private String type;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Long getDimId() { return dimId; }
    public void setDimId(Long dimId) { this.dimId = dimId; }
    public int getScope() { return scope; }
    public void setScope(int scope) { this.scope = scope; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
