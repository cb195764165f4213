// Stand-in for the maker's base-service module (kd.epm.epbs.common): a property of a dimension and its values.
package kd.epm.epbs.common.model.bean;

import java.util.LinkedHashMap;
import java.util.Map;

public class PropBean extends BaseBean {

    private static final long serialVersionUID = 1L;
    private final PropType propType;
    private final Map<Long, PropValueBean> values = new LinkedHashMap<>();

    public PropBean(Long id, String number, String name, String propType) {
        super(id, number, name);
        this.propType = PropType.get(propType);
    }

    /** Kinds of property: values chosen from a list, or free text. */
    public enum PropType {
        ENUM("1"), TEXT("2");

        private final String value;

        PropType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        static PropType get(String value) {
            return TEXT.value.equals(value) ? TEXT : ENUM;
        }
    }

    public void addValue(PropValueBean v) {
        values.put(v.getId(), v);
    }

    public PropType getPropType() {
        return propType;
    }

    public Map<Long, PropValueBean> getValues() {
        return values;
    }

    public IPropValue getPropValue(Long id) {
        return values.get(id);
    }

    public IPropValue getPropValue(String number) {
        return values.values().stream().filter(v -> v.getNumber().equals(number)).findFirst().orElse(null);
    }

    public String getName() {
        return name;
    }
}
