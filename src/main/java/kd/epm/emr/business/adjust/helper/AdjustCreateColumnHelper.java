/*
 * Builds one list column per detail column of the parameter, in the given order. Each column reads
 * the converted entry field through the "detail." path and takes the column's name as its caption.
 */
package kd.epm.emr.business.adjust.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.ListColumn;
import kd.epm.emr.business.adjust.model.colmun.AdjustColumn;
import kd.epm.emr.business.adjust.model.colmun.AdjustCreateColumnParam;

/** The list columns of an adjustment's detail rows ("detail.d_<field>"). */
public class AdjustCreateColumnHelper {

    public static List<AbstractListColumn> createColumns(AdjustCreateColumnParam param) {
        List<AbstractListColumn> columns = new ArrayList<>();
        for (AdjustColumn c : param.getDetailColumnList()) {
            ListColumn column = new ListColumn();
            // The same key is used for the column and for its path: for example, field key "Debit"
            // gives key "d_debit" and path "detail.d_debit".
            String key = AdjustDDLServiceHelper.convertEntryFormName(c.getFieldKey());
            column.setKey(key);
            column.setListFieldKey("detail." + key);
            column.setCaption(new LocaleString(c.getName()));
            columns.add(column);
        }
        return columns;
    }
}
