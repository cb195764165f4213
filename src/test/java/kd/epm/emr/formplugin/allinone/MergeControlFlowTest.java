/*
 * Runs the merge control flow on the MergeData model, whose tree is the merge node Entity (101)
 * over the leaves E01 (102) and E02 (103). The first test drives the list page and its flow step
 * dialog, then reads emr_mcflowstatus directly. The other tests call McOpFlowService,
 * McFlowServiceHelper and MergeControlServiceHelper without a page. Those tests first run the
 * control list script, so the service calls see the model data that script carries. Status A is
 * what an uncommitted or sent-back organisation shows here, and B a committed one.
 */
package kd.epm.emr.formplugin.allinone;

import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.assertNoException;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.run;
import static kd.epm.emr.formplugin.dataadjust.DataAdjustData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import kd.epm.emr.business.allinone.flow.McFlow;
import kd.epm.emr.business.allinone.flow.McFlowContext;
import kd.epm.emr.business.allinone.flow.McFlowServiceHelper;
import kd.epm.emr.business.allinone.flow.executor.McFlowExecuteContext;
import kd.epm.emr.business.allinone.flow.executor.McOpFlowService;
import kd.epm.emr.business.allinone.helper.MergeControlServiceHelper;
import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.common.allinone.enums.MergeTaskTypeEnum;
import kd.epm.emr.common.allinone.enums.StageOpTypeEnum;
import kd.epm.emr.common.allinone.model.ResultBox;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import standin.Host;

/** Merge control and flow steps: the flow step dialog, the flow status page and the flow rules they rest on. */
public class MergeControlFlowTest {

    /** The merge control page: E01 and E02 calculated, then committed through the flow step dialog (E01 and E02 only), then E01 sent back. */
    @Test
    public void calculatedOrganisationsAreCommittedAndSentBackThroughTheFlowStepDialog() {
        // The dialog steps are shared by commit and back: they set includeson to 1 and ecpccommit
        // to EC, then press OK. Each step names emr_selectflowstep so it reaches the dialog and
        // not the list.
        String dialog = "{\"set\": \"includeson\", \"value\": \"1\", \"form\": \"emr_selectflowstep\"}, {\"set\": \"ecpccommit\", \"value\": \"EC\", \"form\": \"emr_selectflowstep\"},"
                + " {\"click\": \"btn_ok\", \"form\": \"emr_selectflowstep\"}";
        // Order matters: E01 and E02 are calculated first, because a node that has not been
        // calculated is refused at commit (see the third test). Both are selected again for the
        // commit. Only row 1 (E01) is selected for the back, and that select names the list form
        // so it lands on the list after the dialog.
        Host host = run(MergeData.script("", "emr_mergecontrollist", "\"KEY_MODEL_ID\": 1", MergeData.FILTER
                + "{\"select\": [1, 2], \"on\": \"treeentryentity\"}, {\"item\": \"execcalculate\", \"on\": \"mergetoolbarap\"},"
                + "{\"select\": [1, 2], \"on\": \"treeentryentity\"}, {\"item\": \"stagecommit\", \"on\": \"mergetoolbarap\"}, " + dialog + ","
                + "{\"select\": [1], \"on\": \"treeentryentity\", \"form\": \"emr_mergecontrollist\"}, {\"item\": \"stageback\", \"on\": \"mergetoolbarap\"}, " + dialog));
        assertNoException(host);
        String all = text(host.getLines());
        assertTrue(all, all.contains("\"stageoptype\":\"commit\""));
        assertTrue(all, all.contains("\"stageoptype\":\"back\""));
        // After commit of both and back of E01 only, E01 (102) is at A again while E02 (103) stays
        // committed at B.
        assertEquals("A", flowStatus(102L));
        assertEquals("B", flowStatus(103L));
    }

