/*
 * Entry points for the first and following pages that keep member combinations with or without
 * data; both pass false as TableAreaHelper's last argument, where the data-only variant passes
 * true.
 */
package kd.epm.emr.business.adanalytics.spreadv2;

import kd.epm.emr.business.adanalytics.dto.spreadv2.TableAreaResult;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TablePageInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;

/** The table's rows and columns with every member combination, with or without data. */
public class TableResultForMemberHelper {

    public static TableAreaResult getTableRowColResult(TableRunningParam p) {
        return TableAreaHelper.firstPage(p, false);
    }

    public static TableAreaResult getTableRowColResultForNextPage(TableInput tableInput, TablePageInfo pageInfo) {
        return TableAreaHelper.nextPage(tableInput.getRunningParam(), pageInfo, false);
    }
}
