/*
 * Supplies the left-hand catalog tree of the selection dialog. It builds a
 * CatalogEntityTreeContext from the dialog's custom parameters, limiting rows to the passed model,
 * ordering them by modifytime and carrying the node to focus. It then hands that context to a
 * CatalogTreeBuilder.
 */
package kd.epm.emr.formplugin.template.f7;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.formplugin.treelist.AbstractLeftTreeF7Plugin;

public class CatalogEntityLeftTreeF7Plugin extends AbstractLeftTreeF7Plugin<CatalogEntityTreeContext> {

    @Override
    protected CatalogEntityTreeContext getDynamicTreeContext() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        CatalogEntityTreeContext tplScContext = new CatalogEntityTreeContext(
                (String)formShowParameter.getCustomParam("entityName"));
        // CatalogTreeBuilder reuses this filter for both its catalog query and its entry query.
        QFilter qf = new QFilter("model", "=",formShowParameter.getCustomParam("model"));
        tplScContext.setqFilters(qf.toArray());
        tplScContext.setFocusTplTreeId((String)formShowParameter.getCustomParam("focusTreeId"));
        tplScContext.setOrderby("modifytime");
        return tplScContext;
    }

    @Override
    protected AbstractTreeBuilder getTreeBuilder(CatalogEntityTreeContext context) {
        return new CatalogTreeBuilder(context);
    }

}
