// Stand-in for the maker's base-service module (kd.epm.epbs.common): dynamic text columns of bill lists.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;

public class BillListUtil {

    public static DynamicTextListColumn createDynamicTextListColumn(String key, String caption) {
        DynamicTextListColumn c = new DynamicTextListColumn();
        c.setKey(key);
        c.setCaption(new LocaleString(caption));
        return c;
    }

    /** The flexible dimensions to spread: the keys of the columns under the given name. */
    public static Map<String, List<String>> getExtendedFlexDimensions(String name, List<IListColumn> columns) {
        List<String> keys = new ArrayList<>();
        for (IListColumn c : columns) {
            keys.add(c.getListFieldKey());
        }
        Map<String, List<String>> map = new HashMap<>();
        map.put(name, keys);
        return map;
    }
}
