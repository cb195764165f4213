// Stand-in for the maker's base-service module (kd.epm.epbs.common): gives enumeration caches.
package kd.epm.epbs.common.model.cache;

import kd.epm.epbs.common.model.bean.EnumValueBean;

public class EpbsEnumCacheHelper {

    public static EpbsEnumCache get(long modelId, Long enumId) {
        return new EpbsEnumCache(modelId, enumId == null ? 0L : enumId);
    }

    /** The value with the number in the enumeration. */
    public static EnumValueBean getEnumBean(long modelId, Long enumId, String number) {
        return get(modelId, enumId).getEnumValue(number);
    }
}
