// Stand-in for the maker's base-service module (kd.epm.epbs.common): an enumeration and its values.
package kd.epm.epbs.common.model.bean;

import java.util.LinkedHashMap;
import java.util.Map;

public class EnumBean extends BaseBean {

    private static final long serialVersionUID = 1L;
    private final String selectType;
    private final Boolean allowDetail;
    private final Map<String, EnumValueBean> values = new LinkedHashMap<>();

    public EnumBean(Long id, String number, String name, String selectType, Boolean allowDetail) {
        super(id, number, name);
        this.selectType = selectType;
        this.allowDetail = allowDetail;
    }

    public void addValue(EnumValueBean v) {
        values.put(v.getNumber(), v);
    }

    public String getSelectType() {
        return selectType;
    }

    public Boolean getAllowDetail() {
        return allowDetail;
    }

    /** Values by number. */
    public Map<String, EnumValueBean> getEnumValueBeanMap() {
        return values;
    }

    public Map<Long, EnumValueBean> getEnumValueBeanByIdMap() {
        Map<Long, EnumValueBean> map = new LinkedHashMap<>();
        values.values().forEach(v -> map.put(v.getId(), v));
        return map;
    }
}
