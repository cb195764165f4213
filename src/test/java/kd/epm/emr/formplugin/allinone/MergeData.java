/*
 * Holds the fixtures shared by the merge tests: run records, filter steps and a flow context, all
 * keyed to the ids in DataAdjustData.MODEL. script appends extra data to that model and hands off
 * to DataAdjustData.script. context builds in code the same selection that FILTER makes on the
 * page.
 */
package kd.epm.emr.formplugin.allinone;

import kd.epm.emr.business.allinone.flow.McFlowContext;
import kd.epm.emr.formplugin.dataadjust.DataAdjustData;
import kd.epm.epbs.common.util.Pair;

/** Data of the merge tests: the data-adjust model, whose entity tree is "Entity" over E01 and E02. */
final class MergeData {
    /**
     * Two smart runs with no merge subject: 601 running (status 1), and 602 finished (status 0)
     * with one detail log 611 for E01 (org 102) that carries a rule log. The counts of 2 leaves
     * and 1 node match the tree.
     */
    static final String PROGRESS = "\"emr_mergeprogressentity\":["
            + "{\"id\":601,\"model\":1,\"bizdomain\":21,\"subjecttype\":11,\"scenario\":502,\"year\":202,\"period\":302,\"tasktype\":\"smart\","
            + "\"status\":\"1\",\"begintime\":\"2024-01-31 10:00:00\",\"orgleafcount\":2,\"orgsubcount\":1,\"log\":\"running\"},"
            + "{\"id\":602,\"model\":1,\"bizdomain\":21,\"subjecttype\":11,\"scenario\":502,\"year\":202,\"period\":302,\"tasktype\":\"smart\","
            + "\"status\":\"0\",\"begintime\":\"2024-01-31 09:00:00\",\"endtime\":\"2024-01-31 09:01:05\",\"orgleafcount\":2,\"orgsubcount\":1,"
            + "\"log\":\"E01 done\"}],"
            + "\"emr_mergedetaillog\":[{\"id\":611,\"task\":602,\"org\":102,\"orgnumber\":\"E01\",\"status\":\"0\",\"log\":\"E01 done\","
            + "\"rulelog\":\"rule R1 ok\"}]";

    /** Picks D1, the merge entity "Entity", Actual, FY2024, M01, CNY on the merge control page. */
    static final String FILTER = "{\"set\": \"model\", \"value\": 1}, {\"set\": \"domain\", \"value\": 21}, {\"set\": \"entitymember\", \"value\": 101},"
            + "{\"set\": \"scenario\", \"value\": 502}, {\"set\": \"year\", \"value\": 202}, {\"set\": \"period\", \"value\": 302},"
            + "{\"set\": \"currency\", \"value\": 402},";

    /**
     * Only static members; no instances.
     */
    private MergeData() {
    }

    static String script(String data, String form, String params, String steps) {
        // An empty data string adds nothing, so no stray comma lands in the JSON; otherwise it is
        // joined after MODEL with a comma.
        return DataAdjustData.script(DataAdjustData.MODEL + (data.isEmpty() ? "" : "," + data), form, params, steps);
    }

    /** The merge control page's selection: domain D1, Actual, FY2024, M01, merge entity "Entity". */
    static McFlowContext context() {
        McFlowContext ctx = new McFlowContext(1L, 21L);
        ctx.setScene(Pair.onePair(502L, "Actual"));
        ctx.setYear(Pair.onePair(202L, "FY2024"));
        ctx.setPeriod(Pair.onePair(302L, "M01"));
        ctx.setEntityDim(Pair.onePair(11L, "Entity"));
        ctx.setEntityMember(Pair.onePair(101L, "Entity"));
        // Only the merge node 101 is in the entity ids, so a tree queried from this context has
        // that node as its root.
        ctx.setEntityIds(java.util.Collections.singleton(101L));
        return ctx;
    }
}
