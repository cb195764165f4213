package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.mvc.list.TreeListModel;
import standin.Host;

/** J20: the catalog basedata controller orders the tree-list page of catalogs by sequence and hides its root. */
public class TemplateCatalogControllerTest {

    @Test
    public void theCatalogTreeListIsOrderedBySequence() {
        standin.Store.get().reset();
        Host host = Host.run("{\"data\": {" + TemplateMoveTest.DATA + "}, \"form\": \"kd.bos.form.plugin.TemplateTreePlugin\"}");
        TemplateTreePlugin page = (TemplateTreePlugin) host.getView().getPlugInProxy().getPlugIns().stream()
                .filter(p -> p instanceof TemplateTreePlugin).findFirst().get();
        standin.Trace.drain();
        BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(page);
        new TemplateCatalogBasedataController().buildBaseDataCoreFilter(event);
        assertEquals("sequence", ((TreeListModel) page.getTreeListView().getTreeModel()).getQueryParas().get("order"));
        String traced = standin.Trace.drain().toString();
        assertTrue(traced, traced.contains("\"key\":\"treeview\",\"method\":\"setRootVisible\",\"args\":[false]"));
        // another page is left as it is
        BaseDataCustomControllerEvent other = new BaseDataCustomControllerEvent(new Object());
        new TemplateCatalogBasedataController().buildBaseDataCoreFilter(other);
        assertTrue(other.getQfilters().isEmpty());
    }
}
