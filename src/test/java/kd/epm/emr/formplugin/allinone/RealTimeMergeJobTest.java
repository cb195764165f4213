package kd.epm.emr.formplugin.allinone;

import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.run;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.CalculateMergeCondition;
import kd.epm.emr.business.allinone.model.condition.ConvertMergeCondition;
import kd.epm.emr.common.allinone.enums.MergeTaskTypeEnum;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.allinone.taskjob.AllInOneRealTimeJobHelper;
import standin.Host;

/** J47: the real-time merge job: a calculation or conversion task run through the job helper and its handler. */
public class RealTimeMergeJobTest {

    private static AbstractEmrBaseListPlugin page(Host host) {
        return (AbstractEmrBaseListPlugin) host.getView().getService(FormViewPluginProxy.class).getPlugIns().get(0);
    }

    private static ExecuteContext context() {
        ExecuteContext ctx = new ExecuteContext(1L, 21L, 502L, 202L, 302L);
        ctx.setSubjectDimId(11L);
        return ctx;
    }

    @Test
    public void aCalculationTaskCalculatesEveryOrganisationLeavesFirst() {
        Host host = run(MergeData.script("", "kd.epm.emr.formplugin.allinone.MergeCalConfirmPlugin", "", ""));
        CalculateMergeCondition condition = new CalculateMergeCondition();
        condition.setRuleCondition(1);
        condition.setExcuteOrgSet(new HashSet<>(Arrays.asList(101L, 102L, 103L)));
        AllInOneRealTimeJobHelper.createTask(page(host), MergeTaskTypeEnum.CALCULATE, context(), condition);

        assertEquals("success", QueryServiceHelper.queryOne("epdm_realtimejob", "status", null).getString("status"));
        DynamicObject progress = QueryServiceHelper.queryOne("emr_mergeprogressentity", "status,tasktype,orgleafcount,orgsubcount", null);
        assertEquals("0", progress.getString("status"));
        assertEquals("calculate", progress.getString("tasktype"));
        assertEquals(2, progress.getInt("orgleafcount"));
        assertEquals(1, progress.getInt("orgsubcount"));
        List<DynamicObject> details = QueryServiceHelper.query("emr_mergedetaillog", "orgnumber", null, "id");
        assertEquals("Entity", details.get(2).getString("orgnumber"));
        DynamicObject node = QueryServiceHelper.queryOne("emr_mcflowstatus", "calculatestatus,mergestatus",
                new QFilter("org", "=", 101L).and("currencynumber", "=", "EC").toArray());
        assertEquals("B", node.getString("calculatestatus"));
        assertEquals("B", node.getString("mergestatus"));
    }

    @Test
    public void aConversionTaskCalculatesTheParentCurrencyAndSkipsSubmittedOrganisations() {
        Host host = run(MergeData.script("\"emr_mcflowstatus\":[{\"id\":651,\"model\":1,\"domain\":21,\"bizmodel\":0,\"scenario\":502,"
                + "\"year\":202,\"period\":302,\"org\":103,\"orgnumber\":\"E02\",\"currencynumber\":\"EC\",\"mergestatus\":\"A\","
                + "\"calculatestatus\":\"B\",\"flowstatus\":\"B\"}]", "kd.epm.emr.formplugin.allinone.MergeCalConfirmPlugin", "", ""));
        ConvertMergeCondition condition = new ConvertMergeCondition();
        condition.setPcCurrencyNumber("USD");
        condition.setExcuteOrgSet(new HashSet<>(Arrays.asList(102L, 103L)));
        AllInOneRealTimeJobHelper.createTask(page(host), MergeTaskTypeEnum.CONVERT, context(), condition);

        assertEquals(1, QueryServiceHelper.query("emr_mcflowstatus", "id", new QFilter("currencynumber", "=", "PC").toArray()).size());
        assertEquals("B", QueryServiceHelper.queryOne("emr_mcflowstatus", "calculatestatus",
                new QFilter("org", "=", 102L).and("currencynumber", "=", "PC").toArray()).getString("calculatestatus"));
        String log = QueryServiceHelper.queryOne("emr_mergeprogressentity", "log", null).getString("log");
        assertTrue(log, log.contains("E02流程已提交，跳过"));
        assertTrue(text(host.getLines()), QueryServiceHelper.queryOne("epdm_realtimejob", "status", null).getString("status").equals("success"));
    }
}
