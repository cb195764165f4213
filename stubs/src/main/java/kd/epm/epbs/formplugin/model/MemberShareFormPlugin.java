// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the form sharing members under other parents.
package kd.epm.epbs.formplugin.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * Opened with the custom parameters dimensionId and memberIds (comma list); on btnok each member gets a
 * shared copy (isshare, refmember) under the parent field's member, the ids of the copies are returned.
 */
public class MemberShareFormPlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        long parentId = id(getModel().getValue("parent"));
        if (parentId == 0L) {
            getView().showTipNotification("请选择共享到的上级成员。");
            return;
        }
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
        DimensionBean dim = modelCache.getDimensionById(id(getView().getFormShowParameter().getCustomParam("dimensionId")));
        String entity = dim.getDimType().getMemberTreemodel();
        List<DynamicObject> shares = new ArrayList<>();
        for (String id : String.valueOf((Object) getView().getFormShowParameter().getCustomParam("memberIds")).split(",")) {
            DynamicObject base = BusinessDataServiceHelper.loadSingle(Long.valueOf(id.trim()), entity);
            DynamicObject share = BusinessDataServiceHelper.newDynamicObject(entity);
            for (String f : new String[] {"number", "name", "dimension", "view", "model", "storagetype", "shownumber"}) {
                if (base.getDataEntityType().getProperties().containsKey(f)) {
                    share.set(f, base.get(f));
                }
            }
            share.set("parent", parentId);
            share.set("isshare", true);
            share.set("refmember", base.getPkValue());
            shares.add(share);
        }
        addDefaultChangeType(modelCache, dim.getDimType().getDimTypeEnum(), shares);
        Object[] ids = SaveServiceHelper.save(shares.toArray(new DynamicObject[0]));
        getView().returnDataToParent(ids);
        getView().close();
    }

    private static long id(Object v) {
        Object pk = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        return pk == null || String.valueOf(pk).trim().isEmpty() ? 0L : Long.parseLong(String.valueOf(pk).trim());
    }

    /** Hook: sets what a new shared member of the dimension type needs before it is stored. */
    protected void addDefaultChangeType(EpbsModelCache modelCache, DimTypeEnum dimTypeEnum, Collection<DynamicObject> members) {
    }
}
