/*
 * Exports share factors under the "sharefactor" tag and builds the download file name from the
 * current time, formatted as yyyyMMddHHmmss to the second.
 */
package kd.epm.emr.business.rules.transfer.exports;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.transfer.TransferSupport;

/** Exports share factors (emr_sharefactor_entity) to a transfer file. */
public class ShareFactorExportService {
    public String export(Collection<Long> factorIds) {
        return TransferSupport.export("sharefactor", "emr_sharefactor_entity", factorIds);
    }

    /** One factor gives "<number>_<time>.dts", several "sharefactor_export_<time>.dts". */
    public String getExportFileName(Collection<Long> factorIds) {
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // Only a single id triggers a lookup. If that factor is not found, the generic name
        // "sharefactor_export_" plus the time is used.
        if (factorIds.size() == 1) {
            DynamicObject factor = QueryServiceHelper.queryOne("emr_sharefactor_entity", "number", new QFilter[]{new QFilter("id", "in", factorIds)});
            if (factor != null) {
                return factor.getString("number") + "_" + time + ".dts";
            }
        }
        return "sharefactor_export_" + time + ".dts";
    }
}
