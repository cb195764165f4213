/*
 * Checks which dimensions the dimension list offers for model 1. The script helper seeds model 1
 * with Entity, Year and Account dimensions, plus an Account2 dimension that belongs to model 2. It
 * then opens the plugin class directly with model 1 and an optional number. One test rewrites that
 * form part to reach the list through the data permission page's btn_adddim instead.
 */
package kd.epm.emr.formplugin.dimension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.list.BillList;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The dimension list offered by a permission set (the data permission page's btn_adddim) lists the model's entity, account, custom and version dimensions, or only entities for "tplentity". */
public class DimensionListPluginTest {

    /**
     * A null number leaves the number parameter out; a given one, such as tplentity, is appended
     * after model. The first test replaces the null-number form text exactly, so changing its
     * spacing or order breaks that test.
     */
    private static String script(String number) {
        return "{\"data\": {\"epbs_model\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Model 1\", \"srcappnum\": \"emr\"}],"
                + "\"epbs_dimtype\": [{\"id\": 61, \"number\": \"Entity\", \"type\": \"Entity\", \"membertreemodel\": \"epbs_entitymembertree\"},"
                + "{\"id\": 62, \"number\": \"Year\", \"type\": \"Year\", \"membertreemodel\": \"epbs_fymembertree\"},"
                + "{\"id\": 66, \"number\": \"Account\", \"type\": \"Account\", \"membertreemodel\": \"epbs_accountmembertree\"}],"
                + "\"epbs_dimension\": [{\"id\": 11, \"number\": \"Entity\", \"name\": \"Entity\", \"model\": 1, \"dtypeid\": {\"$ref\": \"epbs_dimtype\", \"id\": 61}},"
                + "{\"id\": 12, \"number\": \"Year\", \"name\": \"Year\", \"model\": 1, \"dtypeid\": {\"$ref\": \"epbs_dimtype\", \"id\": 62}},"
                + "{\"id\": 16, \"number\": \"Account\", \"name\": \"Account\", \"model\": 1, \"dtypeid\": {\"$ref\": \"epbs_dimtype\", \"id\": 66}},"
                + "{\"id\": 17, \"number\": \"Account2\", \"name\": \"Other model\", \"model\": 2, \"dtypeid\": {\"$ref\": \"epbs_dimtype\", \"id\": 66}}]},"
                + "\"form\": \"" + DimensionListPlugin.class.getName() + "\", \"params\": {\"model\": 1" + (number == null ? "" : ", \"number\": \"" + number + "\"") + "}, \"steps\": []}";
    }

    /**
     * Reads the primary keys of every row now shown in billlistap.
     */
    private static List<Object> rows(Host host) {
        BillList list = host.getView().getControl("billlistap");
        return Arrays.asList(list.getCurrentListAllRowCollection().getPrimaryKeyValues());
    }

    @Test
    public void entityAccountCustomAndVersionDimensionsOfTheModel() {
        // the data permission page adds dimensions to its tree through this list
        Host host = BaseData.run(script(null).replace("\"form\": \"" + DimensionListPlugin.class.getName() + "\", \"params\": {\"model\": 1}, \"steps\": []",
                "\"form\": \"emr_dataperm\", \"steps\": [{\"set\": \"model\", \"value\": 1}, {\"item\": \"btn_adddim\", \"on\": \"toolbarap\"}]"));
        BaseData.assertNoException(host);
        // Only Entity and Account are listed: Year 12 and Account2 of model 2 are both absent.
        assertTrue(BaseData.text(host.getLines()), BaseData.text(host.getLines()).contains("\"form\":\"emr_dimensionauthsetf7\",\"key\":\"billlistap\",\"rows\":[[\"Entity\",\"Entity\"],[\"Account\",\"Account\"]]"));
    }

    @Test
    public void onlyEntitiesForATemplateEntitySet() {
        Host host = BaseData.run(script("tplentity"));
        BaseData.assertNoException(host);
        // tplentity keeps only id 11, the Entity dimension, and drops Account 16.
        assertEquals(Arrays.asList(11L), rows(host));
    }
}
