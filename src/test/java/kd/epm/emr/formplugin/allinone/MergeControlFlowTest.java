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

/** J45: merge control and flow steps: the flow step dialog, the flow status page and the flow rules they rest on. */
public class MergeControlFlowTest {

    @Test
    public void theFlowStepDialogReturnsTheChosenSendBackRange() {
        Host host = run(MergeData.script("", "emr_selectflowstep", "\"stageaction\": \"back\", \"isShowStage\": true",
                "{\"set\": \"includeson\", \"value\": \"2\"}, {\"set\": \"ecpccommit\", \"value\": \"EC\"}, {\"click\": \"btn_ok\"}"));
        assertNoException(host);
        String all = text(host.getLines());
        assertTrue(all, all.contains("打回范围"));
        assertTrue(all, all.contains("\"includeson\":\"2\""));
        assertTrue(all, all.contains("\"stageoptype\":\"back\""));
        assertTrue(all, all.contains("\"change\":\"close\""));
    }

    @Test
    public void theFlowStatusPageShowsTheFlowOfTheEntity() {
        run(MergeData.script("", "kd.epm.emr.formplugin.allinone.MergeCalConfirmPlugin", "", ""));
        McFlowContext ctx = MergeData.context();
        ExecuteContext exec = new ExecuteContext(1L, 21L, 502L, 202L, 302L);
        exec.setSubjectDimId(11L);
        MergeControlServiceHelper.executeCslInOne(exec, new kd.epm.emr.business.allinone.model.condition.MergeCondition(),
                new HashSet<>(Arrays.asList(101L, 102L, 103L)));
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
        run(MergeData.script("", "kd.epm.emr.formplugin.allinone.MergeCalConfirmPlugin", "", ""));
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
        ResultBox check = MergeControlServiceHelper.checkCalculate(exec, new HashSet<>(Arrays.asList(101L, 102L)), MergeTaskTypeEnum.CALCULATE, null);
        assertTrue(check.isNotSuccess());
        assertTrue(check.getMessageText(), check.getMessageText().contains("E01"));
        assertFalse(check.getMessageText(), check.getMessageText().contains("组织Entity"));

        // sent back, E01 may be calculated again
        ResultBox back = new McOpFlowService(new McFlowExecuteContext(ctx, StageOpTypeEnum.BACK, true,
                new HashSet<>(Arrays.asList(102L)), RangeEnum.ONLY)).doSubmit();
        assertTrue(back.getMessageText(), back.isSuccess());
        assertTrue(MergeControlServiceHelper.checkCalculate(exec, new HashSet<>(Arrays.asList(102L)), MergeTaskTypeEnum.CALCULATE, null).isSuccess());
        assertFalse(MergeControlServiceHelper.isEffectPcNumber("PC"));
        assertTrue(MergeControlServiceHelper.isEffectPcNumber("USD"));
    }
}