    /**
     * Filters on currency EC as well as the organisation, because flow status rows are kept per
     * organisation and currency (a conversion writes a separate PC row).
     */
    private static String flowStatus(long org) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("emr_mcflowstatus", "flowstatus",
                new kd.bos.orm.query.QFilter("org", "=", org).and("currencynumber", "=", "EC").toArray()).getString("flowstatus");
    }

    @Test
    public void theFlowStatusPageShowsTheFlowOfTheEntity() {
        run(MergeData.script("", "emr_mergecontrollist", "", ""));
        McFlowContext ctx = MergeData.context();
        // The ids match those of MergeData.context(): model 1, domain 21, scenario 502, year 202,
        // period 302. The subject dimension is 11, the entity dimension.
        ExecuteContext exec = new ExecuteContext(1L, 21L, 502L, 202L, 302L);
        exec.setSubjectDimId(11L);
        // Calculates all three organisations so the status page has calculated rows to show.
        MergeControlServiceHelper.executeCslInOne(exec, new kd.epm.emr.business.allinone.model.condition.MergeCondition(),
                new HashSet<>(Arrays.asList(101L, 102L, 103L)));
        // The flow context is passed byte-serialized as the mergestatusinfo page parameter, which
        // is where the status page gets its selection.
        Host host = Host.run(MergeData.script("", "emr_mergestatusinfo",
                "\"mergestatusinfo\": \"" + ObjectSerialUtil.toByteSerialized(ctx) + "\"", ""));
        assertNoException(host);
        String all = text(host.getLines());
        assertTrue(all, all.contains("codeeditap"));
        assertTrue(all, all.contains("calculatestatus"));
        assertTrue(all, all.contains("Entity"));
    }

    @Test
    public void aMergeNodeIsCommittedOnlyOnceCalculatedAndCommittedNodesAreNotRecalculated() {
        run(MergeData.script("", "emr_mergecontrollist", "", ""));
        McFlowContext ctx = MergeData.context();
        // the merge node "Entity" is not calculated yet: its commit is refused, its leaves are committed
        ResultBox commit = new McOpFlowService(new McFlowExecuteContext(ctx, StageOpTypeEnum.COMMIT, true,
                new HashSet<>(Arrays.asList(101L)), RangeEnum.ALL)).doSubmit();
        assertTrue(commit.getMessageText(), commit.getMessageText().contains("未合并计算"));
        McFlow tree = McFlowServiceHelper.queryMergeFlowTree(ctx);
        assertEquals("A", tree.getEntityFlowStatus(true));
        assertEquals("B", tree.getChildren().get(0).getEntityFlowStatus(true));

        ExecuteContext exec = new ExecuteContext(1L, 21L, 502L, 202L, 302L);
        exec.setSubjectDimId(11L);
        // Calculating E01 (committed) together with node 101 (not committed) fails. The message
        // names E01 but not the node, so only committed organisations block a calculation.
        ResultBox check = MergeControlServiceHelper.checkCalculate(exec, new HashSet<>(Arrays.asList(101L, 102L)), MergeTaskTypeEnum.CALCULATE, null);
        assertTrue(check.isNotSuccess());
        assertTrue(check.getMessageText(), check.getMessageText().contains("E01"));
        assertFalse(check.getMessageText(), check.getMessageText().contains("组织Entity"));

        // sent back, E01 may be calculated again
        ResultBox back = new McOpFlowService(new McFlowExecuteContext(ctx, StageOpTypeEnum.BACK, true,
                new HashSet<>(Arrays.asList(102L)), RangeEnum.ONLY)).doSubmit();
        assertTrue(back.getMessageText(), back.isSuccess());
        assertTrue(MergeControlServiceHelper.checkCalculate(exec, new HashSet<>(Arrays.asList(102L)), MergeTaskTypeEnum.CALCULATE, null).isSuccess());
        // isEffectPcNumber is false for PC and true for USD.
        assertFalse(MergeControlServiceHelper.isEffectPcNumber("PC"));
        assertTrue(MergeControlServiceHelper.isEffectPcNumber("USD"));
    }
}
