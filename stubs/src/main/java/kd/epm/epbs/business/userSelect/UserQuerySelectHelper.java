// Stand-in for the maker's base-service module (kd.epm.epbs.business.userSelect): remembers a user's last selections (model, domain, ...) per form.
package kd.epm.epbs.business.userSelect;

import java.util.Collection;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** A remembered selection is a row of epbs_usermemory (user, sign, bean = the serialized bean). */
public class UserQuerySelectHelper {
    public static final UserMemoryBean EMPTY = new UserMemoryBean(new UserMemoryProp("", ""));
    private static final String SIGN_KEY = "usermemory_sign";

    /** The user's remembered selection of this form sign, or a new one on a model the user may open. */
    public static UserMemoryBean get(IFormView view, String sign, Supplier<ModelF7ParamContext> modelCtx) {
        view.getPageCache().put(SIGN_KEY, sign);
        DynamicObject row = QueryServiceHelper.queryOne("epbs_usermemory", "id,bean", new QFilter[]{
                new QFilter("user", "=", RequestContext.get().getCurrUserId()), new QFilter("sign", "=", sign)});
        if (row != null && row.getString("bean") != null) {
            return (UserMemoryBean) ObjectSerialUtil.deSerializedBytes(row.getString("bean"));
        }
        UserMemoryBean bean = new UserMemoryBean(new UserMemoryProp(view.getFormShowParameter().getAppId(), sign));
        bean.setModelId(getRandomModelId(modelCtx.get()));
        return bean;
    }

    /** Stores the selection for the user and the form sign the page remembered. */
    public static void saveAndCache(UserMemoryBean bean, IPageCache pageCache) {
        String text = ObjectSerialUtil.toByteSerialized(bean);
        pageCache.put("usermemory_bean", text);
        String sign = pageCache.get(SIGN_KEY);
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject[] rows = BusinessDataServiceHelper.load("epbs_usermemory", "id,user,sign,bean",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("sign", "=", sign)});
        DynamicObject row = rows.length > 0 ? rows[0] : BusinessDataServiceHelper.newDynamicObject("epbs_usermemory");
        row.set("user", userId);
        row.set("sign", sign);
        row.set("bean", text);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** The selection the page keeps; the first time, the one the supplier builds (then kept in the page). */
    public static UserMemoryBean getUserMemoryCache(IPageCache pageCache, Supplier<UserMemoryBean> init) {
        String text = pageCache.get("usermemory_bean");
        if (text != null) {
            return (UserMemoryBean) ObjectSerialUtil.deSerializedBytes(text);
        }
        UserMemoryBean bean = init.get();
        if (pageCache.get("usermemory_bean") != null) {
            // the supplier cached (and may have changed) the bean itself: that one is kept
            return (UserMemoryBean) ObjectSerialUtil.deSerializedBytes(pageCache.get("usermemory_bean"));
        }
        if (bean != null) {
            pageCache.put("usermemory_bean", ObjectSerialUtil.toByteSerialized(bean));
        }
        return bean;
    }

    /** The smallest id of the models the context allows; 0 when none. */
    public static Long getRandomModelId(ModelF7ParamContext ctx) {
        Collection<Long> ids = ctx.getEffectiveModelIds();
        return ids.stream().min(Long::compare).orElse(0L);
    }

    /** The smallest id of the model's business domains; 0 when none. */
    public static long getRandomDomainId(Long modelId) {
        long min = 0L;
        for (DynamicObject row : QueryServiceHelper.query("emr_businessdomain", "id", new QFilter[]{new QFilter("model", "=", modelId)})) {
            min = min == 0L ? row.getLong("id") : Math.min(min, row.getLong("id"));
        }
        return min;
    }
}
