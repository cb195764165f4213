/*
 * Limits the template catalog picker on the template edit form to catalogs where the user holds
 * manage permission in the current model, by adding an "id in" filter before the selector opens.
 * Other fields get only the parent's handling.
 */
package kd.epm.emr.formplugin.template;

import java.util.Collection;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.business.template.model.EmrTemplateInfo;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class TemplateEditPlugin extends AbstractTemplateEditPlugin<EmrTemplateInfo> {
	
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String itemKey = ((BasedataEdit) evt.getSource()).getKey();
        if ("templatecatalog".equals(itemKey)) {
            BizTreeListPermContext permContext = ReportPermTreeHelper.getBizTreeListPermContext(getModelId(), "emr_templatecatalog", "emr_templateentity",
                    DataPermTypeEnum.MANAGE);
            Collection<Long> hasPermCataLogIds = BizDataPermHelper.getLeftCatalogs(permContext, null);
            // A null result adds no filter and leaves the picker as the parent built it, while an
            // empty collection still adds a filter.
            if (hasPermCataLogIds != null) {
                evt.getCustomQFilters().add(new QFilter("id", "in", hasPermCataLogIds));
            }
        }
    }
}
