/*
 * Opens dimension 15 in edit mode, sets a new number and a zh_CN name, saves, and loads the row
 * back from the store.
 */
package kd.epm.emr.formplugin.dimension;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The dimension edit page (the dimension list's edit form) saves a changed number and name of a dimension. */
public class EmrDimensionEditPluginTest {

    @Test
    public void editAndSaveDimension() {
        // The name is given as a map by locale with only zh_CN set, while the number is plain
        // text.
        Host host = BaseData.run(BaseData.script("", "epbs_dimension", "\"pkId\": 15, \"status\": \"EDIT\"",
                "{\"set\": \"name\", \"value\": {\"zh_CN\": \"情景\"}}, {\"set\": \"number\", \"value\": \"Scn\"}, {\"op\": \"save\"}"));
        BaseData.assertNoException(host);
        DynamicObject dim = BusinessDataServiceHelper.loadSingle(15L, "epbs_dimension");
        assertEquals("Scn", dim.getString("number"));
        assertEquals("情景", dim.getString("name"));
        // No step touches the model, so saving must keep dimension 15 in model 1.
        assertEquals(1L, dim.getLong("model"));
    }
}
