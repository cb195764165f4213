/*
 * Shows the merge flow status for a context passed in as a serialized custom parameter, as
 * pretty-printed JSON in a code editor. afterCreateNewData deserializes the McFlowContext, queries
 * its merge flows and renders only the first one. converToMap copies each declared field of that
 * flow by reflection and hands nested flow details to converToFlowDeatlMap. That method in turn
 * turns the DynamicObject rows inside each detail into small maps through convertToDynMap.
 */
package kd.epm.emr.formplugin.allinone.flow;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CodeEdit;
import kd.bos.orm.util.ReflectionUtils;
import kd.epm.emr.business.allinone.flow.McFlow;
import kd.epm.emr.business.allinone.flow.McFlowContext;
import kd.epm.emr.business.allinone.flow.McFlowDetail;
import kd.epm.emr.business.allinone.flow.McFlowServiceHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.util.Pair;

public class EmrMergeFlowStatusInfoPlugin extends AbstractEmrBaseFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String ctxStr = (String) getFormCustomParam("mergestatusinfo");
        // Without the mergestatusinfo parameter, or when the query returns no flows, the editor
        // text is left untouched.
        if (ctxStr != null) {
            McFlowContext ctx = (McFlowContext) deSerializedBytes(ctxStr);
            List<McFlow> mcFlows = McFlowServiceHelper.queryMergeFlowData(ctx);
            if (!mcFlows.isEmpty()) {
                // 只展示第一个
                Map<String, Object> data = converToMap(mcFlows.get(0));
                CodeEdit codeEdit = (CodeEdit) getControl("codeeditap");
                // The second argument asks fastjson for indented output, so the editor shows one
                // field per line.
                codeEdit.setText(JSON.toJSONString(data, true));
            }
        }
    }

    private Map<String, Object> converToMap(McFlow mcFlow) {
        Map<String, Object> result = new HashMap<>(16);
        // Clears the list that getChildren returns before fields are read, so child flows are not
        // dumped; this changes the passed flow itself.
        mcFlow.getChildren().clear();
        //先找每个字段，找到对应的值什么的。
        Class<?> clazz = mcFlow.getClass();
        // getDeclaredFields covers only fields declared by the flow's own runtime class, not
        // inherited ones.
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            if ("entityMember".equals(fieldName)) {
                // The entity member is reduced to a pair of its id and number instead of being
                // written out whole.
                result.put(fieldName, Pair.onePair(mcFlow.getEntityMember().getId(), mcFlow.getEntityMember().getNumber()));
            } else if ("domainFlowDetail".equals(fieldName)) {
                result.put(fieldName, converToFlowDeatlMap(mcFlow.getDomainFlowDetail()));
            } else if ("bizModelFlowDetails".equals(fieldName)) {
                result.put(fieldName, mcFlow.getBizModelFlowDetails().stream().map(this::converToFlowDeatlMap).collect(Collectors.toList()));
            } else {
                ReflectionUtils.makeAccessible(field);
                // A field whose value can't be read is skipped and simply missing from the map.
                try {
                    Object fieldValue = field.get(mcFlow);
                    result.put(fieldName, fieldValue);
                } catch (IllegalAccessException illegalAccessException) {
                }
            }
        }
        return result;
    }

    private Map<String, Object> converToFlowDeatlMap(McFlowDetail detail) {
        Map<String, Object> result = new HashMap<>(16);
        // A null detail, such as an absent domain flow detail, yields an empty map rather than
        // failing.
        if (detail != null) {
            Class<?> clazz = detail.getClass();
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                String fieldName = field.getName();
                if ("ecData".equals(fieldName)) {
                    result.put(fieldName, convertToDynMap(detail.getEcData()));
                } else if ("currencyPair".equals(fieldName)) {
                    // The currency pair is rebuilt from its p1 and p2 parts.
                    result.put(fieldName, Pair.onePair(detail.getCurrencyPair().p1, detail.getCurrencyPair().p2));
                } else if ("pcData".equals(fieldName)) {
                    result.put(fieldName, convertToDynMap(detail.getPcData()));
                } else if ("allConvertData".equals(fieldName)) {
                    // Each convert row, like ecData and pcData, becomes a nine-key map of ids,
                    // numbers, statuses and times.
                    result.put(fieldName, detail.getAllConvertData().stream().map(this::convertToDynMap).collect(Collectors.toList()));
                } else {
                    ReflectionUtils.makeAccessible(field);
                    try {
                        Object fieldValue = field.get(detail);
                        result.put(fieldName, fieldValue);
                    } catch (IllegalAccessException illegalAccessException) {
                    }
                }
            }
        }
        return result;
    }

    private Map<String, Object> convertToDynMap(DynamicObject d) {
        Map<String, Object> result = new HashMap<>(16);
        // A null row turns into an empty map, so it shows as {} in the JSON.
        if (d != null) {
            result.put("id", d.getLong("id"));
            result.put("bizmodel", d.getLong("bizmodel"));
            result.put("orgnumber", d.getString("orgnumber"));
            result.put("currencynumber", d.getString("currencynumber"));
            result.put("mergestatus", d.getString("mergestatus"));
            result.put("calculatestatus", d.getString("calculatestatus"));
            result.put("flowstatus", d.getString("flowstatus"));
            result.put("begintime", d.getDate("begintime"));
            result.put("endtime", d.getDate("endtime"));
        }
        return result;
    }

}
