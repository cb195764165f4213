package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.template.tree.TplTreeF7Context;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import standin.Host;
import standin.Store;

/** J20: the tree F7s show the catalogs of the model, and the template selector hangs the templates under them. */
public class TemplateTreeF7Test {

    @Test
    public void theCatalogTreeShowsTheModelsCatalogs() {
        Store.get().reset();
        Host host = Host.run("{\"data\": {" + TemplateMoveTest.DATA + "}, \"form\": \"kd.epm.emr.formplugin.template.f7.CatalogEntityLeftTreeF7Plugin\","
                + "\"params\": {\"entityName\": \"emr_templatecatalog\", \"model\": 1, \"focusTreeId\": \"11\"}}");
        String text = host.getLines().toString();
        assertTrue(text, text.contains("\"text\":\"Balance\"") && text.contains("\"text\":\"Profit\"") && !text.contains("exception"));
    }

    @Test
    public void theTemplateSelectorShowsTemplatesUnderTheirCatalog() {
        Store.get().reset();
        TplTreeF7Context ctx = new TplTreeF7Context("emr_templatecatalog");
        ctx.setTplEntityNumber("emr_templateentity");
        ctx.setqFilters(new QFilter("model", "=", 1L).toArray());
        Host host = Host.run("{\"data\": {" + TemplateMoveTest.DATA + "}, \"form\": \"kd.epm.emr.formplugin.template.f7.CommonTreeF7Plugin\","
                + "\"params\": {\"contextcache\": \"" + ObjectSerialUtil.toByteSerialized(ctx) + "\","
                + " \"treeBuilderClassName\": \"kd.epm.emr.formplugin.template.f7.TplTreeBuilder\"}}");
        String text = host.getLines().toString();
        assertTrue(text, !text.contains("exception") && text.contains("\"id\":\"11\"") && text.contains("\"parentid\":\"11\"")
                && text.contains("T1 One"));
    }
}
