// Stand-in for the maker's base-service module (kd.epm.epbs.common): an enumeration and its values, read from the app's enum entities (emr_enumitem, emr_enum_val).
package kd.epm.epbs.common.model.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;

public class EpbsEnumCache {

    private final EnumBean enumBean;

    EpbsEnumCache(long modelId, long enumId) {
        EpbsModelCache mc = new EpbsModelCache(modelId);
        DynamicObject r = StoreReader.load(mc.getMetaDataEntity("epbs_enumitem"), "id,number,name,selecttype,allowdetail", new QFilter("id", "=", enumId))
                .stream().findFirst().orElse(null);
        Object allow = r == null ? null : StoreReader.val(r, "allowdetail");
        enumBean = new EnumBean(enumId, r == null ? "" : StoreReader.str(r, "number"), r == null ? "" : StoreReader.str(r, "name"),
                r == null ? null : StoreReader.str(r, "selecttype"), allow == null ? Boolean.TRUE : StoreReader.bool(r, "allowdetail"));
        for (DynamicObject v : StoreReader.load(mc.getMetaDataEntity("epbs_enum_val"), "id,number,name,enumitemid", new QFilter("enumitemid", "=", enumId))) {
            enumBean.addValue(new EnumValueBean(StoreReader.lng(v, "id"), StoreReader.str(v, "number"), StoreReader.str(v, "name")));
        }
    }

    public EnumBean getEnum() {
        return enumBean;
    }

    public EnumValueBean getEnumValue(String number) {
        return enumBean.getEnumValueBeanMap().get(number);
    }
}
