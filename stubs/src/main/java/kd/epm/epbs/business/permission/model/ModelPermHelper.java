// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.model): model and function permissions from stored rows.
package kd.epm.epbs.business.permission.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * epbs_modelmanager rows (model, user): the user manages the model and holds all its permissions.
 * epbs_funcperm rows (model, user, form, permitem): a function permission. Without a row: no permission.
 */
public class ModelPermHelper {
    public static boolean isModelManager(Long modelId, long userId) {
        return QueryServiceHelper.exists("epbs_modelmanager",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("user", "=", userId)});
    }

    /** Whether the user manages the model or holds any function permission in it. */
    public static boolean hasModelPerm(Long modelId, long userId) {
        return isModelManager(modelId, userId) || QueryServiceHelper.exists("epbs_funcperm",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("user", "=", userId)});
    }

    public static boolean checkPermission(Long modelId, String appId, String formId, String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        return isModelManager(modelId, userId) || QueryServiceHelper.exists("epbs_funcperm", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("user", "=", userId),
                new QFilter("form", "=", formId), new QFilter("permitem", "=", permItemId)});
    }

    public static boolean isUserHasRootPermByModel(Long modelId, AppTypeEnum appType) {
        return isModelManager(modelId, RequestContext.get().getCurrUserId());
    }

    /** Models the user manages or holds any function permission in. */
    public static Set<Long> getLimitedModelListByUser(AppTypeEnum... appTypes) {
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> ids = new HashSet<>();
        for (String entity : new String[]{"epbs_modelmanager", "epbs_funcperm"}) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "model", new QFilter[]{new QFilter("user", "=", userId)})) {
                ids.add(row.getLong("model"));
            }
        }
        return ids;
    }

    /** Models where the user holds the permission item of the form (or manages the model). */
    public static Collection<Long> getModelPermByUser(AppTypeEnum appType, String formId, String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_modelmanager", "model", new QFilter[]{new QFilter("user", "=", userId)})) {
            ids.add(row.getLong("model"));
        }
        for (DynamicObject row : QueryServiceHelper.query("epbs_funcperm", "model", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("form", "=", formId), new QFilter("permitem", "=", permItemId)})) {
            ids.add(row.getLong("model"));
        }
        return ids;
    }
}
