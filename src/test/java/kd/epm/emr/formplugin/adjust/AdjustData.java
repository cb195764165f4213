package kd.epm.emr.formplugin.adjust;

import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import standin.Host;

/** Shared data of the adjustment tests (J37-J41): model M1 / business model BM1 of BaseData and two adjustments. */
final class AdjustData {
    static final String ADJUSTS = "\"emr_rptadjust\": ["
            + "{\"id\": 7001, \"number\": \"ADJ01\", \"name\": \"Adjust 1\", \"model\": 1, \"bizmodel\": 31, \"scenario\": 502, \"year\": 202, \"period\": 302, \"entity\": 102, \"status\": \"B\"},"
            + "{\"id\": 7002, \"number\": \"ADJ02\", \"name\": \"Adjust 2\", \"model\": 1, \"bizmodel\": 31, \"scenario\": 502, \"year\": 202, \"period\": 302, \"entity\": 103, \"status\": \"C\"}]";

    private AdjustData() {
    }

    /** The serialized operation context of BM1 for the period FY2025/M02. */
    static String ctx() {
        AdjustOperationContext ctx = new AdjustOperationContext(1L);
        ctx.setBizModelId(31L);
        ctx.setSceneId(502L);
        ctx.setFyId(203L);
        ctx.setPeriodId(303L);
        return ObjectSerialUtil.toByteSerialized(ctx);
    }

    static Host run(String extra, String form, String params, String steps) {
        return BaseData.run(BaseData.script(extra, form, params, steps));
    }
}
