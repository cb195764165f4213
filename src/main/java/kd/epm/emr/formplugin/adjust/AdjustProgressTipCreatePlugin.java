/*
 * Fills a detail grid from a semicolon-separated log passed in the show parameters, with one row
 * per non-empty segment. Each row gets a status label chosen from the overall status and the
 * segment's error marker, the operation type's name, and the segment text with its markers
 * stripped. No rows are created when the log parameter is empty.
 */
package kd.epm.emr.formplugin.adjust;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.util.StringUtils;
import kd.epm.emr.common.adjust.enums.AdjustOperationStatusEnum;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;

public class AdjustProgressTipCreatePlugin extends AbstractEmrBaseFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // The status parameter is trimmed before it is compared with the start status code, and it
        // is read before the empty-log check.
        String status = ((String) getFormCustomParam("status")).trim();
        String log = (String) getFormCustomParam("log");
        if (StringUtils.isEmpty(log)) {
            return;
        }

        // Empty pieces from leading, trailing or doubled separators are dropped, so "a;;b;" gives
        // two rows.
        List<String> lotLost = Arrays.stream(log.split(";"))
                .filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        AdjustOperationTypeEnum op = AdjustOperationTypeEnum.getEnumByValue(Integer.parseInt(getFormCustomParam("operationtype").toString()));
        String success = ResManager.loadKDString("提示", "AdjustProgressTipCreatePlugin_1", "epm-emr-formplugin", new Object[0]);
        String fail = ResManager.loadKDString("失败", "AdjustProgressTipCreatePlugin_2", "epm-emr-formplugin", new Object[0]);
        String running = ResManager.loadKDString("未执行", "AdjustProgressTipCreatePlugin_3", "epm-emr-formplugin", new Object[0]);
        // A segment starting with the warning level name in angle brackets loses that prefix
        // before it is shown.
        String warning = String.format("<%s>", ErrorLevel.Warning.name());
        this.getModel().batchCreateNewEntryRow("entryentity", lotLost.size());
        this.getModel().beginInit();
        for (int i = 0; i < lotLost.size(); i++) {
            String curLogStr = lotLost.get(i);
            if (StringUtils.isNotEmpty(curLogStr) && curLogStr.startsWith(warning)) {
                curLogStr = curLogStr.substring(warning.length());
            }
            String statusMsg;
            // A start-status operation marks every row as not executed regardless of content.
            // Otherwise a segment with the error marker is marked failed and the marker is
            // removed, and any other segment gets the "tip" label.
            if (status.equals(String.valueOf(AdjustOperationStatusEnum.STARTSTATUS.getStatus()))) {
                statusMsg = running;
            } else if (curLogStr.contains("/**ERROR**/")) {
                statusMsg = fail;
                curLogStr = curLogStr.replace("/**ERROR**/", "");
            } else {
                statusMsg = success;
            }
            this.getModel().setValue("status", statusMsg, i);
            this.getModel().setValue("name", op.getName(), i);
            this.getModel().setValue("detailrunmsg", curLogStr, i);
        }
        this.getModel().endInit();
    }
}
