// Stand-in for the maker's base-service module (kd.epm.epbs.common): new global ids from the host's one id counter.
package kd.epm.epbs.common.util;

import kd.bos.db.DB;

public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static String genStringId() {
        return String.valueOf(genGlobalLongId());
    }
}
