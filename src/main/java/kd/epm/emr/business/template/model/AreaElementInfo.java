/*
 * Holds one item of the area design page, together with its identity, the panel it sits in, its
 * flags, the chosen value, and a free map of extra values. The sign string identifies the item. It
 * is built from panel, number and the checkbox flag, and is rebuilt by every setter that changes
 * one of those. The other setters and the extra map leave it alone.
 */
package kd.epm.emr.business.template.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.common.model.bean.BizModelFieldBean;

/**
 * A dimension or field item on the area design page, in one of its panels (viewpoint, page, rows
 * and columns), with the value chosen for it and any extra values by key.
 */
public class AreaElementInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String number;
    private final String entity;
    private final BizModelFieldBean fieldBean;
    private String panel;
    private boolean filterDim;
    private boolean commonPage;
    private boolean checkBox;
    private Object value;
    private String sign;
    private final Map<String, Object> extra = new HashMap<>();

    /**
     * Used for an item without a field bean, so getId returns null and getDimNumber returns the
     * number itself.
     */
    public AreaElementInfo(String name, String number, String entity, String panel, boolean isFilterDim, boolean isCommonPage) {
        this(name, number, entity, null, panel, isFilterDim, isCommonPage);
    }

    /**
     * Takes name and number from the field bean, which must not be null.
     */
    public AreaElementInfo(BizModelFieldBean fieldBean, String panel, boolean isFilterDim, boolean isCommonPage, String entity) {
        this(fieldBean.getNameString(), fieldBean.getNumber(), entity, fieldBean, panel, isFilterDim, isCommonPage);
    }

    /**
     * Both public constructors end here, so the sign is always set before the object is used.
     */
    private AreaElementInfo(String name, String number, String entity, BizModelFieldBean fieldBean, String panel,
            boolean isFilterDim, boolean isCommonPage) {
        this.name = name;
        this.number = number;
        this.entity = entity;
        this.fieldBean = fieldBean;
        this.panel = panel;
        this.filterDim = isFilterDim;
        this.commonPage = isCommonPage;
        reBuildSign();
    }

    /** The sign: panel, number and a checkbox mark, e.g. "pagepanel_Entity". */
    public void reBuildSign() {
        // For example, panel "rowpanel", number "Account" and a ticked checkbox give
        // "rowpanel_Account_cb". A null panel appears as "null".
        sign = panel + "_" + number + (checkBox ? "_cb" : "");
    }

    public String getSign() { return sign; }
    public String getName() { return name; }
    public String getNumber() { return number; }
    public String getEntity() { return entity; }
    public BizModelFieldBean getFieldBean() { return fieldBean; }
    public Long getId() { return fieldBean == null ? null : fieldBean.getId(); }

    /** The dimension of the item: its own number, or the dimension of the field. */
    public String getDimNumber() {
        if (fieldBean == null) {
            return number;
        }
        // A field item with no dimension bean yields null, not its own number.
        return fieldBean.getDimensionBean() == null ? null : fieldBean.getDimensionBean().getNumber();
    }

    public String getPanel() { return panel; }
    /**
     * Changing the panel changes the sign, so any map keyed by the old sign no longer finds this
     * item.
     */
    public void setPanel(String panel) { this.panel = panel; reBuildSign(); }
    public boolean isFilterDim() { return filterDim; }
    public void setFilterDim(boolean filterDim) { this.filterDim = filterDim; }
    public boolean isCommonPage() { return commonPage; }
    public void setCommonPage(boolean commonPage) { this.commonPage = commonPage; }
    public boolean isCheckBox() { return checkBox; }
    public void setCheckBox(boolean checkBox) { this.checkBox = checkBox; reBuildSign(); }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
    public Object get(String key) { return extra.get(key); }
    /**
     * Uses getOrDefault, so a key stored with a null value returns null, not the default.
     */
    public Object get(String key, Object defaultValue) { return extra.getOrDefault(key, defaultValue); }
    public void put(String key, Object value) { extra.put(key, value); }
    public void remove(String key) { extra.remove(key); }
}
