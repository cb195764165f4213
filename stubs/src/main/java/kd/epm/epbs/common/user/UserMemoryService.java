// Stand-in for the maker's base-service module (kd.epm.epbs.common): reads user memories in the store (entity epbs_usermemory_data: user, memkey, data).
package kd.epm.epbs.common.user;

import java.util.Collection;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.UserUtils;

public class UserMemoryService {

    private static final String ENTITY = "epbs_usermemory_data";

    public static UserMemoryService create() {
        return new UserMemoryService();
    }

    private static String memKey(UserMemoryBean bean, Collection<?> ids) {
        return bean.getProp().getKey() + "|" + ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /** Loads the user's memory for the ids into the bean; false when none is kept. */
    public boolean query(UserMemoryBean bean, Collection<?> ids) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id,data", new QFilter[] {
            new QFilter("user", "=", UserUtils.getUserId()), new QFilter("memkey", "=", memKey(bean, ids))});
        if (row == null) {
            return false;
        }
        bean.setJson(JSON.parseObject(row.getString("data")));
        return true;
    }
}
