/*
 * Plain mutable holder of one member's display values, filled through setters as FIDMFieldHelper
 * does. Every field starts null except range.
 */
package kd.epm.emr.business.fidm.dto;

import java.io.Serializable;

/** A member as shown to the user: id, number, name, view and range. */
public class MemberDisplayInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;
    private Long viewId;
    /**
     * range is a primitive int, so an unset value reads as 0. FIDMFieldHelper stores either a
     * RangeEnum index or a default member's scope here.
     */
    private int range;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Long getViewId() { return viewId; }
    public void setViewId(Long viewId) { this.viewId = viewId; }
    public int getRange() { return range; }
    public void setRange(int range) { this.range = range; }
}
