/*
 * Entry points for the first and following pages that keep only combinations with data, passing
 * true to TableAreaHelper; the next page continues from the page info of the earlier call.
 */
package kd.epm.emr.business.adanalytics.spreadv2;

import kd.epm.emr.business.adanalytics.dto.spreadv2.TableAreaResult;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TablePageInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;

/** The table's rows and columns with only the member combinations that have data. */
public class TableResultForValiadHelper {

    public static TableAreaResult getTableRowColResult(TableRunningParam p) {
        return TableAreaHelper.firstPage(p, true);
    }

    public static TableAreaResult getTableRowColResultForNextPage(TableInput tableInput, TablePageInfo pageInfo) {
        return TableAreaHelper.nextPage(tableInput.getRunningParam(), pageInfo, true);
    }
}
