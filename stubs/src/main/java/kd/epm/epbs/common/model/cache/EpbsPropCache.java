// Stand-in for the maker's base-service module (kd.epm.epbs.common): the properties of a dimension, read from emr_propertydefined(value) and epbs_memberprop.
package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.model.bean.MemberPropBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.PropValueBean;

public class EpbsPropCache {

    private final Map<Long, PropBean> props = new LinkedHashMap<>();

    EpbsPropCache(long dimensionId) {
        for (DynamicObject r : StoreReader.load("emr_propertydefined", "id,number,name,dimension,proptype",
                new QFilter("dimension", "=", dimensionId))) {
            long id = StoreReader.lng(r, "id");
            props.put(id, new PropBean(id, StoreReader.str(r, "number"), StoreReader.str(r, "name"), StoreReader.str(r, "proptype")));
        }
        if (!props.isEmpty()) {
            for (DynamicObject r : StoreReader.load("emr_propertydefinedvalue", "id,number,name,property",
                    new QFilter("property", "in", new ArrayList<>(props.keySet())))) {
                long propId = StoreReader.lng(r, "property");
                props.get(propId).addValue(new PropValueBean(StoreReader.lng(r, "id"), StoreReader.str(r, "number"),
                        StoreReader.str(r, "name"), propId));
            }
        }
    }

    public PropBean getProp(Long id) {
        return id == null ? null : props.get(id);
    }

    public PropBean getProp(long id) {
        return props.get(id);
    }

    public PropBean getProp(String number) {
        return props.values().stream().filter(p -> p.getNumber().equals(number)).findFirst().orElse(null);
    }

    /** The property value with the id, whichever property it belongs to. */
    public PropValueBean getPropValue(Long valueId) {
        for (PropBean p : props.values()) {
            PropValueBean v = p.getValues().get(valueId);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The values set on a member (epbs_memberprop rows: member, property, propvalue), by property number. */
    public Map<String, MemberPropBean> getMemberPropMap(Long memberId) {
        Map<String, MemberPropBean> map = new LinkedHashMap<>();
        for (DynamicObject r : StoreReader.load("epbs_memberprop", "id,member,property,propvalue", new QFilter("member", "=", memberId))) {
            PropBean p = props.get(StoreReader.lng(r, "property"));
            if (p != null) {
                map.put(p.getNumber(), new MemberPropBean(memberId, p, p.getPropValue(StoreReader.lng(r, "propvalue"))));
            }
        }
        return map;
    }
}
