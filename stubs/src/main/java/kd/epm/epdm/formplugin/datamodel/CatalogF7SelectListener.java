// Stand-in for the maker's data platform (kd.epm.epdm.formplugin.datamodel): limits a catalog F7 to catalogs of one resource type.
package kd.epm.epdm.formplugin.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Catalogs are rows of epdm_catalog (resourcetype, isleaf). */
public class CatalogF7SelectListener implements BeforeF7SelectListener {
    private final AbstractFormPlugin plugin;
    private final String resourceType;

    public CatalogF7SelectListener(AbstractFormPlugin plugin, String resourceType) {
        this.plugin = plugin;
        this.resourceType = resourceType;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        evt.getFormShowParameter().setCustomParam("resourcetype", resourceType);
        evt.getFormShowParameter().setCustomParam("caller", plugin.getView().getPageId());
    }

    /** A picked catalog must be a stored leaf catalog. */
    public static void checkCatalog(Map<String, String> data) {
        if (data == null || data.get("id") == null) {
            return;
        }
        DynamicObject catalog = QueryServiceHelper.queryOne("epdm_catalog", "id,isleaf",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(data.get("id")))});
        if (catalog == null || !catalog.getBoolean("isleaf")) {
            throw new KDBizException("请选择末级目录。");
        }
    }
}
