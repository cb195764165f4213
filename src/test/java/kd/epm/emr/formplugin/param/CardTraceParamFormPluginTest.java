/*
 * Opens emr_param_cardtrace with two business models of model 1, both with issrcmeasure false,
 * tries to enable card trace, and then runs the upgrade. The first confirm must be refused with a
 * tip. btn_upgrade must name SourceMeasureUpgradeTask in the output and report success, and
 * afterwards the data is queried directly.
 */
package kd.epm.emr.formplugin.param;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The card-trace parameter page: enabling is refused while a model needs upgrading; the upgrade job upgrades it. */
public class CardTraceParamFormPluginTest {

    /**
     * Both business models start with issrcmeasure false, and both belong to model 1 with
     * srcappnum emr. This is the state in which enabling is refused until the upgrade has run.
     */
    private static final String BIZMODELS = "\"emr_bizmodel\": ["
            + "{\"id\": 31, \"number\": \"BM1\", \"model\": 1, \"issrcmeasure\": false, \"storagedbtype\": \"2\", \"enable\": \"1\", \"cubenumber\": \"C1\"},"
            + "{\"id\": 32, \"number\": \"BM2\", \"model\": 1, \"issrcmeasure\": false, \"storagedbtype\": \"2\", \"enable\": \"1\", \"cubenumber\": \"C2\"}],"
            + "\"epbs_model\": [{\"id\": 1, \"number\": \"M1\", \"srcappnum\": \"emr\"}]";

    @Test
    public void enablingWaitsForTheUpgradeWhichMarksEveryModel() {
        Host host = BaseData.run("{\"data\": {" + BIZMODELS + "}, \"form\": \"emr_param_cardtrace\", \"params\": {}, \"steps\": ["
                + "{\"set\": \"isenablecardtrace\", \"value\": true}, {\"click\": \"btnok\"}, {\"click\": \"btn_upgrade\"}]}");
        String out = BaseData.text(host.getLines());
        BaseData.assertNoException(host);
        assertTrue(out, out.contains("请先点击"));
        assertTrue(out, out.contains("kd.epm.emr.business.upgrade.SourceMeasureUpgradeTask"));
        assertTrue(out, out.contains("数据模型升级成功"));
        // After the upgrade, no emr_bizmodel row with issrcmeasure false may remain, so both rows
        // were marked.
        assertFalse(QueryServiceHelper.exists("emr_bizmodel", new QFilter[]{new QFilter("issrcmeasure", "=", false)}));
    }
}
