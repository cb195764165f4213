/*
 * Matches a member against search text. The name is compared case-sensitively as typed, while the
 * number is compared case-insensitively, so searching "AB" matches number "ab01" but not name
 * "ab". An empty name or number never matches.
 */
package kd.epm.emr.formplugin.template.f7;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class CommonRightF7Helper {


    public static boolean equalsSearchText(@NotNull DynamicObject member, @NotNull String searchTxt) {
        String name = member.getString("name");
        String number = member.getString("number");
        String _searchTxt = searchTxt.toLowerCase();
        return StringUtils.isNotEmpty(name) && name.contains(searchTxt) ||
                StringUtils.isNotEmpty(number) && number.toLowerCase().contains(_searchTxt);
    }

}
